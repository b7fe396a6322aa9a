package com.dorlatro.ipc.broker.kafka;

import com.dorlatro.ipc.IpcException;
import com.dorlatro.ipc.IpcMessage;
import com.dorlatro.ipc.IpcMessageReceiver;

import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Iterator;
import java.util.List;
import java.util.Properties;

import org.apache.kafka.clients.consumer.ConsumerRecord;
import org.apache.kafka.clients.consumer.ConsumerRecords;
import org.apache.kafka.clients.consumer.KafkaConsumer;
import org.apache.kafka.common.KafkaException;
import org.apache.kafka.common.serialization.StringDeserializer;

/**
 * Implements inter-process communications (asynchronous execution)
 * via the Kafka pub/sub messaging system
 *
 * @see IpcMessageReceiver
 * @see IpcMessage
 * @see com.dorlatro.ipc.IpcMessageSender
 */
public class KafkaIpcMessageReceiver implements IpcMessageReceiver {
    /**
     * requestLock guards kafkaConsumer. A Kafka consumer must not be used from several threads at
     * once, so open, close and poll all run under this one lock.
     */
    private Properties kafkaProperties;
    private KafkaConsumer<String, IpcMessage> kafkaConsumer;
    private String topic;
    private Object requestLock;

    /**
     * Create default Kafka client and server settings
     *
     * @param kafkaIp Kafka broker IP address
     * @param kafkaPort Kafka broker port
     * @param clientId Each client should have a unique id
     * @param groupId Group id
     * @return Kafka Consumer settings
     */
    private Properties getDefaultProperties(
        String kafkaIp,
        int kafkaPort,
        String clientId,
        String groupId
    ) {
        // Offsets are auto-committed every 2000 ms for records returned by poll. A record that was
        // polled but not yet handled when the process stops may count as consumed.
        Properties properties = new Properties();

        /* Address of the Kafka broker */
        properties.put("bootstrap.servers", kafkaIp + ":" + kafkaPort);

        // Setting clientId is good practice, even though it is not mandatory
        properties.put("client.id", clientId);

        /**
         * Users can create logical consumers, or groups, and control
         * which consumers belong to each group; this is typically
         * implemented when offsets are stored in Kafka or Zookeeper
         */
        properties.put("group.id", groupId);

        /**
         * A list of class names or class types, implementing
         * the "PartitionAssignor" interface. These classes
         * are used by the consumer group leader to assign
         * partitions to consumer group followers
         */
        properties.put(
            "partition.assignment.strategy",
            "org.apache.kafka.clients.consumer.RoundRobinAssignor"
        );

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
         * If true, periodically commit to Kafka
         * the offsets of messages already fetched by the consumer
         */
        properties.put("enable.auto.commit", "true");

        /**
         * Offsets that refer to the current location in the topic
         * are managed by the Kafka server, this interval determines
         * how frequently the current offset is committed to the broker
         * by each consumer
         */
        properties.put("auto.commit.interval.ms", "2000");

        /**
         * Automatically close idle connections; do not set
         * it lower than TCP timeouts which depend on the
         * network environment
         */
        properties.put("connections.max.idle.ms", "30000");

        return properties;
    }

    /**
     * Initialize this class instance
     *
     * @param kafkaProperties Kafka Consumer settings
     * @param topic Kafka broker topic
     */
    private void init(Properties kafkaProperties, String topic) {
        this.kafkaProperties = kafkaProperties;
        this.kafkaConsumer = null;
        this.topic = topic;
        // The lock object is created once and never replaced, so every synchronized block in this
        // instance shares one monitor.
        this.requestLock = new Object();
    }

    /**
     * Initialize this class instance with default settings
     *
     * @param kafkaIp Kafka broker IP address
     * @param kafkaPort Kafka broker port
     * @param clientId Each client should have a unique id
     * @param groupId Group id
     * @param topic Kafka broker topic
     */
    public KafkaIpcMessageReceiver(
        String kafkaIp,
        int kafkaPort,
        String clientId,
        String groupId,
        String topic
    ) {
        Properties properties = getDefaultProperties(
            kafkaIp,
            kafkaPort,
            clientId,
            groupId
        );

        init(properties, topic);
    }

    /**
     * Initialize this class instance with specified settings
     *
     * @param kafkaProperties Kafka Consumer settings
     * @param topic Kafka broker topic
     */
    public KafkaIpcMessageReceiver(Properties kafkaProperties, String topic) {
        init(kafkaProperties, topic);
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
     * consumer
     */
    @Override
    public void open() throws IpcException {

        // Calling open again while open does nothing. A failed create leaves kafkaConsumer null,
        // so open can be retried.
        synchronized (requestLock) {
            // Already opened?
            if (kafkaConsumer != null) {
                return;
            }

            // Create Kafka consumer
            try {
                // Record keys decode as strings. Values are decoded by KafkaIpcMessageDeserializer
                // into IpcMessage.
                kafkaConsumer = new KafkaConsumer<String, IpcMessage>(
                    kafkaProperties,
                    new StringDeserializer(),
                    new KafkaIpcMessageDeserializer());
            } catch (Exception e) {
                throw new IpcException("Cannot create a Kafka consumer", e);
            }

            // Partitions are assigned to this group member during later poll calls, not here.
            kafkaConsumer.subscribe(Arrays.asList(topic));
        } // synchronized block
    }

    /** Close this IPC message receiver */
    @Override
    public void close() {
        synchronized (requestLock) {
            // Already closed?
            if (kafkaConsumer == null) {
                return;
            }

            // close exceptions are swallowed so that kafkaConsumer is always reset. A later open
            // then builds a new consumer.
            kafkaConsumer.unsubscribe();

            // Close Kafka consumer
            try { kafkaConsumer.close(); } catch (KafkaException ke) { }

            // Reset settings
            kafkaConsumer = null;
        } // synchronized block
    }

    /**
     * Poll Kafka for IPC messages
     *
     * @param timeout Timeout in milliseconds for Kafka to return
     *                a result set
     * @return Zero or more IPC messages
     */
    @Override
    public List<IpcMessage> poll(long timeout) {
        // The lock is held for up to the whole poll timeout, so a concurrent close or open waits
        // that long.
        synchronized (requestLock) {
            // Already closed?
            List<IpcMessage> ipcMsgList = new ArrayList<IpcMessage>();
            if (kafkaConsumer == null) {
                // A closed receiver returns an empty list instead of throwing.
                return ipcMsgList;
            }

            // Poll the Kafka broker for available records
            ConsumerRecords<String, IpcMessage> consumerRecords =
                kafkaConsumer.poll(Duration.ofMillis(timeout));
            if (!consumerRecords.isEmpty()) {
                // Collect the IPC message of every record
                Iterator<ConsumerRecord<String, IpcMessage>> itr = consumerRecords.iterator();
                while (itr.hasNext()) {
                    ConsumerRecord<String, IpcMessage> cr = itr.next();
                    ipcMsgList.add(cr.value());
                } // while
            } // if

            return ipcMsgList;
        } // synchronized block
    }

}
