package com.dorlatro.protocol.ed137;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import com.dorlatro.protocol.ed137.part4b.ED137Part4BCallRecordData;
import com.dorlatro.protocol.ed137.part4b.ED137Part4BXmlUtility;
import com.dorlatro.protocol.ed137.part4c.ED137Part4CCallRecordData;
import com.dorlatro.protocol.ed137.part4c.ED137Part4CXmlUtility;
import com.dorlatro.protocol.ed137.part4c.xml.CallRecordData;
import com.dorlatro.util.DateUtility;

import org.junit.Test;

/**
 * P7: ED-137 Part 4B and 4C call record data XML is read into call records,
 * and later records with the same connref update them.
 */
public class ED137CallRecordDataTest {

	private static final String RADIO_CRD = "<call-record-data connref=\"c-17\">"
			+ "<properties>"
			+ "<property name=\"CallingNr\" value=\"sip:cwp1@192.0.2.1\"/>"
			+ "<property name=\"Direction\" value=\"2\"/>"
			+ "<property name=\"Priority\" value=\"1\"/>"
			+ "<property name=\"ConnectTime\" value=\"2024-03-01_10:00:00.000+0000\"/>"
			+ "</properties>"
			+ "<operations>"
			+ "<operation name=\"FrequencyID\" value=\"F121.500\"/>"
			+ "<operation name=\"PTT\" value=\"1\" time=\"2024-03-01_10:00:01.500+0000\"/>"
			+ "</operations>"
			+ "</call-record-data>";

	@Test
	public void part4cRadioCallAndPttOff() throws Exception {
		CallRecordData crd = ED137Part4CXmlUtility.getCallRecordData(RADIO_CRD);
		ED137Part4CCallRecordData rec = new ED137Part4CCallRecordData(crd);
		assertEquals("c-17", rec.getConnref());
		assertEquals("sip:cwp1@192.0.2.1", rec.getCallingNr());
		assertEquals(ED137Part4CCallRecordData.Direction.OUTGOING, rec.getDirection());
		assertEquals(ED137Part4CCallRecordData.Priority.EMERGENCY, rec.getPriority());
		assertEquals(DateUtility.getSdfED137Part4C().parse("2024-03-01_10:00:00.000+0000"), rec.getConnectTime());
		assertEquals(ED137Part4CCallRecordData.PTT.ON_NORMAL, rec.getPtt());
		assertTrue(rec.isRadioCrd());
		assertFalse(rec.isEol());

		// PTT off for the same connref ends the call at the operation's time
		rec.update(ED137Part4CXmlUtility.getCallRecordData(
				"<call-record-data connref=\"c-17\"><operations>"
				+ "<operation name=\"PTT\" value=\"0\" time=\"2024-03-01_10:00:09.000+0000\"/>"
				+ "</operations></call-record-data>"));
		assertTrue(rec.isEol());
		assertEquals(DateUtility.getSdfED137Part4C().parse("2024-03-01_10:00:09.000+0000"), rec.getEolTime());
		assertEquals("sip:cwp1@192.0.2.1", rec.getCallingNr());
	}

	@Test
	public void part4cPttOffWhileSquelchOnEndsAtPttOff() throws Exception {
		ED137Part4CCallRecordData rec = new ED137Part4CCallRecordData(ED137Part4CXmlUtility.getCallRecordData(
				"<call-record-data connref=\"c-18\"><operations>"
				+ "<operation name=\"SQU\" value=\"1\" time=\"2024-03-01_10:00:02.000+0000\"/>"
				+ "<operation name=\"PTT\" value=\"0\" time=\"2024-03-01_10:00:07.000+0000\"/>"
				+ "</operations></call-record-data>"));
		assertTrue(rec.isEol());
		assertEquals(DateUtility.getSdfED137Part4C().parse("2024-03-01_10:00:07.000+0000"), rec.getEolTime());
	}

	@Test
	public void part4bTelephoneCall() throws Exception {
		CallRecordData crd = ED137Part4BXmlUtility.getCallRecordData("<call-record-data connref=\"t-1\"><properties>"
				+ "<property name=\"CalledNr\" value=\"sip:ops@192.0.2.9\"/>"
				+ "<property name=\"DisconnectCause\" value=\"16\"/>"
				+ "</properties></call-record-data>");
		ED137Part4BCallRecordData rec = new ED137Part4BCallRecordData(crd);
		assertEquals("sip:ops@192.0.2.9", rec.getCalledNr());
		assertTrue(rec.isTelephoneCall());
		assertTrue(rec.isEol());
		try {
			ED137Part4CXmlUtility.getCallRecordData("<call-record-data connref=\"x\"><properties>");
			fail("Broken XML accepted");
		} catch (ED137Exception e) {
			// refused
		}
	}
}
