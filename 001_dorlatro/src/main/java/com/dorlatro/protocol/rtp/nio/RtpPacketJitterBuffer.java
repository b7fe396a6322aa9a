package com.dorlatro.protocol.rtp.nio;

import com.dorlatro.protocol.rtp.RtpException;
import com.dorlatro.protocol.rtp.RtpPacket;

/**
 * Implements a simple RTP packet jitter buffer with no time or real playout
 * considerations.  This is a simple ring buffer implementation that tries to
 * re-order incoming packets based on sequence number.  The small 20 packet
 * low watermark provides for up to 200ms jitter assuming 10ms packets.
 * 
 * This implementation ignores time stamps.  It only accepts packets with the
 * SSRC identifier of the first packet received and makes decisions based only
 * on sequence numbers.
 */
public class RtpPacketJitterBuffer
{
   /**
    * Retrieves the proper modulus value - can deal with negative operands.
    * 
    * @param operand The number to calculate the modulus for.
    * 
    * @param mod The modulus amount.
    * 
    * @return The proper modulus.
    */
   private int safeModulus(
         int operand,
         int mod)
   {
      // Java's % keeps the sign of the left operand, so -1 % 1000 is -1. Adding the modulus maps
      // that to 999, a valid ring index.
      int m = operand % mod;
      if (m < 0)
         m += mod;
      return m;
   }
   
   /**
    * The defaults;
    */
   private static final int DEFAULT_BUFFER_SIZE = 1000;
   /**
    * These defaults pass the constructor checks: 0 < 20 < 1000 and 20 <= 600 < 1000.
    */
   private static final int DEFAULT_LOW_WATERMARK = 20;
   private static final int DEFAULT_HIGH_WATERMARK = 600;

   /**
    * The jitter buffer
    */
   private RtpPacket[] packetsBuffer;
 
   /**
    * The low watermark - at or below this number signal we need to feed
    */
   private int lowWatermark;

   /**
    * The high watermark - at or above this number signal we need to read.
    */
   private int highWatermark;
   
   /**
    * True when the first packet has been received.
    */
   private boolean gotFirstPacket;
   
   /**
    * The packet array index of the last packet added.  This is also the index
    * in the array of the last sequence number added.
    */
   private int lastAddIndex;

   /**
    * The index in the array of the next packet to be returned to a consumer. 
    */
   private int nextGetIndex;

   /**
    * The packet count in the buffer
    */
   private int packetCount;

   /**
    * The last sequence number added
    */
   private int lastSequenceNumber;

   /**
    * The SSRC identifier for the current RTP stream.  If set, packets with
    * other SSRC identifiers are ignored.
    */
   private long currentSsrcIdentifier;

   /**
    * The number of packets offered while the buffer was full (a buffer overflow). 
    * The number and portion of these is indicative of how far out of RTP stream
    * our buffer is.
    */
   private long overflowPacketCount;

   /**
    * The number of packets seen earlier in the sequence than expected (early packet). 
    * The number and portion of these is indicative of how much jitter is in the network.
    */
   private long earlyPacketCount;

   /**
    * The number of vacant slots we returned (possibly missing packets). 
    */
   private long missingPacketCount;

   /**
    * Creates the jitter buffer with defaults.
    */
   public RtpPacketJitterBuffer()
   {
      this(
            DEFAULT_BUFFER_SIZE, 
            DEFAULT_LOW_WATERMARK,
            DEFAULT_HIGH_WATERMARK);
   }

   /**
    * Create the jitter buffer with a specific maximum size.
    * @param bufferSize Size of the buffer (i.e. the maximum packet count limit).
    * @param lowWatermark The low watermark
    * @param highWatermark The high watermark
    */
   public RtpPacketJitterBuffer(
         int bufferSize,
         int lowWatermark,
         int highWatermark)
   {
      if (bufferSize <= 0)
         throw new IllegalArgumentException("Buffer size must be > 0");
      // The watermarks must satisfy 0 < low <= high < bufferSize, so every band can be reached
      // before the buffer is full.
      if (lowWatermark <= 0 || lowWatermark >= bufferSize)
         throw new IllegalArgumentException("Invalid law watermark");
      if (highWatermark < lowWatermark || highWatermark >= bufferSize)
         throw new IllegalArgumentException("Invalid high watermark");
      
      packetsBuffer = new RtpPacket[bufferSize];
      
      this.lowWatermark = lowWatermark;
      this.highWatermark = highWatermark;
      
      // reset() also sets the indexes to -1 and clears the counters, so it has to run after the
      // array exists.
      reset();
   }
   
