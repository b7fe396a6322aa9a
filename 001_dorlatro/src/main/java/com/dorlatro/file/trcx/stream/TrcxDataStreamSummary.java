package com.dorlatro.file.trcx.stream;

import com.dorlatro.file.trcx.TrcxFilePacket;
import com.dorlatro.media.DataMediaFormat;

import java.util.ArrayList;
import java.util.List;

/**
 * A data stream of a TRCX capture file: its format, its packet count and (when read with data)
 * its packets in file order.
 */
public class TrcxDataStreamSummary {

	public int streamId;

	public DataMediaFormat format;

	public long packetCnt;

	public List<TrcxFilePacket> dataPackets = new ArrayList<>();

	public TrcxDataStreamSummary(int streamId, DataMediaFormat format) {
		this.streamId = streamId;
		this.format = format;
	}
}
