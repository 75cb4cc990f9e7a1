package com.braderen.common.blast.data;

import java.util.Set;
import java.util.TreeSet;

/**
 * One BLAST hit.
 */
public class CHomologySeq {

	/**
	 * The query positions its regions cover.
	 */
	public Set getRegionsSet() {
		return new TreeSet();
	}
}
