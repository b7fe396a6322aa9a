/*
 * Orders keys by the integer after their last dot, so "list.2" sorts before "list.10"; keys
 * without a numeric suffix compare equal.
 */
package com.dorlatro.config;

import java.util.Comparator;

class PropertyListKeyComparator implements Comparator<String> {

	@Override
	public int compare(String o1, String o2) {
		try {
			int i1=Integer.valueOf(o1.substring(o1.lastIndexOf('.')+1));
			int i2=Integer.valueOf(o2.substring(o2.lastIndexOf('.')+1));
			if (i1<i2) return -1;
			if (i1>i2) return 1;
			return 0;
		}
		catch (NumberFormatException e) {
			return 0;
		}
	}

}
