package com.braderen.common.oligo.data;

/**
 * A scored oligo site: its absolute start, its length index above the minimum length, its score
 * and Tm. Sites sort by score, then start.
 */
public class OligoRange implements Comparable {
	public int start;
	public int lengthIndex;
	public float score;
	public float tm;

	public OligoRange() {
	}

	public OligoRange(int start, int lengthIndex, float score, float tm) {
		this.start = start;
		this.lengthIndex = lengthIndex;
		this.score = score;
		this.tm = tm;
	}

	public OligoRange(OligoRange range) {
		this(range.start, range.lengthIndex, range.score, range.tm);
	}

	public int compareTo(Object o) {
		OligoRange other = (OligoRange) o;
		if (score != other.score) {
			return Float.compare(score, other.score);
		}
		return Integer.compare(start, other.start);
	}
}
