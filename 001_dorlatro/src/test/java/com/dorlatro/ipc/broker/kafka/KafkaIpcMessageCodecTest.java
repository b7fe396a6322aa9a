package com.dorlatro.ipc.broker.kafka;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import com.dorlatro.ipc.IpcMessage;
import com.dorlatro.ipc.topic.audit.AuditIpcMessage;
import com.dorlatro.ipc.topic.metadata.MetaDataIpcMessage;
import com.dorlatro.ipc.topic.resource.ResourceIpcMessage;
import com.dorlatro.ipc.topic.session.AudioGapPayload;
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

import java.util.Arrays;

import org.apache.kafka.common.errors.SerializationException;
import org.junit.Test;

/**
 * C6: session, media, audit, metadata and resource messages through their byte form,
 * as Kafka records carry them.
 */
public class KafkaIpcMessageCodecTest {

	private final KafkaIpcMessageSerializer serializer = new KafkaIpcMessageSerializer();
	private final KafkaIpcMessageDeserializer deserializer = new KafkaIpcMessageDeserializer();

	@SuppressWarnings("unchecked")
	private <T extends IpcMessage> T roundTrip(T msg) {
		IpcMessage copy = deserializer.deserialize("t", serializer.serialize("t", msg));
		assertEquals(msg.getClass(), copy.getClass());
		return (T) copy;
	}

	// C6: every session message type with its metadata payload
	@Test
	public void sessionMessages() {
		for (SessionIpcMessageType type : SessionIpcMessageType.values()) {
			SessionIpcMessage msg = new SessionIpcMessage();
			msg.messageType = type;
			msg.sequenceNumber = type.ordinal() + 7;
			msg.sessionId = "session-" + type;
			msg.timeStamp = 1700000000000L + type.ordinal();
			msg.messagePayload = (type == SessionIpcMessageType.START) ? null : "<sessionMetaData/>".getBytes();
			SessionIpcMessage copy = roundTrip(msg);
			assertEquals(type, copy.messageType);
			assertEquals(msg.sequenceNumber, copy.sequenceNumber);
			assertEquals(msg.sessionId, copy.sessionId);
			assertEquals(msg.timeStamp, copy.timeStamp);
			assertArrayEquals(msg.messagePayload, copy.messagePayload);
		}
	}

	// C6: every media message type with its payload
	@Test
	public void mediaMessages() throws Exception {
		AudioStreamStartPayload audioStart = new AudioStreamStartPayload();
		audioStart.mediaFormat.codecType = AudioCodecType.G711A;
		audioStart.mediaFormat.sampleRate = 8000f;
		audioStart.mediaFormat.bytesPerFrame = 160;
		audioStart.mediaFormat.customProperties = new byte[] { 9, 8 };
		AudioSegmentPayload segment = new AudioSegmentPayload();
		segment.duration = 20;
		segment.samples = new byte[] { 1, 2, 3 };
		AudioGapPayload gap = new AudioGapPayload();
		gap.duration = 340;
		DataStreamStartPayload dataStart = new DataStreamStartPayload();
		dataStart.mediaFormat.codecType = DataCodecType.TELEPHONE_EVENT;
		DataEventPayload event = new DataEventPayload();
		event.eventData = "5#".getBytes();
		byte[][] payloads = { audioStart.toByteArray(), segment.toByteArray(), gap.toByteArray(),
				dataStart.toByteArray(), event.toByteArray(), null };
		MediaIpcMessageType[] types = { MediaIpcMessageType.AUDIO_STREAM_START, MediaIpcMessageType.AUDIO_SEGMENT,
				MediaIpcMessageType.AUDIO_GAP, MediaIpcMessageType.DATA_STREAM_START, MediaIpcMessageType.DATA_EVENT,
				MediaIpcMessageType.STREAM_END };
		assertEquals(MediaIpcMessageType.values().length, types.length);
		MediaIpcMessage[] copies = new MediaIpcMessage[types.length];
		for (int i = 0; i < types.length; i++) {
			MediaIpcMessage msg = new MediaIpcMessage();
			msg.messageType = types[i];
			msg.sequenceNumber = i;
			msg.sessionId = "s1";
			msg.streamNumber = 2;
			msg.timeStamp = 1000 + i;
			msg.messagePayload = payloads[i];
			copies[i] = roundTrip(msg);
			assertEquals(types[i], copies[i].messageType);
			assertEquals(i, copies[i].sequenceNumber);
			assertEquals(2, copies[i].streamNumber);
			assertEquals(1000 + i, copies[i].timeStamp);
			assertArrayEquals(payloads[i], copies[i].messagePayload);
			assertTrue(copies[i].toString().startsWith("MEDIA " + types[i]));
		}
		AudioStreamStartPayload audioStartCopy = new AudioStreamStartPayload();
		audioStartCopy.fromByteArray(copies[0].messagePayload);
		assertTrue(audioStart.mediaFormat.isSameAs(audioStartCopy.mediaFormat));
		AudioSegmentPayload segmentCopy = new AudioSegmentPayload();
		segmentCopy.fromByteArray(copies[1].messagePayload);
		assertEquals(20, segmentCopy.duration);
		assertArrayEquals(segment.samples, segmentCopy.samples);
		AudioGapPayload gapCopy = new AudioGapPayload();
		gapCopy.fromByteArray(copies[2].messagePayload);
		assertEquals(340, gapCopy.duration);
		DataStreamStartPayload dataStartCopy = new DataStreamStartPayload();
		dataStartCopy.fromByteArray(copies[3].messagePayload);
		assertEquals(DataCodecType.TELEPHONE_EVENT, dataStartCopy.mediaFormat.codecType);
		DataEventPayload eventCopy = new DataEventPayload();
		eventCopy.fromByteArray(copies[4].messagePayload);
		assertEquals("5#", new String(eventCopy.eventData));
	}

	// C6: audit, metadata and resource topic messages
	@Test
	public void auditMetaDataAndResourceMessages() {
		AuditIpcMessage audit = new AuditIpcMessage();
		audit.sourceId = "rtpms";
		audit.timeStamp = 42;
		audit.messagePayload = "<auditEvent/>".getBytes();
		AuditIpcMessage auditCopy = roundTrip(audit);
		assertEquals("rtpms", auditCopy.sourceId);
		assertEquals(42, auditCopy.timeStamp);
		assertArrayEquals(audit.messagePayload, auditCopy.messagePayload);
		MetaDataIpcMessage metaData = new MetaDataIpcMessage();
		metaData.sessionId = "s1";
		metaData.messagePayload = "<sessionMetaData/>".getBytes();
		assertArrayEquals(metaData.messagePayload, roundTrip(metaData).messagePayload);
		ResourceIpcMessage resource = new ResourceIpcMessage();
		resource.resourceId = "channel-3";
		assertEquals("channel-3", roundTrip(resource).resourceId);
	}

	// C6: a truncated record is refused, not half read
	@Test
	public void truncatedRecordIsRefused() {
		SessionIpcMessage msg = new SessionIpcMessage();
		msg.messagePayload = "<sessionMetaData/>".getBytes();
		byte[] data = serializer.serialize("t", msg);
		try {
			deserializer.deserialize("t", Arrays.copyOf(data, data.length - 3));
			fail("truncated record accepted");
		} catch (SerializationException e) {
			// expected
		}
	}
}
