package com.dorlatro.ipc.broker.kafka;

import com.dorlatro.ipc.IpcMessage;

import java.io.IOException;

import org.apache.kafka.common.errors.SerializationException;
import org.apache.kafka.common.serialization.Deserializer;

/**
 * Kafka record value deserializer: restores the IPC message framed by {@link KafkaIpcMessage}.
 *
 */
public class KafkaIpcMessageDeserializer implements Deserializer<IpcMessage> {

    @Override
    public IpcMessage deserialize(String topic, byte[] data) {
        if (data == null) {
            return null;
        }
        KafkaIpcMessage kafkaMsg = new KafkaIpcMessage();
        try {
            kafkaMsg.fromByteArray(data);
        } catch (IOException e) {
            throw new SerializationException("Cannot deserialize IPC message from topic: " + topic, e);
        }
        return kafkaMsg.getIpcMessage();
    }
}
