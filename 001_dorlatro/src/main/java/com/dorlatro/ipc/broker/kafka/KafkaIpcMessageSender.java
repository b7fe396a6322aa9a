package com.dorlatro.ipc.broker.kafka;

import com.dorlatro.ipc.IpcException;
import com.dorlatro.ipc.IpcMessage;
import com.dorlatro.ipc.IpcMessageMetadata;
import com.dorlatro.ipc.IpcMessageSender;

import java.util.Hashtable;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.concurrent.Future;

import org.apache.kafka.clients.producer.KafkaProducer;
import org.apache.kafka.clients.producer.ProducerRecord;
import org.apache.kafka.clients.producer.RecordMetadata;
import org.apache.kafka.common.KafkaException;
import org.apache.kafka.common.PartitionInfo;
import org.apache.kafka.common.errors.InterruptException;
import org.apache.kafka.common.errors.TimeoutException;
import org.apache.kafka.common.serialization.StringSerializer;

/**
 * Implements inter-process communications (asynchronous execution)
 * via the Kafka pub/sub messaging system
 *
 * @see IpcMessageSender
 * @see IpcMessage
 * @see com.dorlatro.ipc.IpcMessageReceiver
 */
public class KafkaIpcMessageSender implements IpcMessageSender {

    /**
     * kafkaPartitions is the partition list taken at open. routingMap binds each open route tag to
     * one of those partitions, and nextKafkaPartitionIdx is the round-robin cursor into the list.
     * All of them are guarded by requestLock.
     */
    private Properties kafkaProperties;
    private String topic;
    private String msgSourceTag;
    private KafkaProducer<String, IpcMessage> kafkaProducer;
    private PartitionInfo[] kafkaPartitions;
    private int nextKafkaPartitionIdx;
    private Map<String, PartitionInfo> routingMap;
    private Object requestLock;

    /**
     * Create default Kafka client and server settings
     *
     * @param kafkaIp Kafka broker IP address
     * @param kafkaPort Kafka broker port
     * @param clientId Each client should have a unique id
     * @return Kafka Producer settings
     */
    private Properties getDefaultProperties(String kafkaIp, int kafkaPort, String clientId) {
        // With batch.size and linger.ms at 0, each record goes out on its own. acks=1 waits only
        // for the partition leader. retries=0 means a failed send is reported through the returned
        // future, not retried. buffer.memory is 33554432 bytes, which is 32 MiB.
        Properties properties = new Properties();

        /* Address of the Kafka broker */
        properties.put("bootstrap.servers", kafkaIp + ":" + kafkaPort);

        // Setting clientId is good practice, even though it is not mandatory
        properties.put("client.id", clientId);

        /**
         * The total bytes of memory the producer can use
         * to buffer records waiting to be sent to the server
         */
        properties.put("buffer.memory", "33554432");

        /**
         * The size of the TCP send buffer (SO_SNDBUF) to use
         * when sending data, by default it is set to 128 KB.
         * -1 means use the OS default
         */
        properties.put("send.buffer.bytes", "-1");

        /**
         * The size of the TCP receive buffer (SO_RCVBUF)
         * to use when reading data; by default it is set to 32 KB.
         * -1 means use the OS default
         */
        properties.put("receive.buffer.bytes", "-1");

        /**
         * The producer will attempt to batch records together into fewer
         * requests whenever multiple records are being sent to the same
         * partition (unit of data parallelism in Kafka). Records may
         * sit in queue for up to "linger.ms" milliseconds with a maximum
         * batch size of "batch.size" bytes. 0 means don't batch
         */
        properties.put("batch.size", "0");
        properties.put("linger.ms", "0");

        /**
         * This controls the durability of records that are sent
         */
        properties.put("acks", "1");
        // Kafka accepts this setting as an Integer as well as a String.
        properties.put("retries", 0);

        /**
         * The configuration controls how long the "send" method
         * will block when the buffer is full or metadata is
         * unavailable; milliseconds
         */
        properties.put("max.block.ms", "10000");

        /**
         * Automatically close idle connections; the default is 9 minutes,
         * but do not set it lower than TCP timeouts which depend
         * on the network environment
         */
        properties.put("connections.max.idle.ms", "30000");

        return properties;
    }

    /**
     * Initialize this class instance
     *
     * @param kafkaProperties Kafka Producer settings
     * @param topic Kafka broker topic
     * @param msgSourceTag Default message source tag (aka Kafka record key)
     */
    private void init(Properties kafkaProperties, String topic, String msgSourceTag) {
        this.kafkaProperties = kafkaProperties;
        this.topic = topic;
        this.msgSourceTag = msgSourceTag;
        this.kafkaProducer = null;
        this.kafkaPartitions = null;
        this.nextKafkaPartitionIdx = 0;
        // Every access to this map is already done under requestLock.
        this.routingMap = new Hashtable<String, PartitionInfo>();
        this.requestLock = new Object();
    }

