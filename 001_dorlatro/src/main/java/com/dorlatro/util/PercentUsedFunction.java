package com.dorlatro.util;

import java.util.function.BiFunction;

/**
 * Percent Used Space Function class to report the percentage of disk
 * in use as a ratio of total disk space rounded up to the nearest whole integer.
 */
public class PercentUsedFunction implements BiFunction<Long, Long, Integer> {

	/**
	 * Method to calculate the percentage of used space based on used disk space and total
	 * disk space. The percentage is rounded up to nearest whole integer.
	 *
	 * @param used  Used space, in bytes.
	 * @param total Total disk space, in bytes.
	 * @return Percentage of used disk rounded up to the nearest whole integer.
	 */
	@Override
	public Integer apply(Long used, Long total) {
		// A non-positive total reports 100, and used at or above total is capped at 100.
		if (total <= 0)
			return 100;
		if (used <= 0)
			return 0;
		if (used >= total)
			return 100;
		// Rounded up, so 999 used bytes of 1000 gives ceil(99.9) = 100.
		return (int) Math.ceil((used * 100D) / total);
	}
}
