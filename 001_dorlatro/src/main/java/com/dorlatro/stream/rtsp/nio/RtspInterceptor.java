package com.dorlatro.stream.rtsp.nio;

import io.netty.buffer.ByteBuf;
import io.netty.buffer.CompositeByteBuf;
import io.netty.channel.ChannelHandlerContext;
import io.netty.channel.ChannelInboundHandlerAdapter;
import io.netty.handler.codec.DecoderResult;
import io.netty.util.ByteProcessor;

import java.net.InetSocketAddress;

/**
 * Splits a TCP byte stream into interleaved binary frames ('$' with a 4-byte header, '#' with a
 * 6-byte header) and RTSP text. An incomplete frame stays buffered until more bytes arrive.
 */
class RtspInterceptor extends ChannelInboundHandlerAdapter {
	private final byte RFC_DATA_MARK = 0x24;// '$'=0x24
	private final byte ED137_DATA_MARK = 0x23;// '#'=0x23
	/**
	 * Accumulates buffers across reads because a frame may span several of them.
	 */
	private CompositeByteBuf cbb = null;

	/**
	 * Header is mark, 1-byte channel, 2-byte big-endian length. Example: 24 01 00 0A plus 10
	 * payload bytes gives channel 1 and a 14-byte frame. Returns null without consuming anything
	 * while the frame is incomplete.
	 */
	private RtspInterleavedPacket getRfcInterleavedPacket(ChannelHandlerContext ctx) {
		final int headerSize = 4;

		long timeStamp = System.currentTimeMillis();

		//do we have sufficient amount of bytes in this frame (header + data)
		if (cbb.readableBytes()<headerSize) {
			return null;
		}
		
		//is this interleaved byte stream
		byte chmark =  (byte)cbb.getUnsignedByte(cbb.readerIndex());
		if (RFC_DATA_MARK!=chmark) {
			return null;
		}

		//get packet size
		int byteCnt = cbb.getUnsignedShort(cbb.readerIndex()+2);
		// The length field counts only the payload, so the header is added before comparing with
		// the buffered bytes.
		byteCnt += headerSize;
		if (cbb.readableBytes()<byteCnt) {
			return null;
		}

		//now we know we can read the header 
		//do not release, we will continue to use this buffer
		
		//a packet contains the interleaved byte stream (there could be more than one packet in the byte stream) 
		chmark = cbb.readByte(); //'$'
		int chId = cbb.readUnsignedByte();
		byteCnt = cbb.readUnsignedShort();
		byte packetBytes[] = new byte[byteCnt];
		cbb.readBytes(packetBytes);

		RtspInterleavedPacketHeader packetHeader = new RtspInterleavedPacketHeader();
		packetHeader.setChannel(chId);
		packetHeader.setFromSocketAddress((InetSocketAddress) ctx.channel().remoteAddress()); // sender
		packetHeader.setToSocketAddress((InetSocketAddress) ctx.channel().localAddress()); // receiver
		packetHeader.setTimeStamp(timeStamp);
		RtspInterleavedPacket rip = new RtspInterleavedPacket(packetHeader, packetBytes);
		rip.setDecoderResult(DecoderResult.SUCCESS);
		return rip;
	}
	
	/**
	 * Header is mark, one unused byte, 2-byte channel, 2-byte length. Example: 23 xx 00 05 00 03
	 * plus 3 bytes gives channel 5 and a 9-byte frame.
	 */
	private RtspInterleavedPacket getEd137InterleavedPacket(ChannelHandlerContext ctx) {
		final int headerSize = 6;

		long timeStamp = System.currentTimeMillis();

		//do we have sufficient amount of bytes in this frame (header + data)
		if (cbb.readableBytes()<headerSize) {
			return null;
		}
		
		//is this interleaved byte stream
		byte chmark =  (byte)cbb.getUnsignedByte(cbb.readerIndex());
		if (ED137_DATA_MARK!=chmark) {
			return null;
		}

		//get packet size
		int byteCnt = cbb.getUnsignedShort(cbb.readerIndex()+4);
		byteCnt += headerSize;
		if (cbb.readableBytes()<byteCnt) {
			return null;
		}

		//now we know we can read the header 
		//do not release, we will continue to use this buffer
		
		//a packet contains the interleaved byte stream (there could be more than one packet in the byte stream) 
		chmark = cbb.readByte(); //'#'
		// The second header byte is read only to skip past it.
		chmark = cbb.readByte();
		int chId = cbb.readUnsignedShort();
		byteCnt = cbb.readUnsignedShort();
		byte packetBytes[] = new byte[byteCnt];
		cbb.readBytes(packetBytes);

		RtspInterleavedPacketHeader packetHeader = new RtspInterleavedPacketHeader();
		packetHeader.setChannel(chId);
		packetHeader.setFromSocketAddress((InetSocketAddress) ctx.channel().remoteAddress()); // sender
		packetHeader.setToSocketAddress((InetSocketAddress) ctx.channel().localAddress()); // receiver
		packetHeader.setTimeStamp(timeStamp);
		RtspInterleavedPacket rip = new RtspInterleavedPacket(packetHeader, packetBytes);
		rip.setDecoderResult(DecoderResult.SUCCESS);
		return rip;
	}
	