    /**
     * Initialize this class instance with default settings
     *
     * @param kafkaIp Kafka broker IP address
     * @param kafkaPort Kafka broker port
     * @param clientId Each client should have a unique id
     * @param topic Kafka broker topic
     * @param msgSourceTag Default message source tag (aka Kafka record key)
     */
    public KafkaIpcMessageSender(
        String kafkaIp,
        int kafkaPort,
        String clientId,
        String topic,
        String msgSourceTag
    ) {
        Properties properties = getDefaultProperties(kafkaIp, kafkaPort, clientId);

        init(properties, topic, msgSourceTag);
    }

    /**
     * Initialize this class instance with default settings
     *
     * @param kafkaIp Kafka broker IP address
     * @param kafkaPort Kafka broker port
     * @param clientId Each client should have a unique id
     * @param topic Kafka broker topic
     */
    public KafkaIpcMessageSender(String kafkaIp, int kafkaPort, String clientId, String topic) {
        Properties properties = getDefaultProperties(kafkaIp, kafkaPort, clientId);

        // With no default source tag, send(msg) and route(msg, tag) produce records with a null
        // key.
        init(properties, topic, null);
    }

    /**
     * Initialize this class instance with specified settings
     *
     * @param kafkaProperties Kafka Producer settings
     * @param topic Kafka broker topic
     */
    public KafkaIpcMessageSender(Properties kafkaProperties, String topic) {
        init(kafkaProperties, topic, null);
    }

    /**
     * Initialize this class instance with specified settings
     *
     * @param kafkaProperties Kafka Producer settings
     * @param topic Kafka broker topic
     * @param msgSourceTag Default message source tag (aka Kafka record key)
     */
    public KafkaIpcMessageSender(Properties kafkaProperties, String topic, String msgSourceTag) {
        init(kafkaProperties, topic, msgSourceTag);
    }

    /**
     * Get the Kafka broker topic
     *
     * @return Kafka broker topic
     */
    @Override
    public String getTopic() {
        return topic;
    }

    /**
     * Create connection to Kafka broker
     *
     * @throws IpcException Thrown if Kafka fails to create
     * producer or cannot determine partitions
     */
    @Override
    public void open() throws IpcException {

        synchronized (requestLock) {
            // Already opened?
            if (kafkaProducer != null) {
                return;
            }

            // Create Kafka producer
            try {
                kafkaProducer = new KafkaProducer<String, IpcMessage>(
                    kafkaProperties,
                    new StringSerializer(),
                    new KafkaIpcMessageSerializer());
            } catch (Exception e) {
                throw new IpcException("Cannot create a Kafka producer for topic: " + topic, e);
            }

            // Get Kafka partition information
            try {
                // partitionsFor may block up to max.block.ms waiting for topic metadata and then
                // throws TimeoutException.
                List<PartitionInfo> piList = kafkaProducer.partitionsFor(topic);
                if (piList == null || piList.size() <= 0) {
                    throw new IpcException("Cannot determine Kafka partitions for topic: " + topic);
                }

                // The list is a snapshot. Partitions added to the topic later are used only after
                // close and a fresh open.
                kafkaPartitions = piList.toArray(new PartitionInfo[0]);
            } catch (TimeoutException | InterruptException e) {
                throw new IpcException("Cannot determine Kafka partitions for topic: " + topic, e);
            } finally {
                // kafkaPartitions is always null on entry here, because init and close reset it
                // and this point is reached only while the producer was null. Any exit without a
                // partition list therefore closes and drops the producer, including the empty-list
                // IpcException and other runtime exceptions.
                if (kafkaPartitions == null) {
                    // drop the producer so that the next open() tries again
                    try { kafkaProducer.close(); } catch (KafkaException ke) { }
                    kafkaProducer = null;
                }
            }

            // A fresh open may see a different partition list, so routes and the cursor start
            // over.
            nextKafkaPartitionIdx = 0;
            routingMap.clear();
        } // synchronized block
    }

    /**
     * Shutdown the sender; after this, it is a violation to call any
     * of the other public methods
     */
    @Override
    public void close() {
        // flush blocks until every buffered record has been sent or has failed. Only then is the
        // producer closed.
        synchronized (requestLock) {
            // Already closed?
            if (kafkaProducer == null) {
                return;
            }

            // Flush outstanding records to Kafka
            kafkaProducer.flush();

            // Close Kafka producer
            try { kafkaProducer.close(); } catch (KafkaException ke) { }

            // Reset the connection settings
            kafkaProducer = null;
            // Open routes are discarded. Callers must call openRoute again after the next open.
            kafkaPartitions = null;
            nextKafkaPartitionIdx = 0;
            routingMap.clear();
        } // synchronized block
    }

    /** Flush the IPC sender output */
    @Override
    public void flush() {
        synchronized (requestLock) {
            // Already closed?
            if (kafkaProducer == null) {
                throw new IllegalStateException("IPC sender closed");
            }

            // Flush outstanding records to Kafka
            kafkaProducer.flush();
        } // synchronized block
    }

