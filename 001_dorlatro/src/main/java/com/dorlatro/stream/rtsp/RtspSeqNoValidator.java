package com.dorlatro.stream.rtsp;

/**
 * Checks the CSeq numbers received on one connection. Until a first number
 * is recorded with {@link #setLastSeqNo(long)} any number is taken as the next one.
 */
public class RtspSeqNoValidator {
    /**
     * The last CSeq number received
     */
    private long lastSeqNo;

    /**
     * Whether a number has been received yet
     */
    private boolean lastSeqNoSet;

    /**
     * Construct a validator that has not yet received a number.
     */
    public RtspSeqNoValidator() {
	lastSeqNo = 0;
	lastSeqNoSet = false;
    }

    /**
     * Record the last received CSeq number.
     *
     * @param seqNo the received number
     */
    public synchronized void setLastSeqNo(long seqNo) {
	lastSeqNo = seqNo;
	lastSeqNoSet = true;
    }

    /**
     * Return {@code true} if the number directly follows the last received number.
     *
     * @param nextSeqNo the received number
     * @return {@code true} if it is the expected number
     */
    public synchronized boolean isNextSeqNo(long nextSeqNo) {
	return !lastSeqNoSet || nextSeqNo == lastSeqNo + 1;
    }

    /**
     * Return the count of numbers missing between the last received number and this one.
     *
     * @param nextSeqNo the received number
     * @return the count of missing numbers, 0 if none are missing or the number is not ahead
     */
    public synchronized long getSeqNoGap(long nextSeqNo) {
	if (!lastSeqNoSet || nextSeqNo <= lastSeqNo + 1)
	    return 0;
	return nextSeqNo - lastSeqNo - 1;
    }
}
