package com.dorlatro.media;

import java.io.IOException;
import java.util.Arrays;
import java.util.Queue;
import java.util.concurrent.ConcurrentLinkedQueue;

/**
 * Class for maintaining a queue of audio segments; each segment can be of any size.  Behaves as
 * an input stream so that a fixed amount of contiguous data can be retrieved on demand from the head of the
 * queue.
 */
public class AudioMediaSegmentQueue {
	
	/**
	 * Method for checking the duration of the stream represented by the segment queue.  If the queue
	 * contains more data than the maximum duration allowed, old data is removed from the head of the queue.
	 */
	private synchronized void checkDuration() {
		// we can't check if not currently maintained
		if (this.duration <= 0)
			return;
		
		// determine how much data needs to be available
		int availableCnt = Math.round(AudioMediaFormatUtility.getBytesInDuration(this.audioMediaFormat, this.duration));
		
		// determine how much data is in the queue
		int byteCnt = 0;
		// If the byte count can't be read, nothing is trimmed and the queue is left as it is.
		try {
			byteCnt = this.audioInputStream.available();
		} catch (IOException e) {
			return;
		}
		
		// make sure the correct amount of data remains
		if (byteCnt > availableCnt) {
			// Only the surplus at the head is read and dropped, so the newest availableCnt bytes
			// stay queued. For example, 12000 bytes queued with 8000 allowed drops the oldest
			// 4000.
			byte[] b = new byte[byteCnt - availableCnt];
			try {
				this.audioInputStream.read(b);
			} catch (IOException e) {
				;
			}
		}
	}
	
	/**
	 * Class instance initializer.
	 * 
	 * @param audioMediaFormat  Stream format
	 */
	public AudioMediaSegmentQueue(AudioMediaFormat audioMediaFormat) {
		this.audioMediaFormat = audioMediaFormat;
		// The stream reads the same queue instance that add() appends to, so adding and reading
		// share one store. The field initializer has already run, so the queue is non-null here.
		this.audioInputStream = new AudioMediaInputStream(audioMediaFormat, this.audioSegmentQueue);
		// Zero means no trimming; checkDuration() returns early for any value of zero or less.
		this.duration = 0L;
		this.trackingGapFills = false;
		this.lastPostFillCnt = 0L;
	}
	
	/**
	 * Public method to return the stream format
	 * 
	 * @return  AudioMediaFormat object defining the format of the audio stream
	 */
	public AudioMediaFormat getAudioMediaFormat() {
		return this.audioMediaFormat;
	}
	
	/**
	 * Public method to return the maximum duration maintained by the queue
	 * 
	 * @return  Duration maintained by the queue as long in milliseconds; zero to enable all available data
	 */
	public long getDuration() {
		return this.duration;
	}
	
	/**
	 * Public method for setting the maximum duration maintained by the queue
	 * 
	 * @param duration  Duration to be maintained by the queue; zero to enable all available data
	 */
	public void setDuration(long duration) {
		this.duration = duration;
		// A shorter duration trims the queue now rather than waiting for the next add().
		this.checkDuration();
	}
	
	/**
	 * Public method to return a flag indicating if gap fills are being tracked separate from actual audio data
	 * 
	 * @return  Gap fill tracking flag; defaults to false
	 */
	public boolean isTrackingGapFills() {
		return this.trackingGapFills;
	}
	
	/**
	 * Public method for setting a flag indicating if gap fills are being tracked separate from actual audio data
	 * 
	 * @param trackingGapFills  Gap fill tracking flag; pass true if gap fills come from the AudioMediaInputStream and False otherwise
	 */
	public void setTrackingGapFills(boolean trackingGapFills) {
		this.trackingGapFills = trackingGapFills;
		// The baseline is the stream's current fill count, so fills made before tracking started
		// are not subtracted from later buffers. Turning tracking off resets the baseline to zero.
		this.lastPostFillCnt = trackingGapFills ? this.audioInputStream.getPostFillCnt() : 0L;
	}
	
