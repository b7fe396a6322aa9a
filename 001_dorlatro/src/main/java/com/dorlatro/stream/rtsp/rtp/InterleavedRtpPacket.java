package com.dorlatro.stream.rtsp.rtp;

import com.dorlatro.protocol.rtp.RtpException;
import com.dorlatro.protocol.rtp.RtpPacket;
import com.dorlatro.stream.rtsp.nio.RtspInterleavedEvent;

/**
 * Wraps an Interleaved packet occurring at the underlying TCP channel
 * level and an embedded RTP packet for the convenience of the user of
 * an RTP channel.
 */
public class InterleavedRtpPacket
{
	private RtspInterleavedEvent event;
	private RtpPacket rtpPacket;
	
	/**
	 * Construct a new InterleavedRtpPacket based on a
	 * RtspInterleavedEvent
	 * @param event A RtspInterleavedEvent
	 */
	public InterleavedRtpPacket (RtspInterleavedEvent event)
	{
		this.event = event;

		rtpPacket = null;
	}
	
	/**
	 * Obtain the channel ID over which the packet arrived
	 * @return The channel ID
	 */
	public int getChannelId ()
	{
		return event.getChannel ();
	}
	
	/**
	 * Obtain the wrapped RTP Packet. This packet is
	 * instantiated lazily
	 * @return The RTP packet
	 * @throws RtpException If the packet is not valid
	 */
	public RtpPacket getRtpPacket ()
	throws RtpException
	{
		// The parse runs on the first call only. If RtpPacket throws, the field stays null, so
		// every later call parses the same bytes again and throws again.
		if (rtpPacket == null)
		{
			// Create the packet lazily
			rtpPacket = new RtpPacket (event.getPacketBytes ());
		}
		
		return rtpPacket;
	}
}
