package com.dorlatro.stream.rtsp.client;

import com.dorlatro.stream.rtsp.RtspSeqNoGenerator;
import com.dorlatro.stream.rtsp.RtspSeqNoValidator;
import com.dorlatro.stream.rtsp.RtspStack;
import com.dorlatro.stream.rtsp.RtspTracer;
import com.dorlatro.stream.rtsp.nio.RtspClientTransaction;
import com.dorlatro.stream.rtsp.nio.RtspExceptionListener;
import com.dorlatro.stream.rtsp.nio.RtspListener;
import com.dorlatro.stream.rtsp.nio.SendAndNotifyListener;

import io.netty.handler.codec.http.FullHttpRequest;
import io.netty.handler.codec.http.FullHttpResponse;
import io.netty.handler.codec.http.HttpHeaders;

import java.net.InetSocketAddress;
import java.util.UUID;
import java.util.concurrent.RejectedExecutionException;
import java.util.concurrent.ScheduledFuture;
import java.util.concurrent.TimeUnit;

/*
 * The utility class for each RTSP client session.
 * This is what the RTSP session calls to read RTSP state.
 */
public class RtspClientSessionHelper {

  private RtspStack rtspStack;
  private RtspTracer rtspTracer;
  private HttpHeaders trailingHeaders;
  private RtspListener rtspListener;
  private RtspClientTransaction rtspClientTransaction;
  private RtspSeqNoGenerator rtspSeqNoGenerator;
  private RtspSeqNoValidator rtspSeqNoValidator;
  /**
   * Guards all mutable fields. The scheduling methods hold it only while handing the task to the
   * stack.
   */
  private Object requestLock;

  /*
   * The constructor.
   *
   * - rtspStack is the stack that the RTSP client is running on.
   */
  public RtspClientSessionHelper(RtspStack rtspStack) {
    this(rtspStack, rtspStack.getRtspTracer());
  }

  /*
   * The constructor.
   *
   * - rtspStack is the stack that the RTSP client is running on.
   * - rtspTracer is the tracer that the RTSP client is using.
   */
  public RtspClientSessionHelper(RtspStack rtspStack, RtspTracer rtspTracer) {
    if (rtspStack == null) {
      throw(new IllegalArgumentException("Specify an RTSP stack"));
    }

    if (rtspTracer == null) {
      throw(new IllegalArgumentException("Specify an RTSP message tracer"));
    }

    this.rtspStack = rtspStack;
    this.rtspTracer = rtspTracer;
    trailingHeaders = null;
    rtspListener = null;
    rtspClientTransaction = null;
    rtspSeqNoGenerator = null;
    rtspSeqNoValidator = null;

    requestLock = new Object();
  }

  /*
   * Trace the request to the RTSP tracer.
   */
  public void traceMessage(FullHttpRequest httpRequest) {
    synchronized(requestLock) {
      rtspTracer.traceMessage(httpRequest);
    }
  }

  /*
   * Trace the response to the RTSP tracer.
   */
  public void traceMessage(FullHttpResponse httpResponse) {
    synchronized(requestLock) {
      rtspTracer.traceMessage(httpResponse);
    }
  }

  /*
   * Get a new session id.
   *
   * Call this method to get a unique session id.
   */
  public String getSessionId() {
    synchronized(requestLock) {
      // A fresh random id on every call. Nothing is stored, so callers must keep the id they get.
      return(UUID.randomUUID().toString());
    }
  }

  /*
   * Get the trailing headers that are set for the RTSP client.
   */
  public HttpHeaders getTrailingHeaders() {
    synchronized(requestLock) {
      return(trailingHeaders);
    }
  }

  /*
   * Set the trailing headers that are set for the RTSP client.
   */
  public void setTrailingHeaders(HttpHeaders trailingHeaders) {
    synchronized(requestLock) {
      this.trailingHeaders = trailingHeaders;
    }
  }

  /*
   * Set the session listener for this session.
   */
  public void setListener(RtspListener rtspListener) {
    synchronized(requestLock) {
      this.rtspListener = rtspListener;
    }
  }

  /*
   * Set the RTSP client transaction for this session.
   */
  public void setClientTransaction(
      RtspClientTransaction rtspClientTransaction) {
    synchronized(requestLock) {
      this.rtspClientTransaction = rtspClientTransaction;
    }
  }

  /*
   * Returns the address of the remote RTSP server.
   */
  public InetSocketAddress getRemoteAddress() {
    synchronized(requestLock) {
      // Throws until a transaction is set, and again after a disconnect clears it.
      if (rtspClientTransaction == null) {
        throw(new IllegalStateException());
      }

      return(rtspClientTransaction.getRemoteAddress());
    }
  }

