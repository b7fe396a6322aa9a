/*
 * Callback that receives failures from asynchronous sends, each wrapped as an RtspExceptionEvent.
 */
package com.dorlatro.stream.rtsp.nio;

public interface RtspExceptionListener {
	public void processException(RtspExceptionEvent exceptionEvent);
}