    /**
     * Setup a route named by "msgRoutingTag"; routes are assigned
     * to the Kafka partitions in round-robin order
     *
     * @param msgRoutingTag Message routing tag, associated
     *                      with a Kafka partition
     */
    @Override
    public void openRoute(String msgRoutingTag) {
        synchronized (requestLock) {
            if (kafkaProducer == null) {
                throw new IllegalStateException("IPC sender closed");
            }
            // A null or empty tag is ignored here, and route treats such a tag as unrouted,
            // sending to the first partition.
            if (msgRoutingTag == null || msgRoutingTag.isEmpty()) {
                return;
            }

            PartitionInfo pi = routingMap.get(msgRoutingTag);
            if (pi == null) {
                // Tags take partitions in round-robin order. With three partitions, tags A, B, C
                // and D go to partitions 0, 1, 2 and 0. Reopening a tag that is already open keeps
                // its partition and does not move the cursor.
                pi = kafkaPartitions[nextKafkaPartitionIdx];
                ++nextKafkaPartitionIdx;
                if (nextKafkaPartitionIdx >= kafkaPartitions.length) {
                    nextKafkaPartitionIdx = 0;
                }

                routingMap.put(msgRoutingTag, pi);
            }
        } // synchronized block
    }

    /**
     * Close the route named by "msgRoutingTag"
     *
     * @param msgRoutingTag Message routing tag, associated
     *                      with a Kafka partition
     */
    @Override
    public void closeRoute(String msgRoutingTag) {
        synchronized (requestLock) {
            if (kafkaProducer == null) {
                throw new IllegalStateException("IPC sender closed");
            }
            if (msgRoutingTag == null || msgRoutingTag.isEmpty()) {
                return;
            }

            // Closing a route does not rewind the cursor, so reopening the same tag may bind it to
            // a different partition.
            routingMap.remove(msgRoutingTag);
        } // synchronized block
    }

    /**
     * Send the IPC message to a consumer
     *
     * @param msg IPC message
     * @param msgSourceTag Event source may be optionally tagged
     *                     to enable event routing
     * @param msgRoutingTag Message routing tag, associated
     *                      with a Kafka partition
     * @return IPC message metadata
     */
    @Override
    public Future<IpcMessageMetadata> route(
        IpcMessage msg,
        String msgSourceTag,
        String msgRoutingTag
    ) {
        synchronized (requestLock) {
            // Already closed?
            if (kafkaProducer == null) {
                throw new IllegalStateException("IPC sender closed");
            }

            PartitionInfo pi = null;

            // A non-empty routing tag must have been opened with openRoute first.
            if (msgRoutingTag != null && !msgRoutingTag.isEmpty()) {
                pi = routingMap.get(msgRoutingTag);
                if (pi == null) {
                    throw new IllegalStateException("Route closed: " + msgRoutingTag);
                }
            } else {
                // Unrouted messages all go to the first partition of the snapshot, not through
                // Kafka's partitioner.
                pi = kafkaPartitions[0];
            }

            // Send the IPC message to the topic
            ProducerRecord<String, IpcMessage> kafkaRecord =
                new ProducerRecord<String, IpcMessage>(
                    topic,
                    pi.partition(),
                    msgSourceTag,
                    msg);

            // The partition is set explicitly, so the source tag, sent as the record key, does not
            // affect placement. send may block up to max.block.ms while holding the lock. Delivery
            // errors surface through the returned future.
            Future<RecordMetadata> kafkaFuture = kafkaProducer.send(kafkaRecord);
            return new KafkaIpcMessageMetadataFuture(kafkaFuture);
        } // synchronized block
    }

    /**
     * Send the IPC message to a consumer
     *
     * @param msg IPC message
     * @param msgRoutingTag Message routing tag, associated
     *                      with a Kafka partition
     * @return IPC message metadata
     */
    @Override
    public Future<IpcMessageMetadata> route(IpcMessage msg, String msgRoutingTag) {
        synchronized (requestLock) {
            // Java monitors are reentrant, so taking requestLock again inside route on the same
            // thread does not deadlock.
            return route(msg, msgSourceTag, msgRoutingTag);
        } // synchronized block
    }

    /**
     * Send the IPC message to a consumer
     *
     * @param msg IPC message
     * @param msgSourceTag Event source may be optionally tagged
     *                     to enable event routing
     * @return IPC message metadata
     */
    @Override
    public Future<IpcMessageMetadata> send(IpcMessage msg, String msgSourceTag) {
        synchronized (requestLock) {
            // A null routing tag sends to the first partition.
            return route(msg, msgSourceTag, null);
        } // synchronized block
    }

    /**
     * Send the IPC message to a consumer
     *
     * @param msg IPC message
     * @return IPC message metadata
     */
    @Override
    public Future<IpcMessageMetadata> send(IpcMessage msg) {
        synchronized (requestLock) {
            return route(msg, msgSourceTag, null);
        } // synchronized block
    }

}
