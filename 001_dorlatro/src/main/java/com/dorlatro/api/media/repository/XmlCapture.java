package com.dorlatro.api.media.repository;

import com.dorlatro.metadata.Capture;
import com.dorlatro.metadata.CaptureFileType;
import com.dorlatro.metadata.SessionMetaData;

/**
 * 
 * Helper class for indexing meta data XML files cached in a
 * {@link com.dorlatro.cfs.Cfs}.
 * 
 */
class XmlCapture extends Capture {

	/**
	 * Key of a session's XML file in the CFS: the first capture's source id, or "mediaRepo" when
	 * there are no captures, and the start time in milliseconds as the ordinal, e.g. 1000 for a
	 * start one second after the epoch. Adding and removing rebuild this key, so both must see the
	 * same captures and start time.
	 */
	public XmlCapture(SessionMetaData smd) {
		String sourceId = "mediaRepo";
		if (smd.getCaptures().size() > 0) {
			sourceId = smd.getCaptures().get(0).getSourceId();
		}
		setSourceId(sourceId);
		setOrdinalPosition(smd.getStartDateTime().getTime());
		setFileType(CaptureFileType.XML);
	}
}
