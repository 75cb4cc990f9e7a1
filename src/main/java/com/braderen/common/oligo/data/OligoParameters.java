package com.braderen.common.oligo.data;

import java.io.Serializable;

/**
 * Design rules shared by primers and probes: the oligo length range, the ideal Tm, the longest
 * run of one base, the free-energy limits of hairpins and self-dimers, inside and at the 3' end
 * (positive magnitudes in kcal/mol), the Tm tolerance and how many alternate oligos to give.
 */
public class OligoParameters implements Serializable {

	protected int itsMinLength = 18;
	protected int itsMaxLength = 24;
	protected float itsIdealTm = 60.0F;
	protected int itsMaxRunLen = 4;
	protected float itsHPDGIntr = 3.0F;
	protected float itsDimerDGIntr = 6.0F;
	protected float itsHPDG3End = 2.0F;
	protected float itsDimerDG3End = 5.0F;
	protected float itsTmTolerance = 5.0F;
	protected int itsAltOligoCount = 4;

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

	public float getHairpin3EndDG() {
		return itsHPDG3End;
	}

	public float getSelfDimer3EndDG() {
		return itsDimerDG3End;
	}

	public float getTmTolerance() {
		return itsTmTolerance;
	}

	public int getAlternateOligoCount() {
		return itsAltOligoCount;
	}
}
