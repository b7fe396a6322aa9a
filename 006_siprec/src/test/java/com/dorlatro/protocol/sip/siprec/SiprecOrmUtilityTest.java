package com.dorlatro.protocol.sip.siprec;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import com.dorlatro.protocol.sip.siprec.orm.SiprecCommsSession;
import com.dorlatro.protocol.sip.siprec.orm.SiprecParticipant;
import com.dorlatro.protocol.sip.siprec.orm.SiprecRecordingSession;
import com.dorlatro.protocol.sip.siprec.xml.DataMode;
import com.dorlatro.protocol.sip.siprec.xml.RecordingSession;

import java.util.Date;

import org.junit.Test;

/**
 * A9: SIPREC metadata XML (RFC 7865) to the object model, partial updates, and back to XML.
 */
public class SiprecOrmUtilityTest {

	private static final String NS = "<recording xmlns='urn:ietf:params:xml:ns:recording:1'>";

	static String complete(String groupRef) {
		return NS + "<datamode>complete</datamode>"
			+ "<group group_id='7+OTCyoxTmqmqyA/1weDAg=='><associate-time>2010-12-16T23:41:07Z</associate-time></group>"
			+ "<session session_id='hVpd7YQgRW2nD22h7q60JQ=='><sipSessionID>ab30317f1a784dc48ff824d0d3715d86;remote=47755a9de7794ba387653f2099600ef2</sipSessionID>"
			+ "<group-ref>" + groupRef + "</group-ref><start-time>2010-12-16T23:41:07Z</start-time></session>"
			+ "<participant participant_id='srfBElmCRp2QB23b7Mpk0w=='><nameID aor='sip:bob@biloxi.com'><name xml:lang='it'>Bob</name></nameID></participant>"
			+ "<participant participant_id='zSfPoSvdSDCmU3A3TRDxAw=='><nameID aor='sip:alice@atlanta.com'/></participant>"
			+ "<stream stream_id='UAAMm5GRQKSCMVvLyl4rFw==' session_id='hVpd7YQgRW2nD22h7q60JQ=='><label>96</label></stream>"
			+ "<stream stream_id='i1Pz3to5hGk8fuXl+PbwCw==' session_id='hVpd7YQgRW2nD22h7q60JQ=='><label>97</label></stream>"
			+ "<participantsessionassoc participant_id='srfBElmCRp2QB23b7Mpk0w==' session_id='hVpd7YQgRW2nD22h7q60JQ=='><associate-time>2010-12-16T23:41:08Z</associate-time></participantsessionassoc>"
			+ "<participantsessionassoc participant_id='zSfPoSvdSDCmU3A3TRDxAw==' session_id='hVpd7YQgRW2nD22h7q60JQ=='><associate-time>2010-12-16T23:41:07Z</associate-time></participantsessionassoc>"
			+ "<participantstreamassoc participant_id='srfBElmCRp2QB23b7Mpk0w=='><send>i1Pz3to5hGk8fuXl+PbwCw==</send><recv>UAAMm5GRQKSCMVvLyl4rFw==</recv></participantstreamassoc>"
			+ "</recording>";
	}

