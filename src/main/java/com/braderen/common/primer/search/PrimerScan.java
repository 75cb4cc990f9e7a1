/*
 * Scores candidate sense and antisense primers over a sequence window and keeps the best of each
 * in sorted buckets, adding the T-at-3'-end and five-base G/C checks from taqManParams to the
 * PrimerSearcher scan. countCandidates and searchAt run the setup only while state is 0, then fill
 * energyMatrixC and energyMatrixD through initialize and checkAntisensePrimers, or, for one given
 * primer, through initParameters or evaluateAntisense, and finally call buildCandidates.
 * scoreSense and scoreAntisense sum squared penalty terms into one score per start/length cell and
 * raise failure flags, which errorSummary and hintSummary turn into messages. setRange finds a
 * given primer in the template, or in a copy carrying the SNP base, and sets the base-pair range
 * for the partner search.
 */
package com.braderen.common.primer.search;

import com.braderen.common.exon.splice.PermissiveJunctions;
import com.braderen.common.general.data.SearchOptions;
import com.braderen.common.general.data.SequenceData;
import com.braderen.common.general.utility.GeneralUtility;
import com.braderen.common.oligo.constraint.OligoScorer;
import com.braderen.common.oligo.data.DimerResult;
import com.braderen.common.oligo.data.OligoCandidate;
import com.braderen.common.oligo.data.ReactionConditions;
import com.braderen.common.oligo.data.ScoredPosition;
import com.braderen.common.primer.PrimerBundle;
import com.braderen.common.primer.data.PrimerPair;
import com.braderen.common.primer.data.PrimerStats;
import com.braderen.common.primer.data.TaqManPrimerParams;
import com.braderen.common.tempstruct.data.TemplateStruct;
import com.braderen.oligoproject.MSGBundle;

import java.text.ParseException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import javax.swing.JFrame;
import javax.swing.JOptionPane;

/**
 * Runs the scan
 */

public class PrimerScan extends PrimerSearcher {

	/**
	 * The same object that is passed to the superclass as searchOpt; setSearchRange writes the
	 * detailed-search range into it, and the scans read the G/C-count and T-base options from it.
	 */
	private TaqManPrimerParams taqManParams;

	/**
	 * 0 selects the first layout in setSearchRange; any other value selects the mirrored layout.
	 */
	private int direction = 0;
	/**
	 * Per-criterion failure flags for the given sense primer and, with the anti prefix, for the
	 * given antisense primer. They are private and only ever set to true in this class, so once
	 * raised they stay raised for this instance.
	 */
	private boolean runsFailed, gcClampFailed, hairpinFailed, selfDimerFailed, tmFailed, dGFailed,
		gcCountFailed, tBaseFailed, antiRunsFailed, antiGcClampFailed,
		antiHairpinFailed, antiSelfDimerFailed, antiTmFailed, antiDGFailed,
		antiGcCountFailed, antiTBaseFailed;

	/**
	 * Recomputed from the failure flags at the end of each full scoreSense or scoreAntisense call;
	 * initParameters and evaluateAntisense may then force them to false.
	 */
	boolean senseClear = false, antisenseClear = false;

	/**
	 * The template with the SNP base substituted; setRange falls back to it when a primer is not
	 * found in the unmodified sequence, and records that fallback in templateMutated.
	 */
	protected String mutatedTemplate = "";
	protected boolean templateMutated = false;
	
	/**
	 * Base codes stored in baseIndex; the switch statements and the T/A tests below use the
	 * matching literals 1 to 4.
	 */
	private final int BASE_A = 1,
	BASE_C = 2,
	BASE_G = 3,
	BASE_T = 4;

	/**
	 * Running counts of cells rejected by the T-base and G/C-count checks; nothing in this class
	 * resets them, and formatSequence2 reports them.
	 */
	int avoidedTCount = 0;
	int gcSkipCount = 0;
	
	
	
	/**
	 * Leaves junctionSearchMode as the superclass sets it, so the scans use whatever junction mode
	 * that produces.
	 */
	public PrimerScan(SequenceData seqData, TaqManPrimerParams searchOpt,
			ReactionConditions runOptions, SearchOptions settings, String searchMode,
		int direction, OligoScorer constraints, TemplateStruct swTemplate) {

		super(seqData, searchOpt, runOptions, settings, searchMode, constraints, swTemplate);
		taqManParams = searchOpt;
		this.direction = direction;
		
	}

	
	/**
	 * Same as the other constructor but also stores the junction mode; "JUNCTION_PRIMER_SEARCH"
	 * makes setup call loadJunctionExons.
	 */
	public PrimerScan(SequenceData seqData, TaqManPrimerParams searchOpt,
			ReactionConditions runOptions, SearchOptions settings, String searchMode,
			int direction, OligoScorer constraints, TemplateStruct swTemplate, String junctionSearch) {

			super(seqData, searchOpt, runOptions, settings, searchMode, constraints, swTemplate);
			taqManParams = searchOpt;
			this.junctionSearchMode = junctionSearch;
			this.direction = direction;
			
		}

	

