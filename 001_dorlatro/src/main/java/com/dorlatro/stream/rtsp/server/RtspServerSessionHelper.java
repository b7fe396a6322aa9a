/*
 * Handles the outbound side of one server-side RTSP session. It traces and sends requests,
 * responses and interleaved channel data through a server transaction, and it creates and disposes
 * UDP or TCP data senders whose local addresses come from an allocator. It also hands out outgoing
 * sequence numbers and checks incoming ones. The transaction, listener and allocator are set after
 * construction, and most calls throw IllegalStateException until the ones they need are present.
 * Apart from the trailing headers, all this state is read and written under one lock, so the
 * traced order of messages matches the order they were handed to the transaction.
 */
package com.dorlatro.stream.rtsp.server;

import com.dorlatro.stream.rtsp.RtspSeqNoGenerator;
import com.dorlatro.stream.rtsp.RtspSeqNoValidator;
import com.dorlatro.stream.rtsp.RtspStack;
import com.dorlatro.stream.rtsp.RtspTracer;
import com.dorlatro.stream.rtsp.nio.RtspByteDataSender;
import com.dorlatro.stream.rtsp.nio.RtspDataSocketAddressAllocator;
import com.dorlatro.stream.rtsp.nio.RtspDataTcpSocket;
import com.dorlatro.stream.rtsp.nio.RtspDataUdpSocket;
import com.dorlatro.stream.rtsp.nio.RtspDatagramDataSender;
import com.dorlatro.stream.rtsp.nio.RtspExceptionListener;
import com.dorlatro.stream.rtsp.nio.RtspInterleavedDataSender;
import com.dorlatro.stream.rtsp.nio.RtspListener;
import com.dorlatro.stream.rtsp.nio.RtspServerTransaction;
import com.dorlatro.stream.rtsp.nio.SendAndNotifyListener;
import com.dorlatro.util.LogUtility;

import io.netty.handler.codec.http.FullHttpRequest;
import io.netty.handler.codec.http.FullHttpResponse;
import io.netty.handler.codec.http.HttpHeaders;

