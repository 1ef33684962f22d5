package com.esri.arcgis.discovery.util;

import java.util.ArrayList;
import java.util.List;

/**
 * A span of time, from one instant to another, in milliseconds, both ends included.
 */
public class TimeSpan {
	private final long from;
	private final long to;

	public TimeSpan(long from, long to) {
		this.from = from;
		this.to = to;
	}

	public long size() {
		return to - from;
	}

	public boolean overlaps(TimeSpan other) {
		return from <= other.to && other.from <= to;
	}

	/**
	 * @return this span cut into consecutive spans of the given minutes, the last one shorter if need be
	 */
	public TimeSpan[] splitByMinutes(int minutes) {
		// The long literal makes the product long, so large minute counts do not overflow int: 60
		// minutes gives 3,600,000.
		long step = minutes * 60000L;
		List<TimeSpan> spans = new ArrayList<TimeSpan>();
		// minutes must be positive. From 0 to 150000 by 1 minute gives [0,60000], [60000,120000],
		// [120000,150000].
		for (long start = from; start < to; start += step) {
			spans.add(new TimeSpan(start, Math.min(start + step, to)));
		}
		return spans.toArray(new TimeSpan[0]);
	}
}