   /**
    * Frees all packets out of the buffer.
    */
   protected void finalize()
   {
      for (int idx = 0; idx < packetsBuffer.length; idx++)
         packetsBuffer[idx] = null;
   }
   
   /**
    * Reset the jitter buffer.
    */
   public void reset()
   {
      for (int idx = 0; idx < packetsBuffer.length; idx++)
         packetsBuffer[idx] = null;
      
      lastAddIndex = -1;
      nextGetIndex = -1;
      packetCount = 0;
      lastSequenceNumber = -1;
      currentSsrcIdentifier = -1;
      gotFirstPacket = false;
      
      overflowPacketCount = 0;
      earlyPacketCount = 0;
      missingPacketCount = 0;
   }
   
   /**
    * Returns the RTP stream identifier associated with this jitter buffer.
    * @return The identifier or -1 if none.
    */
   public long getSsrc()
   {
      return currentSsrcIdentifier;
   }
   
   /**
    * Is the jitter buffer empty.
    * @return
    */
   public boolean isEmpty()
   {
      return packetCount <= 0;
   }
   
   /**
    * Indicates if the buffer is full.
    * @return
    */
   public boolean isFull()
   {
      return packetCount == packetsBuffer.length;
   }
   
   /**
    * Does the jitter buffer's packet count indicate at, or below the low 
    * watermark limit.
    * @return
    */
   public boolean isLowFull()
   {
      return packetCount <= lowWatermark;
   }

   /**
    * Does the jitter buffer's packet count indicate at, or above the high 
    * watermark limit.
    * @return
    */
   public boolean isHighFull()
   {
      return packetCount >= highWatermark;
   }

   /**
    * Does the jitter buffer's packet count indicate in-between the high and low
    * watermark limits (i.e. mid range).
    * @return
    */
   public boolean isMidFull()
   {
      return !isLowFull() && !isHighFull();
   }
   
   /**
    * Returns the current packet count in the jitter buffer.
    * @return
    */
   public int getPacketCount()
   {
      return packetCount;
   }
   
   /**
    * Returns the number of packets offered while the jitter buffer was full 
    * (buffer overflow).  This number can grow indefinitely.
    * @return
    */
   public long getOverflowPacketCount()
   {
      return overflowPacketCount;
   }
   
   /**
    * Returns the number of packets offered that were seen earlier than
    * expected.  This can be caused by packet jitter.
    * @return
    */
   public long getEarlyPacketCount()
   {
      return earlyPacketCount;
   }
   
   /**
    * Returns the number of RTP packets we know we are missing from the RTP 
    * stream.  This can occur due to packets never arriving (drops) or too much
    * jitter within the stream.
    * @return
    */
   public long getMissingPacketCount()
   {
      return missingPacketCount;
   }
   
