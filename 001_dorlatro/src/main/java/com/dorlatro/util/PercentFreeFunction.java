package com.dorlatro.util;

import java.util.function.BiFunction;

/**
 * Percent Free Space Function class to report the percentage of disk
 * space remaining as a ratio of total disk space rounded up to the nearest whole integer.
 */
public class PercentFreeFunction implements BiFunction<Long, Long, Integer> {

	/**
	 * Method to calculate the percentage of free space based on remaining disk space and total
	 * disk space. The percentage is rounded up to nearest whole integer.
	 *
	 * @param free  Free space, in bytes.
	 * @param total Total disk space, in bytes.
	 * @return Percentage of free disk rounded up to the nearest whole integer.
	 */
	@Override
	public Integer apply(Long free, Long total) {
		// A non-positive total or free reports 0, and free at or above total is capped at 100.
		if (total <= 0)
			return 0;
		if (free <= 0)
			return 0;
		if (free >= total)
			return 100;
		// Rounded up, so 1 free byte of 1000 gives ceil(0.1) = 1.
		return (int) Math.ceil((free * 100D) / total);
	}
}
