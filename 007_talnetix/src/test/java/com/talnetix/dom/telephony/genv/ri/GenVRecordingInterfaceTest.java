package com.talnetix.dom.telephony.genv.ri;

import static org.junit.Assert.assertEquals;

import com.talnetix.base.audio.MediaFormat;
import com.talnetix.dom.telephony.CallEventListener;
import com.talnetix.dom.telephony.CallEventListenerRegistrar;
import com.talnetix.dom.telephony.voip.ChannelAllocator;
import com.dorlatro.ipc.IpcMessage;
import com.dorlatro.ipc.IpcMessageSender;
import com.dorlatro.ipc.IpcMessageSenderFactory;
import com.dorlatro.ipc.topic.session.AudioSegmentPayload;
import com.dorlatro.ipc.topic.session.AudioStreamStartPayload;
import com.dorlatro.ipc.topic.session.DataEventPayload;
import com.dorlatro.ipc.topic.session.DataStreamStartPayload;
import com.dorlatro.ipc.topic.session.MediaIpcMessage;
import com.dorlatro.ipc.topic.session.MediaIpcMessageType;
import com.dorlatro.ipc.topic.session.SessionIpcMessage;
import com.dorlatro.ipc.topic.session.SessionIpcMessageType;
import com.dorlatro.media.AudioCodecType;
import com.dorlatro.media.DataCodecType;
import com.dorlatro.metadata.Participant;
import com.dorlatro.metadata.SessionMetaData;
import com.dorlatro.metadata.xml.SessionMetaDataXmlUtility;

import java.net.URI;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.List;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

import org.junit.After;
import org.junit.Test;

/**
 * T2: session and media IPC messages sent on the embedded broker's session topic
 * become the call events of a recorder channel: call, CLI, stream, media, DTMF, end.
 */
public class GenVRecordingInterfaceTest {

	private static final String TOPIC = "genvRiTestSessionTopic";

	private LinkedBlockingQueue<String> events = new LinkedBlockingQueue<String>();
	private GenVRecordingInterface ri;
	private IpcMessageSender sender;

	private class RecordingListener implements CallEventListener {
		public void handleNewCall(long time, int ch) { events.add("call " + ch); }
		public void handleCallType(long time, int ch, short type) { events.add("type " + ch + " " + type); }
		public void handleCLI(long time, int ch, String rawFrom, String rawTo, String mapFrom, String mapTo, int type) {
			events.add("cli " + ch + " " + rawFrom + ">" + rawTo + " " + type);
		}
		public void handleNewStream(long time, int ch, int stream, MediaFormat format) { events.add("stream " + ch + " " + stream + " " + format.codec); }
		public void handleNewMediaFormat(int ch, int stream, MediaFormat format) { events.add("format " + ch + " " + stream); }
		public void handleMedia(long time, int ch, int stream, byte[] media, int content) { events.add("media " + ch + " " + stream + " " + media[0] + "x" + media.length); }
		public void handleDTMF(long time, int ch, String digits) { events.add("dtmf " + ch + " " + digits); }
		public void handleTerminateStream(long time, int ch, int stream) { events.add("end stream " + ch + " " + stream); }
		public void handleCallComplete(long time, int ch) { events.add("complete " + ch); }
	}

	@After
	public void tearDown() {
		if (ri != null) {
			ri.shutdown();
		}
		if (sender != null) {
			sender.close();
		}
	}

	private static Participant participant(String address, boolean originator) {
		Participant p = new Participant();
		p.setAddress(address);
		p.setDisplayName(address);
		p.setOriginator(originator);
		p.setJoinDateTime(new Date(1000));
		return p;
	}

	private static SessionIpcMessage session(SessionIpcMessageType type, String sid, long seqNo) throws Exception {
		SessionMetaData smd = new SessionMetaData();
		smd.setSessionId(sid);
		smd.setEmergency(true);
		smd.setParticipants(new ArrayList<Participant>(Arrays.asList(participant("1001", true), participant("2002", false))));
		SessionIpcMessage msg = new SessionIpcMessage();
		msg.messageType = type;
		msg.sessionId = sid;
		msg.sequenceNumber = seqNo;
		msg.timeStamp = System.currentTimeMillis();
		msg.messagePayload = SessionMetaDataXmlUtility.toXmlBytes(smd);
		return msg;
	}

