/*
 * Receives packets on a bound datagram channel and passes each one to the listeners registered for
 * its recorder id. start binds the channel and runs a single background task that blocks in
 * receive and then dispatches the whole batch under a lock. stop cancels that task with
 * interruption, waits up to one second, and closes the channel. Listener registration and dispatch
 * share the same lock, so listeners can be added or removed while packets are flowing.
 */
package com.dorlatro.stream.spp;

import java.io.IOException;
import java.net.InetSocketAddress;
import java.nio.channels.ClosedByInterruptException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;
import java.util.concurrent.TimeUnit;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class SppPacketReceiver {

   private static Logger logger = LoggerFactory.getLogger(SppPacketReceiver.class);

   private SppDatagramChannel sdc;

   private InetSocketAddress localAddress;

   /**
    * Maps a recorder id to its listeners with no duplicates; a key is removed once its list
    * becomes empty.
    */
   private Map<Integer, List<SppPacketListener>> listenersMap;

   private ExecutorService streamingService;
   private Future<?> streamingTaskFuture;

   /**
    * Runs until receive throws. ClosedByInterruptException is treated as shutdown, while any other
    * IOException is logged and also ends the loop, after which no packets are delivered until the
    * receiver is restarted.
    */
   private class StreamingTask implements Runnable {

      @Override
      public void run() {
         List<SppPacket> spList;

         for (;;) {
            spList = null;
            try {
               spList = sdc.receive();
            } catch (ClosedByInterruptException e) {
               // We are shutting down
               return;
            } catch (IOException e) {
               logger.error("Unexpected", e);
               return;
            }

            if (spList == null) {
               ;
            } else {
               // Listeners run while the lock is held, so a thread calling addListener or
               // removeListener waits until the current batch has been delivered.
               synchronized (requestLock) {
                  if (listenersMap.isEmpty()) {
                  } else {
                     for (SppPacket sp : spList) {
                        int recorderId = sp.getRecorderId();
                        List<SppPacketListener> listenersList = listenersMap.get(recorderId);
                        if (listenersList == null) {
                        } else {
                           for (SppPacketListener spl : listenersList) {
                              // Each listener call is guarded on its own, so one throwing listener
                              // neither skips the others nor ends the receive loop.
                              try {
                                 spl.handleSppPacket(sp);
                              } catch (Throwable t) {
                                 logger.error("Unexpected", t);
                              }
                           }
                        }
                     }
                  }
               }
            }
         }
      }
   }

   private Object requestLock;

   public SppPacketReceiver(InetSocketAddress localAddress) {
      this.sdc = null;

      this.localAddress = localAddress;

      this.listenersMap = new HashMap<Integer, List<SppPacketListener>>();

      this.streamingService = null;
      this.streamingTaskFuture = null;

      this.requestLock = new Object();
   }

   /**
    * Calls stop when the object is finalized, as a fallback in case stop was never called
    * explicitly.
    */
   @Override
   protected void finalize() throws Throwable {
      try {
         stop();
      } finally {
         super.finalize();
      }
   }

   public void start() throws IOException {
      // Refuses to start while the channel is still open. If bind fails, the new channel is
      // dropped so that start can be tried again.
      if ((sdc != null) && (sdc.isOpen()))
         throw new IllegalStateException("Stream packet receiver is active");

      sdc = new SppDatagramChannel();
      try {
         sdc.bind(localAddress);
      } catch (IOException e) {
         sdc = null;
         throw e;
      }

      // One worker thread means a single receive loop, and batches are delivered in the order they
      // were received.
      streamingService = Executors.newFixedThreadPool(1);

      streamingTaskFuture = streamingService.submit(new StreamingTask());

      if (logger.isDebugEnabled())
         logger.debug("Stream packet receiver started on: " + sdc.getLocalAddress().toString());
   }

   public void stop() {
      // Does nothing if the receiver was never started or the channel is already closed, apart
      // from clearing the reference.
      if ((sdc == null) || (!sdc.isOpen())) {
         sdc = null;
         return;
      }

      if (logger.isDebugEnabled())
         logger.debug("Stream packet receiver on: " + sdc.getLocalAddress().toString() + " stopping");

      // Cancelling with interruption interrupts the worker thread, which the task sees as
      // ClosedByInterruptException and treats as shutdown.
      streamingTaskFuture.cancel(true);
      streamingService.shutdown();

      try {
         // Gives the task one second to finish, then forces the executor down.
         if (!streamingService.awaitTermination(1, TimeUnit.SECONDS))
            streamingService.shutdownNow();
      } catch (InterruptedException e) {
         streamingService.shutdownNow();
      }

      try {
         // Errors on close are ignored, because the receiver is being torn down anyway.
         sdc.close();
      } catch (IOException e) {
      }
      sdc = null;

      streamingTaskFuture = null;
      streamingService = null;
   }

   public void addListener(int recorderId, SppPacketListener listener) {
      synchronized (requestLock) {
         List<SppPacketListener> listenersList = listenersMap.get(recorderId);
         if (listenersList == null) {
            listenersList = new ArrayList<SppPacketListener>();
            listenersMap.put(recorderId, listenersList);
         }

         // Uses equals to skip a listener already registered for this recorder, so each listener
         // gets each packet once.
         if (!listenersList.contains(listener)) {
            listenersList.add(listener);
         }
      }
   }

   public void removeListener(int recorderId, SppPacketListener listener) {
      synchronized (requestLock) {
         List<SppPacketListener> listenersList = listenersMap.get(recorderId);
         if (listenersList == null)
            return;

         listenersList.remove(listener);

         // Drops the empty list so the map does not keep keys with no listeners, and dispatch
         // finds nothing for that recorder.
         if (listenersList.size() <= 0) {
            listenersMap.remove(recorderId);
         }
      }
   }
}
