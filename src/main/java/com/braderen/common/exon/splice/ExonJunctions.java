package com.braderen.common.exon.splice;

import com.braderen.common.exon.data.Exon;

import java.util.ArrayList;
import java.util.List;

/**
 * The exon-junction rule of a primer search: at least one primer of a pair has to cross the
 * junction that ends the exon it starts in, and the two primers may not lie in one exon.
 * Positions are 0-based here; exons and splice sites are given 1-based, a site being the last base
 * of the exon before the junction.
 */
public class ExonJunctions {
	private List regions = new ArrayList();
	private int[] sitePositions = new int[0];

	public void setRegions(List regions) {
		this.regions = regions;
	}

	public void setSitePositions(int[] sitePositions) {
		this.sitePositions = sitePositions;
	}

	/**
	 * Whether the primer at start (len bases), starting in exon exonIndex, covers that exon's
	 * junction or ends right at it.
	 */
	public boolean hasNearbySite(int start, int len, boolean sense, int exonIndex) {
		if (exonIndex < 0 || exonIndex >= sitePositions.length) {
			return false;
		}
		int site = sitePositions[exonIndex];
		return start <= site && site <= start + len;
	}

	/**
	 * Whether one exon holds the whole pair, from the sense primer's start to the anti-sense
	 * primer's end.
	 */
	public boolean containsRegion(int senseStart, int senseLength, int antisenseStart, int antisenseLength) {
		for (int i = 0; i < regions.size(); i++) {
			Exon exon = (Exon) regions.get(i);
			if (exon.getStartPos() <= senseStart + 1 && antisenseStart + antisenseLength <= exon.getEndPos()) {
				return true;
			}
		}
		return false;
	}
}