	@Override
	public int countCandidates() {

		// Reserve a percentage of the time to perform the detailed search.
		final int reservedTime = (70 * timeBudget.getTotalTime()) / 100;
		// 70 percent of the total time is added to the current progress value, for example a total
		// of 1000 and a current value of 200 give 700 + 200 = 900.
		final int outerTimeLimit = reservedTime + resultStore.getCurrentValue();

		getSearchLimit();

		int totalCandidates;

		// The tables and the scan run only while state is 0; in any other state this method goes
		// straight to buildCandidates.
		if (state == 0)	{
			prepare();
			
			thermoModel.containsRegion(sequenceLength, sequenceOffset, lengthRange, minLength2);

			// With no junction mode every position gets exon -1 and PermissiveJunctions is used;
			// with "JUNCTION_PRIMER_SEARCH" the exons are loaded instead; any other string does
			// neither.
			if (junctionSearchMode == null)	{
				exonMap = new int[sequenceLength];
				for (int i = 0; i < sequenceLength; i++) {
					exonMap[i] = -1;
				}

				exonSelection = new PermissiveJunctions();
			} else if (junctionSearchMode.equals("JUNCTION_PRIMER_SEARCH")) {
				loadJunctionExons();
			}

			encodeSequence();
			computeCumulativeEnergies();
			computeRunLengths();
			findAmbiguousPositions();
			computeSelfPairs();

			// Primer pair search: score sense and antisense primers.
			if (!singlePrimerMode) {
				// The && short-circuits, so the antisense scan runs only when the sense scan found
				// at least one candidate.
				if(initialize() == true && checkAntisensePrimers() == true) {
					isReady();
				}
			// Single primer search: evaluate the given primer, then search for its partner.
			} else {				
				// senseSingle means the given primer is the sense one: it is evaluated first, and
				// the antisense scan then looks for partners.
				if(senseSingle == true){
				
					if(initParameters() == true) {
	
						if(checkAntisensePrimers() == true) {
							isReady();
						} else {
							// The criteria summary is added only when the given primer itself
							// failed; if it passed, the annotation left by checkAntisensePrimers
							// stands.
							if(!senseClear) {
								setAnnotation(errorSummary() + " " +
								formatSequence2( PrimerBundle.getValue( "ANTISENSE_PRIMERS") ) );
							}
						}
						
					} else {
						setAnnotation(errorSummary() + " "+ hintSummary());
					}
					
				} else {
					// Mirror of the sense branch: evaluate the given antisense primer first, then
					// scan for sense partners.
					if(evaluateAntisense() == true){
						if(initialize() == true)
							isReady();
						else {
							if(!antisenseClear) {
								setAnnotation(errorSummary() + " " +
								formatSequence2( PrimerBundle.getValue( "SENSE_PRIMERS") ) );
							}
						}
					} else {
						setAnnotation(errorSummary() + " "+ hintSummary());
					}
				}
			}
		}

		// Runs on every call, whether or not setup found candidates.
		primers = buildCandidates();

		totalCandidates = resultStore.getCurrentValue();

		// Continuing the example above, if the value after building is 500, the difference 400 is
		// passed on; nothing is passed once the value has reached or passed the limit.
		if ((outerTimeLimit - totalCandidates) > 0) {
			resultStore.updateCurrentValue(outerTimeLimit - totalCandidates);
		}

		return state;
	}



	@Override
	protected int percentRemaining(int limit) {
		// Reserve 70 percent of the time to do the detailed search.
		final int reservedTime = (70 * timeBudget.getTotalTime()) / 100;

		// A zero limit returns 0 rather than dividing by zero; otherwise a total of 1000 (reserved
		// 700) and a limit of 1400 give 100 * 700 / 1400 = 50.
		if (limit == 0) {
			return 0;
		}
		return (100 * reservedTime) / limit;
	}



	/**
	 * Same flow as countCandidates, but the base-pair range is first narrowed around mid, the
	 * containsRegion step is skipped, and only the pair search runs, never the single-primer path.
	 */
	public int searchAt(int mid, int bufferLenSense, int bufferLenAntisense) {

		// Reserve a percentage of the time to perform the detailed search.
		final int reservedTime = (70 * timeBudget.getTotalTime()) / 100;
		final int outerTimeLimit = reservedTime + resultStore.getCurrentValue();

		int totalCandidates;

		// The range must be written before getSearchLimit and setup so that they see the narrowed
		// window.
		setSearchRange(mid, bufferLenSense, bufferLenAntisense);

		getSearchLimit();

		if (state == 0) {
			prepare();

			if (junctionSearchMode == null) {
				exonMap = new int[sequenceLength];
				for (int i = 0; i < sequenceLength; i++) {
					exonMap[i] = -1;
				}

				exonSelection = new PermissiveJunctions();
			} else if (junctionSearchMode.equals("JUNCTION_PRIMER_SEARCH")) {
				loadJunctionExons();
			}
			encodeSequence();
			computeCumulativeEnergies();
			computeRunLengths();
			findAmbiguousPositions();
			computeSelfPairs();
			if (initialize() == true && checkAntisensePrimers() == true) {
				isReady();
			}
		}

		primers = buildCandidates();

		totalCandidates = resultStore.getCurrentValue();

		if ((outerTimeLimit - totalCandidates) > 0) {
			resultStore.updateCurrentValue(outerTimeLimit - totalCandidates);
		}

		return state;
	}

	/**
	 * Defines the base-pair range of the detailed search around the given location.
	 * 
	 * @param mid
	 *            The location the search range is built around
	 * @param bufferLenSense
	 *            Sense buffer length
	 * @param bufferLenAntisense
	 *            Antisense buffer length
	 */
	private void setSearchRange(int mid, int bufferLenSense, int bufferLenAntisense) {

		int start = 0;
		int end = 0;
		int buffer = 2;

		// Example for direction 0 with mid 500, buffer 2, maxLength 30, minLength2 18, both
		// buffers 10 and maxProductLen 150: start = 500-2-15-1-30-10 = 442 and end =
		// 500+2-9-10-18+150+1 = 616.
		if (direction == 0) {

			start = mid - buffer - maxLength / 2 - 1 - maxLength - bufferLenAntisense;

			end = mid + buffer - minLength2 / 2 - bufferLenSense - minLength2 + maxProductLen + 1;

		} else {

			start = mid - buffer + minLength2 / 2 + bufferLenSense + minLength2 - maxProductLen - 1;

			end = mid + buffer + maxLength / 2 + maxLength + bufferLenAntisense;

		}
		// Clamped to the sequence, 1-based: the start is never below 1 and the end never beyond
		// rawSequenceLength.
		taqManParams.setBPStartRange(Math.max(start, 1));
		taqManParams.setBPEndRange(Math.min(end, rawSequenceLength));
	}

	/**
	 * Searches for Sense primers with the best score.
	 * 
	 * @return int
	 */
	@Override
	protected int fillSenseBuckets() {
		int count = 0;
		List<ScoredPosition> data = new ArrayList<ScoredPosition>(senseBuckets.length);

		/*
		 * Select the first N (N=the size of the bucket array) primers which have good enough initial delta G value.
		 */
		for (int i = leftMargin; i <= extraLength; i++) {
			for (int j = 0; j < lengthRange; j++) {
				float temp = energyMatrixC[i][j];
				if (temp < tmLow) {
					data.add(new ScoredPosition(i, j, temp));
					count++;
				}

				// The Ta penalty that scoreSense stored in energyMatrixA is subtracted only after
				// the cell was read, so it affects later reads of the matrix but not this
				// selection.
				if (!optimizeTm) {
					energyMatrixC[i][j] -= energyMatrixA[i][j];
				}
			}
		}

		// The first N qualifying cells in scan order are kept before sorting, so this is not a
		// global best-N; the sort orders only that subset, in place through the subList view.
		List<ScoredPosition> lst = data.subList(0, Math.min(data.size(), senseBuckets.length));

		/*
		 * The buckets are sorted interpreting the score values of the primers.
		 */
		Collections.sort(lst);

		for (int i = 0; i < lst.size(); i++) {
			senseBuckets[i] = lst.get(i);
		}

		// Returns how many slots were filled; slots past that index keep whatever they held
		// before.
		return lst.size();
	}