import java.io.IOException;
import java.net.InetSocketAddress;
import java.util.UUID;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class RtspServerSessionHelper {

   private static Logger logger = LoggerFactory.getLogger(RtspServerSessionHelper.class);

   private RtspStack rtspStack;
   private RtspTracer rtspTracer;

   private HttpHeaders trailingHeaders;

   private RtspListener rtspListener;
   private RtspServerTransaction rtspServerTransaction;

   private RtspDataSocketAddressAllocator rtspDataSocketAddressAllocator;

   private RtspSeqNoGenerator rtspSeqNoGenerator;
   private RtspSeqNoValidator rtspSeqNoValidator;

   /**
    * Guards the transaction, listener, allocator and sequence objects, and serializes tracer calls
    * so that trace output from different threads does not interleave.
    */
   private Object requestLock;

   public RtspServerSessionHelper(RtspStack rtspStack) {
      // Takes the tracer from the stack itself, so a null stack fails here with a
      // NullPointerException before the other constructor's argument check runs.
      this(rtspStack, rtspStack.getRtspTracer());
   }

   public RtspServerSessionHelper(RtspStack rtspStack, RtspTracer rtspTracer) {
      if (rtspStack == null)
         throw new IllegalArgumentException("Specify an RTSP stack");
      if (rtspTracer == null)
         throw new IllegalArgumentException("Specify an RTSP message tracer");

      this.rtspStack = rtspStack;
      this.rtspTracer = rtspTracer;

      this.trailingHeaders = null;

      this.rtspListener = null;
      this.rtspServerTransaction = null;

      this.rtspDataSocketAddressAllocator = null;

      this.rtspSeqNoGenerator = null;
      this.rtspSeqNoValidator = null;

      this.requestLock = new Object();
   }

   public void traceMessage(FullHttpRequest httpRequest) {
      synchronized (requestLock) {
         rtspTracer.traceMessage(httpRequest);
      }
   }

   public void traceMessage(FullHttpResponse httpResponse) {
      synchronized (requestLock) {
         rtspTracer.traceMessage(httpResponse);
      }
   }

   /**
    * Builds a new random UUID on every call rather than storing one, so callers must keep the
    * value if they need the same id again.
    */
   public String getSessionId() {
      return UUID.randomUUID().toString();
   }

   /**
    * The trailing headers are a plain field outside the lock, unlike the rest of the session
    * state.
    */
   public HttpHeaders getTrailingHeaders() {
      return this.trailingHeaders;
   }

   public void setTrailingHeaders(HttpHeaders trailingHeaders) {
      this.trailingHeaders = trailingHeaders;
   }

   public void setListener(RtspListener rtspListener) {
      synchronized (requestLock) {
         this.rtspListener = rtspListener;
      }
   }

   public void setServerTransaction(RtspServerTransaction rtspServerTransaction) {
      synchronized (requestLock) {
         this.rtspServerTransaction = rtspServerTransaction;
      }
   }

   public InetSocketAddress getRemoteAddress() {
      synchronized (requestLock) {
         if (this.rtspServerTransaction == null)
            throw new IllegalStateException();

         return this.rtspServerTransaction.getRemoteAddress();
      }
   }

   /**
    * Needs both a transaction and a listener, because the send outcome is routed to the session
    * listener through a SendAndNotifyListener. The message is traced before it is handed to the
    * transaction.
    */
   public void send(FullHttpRequest httpRequest) {
      synchronized (requestLock) {
         if ((this.rtspServerTransaction == null) || (this.rtspListener == null))
            throw new IllegalStateException();

         rtspTracer.traceMessage(httpRequest);
         this.rtspServerTransaction.send(httpRequest, new SendAndNotifyListener(this.rtspListener));
      }
   }

   /**
    * Only the transaction is required here, since outcomes go to the given exception listener
    * along with userData instead of the session listener.
    */
   public void send(FullHttpRequest httpRequest, RtspExceptionListener exListener, Object userData) {
      synchronized (requestLock) {
         if (this.rtspServerTransaction == null)
            throw new IllegalStateException();

         rtspTracer.traceMessage(httpRequest);
         this.rtspServerTransaction.send(httpRequest, new SendAndNotifyListener(exListener, userData));
      }
   }

   public void send(FullHttpResponse httpResponse) {
      synchronized (requestLock) {
         if ((this.rtspServerTransaction == null) || (this.rtspListener == null))
            throw new IllegalStateException();

         rtspTracer.traceMessage(httpResponse);
         this.rtspServerTransaction.send(httpResponse, new SendAndNotifyListener(this.rtspListener));
      }
   }

   public void send(FullHttpResponse httpResponse, RtspExceptionListener exListener, Object userData) {
      synchronized (requestLock) {
         if (this.rtspServerTransaction == null)
            throw new IllegalStateException();

         rtspTracer.traceMessage(httpResponse);
         this.rtspServerTransaction.send(httpResponse, new SendAndNotifyListener(exListener, userData));
      }
   }

   /**
    * Interleaved data is not traced. The & 0xFF turns the signed byte into a channel number from 0
    * to 255; for example, byte -1 becomes 255 rather than -1. The session listener is not checked
    * here, so it is wrapped even if it was never set.
    */
   public void send(byte chId, byte[] content) {
      synchronized (requestLock) {
         if (this.rtspServerTransaction == null)
            throw new IllegalStateException();

         this.rtspServerTransaction.send(chId & 0xFF, content, new SendAndNotifyListener(this.rtspListener));
      }
   }

   public void send(byte chId, byte[] content, RtspExceptionListener exListener, Object userData) {
      synchronized (requestLock) {
         if (this.rtspServerTransaction == null)
            throw new IllegalStateException();

         this.rtspServerTransaction.send(chId & 0xFF, content, new SendAndNotifyListener(exListener, userData));
      }
   }

   public void setDataSocketAddressAllocator(RtspDataSocketAddressAllocator socketAddressAllocator) {
      synchronized (requestLock) {
         this.rtspDataSocketAddressAllocator = socketAddressAllocator;
      }
   }

   /**
    * Wraps the current transaction, so data goes over the RTSP connection on the given channel;
    * nothing is allocated and nothing needs disposing later.
    */
   public RtspInterleavedDataSender createInterleavedDataSender(byte channelId) {
      synchronized (requestLock) {
         if (this.rtspServerTransaction == null)
            throw new IllegalStateException();

         RtspInterleavedDataSender interleavedDataSender = new RtspInterleavedDataSender(this.rtspServerTransaction,
               channelId);

         return interleavedDataSender;
      }
   }

   /**
    * Needs both a transaction and an allocator. A null address from the allocator means no UDP
    * port is free, and this is reported as an IOException.
    */
   public RtspDatagramDataSender createDatagramDataSender(int remotePort) throws IOException {
      synchronized (requestLock) {
         if (this.rtspServerTransaction == null)
            throw new IllegalStateException();
         if (this.rtspDataSocketAddressAllocator == null)
            throw new IllegalStateException();

         InetSocketAddress localAddress = this.rtspDataSocketAddressAllocator.acquireUdpAddress();
         if (localAddress == null)
            throw new IOException("Cannot get an RTP port");

         if (logger.isDebugEnabled())
            LogUtility.debug(logger, localAddress.toString(), "Acquired RTSP UDP data socket");

         InetSocketAddress remoteAddress = new InetSocketAddress(this.rtspServerTransaction.getRemoteAddress()
               .getAddress(), remotePort);

         try {
            RtspDataUdpSocket dataSocket = this.rtspStack.createDataUdpSocket(localAddress, remoteAddress);
            return new RtspDatagramDataSender(remoteAddress, dataSocket);
         } catch (IOException e) {
            LogUtility.error(logger, localAddress.toString(),
                  "Cannot create RTSP UDP data sender to " + remoteAddress.toString(), e);

            // Returns the acquired port before rethrowing, so a failed socket creation does not
            // hold a port in the allocator.
            this.rtspDataSocketAddressAllocator.releaseUdpAddress(localAddress);
            throw e;
         }
      }
   }

   /**
    * Follows the same steps as the UDP variant but uses TCP addresses. Both the acquire and the
    * release go to the allocator's TCP methods.
    */
   public RtspByteDataSender createByteDataSender(int remotePort) throws IOException {
      synchronized (requestLock) {
         if (this.rtspServerTransaction == null)
            throw new IllegalStateException();
         if (this.rtspDataSocketAddressAllocator == null)
            throw new IllegalStateException();

         InetSocketAddress localAddress = this.rtspDataSocketAddressAllocator.acquireTcpAddress();
         if (localAddress == null)
            throw new IOException("Cannot get an RTP port");

         if (logger.isDebugEnabled())
            LogUtility.debug(logger, localAddress.toString(), "Acquired RTSP TCP data socket");

         InetSocketAddress remoteAddress = new InetSocketAddress(this.rtspServerTransaction.getRemoteAddress()
               .getAddress(), remotePort);

         try {
            RtspDataTcpSocket dataSocket = this.rtspStack.createDataTcpSocket(localAddress, remoteAddress, true);
            return new RtspByteDataSender(dataSocket);
         } catch (IOException e) {
            LogUtility.error(logger, localAddress.toString(),
                  "Cannot create RTSP TCP data sender to " + remoteAddress.toString(), e);

            // Releases the TCP address on failure so that it can be handed out again.
            this.rtspDataSocketAddressAllocator.releaseTcpAddress(localAddress);
            throw e;
         }
      }
   }

   /**
    * Reads the local address before closing the socket. If the allocator has since been set to
    * null, the socket is still closed but the port is not returned to any pool.
    */
   public void disposeDataSender(RtspDatagramDataSender dataSender) {
      synchronized (requestLock) {
         InetSocketAddress localAddress = dataSender.getLocalAddress();

         dataSender.getDataSocket().close();

         if (this.rtspDataSocketAddressAllocator != null) {
            this.rtspDataSocketAddressAllocator.releaseUdpAddress(localAddress);

            if (logger.isDebugEnabled())
               LogUtility.debug(logger, localAddress.toString(), "Released RTSP UDP data socket");
         }
      }
   }

   /**
    * Mirrors the UDP disposal for TCP senders and uses releaseTcpAddress to match
    * acquireTcpAddress.
    */
   public void disposeDataSender(RtspByteDataSender dataSender) {
      synchronized (requestLock) {
         InetSocketAddress localAddress = dataSender.getLocalAddress();

         dataSender.getDataSocket().close();

         if (this.rtspDataSocketAddressAllocator != null) {
            this.rtspDataSocketAddressAllocator.releaseTcpAddress(localAddress);

            if (logger.isDebugEnabled())
               LogUtility.debug(logger, localAddress.toString(), "Released RTSP TCP data socket");
         }
      }
   }

   /**
    * Creates the generator on first use. getSeqNo shares this instance, so both methods read and
    * advance a single counter.
    */
   public long getNextSeqNo() {
      synchronized (requestLock) {
         if (this.rtspSeqNoGenerator == null)
            this.rtspSeqNoGenerator = new RtspSeqNoGenerator();

         return this.rtspSeqNoGenerator.getNextSeqNo();
      }
   }

   public long getSeqNo() {
      synchronized (requestLock) {
         if (this.rtspSeqNoGenerator == null)
            this.rtspSeqNoGenerator = new RtspSeqNoGenerator();

         return this.rtspSeqNoGenerator.getSeqNo();
      }
   }

   /**
    * Creates the validator lazily. setLastSeqNo, isNextSeqNo and getSeqNoGap all use this one
    * validator, which is separate from the generator, so numbers checked on incoming messages
    * never affect the numbers handed out for outgoing ones.
    */
   public void setLastSeqNo(long seqNo) {
      synchronized (requestLock) {
         if (this.rtspSeqNoValidator == null)
            this.rtspSeqNoValidator = new RtspSeqNoValidator();

         this.rtspSeqNoValidator.setLastSeqNo(seqNo);
      }
   }

   public boolean isNextSeqNo(long nextSeqNo) {
      synchronized (requestLock) {
         if (this.rtspSeqNoValidator == null)
            this.rtspSeqNoValidator = new RtspSeqNoValidator();

         return this.rtspSeqNoValidator.isNextSeqNo(nextSeqNo);
      }
   }

   public long getSeqNoGap(long nextSeqNo) {
      synchronized (requestLock) {
         if (this.rtspSeqNoValidator == null)
            this.rtspSeqNoValidator = new RtspSeqNoValidator();

         return this.rtspSeqNoValidator.getSeqNoGap(nextSeqNo);
      }
   }
}
