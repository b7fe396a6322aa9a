package com.dorlatro.metadata;

import java.util.Comparator;

/**
 * Utility class for sorting DataTag objects
 *
 */
public class DataTagComparator implements Comparator<DataTag> {

	public DataTagComparator() {
	}

	@Override
	public int compare(DataTag o1, DataTag o2) {

		if (o1 == null)
			return (o2 == null ? 0 : -1);
		else
		if (o2 == null)
			return 1;

		// check for equality--compare the identifying fields
		if (o1.getTagDateTime().equals(o2.getTagDateTime()) &&
			o1.getDataType() == o2.getDataType() &&
			(o1.getData() == null ? o2.getData() == null : o1.getData().equals(o2.getData())))
			return 0;

		// check for primary order--tag date/time
		int r = o1.getTagDateTime().compareTo(o2.getTagDateTime());

		if (r == 0)
			r = o1.getDataType().compareTo(o2.getDataType());
		if (r == 0)
			r = o1.getData() == null ? -1 : (o2.getData() == null ? 1 : o1.getData().compareTo(o2.getData()));

		return r;
	}
}
