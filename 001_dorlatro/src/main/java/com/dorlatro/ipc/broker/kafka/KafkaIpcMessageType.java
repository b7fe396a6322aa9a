package com.dorlatro.ipc.broker.kafka;

/**
 * Type of the IPC message framed by a {@link KafkaIpcMessage}.
 *
 */
public enum KafkaIpcMessageType {
    UNKNOWN(0x00),
    SESSION(0x01),
    MEDIA(0x02),
    RESOURCE(0x03),
    METADATA(0x04),
    AUDIT(0x05);

    static public KafkaIpcMessageType valueOf(int value) {
        for (KafkaIpcMessageType e : values()) {
            if (e.value == value) {
                return e;
            }
        }
        return UNKNOWN;
    }

    private final int value;
    KafkaIpcMessageType(int value) {
        this.value = value;
    }

    public int value() {
        return value;
    }
}
