/*
 * Carries the cause of a failed send plus optional caller data, which SendAndNotifyListener
 * attaches so a listener can tell which send failed.
 */
package com.dorlatro.stream.rtsp.nio;

public class RtspExceptionEvent {
	private Throwable cause;
	private Object userData;

	public RtspExceptionEvent(Throwable cause) {
		this(cause, null);
	}

	public RtspExceptionEvent(Throwable cause, Object userData) {
		this.cause = cause;
		this.userData = userData;
	}

	public Throwable getCause() {
		return cause;
	}

	public Object getUserData() {
		return userData;
	}
}
