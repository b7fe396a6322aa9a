/*
 * Turns ED-137/4C CallRecordData XML objects into one mutable, typed record per connref. Parsing
 * splits each record into properties and operations. Properties describe the call and keep their
 * values across updates. Operations each pair a value with a timestamp and are cleared before
 * every accepted parse, so they reflect only the latest record. Numeric codes map onto the nested
 * enums through their int lookups, and values that fail to parse are logged and skipped rather
 * than thrown. The constructor parses the first record, update applies later records with the same
 * connref, and the query methods classify the record as radio or telephone and detect its end of
 * life.
 */
package com.dorlatro.protocol.ed137.part4c;

import com.dorlatro.protocol.ed137.part4c.xml.CallRecordData;
import com.dorlatro.protocol.ed137.part4c.xml.Operation;
import com.dorlatro.protocol.ed137.part4c.xml.Operations;
import com.dorlatro.protocol.ed137.part4c.xml.Properties;
import com.dorlatro.protocol.ed137.part4c.xml.Property;
import com.dorlatro.util.DateUtility;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class ED137Part4CCallRecordData {

	private static Logger logger = LoggerFactory.getLogger(ED137Part4CCallRecordData.class);

	/**
	 * Codes 0 to 7, where 4 to 7 are the vendor-specific constants. Filled from the "BSS Method"
	 * property as a decimal string, so "3" gives STANDARDIZED_PSD.
	 */
	public enum BSSMethod {
		RSSI(0x00), AGC_LEVEL(0x01), C_N(0x02), STANDARDIZED_PSD(0x03), VENDOR_SPECIFIC_4(0x04),
		VENDOR_SPECIFIC_5(0x05), VENDOR_SPECIFIC_6(0x06), VENDOR_SPECIFIC_7(0x07);

		private final int value;

		/**
		 * Overloads the enum's built-in name lookup with a lookup by numeric code. Any code
		 * outside 0..7 throws IllegalArgumentException, which parse catches and logs, leaving the
		 * field unchanged.
		 */
		public static BSSMethod valueOf(int value) {
			BSSMethod e = null;

			if (value == 0x00) {
				e = RSSI;
			} else if (value == 0x01) {
				e = AGC_LEVEL;
			} else if (value == 0x02) {
				e = C_N;
			} else if (value == 0x03) {
				e = STANDARDIZED_PSD;
			} else if (value == 0x04) {
				e = VENDOR_SPECIFIC_4;
			} else if (value == 0x05) {
				e = VENDOR_SPECIFIC_5;
			} else if (value == 0x06) {
				e = VENDOR_SPECIFIC_6;
			} else if (value == 0x07) {
				e = VENDOR_SPECIFIC_7;
			} else {
				throw new IllegalArgumentException("Invalid value: " + value);
			}

			return e;
		}

		private BSSMethod(int value) {
			this.value = value;
		}

		/**
		 * Package-private, so only code in this package can read the numeric code back.
		 */
		int value() {
			return value;
		}
	}

	/**
	 * Has no numeric codes. parse looks these up by exact, case-sensitive name through the enum's
	 * built-in valueOf(String), so "CWP" matches but "cwp" is logged and ignored.
	 */
	public enum ClientType {
		CWP, RS, TS, IPR, RGW, TGW
	}

	public enum Direction {
		UNKNOWN(0x00), INCOMING(0x01), OUTGOING(0x02);

		private final int value;

		/**
		 * Accepts only 0, 1 and 2. For example, "2" from the Direction property gives OUTGOING,
		 * while "3" throws and is logged.
		 */
		public static Direction valueOf(int value) {
			Direction e = null;

			if (value == 0x00) {
				e = UNKNOWN;
			} else if (value == 0x01) {
				e = INCOMING;
			} else if (value == 0x02) {
				e = OUTGOING;
			} else {
				throw new IllegalArgumentException("Invalid value: " + value);
			}

			return e;
		}

		private Direction(int value) {
			this.value = value;
		}

		int value() {
			return value;
		}
	}

	public enum DisconnectSource {
		UNKNOWN(0x00), ENDPOINT(0x01), OTHER(0x02);

		private final int value;

		public static DisconnectSource valueOf(int value) {
			DisconnectSource e = null;

			if (value == 0x00) {
				e = UNKNOWN;
			} else if (value == 0x01) {
				e = ENDPOINT;
			} else if (value == 0x02) {
				e = OTHER;
			} else {
				throw new IllegalArgumentException("Invalid value: " + value);
			}

			return e;
		}

		private DisconnectSource(int value) {
			this.value = value;
		}

		int value() {
			return value;
		}
	}

	/**
	 * Codes start at 1, so 0 is rejected like any other unknown value.
	 */
	public enum Priority {
		EMERGENCY(0x01), URGENT(0x02), NORMAL(0x03), NON_URGENT(0x04);

		private final int value;

		public static Priority valueOf(int value) {
			Priority e = null;

			if (value == 0x01) {
				e = EMERGENCY;
			} else if (value == 0x02) {
				e = URGENT;
			} else if (value == 0x03) {
				e = NORMAL;
			} else if (value == 0x04) {
				e = NON_URGENT;
			} else {
				throw new IllegalArgumentException("Invalid value: " + value);
			}

			return e;
		}

		private Priority(int value) {
			this.value = value;
		}

		int value() {
			return value;
		}
	}

	/**
	 * Filled from the HOLD operation with codes 0 to 3. Any other code throws and leaves hold and
	 * holdTime null.
	 */
	public enum Hold {
		OFF(0x00), ON_CALLING(0x01), ON_CALLED(0x02), ON_BOTH(0x03);

		private final int value;

		public static Hold valueOf(int value) {
			Hold e = null;

			if (value == 0x00) {
				e = OFF;
			} else if (value == 0x01) {
				e = ON_CALLING;
			} else if (value == 0x02) {
				e = ON_CALLED;
			} else if (value == 0x03) {
				e = ON_BOTH;
			} else {
				throw new IllegalArgumentException("Invalid value: " + value);
			}

			return e;
		}

		private Hold(int value) {
			this.value = value;
		}

		int value() {
			return value;
		}
	}

	/**
	 * OFF (0) is the state isEol treats as ending the record; any other PTT code keeps it open.
	 */
	public enum PTT {
		OFF(0x00), ON_NORMAL(0x01), ON_COUPLING(0x02), ON_PRIORITY(0x03), ON_EMERGENCY(0x04), ON_TEST(0x05);

		private final int value;

		public static PTT valueOf(int value) {
			PTT e = null;

			if (value == 0x00) {
				e = OFF;
			} else if (value == 0x01) {
				e = ON_NORMAL;
			} else if (value == 0x02) {
				e = ON_COUPLING;
			} else if (value == 0x03) {
				e = ON_PRIORITY;
			} else if (value == 0x04) {
				e = ON_EMERGENCY;
			} else if (value == 0x05) {
				e = ON_TEST;
			} else {
				throw new IllegalArgumentException("Invalid value: " + value);
			}

			return e;
		}

		private PTT(int value) {
			this.value = value;
		}

		int value() {
			return value;
		}
	}

	/**
	 * Its presence alone marks a record as radio in isRadioCrd and excludes it from isRadioCall.
	 */
	public enum RadioAccessMode {
		MUTE(0x00), RX(0x01), TX(0x02), TXRX(0x03);

		private final int value;

		public static RadioAccessMode valueOf(int value) {
			RadioAccessMode e = null;

			if (value == 0x00) {
				e = MUTE;
			} else if (value == 0x01) {
				e = RX;
			} else if (value == 0x02) {
				e = TX;
			} else if (value == 0x03) {
				e = TXRX;
			} else {
				throw new IllegalArgumentException("Invalid value: " + value);
			}

			return e;
		}

		private RadioAccessMode(int value) {
			this.value = value;
		}

		int value() {
			return value;
		}
	}

	/**
	 * OFF counts as end of life in isEol, and squTime is then the fallback end time in getEolTime.
	 */
	public enum SQU {
		OFF(0x00), ON(0x01);

		private final int value;

		public static SQU valueOf(int value) {
			SQU e = null;

			if (value == 0x00) {
				e = OFF;
			} else if (value == 0x01) {
				e = ON;
			} else {
				throw new IllegalArgumentException("Invalid value: " + value);
			}

			return e;
		}

		private SQU(int value) {
			this.value = value;
		}

		int value() {
			return value;
		}
	}

	/**
	 * Filled from the VOTING operation with codes 0 to 2; other codes are logged and ignored.
	 */
	public enum Voting {
		DISABLED(0x00), SELECTED(0x01), NOT_SELECTED(0x02);

		private final int value;

		public static Voting valueOf(int value) {
			Voting e = null;

			if (value == 0x00) {
				e = DISABLED;
			} else if (value == 0x01) {
				e = SELECTED;
			} else if (value == 0x02) {
				e = NOT_SELECTED;
			} else {
				throw new IllegalArgumentException("Invalid value: " + value);
			}

			return e;
		}

		private Voting(int value) {
			this.value = value;
		}

		int value() {
			return value;
		}
	}

	/**
	 * Set from the first record parsed and then used as a guard, so later records with a different
	 * connref are ignored. It stays null if the first record carries none, and the next record
	 * parsed then sets it.
	 */
	private String connref;

	/**
	 * Call properties. Nothing clears these, so a value read from an earlier record stays until a
	 * later record carries the same property name.
	 */
	private String alertingNr;
	private Date alertTime;
	private BSSMethod bssMethod;
	private String callingNr;
	private String calledNr;
	private String callRef;
	private String callType;
	private String clientId;
	private ClientType clientType;
	private String connectedNr;
	private Date connectTime;
	private Direction direction;
	private Integer disconnectCause;
	private String disconnectReason;
	private DisconnectSource disconnectSource;
	private Date disconnectTime;
	private Priority priority;
	private Date setupTime;

	/**
	 * Operation values, each paired with a time field. resetOperations nulls all of them at the
	 * start of every accepted parse, so they describe only the most recent record.
	 */
	private Integer bssQulityIndex;
	private Date bssQulityIndexTime;
	private String confRef;
	private Date confRefTime;
	private String frequencyId;
	private Date frequencyIdTime;
	private Hold hold;
	private Date holdTime;
	private PTT ptt;
	private Date pttTime;
	private RadioAccessMode radioAccessMode;
	private Date radioAccessModeTime;
	private String redirectedNr;
	private Date redirectedNrTime;
	private String r2s;
	private Date r2sTime;
	private String r2sTlv;
	private Date r2sTlvTime;
	private Boolean simultaneousTransmission;
	private Date simultaneousTransmissionTime;
	private SQU squ;
	private Date squTime;
	private String transferredNr;
	private Date transferredNrTime;
	private Voting voting;
	private Date votingTime;

	public ED137Part4CCallRecordData(CallRecordData crd) {
		parse(crd);
	}

	/**
	 * Java runs field initializers before the constructor body, so sdf is ready when the
	 * constructor calls parse even though it is declared after the constructor.
	 */
	private SimpleDateFormat sdf = DateUtility.getSdfED137Part4C();

	/**
	 * Must run before the operation loop. Without it, an operation missing from the new record
	 * would keep its value from the previous one and skew isRadioCrd, isEol and getEolTime.
	 */
	private void resetOperations() {
		bssQulityIndex = null;
		bssQulityIndexTime = null;

		confRef = null;
		confRefTime = null;

		frequencyId = null;
		frequencyIdTime = null;

		hold = null;
		holdTime = null;

		ptt = null;
		pttTime = null;

		radioAccessMode = null;
		radioAccessModeTime = null;

		redirectedNr = null;
		redirectedNrTime = null;

		r2s = null;
		r2sTime = null;
		r2sTlv = null;
		r2sTlvTime = null;

		simultaneousTransmission = null;
		simultaneousTransmissionTime = null;

		squ = null;
		squTime = null;

		transferredNr = null;
		transferredNrTime = null;

		voting = null;
		votingTime = null;
	}

	/**
	 * Steps run in this order: reject null, adopt or check connref, clear operations, then copy
	 * properties and operations. A record with a different connref returns before the reset,
	 * leaving every field as it was.
	 */
	private void parse(CallRecordData crd) {
		Properties crdProperties;
		Operations crdOperations;
		// Captured once per call, so every operation in this record that has no time of its own
		// gets the same fallback instant.
		Date requestTime = new Date();

		if (crd == null) {
			throw new IllegalArgumentException();
		}

		// On the first call, from the constructor, connref is still null, so the record's connref
		// is adopted without comparison.
		if (connref == null) {
			connref = crd.getConnref();
		} else {
			// IMPORTANT: update/parse an instance only in case CRDs with the same
			// Connref are used!
			if (!connref.equals(crd.getConnref())) {
				return;
			}
		}

		resetOperations();

		// Either list may be null. Its loop is then skipped, so the properties keep their earlier
		// values and the operations stay null from the reset.
		crdProperties = ED137Part4CXmlUtility.getProperties(crd);
		crdOperations = ED137Part4CXmlUtility.getOperations(crd);

		if (crdProperties != null) {
			// Names are matched exactly and case-sensitively, and unknown names are skipped. When
			// a name repeats, the last occurrence wins.
			for (Property p : crdProperties.getProperty()) {
				if ("AlertingNr".equals(p.getName())) {
					alertingNr = p.getValue();
				} else if ("AlertTime".equals(p.getName())) {
					try {
						// A string sdf cannot parse is logged and leaves alertTime as it was,
						// possibly holding a value from an earlier record.
						alertTime = sdf.parse(p.getValue());
					} catch (ParseException e) {
						logger.error("Cannot parse ED-137/4C time: " + p.getValue(), e);
					}
				} else if ("BSS Method".equals(p.getName())) {
					try {
						// NumberFormatException from parseInt is a subclass of
						// IllegalArgumentException, so one catch covers both a non-numeric string
						// and a code that valueOf rejects.
						int v = Integer.parseInt(p.getValue());

						bssMethod = BSSMethod.valueOf(v);
					} catch (IllegalArgumentException e) {
						logger.error("Cannot parse ED-137/4C BSS Method: " + p.getValue(), e);
					}
				} else if ("CallingNr".equals(p.getName())) {
					callingNr = p.getValue();
				} else if ("CalledNr".equals(p.getName())) {
					calledNr = p.getValue();
				} else if ("CallRef".equals(p.getName())) {
					callRef = p.getValue();
				} else if ("CallType".equals(p.getName())) {
					callType = p.getValue();
				} else if ("ClientId".equals(p.getName())) {
					clientId = p.getValue();
				} else if ("ClientType".equals(p.getName())) {
					try {
						clientType = ClientType.valueOf(p.getValue());
					} catch (IllegalArgumentException e) {
						logger.error("Cannot parse ED-137/4C Client Type: " + p.getValue(), e);
					}
				} else if ("ConnectedNr".equals(p.getName())) {
					connectedNr = p.getValue();
				} else if ("ConnectTime".equals(p.getName())) {
					try {
						connectTime = sdf.parse(p.getValue());
					} catch (ParseException e) {
						logger.error("Cannot parse ED-137/4C time: " + p.getValue(), e);
					}
				} else if ("Direction".equals(p.getName())) {
					try {
						int v = Integer.parseInt(p.getValue());

						direction = Direction.valueOf(v);
					} catch (IllegalArgumentException e) {
						logger.error("Cannot parse ED-137/4C Direction: " + p.getValue(), e);
					}
				} else if ("DisconnectCause".equals(p.getName())) {
					try {
						// Any integer is accepted here, and merely having a disconnect cause makes
						// isEol true from then on.
						disconnectCause = Integer.parseInt(p.getValue());
					} catch (NumberFormatException e) {
						logger.error("Cannot parse ED-137/4C Disconnect Cause: " + p.getValue(), e);
					}
				} else if ("DisconnectReason".equals(p.getName())) {
					disconnectReason = p.getValue();
				} else if ("DisconnectSource".equals(p.getName())) {
					try {
						int v = Integer.parseInt(p.getValue());

						disconnectSource = DisconnectSource.valueOf(v);
					} catch (IllegalArgumentException e) {
						logger.error("Cannot parse ED-137/4C Direction: " + p.getValue(), e);
					}
				} else if ("DisconnectTime".equals(p.getName())) {
					try {
						disconnectTime = sdf.parse(p.getValue());
					} catch (ParseException e) {
						logger.error("Cannot parse ED-137/4C time: " + p.getValue(), e);
					}
				} else if ("Priority".equals(p.getName())) {
					try {
						int v = Integer.parseInt(p.getValue());

						priority = Priority.valueOf(v);
					} catch (IllegalArgumentException e) {
						logger.error("Cannot parse ED-137/4C Priority: " + p.getValue(), e);
					}
				} else if ("SetupTime".equals(p.getName())) {
					try {
						setupTime = sdf.parse(p.getValue());
					} catch (ParseException e) {
						logger.error("Cannot parse ED-137/4C time: " + p.getValue(), e);
					}
				}
			}
		}

		if (crdOperations != null) {
			for (Operation o : crdOperations.getOperation()) {
				if ("BSS Quality Index".equals(o.getName())) {
					try {
						bssQulityIndex = Integer.parseInt(o.getValue());
						// If the value parses but the time does not, the index is kept while its
						// time stays null from the reset.
						bssQulityIndexTime = ((o.getTime() != null) ? sdf.parse(o.getTime()) : requestTime);
					} catch (NumberFormatException | ParseException e) {
						logger.error("Cannot parse ED-137/4C BSS Quality Index: " + o.getValue() + " at " + o.getTime(), e);
					}
				} else if ("ConfRef".equals(o.getName())) {
					try {
						// The value is stored before the time is parsed, so a bad time string
						// leaves confRef set with a null confRefTime.
						confRef = o.getValue();
						confRefTime = ((o.getTime() != null) ? sdf.parse(o.getTime()) : requestTime);
					} catch (NumberFormatException | ParseException e) {
						logger.error("Cannot parse ED-137/4C CONFREF: " + o.getValue() + " at " + o.getTime(), e);
					}
				} else if ("FrequencyID".equals(o.getName())) {
					try {
						frequencyId = o.getValue();
						frequencyIdTime = ((o.getTime() != null) ? sdf.parse(o.getTime()) : requestTime);
					} catch (ParseException e) {
						logger.error("Cannot parse ED-137/4C Frequency ID: " + o.getValue() + " at " + o.getTime(), e);
					}
				} else if ("HOLD".equals(o.getName())) {
					try {
						int v = Integer.parseInt(o.getValue());

						// hold is assigned before the time is parsed, so a bad time leaves hold
						// set but holdTime null, while a bad code leaves both null.
						hold = Hold.valueOf(v);
						holdTime = ((o.getTime() != null) ? sdf.parse(o.getTime()) : requestTime);
					} catch (IllegalArgumentException | ParseException e) {
						logger.error("Cannot parse ED-137/4C HOLD: " + o.getValue() + " at " + o.getTime(), e);
					}
				} else if ("PTT".equals(o.getName())) {
					try {
						int v = Integer.parseInt(o.getValue());

						ptt = PTT.valueOf(v);
						pttTime = ((o.getTime() != null) ? sdf.parse(o.getTime()) : requestTime);
					} catch (IllegalArgumentException | ParseException e) {
						logger.error("Cannot parse ED-137/4C PTT: " + o.getValue() + " at " + o.getTime(), e);
					}
				} else if ("RadioAccessMode".equals(o.getName())) {
					try {
						int v = Integer.parseInt(o.getValue());

						radioAccessMode = RadioAccessMode.valueOf(v);
						radioAccessModeTime = ((o.getTime() != null) ? sdf.parse(o.getTime()) : requestTime);
					} catch (IllegalArgumentException | ParseException e) {
						logger.error("Cannot parse ED-137/4C Radio Access Mode: " + o.getValue() + " at " + o.getTime(), e);
					}
				} else if ("RedirectedNr".equals(o.getName())) {
					try {
						redirectedNr = o.getValue();
						redirectedNrTime = ((o.getTime() != null) ? sdf.parse(o.getTime()) : requestTime);
					} catch (NumberFormatException | ParseException e) {
						logger.error("Cannot parse ED-137/4C Redirected Number: " + o.getValue() + " at " + o.getTime(), e);
					}
				} else if ("R2S".equals(o.getName())) {
					try {
						r2s = o.getValue();
						r2sTime = ((o.getTime() != null) ? sdf.parse(o.getTime()) : requestTime);
					} catch (NumberFormatException | ParseException e) {
						logger.error("Cannot parse ED-137/4C R@S: " + o.getValue() + " at " + o.getTime(), e);
					}
				} else if ("R2S-TLV".equals(o.getName())) {
					try {
						r2sTlv = o.getValue();
						r2sTlvTime = ((o.getTime() != null) ? sdf.parse(o.getTime()) : requestTime);
					} catch (NumberFormatException | ParseException e) {
						logger.error("Cannot parse ED-137/4C R2S-TLV: " + o.getValue() + " at " + o.getTime(), e);
					}
				} else if ("Simultaneous Transmission".equals(o.getName())) {
					try {
						// Boolean.parseBoolean never throws. Only "true", in any letter case,
						// gives true; anything else, including null, gives false.
						simultaneousTransmission = Boolean.parseBoolean(o.getValue());
						simultaneousTransmissionTime = ((o.getTime() != null) ? sdf.parse(o.getTime()) : requestTime);
					} catch (NumberFormatException | ParseException e) {
						logger.error("Cannot parse ED-137/4C Simultaneous Transmission: " + o.getValue() + " at " + o.getTime(), e);
					}
				} else if ("SQU".equals(o.getName())) {
					try {
						int v = Integer.parseInt(o.getValue());

						squ = SQU.valueOf(v);
						squTime = ((o.getTime() != null) ? sdf.parse(o.getTime()) : requestTime);
					} catch (IllegalArgumentException | ParseException e) {
						logger.error("Cannot parse ED-137/4C SQU: " + o.getValue() + " at " + o.getTime(), e);
					}
				} else if ("TransferredNr".equals(o.getName())) {
					try {
						transferredNr = o.getValue();
						transferredNrTime = ((o.getTime() != null) ? sdf.parse(o.getTime()) : requestTime);
					} catch (NumberFormatException | ParseException e) {
						logger.error("Cannot parse ED-137/4C Transferred Number: " + o.getValue() + " at " + o.getTime(), e);
					}
				} else if ("VOTING".equals(o.getName())) {
					try {
						int v = Integer.parseInt(o.getValue());

						voting = Voting.valueOf(v);
						votingTime = ((o.getTime() != null) ? sdf.parse(o.getTime()) : requestTime);
					} catch (IllegalArgumentException | ParseException e) {
						logger.error("Cannot parse ED-137/4C Voting: " + o.getValue() + " at " + o.getTime(), e);
					}
				}
			}
		}
	}

	/**
	 * Applies a later record to this instance through the same parse. A record with a different
	 * connref is silently ignored, and a null record throws IllegalArgumentException.
	 */
	public void update(CallRecordData crd) {
		parse(crd);
	}

	/**
	 * Radio if the latest record carried any of the RadioAccessMode, SQU, PTT or FrequencyID
	 * operations. Because operations are reset on each parse, an update without them turns the
	 * record into a telephone record.
	 */
	public boolean isRadioCrd() {
		return ((radioAccessMode != null) || (squ != null) || (ptt != null) || (frequencyId != null));
	}

	public boolean isTelephoneCrd() {
		return !isRadioCrd();
	}

	/**
	 * True once a DisconnectCause property has been seen, which then stays set across updates, or
	 * when the latest record reports SQU or PTT as OFF.
	 */
	public boolean isEol() {
		return ((disconnectCause != null) || ((squ != null) && (squ == SQU.OFF)) || ((ptt != null) && (ptt == PTT.OFF)));
	}

	/**
	 * Prefers disconnectTime, then squTime when SQU is OFF, then pttTime whenever any PTT state is
	 * present. Example: with no DisconnectTime, squ ON and ptt OFF, the result is pttTime. It can
	 * still return null, for example when only DisconnectCause arrived and no times did.
	 */
	public Date getEolTime() {
		if (!isEol()) {
			return null;
		}

		Date eolTime = disconnectTime;

		if ((eolTime == null) && (squ == SQU.OFF)) {
			return squTime;
		}

		if ((eolTime == null) && (ptt != null)) {
			return pttTime;
		}

		return eolTime;
	}

	/**
	 * Narrower than isRadioCrd: it needs SQU or PTT and no RadioAccessMode. A record with only
	 * FrequencyID is therefore a radio record but not a radio call.
	 */
	public boolean isRadioCall() {
		return ((radioAccessMode == null) && ((squ != null) || (ptt != null)));
	}

	/**
	 * Same result as isTelephoneCrd, which is the negation of isRadioCrd.
	 */
	public boolean isTelephoneCall() {
		return isTelephoneCrd();
	}

	public String getConnref() {
		return connref;
	}

	public String getAlertingNr() {
		return alertingNr;
	}

	public boolean isAlertingNrSet() {
		return (alertingNr != null);
	}

	public Date getAlertTime() {
		return alertTime;
	}

	public boolean isAlertTimeSet() {
		return (alertTime != null);
	}

	public BSSMethod getBssMethod() {
		return bssMethod;
	}

	public boolean isBssMethodSet() {
		return (bssMethod != null);
	}

	public String getCallingNr() {
		return callingNr;
	}

	public boolean isCallingNrSet() {
		return (callingNr != null);
	}

	public String getCalledNr() {
		return calledNr;
	}

	public boolean isCalledNrSet() {
		return (calledNr != null);
	}

	public String getCallRef() {
		return callRef;
	}

	public boolean isCallRefSet() {
		return (callRef != null);
	}

	public String getCallType() {
		return callType;
	}

	public boolean isCallTypeSet() {
		return (callType != null);
	}

	public String getClientId() {
		return clientId;
	}

	public boolean isClientIdSet() {
		return (clientId != null);
	}

	public ClientType getClientType() {
		return clientType;
	}

	public boolean isClientTypeSet() {
		return (clientType != null);
	}

	public String getConnectedNr() {
		return connectedNr;
	}

	public boolean isConnectedNrSet() {
		return (connectedNr != null);
	}

	public Date getConnectTime() {
		return connectTime;
	}

	public boolean isConnectTimeSet() {
		return (connectTime != null);
	}

	public Direction getDirection() {
		return direction;
	}

	public boolean isDirectionSet() {
		return (direction != null);
	}

	public Integer getDisconnectCause() {
		return disconnectCause;
	}

	public boolean isDisconnectCauseSet() {
		return (disconnectCause != null);
	}

	public String getDisconnectReason() {
		return disconnectReason;
	}

	public boolean isDisconnectReasonSet() {
		return (disconnectReason != null);
	}

	public DisconnectSource getDisconnectSource() {
		return disconnectSource;
	}

	public boolean isDisconnectSourceSet() {
		return (disconnectSource != null);
	}

	public Date getDisconnectTime() {
		return disconnectTime;
	}

	public boolean isDisconnectTimeSet() {
		return (disconnectTime != null);
	}

	public Priority getPriority() {
		return priority;
	}

	public boolean isPrioritySet() {
		return (priority != null);
	}

	public Date getSetupTime() {
		return setupTime;
	}

	public boolean isSetupTimeSet() {
		return (setupTime != null);
	}

	public Integer getBssQulityIndex() {
		return bssQulityIndex;
	}

	/**
	 * Either the operation's own time or, when the record gave none, the moment parse started.
	 */
	public Date getBssQulityIndexTime() {
		return bssQulityIndexTime;
	}

	public boolean isBssQulityIndexSet() {
		return (bssQulityIndex != null);
	}

	public String getConfRef() {
		return confRef;
	}

	public Date getConfRefTime() {
		return confRefTime;
	}

	public boolean isConfRefSet() {
		return (confRef != null);
	}

	public String getFrequencyId() {
		return frequencyId;
	}

	public Date getFrequencyIdTime() {
		return frequencyIdTime;
	}

	public boolean isFrequencyIdSet() {
		return (frequencyId != null);
	}

	public Hold getHold() {
		return hold;
	}

	public Date getHoldTime() {
		return holdTime;
	}

	public boolean isHoldSet() {
		return (hold != null);
	}

	public PTT getPtt() {
		return ptt;
	}

	/**
	 * Returned by getEolTime when no disconnect time exists and SQU is not OFF.
	 */
	public Date getPttTime() {
		return pttTime;
	}

	public boolean isPttSet() {
		return (ptt != null);
	}

	public RadioAccessMode getRadioAccessMode() {
		return radioAccessMode;
	}

	public Date getRadioAccessModeTime() {
		return radioAccessModeTime;
	}

	public boolean isRadioAccessModeSet() {
		return (radioAccessMode != null);
	}

	public String getRedirectedNr() {
		return redirectedNr;
	}

	public Date getRedirectedNrTime() {
		return redirectedNrTime;
	}

	public boolean isRedirectedNrSet() {
		return (redirectedNr != null);
	}

	public String getR2s() {
		return r2s;
	}

	public Date getR2sTime() {
		return r2sTime;
	}

	public boolean isR2sSet() {
		return (r2s != null);
	}

	public String getR2sTlv() {
		return r2sTlv;
	}

	public Date getR2sTlvTime() {
		return r2sTlvTime;
	}

	public boolean isR2sTlvSet() {
		return (r2sTlv != null);
	}

	/**
	 * Null when the latest record had no such operation; otherwise false for any value other than
	 * "true".
	 */
	public Boolean getSimultaneousTransmission() {
		return simultaneousTransmission;
	}

	public Date getSimultaneousTransmissionTime() {
		return simultaneousTransmissionTime;
	}

	public boolean isSimultaneousTransmissionSet() {
		return (simultaneousTransmission != null);
	}

	public SQU getSqu() {
		return squ;
	}

	/**
	 * Also used by getEolTime as the end time when SQU is OFF and no disconnect time exists.
	 */
	public Date getSquTime() {
		return squTime;
	}

	public boolean isSquSet() {
		return (squ != null);
	}

	public String getTransferredNr() {
		return transferredNr;
	}

	public Date getTransferredNrTime() {
		return transferredNrTime;
	}

	public boolean isTransferredNrSet() {
		return (transferredNr != null);
	}

	public Voting getVoting() {
		return voting;
	}

	/**
	 * Null after a parse whose record lacked VOTING, held a bad code, or had a time string that
	 * failed to parse.
	 */
	public Date getVotingTime() {
		return votingTime;
	}

	/**
	 * Reflects only the latest accepted record, because resetOperations clears voting on every
	 * parse.
	 */
	public boolean isVotingSet() {
		return (voting != null);
	}
}
