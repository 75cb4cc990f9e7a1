package com.braderen.common.exon.splice;

/**
 * The junction rule of a search without exon junctions: every primer and every pair passes.
 */
public class PermissiveJunctions extends ExonJunctions {

	public boolean hasNearbySite(int start, int len, boolean sense, int exonIndex) {
		return true;
	}

	public boolean containsRegion(int senseStart, int senseLength, int antisenseStart, int antisenseLength) {
		return false;
	}
}
