/*
 * Holds a mutant pair rating, product Tm and TaOpt floats, and wild and mutant amplicon strings,
 * all set and read through plain accessors with no checks, and renders them as text.
 */
package com.braderen.common.hrm.data;

public class MutantAmpliconInfo {

	/**
	 * Protected, unlike the other fields, so subclasses and classes in this package can read or
	 * assign it directly without the setter.
	 */
	protected float mutantPairRating;

	private float mutantProdTm;
	private float mutantProdTaOpt;
	private String wildAmplicon;
	private String mutantAmplicon;

	public float getMutantPairRating() {
		return mutantPairRating;
	}

	public void setMutantPairRating(float mutantPairRating) {
		this.mutantPairRating = mutantPairRating;
	}

	public float getMutantProdTm() {
		return mutantProdTm;
	}

	public void setMutantProdTm(float mutantProdTm) {
		this.mutantProdTm = mutantProdTm;
	}

	public float getMutantProdTaOpt() {
		return mutantProdTaOpt;
	}

	public void setMutantProdTaOpt(float mutantProdTaOpt) {
		this.mutantProdTaOpt = mutantProdTaOpt;
	}

	public String getWildAmplicon() {
		return wildAmplicon;
	}

	public void setWildAmplicon(String wildAmplicon) {
		this.wildAmplicon = wildAmplicon;
	}

	public String getMutantAmplicon() {
		return mutantAmplicon;
	}

	public void setMutantAmplicon(String mutantAmplicon) {
		this.mutantAmplicon = mutantAmplicon;
	}

	@Override
	public String toString() {

		// Builds five lines, each a fixed label, a space, the value and a newline, so a
		// mutantPairRating of 0.5 prints "itsMutantPairRating 0.5" and an unset amplicon prints
		// "null".
		StringBuilder itsDisplay = new StringBuilder("itsMutantPairRating " + mutantPairRating + "\n");
		itsDisplay.append("itsMutantProdTm " + mutantProdTm + "\n");
		itsDisplay.append("itsMutantProdTaOpt " + mutantProdTaOpt + "\n");
		itsDisplay.append("itsWildAmplicon " + wildAmplicon + "\n");
		itsDisplay.append("itsMutantAmplicon " + mutantAmplicon + "\n");

		return itsDisplay.toString();
	}

}
