package com.braderen.common.oligo.data;

import java.io.Serializable;

/**
 * Design rules shared by primers and probes: the oligo length range, the ideal Tm, the longest
 * run of one base, and the internal free-energy limits of hairpins and self-dimers (positive
 * magnitudes in kcal/mol).
 */
public class OligoParameters implements Serializable {

	protected int itsMinLength = 18;
	protected int itsMaxLength = 24;
	protected float itsIdealTm = 60.0F;
	protected int itsMaxRunLen = 4;
	protected float itsHPDGIntr = 3.0F;
	protected float itsDimerDGIntr = 6.0F;

	public int getMinLength() {
		return itsMinLength;
	}

	public int getMaxLength() {
		return itsMaxLength;
	}

	public float getIdealTm() {
		return itsIdealTm;
	}

	public int getMaxRunLen() {
		return itsMaxRunLen;
	}

	public float getHairpinInternalDG() {
		return itsHPDGIntr;
	}

	public float getSelfDimerInternalDG() {
		return itsDimerDGIntr;
	}
}
