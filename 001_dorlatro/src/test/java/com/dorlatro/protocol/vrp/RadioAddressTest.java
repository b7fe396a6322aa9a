package com.dorlatro.protocol.vrp;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import com.dorlatro.protocol.ais.rtp.AisDataType;
import com.dorlatro.protocol.ais.rtp.AisEncryptionType;
import com.dorlatro.protocol.ais.rtp.AisEndReason;
import com.dorlatro.protocol.ais.rtp.AisRtpException;
import com.dorlatro.protocol.ais.rtp.AisRtpExtension;
import com.dorlatro.protocol.hdap.rtp.HdapRtpExtension;
import com.dorlatro.protocol.mpt.Mpt1327Address;
import com.dorlatro.protocol.mpt.Mpt1343NumberFactory;
import com.dorlatro.protocol.omni.OmniException;
import com.dorlatro.protocol.omni.rtp.OmniRtpCallProgressType;
import com.dorlatro.protocol.omni.rtp.OmniRtpExtension;
import com.dorlatro.protocol.omni.rtp.OmniRtpElementType;
import com.dorlatro.protocol.omni.rtp.OmniRtpLocationInfo;
import com.dorlatro.protocol.omni.rtp.OmniRtpNmeaLocationInfo;
import com.dorlatro.protocol.omni.rtp.OmniRtpRadioCallInfo;
import com.dorlatro.protocol.rtp.RtpPacket;

import java.nio.ByteBuffer;
import java.nio.charset.StandardCharsets;
import java.util.UUID;

import org.junit.Test;

/**
 * P8: radio RTP extensions (AIS, HDAP, Omnitronics, VRP) are read from RTP
 * packets, and their MPT1327 and DMR addresses become MPT1343, ANN and DMR
 * numbers.
 */
public class RadioAddressTest {

	/** MPT1327 address prefix 42, ident 100 (3 bytes as HDAP sends it). */
	private static final byte[] MPT_42_100 = { 0x05, 0x40, 0x64 };

	private static byte[] extension(int id, byte[] data) {
		ByteBuffer bb = ByteBuffer.allocate(4 + data.length);
		bb.putShort((short) id).putShort((short) (data.length / 4)).put(data);
		return bb.array();
	}

	/** Extension bytes as the RTP packet decoder hands them out. */
	private static byte[] viaRtp(byte[] ext) throws Exception {
		RtpPacket p = new RtpPacket();
		p.setExtension(ext);
		p.setPayload(new byte[] { 1 });
		return new RtpPacket(p.asBytes()).getExtension();
	}

	@Test
	public void aisAndHdapExtensions() throws Exception {
		byte[] ais = extension(AisRtpExtension.EXTENSION_ID, new byte[] {
				0x03, 0x00, 0x01, 0x2C, 0x00, 0x00, 0x00, 0x07,		// frame 3, dst 300, src 7
				0x00, 0x00, 0x00, 0x09, 0x12, 0x10,					// base station 9, v1.2, colour 1
				0x11, 0x11, 0x00, 0x40, 0x04, 0x05,					// LC header/call type 1, normal start/end
				0x11, 0x22, 0x33, 0x44 });							// AES128 key 5, vector
		AisRtpExtension a = new AisRtpExtension(viaRtp(ais));
		assertEquals(300, a.getDestinationAddress());
		assertEquals(7, a.getSourceAddress());
		assertEquals(AisDataType.VOICE_LC_HEADER, a.getDataType());
		assertEquals(AisEndReason.NORMAL_END, a.getEndReason());
		assertEquals(AisEncryptionType.AES128, a.getEncryptionType());
		assertEquals(5, a.getEncryptionKeyId());
		ais[0] = 0x10;
		try {
			new AisRtpExtension(ais);
			fail("Foreign extension accepted as AIS");
		} catch (AisRtpException e) {
			// refused
		}

		ByteBuffer hdap = ByteBuffer.allocate(12);
		hdap.put((byte) 0x03).put(MPT_42_100).put(new byte[] { 0, 0, 1 }).put((byte) 1);
		HdapRtpExtension h = new HdapRtpExtension(viaRtp(extension(HdapRtpExtension.EXTENSION_ID, hdap.array())));
		assertEquals(1, h.getSlot());
		assertTrue(h.isLast());
		assertEquals(HdapRtpExtension.CallType.GROUP, h.getCallType());
		Mpt1327Address mpt = h.getSourceId().getMpt1327Address();
		assertEquals(42, mpt.getPrefix());
		assertEquals(100, mpt.getIdent());

		// MPT1343: NP 242 (prefix 42), FIN 2001 gives base ident 2; ident 100 is unit 298
		Mpt1343NumberFactory mpt1343 = new Mpt1343NumberFactory();
		mpt1343.addFleet(242, 2001, 2002, 3, 3);
		assertEquals("2422001298", mpt1343.get(mpt).toString());
		assertNull(mpt1343.get(h.getDestinationId().getMpt1327Address()));
		// ANN large fleet: L=7, prefix 42, fleet 0, unit 298
		assertEquals("7420298", new AnnNumberFactory(2, 0).get(mpt).toString());
	}