	/**
	 * Searches for Antisense primers with the best score.
	 * 
	 * @return int
	 */
	@Override
	protected int fillAntisenseBuckets() {
		int count = 0;
		List<ScoredPosition> data = new ArrayList<ScoredPosition>(antisenseBuckets.length);

		/*
		 * Select the first N(N=the size of the array) primers which have good enough initial delta G value.
		 */
		for (int i = searchStart; i <= extraOffset; i++) {
			for (int j = 0; j < lengthRange; j++) {
				float tmp = energyMatrixD[i][j];
				if (tmp < tmHigh) {
					data.add(new ScoredPosition(i, j, tmp));
					count++;
				}

				if (!optimizeTm) {
					energyMatrixD[i][j] -= energyMatrixB[i][j];
				}
			}
		}

		List<ScoredPosition> lst = data.subList(0, Math.min(data.size(), antisenseBuckets.length));

		/*
		 * The buckets are sorted interpreting the score values of the primers.
		 */
		Collections.sort(lst);

		for (int i = 0; i < lst.size(); i++) {
			antisenseBuckets[i] = lst.get(i);
		}

		return lst.size();
	}

	/**
	 * Fills the OligoCandidate (PrimerStats) record and normalizes its bounds.
	 * 
	 * @param primer
	 * @param primerLen
	 * @param candidate
	 */
	@Override
	protected void fillRecord(int primer, int primerLen, OligoCandidate candidate) {
		super.fillRecord(primer, primerLen, candidate);
		normalizeBounds(candidate);
	}

	/**
	 * Fills the OligoCandidate (PrimerStats) record and normalizes its bounds.
	 * 
	 * @param startPos
	 * @param primerLen
	 * @param candidate
	 */
	@Override
	protected void fillRecordReverse(int startPos, int primerLen, OligoCandidate candidate) {
		super.fillRecordReverse(startPos, primerLen, candidate);
		normalizeBounds(candidate);
	}

	/**
	 * Both sides of the record end up with the lower of the two dimer and hairpin dG values and
	 * the longer of the two lengths, so sense and antisense show the same bound.
	 */
	private void normalizeBounds(OligoCandidate candidate) {
		PrimerStats stats = (PrimerStats) candidate;
		float minDimerDG = Math.min(stats.getSenseDimerDG(), stats.getAntisenseDimerDG());
		stats.setSenseDimerDG(minDimerDG);
		stats.setAntisenseDimerDG(minDimerDG);

		int maxDimerLength = Math.max(stats.getSenseDimerLength(), stats.getAntisenseDimerLength());
		stats.setSenseDimerLength(maxDimerLength);
		stats.setAntisenseDimerLength(maxDimerLength);

		float minHairpinDG = Math.min(stats.getSenseHairpinDG(), stats.getAntisenseHairpinDG());
		stats.setSenseHairpinDG(minHairpinDG);
		stats.setAntisenseHairpinDG(minHairpinDG);

		int maxHairpinLength = Math.max(stats.getSenseHairpinLength(), stats.getAntisenseHairpinLength());
		stats.setSenseHairpinLength(maxHairpinLength);
		stats.setAntisenseHairpinLength(maxHairpinLength);
	}

	/**
	 * Sets bounds of the PrimerPair object.
	 * 
	 * @param pair
	 * @param dResult
	 */
	@Override
	protected void applyBounds(PrimerPair pair, DimerResult dResult) throws ParseException {
		// Each dG is formatted and parsed back with oneDecimalFormat so the stored value matches
		// the displayed one; a ParseException propagates to the caller. For example, rounding to
		// -3.5 and -5.0 stores -5.0 on both sides.
		float minValue = Math.min(oneDecimalFormat.parse(oneDecimalFormat.format(dResult.maxScore)).floatValue(),
			oneDecimalFormat.parse(oneDecimalFormat.format(dResult.minScore)).floatValue());
		pair.setSenseDimerDG(minValue);
		pair.setAntisenseDimerDG(minValue);

		// The longer of offset and size becomes the dimer length on both sides.
		int maxValue = Math.max(dResult.offset, dResult.size);
		pair.setSenseDimerLength(maxValue);
		pair.setAntisenseDimerLength(maxValue);
	}

	@Override
	protected boolean initialize() {

		computeFivePrimeClamp();

		// Reset so that the check after the loop reflects only this pass; it relies on the scoring
		// call to raise the count.
		candidateCount = 0;

		/*
		 * With the TaqMan options set, candidates with a T at the 3' end or with the checked G/C count of the five 5' bases are
		 * rejected.
		 */
		int gcCount = 0; // GC count of the five 5' bases
		int coCount = 0;

		boolean gcCountChecked = taqManParams.isGCCountChecked();
		int maxGCCount = taqManParams.getMaxGCCount();

		boolean avoidTBaseAt3End = taqManParams.isAvoidTBaseAt3End();

		for (int i = leftMargin; i <= extraLength; i++) {

			gcCount = 0;
			if (gcCountChecked) {
				// Counts C and G (codes 2 and 3) among baseIndex[i..i+4], the five 5' bases of a
				// sense primer starting at i; this reads four positions past i.
				for (int k = 0; k < 5; k++) {
					switch (baseIndex[i + k]) {
					case 2:
					case 3: // G or C
						gcCount++;
						break;
					}
				}
			}

			for (int j = 0; j < lengthRange; j++) {
				final int oligoLen = minLength2 + j;

				// The outer avoidTBaseAt3End is already true here, so the test reduces to the last
				// base, at i + oligoLen - 1, having code 4.
				if (avoidTBaseAt3End && (!avoidTBaseAt3End || baseIndex[i + oligoLen - 1] == 4)) {
					avoidedTCount++;
					energyMatrixC[i][j] = 99.9f;
				} else if (gcCountChecked && (!gcCountChecked || gcCount <= maxGCCount)) {
					gcSkipCount++;
					energyMatrixC[i][j] = 99.9f;
				} else {
					energyMatrixC[i][j] = computeDeltaG(i, j);
				}
			}
		}

		// No candidate counted: the annotation explains the rejects and false stops the pair
		// search.
		if (candidateCount < 1) {
			setAnnotation(formatSequence2(PrimerBundle.getValue("SENSE_PRIMERS")));
			return false;
		}

		return true;
	}

