package com.braderen.common.oligo.data;

/**
 * Two scored oligo sites used together, such as the two probes of a FRET pair, and the pair's
 * score. Pairs sort by score, then by the first site's position.
 */
public class OligoPair implements Comparable {
	public int firstPosition;
	public int firstExtraLength;
	public float firstScore;
	public float firstTm;
	public int secondPosition;
	public int secondExtraLength;
	public float secondScore;
	public float secondTm;
	public float score;

	public OligoPair() {
	}

	public OligoPair(OligoPair pair) {
		copyFrom(pair);
	}

	public void set(OligoRange first, OligoRange second, float score) {
		firstPosition = first.start;
		firstExtraLength = first.lengthIndex;
		firstScore = first.score;
		firstTm = first.tm;
		secondPosition = second.start;
		secondExtraLength = second.lengthIndex;
		secondScore = second.score;
		secondTm = second.tm;
		this.score = score;
	}

	public void copyFrom(OligoPair pair) {
		firstPosition = pair.firstPosition;
		firstExtraLength = pair.firstExtraLength;
		firstScore = pair.firstScore;
		firstTm = pair.firstTm;
		secondPosition = pair.secondPosition;
		secondExtraLength = pair.secondExtraLength;
		secondScore = pair.secondScore;
		secondTm = pair.secondTm;
		score = pair.score;
	}

	/** True when the stretches from first to second site of the two pairs meet. */
	public boolean overlaps(OligoPair pair) {
		return firstPosition <= pair.secondPosition && pair.firstPosition <= secondPosition;
	}

	public void setScore(float score) {
		this.score = score;
	}

	public int compareTo(Object o) {
		OligoPair other = (OligoPair) o;
		if (score != other.score) {
			return Float.compare(score, other.score);
		}
		return Integer.compare(firstPosition, other.firstPosition);
	}
}