	@Test
	public void completeThenPartialUpdateThenFlush() throws Exception {
		RecordingSession xmlRs = SiprecXmlUtility.getRecordingSession(complete("7+OTCyoxTmqmqyA/1weDAg=="));
		// and back: the XML written from the model reads in again alike
		xmlRs = SiprecXmlUtility.getRecordingSession(SiprecXmlUtility.getXml(xmlRs));
		assertEquals(DataMode.COMPLETE, xmlRs.getDataMode());

		SiprecRecordingSession rs = SiprecOrmUtility.createRecordingSession("rs1", new Date(), xmlRs);
		assertEquals(1, rs.csList.size());
		SiprecCommsSession cs = rs.csList.get(0);
		assertEquals("hVpd7YQgRW2nD22h7q60JQ==", cs.id);
		assertEquals("7+OTCyoxTmqmqyA/1weDAg==", cs.csGroup.id);
		assertEquals(2, cs.msList.size());
		assertEquals("96", cs.msList.get(0).label);
		assertEquals(2, cs.pList.size());
		SiprecParticipant bob = cs.pList.get(0);
		assertEquals("sip:bob@biloxi.com", bob.nameIdList.get(0).aor);
		assertEquals("Bob", bob.nameIdList.get(0).name);
		assertEquals("it", bob.nameIdList.get(0).language);
		assertEquals(1292542868000L, bob.associateTime.getTime());
		assertTrue(rs.getSiprecParticipant(bob.id).sendMsAssociationMap.containsKey("i1Pz3to5hGk8fuXl+PbwCw=="));
		assertNull(cs.stopTime);

		// partial update: the session stops and Alice leaves
		String partial = NS + "<datamode>partial</datamode>"
			+ "<session session_id='hVpd7YQgRW2nD22h7q60JQ=='><stop-time>2010-12-16T23:42:07Z</stop-time></session>"
			+ "<participantsessionassoc participant_id='zSfPoSvdSDCmU3A3TRDxAw==' session_id='hVpd7YQgRW2nD22h7q60JQ=='><disassociate-time>2010-12-16T23:41:37Z</disassociate-time></participantsessionassoc>"
			+ "</recording>";
		SiprecRecordingSession rs2 = SiprecOrmUtility.updateRecordingSession(rs, SiprecXmlUtility.getRecordingSession(partial));
		assertTrue(rs2.version > rs.version);
		SiprecCommsSession cs2 = rs2.csList.get(0);
		assertTrue(cs2.version > cs.version);
		assertEquals(1292542927000L, cs2.stopTime.getTime());
		assertEquals(cs2.stopTime, cs2.disassociateTime);
		assertEquals(1292542897000L, cs2.pList.get(1).disassociateTime.getTime());
		assertEquals(cs2.stopTime, cs2.pList.get(0).disassociateTime);
		assertNull(cs.stopTime);

		// the ended session is flushed
		assertTrue(SiprecOrmUtility.flushRecordingSession(rs2).csList.isEmpty());
	}

	@Test
	public void participantOfTwoSessionsKeepsEachSessionsTimes() throws Exception {
		String both = NS + "<datamode>complete</datamode>"
			+ "<session session_id='hVpd7YQgRW2nD22h7q60JQ=='><start-time>2010-12-16T23:41:07Z</start-time></session>"
			+ "<session session_id='UAAMm5GRQKSCMVvLyl4rFw=='><start-time>2010-12-16T23:41:07Z</start-time></session>"
			+ "<participant participant_id='srfBElmCRp2QB23b7Mpk0w=='><nameID aor='sip:bob@biloxi.com'/></participant>"
			+ "<participantsessionassoc participant_id='srfBElmCRp2QB23b7Mpk0w==' session_id='hVpd7YQgRW2nD22h7q60JQ=='><associate-time>2010-12-16T23:41:08Z</associate-time></participantsessionassoc>"
			+ "<participantsessionassoc participant_id='srfBElmCRp2QB23b7Mpk0w==' session_id='UAAMm5GRQKSCMVvLyl4rFw=='><associate-time>2010-12-16T23:41:20Z</associate-time><disassociate-time>2010-12-16T23:41:30Z</disassociate-time></participantsessionassoc>"
			+ "</recording>";
		SiprecRecordingSession rs = SiprecOrmUtility.createRecordingSession("rs1", new Date(), SiprecXmlUtility.getRecordingSession(both));
		SiprecParticipant first = rs.getSiprecCommsSession("hVpd7YQgRW2nD22h7q60JQ==").pList.get(0);
		assertEquals(1292542868000L, first.associateTime.getTime());
		assertNull(first.disassociateTime);
		SiprecParticipant second = rs.getSiprecCommsSession("UAAMm5GRQKSCMVvLyl4rFw==").pList.get(0);
		assertEquals(1292542880000L, second.associateTime.getTime());
		assertEquals(1292542890000L, second.disassociateTime.getTime());
	}

	@Test
	public void badMetadataIsRefused() throws Exception {
		try {
			SiprecOrmUtility.createRecordingSession("rs1", new Date(),
				SiprecXmlUtility.getRecordingSession(complete("AAAAAAAAAAAAAAAAAAAAAA==")));
			fail("bad group-ref accepted");
		} catch (SiprecException e) {
			assertTrue(e.getMessage().startsWith("Bad group-ref"));
		}
		try {
			SiprecXmlUtility.getRecordingSession("<recording><session");
			fail("broken XML accepted");
		} catch (SiprecException e) {
			assertNotNull(e.getCause());
		}
	}
}