	/**
	 * Public method for adding a segment of data to the queue
	 * 
	 * @param sampleBuff  Byte array containing audio samples
	 */
	public void add(byte[] sampleBuff) {
		if (sampleBuff == null || sampleBuff.length <= 0)
			throw new IllegalArgumentException("Missing buffer with samples");
		
		// adjust the buffer for duplicates if tracking gap fills
		if (this.trackingGapFills) {
			// has the gap fill count increased?
			int deltaPostFillCnt = (int)(this.audioInputStream.getPostFillCnt() - this.lastPostFillCnt);
			// The delta is the number of fill bytes the stream produced since the last add. That
			// many leading bytes of the new buffer are skipped. For example, a 160-byte buffer
			// with a delta of 40 queues bytes 40 to 159, which is 120 bytes, and raises
			// lastPostFillCnt by 40.
			if (deltaPostFillCnt > 0) {
				// adjust the buffer past the gap fill
				if (deltaPostFillCnt > sampleBuff.length) {
					// buffer is all gap fill; add entire amount to last gap fill count
					this.lastPostFillCnt += deltaPostFillCnt;
					// The whole delta is credited even though it is longer than the buffer.
					// Returning here also skips checkDuration(), because nothing was queued.
					return;
				}
				else {
					// buffer is not all gap fill; copy the tail end of the buffer
					byte[] deltaSampleBuf = Arrays.copyOfRange(sampleBuff, deltaPostFillCnt, sampleBuff.length);
					this.audioSegmentQueue.add(deltaSampleBuf);
					
					// add the delta to the last gap fill count
					this.lastPostFillCnt += deltaPostFillCnt;
				}
			}
			else
				this.audioSegmentQueue.add(sampleBuff);
		}
		else {
			// default operation is to append the buffer
			this.audioSegmentQueue.add(sampleBuff);
		}
		
		// check if old data should be discarded
		this.checkDuration();
	}
	
	/**
	 * Public method for retrieving data from the head of the queue
	 * 
	 * @param dstBuff  Byte array into which data should be written
	 * 
	 * @return  Number of bytes actually read
	 */
	public synchronized int get(byte[] dstBuff) {
		try {
			// get() and checkDuration() both lock this object, so a trim and a read never
			// interleave. add() itself is not locked, but its trim is.
			return this.audioInputStream.read(dstBuff);
		} catch (IOException e) {
			// A read error is reported as zero bytes read.
			return 0;
		}
	}
	
	/**
	 * Public method for determining how much data is available from the head of the queue
	 * 
	 * @return  Number of bytes available for reading
	 */
	public int available() {
		try {
			return this.audioInputStream.available();
		} catch (IOException e) {
			return 0;
		}
	}
	
	/**
	 * Clears all data from the queue
	 */
	public void clear() {
		// Only the segments are cleared; the fill-count baseline keeps its value.
		this.audioSegmentQueue.clear();
	}
	
	
	
	
	//===================================================
	// class property definitions
	//---------------------------------------------------
	
	/**
	 * Audio stream format
	 */
	private AudioMediaFormat audioMediaFormat;
	
	/**
	 * Queue to be maintained in support of an audio input stream
	 */
	private Queue<byte[]> audioSegmentQueue = new ConcurrentLinkedQueue<byte[]>();
	
	/**
	 * Worker input stream for reading the queue
	 */
	private AudioMediaInputStream audioInputStream;
	
	/**
	 * Maximum duration of data to be maintained by the queue in milliseconds; zero to enable all available data
	 */
	private long duration;
	
	/**
	 * Flag indicating if gap fills are being tracked separate from actual audio data
	 */
	private boolean trackingGapFills;
	
	/**
	 * Counter of gap filled samples; always unavailable as it was previously offered from the queue
	 */
	private long lastPostFillCnt;
	
}
