/*
 * Builds and keeps the state of one call or radio connection from a series of CallRecordData
 * updates. The constructor and update both run parse. The first connref seen binds the object, and
 * updates carrying any other connref are dropped. For each accepted update, parse clears the
 * operation fields, then copies each recognised property and operation into typed fields.
 * Properties build up across updates and keep their last good value, while operations such as
 * HOLD, PTT and SQU describe only the latest accepted update. Values that do not parse are logged
 * and skipped rather than thrown, and the classification methods read this merged state.
 */
package com.dorlatro.protocol.ed137.part4b;

import com.dorlatro.protocol.ed137.part4c.xml.CallRecordData;
import com.dorlatro.protocol.ed137.part4c.xml.Operation;
import com.dorlatro.protocol.ed137.part4c.xml.Operations;
import com.dorlatro.protocol.ed137.part4c.xml.Properties;
import com.dorlatro.protocol.ed137.part4c.xml.Property;
import com.dorlatro.util.DateUtility;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.UUID;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class ED137Part4BCallRecordData {

    private static Logger logger = LoggerFactory.getLogger(ED137Part4BCallRecordData.class);
    
    /**
     * Numeric codes of the BSS Method property. valueOf(int) maps 0 to 7 onto a constant and
     * throws IllegalArgumentException for anything else, which parse catches and logs.
     */
    public enum BSSMethod {
        RSSI(0),
        AGC_LEVEL(1),
        C_N(2),
        STANDARDIZED_PSD(3),
        VENDOR_SPECIFIC_4(4),
        VENDOR_SPECIFIC_5(5),
        VENDOR_SPECIFIC_6(6),
        VENDOR_SPECIFIC_7(7);
        
        private final int value;
        
        public static BSSMethod valueOf(int value) {
            BSSMethod e = null;

            if (value == 0) {
                e = RSSI;
            } else if (value == 1) {
                e = AGC_LEVEL;
            } else if (value == 2) {
                e = C_N;
            } else if (value == 3) {
                e = STANDARDIZED_PSD;
            } else if (value == 4) {
                e = VENDOR_SPECIFIC_4;
            } else if (value == 5) {
                e = VENDOR_SPECIFIC_5;
            } else if (value == 6) {
                e = VENDOR_SPECIFIC_6;
            } else if (value == 7) {
                e = VENDOR_SPECIFIC_7;
            } else {
                throw new IllegalArgumentException("Invalid value: " + value);
            }
            
            return e;
        }
        
        private BSSMethod(int value) {
            this.value = value;
        }
        
        int value() {
            return value;
        }
    }
    
    /**
     * Codes of the Direction property, 0 to 2; any other number is rejected by valueOf.
     */
    public enum Direction {
        UNKNOWN(0),
        INCOMING(1),
        OUTGOING(2);
        
        private final int value;
        
        public static Direction valueOf(int value) {
            Direction e = null;

            if (value == 0) {
                e = UNKNOWN;
            } else if (value == 1) {
                e = INCOMING;
            } else if (value == 2) {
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
    
    /**
     * Codes of the DisconnectSource property; only 1 and 2 are accepted, so "0" is logged and
     * skipped.
     */
    public enum DisconnectSource {
        ENDPOINT(1),
        OTHER(2);
        
        private final int value;
        
        public static DisconnectSource valueOf(int value) {
            DisconnectSource e = null;

            if (value == 1) {
                e = ENDPOINT;
            } else if (value == 2) {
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
     * Codes of the Priority property, 1 to 4; 0 and 5 are both rejected by valueOf.
     */
    public enum Priority {
        EMERGENCY(1),
        URGENT(2),
        NORMAL(3),
        NON_URGENT(4);
        
        private final int value;
        
        public static Priority valueOf(int value) {
            Priority e = null;

            if (value == 1) {
                e = EMERGENCY;
            } else if (value == 2) {
                e = URGENT;
            } else if (value == 3) {
                e = NORMAL;
            } else if (value == 4) {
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
     * Codes of the HOLD operation, 0 to 2.
     */
    public enum Hold {
        OFF(0),
        ON_CALLING(1),
        ON_CALLED(2);
        
        private final int value;
        
        public static Hold valueOf(int value) {
            Hold e = null;

            if (value == 0) {
                e = OFF;
            } else if (value == 1) {
                e = ON_CALLING;
            } else if (value == 2) {
                e = ON_CALLED;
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
     * Codes of the PTT operation. OFF (0) is one of the states that makes isEol true.
     */
    public enum PTT {
        OFF(0),
        ON_NORMAL(1),
        ON_COUPLING(2),
        ON_PRIORITY(3),
        ON_EMERGENCY(4);
        
        private final int value;
        
        public static PTT valueOf(int value) {
            PTT e = null;

            if (value == 0) {
                e = OFF;
            } else if (value == 1) {
                e = ON_NORMAL;
            } else if (value == 2) {
                e = ON_COUPLING;
            } else if (value == 3) {
                e = ON_PRIORITY;
            } else if (value == 4) {
                e = ON_EMERGENCY;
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
     * Codes of the SQU operation; OFF (0) makes isEol true, and getEolTime then uses squTime.
     */
    public enum SQU {
        OFF(0),
        ON(1);
        
        private final int value;
        
        public static SQU valueOf(int value) {
            SQU e = null;

            if (value == 0) {
                e = OFF;
            } else if (value == 1) {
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
     * Codes of the VOTING operation, 0 to 2.
     */
    public enum Voting {
        DISABLED(0),
        SELECTED(1),
        NOT_SELECTED(2);
        
        private final int value;
        
        public static Voting valueOf(int value) {
            Voting e = null;

            if (value == 0) {
                e = DISABLED;
            } else if (value == 1) {
                e = SELECTED;
            } else if (value == 2) {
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
     * Fixed by the first CRD that carries one, or by getConnref. Every later CRD needs an equal
     * connref to be applied.
     */
    private String connref;
    
    /**
     * Property fields. Each is set only when a CRD carries the matching property and its value
     * parses, and none is ever cleared, so a later CRD that omits one leaves the earlier value in
     * place.
     */
    private String alertingNr;
    private Date alertTime;
    private BSSMethod bssMethod;
    private Integer bssQulityIndex;
    private String callingNr;
    private String calledNr;
    private String callRef;
    private String connectedNr;
    private Date connectTime;
    private Direction direction;
    private Integer disconnectCause;
    private DisconnectSource disconnectSource;
    private Date disconnectTime;
    private String frequencyId;
    private Priority priority;
    private Date releaseTime;
    private Date setupTime;
    private Integer type;
    
    /**
     * Operation fields, each with its own time. resetOperations clears all of them at the start of
     * every accepted update, so they reflect only the latest CRD.
     */
    private Hold hold;
    private Date holdTime;
    private PTT ptt;
    private Date pttTime;
    private String redirectedNr;
    private Date redirectedNrTime;
    private Boolean simultaneousTransmission;
    private Date simultaneousTransmissionTime;
    private SQU squ;
    private Date squTime;
    private String threadRef;
    private Date threadRefTime;
    private Voting voting;
    private Date votingTime;
    
    /**
     * Used for every time string, in properties and in operation times alike.
     */
    private SimpleDateFormat sdf = DateUtility.getSdfED137Part4C();
    
    /**
     * Clears only the operation values and their times; property fields and connref keep their
     * values.
     */
    private void resetOperations() {
        hold = null;
        holdTime = null;
        ptt = null;
        pttTime = null;
        redirectedNr = null;
        redirectedNrTime = null;
        simultaneousTransmission = null;
        simultaneousTransmissionTime = null;
        squ = null;
        squTime = null;
        threadRef = null;
        threadRefTime = null;
        voting = null;
        votingTime = null;
    }
    
    /**
     * Shared by the constructor and update, so the first CRD and later ones go through the same
     * path.
     */
    private void parse(CallRecordData crd) {
        // Used as the time of an operation that carries no time of its own.
        Date requestTime = new Date();
        
        // A null CRD is rejected before connref or any field is touched.
        if (crd == null) {
            throw new IllegalArgumentException();
        }
        
        
        // Ignore CRDs that belong to a different connection.
        
        if (connref == null) {
            // If this first CRD has no connref, the field stays null and the next CRD binds the
            // object instead.
            connref = crd.getConnref();
        } else {        
            // A CRD with a different or null connref returns here before resetOperations, so the
            // previous operation state is kept whole.
            if (!connref.equals(crd.getConnref())) {
                return;
            }
        }
        
        // Operations are not kept between updates, so clear them first.
        resetOperations();
                
        // Both are checked for null below, so a CRD lacking either block just skips that loop.
        Properties crdProperties = ED137Part4BXmlUtility.getProperties(crd);
        Operations crdOperations = ED137Part4BXmlUtility.getOperations(crd);
        
        // Set what we can.
        
        if (crdProperties != null) {
            // Names are matched exactly, so case and spaces count. Unknown names are ignored, and
            // if a name appears twice the last value that parses wins.
            for (Property p : crdProperties.getProperty()) {
                if (ED137Part4BXmlUtility.PR_ALERTING_NR.equals(p.getName())) {
                    alertingNr = p.getValue();
                } else if (ED137Part4BXmlUtility.PR_ALERT_TIME.equals(p.getName())) {
                    try {
                        // On a parse failure alertTime keeps whatever value an earlier update gave
                        // it; the same holds for the other time properties below.
                        alertTime = sdf.parse(p.getValue());
                    } catch (ParseException e) {
                        logger.error("Cannot parse ED-137/4B time: " + p.getValue(), e);
                    }
                } else if (ED137Part4BXmlUtility.PR_BSS_METHOD.equals(p.getName())) {
                    // Catching IllegalArgumentException covers both non-numeric text
                    // (NumberFormatException is a subclass) and a number rejected by valueOf. For
                    // example, "9" is logged and leaves bssMethod unchanged.
                    try {
                        int v = Integer.parseInt(p.getValue());
                        bssMethod = BSSMethod.valueOf(v);
                    } catch (IllegalArgumentException e) {
                        logger.error("Cannot parse ED-137/4B BSS Method: " + p.getValue(), e);
                    }
                } else if (ED137Part4BXmlUtility.PR_BSS_QUALITY_IDX.equals(p.getName())) {
                    try {
                        // Any int is stored; no range is checked.
                        bssQulityIndex = Integer.parseInt(p.getValue());
                    } catch (NumberFormatException e) {
                        logger.error("Cannot parse ED-137/4B BSS Quality Index: " + p.getValue(), e);
                    }
                } else if (ED137Part4BXmlUtility.PR_CALLING_NR.equals(p.getName())) {
                    callingNr = p.getValue();
                } else if (ED137Part4BXmlUtility.PR_CALLED_NR.equals(p.getName())) {
                    calledNr = p.getValue();
                } else if (ED137Part4BXmlUtility.PR_CALL_REF.equals(p.getName())) {
                    callRef = p.getValue();
                } else if (ED137Part4BXmlUtility.PR_CONNECTED_NR.equals(p.getName())) {
                    connectedNr = p.getValue();
                } else if (ED137Part4BXmlUtility.PR_CONNECT_TIME.equals(p.getName())) {
                    try {
                        connectTime = sdf.parse(p.getValue());
                    } catch (ParseException e) {
                        logger.error("Cannot parse ED-137/4B time: " + p.getValue(), e);
                    }
                } else if (ED137Part4BXmlUtility.PR_DIRECTION.equals(p.getName())) {
                    try {
                        int v = Integer.parseInt(p.getValue());
                        direction = Direction.valueOf(v);
                    } catch (IllegalArgumentException e) {
                        logger.error("Cannot parse ED-137/4B Direction: " + p.getValue(), e);
                    }
                } else if (ED137Part4BXmlUtility.PR_DISCONNECT_CAUSE.equals(p.getName())) {
                    try {
                        // Any integer, including 0, is stored. Since properties are never cleared,
                        // isEol stays true from this point on.
                        disconnectCause = Integer.parseInt(p.getValue());
                    } catch (NumberFormatException e) {
                        logger.error("Cannot parse ED-137/4B Disconnect Cause: " + p.getValue(), e);
                    }
                } else if (ED137Part4BXmlUtility.PR_DISCONNECT_SOURCE.equals(p.getName())) {
                    try {
                        int v = Integer.parseInt(p.getValue());
                        // As with BSS Method, one catch handles both a bad number and a code
                        // outside 1 and 2.
                        disconnectSource = DisconnectSource.valueOf(v);
                    } catch (IllegalArgumentException e) {
                        logger.error("Cannot parse ED-137/4B Disconnect Source: " + p.getValue(), e);
                    }
                } else if (ED137Part4BXmlUtility.PR_DISCONNECT_TIME.equals(p.getName())) {
                    try {
                        disconnectTime = sdf.parse(p.getValue());
                    } catch (ParseException e) {
                        logger.error("Cannot parse ED-137/4B time: " + p.getValue(), e);
                    }
                } else if (ED137Part4BXmlUtility.PR_FREQUENCY_ID.equals(p.getName())) {
                    // Stored as given. Because it is never cleared, it keeps isRadioCrd true for
                    // all later updates.
                    frequencyId = p.getValue();
                } else if (ED137Part4BXmlUtility.PR_PRIORITY.equals(p.getName())) {
                    try {
                        int v = Integer.parseInt(p.getValue());
                        priority = Priority.valueOf(v);
                    } catch (IllegalArgumentException e) {
                        logger.error("Cannot parse ED-137/4B Priority: " + p.getValue(), e);
                    }
                } else if (ED137Part4BXmlUtility.PR_RELEASE_TIME.equals(p.getName())) {
                    try {
                        releaseTime = sdf.parse(p.getValue());
                    } catch (ParseException e) {
                        logger.error("Cannot parse ED-137/4B time: " + p.getValue(), e);
                    }
                } else if (ED137Part4BXmlUtility.PR_SETUP_TIME.equals(p.getName())) {
                    try {
                        setupTime = sdf.parse(p.getValue());
                    } catch (ParseException e) {
                        logger.error("Cannot parse ED-137/4B time: " + p.getValue(), e);
                    }
                } else if (ED137Part4BXmlUtility.PR_TYPE.equals(p.getName())) {
                    try {
                        // Stored as a raw integer with no mapping or range check.
                        type = Integer.parseInt(p.getValue());
                    } catch (NumberFormatException e) {
                        logger.error("Cannot parse ED-137/4B Type: " + p.getValue(), e);
                    }
                }
            }
        }
        
        if (crdOperations != null) {
            // Operation fields were just cleared, so any operation absent from this CRD reads as
            // null afterwards.
            for (Operation o : crdOperations.getOperation()) {
                if (ED137Part4BXmlUtility.OP_HOLD.equals(o.getName())) {
                    try {
                        int v = Integer.parseInt(o.getValue());
                        hold = Hold.valueOf(v);
                        // The value is assigned before the time is parsed. A good value with a bad
                        // time therefore leaves hold set and holdTime null; for example, value "1"
                        // with an unparsable time gives ON_CALLING with no time. A missing time
                        // falls back to requestTime.
                        holdTime = (o.getTime() != null ? sdf.parse(o.getTime()) : requestTime);
                    } catch (IllegalArgumentException | ParseException e) {
                        logger.error("Cannot parse ED-137/4B HOLD: " + o.getValue() + " at " + o.getTime(), e);
                    }
                } else if (ED137Part4BXmlUtility.OP_PTT.equals(o.getName())) {
                    try {
                        int v = Integer.parseInt(o.getValue());
                        ptt = PTT.valueOf(v);
                        // Same order as HOLD: if the time fails to parse, ptt stays set, pttTime
                        // stays null, and getEolTime can return null.
                        pttTime = (o.getTime() != null ? sdf.parse(o.getTime()) : requestTime);
                    } catch (IllegalArgumentException | ParseException e) {
                        logger.error("Cannot parse ED-137/4B PTT: " + o.getValue() + " at " + o.getTime(), e);
                    }
                } else if (ED137Part4BXmlUtility.OP_REDIRECTED_NR.equals(o.getName())) {
                    try {
                        // Stored without any check; only the time can fail here.
                        redirectedNr = o.getValue();
                        redirectedNrTime = (o.getTime() != null ? sdf.parse(o.getTime()) : requestTime);
                    } catch (NumberFormatException | ParseException e) {
                        logger.error("Cannot parse ED-137/4B Redirected Number: " + o.getValue() + " at " + o.getTime(), e);
                    }
                } else if (ED137Part4BXmlUtility.OP_SIMULTANEOUS_TX.equals(o.getName())) {
                    try {
                        // parseBoolean never throws. "true" in any case gives true, and any other
                        // text, including null, gives false.
                        simultaneousTransmission = Boolean.parseBoolean(o.getValue());
                        simultaneousTransmissionTime = (o.getTime() != null ? sdf.parse(o.getTime()) : requestTime);
                    } catch (NumberFormatException | ParseException e) {
                        logger.error("Cannot parse ED-137/4B Simultaneous Transmission: " + o.getValue() + " at " + o.getTime(), e);
                    }
                } else if (ED137Part4BXmlUtility.OP_SQU.equals(o.getName())) {
                    try {
                        int v = Integer.parseInt(o.getValue());
                        // A bad code leaves squ null, since the field was cleared earlier in this
                        // call.
                        squ = SQU.valueOf(v);
                        squTime = (o.getTime() != null ? sdf.parse(o.getTime()) : requestTime);
                    } catch (IllegalArgumentException | ParseException e) {
                        logger.error("Cannot parse ED-137/4B SQU: " + o.getValue() + " at " + o.getTime(), e);
                    }
                } else if (ED137Part4BXmlUtility.OP_THREAD_REF.equals(o.getName())) {
                    try {
                        threadRef = o.getValue();
                        // Stored as given; the time follows the same fallback to requestTime.
                        threadRefTime = (o.getTime() != null ? sdf.parse(o.getTime()) : requestTime);
                    } catch (NumberFormatException | ParseException e) {
                        logger.error("Cannot parse ED-137/4B Thread Reference: " + o.getValue() + " at " + o.getTime(), e);
                    }
                } else if (ED137Part4BXmlUtility.OP_VOTING.equals(o.getName())) {
                    try {
                        int v = Integer.parseInt(o.getValue());
                        // Same pattern as HOLD: the value is set first, then its time or
                        // requestTime.
                        voting = Voting.valueOf(v);
                        votingTime = (o.getTime() != null ? sdf.parse(o.getTime()) : requestTime);
                    } catch (IllegalArgumentException | ParseException e) {
                        logger.error("Cannot parse ED-137/4B Voting: " + o.getValue() + " at " + o.getTime(), e);
                    }
                } 
            }
        }
    }
    
    /**
     * The first CRD decides the connref unless it has none, and a null CRD throws
     * IllegalArgumentException.
     */
    public ED137Part4BCallRecordData(CallRecordData crd) {
        parse(crd);
    }
    
    /**
     * Returns nothing, so a caller cannot tell whether the CRD was applied or dropped for a
     * different connref.
     */
    public void update(CallRecordData crd) {
        parse(crd);
    }
    
    /**
     * squ and ptt are cleared on each update but frequencyId is not. Once a FrequencyID has been
     * seen, this stays true even for an update with no SQU or PTT.
     */
    public boolean isRadioCrd() {
        // Only radio CRDs carry SQU, PTT or a frequency ID.
        
        return (squ != null || ptt != null || frequencyId != null);
    }
    
    /**
     * True only when squ, ptt and frequencyId are all null, for example a CRD with just CallingNr
     * and CalledNr.
     */
    public boolean isTelephoneCrd() {
        return !isRadioCrd();
    }
    
    /**
     * For example, squ OFF with no disconnect cause gives true, while squ ON and ptt ON_NORMAL
     * with no cause give false.
     */
    public boolean isEol() {
        // The CRD ends a call when a disconnect cause is set, or for radio
        // when SQU or PTT has gone off.
        return (disconnectCause != null || (squ != null && squ == SQU.OFF) || (ptt != null && ptt == PTT.OFF));
    }
    
    /**
     * Checks the time sources in order: disconnectTime first, then squTime if squ is OFF, then
     * pttTime if any PTT is set. Example: a disconnect cause with no DisconnectTime, squ ON and
     * ptt OFF returns pttTime. It can still return null when the chosen time was never parsed.
     */
    public Date getEolTime() {
        if (!isEol()) {
            return null;
        }
        
        Date eolTime = disconnectTime;
        
        if (eolTime == null && squ == SQU.OFF) {
            return squTime;
        }
        
        if (eolTime == null && ptt != null) {
            return pttTime;
        }
        
        return eolTime;
    }
    
    /**
     * Unlike isRadioCrd, this ignores frequencyId. A CRD with only a FrequencyID gives false here
     * and true from isRadioCrd.
     */
    public boolean isRadioCall() {
        return (squ != null || ptt != null);
    }
    
    /**
     * Delegates to isTelephoneCrd, so that same FrequencyID-only CRD is neither a radio call nor a
     * telephone call.
     */
    public boolean isTelephoneCall() {
        return isTelephoneCrd();
    }

    /**
     * When no connref is known, this stores a random UUID. From then on parse drops every CRD
     * whose connref is not that UUID.
     */
    public String getConnref() {
        if (connref == null) {
            connref = UUID.randomUUID().toString();
        }
        
        return connref;
    }
    
    public String getAlertingNr() {
        return alertingNr;
    }
    
    /**
     * Each is...Set method below reports whether the matching field is non-null, meaning it was
     * seen with a parsable value in some accepted update.
     */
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

    /**
     * Raw integer from the BSS Quality Index property, with no range applied.
     */
    public Integer getBssQulityIndex() {
        return bssQulityIndex;
    }
    
    public boolean isBssQulityIndexSet() {
        return (bssQulityIndex != null);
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

    /**
     * Raw cause number. Its presence alone, not its value, drives isEol.
     */
    public Integer getDisconnectCause() {
        return disconnectCause;
    }
    
    public boolean isDisconnectCauseSet() {
        return (disconnectCause != null);
    }

    public DisconnectSource getDisconnectSource() {
        return disconnectSource;
    }
    
    public boolean isDisconnectSourceSet() {
        return (disconnectSource != null);
    }

    /**
     * Preferred over squTime and pttTime by getEolTime whenever it is set.
     */
    public Date getDisconnectTime() {
        return disconnectTime;
    }
    
    public boolean isDisconnectTimeSet() {
        return (disconnectTime != null);
    }

    public String getFrequencyId() {
        return frequencyId;
    }
    
    public boolean isFrequencyIdSet() {
        return (frequencyId != null);
    }

    public Priority getPriority() {
        return priority;
    }
    
    public boolean isPrioritySet() {
        return (priority != null);
    }
 
    public Date getReleaseTime() {
        return releaseTime;
    }
    
    public boolean isReleaseTimeSet() {
        return (releaseTime != null);
    }
    
    public Date getSetupTime() {
        return setupTime;
    }
    
    public boolean isSetupTimeSet() {
        return (setupTime != null);
    }
    
    /**
     * Raw Type number, exposed unmapped.
     */
    public Integer getType() {
        return type;
    }
    
    public boolean isTypeSet() {
        return (type != null);
    }

    public Hold getHold() {
        return hold;
    }
    
    /**
     * May be null even while hold is set, when the operation's time failed to parse.
     */
    public Date getHoldTime() {
        return holdTime;
    }
    
    public boolean isHoldSet() {
        return (hold != null);
    }

    public PTT getPtt() {
        return ptt;
    }
    
    public Date getPttTime() {
        return pttTime;
    }
    
    public boolean isPttSet() {
        return (ptt != null);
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

    /**
     * Null when the operation was absent from the latest update; false for any text other than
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
     * Returned by getEolTime when squ is OFF and no disconnectTime is set.
     */
    public Date getSquTime() {
        return squTime;
    }
    
    public boolean isSquSet() {
        return (squ != null);
    }

    public String getThreadRef() {
        return threadRef;
    }
    
    public Date getThreadRefTime() {
        return threadRefTime;
    }
    
    public boolean isThreadRefSet() {
        return (threadRef != null);
    }

    public Voting getVoting() {
        return voting;
    }
    
    /**
     * Like the other operation times, this is requestTime when the CRD gave none, and null after
     * any update without VOTING.
     */
    public Date getVotingTime() {
        return votingTime;
    }
    
    public boolean isVotingSet() {
        return (voting != null);
    }
}
