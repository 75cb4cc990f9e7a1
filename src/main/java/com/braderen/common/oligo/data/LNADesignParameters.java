package com.braderen.common.oligo.data;

/**
 * Where LNA bases go in a probe: the phase of the first one, the spacing between them and how
 * many there are.
 */
public class LNADesignParameters {
	private int phaseValue;
	private int baseFrequency;
	private int numberOfBases;

	public LNADesignParameters(int phaseValue, int baseFrequency, int numberOfBases) {
		this.phaseValue = phaseValue;
		this.baseFrequency = baseFrequency;
		this.numberOfBases = numberOfBases;
	}

	public int getLNAPhaseValue() {
		return phaseValue;
	}

	public int getLNABaseFrequency() {
		return baseFrequency;
	}

	public int getNumberOfLNABases() {
		return numberOfBases;
	}
}
