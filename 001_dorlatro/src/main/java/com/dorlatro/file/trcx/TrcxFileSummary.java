package com.dorlatro.file.trcx;

import com.dorlatro.file.trcx.stream.TrcxDataStreamSummary;

import java.util.LinkedHashMap;
import java.util.Map;

/**
 * What a TRCX capture file holds, as read by {@link com.dorlatro.file.TrcxFileUtility}.
 */
public class TrcxFileSummary {

	/** The file's path. */
	public String path;

	/** The file format version. */
	public int version;

	/** The number of records of any kind in the file. */
	public long recordCnt;

	/** The meta data (data) streams by stream ID. */
	public Map<Integer, TrcxDataStreamSummary> metaDataStreamSummaries = new LinkedHashMap<>();
}
