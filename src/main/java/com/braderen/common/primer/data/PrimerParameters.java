package com.braderen.common.primer.data;

/**
 * Primer design parameters.
 */
public class PrimerParameters {
	/** Highest junction search effort; the settings file may lower it to no less than 20. */
	public static final int JUNCTION_PRIMER_SEARCH_EFFORT_DEFAULT = 50;
}
