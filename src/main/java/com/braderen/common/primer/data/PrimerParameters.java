package com.braderen.common.primer.data;

import com.braderen.common.oligo.data.OligoParameters;

import java.util.ArrayList;
import java.util.List;

/**
 * PCR primer design parameters: where on the template to search, the product length range, the
 * annealing temperature, the limits on each primer and on the pair, and the modes of the search
 * (SNP, exon junction, single given primer, multiplex). Free-energy limits are positive magnitudes
 * in kcal/mol.
 */
public class PrimerParameters extends OligoParameters {
	/** Highest junction search effort; the settings file may lower it to no less than 20. */
	public static final int JUNCTION_PRIMER_SEARCH_EFFORT_DEFAULT = 50;

	/** 16 for plain primers; other types carry the T7 promoter tail on the anti-sense primer. */
	protected int itsPrimerSearchType = 16;

	/**
	 * 0 downstream (within itsMaxBasesFromEnd of the 3' end), 1 upstream, 2 whole sequence,
	 * 5 the base-pair range itsBPStartRange..itsBPEndRange, 6 both primers near the ends.
	 */
	protected int itsSearchLocation = 2;
	protected int itsMaxBasesFromEnd = 200;
	protected int itsBPStartRange = 0;
	protected int itsBPEndRange = 0;
	protected int itsMinProductLen = 100;
	protected int itsMaxProductLen = 300;
	protected int itsSearchEffort = 30;
	protected int itsMaxAmpliconN = 0;
	protected boolean itsOptimizeTm = true;
	protected float itsIdealTa = 56.0F;
	protected float itsTaTolerance = 5.0F;
	protected float itsMaxTmMismatch = 5.0F;
	protected float itsCrossDimerDGIntr = 8.0F;
	protected float itsCrossDimerDG3End = 5.0F;
	protected int itsMinGCClamp = 1;
	protected float its3EndDGLimit = 9.0F;
	protected boolean itsGCPerChecked = false;
	protected float itsGCPercentageMin = 40.0F;
	protected float itsGCPercentageMax = 60.0F;
	protected boolean itsAvoidTemplateStruct = false;
	protected boolean itsMultiplexing = false;
	protected boolean itsExonIntronJunctionSearch = false;
	/** Exon pairs of a junction search, each written "[s..e and s..e]". */
	protected List itsSelectedExonsList = new ArrayList();
	/** The given primer of a single-primer search, and whether it is the sense primer. */
	protected String itsSinglePrimer = "";
	protected boolean itsSense = true;

	public int getPrimerSearchType() {
		return itsPrimerSearchType;
	}

	public int getSearchLocation() {
		return itsSearchLocation;
	}

	public void setSearchLocation(int location) {
		itsSearchLocation = location;
	}

	public int getMaxBasesFromEnd() {
		return itsMaxBasesFromEnd;
	}

	public int getBPStartRange() {
		return itsBPStartRange;
	}

	public void setBPStartRange(int start) {
		itsBPStartRange = start;
	}

	public int getBPEndRange() {
		return itsBPEndRange;
	}

	public void setBPEndRange(int end) {
		itsBPEndRange = end;
	}

	public int getMinProductLen() {
		return itsMinProductLen;
	}

	public int getMaxProductLen() {
		return itsMaxProductLen;
	}

	public int getSearchEffort() {
		return itsSearchEffort;
	}

	public int getMaxAmpliconN() {
		return itsMaxAmpliconN;
	}

	public boolean getOptimizeTm() {
		return itsOptimizeTm;
	}

	public float getIdealTa() {
		return itsIdealTa;
	}

	public float getTaTolrence() {
		return itsTaTolerance;
	}

	public float getMaxTmMismatch() {
		return itsMaxTmMismatch;
	}

	public float getCrossDimerInternalDG() {
		return itsCrossDimerDGIntr;
	}

	public float getCrossDimer3EndDG() {
		return itsCrossDimerDG3End;
	}

	public int getMinGCClamp() {
		return itsMinGCClamp;
	}

	public float get3EndDGlimit() {
		return its3EndDGLimit;
	}

	public boolean isGCPerChecked() {
		return itsGCPerChecked;
	}

	public float getGCpercentageMin() {
		return itsGCPercentageMin;
	}

	public float getGCpercentageMax() {
		return itsGCPercentageMax;
	}

	public boolean isAvoidTemplateStruct() {
		return itsAvoidTemplateStruct;
	}

	public boolean isMultiplexing() {
		return itsMultiplexing;
	}

	public void setMultiplexing(boolean multiplexing) {
		itsMultiplexing = multiplexing;
	}

	public boolean isExonIntronJunctionSearch() {
		return itsExonIntronJunctionSearch;
	}

	public List getSelectedExonsList() {
		return itsSelectedExonsList;
	}

	public void setSelectedExonsList(List exons) {
		itsSelectedExonsList = exons;
	}

	public String getSinglePrimer() {
		return itsSinglePrimer;
	}

	public void setSinglePrimer(String primer) {
		itsSinglePrimer = primer;
	}

	public boolean isSense() {
		return itsSense;
	}

	public void setSense(boolean sense) {
		itsSense = sense;
	}
}