	@Test
	public void omnitronicsExtensions() throws Exception {
		ByteBuffer rci = ByteBuffer.allocate(12);
		rci.put(new byte[] { 1, 2, 0, 0 }).putInt(0x00054064).putInt(0x00050001);
		byte[] ext = viaRtp(extension(OmniRtpExtension.EXTENSION_ID, rci.array()));
		assertEquals(OmniRtpElementType.RADIO_CALL_INFO, new OmniRtpExtension(ext).getElementType());
		OmniRtpRadioCallInfo info = new OmniRtpRadioCallInfo(ext);
		assertEquals(OmniRtpRadioCallInfo.CallType.ALL, info.getCallType());
		assertEquals(OmniRtpCallProgressType.SETUP, info.getCallProgressType());
		assertEquals(100, info.getSourceId().getMpt1327Address().getIdent());
		assertEquals(1, info.getDestinationId().getMpt1327Address().getIdent());

		ByteBuffer loc = ByteBuffer.allocate(16);
		loc.put(new byte[] { 2, 0, 0, 0 }).putInt(49274167).putInt(-123185333).putInt(82484);
		assertEquals("$GPGLL,4916.4500,N,12311.1200,W,225444.00,A*1F",
				new OmniRtpLocationInfo(extension(OmniRtpExtension.EXTENSION_ID, loc.array())).getNmeaSentence());

		String gga = "$GPGGA,123519,4807.038,N,01131.000,E,1,08,0.9,545.4,M,46.9,M,,*47";
		ByteBuffer nmea = ByteBuffer.allocate(4 + 68);
		nmea.put(new byte[] { 3, 0, 0, 0 }).put(gga.getBytes(StandardCharsets.US_ASCII));
		assertEquals(gga, new OmniRtpNmeaLocationInfo(extension(OmniRtpExtension.EXTENSION_ID, nmea.array())).getNmeaSentence());

		try {
			new OmniRtpRadioCallInfo(extension(OmniRtpExtension.EXTENSION_ID, loc.array()));
			fail("Location info accepted as radio call info");
		} catch (OmniException e) {
			// refused
		}
	}

	@Test
	public void vrpPacketAndDmrNumbers() throws Exception {
		UUID uuid = UUID.fromString("0f1e2d3c-4b5a-6978-8796-a5b4c3d2e1f0");
		ByteBuffer vrp = ByteBuffer.allocate(28);
		vrp.putLong(uuid.getMostSignificantBits()).putLong(uuid.getLeastSignificantBits());
		vrp.put(new byte[] { 1, 1, 1, 0 }).putInt(0x00100005).putInt(0x10100000 + 1048577 - 0x100000 + 205);
		VrpPacket p = new VrpPacket(viaRtp(extension(VrpPacket.EXTENSION_ID, vrp.array())));
		assertEquals(uuid, p.getUuid());
		assertEquals(VrpPacket.CallState.START_OF_CALL, p.getCallState());
		assertEquals(VrpCallType.GROUP, p.getCallType());
		assertTrue(p.isEmergencyCall());
		assertTrue(p.getCalledAddress().isSpecialAddress());

		DmrNumberFactory dmr = new DmrNumberFactory();
		// AI 0x100005 is the fifth address of network 0: large fleet 20, unit 204
		assertEquals("32820204", dmr.get(p.getCallingAddress().getAddress(), false).toString());
		// Group 205 of network 0: fleet 22, number 905; a set top byte is ignored
		assertEquals("32822905", dmr.get(p.getCalledAddress().getAddress(), true).toString());
		assertEquals("32822905", dmr.get(0x7F000000 | p.getCalledAddress().getAddress(), true).toString());
		assertEquals(DmrNumber.Type.ALLMSID, dmr.get(0xFFFFFF, true).type);

		try {
			new VrpPacket(new byte[8]);
			fail("Short VRP packet accepted");
		} catch (VrpException e) {
			// refused
		}
	}
}
