package com.dorlatro.stream.rtsp;

/**
 * Generates the CSeq numbers of the RTSP requests sent on one connection.
 * The first number handed out is 1; each further request gets the next number.
 */
public class RtspSeqNoGenerator {
    /**
     * The last CSeq number handed out, 0 when none has been
     */
    private long seqNo;

    /**
     * Construct a generator whose first number is 1.
     */
    public RtspSeqNoGenerator() {
	seqNo = 0;
    }

    /**
     * Advance to and return the next CSeq number.
     *
     * @return the next CSeq number
     */
    public synchronized long getNextSeqNo() {
	return ++seqNo;
    }

    /**
     * Return the last CSeq number handed out.
     *
     * @return the last CSeq number, 0 when none has been handed out
     */
    public synchronized long getSeqNo() {
	return seqNo;
    }
}
