package com.dorlatro.api.media.rtsp;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;

import com.dorlatro.media.AudioCodecType;
import com.dorlatro.media.AudioMediaFormat;
import com.dorlatro.media.DataCodecType;
import com.dorlatro.media.DataMediaFormat;
import com.dorlatro.stream.rtsp.RtspStack;
import com.dorlatro.stubs.servers.MonitorRtspServer;

import java.lang.reflect.Field;
import java.util.Arrays;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

import org.junit.After;
import org.junit.Test;

/**
 * R5: MediaRtspApiClient live-monitors a session of the monitoring RTSP stand-in on 127.0.0.1: DESCRIBE,
 * SETUP and PLAY of an audio and a data stream, interleaved RTP received as stream data (also across
 * the wrap of the RTP sequence number), a stream ended by ANNOUNCE, and TEARDOWN on close.
 */
public class MediaRtspApiClientTest {

	private final RtspStack stack = new RtspStack();
	private MonitorRtspServer server;
	private MediaRtspApiClient client;
	private final BlockingQueue<Object[]> events = new LinkedBlockingQueue<>();

	private final MediaRtspApiListener listener = new MediaRtspApiListener() {
		@Override public void processConnected(String name) { events.add(new Object[] { "connected" }); }
		@Override public void processDisconnected(String name) { events.add(new Object[] { "disconnected" }); }
		@Override public void processStartOfStream(int id, long start, AudioMediaFormat f) { events.add(new Object[] { "audio", id, start }); }
		@Override public void processStartOfStream(int id, long start, DataMediaFormat f) { events.add(new Object[] { "data", id, f.codecType }); }
		@Override public void processStreamData(int id, long position, long ordinal, byte[] data) { events.add(new Object[] { "media", id, position, data }); }
		@Override public void processEndOfStream(int id) { events.add(new Object[] { "end", id }); }
	};

	private Object[] next() throws InterruptedException {
		Object[] e = events.poll(5, TimeUnit.SECONDS);
		return (e == null) ? new Object[] { "nothing" } : e;
	}

	@After
	public void tearDown() {
		if (client != null) client.close();
		if (server != null) server.stop();
		stack.stop();
	}

	/** R5 */
	@Test
	public void describeSetupPlayReceiveTeardown() throws Exception {
		stack.start();
		server = new MonitorRtspServer(stack);
		String base = server.start(0);
		MonitorRtspServer.LiveSession session = server.openSession("call-42");
		AudioMediaFormat amf = new AudioMediaFormat();
		amf.codecType = AudioCodecType.G711A;
		amf.sampleRate = 8000;
		amf.bitsPerSample = 8;
		amf.noOfChannels = 1;
		MonitorRtspServer.LiveStream audio = session.addStream(amf);
		DataMediaFormat dmf = new DataMediaFormat();
		dmf.codecType = DataCodecType.XML;
		MonitorRtspServer.LiveStream data = session.addStream(dmf);
		// the audio stream's sequence number wraps to 0 after its first packet
		Field seqNo = MonitorRtspServer.LiveStream.class.getDeclaredField("seqNo");
		seqNo.setAccessible(true);
		seqNo.setInt(audio, 0xFFFF);

		client = new MediaRtspApiClient(stack);
		client.open(base, "call-42", listener);
		assertEquals("connected", next()[0]);
		assertArrayEquals(new Object[] { "audio", 0, 0L }, next());
		assertArrayEquals(new Object[] { "data", 1, DataCodecType.XML }, next());

		byte[] frame = new byte[160];
		for (int i = 0; i < 2; ++i) {
			Arrays.fill(frame, (byte) (0x55 + i));
			audio.send(frame);
			Object[] e = next();
			assertArrayEquals(new Object[] { "media", 0, 20L * i }, Arrays.copyOf(e, 3));
			assertArrayEquals(frame, (byte[]) e[3]);
		}

		// a data item larger than one RTP packet arrives whole
		byte[] xml = new byte[1500];
		Arrays.fill(xml, (byte) 'x');
		data.send(xml);
		Object[] e = next();
		assertEquals(1, e[1]);
		assertArrayEquals(xml, (byte[]) e[3]);

		audio.end();
		assertArrayEquals(new Object[] { "end", 0 }, next());

		client.close();
		client = null;
		assertArrayEquals(new Object[] { "end", 1 }, next());
	}
}