  /*
   * Sends the specified RTSP request to the server.
   */
  public void send(FullHttpRequest httpRequest) {
    synchronized(requestLock) {
      // This form needs both a transaction and a listener, since send results are reported to the
      // listener.
      if ((rtspClientTransaction == null) || (rtspListener == null)) {
        throw(new IllegalStateException());
      }

      rtspTracer.traceMessage(httpRequest);
      rtspClientTransaction.send(httpRequest,
        new SendAndNotifyListener(rtspListener));
    }
  }

  /* 
   * Sends the specified request to the server.
   * 
   * If the send fails, the callback of the rtspExceptionListener
   * will be called.
   */
  public void send(FullHttpRequest httpRequest,
                   RtspExceptionListener rtspExceptionListener) {
    synchronized(requestLock) {
      // Only the transaction is required here; send results go to the given exception listener
      // instead of the session listener.
      if (rtspClientTransaction == null) {
        throw(new IllegalStateException());
      }

      rtspTracer.traceMessage(httpRequest);
      rtspClientTransaction.send(httpRequest,
        new SendAndNotifyListener(rtspExceptionListener));
    }
  }
 
  /*
   * Get the next available CSeq number.
   *
   * This is used to get the next available CSeq number when sending a request
   * to the server.
   */
  public long getNextSeqNo() {
    synchronized(requestLock) {
      // Generator and validator are both created on first use. The generator numbers outgoing
      // requests and the validator tracks the CSeq of incoming ones, so the two counts never share
      // state.
      if (rtspSeqNoGenerator == null) {
        rtspSeqNoGenerator = new RtspSeqNoGenerator();
      }

      return(rtspSeqNoGenerator.getNextSeqNo());
    }
  }

  /*
   * Get the last used CSeq number.
   */
  public long getSeqNo() {
    synchronized(requestLock) {
      // Calling this before any getNextSeqNo still creates the generator and returns its starting
      // value.
      if (rtspSeqNoGenerator == null) {
        rtspSeqNoGenerator = new RtspSeqNoGenerator();
      }

      return(rtspSeqNoGenerator.getSeqNo());
    }
  }
  
  /*
   * Set the last received CSeq number.
   */
  public void setLastSeqNo(long seqNo) {
    synchronized(requestLock) {
      if (rtspSeqNoValidator == null) {
        rtspSeqNoValidator = new RtspSeqNoValidator();
      }

      rtspSeqNoValidator.setLastSeqNo(seqNo);
    }
  }

  /*
   * Is this CSeq number valid?
   *
   * This is used when receiving requests to validate a CSeq number.
   */
  public boolean isNextSeqNo(long nextSeqNo) {
    synchronized(requestLock) {
      if (rtspSeqNoValidator == null) {
        rtspSeqNoValidator = new RtspSeqNoValidator();
      }

      return(rtspSeqNoValidator.isNextSeqNo(nextSeqNo));
    }
  }

  /*
   * Return the number of missing CSeq numbers.
   *
   * This is used when receiving requests to get the number
   * of missing CSeq numbers.
   */
  public long getSeqNoGap(long nextSeqNo) {
    synchronized(requestLock) {
      if (rtspSeqNoValidator == null) {
        rtspSeqNoValidator = new RtspSeqNoValidator();
      }

      return(rtspSeqNoValidator.getSeqNoGap(nextSeqNo));
    }
  }

  /*
   * Schedule a one-time task on the RTSP stack.
   *
   * The run() method of the task will be called after the delay,
   * expressed in the given unit, expires.
   */
  public ScheduledFuture<?> schedule(Runnable task, long delay, TimeUnit unit)
    throws RejectedExecutionException {

    synchronized(requestLock) {
      // The stack owns the timer; cancelling the returned future is the caller's job.
      return(rtspStack.schedule(task, delay, unit));
    }
  }

  /*
   * Schedule a repeating task on the RTSP stack with a fixed delay
   * between subsequent executions.
   */
  public ScheduledFuture<?> scheduleWithFixedDelay(Runnable task,
      long initialDelay, long fixedDelay, TimeUnit unit)
      throws RejectedExecutionException {

    synchronized(requestLock) {
      return(
        rtspStack.scheduleWithFixedDelay(task, initialDelay, fixedDelay, unit));
    }
  }

  /*
   * Schedule a repeating task on the RTSP stack at a fixed rate.
   */
  public ScheduledFuture<?> scheduleAtFixedRate(Runnable task,
      long initialDelay, long taskPeriod, TimeUnit unit)
      throws RejectedExecutionException {

    synchronized(requestLock) {
      return(
          rtspStack.scheduleAtFixedRate(task, initialDelay, taskPeriod, unit));
    }
  }

}
