/*
 * Wraps a JAIN SIP provider with helpers that build headers, send requests and responses, answer
 * authentication challenges, end dialogs and turn an incoming INVITE into session metadata. The
 * constructor takes the local host name, IP address, port and provider, and from them builds the
 * message, header and address factories and an authentication helper backed by an account manager
 * that addCredentials fills. A static block registers parsers for extension headers in the stack's
 * global parser table once, when the class is first loaded. Every send path calls traceMessage
 * first, so turning tracing on logs the full text of each outgoing message. Failures are mostly
 * logged and turned into null returns, while endDialog rethrows SipException to its caller.
 */
package com.dorlatro.appliance.sipms.sip;

import com.dorlatro.api.rmm.jmx.SipAoRBinding;
import com.dorlatro.appliance.sipms.sua.SipServiceType;
import com.dorlatro.metadata.Participant;
import com.dorlatro.metadata.SessionMetaData;
import com.dorlatro.protocol.ais.sip.parser.AisAffiliationTimeParser;
import com.dorlatro.protocol.ais.sip.parser.AisEncryptParser;
import com.dorlatro.protocol.ais.sip.parser.AisMsgIdParser;
import com.dorlatro.protocol.ais.sip.parser.AisMsgOptionsParser;
import com.dorlatro.protocol.ais.sip.parser.AisOptionsParser;
import com.dorlatro.protocol.ais.sip.parser.AisReachParser;
import com.dorlatro.protocol.ais.sip.parser.AisRegistrationTimeParser;
import com.dorlatro.protocol.ais.sip.parser.AisServiceParser;
import com.dorlatro.protocol.ais.sip.parser.AisUuidParser;

import gov.nist.javax.sip.Utils;
import gov.nist.javax.sip.clientauthutils.AuthenticationHelper;
import gov.nist.javax.sip.clientauthutils.AuthenticationHelperImpl;
import gov.nist.javax.sip.message.Content;
import gov.nist.javax.sip.parser.ParserFactory;
import gov.nist.javax.sip.stack.SIPTransactionStack;