	@Override
	protected boolean checkAntisensePrimers() {

		computeThreePrimeClamp();

		candidateIndex = 0;

		/*
		 * With the TaqMan options set, candidates with a T at the 3' end or with the checked G/C count of the five 5' bases are
		 * rejected.
		 */
		int gcCount = 0; // GC count of the five 5' bases

		boolean gcCountChecked = taqManParams.isGCCountChecked();
		int maxGCCount = taqManParams.getMaxGCCount();

		boolean avoidTBaseAt3End = taqManParams.isAvoidTBaseAt3End();

		for (int i = searchStart; i <= extraOffset; i++) {

			for (int j = 0; j < lengthRange; j++) {

				final int offset = j;
				gcCount = 0;
				final int oligoLen = minLength2 + offset;

				// Cells whose primer would run past the sequence end are skipped and keep their
				// previous value.
				if (i + oligoLen <= sequenceLength) {

					if (gcCountChecked) {
						for (int k = 0; k < 5; k++) {
							// For a primer read on the reverse strand, the five bases ending at i
							// + oligoLen - 1 are its 5' end, so these are counted.
							switch (baseIndex[i + oligoLen - 1 - k]) {
							case 2:
							case 3: // G or C
								gcCount++;
								break;
							}
						}
					}

					// The 3' end of an antisense primer pairs with template position i, so an A
					// (code 1) there means a T at the primer's 3' end.
					if (avoidTBaseAt3End && (!avoidTBaseAt3End || baseIndex[i] == 1)) {
						avoidedTCount++;
						energyMatrixD[i][j] = 99.9f;
					} else if (gcCountChecked && (!gcCountChecked || gcCount <= maxGCCount)) {
						gcSkipCount++;
						energyMatrixD[i][j] = 99.9f;
					} else {
						energyMatrixD[i][j] = estimateTm(i, j);
					}
				}
			}
		}

		if (candidateIndex < 1) {
			setAnnotation(formatSequence2(PrimerBundle.getValue("ANTISENSE_PRIMERS")));
			return false;
		}

		return true;
	}

	/**
	 * Scores every sense cell, but scoreSense returns 99.9 for all cells except the given primer
	 * at start 0 with length index singlePrimerStart - minLength2; that cell alone is also checked
	 * for T base and G/C count. If the primer fails, the user is asked in a yes/no dialog whether
	 * to go on, and YES returns true.
	 */
	protected boolean initParameters() {

		computeFivePrimeClamp();

		candidateCount = 0;

		/*
		 * With the TaqMan options set, a T at the 3' end or the checked G/C count of the five 5' bases marks the given primer as failed.
		 */
		int gcCount = 0; // GC count of the five 5' bases
		int coCount = 0;

		boolean gcCountChecked = taqManParams.isGCCountChecked();
		int maxGCCount = taqManParams.getMaxGCCount();

		boolean avoidTBaseAt3End = taqManParams.isAvoidTBaseAt3End();

		for (int i = leftMargin; i <= extraLength; i++) {

			gcCount = 0;
			if (gcCountChecked) {
				for (int k = 0; k < 5; k++) {
					switch (baseIndex[i + k]) {
					case 2:
					case 3: // G or C
						gcCount++;
						break;
					}
				}
			}

			for (int j = 0; j < lengthRange; j++) {
				final int oligoLen = minLength2 + j;

				energyMatrixC[i][j] = scoreSense(i, j);
				if (i == 0 && j == (singlePrimerStart - minLength2)) {
					// These checks run after scoreSense, so a failure here overrides the
					// senseClear that scoreSense just set.
					if (avoidTBaseAt3End && baseIndex[i + oligoLen - 1] == 4) {
						tBaseFailed = true;
						senseClear = false;
					}
					if (gcCountChecked && gcCount <= maxGCCount) {
						gcCountFailed = true;
						senseClear = false;
					}
				}
			}
		}

		if (!senseClear) {
			if (JOptionPane.showConfirmDialog(new JFrame(), MSGBundle.getValue("SENSE_PRIMER_PARAM_POPUP_MSG"), "Evaluate confirm",
				JOptionPane.YES_NO_OPTION) == JOptionPane.YES_OPTION)
				return true;
			else {
				return false;
			}

		}

		return true;
	}

	/**
	 * Antisense counterpart of initParameters. The given primer is expected at position
	 * maxProductLen - singlePrimerLength with length index singlePrimerLength - minLength2, and
	 * the same dialog decides whether to go on after a failure.
	 */
	protected boolean evaluateAntisense() {

		computeThreePrimeClamp();

		candidateIndex = 0;

		/*
		 * With the TaqMan options set, a T at the 3' end or the checked G/C count of the five 5' bases marks the given primer as failed.
		 */
		int gcCount = 0; // GC count of the five 5' bases

		boolean gcCountChecked = taqManParams.isGCCountChecked();
		int maxGCCount = taqManParams.getMaxGCCount();

		boolean avoidTBaseAt3End = taqManParams.isAvoidTBaseAt3End();

		for (int i = searchStart; i <= extraOffset; i++) {

			for (int j = 0; j < lengthRange; j++) {

				final int offset = j;
				gcCount = 0;
				final int oligoLength = minLength2 + offset;

				if (i + oligoLength <= sequenceLength) {

					if (gcCountChecked) {
						for (int k = 0; k < 5; k++) {
							switch (baseIndex[i + oligoLength - 1 - k]) {
							case 2:
							case 3: // G or C
								gcCount++;
								break;
							}
						}
					}
				}
				// Runs even when the bounds test above failed; the G/C count then stays 0.
				energyMatrixD[i][j] = scoreAntisense(i, j);

				if ((i == (maxProductLen - singlePrimerLength) && j == (singlePrimerLength - minLength2))) {
					if (avoidTBaseAt3End && baseIndex[i] == 1) {
						antiTBaseFailed = true;
						antisenseClear = false;
					}
					if (gcCountChecked && gcCount <= maxGCCount) {
						antiGcCountFailed = true;
						antisenseClear = false;
					}
				}
			}
		}

		if (!antisenseClear) {
			if (JOptionPane.showConfirmDialog(new JFrame(), MSGBundle.getValue("ANTISENSE_PRIMER_PARAM_POPUP_MSG"), "Evaluate confirm",
				JOptionPane.YES_NO_OPTION) == JOptionPane.YES_OPTION)
				return true;
			else {
				return false;
			}

		}

		return true;
	}

