package com.braderen.common.oligo.data;

/**
 * The site of a probe pair on the template that primers are placed around: the start, length and
 * Tm of its first and second probe.
 */
public class PrimerSite {
	public int firstStart;
	public int firstLength;
	public float firstTm;
	public int secondStart;
	public int secondLength;
	public float secondTm;

	/** True when the two sites, from first probe start to second probe end, meet. */
	public boolean overlaps(PrimerSite site) {
		return firstStart < site.secondStart + site.secondLength && site.firstStart < secondStart + secondLength;
	}
}
