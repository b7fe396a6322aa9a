package com.dorlatro.ipc.broker.kafka;

import com.dorlatro.ipc.IpcMessageMetadata;

import java.util.concurrent.ExecutionException;
import java.util.concurrent.Future;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.TimeoutException;

import org.apache.kafka.clients.producer.RecordMetadata;

/**
 * The future delivery details of an IPC message sent to Kafka, backed by the producer's record future.
 *
 */
public class KafkaIpcMessageMetadataFuture implements Future<IpcMessageMetadata> {

    private Future<RecordMetadata> kafkaFuture;

    public KafkaIpcMessageMetadataFuture(Future<RecordMetadata> kafkaFuture) {
        this.kafkaFuture = kafkaFuture;
    }

    private static IpcMessageMetadata toIpcMessageMetadata(RecordMetadata rm) {
        return new IpcMessageMetadata(rm.topic(), rm.partition(), rm.offset());
    }

    @Override
    public boolean cancel(boolean mayInterruptIfRunning) {
        return kafkaFuture.cancel(mayInterruptIfRunning);
    }

    @Override
    public boolean isCancelled() {
        return kafkaFuture.isCancelled();
    }

    @Override
    public boolean isDone() {
        return kafkaFuture.isDone();
    }

    @Override
    public IpcMessageMetadata get() throws InterruptedException, ExecutionException {
        return toIpcMessageMetadata(kafkaFuture.get());
    }

    @Override
    public IpcMessageMetadata get(long timeout, TimeUnit unit) throws InterruptedException, ExecutionException, TimeoutException {
        return toIpcMessageMetadata(kafkaFuture.get(timeout, unit));
    }
}
