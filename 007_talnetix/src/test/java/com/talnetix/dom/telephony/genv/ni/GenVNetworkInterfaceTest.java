package com.talnetix.dom.telephony.genv.ni;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.talnetix.base.audio.MediaFormat;
import com.talnetix.base.settings.ChannelConfiguration;
import com.talnetix.base.settings.RecordingServiceProviderSettings;
import com.talnetix.base.settings.RtpStreamServiceSettings;
import com.talnetix.base.settings.db.EmbeddedDB;
import com.talnetix.dom.recorder.Recorder;
import com.talnetix.dom.telephony.CallEventListener;
import com.talnetix.dom.telephony.CallEventListenerRegistrar;
import com.talnetix.tech.util.FileMgr;
import com.dorlatro.protocol.rtp.RtpPacket;

import java.lang.reflect.Method;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetSocketAddress;
import java.net.SocketException;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

import org.junit.After;
import org.junit.Assume;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

/**
 * T1: the recorder's settings enable the embedded RTP and VRP media servers on the test host; the recorder's
 * start (GenVProvider, GenVNetworkInterface) has the GenV connectors issue their activation keys from
 * the licensed channel count and start them; RTP sent to the access point becomes a call on a recorder channel;
 * the recorder's stop shuts the servers down and frees their ports and threads.
 */
public class GenVNetworkInterfaceTest {

	@Rule
	public TemporaryFolder folder = new TemporaryFolder();

	private LinkedBlockingQueue<String> events = new LinkedBlockingQueue<String>();

	private class RecordingListener implements CallEventListener {
		public void handleNewCall(long time, int ch) { events.add("call " + ch); }
		public void handleCallType(long time, int ch, short type) { }
		public void handleCLI(long time, int ch, String rawFrom, String rawTo, String mapFrom, String mapTo, int type) { }
		public void handleNewStream(long time, int ch, int stream, MediaFormat format) { events.add("stream " + ch + " " + format.codec); }
		public void handleNewMediaFormat(int ch, int stream, MediaFormat format) { }
		public void handleMedia(long time, int ch, int stream, byte[] media, int content) { events.add("media " + ch); }
		public void handleDTMF(long time, int ch, String digits) { }
		public void handleTerminateStream(long time, int ch, int stream) { events.add("end stream " + ch); }
		public void handleCallComplete(long time, int ch) { events.add("complete " + ch); }
	}

	private RecordingListener listener = new RecordingListener();

	@After
	public void tearDown() throws Exception {
		Recorder.getInstance().stop();
		Recorder.getInstance().getEventListenerRegistrar().removeListener(listener, CallEventListenerRegistrar.ALL_CHANNELS);
		System.clearProperty(FileMgr.TEMPORARY_PATH_PROPERTY);
		restartSettings();
	}

	/** A new EmbeddedDB reading the settings folder now set (the recorder reads it once at its start) */
	private static void restartSettings() throws Exception {
		Method m = EmbeddedDB.class.getDeclaredMethod("restartSingleton");
		m.setAccessible(true);
		m.invoke(null);
	}

	private static Set<Thread> threads() {
		return new HashSet<Thread>(Thread.getAllStackTraces().keySet());
	}

	private static int freePort(String host) throws Exception {
		try (DatagramSocket s = new DatagramSocket(new InetSocketAddress(host, 0))) {
			return s.getLocalPort();
		}
	}

	private static boolean isFree(String host, int port) {
		try (DatagramSocket s = new DatagramSocket(new InetSocketAddress(host, port))) {
			return true;
		} catch (SocketException e) {
			return false;
		}
	}

	/** Next event other than media, counting the media events skipped. */
	private String next(int[] media) throws InterruptedException {
		String e;
		while ((e = events.poll(10, TimeUnit.SECONDS)) != null && e.startsWith("media ")) {
			media[0]++;
		}
		return e;
	}

	@Test(timeout = 60000)
	public void recorderSettingsStartTheMediaServers() throws Exception {
		String host = System.getProperty("test.host.address");
		Assume.assumeTrue("needs the test host (build-and-test.sh)", host != null && host.matches("[0-9.]+"));
		int port = freePort(host);
		int vrpPort = freePort(host);

		System.setProperty(FileMgr.TEMPORARY_PATH_PROPERTY, folder.getRoot().getPath());
		restartSettings();
		EmbeddedDB db = EmbeddedDB.getInstance();
		ChannelConfiguration cc = db.getChannelConfiguration();
		cc.setStartChannel(3);
		cc.setChannelCount(4);
		db.setChannelConfiguration(cc);
		RecordingServiceProviderSettings rsps = db.getRecordingServiceProviderSettings();
		RtpStreamServiceSettings rss = new RtpStreamServiceSettings();
		rss.setIpAddress(host);
		rss.setUdpPort(Integer.toString(port));
		rss.setVoxTimeout(2);
		rsps.getRtpStreamServices().add(rss);
		rsps.getVrpService().setEnabled(true);
		rsps.getVrpService().setIpAddress(host);
		rsps.getVrpService().setUdpPort(vrpPort);
		db.setRecordingServiceProviderSettings(rsps);

		Set<Thread> before = threads();
		Recorder recorder = Recorder.getInstance();
		recorder.getEventListenerRegistrar().addListener(listener, CallEventListenerRegistrar.ALL_CHANNELS);
		recorder.start((short) 2);
		// the VRP server activated too: its socket holds its port
		assertFalse(isFree(host, vrpPort));

		try (DatagramSocket rtpSender = new DatagramSocket(new InetSocketAddress(host, 0))) {
			for (int i = 0; i < 5; i++) {
				RtpPacket p = new RtpPacket();
				p.setPayloadType(8);
				p.setSsrcIdentifier(0x4321);
				p.setSequenceNumber(100 + i);
				p.setTimeStamp(160L * i);
				p.setPayload(new byte[160]);
				byte[] b = p.asBytes();
				rtpSender.send(new DatagramPacket(b, b.length, new InetSocketAddress(host, port)));
				Thread.sleep(20);
			}
		}
		int[] media = new int[1];
		List<String> got = new ArrayList<String>();
		for (int i = 0; i < 4; i++) {
			got.add(next(media));
		}
		assertEquals("[call 3, stream 3 PCMA, end stream 3, complete 3]", got.toString());
		assertTrue("media events: " + media[0], media[0] > 0);

		recorder.stop();
		assertTrue(isFree(host, port));
		assertTrue(isFree(host, vrpPort));
		Set<Thread> left = threads();
		left.removeAll(before);
		for (long end = System.currentTimeMillis() + 10000; !left.isEmpty() && System.currentTimeMillis() < end;) {
			Thread.sleep(100);
			left = threads();
			left.removeAll(before);
		}
		assertTrue("threads left: " + left, left.isEmpty());
	}
}
