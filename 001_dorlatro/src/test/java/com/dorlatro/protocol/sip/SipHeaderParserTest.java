package com.dorlatro.protocol.sip;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.fail;

import com.dorlatro.protocol.ais.sip.header.AisAffiliationTime;
import com.dorlatro.protocol.ais.sip.header.AisMsgOptions;
import com.dorlatro.protocol.ais.sip.header.AisRegistrationTime;
import com.dorlatro.protocol.ais.sip.header.AisUuid;
import com.dorlatro.protocol.ais.sip.parser.AisAffiliationTimeParser;
import com.dorlatro.protocol.ais.sip.parser.AisMsgOptionsParser;
import com.dorlatro.protocol.ais.sip.parser.AisRegistrationTimeParser;
import com.dorlatro.protocol.ais.sip.parser.AisUuidParser;
import com.dorlatro.protocol.sip.dtmf.DtmfRelayContent;
import com.dorlatro.protocol.sip.header.ContentTransferEncoding;
import com.dorlatro.protocol.sip.header.RemotePartyID;
import com.dorlatro.protocol.sip.parser.ContentTransferEncodingParser;
import com.dorlatro.protocol.sip.parser.RemotePartyIDParser;

import gov.nist.javax.sip.message.SIPMessage;
import gov.nist.javax.sip.parser.ParserFactory;
import gov.nist.javax.sip.parser.StringMsgParser;

import java.text.ParseException;

import javax.sip.address.SipURI;

import org.junit.Test;

/**
 * P4: a SIP message with AIS headers, Content-Transfer-Encoding and
 * Remote-Party-ID is parsed by the project's parsers, registered with the
 * stack as SipSessionSipHelper does.
 */
public class SipHeaderParserTest {

	static {
		ParserFactory.addToParserTable("affiliation-time", AisAffiliationTimeParser.class);
		ParserFactory.addToParserTable("registration-time", AisRegistrationTimeParser.class);
		ParserFactory.addToParserTable("ais-msg-options", AisMsgOptionsParser.class);
		ParserFactory.addToParserTable("uu-id", AisUuidParser.class);
		ParserFactory.addToParserTable("content-transfer-encoding", ContentTransferEncodingParser.class);
		ParserFactory.addToParserTable("remote-party-id", RemotePartyIDParser.class);
	}

	private static final String BODY = "Signal=11\r\nDuration=160\r\n";

	private static final String INFO = "INFO sip:rec@192.0.2.1 SIP/2.0\r\n"
			+ "Via: SIP/2.0/UDP 192.0.2.2:5060;branch=z9hG4bK776\r\n"
			+ "From: <sip:1001@192.0.2.2>;tag=1\r\n"
			+ "To: <sip:rec@192.0.2.1>;tag=2\r\n"
			+ "Call-ID: c1@192.0.2.2\r\n"
			+ "CSeq: 2 INFO\r\n"
			+ "Max-Forwards: 70\r\n"
			+ "Affiliation-Time: 1600000000\r\n"
			+ "Registration-Time: 1600000100;age=30\r\n"
			+ "Ais-Msg-options: service-attributes;transmission-type=udt;coding=iso8\r\n"
			+ "Uu-ID: 5f2a-77\r\n"
			+ "Content-Transfer-Encoding: binary\r\n"
			+ "Remote-Party-ID: \"Alice\" <sip:1001@192.0.2.2>;party=calling;screen=yes;privacy=off\r\n"
			+ "Content-Type: application/dtmf-relay\r\n"
			+ "Content-Length: " + BODY.length() + "\r\n\r\n" + BODY;

	@Test
	public void parsesExtensionHeadersOfAMessage() throws Exception {
		SIPMessage m = new StringMsgParser().parseSIPMessage(INFO.getBytes(), true, false, null);

		AisAffiliationTime at = (AisAffiliationTime) m.getHeader("Affiliation-Time");
		assertEquals(1600000000L, at.getTime());
		assertEquals(0L, at.getAge());
		AisRegistrationTime rt = (AisRegistrationTime) m.getHeader("Registration-Time");
		assertEquals(30L, rt.getAge());
		rt = (AisRegistrationTime) new AisRegistrationTimeParser("Registration-Time: 1600000200\n").parse();
		assertEquals(1600000200L, rt.getTime());
		AisMsgOptions mo = (AisMsgOptions) m.getHeader("Ais-Msg-options");
		assertEquals("udt", mo.getTransmissionType());
		assertEquals("iso8", mo.getCoding());
		assertEquals("5f2a-77", ((AisUuid) m.getHeader("Uu-ID")).getUuid());
		assertEquals("binary", ((ContentTransferEncoding) m.getHeader("Content-Transfer-Encoding")).getValue());

		RemotePartyID rpid = (RemotePartyID) m.getHeader("Remote-Party-ID");
		assertEquals("Alice", rpid.getAddress().getDisplayName());
		assertEquals("1001", ((SipURI) rpid.getAddress().getURI()).getUser());
		assertEquals("calling", rpid.getParty());
		assertEquals("off", rpid.getPrivacy());
		assertEquals("Remote-Party-ID: \"Alice\" <sip:1001@192.0.2.2>;party=calling;screen=yes;privacy=off",
				rpid.encode().trim());

		DtmfRelayContent drc = new DtmfRelayContent();
		drc.setContent(new String(m.getRawContent()));
		assertEquals('#', drc.getDigit());
		assertEquals(160, drc.getDuration());
	}

	@Test
	public void refusesMalformedValues() throws Exception {
		try {
			new ContentTransferEncodingParser("Content-Type: binary\n").parse();
			fail("Wrong header name accepted");
		} catch (ParseException e) {
			// refused
		}
		try {
			new AisAffiliationTimeParser("Affiliation-Time: soon\n").parse();
			fail("Non-numeric affiliation time accepted");
		} catch (ParseException e) {
			// refused
		}
		try {
			new DtmfRelayContent().setContent("Signal=Z\r\n");
			fail("Non-DTMF signal accepted");
		} catch (IllegalArgumentException e) {
			// refused
		}
	}
}
