/*
 * Wraps one of five IPC message kinds with a one-byte type tag so it can be turned into bytes and
 * rebuilt from them. The constructor picks the tag from the message's runtime class. toByteArray
 * writes the tag, a four-byte big-endian length and then the inner message's own bytes.
 * fromByteArray reads that layout back, checks the length against the bytes left, creates an empty
 * message of the tagged kind and lets it parse the payload.
 */
package com.dorlatro.ipc.broker.kafka;

import com.dorlatro.ipc.IpcMessage;
import com.dorlatro.ipc.topic.audit.AuditIpcMessage;
import com.dorlatro.ipc.topic.metadata.MetaDataIpcMessage;
import com.dorlatro.ipc.topic.resource.ResourceIpcMessage;
import com.dorlatro.ipc.topic.session.MediaIpcMessage;
import com.dorlatro.ipc.topic.session.SessionIpcMessage;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;

/**
 * Same as IpcMessage, except knows how to serialize to a binary representation
 *
 * @see IpcMessage
 */
public class KafkaIpcMessage implements IpcMessage {

    /**
     * Tag that selects which concrete class fromByteArray creates; it is written as the first byte
     * of the serialized form.
     */
    private KafkaIpcMessageType ipcMessageType;
    private IpcMessage ipcMessage;

    // --------------------------------------------------
    //
    // Constructors
    //
    // --------------------------------------------------

    /**
     * Construct a default Kafka IPC message
     */
    public KafkaIpcMessage() {
        // An empty instance is UNKNOWN with no message until fromByteArray fills it in.
        this.ipcMessageType = KafkaIpcMessageType.UNKNOWN;
        this.ipcMessage = null;
    }

    /**
     * Construct a Kafka IPC message
     */
    public KafkaIpcMessage(IpcMessage ipcMessage) {
        // A null argument matches none of these checks, so it ends in the IllegalArgumentException
        // below rather than being wrapped.
        if (ipcMessage instanceof SessionIpcMessage) {
            this.ipcMessageType = KafkaIpcMessageType.SESSION;
        } else if (ipcMessage instanceof MediaIpcMessage) {
            this.ipcMessageType = KafkaIpcMessageType.MEDIA;
        } else if (ipcMessage instanceof ResourceIpcMessage) {
            this.ipcMessageType = KafkaIpcMessageType.RESOURCE;
        } else if (ipcMessage instanceof MetaDataIpcMessage) {
            this.ipcMessageType = KafkaIpcMessageType.METADATA;
        } else if (ipcMessage instanceof AuditIpcMessage) {
            this.ipcMessageType = KafkaIpcMessageType.AUDIT;
        } else {
            throw new IllegalArgumentException("Unknown IPC message type");
        }

        this.ipcMessage = ipcMessage;
    }

    // --------------------------------------------------
    //
    // Kafka IPC message methods
    //
    // --------------------------------------------------

    /**
     * Return the wrapped IPC message
     *
     * @return IPC message
     */
    public IpcMessage getIpcMessage() {
        return ipcMessage;
    }

    // --------------------------------------------------
    //
    // Serialization methods
    //
    // --------------------------------------------------

    /**
     * Serialize this IPC message
     *
     * @return Serialized version
     */
    @Override
    public byte[] toByteArray() throws IOException {
        ByteArrayOutputStream baos = new ByteArrayOutputStream();
        DataOutputStream dos = new DataOutputStream(baos);

        try {
            // Write the Kafka IPC type
            dos.write(ipcMessageType.value() & 0xff);

            // Serialize the underlying IPC message
            byte[] messagePayload = this.ipcMessage.toByteArray();
            // The length prefix tells the reader how many bytes belong to the payload, so a
            // 10-byte payload gives 1 + 4 + 10 = 15 bytes in all.
            dos.writeInt(messagePayload.length);
            dos.write(messagePayload);
        } finally {
            try {
                dos.close();
            } catch (IOException ioe) {
            }
        }

        // Closing a ByteArrayOutputStream has no effect on its contents, so the buffer can still
        // be read after the finally block.
        return baos.toByteArray();
    }

    /**
     * Deserialize the specified buffer and populate this class
     *
     * @param data Serialized data
     * @throws IOException Thrown if parsing problem
     */
    @Override
    public void fromByteArray(byte[] data) throws IOException {
        // Null or empty input leaves both fields unchanged, so a default instance stays UNKNOWN
        // with a null message.
        if (data == null || data.length <= 0) {
            return;
        }

        ByteArrayInputStream bais = new ByteArrayInputStream(data);
        DataInputStream dis = new DataInputStream(bais);

        try {

            // Determine the Kafka IPC message type
            this.ipcMessageType = KafkaIpcMessageType.valueOf(dis.read() & 0xff);

            // Read the serialized underlying IPC message
            int payloadLen = dis.readInt();
            // For a ByteArrayInputStream, available() is the exact count of unread bytes, so 15
            // bytes of input leave 10 after the header and a declared length of 11 is rejected. A
            // negative or oversized value is caught before it is used to size the array.
            if (payloadLen < 0 || payloadLen > dis.available()) {
                this.ipcMessageType = KafkaIpcMessageType.UNKNOWN;
                throw new IOException("Invalid payload length " + payloadLen + ", " + dis.available() + " bytes remain");
            }
            byte[] messagePayload = new byte[payloadLen];
            int dataRead = dis.read(messagePayload);
            // Guards against a short read so the inner parser never sees a partly filled buffer.
            if (dataRead != payloadLen) {
                this.ipcMessageType = KafkaIpcMessageType.UNKNOWN;
                throw new IOException("Expected " + payloadLen + " but read " + dataRead + " payload bytes");
            }

            // Instantiate the IPC message based on the IPC message type
            switch (this.ipcMessageType) {
                case SESSION:
                    this.ipcMessage = new SessionIpcMessage();
                    break;
                case MEDIA:
                    this.ipcMessage = new MediaIpcMessage();
                    break;
                case RESOURCE:
                    this.ipcMessage = new ResourceIpcMessage();
                    break;
                case METADATA:
                    this.ipcMessage = new MetaDataIpcMessage();
                    break;
                case AUDIT:
                    this.ipcMessage = new AuditIpcMessage();
                    break;
                // An UNKNOWN tag, or any other tag without a case here, produces no exception; the
                // call returns normally and getIpcMessage then returns null.
                default:
                    this.ipcMessage = null;
                    break;
            }

            // Deserialize the payload
            if (this.ipcMessage != null) {
                try {
                    this.ipcMessage.fromByteArray(messagePayload);
                } catch (IOException ioe) {
                    // Discard interim results upon parsing problem
                    this.ipcMessage = null;
                    // The type field keeps the tag that was read, while the message is null, so
                    // callers must check for null after catching this.
                    throw ioe;
                }
            }
        } finally {
            try {
                dis.close();
            } catch (IOException ioe) {
            }
        }
    }

}
