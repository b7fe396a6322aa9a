/*
 * Feeds a consumer one frame at a time from a queue of frame runs, and keeps the audio timeline
 * aligned with silence. When the queue is empty, getFrame returns a silence frame and counts it in
 * fillFrameCnt; later silence requests deduct those already-delivered frames so the gap is not
 * played twice. setActive adds silence that covers the time a stream spent inactive, and adding
 * real audio resets the count.
 */
package com.talnetix.dom.telephony.genv.ri;

import com.talnetix.base.audio.MediaFormat;
import com.dorlatro.media.AudioCodecType;
import com.dorlatro.media.AudioMediaFormat;
import com.dorlatro.media.AudioMediaFormatUtility;

import java.util.Arrays;
import java.util.LinkedList;
import java.util.Queue;

public class GenVAudioStream {
    // A frame repeated frameCnt times
    private class FrameSet {
        long frameCnt = 0;
        byte frameSamples[] = null;

        public FrameSet(long frameCnt, byte[] frameSamples) {
            this.frameCnt = frameCnt;
            this.frameSamples = frameSamples;
        }
    }

    private AudioMediaFormat amf;
    private MediaFormat mf;
    private boolean activeFlag;
    private long activeFlagTimeStamp;
    /**
     * Silence frames already handed out or queued ahead of real audio, which later silence
     * requests may absorb; reset to zero by addFrame.
     */
    private long fillFrameCnt;
    private Queue<FrameSet> frameQueue;

    /**
     * A new array of one frame's size is filled with a codec-specific byte for the two G.711
     * variants and with zero for any other codec.
     */
    private byte[] getSilenceFrame() {
        byte[] silenceFrame = new byte[amf.bytesPerFrame];
        if (amf.codecType == AudioCodecType.G711A) {
            Arrays.fill(silenceFrame, (byte) 0xD5);
        }
        else if (amf.codecType == AudioCodecType.G711U) {
            Arrays.fill(silenceFrame, (byte) 0x7F);
        }
        else {
            Arrays.fill(silenceFrame, (byte) 0x00);
        }
        return silenceFrame;
    }

    public GenVAudioStream(AudioMediaFormat amf, MediaFormat mf) {
        this.amf = amf;
        this.mf = mf;
        this.activeFlag = true;
        this.activeFlagTimeStamp = 0;
        this.fillFrameCnt = 0;
        this.frameQueue = new LinkedList<FrameSet>();
    }

    public AudioMediaFormat getAmf() {
        return amf;
    }

    public MediaFormat getMf() {
        return mf;
    }

    public boolean isActive() {
        return activeFlag;
    }

    /**
     * Only real transitions take effect, and a repeated state leaves the timestamp unchanged. On a
     * change from inactive to active, silence for the elapsed time is added: inactive at 1000 and
     * active at 1100 with a 20-unit frame gives 5 frames. The stream starts active with timestamp
     * 0, so the first effective call marks it inactive and records the time.
     */
    public void setActive(boolean active, long timeStamp) {
        if ((activeFlag) && (active)) {
            return;
        }
        if ((!activeFlag) && (!active)) {
            return;
        }
        activeFlag = active;
        if (active) {
            long inactiveDuration = timeStamp - activeFlagTimeStamp;
            addSilenceDuration(inactiveDuration);
        }
        activeFlagTimeStamp = timeStamp;
    }

    public boolean hasFrame() {
        return !frameQueue.isEmpty();
    }

    public int getFrameCount() {
        return frameQueue.size();
    }

    /**
     * Each repeat of a run returns the same byte array, so callers share it. The run is removed
     * from the queue once its count reaches zero.
     */
    public byte[] getFrame() {
        FrameSet fs = frameQueue.peek();
        if (fs == null) {
            this.fillFrameCnt += 1;
            return getSilenceFrame();
        }
        else {
            fs.frameCnt -= 1;
            if (fs.frameCnt <= 0) {
                frameQueue.poll();
            }
            return fs.frameSamples;
        }
    }

    public void addFrame(byte[] frameBytes) {
        frameQueue.offer(new FrameSet(1, frameBytes));
        this.fillFrameCnt = 0;
    }

    public void addSilenceDuration(long duration) {
        float frameDuration = AudioMediaFormatUtility.getFrameDuration(amf);
        if (duration < frameDuration)
            return;

        // The count is truncated: a duration of 50 with a frame duration of 20 gives 2 frames, and
        // anything under one frame adds nothing.
        long frameCnt = (long) (duration / frameDuration);
        addSilenceFrames(frameCnt);
    }

    public void addSilenceFrames(long frameCnt) {
        long framesToAdd = frameCnt;
        // Frames already filled with silence count towards the requested ones
        if (this.fillFrameCnt > 0) {
            // For example, with fillFrameCnt 3, a request for 2 leaves the count at 1 and queues
            // nothing, while a request for 5 queues 2 frames and clears the count.
            if (framesToAdd <= this.fillFrameCnt) {
                this.fillFrameCnt -= framesToAdd;
                return;
            }
            else {
                framesToAdd -= this.fillFrameCnt;
                this.fillFrameCnt = 0;
            }
        }

        frameQueue.offer(new FrameSet(framesToAdd, getSilenceFrame()));
    }

    /**
     * Unlike addSilenceDuration, this always queues the full run and adds it to fillFrameCnt, so
     * later addSilence calls can absorb it.
     */
    public void fillSilenceDuration(long duration) {
        float frameDuration = AudioMediaFormatUtility.getFrameDuration(amf);
        if (duration < frameDuration)
            return;

        long frameCnt = (long) (duration / frameDuration);
        frameQueue.offer(new FrameSet(frameCnt, getSilenceFrame()));
        this.fillFrameCnt += frameCnt;
    }
}