	/**
	 * Lists the failed criteria of the given primer, the sense flags when senseSingle and the
	 * antisense flags otherwise. For example, failed GC count and Tm give the bundle message
	 * followed by "GC count, Tm criteria.". It returns "" when no flag of that side is set.
	 */
	public String errorSummary() {

		String errorSummary = "";

		if (senseSingle)
			if (runsFailed || gcClampFailed || hairpinFailed || selfDimerFailed || tmFailed || dGFailed || gcCountFailed || tBaseFailed) {
				errorSummary += MSGBundle.getValue("SENSE_PRIMER_PARAM_ERROR_MSG");

				if (gcCountFailed)
					errorSummary += "GC count, ";
				if (tBaseFailed)
					errorSummary += "T base, ";
				if (runsFailed)
					errorSummary += "runs, ";
				if (gcClampFailed)
					errorSummary += "GC clamp, ";
				if (hairpinFailed)
					errorSummary += "hairpin, ";
				if (selfDimerFailed)
					errorSummary += "self dimer, ";
				if (tmFailed)
					errorSummary += "Tm, ";
				if (dGFailed)
					errorSummary += "3'end dG, ";

				// Removes the trailing ", "; at least one item has been appended because the
				// enclosing test checks the same flags that are listed.
				errorSummary = errorSummary.substring(0, errorSummary.length() - 2);

				errorSummary += " criteria.";
			}

		if (!senseSingle)
			if (antiRunsFailed || antiGcClampFailed || antiHairpinFailed || antiSelfDimerFailed || antiTmFailed || antiDGFailed
				|| antiGcCountFailed || antiTBaseFailed) {
				errorSummary += MSGBundle.getValue("ANTISENSE_PRIMER_PARAM_ERROR_MSG");

				if (antiGcCountFailed)
					errorSummary += "GC count, ";
				if (antiTBaseFailed)
					errorSummary += "T base, ";
				if (antiRunsFailed)
					errorSummary += "runs, ";
				if (antiGcClampFailed)
					errorSummary += "GC clamp, ";
				if (antiHairpinFailed)
					errorSummary += "hairpin, ";
				if (antiSelfDimerFailed)
					errorSummary += "self dimer, ";
				if (antiTmFailed)
					errorSummary += "Tm, ";
				if (antiDGFailed)
					errorSummary += "3'end dG, ";

				errorSummary = errorSummary.substring(0, errorSummary.length() - 2);
				errorSummary += " criteria.";
			}

		return errorSummary;
	}

	/**
	 * Same selection and trimming as errorSummary, but wrapped in the two hint messages instead of
	 * the error message and " criteria.".
	 */
	public String hintSummary() {

		String hintSummary = "";

		if (senseSingle)
			if (runsFailed || gcClampFailed || hairpinFailed || selfDimerFailed || tmFailed || dGFailed || gcCountFailed || tBaseFailed) {
				hintSummary += MSGBundle.getValue("PRIMER_EVAL_HINT_MSG_1");

				if (gcCountFailed)
					hintSummary += "GC count, ";
				if (tBaseFailed)
					hintSummary += "T base, ";
				if (runsFailed)
					hintSummary += "runs, ";
				if (gcClampFailed)
					hintSummary += "GC clamp, ";
				if (hairpinFailed)
					hintSummary += "hairpin, ";
				if (selfDimerFailed)
					hintSummary += "self dimer, ";
				if (tmFailed)
					hintSummary += "Tm, ";
				if (dGFailed)
					hintSummary += "3'end dG, ";

				hintSummary = hintSummary.substring(0, hintSummary.length() - 2);

				hintSummary += MSGBundle.getValue("PRIMER_EVAL_HINT_MSG_2");
			}

		if (!senseSingle)
			if (antiRunsFailed || antiGcClampFailed || antiHairpinFailed || antiSelfDimerFailed || antiTmFailed || antiDGFailed
				|| antiGcCountFailed || antiTBaseFailed) {
				hintSummary += MSGBundle.getValue("PRIMER_EVAL_HINT_MSG_1");

				if (antiGcCountFailed)
					hintSummary += "GC count, ";
				if (antiTBaseFailed)
					hintSummary += "T base, ";
				if (antiRunsFailed)
					hintSummary += "runs, ";
				if (antiGcClampFailed)
					hintSummary += "GC clamp, ";
				if (antiHairpinFailed)
					hintSummary += "hairpin, ";
				if (antiSelfDimerFailed)
					hintSummary += "self dimer, ";
				if (antiTmFailed)
					hintSummary += "Tm, ";
				if (antiDGFailed)
					hintSummary += "3'end dG, ";

				hintSummary = hintSummary.substring(0, hintSummary.length() - 2);
				hintSummary += MSGBundle.getValue("PRIMER_EVAL_HINT_MSG_2");
			}

		return hintSummary;
	}

