package com.dorlatro.stream.rtsp.nio;

/**
 * Constants shared by the RTSP channel pipelines.
 */
class RtspNioConstants {
	// Bytes read per read operation, also the largest aggregated RTSP message and data frame:
	// an interleaved frame holds at most 65535 bytes after its header
	public static final int MAX_BYTES_PER_READ = 65536 + 8;

	private RtspNioConstants() {
	}
}
