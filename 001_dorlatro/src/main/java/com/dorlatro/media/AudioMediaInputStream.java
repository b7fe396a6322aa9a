/*
 * Presents a queue of audio byte segments as an InputStream that does not wait for data: each read
 * first fills the whole requested span with silence from AudioMediaSilenceUtility, then overwrites
 * as much of it as it can with queued audio. Silence handed out is counted as pre-fill before the
 * first audio arrives and as post-fill after. A partly consumed segment is held in readBuffer,
 * with readBufferIdx marking where the next copy starts.
 */
package com.dorlatro.media;

import java.io.IOException;
import java.io.InputStream;
import java.util.Iterator;
import java.util.Queue;

/**
 * The class reads audio from the audio queue 
 * 
 */
public class AudioMediaInputStream extends InputStream {

  private AudioMediaFormat audioMediaFormat;
  private Queue<byte[]> audioSegmentQueue;
  private byte[] readBuffer;
  private int readBufferIdx;
  private long preFillCnt;
  private long postFillCnt;
  private boolean isClosed;
  
  public AudioMediaInputStream(AudioMediaFormat audioMediaFormat, Queue<byte[]> audioSegmentQueue) {
    this.audioMediaFormat = audioMediaFormat;
    this.audioSegmentQueue = audioSegmentQueue;
    this.readBuffer = null;
    this.readBufferIdx = 0;
    this.preFillCnt = 0;
    this.postFillCnt = 0;
    this.isClosed = false;
  }
  
  public AudioMediaFormat getAudioMediaFormat(){
    return audioMediaFormat;
  }
  
  public long getPreFillCnt() { return preFillCnt; }
  public long getPostFillCnt() { return postFillCnt; }

  /* (non-Javadoc)
   * @see java.io.InputStream#read()
   */
  @Override
  public int read() throws IOException {
    byte[] dstBuf = new byte[1];
    int byteCnt = read(dstBuf);
    // read(byte[]) returns the full requested length, so for a one-byte buffer this gives the byte
    // value; -1 would need a zero count.
    return (byteCnt == 0) ? -1 : (dstBuf[0] & 0xFF);
  }

  /* (non-Javadoc)
   * @see java.io.InputStream#read(byte[])
   */
  @Override
  public int read(byte[] dstBuf) throws IOException {
    return read(dstBuf, 0, dstBuf.length);
  }

  private boolean hasAudioStarted = false;
  
  @Override
  public int read(byte[] dstBuf, int dstBufOffset, int maxByteCnt) throws IOException {
    if (isClosed) {
      throw new IOException("Stream closed");
    }
    
    // read a silence buffer
    AudioMediaSilenceUtility.getSilenceBytes(audioMediaFormat, dstBuf, dstBufOffset, maxByteCnt);
    
    // available() walks the whole queue, so each read costs time in proportion to the number of
    // queued segments.
    int availableCnt = available();
    if (availableCnt <= 0) {
      // With no audio queued, the silence already written is the result; it counts as pre-fill
      // until audio has started and as post-fill after.
      if (hasAudioStarted == false) {
        preFillCnt += maxByteCnt;
      }
      else {
        postFillCnt += maxByteCnt;
      }
      return maxByteCnt;
    }
    else {
      int bytesToDeliver = 0;
      int bytesDelivered = 0;
      
      // On the first read with audio, the audio goes at the end of the span behind leading
      // silence: with 100 bytes asked and 30 available, bytes 0 to 69 stay silent, audio fills 70
      // to 99, and 70 is added to preFillCnt.
      if (hasAudioStarted == false) {
        bytesToDeliver = (availableCnt >= maxByteCnt) ? maxByteCnt : availableCnt;
        bytesDelivered = (availableCnt >= maxByteCnt) ? 0 : maxByteCnt - availableCnt;
        preFillCnt += bytesDelivered;
        hasAudioStarted = true;
      } else {
        // Later reads put audio at the start of the span and count any shortfall at the tail as
        // post-fill.
        bytesToDeliver = (availableCnt >= maxByteCnt) ? maxByteCnt : availableCnt;
        bytesDelivered = 0;
        if (availableCnt < maxByteCnt) {
          postFillCnt += maxByteCnt - availableCnt;
        }
      }
      
      while (bytesToDeliver > 0) {
        if (readBuffer == null) {
          // A new segment is taken only once the held one is used up, so one segment can be split
          // across several reads at readBufferIdx.
          readBuffer = audioSegmentQueue.poll();
          readBufferIdx = 0;
        }
        int byteCnt = readBuffer.length - readBufferIdx;
        if (byteCnt <= bytesToDeliver) {
          // copy contents of entire read buffer
          System.arraycopy(readBuffer, readBufferIdx, dstBuf, dstBufOffset + bytesDelivered, byteCnt);
          // skip the read buffer
          readBuffer = null;
          readBufferIdx = 0;
          bytesDelivered += byteCnt;
          bytesToDeliver -= byteCnt;
        }
        else {
          // copy contents of read buffer
          System.arraycopy(readBuffer, readBufferIdx, dstBuf, dstBufOffset + bytesDelivered, bytesToDeliver);
          readBufferIdx += bytesToDeliver;
          bytesDelivered += bytesToDeliver;
          bytesToDeliver = 0; // done
        }
      }
    }
    return maxByteCnt;
  }

  @Override
  public long skip(long nSkip) throws IOException {
    throw new IOException("Not implemented");
  }

  @Override
  public int available() throws IOException {
    int byteCnt = 0;
    if (readBuffer != null) {
      byteCnt = readBuffer.length - readBufferIdx;
    }
    Iterator<byte[]> itr = audioSegmentQueue.iterator();
    while (itr.hasNext()) {
      byte[] byteBuf = itr.next();
      byteCnt += byteBuf.length;
    }
    return byteCnt;
  }

  @Override
  public void close() throws IOException {
    isClosed = true;
  }

  @Override
  public boolean markSupported() {
    return false;
  }

  @Override
  public void mark(int readlimit) {
  }

  @Override
  public void reset() throws IOException {
    // reset drops the partly read segment, so its remaining bytes are lost rather than replayed.
    readBuffer = null;
    readBufferIdx = 0;
  }
}
