package com.braderen.common.primer.data;

import com.braderen.common.oligo.data.OligoParameters;

/**
 * Primer design parameters.
 */
public class PrimerParameters extends OligoParameters {
	/** Highest junction search effort; the settings file may lower it to no less than 20. */
	public static final int JUNCTION_PRIMER_SEARCH_EFFORT_DEFAULT = 50;

	/** 16 for plain primers; other types carry the T7 promoter tail on the anti-sense primer. */
	protected int itsPrimerSearchType = 16;

	public int getPrimerSearchType() {
		return itsPrimerSearchType;
	}
}
