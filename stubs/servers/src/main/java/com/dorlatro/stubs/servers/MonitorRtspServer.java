/*
 * Stand-in for the RTSP side of the outside monitoring service, which is not part of this project.
 */
package com.dorlatro.stubs.servers;

import com.dorlatro.api.media.rtsp.MediaRtspApiConstants;
import com.dorlatro.media.AudioCodecType;
import com.dorlatro.media.AudioMediaFormat;
import com.dorlatro.media.DataMediaFormat;
import com.dorlatro.protocol.rtp.RtpPacket;
import com.dorlatro.protocol.sdp.BasicSdpHelper;
import com.dorlatro.stream.rtsp.RtspStack;
import com.dorlatro.stream.rtsp.RtspUtility;
import com.dorlatro.stream.rtsp.nio.RtspServerTcpSocket;
import com.dorlatro.stream.rtsp.nio.RtspServerTransaction;
import com.dorlatro.stream.rtsp.server.RtspPlayServer;
import com.dorlatro.stream.rtsp.server.RtspPlaySessionManager;
import com.dorlatro.stream.rtsp.server.RtspPlaySessionManagerFactory;
import com.dorlatro.stream.rtsp.server.RtspServerSessionHelper;
import com.dorlatro.util.LogUtility;

import io.netty.buffer.Unpooled;
import io.netty.handler.codec.http.DefaultFullHttpRequest;
import io.netty.handler.codec.http.DefaultHttpHeaders;
import io.netty.handler.codec.http.FullHttpRequest;
import io.netty.handler.codec.http.FullHttpResponse;
import io.netty.handler.codec.http.HttpHeaders;
import io.netty.handler.codec.rtsp.RtspHeaderNames;
import io.netty.handler.codec.rtsp.RtspMethods;
import io.netty.handler.codec.rtsp.RtspResponseStatuses;
import io.netty.handler.codec.rtsp.RtspVersions;
import io.netty.util.CharsetUtil;

import java.io.File;
import java.io.IOException;
import java.net.InetSocketAddress;
import java.net.URI;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.Vector;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArraySet;
import java.util.concurrent.ThreadLocalRandom;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.sdp.MediaDescription;
import javax.sdp.SdpException;
import javax.sdp.SdpFactory;
import javax.sdp.SessionDescription;
import javax.sound.sampled.AudioFormat;
import javax.sound.sampled.AudioInputStream;
import javax.sound.sampled.AudioSystem;