   /**
    * Adds an RTP packet to the jitter buffer.
    * @param packet The packet to add.
    */
   public void add(
         RtpPacket packet)
   {
      int sequenceNumber = packet.getSequenceNumber();
      
      // The last number is set one below the first packet's, giving a difference of 1. With
      // lastAddIndex at -1, that packet lands in slot 0 and becomes the first slot get() reads.
      if (!gotFirstPacket)
      {
         /*
          * This is the first packet. Initialize our starting point and instance.
          * This is a special, non-advance case.
          */
         lastSequenceNumber = sequenceNumber - 1;
         currentSsrcIdentifier = packet.getSsrcIdentifier();
         gotFirstPacket = true;
      }
      
      // Only the first packet's SSRC is accepted until reset(). Packets with any other SSRC are
      // dropped without being counted.
      if (currentSsrcIdentifier != packet.getSsrcIdentifier())
      {
         /*
          * Ignore packets from other instances adding others.
          */
         return;
      }
      
      // When the buffer is full, every packet is dropped, late ones included, and counted as
      // overflow.
      if (isFull())
      {
         overflowPacketCount++;
         return;
      }
      
      // Sequence numbers are 16 bits and wrap, so a raw difference of more than 2^15 either way is
      // folded back. For example, last 65535 and new 0 gives -65535, which becomes +1; last 0 and
      // new 65535 gives 65535, which becomes -1.
      int sequenceDiff = sequenceNumber - lastSequenceNumber;
      
      /*
       * Negative difference with in 2^15 is the norm.
       */
      if (sequenceNumber > lastSequenceNumber)
      {
         if (sequenceDiff > (1<<15))
            sequenceDiff -= (1<<16);
      }
      else if ((lastSequenceNumber - sequenceNumber) > (1<<15))
         sequenceDiff += (1<<16);

      int bufferIndex = safeModulus(lastAddIndex + sequenceDiff, packetsBuffer.length);
      
      // Only a forward difference moves the last number, the last slot and the count. A difference
      // of 0, a repeat of the last number, is dropped.
      if (sequenceDiff > 0)
      {
         // A jump larger than the free slots cannot be held as a gap. It is counted as overflow,
         // the packet goes into the next slot as if in sequence, and later differences are
         // measured from its number. Example: size 1000, count 990, difference 20 > 10.
         if (sequenceDiff > (packetsBuffer.length - packetCount))
         {
            overflowPacketCount++;
            sequenceDiff = 1;
            bufferIndex = safeModulus(lastAddIndex + 1, packetsBuffer.length);
         }
         
         if (sequenceDiff > 1)
            earlyPacketCount++;
         
         lastSequenceNumber = sequenceNumber;
         lastAddIndex = bufferIndex;
         // The first forward add sets the read position; after that only get() moves it.
         if (nextGetIndex < 0)
            nextGetIndex = lastAddIndex;
         
         // The count includes the skipped slots, so a difference of 3 adds 3. get() later returns
         // those slots as null and counts them as missing.
         packetCount += sequenceDiff;
      }
      else if (sequenceDiff < 0)
      {
         // A late packet is kept only if its slot is still unread. With a count of 5, a difference
         // of -4 reaches the oldest unread slot, while -5 or more points at a slot already read
         // and is dropped. Neither case changes the count.
         if (-sequenceDiff >= packetCount)
            return;
      }
      else
         return;
      
      // A late packet inside the window overwrites whatever its slot holds.
      packetsBuffer[bufferIndex] = packet;
   }
   
   /**
    * Returns the top packet from the jitter buffer.  This de-caches the
    * packet from the buffer. 
    * @return The packet or null if it is an empty slot.
    * @exception RtpException There are no more packets in the buffer (is empty)
    */
   public RtpPacket get()
      throws
         RtpException
   {
      if (isEmpty())
         throw new RtpException("Empty buffer.");
      
      // Slots are consumed in ring order whether or not a packet arrived for them.
      RtpPacket packet = packetsBuffer[nextGetIndex];
      packetsBuffer[nextGetIndex] = null;
      packetCount--;
      // nextGetIndex is never negative here, so plain % is enough.
      nextGetIndex = (nextGetIndex + 1) % packetsBuffer.length;

      // A null slot is a skipped sequence number that no late packet filled.
      if (packet == null)
         missingPacketCount++;
      
      return packet;
   }
   
   /**
    * Returns the top packet from the jitter buffer and does not de-cache the
    * packet.  Adds and gets affect the return value.  Repeated peaks if no 
    * modifying gets are done will return the same packet.
    * @return The packet or null if it is an empty slot.
    * @exception RtpException There are no more packets in the buffer (is empty)
    */
   public RtpPacket peek() 
      throws 
         RtpException
   {
      if (isEmpty())
         throw new RtpException("Empty buffer.");
      
      // Unlike get(), a null seen here is not counted as missing.
      return packetsBuffer[nextGetIndex];
   }
   
   /* (non-Javadoc)
    * @see java.lang.Object#toString()
    */
   public String toString()
   {
      StringBuffer s = new StringBuffer();
      
      s.append("Jitter Buffer Status\n");
      s.append("Buffer Size:     " + packetsBuffer.length + "\n");
      s.append("Packet Count:    " + packetCount + "\n");
      s.append("Overflow Count:  " + overflowPacketCount + "\n");
      s.append("Early Count:     " + earlyPacketCount + "\n");
      s.append("Missing Count:   " + missingPacketCount + "\n");
      s.append("Low Watermark:   " + isLowFull() + "\n");
      s.append("Mid Range:       " + isMidFull() + "\n");
      s.append("High Watermark:  " + isHighFull() + "\n");
      s.append("Last Add Index:  " + lastAddIndex + "\n");
      s.append("Next Get Index:  " + nextGetIndex + "\n");
      s.append("Sequence Number: " + lastSequenceNumber + "\n");
      s.append("SSRC:            " + currentSsrcIdentifier + "\n");

      return s.toString();
   }
   
}
