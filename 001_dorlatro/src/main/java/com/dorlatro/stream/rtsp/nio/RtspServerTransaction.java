package com.dorlatro.stream.rtsp.nio;

import com.dorlatro.stream.rtsp.RtspUtility;

import io.netty.buffer.ByteBuf;
import io.netty.channel.Channel;
import io.netty.channel.ChannelFuture;
import io.netty.channel.ChannelFutureListener;
import io.netty.handler.codec.http.FullHttpRequest;
import io.netty.handler.codec.http.FullHttpResponse;

import java.io.IOException;
import java.net.InetSocketAddress;

/**
 * Writes RTSP responses, requests and interleaved data to one channel. send() returns at once;
 * sendAndWait() blocks until the write completes.
 */
public class RtspServerTransaction {
	private Channel ch = null;

	public RtspServerTransaction(Channel ch) {
		if (ch==null) {
			throw new IllegalArgumentException("Specify a channel");
		}
		this.ch = ch;
	}

	public InetSocketAddress getRemoteAddress() {
		return ((InetSocketAddress)ch.remoteAddress());
	}

	public void send(FullHttpResponse httpResponse, ChannelFutureListener cfl) {
		if (httpResponse==null) {
			throw new IllegalArgumentException("Specify an RTSP response to send");
		}
		
		// With a null cfl, a write failure is not reported anywhere.
		ChannelFuture cf = ch.writeAndFlush(httpResponse);
		if (cfl!=null) {
			//if an error happens, it will be reported to the listener, but the processing continues
			cf.addListener(cfl);
		} 
	}
	
	/**
	 * Throws IllegalArgumentException for a null response, and IOException (with the cause when
	 * present) if the write fails.
	 */
	public void sendAndWait(FullHttpResponse httpResponse) throws IOException {
		if (httpResponse==null) {
			throw new IllegalArgumentException("Specify an RTSP response to send");
		}

		ChannelFuture cf = ch.writeAndFlush(httpResponse);
		cf.awaitUninterruptibly();
		if (!cf.isSuccess()) { //if an error happens, report it
			String error = "Cannot send RTSP response to " + getRemoteAddress().toString();
			if (cf.cause()!=null) {
				throw new IOException(error, cf.cause());
			} else {
				throw new IOException(error);
			}
		}
	}

	public void send(FullHttpRequest httpRequest, ChannelFutureListener cfl) {
		if (httpRequest==null) {
			throw new IllegalArgumentException("Specify an RTSP request to send");
		}
		
		ChannelFuture cf = ch.writeAndFlush(httpRequest);
		if (cfl!=null) {
			//if an error happens, it will be reported to the listener, but the processing continues
			cf.addListener(cfl);
		} 
	}
	
	public void sendAndWait(FullHttpRequest httpRequest) throws IOException {
		if (httpRequest==null) {
			throw new IllegalArgumentException("Specify an RTSP request to send");
		}

		ChannelFuture cf = ch.writeAndFlush(httpRequest);
		cf.awaitUninterruptibly();
		if (!cf.isSuccess()) { //if an error happens, report it
			String error = "Cannot send RTSP request to " + getRemoteAddress().toString();
			if (cf.cause()!=null) {
				throw new IOException(error, cf.cause());
			} else {
				throw new IOException(error);
			}
		}
	}

	public void send(int chId, byte data[], ChannelFutureListener cfl) {
		// The data is framed with the channel id by RtspUtility.getInterleaved before writing.
		ByteBuf bb = RtspUtility.getInterleaved(chId, data);
		ChannelFuture cf = ch.writeAndFlush(bb);
		if (cfl!=null) {
			//if an error happens, it will be reported to the listener, but the processing continues
			cf.addListener(cfl);
		} 
	}

	/**
	 * Blocks until written; throws IOException if the write fails.
	 */
	public void sendAndWait(int chId, byte data[]) throws IOException {
		ByteBuf bb = RtspUtility.getInterleaved(chId, data);
		ChannelFuture cf = ch.writeAndFlush(bb);
		cf.awaitUninterruptibly();
		if (!cf.isSuccess()) { //if an error happens, report it
			String error = "Cannot send RTSP interleaved data to " + getRemoteAddress().toString();
			if (cf.cause()!=null) {
				throw new IOException(error, cf.cause());
			} else {
				throw new IOException(error);
			}
		}
	}

}
