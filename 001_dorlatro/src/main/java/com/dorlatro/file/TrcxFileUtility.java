package com.dorlatro.file;

import com.dorlatro.file.trcx.TrcxFilePacket;
import com.dorlatro.file.trcx.TrcxFileSummary;
import com.dorlatro.file.trcx.stream.TrcxDataStreamSummary;
import com.dorlatro.media.DataMediaFormat;

import java.io.BufferedInputStream;
import java.io.DataInputStream;
import java.io.EOFException;
import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.Arrays;

/**
 * Reads TRCX capture files.
 * <p>
 * The TRCX container's own specification is not in this project, so this reads the plainest
 * container that carries what the media repository rebuilder reads (a capture's meta data
 * stream); all numbers are big-endian:
 * <pre>
 *   file    = MAGIC ("TRCX", 4 bytes) VERSION (int) record*
 *   record  = type (byte) streamId (int) length (int) payload (length bytes)
 *   type {@link #RECORD_DATA_STREAM_START}: payload = {@link DataMediaFormat#toByteArray()} of the data stream
 *   type {@link #RECORD_DATA_PACKET}:       payload = timestamp (long, ms since the epoch) data (the rest)
 * </pre>
 * Records of other types (audio streams, for instance) are skipped by their length.
 */
public class TrcxFileUtility {

	public static final byte[] MAGIC = { 'T', 'R', 'C', 'X' };
	public static final int VERSION = 1;
	public static final int RECORD_DATA_STREAM_START = 1;
	public static final int RECORD_DATA_PACKET = 2;

	private TrcxFileUtility() {
	}

	/**
	 * Reads a TRCX capture file.
	 *
	 * @param path the file's path.
	 * @param withData true to keep the data packets, false to count them only.
	 * @return the file's streams.
	 * @throws IOException if the file cannot be read or is not a TRCX file.
	 */
	public static TrcxFileSummary getFileSummary(String path, boolean withData) throws IOException {
		TrcxFileSummary summary = new TrcxFileSummary();
		summary.path = path;
		try (DataInputStream in = new DataInputStream(new BufferedInputStream(Files.newInputStream(Paths.get(path))))) {
			byte[] magic = new byte[MAGIC.length];
			in.readFully(magic);
			if (!Arrays.equals(magic, MAGIC)) {
				throw new IOException("Not a TRCX file: " + path);
			}
			summary.version = in.readInt();
			if (summary.version != VERSION) {
				throw new IOException("Unsupported TRCX version " + summary.version + ": " + path);
			}
			while (true) {
				int type = in.read();
				if (type < 0) {
					break;
				}
				int streamId;
				int length;
				byte[] payload;
				try {
					streamId = in.readInt();
					length = in.readInt();
					if (length < 0) {
						throw new IOException("Corrupt TRCX record length " + length + ": " + path);
					}
					payload = new byte[length];
					in.readFully(payload);
				} catch (EOFException e) {
					throw new IOException("Truncated TRCX file: " + path, e);
				}
				summary.recordCnt++;
				switch (type) {
				case RECORD_DATA_STREAM_START:
					DataMediaFormat format = new DataMediaFormat();
					format.fromByteArray(payload);
					summary.metaDataStreamSummaries.put(streamId, new TrcxDataStreamSummary(streamId, format));
					break;
				case RECORD_DATA_PACKET:
					TrcxDataStreamSummary dss = summary.metaDataStreamSummaries.get(streamId);
					if (dss == null) {
						throw new IOException("TRCX data packet of unknown stream " + streamId + ": " + path);
					}
					if (payload.length < 8) {
						throw new IOException("Corrupt TRCX data packet: " + path);
					}
					dss.packetCnt++;
					if (withData) {
						long timestamp = 0;
						for (int idx = 0; idx < 8; idx++) {
							timestamp = (timestamp << 8) | (payload[idx] & 0xff);
						}
						dss.dataPackets.add(new TrcxFilePacket(streamId, timestamp, Arrays.copyOfRange(payload, 8, payload.length)));
					}
					break;
				default:
					break;
				}
			}
		}
		return summary;
	}
}