	private static MediaIpcMessage media(MediaIpcMessageType type, String sid, int stream, long seqNo, byte[] payload) {
		MediaIpcMessage msg = new MediaIpcMessage();
		msg.messageType = type;
		msg.sessionId = sid;
		msg.streamNumber = stream;
		msg.sequenceNumber = seqNo;
		msg.timeStamp = System.currentTimeMillis();
		msg.messagePayload = payload;
		return msg;
	}

	private List<String> take(int n) throws InterruptedException {
		List<String> got = new ArrayList<String>();
		while (got.size() < n) {
			String e = events.poll(5, TimeUnit.SECONDS);
			if (e == null) {
				break;
			}
			got.add(e);
		}
		return got;
	}

	@Test
	public void sessionMessagesBecomeCallEvents() throws Exception {
		CallEventListenerRegistrar registrar = new CallEventListenerRegistrar();
		registrar.addListener(new RecordingListener(), CallEventListenerRegistrar.ALL_CHANNELS);
		ri = new GenVRecordingInterface(new ChannelAllocator(5, 1), registrar);
		ri.start(URI.create("embedded:///"), TOPIC);
		sender = new IpcMessageSenderFactory().getSender(URI.create("embedded:///"), TOPIC, "test");
		sender.open();

		AudioStreamStartPayload audioStart = new AudioStreamStartPayload();
		audioStart.mediaFormat.codecType = AudioCodecType.G711A;
		audioStart.mediaFormat.sampleRate = 8000f;
		audioStart.mediaFormat.bitsPerSample = 8;
		audioStart.mediaFormat.noOfChannels = 1;
		AudioSegmentPayload segment = new AudioSegmentPayload();
		segment.samples = new byte[160];
		Arrays.fill(segment.samples, (byte) 9);
		DataStreamStartPayload dataStart = new DataStreamStartPayload();
		dataStart.mediaFormat.codecType = DataCodecType.TELEPHONE_EVENT;
		DataEventPayload dtmf = new DataEventPayload();
		dtmf.eventData = "5".getBytes();

		List<IpcMessage> msgs = Arrays.asList(
				session(SessionIpcMessageType.ANNOUNCEMENT, "s1", 0),
				session(SessionIpcMessageType.START, "s1", 1),
				media(MediaIpcMessageType.AUDIO_STREAM_START, "s1", 3, 0, audioStart.toByteArray()),
				media(MediaIpcMessageType.AUDIO_SEGMENT, "s1", 3, 1, segment.toByteArray()),
				// a duplicate segment is dropped
				media(MediaIpcMessageType.AUDIO_SEGMENT, "s1", 3, 1, segment.toByteArray()),
				// segment 2 is lost: one frame of A-law silence (0xD5) takes its place
				media(MediaIpcMessageType.AUDIO_SEGMENT, "s1", 3, 3, segment.toByteArray()),
				media(MediaIpcMessageType.DATA_STREAM_START, "s1", 4, 0, dataStart.toByteArray()),
				media(MediaIpcMessageType.DATA_EVENT, "s1", 4, 1, dtmf.toByteArray()),
				media(MediaIpcMessageType.STREAM_END, "s1", 3, 2, null),
				session(SessionIpcMessageType.END, "s1", 2),
				// the only channel is free again for the next session
				session(SessionIpcMessageType.ANNOUNCEMENT, "s2", 0),
				session(SessionIpcMessageType.START, "s2", 1));
		for (IpcMessage msg : msgs) {
			sender.send(msg);
		}

		assertEquals(Arrays.asList("call 5", "type 5 1001", "cli 5 1001>2002 1", "stream 5 0 PCMA", "media 5 0 9x160",
				"media 5 0 " + (byte) 0xD5 + "x160", "media 5 0 9x160", "dtmf 5 5", "end stream 5 0", "complete 5", "call 5",
				"type 5 1001", "cli 5 1001>2002 1"), take(13));
	}
}
