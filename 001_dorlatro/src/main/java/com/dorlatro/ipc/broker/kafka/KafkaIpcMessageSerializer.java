package com.dorlatro.ipc.broker.kafka;

import com.dorlatro.ipc.IpcMessage;

import java.io.IOException;

import org.apache.kafka.common.errors.SerializationException;
import org.apache.kafka.common.serialization.Serializer;

/**
 * Kafka record value serializer: frames an IPC message with its type (see {@link KafkaIpcMessage}).
 *
 */
public class KafkaIpcMessageSerializer implements Serializer<IpcMessage> {

    @Override
    public byte[] serialize(String topic, IpcMessage data) {
        if (data == null) {
            return null;
        }
        try {
            return new KafkaIpcMessage(data).toByteArray();
        } catch (IOException e) {
            throw new SerializationException("Cannot serialize IPC message for topic: " + topic, e);
        }
    }
}
