/*
 * Orders Capture objects for sorting by start date/time, then source id, ordinal position and file
 * type name, with a null Capture placed before any non-null one.
 */
package com.dorlatro.metadata;

import java.util.Comparator;

/**
 * Utility class for sorting Capture objects
 *
 */
public class CaptureComparator implements Comparator<Capture> {
	
	public CaptureComparator() {
	}
	
	@Override
	public int compare(Capture o1, Capture o2) {
		
		// A null o1 sorts first, and two nulls compare equal.
		if (o1 == null)
			return (o2 == null ? 0 : -1);
		else
		if (o2 == null)
			return (o1 == null ? 0 : 1);
		
		// check for equality--compare the identifying fields
		if (o1.getStartDateTime().equals(o2.getStartDateTime()) &&
			o1.getSourceId().equals(o2.getSourceId()) &&
			o1.getOrdinalPosition().equals(o2.getOrdinalPosition()) &&
			o1.getFileType().equals(o2.getFileType()))
			return 0;
		
		// check for primary order--start date/time
		int r = o1.getStartDateTime().compareTo(o2.getStartDateTime());
		
		// Each tie-breaker runs only while r is still zero; file types compare by their enum name
		// text.
		if (r == 0)
			r = o1.getSourceId().toString().compareTo(o2.getSourceId().toString());
		if (r == 0)
			r = o1.getOrdinalPosition().compareTo(o2.getOrdinalPosition());
		if (r == 0)
			r = o1.getFileType().toString().compareTo(o2.getFileType().toString());
		
		return r;
	}
}
