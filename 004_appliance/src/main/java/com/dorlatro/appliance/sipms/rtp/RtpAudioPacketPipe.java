/*
 * Wraps another RTP packet pipe and pairs it with an audio media format, so code holding the pipe
 * can also ask which audio format it carries. Every pipe operation is forwarded unchanged to the
 * wrapped pipe, from opening and closing to reading and sending. The wrapped pipe owns the socket
 * and all pipe state; this class adds only the format.
 */
package com.dorlatro.appliance.sipms.rtp;

import com.dorlatro.media.AudioMediaFormat;
import com.dorlatro.protocol.rtp.RtpPacket;
import com.dorlatro.protocol.rtp.nio.RtpPacketListener;
import com.dorlatro.protocol.rtp.nio.RtpPacketPipe;

import java.io.IOException;
import java.net.InetSocketAddress;

public class RtpAudioPacketPipe implements RtpPacketPipe
{
    /**
     * The pipe that every call is forwarded to. It is not checked for null, so a null here fails
     * on the first forwarded call.
     */
    private RtpPacketPipe rtpPacketPipe;
    private AudioMediaFormat audioMediaFormat;

    public RtpAudioPacketPipe(RtpPacketPipe rtpPacketPipe, AudioMediaFormat audioMediaFormat)
    {
        this.rtpPacketPipe = rtpPacketPipe;
        this.audioMediaFormat = audioMediaFormat;
    }

    /**
     * Returns the format given at construction; nothing in this class reads or checks it.
     */
    public AudioMediaFormat getAudioMediaFormat()
    {
        return audioMediaFormat;
    }

    @Override
    public void setRtpPacketListener(RtpPacketListener rtpPacketListener)
    {
        rtpPacketPipe.setRtpPacketListener(rtpPacketListener);
    }

    @Override
    public InetSocketAddress getLocalSocketAddress()
    {
        return rtpPacketPipe.getLocalSocketAddress();
    }

    @Override
    public InetSocketAddress getRemoteSocketAddress()
    {
        return rtpPacketPipe.getRemoteSocketAddress();
    }

    @Override
    public void open() throws IOException
    {
        rtpPacketPipe.open();
    }

    @Override
    public void close() throws IOException
    {
        rtpPacketPipe.close();
    }

    @Override
    public boolean isOpen()
    {
        return rtpPacketPipe.isOpen();
    }

    @Override
    public int read() throws IOException
    {
        return rtpPacketPipe.read();
    }

    @Override
    public int send(RtpPacket rtpPacket, InetSocketAddress toAddress) throws IOException
    {
        return rtpPacketPipe.send(rtpPacket, toAddress);
    }

    @Override
    public int send(RtpPacket rtpPacket) throws IOException
    {
        return rtpPacketPipe.send(rtpPacket);
    }
}
