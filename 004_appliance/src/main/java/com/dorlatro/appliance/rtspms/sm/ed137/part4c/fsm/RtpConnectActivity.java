/*
 * Connects the session's RTP stream as an FSM activity: when scheduled it sends the RTSP response
 * it was given, and its execute step obtains the AVP stream from the factory and reports the
 * outcome to the FSM as an event. A thrown error is passed to onThrowable, which raises the
 * failure event with the throwable attached.
 */
package com.dorlatro.appliance.rtspms.sm.ed137.part4c.fsm;

import com.dorlatro.appliance.rtspms.sm.RtspRecordingSessionContext;
import com.dorlatro.fsm.FsmActivity;
import com.dorlatro.fsm.FsmEvent;

import io.netty.handler.codec.http.FullHttpResponse;

import java.nio.channels.ClosedChannelException;

class RtpConnectActivity extends FsmActivity<Void> {
  private RtspED137Part4CRecordingSessionFsmContext fsmContext;

  private RtspRecordingSessionContext rsContext;
  
  private FullHttpResponse httpResponse;
  
  public RtpConnectActivity(RtspED137Part4CRecordingSessionFsmContext fsmContext, 
      FullHttpResponse httpResponse) {
    this.fsmContext = fsmContext;
    this.rsContext = fsmContext.rsContext;
    this.httpResponse = httpResponse;
  }

  @Override
  protected void onScheduled() {
    // Sends the response handed in at construction.
    rsContext.rtspSessionHelper.send(httpResponse);
  }

  @Override
  protected Void execute() throws Exception {
    try {
      // A ClosedChannelException here skips the event, so the FSM gets neither the success nor the
      // failure event from this activity.
      fsmContext.rtpAvpStream = fsmContext.rtpAvpStreamFactory.getRtpAvpStream();
      
      // event 1035: RTP stream obtained
      ((RtspED137Part4CRecordingSessionFsm)fsmContext.getFsm())
        .processEvent(new FsmEvent(1035));
    } catch (ClosedChannelException e) {
      // a closed channel is ignored
    }
    // The result carries nothing; the outcome reaches the FSM only through events.
    return null;
  }

  @Override
  protected void onThrowable(Throwable t) {
    // event 1034: RTP connect failed
    ((RtspED137Part4CRecordingSessionFsm)fsmContext.getFsm()).processEvent(new FsmEvent(1034, t));
  }
  
  

}