	/**
	 * Returns the summed penalty for the sense primer at startPos with length minLength2 +
	 * primerLen, or 99.9 when it is not scored (out of range, masked, or not the given primer),
	 * and 100.0 if an exception is thrown. Lower is better: each term is a square, and a term
	 * above 1.0 raises its failure flag.
	 */
	protected float scoreSense(int startPos, int primerLen) {

		float spareScore = 0.0f;
		float runsScore = 0.0f;
		float hairpinScore = 0.0f;
		float selfDimerScore = 0.0f;
		float tmScore = 0.0f;
		float gcClampScore = 0.0f;
		float dimerScore = 0.0f;
		float ambigScore = 0.0f;
		float endDGScore = 0.0f;
		float tm = 0.0f;
		float score = 99.9f;

		// In single sense mode only the given primer's cell is scored, and the reject counters are
		// cleared so that they describe that primer alone.
		if (singlePrimerMode && senseSingle) {
			if (startPos != 0 || primerLen != (singlePrimerStart - minLength2))
				return score;
			dg3EndRejects = 0;
			dimerProblemCount = 0;
			hairpinProblemCount = 0;
			spareCount = 0;
			runsCount = 0;
			positionCount = 0;
			ambiguousBaseCount = 0;
			scorerRejects = 0;
			lowTmCount = 0;
			highTmCount = 0;
			highTaCount = 0;
			lowTaCount = 0;
		}
		try {

			if (startPos + minLength2 + primerLen <= sequenceLength) {

				if (!optimizeTm) {

					// Without Tm optimization a background Tm is needed for the Ta estimate: from
					// startPos to the end when minEndLength is 6, otherwise over at most
					// minProductLen bases from startPos.
					if (minEndLength == 6) {
						tm = computeBasicTm(startPos, sequenceLength - 1);
					} else {
						int tmLength = Math.min(minProductLen, sequenceLength - 1);
						tm = basicMeltingTemp(sequenceText.substring(startPos, startPos + tmLength));
					}
				}

				if (!thermoModel.isMasked(startPos, primerLen)) {

					int span = minLength2 + primerLen;

					if (minEndLength == 6 || minEndLength == 1) {
						// Penalises distance from the sequence start, for example mgFactor 0.01
						// and startPos 50 give 0.5 squared = 0.25.
						positionPenalty = mgFactor * (float) startPos;
						positionPenalty *= positionPenalty;
					} else {
						// Otherwise a flat penalty of 1 when the primer's end reaches within two
						// bases of the SNP position relative to the sequence offset.
						positionPenalty = ((startPos + span) > (snpPosition - sequenceOffset - 2)) ? 1.0f : 0.0f;
					}

					// Runs up to the allowed maximum are shortened by one before scaling, for
					// example with maxRunLen 4, a run of 3 becomes 2, and if inverseMaxRunLen is
					// 0.25 the term is 0.5 squared = 0.25; longer runs are not shortened.
					int bestRunLen = bestRunScores[startPos][primerLen];
					if (bestRunLen > 0 && (bestRunLen <= searchOptions.getMaxRunLen())) {
						bestRunLen--;
					}

					float factor = (inverseMaxRunLen * bestRunLen);
					runsScore = factor * factor;

					final float gcMinSense = searchOptions.getMinGCClamp();
					if (gcMinSense > 0) {
						// A G/C run longer than 3 ending at the 3' end gives 1.10, which is enough
						// to fail; otherwise a minimum clamp of 2 with 1 present gives 0.5 squared
						// = 0.25, and a clamp above the minimum gives 0.
						if (longestGcRunBefore(startPos + span - 1) > 3) {
							gcClampScore = 1.10f;
						} else {
							factor = (gcMinSense - (float) gcClampFivePrime[startPos + span - 1]) / gcMinSense;
							gcClampScore = (factor < 0) ? 0.0f : factor * factor;
						}
					} else {
						if (longestGcRunBefore(startPos + span - 1) > 3) {
							gcClampScore = 1.10f;
						} else {
							gcClampScore = 0.0f;
						}
					}

					// The precomputed hairpin, dimer, self-dimer and ambiguity energies are each
					// scaled by their inverse limit and squared.
					factor = (inverseHairpinDG * selfEnergyA[startPos][primerLen]);
					hairpinScore = (factor * factor);

					factor = (inverseDimerDG * selfEnergyC[startPos][primerLen]);
					dimerScore = factor * factor;

					factor = (inverseSelfDimerDG * selfEnergyE[startPos][primerLen]);
					selfDimerScore = factor * factor;

					factor = (inverseAmbigDG * selfEnergyG[startPos][primerLen]);
					ambigScore = factor * factor;

					tmMatrix[startPos][primerLen] = calculateTm(startPos, startPos + span - 1);

					// With Tm optimization the distance from idealTm is scaled and squared, and
					// values of 1 or more in either direction are counted as high or low Tm.
					if (optimizeTm) {
						taPenalty = 0.0f;
						factor = scoreLimitA * (tmMatrix[startPos][primerLen] - idealTm);
						if (factor >= 1.0f) {
							highTmCount++;
						}
						if (factor <= -1.0f) {
							lowTmCount++;
						}
						tmScore = factor * factor;

					} else {
						tmScore = 0.0f;
						// Without it, tmScore stays 0 and the squared Ta penalty goes into
						// energyMatrixA, which fillSenseBuckets later subtracts from this cell.
						lastTa = computeClampScore(tmMatrix[startPos][primerLen], tm);
						taPenalty = scoreLimitB * (lastTa - idealTa) / 2.0f;
						if (taPenalty >= 1.0f) {
							highTaCount++;
						}
						if (taPenalty <= -1.0f) {
							lowTaCount++;
						}
						taPenalty *= taPenalty;
						energyMatrixA[startPos][primerLen] = taPenalty;

					}

					// The duplex energy of the last five bases, the sense primer's 3' end.
					spareMatrix[startPos][primerLen] = computeDuplexEnergy(startPos + span - 5, startPos + span - 1);

					float dgLimit = searchOptions.get3EndDGlimit();

					// Example with a limit of 9 and an energy of -6.5: the magnitude is within the
					// limit and -6.5 + 4 < 0, so the term is 1 - ((6.5 - 9) / (9 - 4))^2 = 0.75;
					// energies above -4 give 0.
					if (Math.abs(spareMatrix[startPos][primerLen]) > dgLimit) {
						endDGScore = 1.0F;
					} else {
						if ((4.0f + spareMatrix[startPos][primerLen]) < 0.0f) {
							endDGScore = 1.0f - (float) Math.pow(
								(Math.abs(spareMatrix[startPos][primerLen]) - searchOptions.get3EndDGlimit())
									/ (searchOptions.get3EndDGlimit() - 4.0f), 2);
						} else
							endDGScore = 0.0f;
					}

					// In single-primer mode the position is shifted by rangeOffset into the
					// template range, falling back to a zero length index, to position 0, or to
					// the unshifted position, depending on which still fits in getRangeTo() -
					// getRangeFrom().
					if (singlePrimerMode) {
						if (rangeOffset + startPos >= 0 && (rangeOffset + startPos + primerLen + minLength2) < (templateStruct.getRangeTo() - templateStruct
							.getRangeFrom())) {
							templateScorer.scorePosition(startPos + rangeOffset, primerLen, true);
						} else if (((rangeOffset + startPos) >= 0) && ((rangeOffset + startPos + minLength2) < (templateStruct.getRangeTo() - templateStruct
							.getRangeFrom()))) {
							templateScorer.scorePosition(startPos + rangeOffset, 0, true);
						} else if (((rangeOffset + startPos + minLength2 + primerLen) >= 0) && (rangeOffset + startPos + primerLen + minLength2) < (templateStruct
							.getRangeTo())
							&& ((rangeOffset + startPos + primerLen + minLength2 + 1) < (templateStruct.getRangeTo() - templateStruct
								.getRangeFrom()))) {
							templateScorer.scorePosition(0, primerLen, true);
						} else if (((startPos + primerLen + minLength2) <= (templateStruct.getRangeTo() - templateStruct.getRangeFrom()))) {
							templateScorer.scorePosition(startPos, primerLen, true);
						}
					} else {
						templateScorer.scorePosition(startPos, primerLen, true);
					}

					score = (positionPenalty + runsScore + gcClampScore + hairpinScore + dimerScore + selfDimerScore + ambigScore
						+ tmScore + endDGScore);

					candidateCount++;
				}
			}

			// Runs after every scored or unscored pass; when the cell was skipped all terms are 0
			// and no flag changes.
			if (runsScore > 1.0f) {
				runsFailed = true;
			}

			if (gcClampScore > 1.0f) {
				gcClampFailed = true;
			}

			if (hairpinScore > 1.0f || dimerScore > 1.0f) {
				hairpinFailed = true;
			}

			if (selfDimerScore > 1.0f || ambigScore > 1.0f) {
				selfDimerFailed = true;
			}

			if (tmScore > 1.0f) {
				tmFailed = true;
			}
			if (endDGScore > 1.0f) {
				dGFailed = true;
			}

			if (!runsFailed && !gcClampFailed && !hairpinFailed && !selfDimerFailed && !tmFailed && !dGFailed) {
				senseClear = true;
			} else {
				senseClear = false;
			}

			return score;
		} catch (Exception ex) {
			ex.printStackTrace();

			return 100.0f;
		}
	}