	/**
	 * Takes text up to the next '$' or '#', or everything readable if there is none. A '$' or '#'
	 * inside the text ends the piece there too. Returns null when the reader is already on a mark.
	 * The copy is a new buffer passed to the next handler.
	 */
	private ByteBuf getRtsp(ChannelHandlerContext ctx) {
		//this is a RTSP frame which will be processed by rtsp decoder
		int rtpIdx = cbb.forEachByte(new ByteProcessor() {
			public boolean process(byte value) throws Exception {
				return (RFC_DATA_MARK!=value && ED137_DATA_MARK!=value);
			}
		});

		int byteCnt = 0;

		if (rtpIdx<0) {
			byteCnt = cbb.readableBytes();
		} else {
			// forEachByte returns an absolute index, so subtract readerIndex to get a count.
			byteCnt = rtpIdx-cbb.readerIndex();
		}

		if (byteCnt<=0) {
			return null;
		}

		//copy the RTSP bytes up to the next interleaved packet into a new buffer
		ByteBuf bb = ctx.alloc().buffer(byteCnt);
		cbb.readBytes(bb);
	
		return bb;
	}

	public RtspInterceptor() {
	}
	
    /**
     * Releases the accumulated buffers when the handler leaves the pipeline.
     */
    @Override
    public final void handlerRemoved(ChannelHandlerContext ctx) throws Exception {
        if (cbb!=null) {
        	cbb.release();
        	cbb = null;
        }
    }

	@Override
	public void channelRead(ChannelHandlerContext ctx, Object msg) throws Exception {
		if (!(msg instanceof ByteBuf)) {
			ctx.fireChannelRead(msg);
			return;
		}

		if (cbb==null) {
			//cbb keeps references to each ByteBuf received in buffer to protect it from being released
			//when original ByteBuf has been rereased by upstream handler 
			//cbb is also expandable similar to FrameDecoder etc.
			cbb = ctx.alloc().compositeBuffer(Integer.MAX_VALUE);
		}
		// true advances the writer index so the new bytes become readable. The composite now owns
		// msg.
		cbb.addComponent(true, (ByteBuf)msg);
			
		// Repeat until a pass makes no progress, which means the remaining bytes are an incomplete
		// frame.
		while (cbb.isReadable()) {
			boolean ripRead = false;
			boolean rtspRead = false;
			
			//process all interleaved packets
			while (cbb.isReadable()) {
				byte chmark = (byte)cbb.getUnsignedByte(cbb.readerIndex());
				if (RFC_DATA_MARK!=chmark) {
					break;
				}

				RtspInterleavedPacket rip = getRfcInterleavedPacket(ctx);
				if (rip==null) {
					break;
				}

				ripRead = true;
				ctx.fireChannelRead(rip);
			}

			//and all ED-137 interleaved packets
			while (cbb.isReadable()) {
				byte chmark = (byte)cbb.getUnsignedByte(cbb.readerIndex());
				if (ED137_DATA_MARK!=chmark) {
					break;
				}

				RtspInterleavedPacket rip = getEd137InterleavedPacket(ctx);
				if (rip==null) {
					break;
				}

				ripRead = true;
				ctx.fireChannelRead(rip);
			}

			//...then the rest of RTSP frames up to the next RTP packet
			while (cbb.isReadable()) {
				byte chmark = (byte)cbb.getUnsignedByte(cbb.readerIndex());
				if (RFC_DATA_MARK==chmark || ED137_DATA_MARK==chmark) {
					break;
				}

				ByteBuf bb = getRtsp(ctx);
				if (bb==null) {
					break;
				}

				rtspRead = true;
				ctx.fireChannelRead(bb);
			}

			// Nothing parsed in this pass, so leave the rest buffered for the next read.
			if (!ripRead && !rtspRead) {
				break;
			}
		}
	}

	@Override
	public void channelReadComplete(ChannelHandlerContext ctx) throws Exception {
		if (cbb!=null) {
			// Frees fully read components once per read batch; unread bytes are kept.
			cbb.discardReadComponents();
		}
		ctx.fireChannelReadComplete();
	}

}