import org.apache.commons.codec.binary.Base64;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * STAND-IN for the RTSP side of the outside monitoring service, which is not part of this project. It
 * serves live sessions to {@link com.dorlatro.api.media.rtsp.MediaRtspApiClient} over this project's
 * {@link RtspStack} and {@link RtspPlayServer}, at rtsp://127.0.0.1:port{@value MediaRtspApiConstants#PATH_CONTEXT},
 * in the flow MediaRtspSession drives: DESCRIBE .../sessions/{base64 session id}/streams (SDP, one
 * a=control per stream), SETUP per stream with interleaved TCP transport (a SETUP on any other stream id
 * of a known session only watches the session), PLAY (RTP-Info seq and rtptime, the stream's position in
 * ms), the stream's RTP packets interleaved on the client's channel, GET_PARAMETER keep-alives, TEARDOWN
 * of a stream or of the whole session, and ANNOUNCE to watchers when a stream is added or ends.
 * Live sessions are fed through {@link #openSession(String)}; {@link #main(String[])} feeds one session
 * from WAV files in real time.
 */
public class MonitorRtspServer implements RtspPlaySessionManagerFactory {

	private static Logger logger = LoggerFactory.getLogger(MonitorRtspServer.class);

	private static final Pattern PATH = Pattern.compile(MediaRtspApiConstants.PATH_CONTEXT
			+ "/rtsp/api/(?:" + MediaRtspApiConstants.API_VERSION + "|" + MediaRtspApiConstants.API_LATEST
			+ ")/sessions/([^/]+)/streams(?:/(\\d+))?");
	private static final Pattern INTERLEAVED = Pattern.compile(".*interleaved=(\\d+).*");
	private static final int DATA_CHUNK = 1000;

	private final RtspStack stack;
	private final BasicSdpHelper sdpHelper = new BasicSdpHelper();
	private final Map<String, LiveSession> sessions = new ConcurrentHashMap<>();
	private RtspServerTcpSocket socket;

	public MonitorRtspServer(RtspStack stack) {
		this.stack = stack;
	}

	/**
	 * Starts serving on 127.0.0.1 (0 picks a free port).
	 * @return the base address the clients use
	 */
	public String start(int port) throws IOException {
		RtspPlayServer playServer = new RtspPlayServer(stack, this);
		socket = stack.createServerSocket(() -> playServer, new InetSocketAddress("127.0.0.1", port));
		String base = "rtsp://127.0.0.1:" + socket.getLocalAddress().getPort() + MediaRtspApiConstants.PATH_CONTEXT;
		logger.info("Monitoring RTSP stand-in at " + base);
		return base;
	}

	public void stop() {
		if (socket != null) {
			socket.close();
			socket = null;
		}
	}

	/** Makes a session live for monitoring. */
	public LiveSession openSession(String sessionId) {
		return sessions.computeIfAbsent(sessionId, LiveSession::new);
	}

	@Override
	public RtspPlaySessionManager getSessionManager(RtspServerSessionHelper sessionHelper) {
		return new Watcher(sessionHelper);
	}

	/** A live session: its streams in the order they came, and the connections watching it. */
	public class LiveSession {
		private final String sessionId;
		private final List<LiveStream> streams = new Vector<>();
		private final Set<Watcher> watchers = new CopyOnWriteArraySet<>();

		LiveSession(String sessionId) {
			this.sessionId = sessionId;
		}

		public LiveStream addStream(AudioMediaFormat amf) {
			return add(new LiveStream(this, streams.size(), amf, null));
		}

		public LiveStream addStream(DataMediaFormat dmf) {
			return add(new LiveStream(this, streams.size(), null, dmf));
		}

		private LiveStream add(LiveStream s) {
			streams.add(s);
			announce();
			return s;
		}

		private void announce() {
			for (Watcher w : watchers) {
				w.announce(this);
			}
		}

		String getSdp(String streamsUri) throws SdpException {
			SdpFactory f = SdpFactory.getInstance();
			SessionDescription sd = f.createSessionDescription();
			sd.setSessionName(f.createSessionName(sessionId));
			Vector<MediaDescription> mds = new Vector<>();
			for (LiveStream s : streams) {
				MediaDescription md = (s.amf != null) ? sdpHelper.getMediaDescription(s.amf, 0) : sdpHelper.getMediaDescription(s.dmf, 0);
				md.setAttribute("control", streamsUri + "/" + s.mid);
				md.setAttribute(s.ended ? "inactive" : "sendonly", null);
				mds.add(md);
			}
			sd.setMediaDescriptions(mds);
			return sd.toString();
		}
	}

	/** One stream of a live session, sent as RTP to the watchers that play it. */
	public class LiveStream {
		private final LiveSession session;
		private final int mid;
		private final AudioMediaFormat amf;
		private final DataMediaFormat dmf;
		private final long ssrc = ThreadLocalRandom.current().nextInt() & 0xFFFFFFFFL;
		private final long startMs = System.currentTimeMillis();
		private int seqNo = ThreadLocalRandom.current().nextInt(0x8000);
		private long rtpTimeStamp;
		private long positionMs;
		private boolean ended;
		private final Map<Watcher, Integer> players = new ConcurrentHashMap<>();

		LiveStream(LiveSession session, int mid, AudioMediaFormat amf, DataMediaFormat dmf) {
			this.session = session;
			this.mid = mid;
			this.amf = amf;
			this.dmf = dmf;
		}

		private void sendPacket(boolean mark, long timeStamp, byte[] payload) {
			RtpPacket p = new RtpPacket();
			p.setMark(mark);
			p.setPayloadType((amf != null) ? sdpHelper.getRtpPayloadType(amf) : sdpHelper.getRtpPayloadType(dmf));
			p.setSequenceNumber(seqNo);
			seqNo = (seqNo + 1) & 0xFFFF;
			p.setTimeStamp(timeStamp & 0xFFFFFFFFL);
			p.setSsrcIdentifier(ssrc);
			p.setPayload(payload);
			byte[] bytes = p.asBytes();
			for (Map.Entry<Watcher, Integer> e : players.entrySet()) {
				e.getKey().helper.send(e.getValue().byteValue(), bytes);
			}
		}

		/**
		 * Sends media: for audio one RTP packet of G.711 payload; for data one item, as a marked first
		 * packet, further packets of up to {@value #DATA_CHUNK} bytes and an empty packet closing it.
		 */
		public synchronized void send(byte[] media) {
			if (ended) {
				throw new IllegalStateException("Stream has ended");
			}
			if (amf != null) {
				sendPacket(positionMs == 0, rtpTimeStamp, media);
				rtpTimeStamp += sdpHelper.getTimeStampIncrement(amf, media.length);
				positionMs += media.length * 1000L / (long) amf.sampleRate;
				return;
			}
			long ts = System.currentTimeMillis() - startMs;
			for (int i = 0; i < media.length; i += DATA_CHUNK) {
				sendPacket(i == 0, ts, Arrays.copyOfRange(media, i, Math.min(media.length, i + DATA_CHUNK)));
			}
			sendPacket(false, ts, null);
			positionMs = ts;
		}

		/** Ends the stream; watchers learn it by ANNOUNCE. */
		public void end() {
			synchronized (this) {
				ended = true;
			}
			session.announce();
		}
	}

	/** The play session manager of one client connection. */
	private class Watcher implements RtspPlaySessionManager {
		private final RtspServerSessionHelper helper;
		private LiveSession session;
		private String clientSid;
		private String streamsUri;
		private final Map<Integer, Integer> channels = new HashMap<>();

		Watcher(RtspServerSessionHelper helper) {
			this.helper = helper;
		}

		private FullHttpResponse status(FullHttpRequest r, io.netty.handler.codec.http.HttpResponseStatus s) {
			return RtspUtility.getResponse(r, s, helper.getTrailingHeaders());
		}

		/** @return the session and stream id (or null) of the URI, or null when it names no live session. */
		private Object[] resolve(FullHttpRequest r) {
			Matcher m = PATH.matcher(URI.create(r.uri()).getPath());
			if (!m.matches()) {
				return null;
			}
			LiveSession ls = sessions.get(new String(Base64.decodeBase64(m.group(1)), CharsetUtil.UTF_8));
			if (ls == null) {
				return null;
			}
			String uri = r.uri();
			streamsUri = (m.group(2) == null) ? uri : uri.substring(0, uri.lastIndexOf('/'));
			return new Object[] { ls, (m.group(2) == null) ? null : Integer.valueOf(m.group(2)) };
		}

		private LiveStream stream(LiveSession ls, Integer mid) {
			return (mid != null && mid < ls.streams.size()) ? ls.streams.get(mid) : null;
		}

		synchronized void announce(LiveSession ls) {
			try {
				FullHttpRequest r = new DefaultFullHttpRequest(RtspVersions.RTSP_1_0, RtspMethods.ANNOUNCE, streamsUri,
						Unpooled.copiedBuffer(ls.getSdp(streamsUri), CharsetUtil.US_ASCII));
				r.headers().add(RtspHeaderNames.CSEQ, helper.getNextSeqNo());
				r.headers().add(RtspHeaderNames.SESSION, clientSid);
				r.headers().add(helper.getTrailingHeaders());
				r.headers().add(RtspHeaderNames.CONTENT_TYPE, "application/sdp");
				r.headers().add(RtspHeaderNames.CONTENT_LENGTH, r.content().readableBytes());
				helper.send(r);
			} catch (SdpException | RuntimeException e) {
				LogUtility.warn(logger, clientSid, "Cannot announce", e);
			}
		}

		@Override public RtspServerSessionHelper getSessionHelper() { return helper; }
		@Override public boolean isDescribeAllowed() { return true; }
		@Override public boolean isSetupAllowed() { return true; }
		@Override public boolean isPlayAllowed() { return session != null; }
		@Override public boolean isPauseAllowed() { return false; }
		@Override public boolean isTeardownAllowed() { return session != null; }
		@Override public boolean isSetParameterAllowed() { return false; }
		@Override public boolean isGetParameterAllowed() { return session != null; }

		@Override
		public synchronized FullHttpResponse processDescribe(FullHttpRequest r) {
			Object[] target = resolve(r);
			if (target == null || target[1] != null) {
				return status(r, RtspResponseStatuses.NOT_FOUND);
			}
			try {
				String sdp = ((LiveSession) target[0]).getSdp(streamsUri);
				return RtspUtility.getResponse(r, RtspResponseStatuses.OK, helper.getTrailingHeaders(), "application/sdp",
						Unpooled.copiedBuffer(sdp, CharsetUtil.US_ASCII));
			} catch (SdpException e) {
				return status(r, RtspResponseStatuses.INTERNAL_SERVER_ERROR);
			}
		}

		@Override
		public synchronized FullHttpResponse processSetup(FullHttpRequest r) {
			Object[] target = resolve(r);
			if (target == null || (session != null && session != target[0])) {
				return status(r, RtspResponseStatuses.NOT_FOUND);
			}
			String transport = r.headers().get(RtspHeaderNames.TRANSPORT);
			Matcher m = INTERLEAVED.matcher(transport == null ? "" : transport);
			if (!m.matches()) {
				return status(r, RtspResponseStatuses.UNSUPPORTED_TRANSPORT);
			}
			session = (LiveSession) target[0];
			clientSid = r.headers().get(RtspHeaderNames.SESSION);
			session.watchers.add(this);
			LiveStream s = stream(session, (Integer) target[1]);
			if (s != null) {
				if (s.ended) {
					return status(r, RtspResponseStatuses.GONE);
				}
				channels.put(s.mid, Integer.valueOf(m.group(1)));
			}
			HttpHeaders h = new DefaultHttpHeaders().add(helper.getTrailingHeaders()).add(RtspHeaderNames.TRANSPORT, transport);
			return RtspUtility.getResponse(r, RtspResponseStatuses.OK, h);
		}

		@Override
		public synchronized FullHttpResponse processPlay(FullHttpRequest r) {
			Object[] target = resolve(r);
			LiveStream s = (target == null || target[0] != session) ? null : stream(session, (Integer) target[1]);
			if (s == null || !channels.containsKey(s.mid)) {
				return status(r, RtspResponseStatuses.NOT_FOUND);
			}
			synchronized (s) {
				// answer first, then the stream's next packets go to the client's channel
				HttpHeaders h = new DefaultHttpHeaders().add(helper.getTrailingHeaders())
						.add(RtspHeaderNames.RTP_INFO, "url=" + r.uri() + ";seq=" + s.seqNo + ";rtptime=" + s.positionMs);
				helper.send(RtspUtility.getResponse(r, RtspResponseStatuses.OK, h));
				s.players.put(this, channels.get(s.mid));
			}
			return null;
		}

		@Override
		public synchronized FullHttpResponse processTeardown(FullHttpRequest r) {
			Object[] target = resolve(r);
			if (target == null || target[0] != session) {
				return status(r, RtspResponseStatuses.NOT_FOUND);
			}
			LiveStream s = stream(session, (Integer) target[1]);
			if (s != null) {
				s.players.remove(this);
				channels.remove(s.mid);
			} else {
				release();
			}
			return status(r, RtspResponseStatuses.OK);
		}

		@Override
		public synchronized FullHttpResponse processGetParameter(FullHttpRequest r) {
			return status(r, (resolve(r) == null) ? RtspResponseStatuses.NOT_FOUND : RtspResponseStatuses.OK);
		}

		private void release() {
			if (session != null) {
				for (LiveStream s : session.streams) {
					s.players.remove(this);
				}
				session.watchers.remove(this);
			}
			channels.clear();
			session = null;
		}

		@Override public FullHttpResponse processPause(FullHttpRequest r) { return null; }
		@Override public FullHttpResponse processSetParameter(FullHttpRequest r) { return null; }
		@Override public FullHttpRequest processResponse(FullHttpResponse r) { return null; }
		@Override public void processConnect(InetSocketAddress a, RtspServerTransaction t) { }
		@Override public synchronized void processDisconnect(InetSocketAddress a) { release(); }
		@Override public void processException(Throwable cause) { LogUtility.warn(logger, clientSid, "RTSP exception", cause); }
	}

	/**
	 * Usage: MonitorRtspServer &lt;port&gt; &lt;sessionId&gt; &lt;file.wav&gt;... : serves the session with one
	 * G.711 u-law stream per WAV file (8 kHz mono), each sent in real time in 20 ms packets until its end.
	 */
	public static void main(String[] args) throws Exception {
		if (args.length < 3) {
			System.err.println("Usage: MonitorRtspServer <port> <sessionId> <file.wav>...");
			System.exit(2);
		}
		RtspStack stack = new RtspStack();
		stack.start();
		MonitorRtspServer server = new MonitorRtspServer(stack);
		System.out.println("Monitoring RTSP stand-in at " + server.start(Integer.parseInt(args[0])));
		LiveSession session = server.openSession(args[1]);
		List<Thread> feeders = new ArrayList<>();
		for (int i = 2; i < args.length; ++i) {
			AudioInputStream in = AudioSystem.getAudioInputStream(new File(args[i]));
			in = AudioSystem.getAudioInputStream(AudioFormat.Encoding.ULAW, in);
			AudioMediaFormat amf = new AudioMediaFormat();
			amf.codecType = AudioCodecType.G711U;
			amf.sampleRate = 8000;
			amf.bitsPerSample = 8;
			amf.bitRate = 64000;
			amf.noOfChannels = 1;
			LiveStream stream = session.addStream(amf);
			final AudioInputStream audio = in;
			Thread t = new Thread(() -> {
				byte[] frame = new byte[160];
				try {
					long next = System.currentTimeMillis();
					int n;
					while ((n = audio.read(frame)) > 0) {
						stream.send(Arrays.copyOf(frame, n));
						next += 20;
						Thread.sleep(Math.max(0, next - System.currentTimeMillis()));
					}
				} catch (IOException | InterruptedException e) {
					logger.warn("Feeding stream " + stream.mid + " stopped", e);
				}
				stream.end();
			});
			t.start();
			feeders.add(t);
		}
		for (Thread t : feeders) {
			t.join();
		}
		Thread.currentThread().join();
	}
}