import java.text.ParseException;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import javax.sdp.SessionDescription;
import javax.sip.ClientTransaction;
import javax.sip.Dialog;
import javax.sip.DialogState;
import javax.sip.InvalidArgumentException;
import javax.sip.RequestEvent;
import javax.sip.ResponseEvent;
import javax.sip.ServerTransaction;
import javax.sip.SipException;
import javax.sip.SipFactory;
import javax.sip.SipProvider;
import javax.sip.TransactionAlreadyExistsException;
import javax.sip.TransactionUnavailableException;
import javax.sip.address.Address;
import javax.sip.address.AddressFactory;
import javax.sip.address.SipURI;
import javax.sip.address.URI;
import javax.sip.header.AcceptHeader;
import javax.sip.header.AllowHeader;
import javax.sip.header.CallIdHeader;
import javax.sip.header.ContactHeader;
import javax.sip.header.ContentTypeHeader;
import javax.sip.header.FromHeader;
import javax.sip.header.Header;
import javax.sip.header.HeaderFactory;
import javax.sip.header.SupportedHeader;
import javax.sip.header.ToHeader;
import javax.sip.header.ViaHeader;
import javax.sip.message.Message;
import javax.sip.message.MessageFactory;
import javax.sip.message.Request;
import javax.sip.message.Response;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class SipSessionSipHelper {
	static {
		// Add extension headers to parser table.

		// AIS
		ParserFactory.addToParserTable("Affiliation-Time".toLowerCase(), AisAffiliationTimeParser.class);
		// Each header name is lowercased before registration, so the table holds only the
		// lower-case form of the name.
		ParserFactory.addToParserTable("Ais-Options".toLowerCase(), AisOptionsParser.class);
		ParserFactory.addToParserTable("Ais-Encrypt".toLowerCase(), AisEncryptParser.class);
		ParserFactory.addToParserTable("Ais-Msg-id".toLowerCase(), AisMsgIdParser.class);
		ParserFactory.addToParserTable("Ais-Msg-options".toLowerCase(), AisMsgOptionsParser.class);
		ParserFactory.addToParserTable("Ais-Options".toLowerCase(), AisOptionsParser.class);
		ParserFactory.addToParserTable("Ais-Reach".toLowerCase(), AisReachParser.class);
		ParserFactory.addToParserTable("Registration-Time".toLowerCase(), AisRegistrationTimeParser.class);
		ParserFactory.addToParserTable("Ais-Service".toLowerCase(), AisServiceParser.class);
		ParserFactory.addToParserTable("Uu-ID".toLowerCase(), AisUuidParser.class);
	}

	private static Logger logger = LoggerFactory.getLogger(SipSessionSipHelper.class);

	/**
	 * Preferred as the Via sent-by host; when it is null the IP address is used instead.
	 */
	private String sipHostname;
	/**
	 * Used as the Via host when no host name is set, and always as the Contact URI host and the
	 * host passed to Call-ID generation.
	 */
	private String sipIpAddress;
	/**
	 * Shared by the Via header, the Contact URI and challenge handling.
	 */
	private int sipPort;
	/**
	 * Read by traceMessage on every call, so changing it through setTraceSip takes effect for the
	 * next message sent.
	 */
	private boolean traceSip;

	private SipProvider sipProvider;

	private MessageFactory sipMessageFactory;
	private HeaderFactory sipHeaderFactory;
	private AddressFactory sipAddressFactory;

	/**
	 * Holds the credentials added through addCredentials; the authentication helper looks them up
	 * when a challenge arrives.
	 */
	private SipSessionAccountManager sipAccountManager;
	private AuthenticationHelper sipAuthenticationHelper;

	/**
	 * The provider's stack must be the NIST SIPTransactionStack, because the authentication helper
	 * is built from it by a cast; any other stack type fails here with ClassCastException.
	 */
	public SipSessionSipHelper(String sipHostname, String sipIpAddress, int sipPort, SipProvider sipProvider, boolean traceSip) throws SipException {
		super();

		this.sipHostname = sipHostname;
		this.sipIpAddress = sipIpAddress;
		this.sipPort = sipPort;
		this.sipProvider = sipProvider;
		this.traceSip = traceSip;

		this.sipMessageFactory = SipFactory.getInstance().createMessageFactory();
		this.sipHeaderFactory = SipFactory.getInstance().createHeaderFactory();
		this.sipAddressFactory = SipFactory.getInstance().createAddressFactory();

		this.sipAccountManager = new SipSessionAccountManager();
		this.sipAuthenticationHelper = new AuthenticationHelperImpl((SIPTransactionStack) sipProvider.getSipStack(), sipAccountManager, sipHeaderFactory);
	}

	public SipProvider getSipProvider() {
		return sipProvider;
	}

	public MessageFactory getSipMessageFactory() {
		return sipMessageFactory;
	}

	public HeaderFactory getSipHeaderFactory() {
		return sipHeaderFactory;
	}

	public AddressFactory getSipAddressFactory() {
		return sipAddressFactory;
	}

	public void setTraceSip(boolean traceSip) {
		this.traceSip = traceSip;
	}

	/**
	 * Logs the whole message at info level between scissor markers, or does nothing while tracing
	 * is off.
	 */
	public void traceMessage(Message sipMessage) {
		if (!traceSip)
			return;

		StringBuilder sb = new StringBuilder();
		sb.append("SIP message trace:\n");
		sb.append("-- 8< --\n");
		sb.append(sipMessage.toString() + "\n");
		sb.append("-- >8 --");
		logger.info(sb.toString());
	}

	/**
	 * Credentials must be added before a challenge for that binding arrives, or handleChallenge
	 * has nothing to answer with.
	 */
	public void addCredentials(SipAoRBinding aorBidning) {
		sipAccountManager.add(aorBidning);
	}

	/**
	 * Each call asks NIST Utils for a fresh branch id, so each request sent with the result starts
	 * a new transaction; for host H, port 5060 and "udp" it gives SIP/2.0/UDP H:5060 with a
	 * generated branch. Returns null when the header cannot be parsed or the port is rejected.
	 */
	public ViaHeader getViaHeader(String transport) {
		try {
			return sipHeaderFactory.createViaHeader((this.sipHostname != null ? this.sipHostname : this.sipIpAddress), this.sipPort, transport, Utils.getInstance().generateBranchId());
		} catch (ParseException e) {
			logger.error("Can not create Via: header", e);
		} catch (InvalidArgumentException e) {
			logger.error("Can not create Via: header", e);
		}

		return null;
	}

	public ViaHeader getUdpViaHeader() {
		return getViaHeader("udp");
	}

	public ViaHeader getTcpViaHeader() {
		return getViaHeader("tcp");
	}

	/**
	 * Builds a sip: address whose user is the service type's value and whose host is the IP
	 * address, then sets the configured port; the cast to SipURI holds because the string always
	 * uses the sip: scheme. Returns null on a parse error.
	 */
	public ContactHeader getContactHeader(SipServiceType serviceType) {
		String contact = "Total Recall VR <sip:" + serviceType.value() + "@" + this.sipIpAddress + ">";

		Address address = null;

		try {
			address = sipAddressFactory.createAddress(contact);
			SipURI sipUri = (SipURI) address.getURI();
			sipUri.setPort(this.sipPort);
			ContactHeader ch = sipHeaderFactory.createContactHeader(address);
			// Only SIPREC contacts carry the valueless +sip.srs feature tag, which marks the
			// endpoint as a session recording server.
			if (serviceType == SipServiceType.SIPREC_RECORDER)
				ch.setParameter("+sip.srs", null);

			return ch;
		} catch (ParseException e) {
			logger.error("Can not create Contact: header", e);
		}

		return null;
	}

	/**
	 * The list always opens with Contact (except for ISSI) and an application/sdp Accept, then
	 * adds the service's own headers; SIPREC_RECORDER, for example, yields five: Contact with
	 * +sip.srs, Accept sdp, Allow, Accept rs-metadata and Supported siprec.
	 */
	public List<Header> getAdditionalHeaders(SipServiceType serviceType) {
		List<Header> headerList = new ArrayList<Header>();

		// ISSI_RECORDER receives no Contact from this list.
		if (serviceType != SipServiceType.ISSI_RECORDER) {
			headerList.add(getContactHeader(serviceType));
		}

		// Kept in a variable outside the try so the ISSI case can add a parameter to this same
		// header after it is in the list.
		AcceptHeader acceptHeader = null;
		try {
			acceptHeader = sipHeaderFactory.createAcceptHeader("application", "sdp");
			headerList.add(acceptHeader);
		} catch (ParseException e) {
			logger.error("Can not create Accept: header", e);
		}

		// Within each case a header that fails to parse is logged and left out, and the remaining
		// headers are still added.
		switch (serviceType) {
		case SIP_RECORDER: {
			try {
				// The SIP recorder advertises INFO and accepts DTMF bodies in both dtmf and
				// dtmf-relay forms.
				AllowHeader h = sipHeaderFactory.createAllowHeader("INVITE,INFO,BYE,CANCEL,ACK,PRACK,OPTIONS");
				headerList.add(h);
			} catch (ParseException e) {
				logger.error("Can not create Allow: header", e);
			}

			try {
				AcceptHeader h = sipHeaderFactory.createAcceptHeader("application", "dtmf");
				headerList.add(h);
			} catch (ParseException e) {
				logger.error("Can not create Accept: header", e);
			}

			try {
				AcceptHeader h = sipHeaderFactory.createAcceptHeader("application", "dtmf-relay");
				headerList.add(h);
			} catch (ParseException e) {
				logger.error("Can not create Accept: header", e);
			}

			break;
		}
		case SIPREC_RECORDER: {
			try {
				AllowHeader h = sipHeaderFactory.createAllowHeader("INVITE,BYE,CANCEL,ACK,PRACK,UPDATE,OPTIONS");
				headerList.add(h);
			} catch (ParseException e) {
				logger.error("Can not create Allow: header", e);
			}

			try {
				AcceptHeader h = sipHeaderFactory.createAcceptHeader("application", "rs-metadata");
				headerList.add(h);
			} catch (ParseException e) {
				logger.error("Can not create Accept: header", e);
			}

			try {
				SupportedHeader h = sipHeaderFactory.createSupportedHeader("siprec");
				headerList.add(h);
			} catch (ParseException e) {
				logger.error("Can not create Accept: header", e);
			}

			break;
		}
		case ISSI_RECORDER: {
			try {
				AllowHeader h = sipHeaderFactory.createAllowHeader("INVITE,BYE,CANCEL,ACK,REGISTER,OPTIONS");
				headerList.add(h);
			} catch (ParseException e) {
				logger.error("Can not create Allow: header", e);
			}

			try {
				// Adds level=1 to the application/sdp Accept header already in the list, then adds
				// a separate Accept for the ISSI media type.
				acceptHeader.setParameter("level", "1");
				AcceptHeader h = sipHeaderFactory.createAcceptHeader("application", "x-tia-p25-issi");
				headerList.add(h);
			} catch (ParseException e) {
				logger.error("Can not create Accept: header", e);
			}

			break;
		}
		// Both recorder types share the same Allow list and vendor log media type.
		case MAX_RECORDER:
		case ACOM_RECORDER: {
			try {
				AllowHeader h = sipHeaderFactory.createAllowHeader("INVITE,INFO,BYE,CANCEL,ACK,OPTIONS");
				headerList.add(h);
			} catch (ParseException e) {
				logger.error("Can not create Allow: header", e);
			}

			try {
				AcceptHeader h = sipHeaderFactory.createAcceptHeader("application", "vnd.zetron.log+xml");
				headerList.add(h);
			} catch (ParseException e) {
				logger.error("Can not create Accept: header", e);
			}

			break;
		}
		case BIB_RECORDER: {
			try {
				AllowHeader h = sipHeaderFactory.createAllowHeader("INVITE,INFO,BYE,CANCEL,ACK,PRACK,UPDATE,OPTIONS");
				headerList.add(h);
			} catch (ParseException e) {
				logger.error("Can not create Allow: header", e);
			}

			break;
		}
		case ED137_RECORDER: {
			try {
				AllowHeader h = sipHeaderFactory.createAllowHeader("INVITE,BYE,CANCEL,ACK,OPTIONS");
				headerList.add(h);
			} catch (ParseException e) {
				logger.error("Can not create Allow: header", e);
			}

			break;
		}
		// Service types without a case get only the Contact and the sdp Accept header.
		default: {
		}
		}

		return headerList;
	}

	/**
	 * Generates a new Call-ID on every call, using the IP address as its host part.
	 */
	public String getCallId() {
		return Utils.getInstance().generateCallIdentifier(sipIpAddress);
	}

	/**
	 * Returns null for a missing header, a null id or an empty id, so callers never receive an
	 * empty string.
	 */
	public String getCallId(CallIdHeader callIdHeader) {
		if (null != callIdHeader && null != callIdHeader.getCallId() && "".compareTo(callIdHeader.getCallId()) != 0)
			return callIdHeader.getCallId();

		return null;
	}

	/**
	 * A request without a Call-ID header passes null down and yields null.
	 */
	public String getCallId(Request sipRequest) {
		CallIdHeader callIdHeader = (CallIdHeader) sipRequest.getHeader("Call-ID");

		return getCallId(callIdHeader);
	}

	public String getCallId(Response sipResponse) {
		CallIdHeader callIdHeader = (CallIdHeader) sipResponse.getHeader("Call-ID");

		return getCallId(callIdHeader);
	}

	public String getCallId(Dialog sipDialog) {
		CallIdHeader callIdHeader = sipDialog.getCallId();

		return getCallId(callIdHeader);
	}

	/**
	 * Returns an empty string for a null address or a URI that is not a SIP URI, such as a tel:
	 * URI; otherwise the SIP user and host joined by an at sign.
	 */
	public String getUserAtHost(Address address) {
		String uah = "";

		if (address == null)
			return uah;

		URI uri = address.getURI();
		if (uri.isSipURI()) {
			SipURI sipUri = (SipURI) uri;
			uah = sipUri.getUser() + "@" + sipUri.getHost();
		}

		return uah;
	}

	public String getFromId(Address fromAddress) {
		return getUserAtHost(fromAddress);
	}

	/**
	 * A missing From header yields null, while a header whose URI is not SIP yields an empty
	 * string, so callers can tell the two cases apart.
	 */
	public String getFromId(FromHeader fromHeader) {
		if (fromHeader == null)
			return null;

		return getFromId(fromHeader.getAddress());
	}

	public String getFromId(Request sipRequest) {
		FromHeader fromHeader = (FromHeader) sipRequest.getHeader("From");
		return getFromId(fromHeader);
	}

	public String getFromId(Response sipResponse) {
		FromHeader fromHeader = (FromHeader) sipResponse.getHeader("From");
		return getFromId(fromHeader);
	}

	/**
	 * Returns null only when no client transaction can be created; if sending then fails, the
	 * error is only logged and the created transaction is still returned.
	 */
	public ClientTransaction sendRequest(Request sipRequest) {
		ClientTransaction ct = null;

		try {
			ct = sipProvider.getNewClientTransaction(sipRequest);
		} catch (TransactionUnavailableException e) {
			logger.error("Can not create client txn for request\n" + sipRequest + "\n", e);
			return null;
		}

		traceMessage(sipRequest);

		try {
			ct.sendRequest();
		} catch (SipException e) {
			logger.error("Can not send SIP request\n" + sipRequest, e);
		}

		return ct;
	}

	/**
	 * The NIST helper builds a new client transaction whose request carries credentials from the
	 * account manager; this method sends it. When the helper returns null nothing is sent and null
	 * is returned.
	 */
	public ClientTransaction handleChallenge(ResponseEvent event) {
		try {
			ClientTransaction ct = sipAuthenticationHelper.handleChallenge(event.getResponse(), event.getClientTransaction(), sipProvider, this.sipPort);

			if (ct != null) {
				// if we got the challenge from an auth proxy
				traceMessage(ct.getRequest());

				ct.sendRequest();
			}

			return ct;
		} catch (NullPointerException | SipException e) {
			logger.error("Can not respond to challenge for request\n"
					+ (event.getClientTransaction() != null ? event.getClientTransaction().getRequest() : event.getResponse()) + "\n", e);
		}

		return null;
	}

	/**
	 * Reuses the event's server transaction and creates one only when the stack delivered the
	 * request without one; returns null if creation fails.
	 */
	public ServerTransaction getServerTransaction(RequestEvent event) {
		ServerTransaction st = event.getServerTransaction();

		if (st == null) {
			try {
				st = sipProvider.getNewServerTransaction(event.getRequest());
			} catch (TransactionAlreadyExistsException | TransactionUnavailableException e) {
				logger.error("Can not create server txn for request\n"
						+ event.getRequest() + "\n", e);
			}
		}

		return st;
	}

	/**
	 * Sends through the provider directly, outside any transaction, with no To tag and no extra
	 * headers; returns null if building or sending fails.
	 */
	public Response sendResponse(int responseCode, Request sipRequest) {
		Response sipResponse = null;

		try {
			sipResponse = sipMessageFactory.createResponse(responseCode, sipRequest);
		} catch (ParseException e) {
			logger.error("Can not create SIP " + responseCode + " response for request\n" + sipRequest.toString() + "\n", e);
			return null;
		}

		traceMessage(sipResponse);

		try {
			sipProvider.sendResponse(sipResponse);
		} catch (SipException e) {
			logger.error("Can not send SIP response\n" + sipResponse, e);
			return null;
		}

		return sipResponse;
	}

	public Response sendResponse(int responseCode, ServerTransaction transaction) {
		return sendResponse(responseCode, transaction, null, null, null);
	}

	public Response sendResponse(int responseCode, ServerTransaction transaction, String tag, List<Header> headerList) {
		return sendResponse(responseCode, transaction, tag, headerList, null);
	}

	/**
	 * Builds the response from the transaction's request, appends the given headers in list order,
	 * sets the To tag, attaches any body and sends it; any failure returns null, and errors found
	 * before the send mean nothing goes out.
	 */
	public Response sendResponse(int responseCode, ServerTransaction transaction, String tag, List<Header> headerList, Object content) {
		Request sipRequest = transaction.getRequest();

		Response sipResponse = null;

		try {
			sipResponse = sipMessageFactory.createResponse(responseCode, sipRequest);
		} catch (ParseException e) {
			logger.error("Can not create SIP " + responseCode + " response for request\n" + sipRequest.toString() + "\n", e);
			return null;
		}

		if (headerList != null) {
			for (Header h : headerList)
				sipResponse.addHeader(h);
		}

		// Response.TRYING is 100, so a 100 response keeps its To header without a tag even when a
		// tag is given.
		if (responseCode != Response.TRYING && tag != null) {
			ToHeader toHeader = (ToHeader) sipResponse.getHeader("To");
			try {
				toHeader.setTag(tag);
			} catch (ParseException e) {
				logger.error("Cannot add tag to To: header", e);
			}
		}

		if (content != null) {
			// A NIST Content object brings its own Content-Disposition and Content-Type headers,
			// and the body is set with that same type.
			if (content instanceof Content) {
				Content c = (Content) content;

				sipResponse.addHeader(c.getContentDispositionHeader());
				sipResponse.addHeader(c.getContentTypeHeader());

				try {
					sipResponse.setContent(c.getContent(), c.getContentTypeHeader());
				} catch (ParseException e) {
					logger.error("Can not add content to SIP response\n" + sipResponse, e);
					return null;
				}
			} else {
				ContentTypeHeader contentTypeHeader = null;

				try {
					// Only SDP session descriptions are accepted otherwise; a String body, for
					// example, is logged as unsupported and returns null without sending.
					if (content instanceof SessionDescription) {
						contentTypeHeader = sipHeaderFactory.createContentTypeHeader("application", "sdp");
					} else {
						logger.error("Unsupported content type: " + content.getClass());
						return null;
					}
				} catch (ParseException e) {
					logger.error("Can not add Content-Type: header to SIP response\n" + sipResponse, e);
					return null;
				}

				sipResponse.addHeader(contentTypeHeader);
	
				try {
					sipResponse.setContent(content, contentTypeHeader);
				} catch (ParseException e) {
					logger.error("Can not add SDP content to SIP response\n" + sipResponse, e);
					return null;
				}
			}
		}
		
		traceMessage(sipResponse);

		try {
			// The transaction's sendResponse can also throw InvalidArgumentException, which is
			// handled the same way as SipException.
			transaction.sendResponse(sipResponse);
		} catch (SipException e) {
			logger.error("Can not send SIP response\n" + sipResponse, e);
			return null;
		} catch (InvalidArgumentException e) {
			logger.error("Can not send SIP response\n" + sipResponse, e);
			return null;
		}

		return sipResponse;
	}

	public void endDialog(Dialog d, List<Header> headerList) throws SipException {
		// According to JAIN documentation:
		// EARLY: Provisional response sends/receives on this dialog
		// (only possible value for a User Agent Client or DialogCreatedEvent
		// dialog state).
		//
		// CONFIRMED: This is valid for User Agent Client (UAC) and a User
		// Agent Server (UAS) as follows: UAC:ACK for a 2xx response
		// has been received (only possible value). UAS:NON-INVITE: 2xx final
		// response has been sent. INVITE: ACK for a 2xx response
		// has been received (only possible value).
		//
		// TERMINATED: This is valid for a User Agent Client dialog and a
		// User Agent Server dialog in exactly the same way: There
		// was a timeout waiting for an ACK.
		// ACK received after a non-2xx final response.
		// BYE sent or received (BYE can only be sent in the CONFIRMED state).
		// Non-2xx final response sent or received for an outstanding INVITE.
		// A CANCEL request sent for an INVITE when another provisional
		// response has been received on the dialog (and before a final
		// response to the INVITE has been received).
		// 3xx, 4xx, 5xx, or 6xx response to a re-INVITE.
		//
		// NULL: The initial state of a dialog.
		// (only possible value for a User Agent Server).

		DialogState dialogState = d.getState();
		// A dialog with no state yet has nothing to end, so nothing is sent.
		if (dialogState == null)
			return;

		switch (dialogState.getValue()) {
		case DialogState._EARLY: {
			// An early dialog is only deleted locally; no CANCEL or BYE is sent to the peer.
			d.delete();
			break;
		}
		case DialogState._CONFIRMED: {
			Request sipRequest = null;

			try {
				// The dialog builds the BYE with its own Call-ID, tags and route set; extra
				// headers are appended after it in list order.
				sipRequest = d.createRequest("BYE");
				
				if(headerList != null)
					for (Header h : headerList)
						sipRequest.addHeader(h);
			} catch (SipException e) {
				logger.error("Cannot create a BYE request", e);
				// Rethrown after logging so the caller knows the dialog was not ended.
				throw e;
			}

			traceMessage(sipRequest);

			try {
				// getNewClientTransaction throws TransactionUnavailableException, a subclass of
				// SipException, so it is caught by the same clause.
				ClientTransaction clientTransaction = getSipProvider().getNewClientTransaction(sipRequest);
				d.sendRequest(clientTransaction);
			} catch (SipException e) {
				logger.error("Cannot send SIP BYE request", e);
				throw e;
			}

			break;
		}
		// Terminated dialogs and any other state are left as they are.
		default: {
		}
		}
	}

	/**
	 * Works only for requests whose method is exactly INVITE and returns null for all others. One
	 * Date taken at the call serves as both the session start and every participant's join time,
	 * and the session id is the Call-ID, which may be null.
	 */
	public SessionMetaData getSessionMetaData(Request sipRequest) {
		if (sipRequest.getMethod().compareTo("INVITE") != 0)
			return null;

		Date startDateTime = new Date();

		SessionMetaData smd = new SessionMetaData();

		smd.setSessionId(getCallId(sipRequest));

		smd.setStartDateTime(startDateTime);

		// The flags are fixed: every INVITE is recorded as a unicast, non-emergency session.
		smd.setUnicast(Boolean.TRUE);
		smd.setMulticast(Boolean.FALSE);
		smd.setBroadcast(Boolean.FALSE);
		smd.setEmergency(Boolean.FALSE);

		List<Participant> participants = new ArrayList<Participant>();

		FromHeader fromHeader = (FromHeader) sipRequest.getHeader("From");
		if (fromHeader != null) {
			Address a = fromHeader.getAddress();

			Participant p = new Participant();
			p.setJoinDateTime(startDateTime);
			p.setAddress(a.getURI().toString());
			// Falls back to the URI text when there is no display name, so From "Desk" <sip:101@h>
			// gives Desk while a bare <sip:101@h> gives sip:101@h.
			p.setDisplayName(a.getDisplayName() != null ? a.getDisplayName() : a.getURI().toString());
			// The From party is the only one marked as originator.
			p.setOriginator(Boolean.TRUE);
			p.setAsserted(Boolean.FALSE);

			participants.add(p);
		}

		ToHeader toHeader = (ToHeader) sipRequest.getHeader("To");
		if (toHeader != null) {
			Address a = toHeader.getAddress();

			Participant p = new Participant();
			p.setJoinDateTime(startDateTime);
			p.setAddress(a.getURI().toString());
			p.setDisplayName(a.getDisplayName() != null ? a.getDisplayName() : a.getURI().toString());
			p.setOriginator(Boolean.FALSE);
			p.setAsserted(Boolean.FALSE);

			participants.add(p);
		}

		// With neither From nor To present, participants are left unset instead of being set to an
		// empty list.
		if (!participants.isEmpty())
			smd.setParticipants(participants);

		return smd;
	}
}