	/**
	 * Antisense counterpart of scoreSense. It has no exception handler, reads the 3' end at
	 * position rather than at the primer's far end, and measures the position penalty from the
	 * sequence end.
	 */
	protected float scoreAntisense(int position, int lengthIndex) {

		float spareScore = 0.0f;
		float runsScore = 0.0f;
		float hairpinScore = 0.0f;
		float selfDimerScore = 0.0f;
		float tmScore = 0.0f;
		float gcClampScore = 0.0f;
		float dimerScore = 0.0f;
		float ambigScore = 0.0f;
		float endDGScore = 0.0f;
		float tm = 0.0f;

		final int offset = lengthIndex;
		final int startPos = position;

		float score = 99.9f;
		// In single antisense mode only the given primer is scored, at maxProductLen -
		// singlePrimerLength or at extraOffset - lengthIndex, and the reject counters are cleared.
		if (singlePrimerMode) {
			if (!senseSingle) {
				if ((position != (maxProductLen - singlePrimerLength) || lengthIndex != (singlePrimerLength - minLength2))
					&& ((position != (extraOffset - lengthIndex)) || lengthIndex != (singlePrimerLength - minLength2)))
					return score;
				dg3EndRejects = 0;
				dimerProblemCount = 0;
				hairpinProblemCount = 0;
				spareCount = 0;
				runsCount = 0;
				positionCount = 0;
				ambiguousBaseCount = 0;
				scorerRejects = 0;
				lowTmCount = 0;
				highTmCount = 0;
				highTaCount = 0;
				lowTaCount = 0;
			}
		}
		if (!optimizeTm) {

			if (minEndLength == 6) {
				tm = computeBasicTm(startPos, sequenceLength - 1);
			}

			else {

				// The background window ends at the primer's end, for example an end of 300 and a
				// minProductLen of 100 give bases 200 to 300, clamped at 0 and at the last index.
				int min = Math.max(0, (startPos + minLength2 + offset) - minProductLen);
				int hi = Math.min((startPos + minLength2 + offset), sequenceLength - 1);
				tm = computeBasicTm(min, hi);
				int span = hi - min;
			}
		}
		if (!thermoModel.isMasked(position, lengthIndex)) {

			int span = minLength2 + offset;

			if ((startPos + span) <= sequenceLength) {

				if (minEndLength == 6 || minEndLength == 0) {
					// Penalises distance from the sequence end when minEndLength is 6 or 0; the
					// sense side uses 6 or 1.
					positionPenalty = mgFactor * (float) (sequenceLength - (startPos + span));

					positionPenalty *= positionPenalty;
				} else {
					positionPenalty = 0.0f;
				}

				int bestRunLen = bestRunScores[startPos][offset];
				if (bestRunLen > 0 && (bestRunLen <= searchOptions.getMaxRunLen())) {
					bestRunLen--;
				}

				float s = (inverseMaxRunLen * bestRunLen);
				runsScore = s * s;

				final float gcMinAntisense = searchOptions.getMinGCClamp();
				if (gcMinAntisense > 0) {
					// The 3' end of an antisense primer is at startPos, so the clamp and the G/C
					// run are taken there.
					if (longestGcRunAfter(startPos) > 3) {
						gcClampScore = 1.10f;
					} else {
						s = (gcMinAntisense - (float) gcClampThreePrime[startPos]) / gcMinAntisense;
						gcClampScore = (s < 0) ? 0.0f : s * s;
					}
				} else {
					if (longestGcRunAfter(startPos) > 3) {
						gcClampScore = 1.10f;
					} else {
						gcClampScore = 0.0f;
					}
				}

				// These matrices start at searchStart, so the position is made relative to it.
				s = (inverseHairpinDG * selfEnergyB[startPos - searchStart][offset]);
				hairpinScore = s * s;

				s = (inverseDimerDG * selfEnergyD[startPos - searchStart][offset]);
				dimerScore = s * s;

				s = (inverseSelfDimerDG * selfEnergyF[startPos - searchStart][offset]);
				selfDimerScore = s * s;

				s = (inverseAmbigDG * selfEnergyH[startPos - searchStart][offset]);
				ambigScore = s * s;

				tmMatrix[startPos][offset] = calculateTm(startPos, startPos + span - 1);

				if (optimizeTm) {
					taPenalty = 0.0f;
					s = scoreLimitA * (tmMatrix[startPos][offset] - idealTm);
					if (s >= 1.0f) {
						highTmCount++;
					}
					if (s <= -1.0f) {
						lowTmCount++;
					}
					tmScore = s * s;
				} else {
					tmScore = 0.0f;
					lastTa = computeClampScore(tmMatrix[startPos][offset], (float) tm);
					taPenalty = scoreLimitB * (lastTa - idealTa) / 2.0f;
					if (taPenalty >= 1.0f) {
						highTaCount++;
					}
					if (taPenalty <= -1.0f) {
						lowTaCount++;
					}
					taPenalty *= taPenalty;
					energyMatrixB[startPos][offset] = taPenalty;
				}

				// The five bases from startPos are the antisense primer's 3' end.
				spareMatrix[startPos][offset] = computeDuplexEnergy(startPos, startPos + 4);

				float dgLimit = searchOptions.get3EndDGlimit();

				if (Math.abs(spareMatrix[startPos][offset]) > dgLimit) {
					endDGScore = 1.0f;
				} else {
					if ((4.0f + spareMatrix[startPos][offset]) < 0.0f) {
						endDGScore = 1.0f - (float) Math.pow(
							(Math.abs(spareMatrix[startPos][offset]) - searchOptions.get3EndDGlimit())
								/ (searchOptions.get3EndDGlimit() - 4.0f), 2);
					} else
						endDGScore = 0.0f;
				}

				if (singlePrimerMode) {
					int senseSeqLen = templateStruct.getRangeTo() - templateStruct.getRangeFrom();
					if (((rangeOffset + position) >= 0) && ((rangeOffset + position + lengthIndex + minLength2) <= senseSeqLen)) {
						templateScorer.scorePosition(position + rangeOffset, lengthIndex, false);
					} else if (((rangeOffset + position + 0) >= 0) && ((rangeOffset + position + minLength2) <= senseSeqLen)) {
						templateScorer.scorePosition(position + rangeOffset, 0, false);
					} else if (((rangeOffset + position + 0) >= 0) && ((rangeOffset + position) <= senseSeqLen)
						&& ((rangeOffset + position + minLength2) > senseSeqLen)) {
						// Shift the primer back so that it ends at the end of the sense range.
						int remaining = senseSeqLen - (rangeOffset + position);
						// Example: a range length of 200, a shifted position of 190 and minLength2
						// 18 leave 10 bases, so the primer moves back 8 to 182 and ends at 200.
						int shift = minLength2 - remaining;
						templateScorer.scorePosition(position + rangeOffset - shift, 0, false);
					} else if (((rangeOffset + position + minLength2 + lengthIndex) >= 0)
						&& ((rangeOffset + position + lengthIndex + minLength2) + 1) < senseSeqLen) {
						templateScorer.scorePosition(0, lengthIndex, false);
					} else if ((position + lengthIndex + minLength2) <= senseSeqLen) {
						templateScorer.scorePosition(position, lengthIndex, false);
					}
				} else {
					templateScorer.scorePosition(position, lengthIndex, false);
				}

				// candidateIndex is added and then incremented, so it ends up counting the cells
				// scored in this pass.
				score = (positionPenalty + runsScore + hairpinScore + dimerScore + selfDimerScore + ambigScore + tmScore
					+ gcClampScore + endDGScore + candidateIndex++);
			}
		}

		if (runsScore > 1.0f) {
			antiRunsFailed = true;
		}

		if (gcClampScore > 1.0f) {
			antiGcClampFailed = true;
		}

		if (hairpinScore > 1.0f || dimerScore > 1.0f) {
			antiHairpinFailed = true;
		}

		if (selfDimerScore > 1.0f || ambigScore > 1.0f) {
			antiSelfDimerFailed = true;
		}

		if (tmScore > 1.0f) {
			antiTmFailed = true;
		}

		if (endDGScore > 1.0f) {
			antiDGFailed = true;
		}

		// antisenseClear reflects every anti flag raised so far, not only this cell.
		if (!antiRunsFailed && !antiGcClampFailed && !antiHairpinFailed && !antiSelfDimerFailed && !antiTmFailed && !antiDGFailed) {
			antisenseClear = true;
		} else {
			antisenseClear = false;
		}

		return score;
	}

