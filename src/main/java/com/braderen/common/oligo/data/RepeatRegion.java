package com.braderen.common.oligo.data;

import java.util.Set;
import java.util.TreeSet;

/**
 * A repeat region of a masked sequence, 1-based and inclusive; regions sort by their start.
 */
public class RepeatRegion implements Comparable {
	private int start;
	private int end;

	public RepeatRegion(int start, int end) {
		this.start = start;
		this.end = end;
	}

	/**
	 * The positions the region covers, as Integers.
	 */
	public Set getRegionSet() {
		Set positions = new TreeSet();
		for (int i = start; i <= end; i++) {
			positions.add(Integer.valueOf(i));
		}
		return positions;
	}

	public int compareTo(Object obj) {
		RepeatRegion other = (RepeatRegion) obj;
		return (start != other.start) ? Integer.compare(start, other.start) : Integer.compare(end, other.end);
	}

	public String toString() {
		return start + ".." + end;
	}
}
