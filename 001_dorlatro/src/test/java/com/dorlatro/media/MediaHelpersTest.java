package com.dorlatro.media;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

/**
 * C14: audio/data formats, the audio segment queue with silence fill, the data event queue.
 */
public class MediaHelpersTest {

	private static final byte S = (byte)0xD5;	// G.711 A-law silence

	private static byte[] get(AudioMediaSegmentQueue q, int n) {
		byte[] b = new byte[n];
		assertEquals(n, q.get(b));
		return b;
	}

	@Test
	public void formatsQueuesAndSilence() throws Exception {
		AudioMediaFormat amf = new AudioMediaFormat();
		amf.codecType = AudioCodecType.G711A;
		amf.sampleRate = 8000F;
		amf.bitsPerSample = 8;
		amf.bitRate = 64000F;
		amf.noOfChannels = 1;
		amf.customProperties = new byte[] { 7 };
		AudioMediaFormat copy = new AudioMediaFormat();
		copy.fromByteArray(amf.toByteArray());
		assertTrue(copy.isSameAs(amf));
		assertEquals(160, Math.round(AudioMediaFormatUtility.getBytesInDuration(amf, 20)));
		assertArrayEquals(new byte[] { S, S, S, S, S, S, S, S }, AudioMediaSilenceUtility.getSilenceMs(amf, 1));
		assertArrayEquals(new byte[] { 1, 1, 2, 2 }, AudioMediaSampleUtility.monoToStereo(amf, new byte[] { 1, 2, 0, 0 }));
		assertArrayEquals(new byte[] { 1, 3, 2, 4 }, AudioMediaSampleUtility.interleave(amf, new byte[] { 1, 2 }, new byte[] { 3, 4 }));

		AudioMediaSegmentQueue q = new AudioMediaSegmentQueue(amf);
		assertArrayEquals(new byte[] { S, S }, get(q, 2));				// nothing yet: silence
		q.add(new byte[] { 1, 2, 3 });
		assertArrayEquals(new byte[] { S, S, 1, 2, 3 }, get(q, 5));		// leading silence before the audio starts
		q.add(new byte[] { 4, 5 });
		assertArrayEquals(new byte[] { 4, 5, S, S }, get(q, 4));		// trailing silence fills the underrun
		q.setTrackingGapFills(true);
		assertArrayEquals(new byte[] { S, S, S }, get(q, 3));
		q.add(new byte[] { 6, 7, 8, 9, 10 });							// the 3 late samples were played as silence
		q.add(new byte[] { 11 });
		assertArrayEquals(new byte[] { 9, 10, 11 }, get(q, 3));
		q.setTrackingGapFills(false);
		q.setDuration(1);												// keep 1 ms = 8 samples
		q.add(new byte[] { 0, 1, 2, 3, 4, 5, 6, 7, 8, 9 });
		assertEquals(8, q.available());
		assertArrayEquals(new byte[] { 2, 3, 4, 5, 6, 7, 8, 9 }, get(q, 8));

		DataMediaFormat dmf = new DataMediaFormat();
		dmf.codecType = DataCodecType.GPS_NMEA;
		DataMediaEventQueue dq = new DataMediaEventQueue(dmf);
		dq.setMaxEvents(2);
		for (int i = 1; i <= 3; i++) {
			DataMediaEvent e = new DataMediaEvent();
			e.timeStamp = i;
			e.dataFormat = dmf;
			e.eventData = ("$GPGGA," + i).getBytes();
			dq.add(e);
		}
		assertEquals(2, dq.available());
		DataMediaEvent e = new DataMediaEvent();
		e.fromByteArray(dq.get().toByteArray());
		assertEquals(2, e.timeStamp);
		assertTrue(e.dataFormat.isSameAs(dmf));
		assertArrayEquals("$GPGGA,2".getBytes(), e.eventData);
		DataMediaFormat dcopy = new DataMediaFormat();
		dcopy.fromByteArray(dmf.toByteArray());
		assertEquals(DataCodecType.GPS_NMEA, dcopy.codecType);
	}

	// C14: a framed 44.1 kHz format with 1152 samples per frame (frame rate 44100/1152)
	@Test
	public void samplesPerFrameOfFramedFormat() {
		AudioMediaFormat amf = new AudioMediaFormat();
		amf.sampleRate = 44100F;
		amf.frameRate = 44100F / 1152;
		amf.noOfChannels = 1;
		assertEquals(1152, AudioMediaFormatUtility.getSamplesPerFrame(amf));
	}
}