	/**
	 * Builds " No <type> found:  " followed by the reject counts. For example, 5 superclass
	 * problems, 3 G/C and 2 T rejects give "10 rejected (" with the stats, "  GC Count: 3  3' End
	 * starts with T: 2 )".
	 */
	@Override
	protected String formatSequence2(String seqType) {
		String stats = describeProblems();
		StringBuffer alert = new StringBuffer(" No ");
		alert.append(seqType);
		alert.append(" found:  ");

		// The T and G/C rejects are added to totalProblems on each call, after describeProblems
		// has already produced its text.
		totalProblems += (gcSkipCount + avoidedTCount);

		if (totalProblems > 0) {
			alert.append(integerFormat.format(totalProblems)).append(" rejected (").append(stats);

			if (gcSkipCount > 0)
				alert.append("  GC Count: ").append(integerFormat.format(gcSkipCount));

			if (avoidedTCount > 0)
				alert.append("  3' End starts with T: ").append(integerFormat.format(avoidedTCount));

			alert.append(" )");
		}

		return alert.toString();
	}
	
	
	/**
	 * Locates a given primer, preferring the unmodified template and otherwise using the copy
	 * carrying the SNP base, then sets the base-pair range in which to search for its partner.
	 */
	@Override
	protected void setRange(String forwardPrimer, boolean isSense){
		int senseStart = 0;
		String reversePrimer = new String();
		int primerStart = 0, primerEnd = 0;

		int location = snp.getSNPLocation();
		// The SNP location is 1-based, so the single base at index location - 1 is replaced; with
		// no SNP, mutatedTemplate keeps its previous value.
		if (location != Integer.MAX_VALUE) {

			String base = snp.getBase();
			StringBuffer buffer = new StringBuffer(this.sequence);
			buffer.replace(location - 1, location, base);

			this.mutatedTemplate = buffer.toString();
		}

		if (isSense) // Forward(Sense) primer.
		{
			// senseStart is 1-based; a primer found at index 99 starts at 100, and with
			// maxProductLen 150 the range becomes 100 to 250, capped at the sequence length.
			if (this.sequence.indexOf(forwardPrimer) != -1) {
				senseStart = this.sequence.indexOf(forwardPrimer) + 1;
				templateMutated = false;
			} else {
				senseStart = this.mutatedTemplate.indexOf(forwardPrimer) + 1;
				templateMutated = true;
			}

			// Holds the primer length, which the sense scan uses as length index singlePrimerStart
			// - minLength2.
			singlePrimerStart = forwardPrimer.length();

			searchOptions.setBPStartRange(senseStart);
			searchOptions.setBPEndRange(Math.min(this.sequence.length(), senseStart + searchOptions.getMaxProductLen()));

		} else // Reverse primer.
		{

			// The reverse primer is matched as its reverse complement on the template strand.
			reversePrimer = GeneralUtility.reverseComplement(forwardPrimer);

			int start;
			if (this.sequence.indexOf(reversePrimer) != -1) {
				start = this.sequence.indexOf(reversePrimer);
				templateMutated = false;
			} else {
				start = this.mutatedTemplate.indexOf(reversePrimer);
				templateMutated = true;
			}

			singlePrimerLength = reversePrimer.length();
			// Example: a match at index 400 with length 20 gives primerEnd 420, the 1-based
			// position of the last base, so with maxProductLen 150 the range is 271 to 420, which
			// is 150 bases inclusive.
			primerEnd = start + reversePrimer.length();

			searchOptions.setBPStartRange(Math.max(1, primerEnd - searchOptions.getMaxProductLen() + 1));
			searchOptions.setBPEndRange(primerEnd);

		}
		
		// The search location read here becomes minEndLength, which selects the position-penalty
		// mode used in scoreSense and scoreAntisense.
		minEndLength = searchOptions.getSearchLocation();
	}
	

}
