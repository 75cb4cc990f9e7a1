/*
 * Searches for primer pairs that flank a known variant so that amplicons carrying each alternative
 * allele melt differently from the wild-type amplicon. getSearchLimit first narrows the template
 * to a window around the variant (setupAntisenseRange or, in range mode, configureRange) and
 * derives the start ranges for sense and antisense candidates. combinePairs then runs
 * findBestPrimers, which scores every sense/antisense combination through a chain of squared
 * penalties and keeps up to MAX_MUTANT_COUNT of the lowest-scoring, non-overlapping pairs in
 * pairCandidates. buildCandidates turns those slots into PrimerPair objects with per-allele mutant
 * amplicon data, and checkMutantsFound reports rejection counts. The window fields, baseOffset and
 * the rejection counters are written by the earlier steps and read by the later ones.
 */
package com.braderen.common.hrm.mutant;

import com.braderen.common.general.data.SearchOptions;
import com.braderen.common.general.data.SequenceData;
import com.braderen.common.general.utility.GeneralUtility;
import com.braderen.common.hrm.data.MutantAmpliconInfo;
import com.braderen.common.oligo.constraint.OligoScorer;
import com.braderen.common.oligo.data.DimerResult;
import com.braderen.common.oligo.data.ReactionConditions;
import com.braderen.common.primer.PrimerBundle;
import com.braderen.common.primer.data.PrimerPair;
import com.braderen.common.primer.data.PrimerParameters;
import com.braderen.common.primer.data.PrimerStats;
import com.braderen.common.snp.data.Snp;
import com.braderen.common.snp.data.SnpRange;
import com.braderen.common.tempstruct.data.TemplateStruct;

import java.text.ParseException;
import java.util.ArrayList;
import java.util.List;

public class MutantPrimerSearch extends HrmPrimerSearch {
	/**
	 * Number of trailing characters that countTerminalGC inspects.
	 */
	public final int TERMINAL_WINDOW = 5;
	/**
	 * Slot count for the best-pair list: findBestPrimers fills indices 0..50 and allocates one
	 * extra slot (52 in all) so the shift in its insertion step can write to i + 1.
	 */
	public final int MAX_MUTANT_COUNT = 51;

	public final int TYPE_SINGLE = 1;
	public final int TYPE_DOUBLE = 2;
	public final int TYPE_TRIPLE = 3;
	public final int TYPE_NONE = 0;
	public final int TYPE_DEFAULT = 1;

	private String label;
	protected int searchStep = 1;
	/**
	 * Ratio that turns a primer Tm difference into a penalty near 1 at maxTmMismatch;
	 * findBestPrimers computes the same ratio in a local of the same name.
	 */
	private float mismatchWeight = 0;

	private List results = new ArrayList();
	/**
	 * Number of pairs requested before findBestPrimers raises tempOffset to MAX_MUTANT_COUNT;
	 * buildCandidates trims its returned list back to this.
	 */
	private int previousCount;
	private boolean complete;
	private PrimerStats[] primerBundles;
	
	/**
	 * Start and end of the variant; the constructor sets both to snpPosition, and
	 * Integer.MAX_VALUE means no variant.
	 */
	protected int snpStart = Integer.MAX_VALUE;
	protected int snpEnd = Integer.MAX_VALUE;
	/**
	 * Minimum gap, in bases, kept between a primer and the variant, taken from getMaxBasesFromSnp.
	 */
	protected int snpOffset;
	
	/**
	 * Variant whose reference and alternative alleles drive the window sizes and the mutant
	 * amplicons; replaced through setVariant.
	 */
	protected SnpRange variant = new SnpRange();

	private boolean checked = false;
	
	public List initialize() {
		return results;
	}

	public PrimerStats[] getPrimerBundles() {
		return primerBundles;
	}

	public MutantPrimerSearch(String str, Snp Snp, SequenceData hrmPrimers, PrimerParameters primerParams,
			ReactionConditions reactCond, SearchOptions options, OligoScorer oligs, TemplateStruct template) {
		
		super(str, Snp, hrmPrimers, primerParams, reactCond, options, oligs, template);
		snpStart = snpPosition;
		snpEnd = snpPosition;
		if (snpPosition != Integer.MAX_VALUE) {
			// E.g. a maxTmMismatch of 5 gives 0.1998, so a 5-degree difference scales to 0.999
			// before squaring.
			mismatchWeight = 0.999F / this.primerParams.getMaxTmMismatch();
		}

		snpOffset = primerParams.getMaxBasesFromSnp();
	}

	/**
	 * Prepares the search window and candidate counts and returns state; each failed check records
	 * an annotation through setAnnotation and returns state at once, skipping every later step.
	 */
	@Override
	protected int getSearchLimit() {

		leftMargin = 0;

		if (rawSequenceLength < 2 * minLength2) {
			setAnnotation(PrimerBundle.getValue("SEQ_LEN_SMALL1") + rawSequenceLength
					+ PrimerBundle.getValue("SEQ_LEN_SMALL2"));
			return state;
		}

		// minEndLength picks the setup: 0 from the end, 1 sense range, 2 variant window
		// (setupMaxLength without a variant, setupAntisenseRange normally, configureRange in range
		// mode), 5 base-pair range; any other value leaves the window as it is.
		switch (minEndLength) {
		case 0:
			setupFromEnd();
			break;
		case 1:
			setupSenseRange();
			break;
		case 2:
			switch (snpPosition) {
			case Integer.MAX_VALUE:
				setupMaxLength();
				break;
			default: {
				if (!rangeMode) {
					setupAntisenseRange();
				} else {
					configureRange();
				}
				break;
			}
			}
			break;
		case 5:
			setupBpRange();
			break;
		}

		if (state > 0) {
			return state;
		}

		// for snp variants
		if (snpPosition != Integer.MAX_VALUE) {
			// The sense primer must fit, at its minimum length, before the variant's position in
			// the window.
			if (minLength2 > snpPosition - sequenceOffset) {
				setAnnotation(PrimerBundle.getValue("HRM_MIN_SENSE_PRIMER_EXCEEDS_SNP"));
				return state;
			}

			// The antisense primer at minimum length, plus the required gap after the variant,
			// must still end inside the window.
			if (snpPosition - sequenceOffset + minLength2 + snpOffset > sequenceLength) {
				setAnnotation(PrimerBundle.getValue("HRM_MIN_ANTISENSE_PRIMER_EXCEEDS_SNP"));
				return state;
			}

			if (extraLength < 0) {
				setAnnotation(PrimerBundle.getValue("HRM_MIN_SENSE_PRIMER_EXCEEDS_SNP"));
				return state;
			}
		}

		if (sequenceLength < (2 * minLength2)) {
			setAnnotation(PrimerBundle.getValue("SEARCH_RANGE_SMALL1") + sequenceLength
					+ PrimerBundle.getValue("SEARCH_RANGE_SMALL2"));
			return state;
		}

		if (sequenceLength < minProductLen) {
			if (primerParams.getSearchLocation() == 5)
				setAnnotation(PrimerBundle.getValue("MIN_PDT_LEN_RANGE"));// Minimum product length exceeds range
			else
				setAnnotation(PrimerBundle.getValue("MIN_PDT_LEN"));// Minimum product length exceeds sequence length

			return state;
		}

		// Sense starts run 0..extraLength and antisense starts searchStart..extraOffset; with the
		// setupAntisenseRange example (extraLength 109, searchStart 133, extraOffset 241) this
		// gives 110 and 109 positions.
		hairpinCount = (1 + extraLength - leftMargin);
		if (hairpinCount < 1) {
			setAnnotation(PrimerBundle.getValue("FAILED_LEN_CRITERIA_SENSE"));
			return state;
		}
		runCount = (1 + extraOffset - searchStart);
		if (runCount < 1) {
			setAnnotation(PrimerBundle.getValue("FAILED_LEN_CRITERIA_ANTI"));
			return state;
		}

		dimerCount = (1 + extraLength);
		mismatchCount = (1 + extraOffset);

		return state;
	}

	/**
	 * Returns how far, 1 to 4 bases, the sense primer end (start1 + minLength2 + locus1) lies past
	 * the variant, or else how far locus2 lies before it; -1 when neither falls in that range.
	 * E.g. start1 10, minLength2 18, locus1 2 and a variant at window index 28 give 2.
	 */
	protected int calcPrimerOffset(int start1, int locus1, int start2, int locus2) {

		int offset = -1;
		// Variant position converted into window coordinates.
		int snp = snpPosition - sequenceOffset;

		if ((start1 + minLength2 + locus1 - snp) < 5 && (start1 + minLength2 + locus1 - snp) > 0) {
			offset = start1 + minLength2 + locus1 - snp;
		} else if ((snp - locus2) < 5 && (snp - locus2) > 0) {
			offset = snp - locus2;
		}
		return offset;
	}

	/**
	 * Sets the window from the base-pair range when one primer is fixed: it first checks that the
	 * fixed primer leaves snpOffset bases (and, for antisense, the longest allele) clear of the
	 * variant and lies within maxProductLen of it, then cuts sequenceText and derives start limits
	 * for the free primer. If first is not below last, only the checks and rangeOffset run.
	 */
	protected void configureRange() {

		int first = primerParams.getBPStartRange();
		int last = primerParams.getBPEndRange();
		int size = primerParams.getSinglePrimer().length();

		if (primerParams.isSense()) {
			int mutantLocus = (first + size);
			String type = "Sense primer ";
			if (mutantLocus >= snpPosition - snpOffset || (first + maxProductLen) < snpPosition) {
				setAnnotation(type + PrimerBundle.getValue("SNP_BINDING_ERR_MSG"));
				return;
			}

		} else {
			int mutantLocus = (last - size);
			String type = "Antisense primer ";

			int maxLength = -1;
			int maxRefLength = -1;
			int maxAltLength = -1;
			// Longest allele among the reference and all alternatives; stays the reference length
			// when there are no alternatives.
			maxRefLength = variant.getRefAllele().length();

			if (variant.getAltAlleles().size() > 0)
				maxAltLength = ((String) variant.getAltAlleles().get(0)).length();

			if (variant.getAltAlleles().size() > 1) {
				for (int count = 1; count < variant.getAltAlleles().size(); count++) {
					String mutant = (String) variant.getAltAlleles().get(count);
					if (mutant.length() > maxAltLength)
						maxAltLength = mutant.length();
				}
			}

			maxLength = maxRefLength >= maxAltLength ? maxRefLength : maxAltLength;
			if (mutantLocus <= snpPosition + snpOffset + maxLength || (last - maxProductLen) > snpPosition) {
				setAnnotation(type + PrimerBundle.getValue("SNP_BINDING_ERR_MSG"));
				return;
			}
		}

		// rangeOffset shifts window positions into the template range used by the free-energy
		// lookup in findBestPrimers.
		if (template.getRangeFrom() > 0)
			rangeOffset = first - template.getRangeFrom();

		if (primerParams.isSense()) {
			if (first < last) {
				// first and last are 1-based inclusive, so e.g. 101..400 becomes substring(100,
				// 400), 300 characters with sequenceOffset 100.
				sequenceText = sequence.substring(first - 1, last);

				if (sourceSequence != null) {
					complementSequence = sourceSequence.substring(first - 1, last);
				}

				sequenceOffset = first - 1;
				sequenceLength = sequenceText.length();
				// With a fixed sense primer, extraLength and searchStart bracket the variant by
				// snpOffset on each side, and extraOffset lets antisense starts run to the last
				// place a minimum-length primer fits.
				extraLength = snpPosition - snpOffset - sequenceOffset;
				searchStart = snpPosition + snpOffset - sequenceOffset;

				extraOffset = Math.max(0, sequenceLength - (1 + minLength2));

				minEndLength = 2;
			}
		} else { // not primerParams.isSense()
			if (first < last) {
				sequenceText = sequence.substring(first - 1, last);

				if (sourceSequence != null) {
					complementSequence = sourceSequence.substring(first - 1, last);
				}

				sequenceOffset = first - 1;
				sequenceLength = sequenceText.length();
				leftMargin = 0;

				// With a fixed antisense primer, sense starts stop so a minimum-length primer ends
				// snpOffset before the variant, and antisense starts are pinned to where the fixed
				// primer sits.
				extraLength = Math.max(0, snpPosition - snpOffset - sequenceOffset - minLength2);

				searchStart = last - sequenceOffset - size;
				extraOffset = last - sequenceOffset;

				minEndLength = 2;
			}
		}
	}

	/**
	 * Cuts a window just wide enough for a maxProductLen amplicon with both primers clear of the
	 * variant, then sets start ranges so the sense primer ends snpOffset bases before snpStart and
	 * the antisense primer starts snpOffset bases after the longest allele. Example: variant at
	 * 500, maxProductLen 150, snpOffset 2, minLength2 18 give window 371..629 (length 259, offset
	 * 370), extraLength 109, and with one-base alleles searchStart 133 and extraOffset 241.
	 */
	public void setupAntisenseRange() {
		int start = 0;
		int end = 0;
		start = Math.max(snpStart - (maxProductLen - 1) + snpOffset + minLength2, 1);
		end = Math.min(snpEnd + maxProductLen - snpOffset - minLength2 - 1, sequence.length());
		sequenceLength = end - start + 1;
		// A window covering the whole sequence falls back to the full text with offset 0.
		if (sequenceLength < sequence.length()) {
			sequenceText = sequence.substring(start - 1, start - 1 + sequenceLength);
			sequenceOffset = start - 1;
		} else {
			sequenceText = sequence;
			sequenceLength = sequence.length();
			sequenceOffset = 0;
		}

		leftMargin = 0;
		extraLength = snpStart - sequenceOffset - minLength2 - 1 - snpOffset;

		int maxRefLength = -1;
		int maxAltLength = -1;

		maxRefLength = variant.getRefAllele().length();

		if (variant.getAltAlleles().size() > 0)
			maxAltLength = ((String) variant.getAltAlleles().get(0)).length();

		if (variant.getAltAlleles().size() > 1) {
			for (int count = 1; count < variant.getAltAlleles().size(); count++) {
				String mutant = (String) variant.getAltAlleles().get(count);
				if (mutant.length() > maxAltLength)
					maxAltLength = mutant.length();
			}
		}

		int maxLength = -1;
		maxLength = maxRefLength >= maxAltLength ? maxRefLength : maxAltLength;

		searchStart = snpEnd + maxLength - sequenceOffset + snpOffset;
		extraOffset = sequenceLength - minLength2;

		// Same conversion as in configureRange, here from the window's 1-based start.
		if (template.getRangeFrom() > 0)
			rangeOffset = sequenceOffset + 1 - template.getRangeFrom();

	}

	/**
	 * Alternative window of maxProductLen on each side of the variant, with sense starts allowed
	 * up to 5 bases past it and antisense starts from 4 bases before it.
	 */
	protected void setupSenseRange2() {
		int start = 0;
		int end = 0;
		start = Math.max(snpPosition - maxProductLen, 1);
		end = Math.min(snpPosition + maxProductLen, sequence.length());
		sequenceLength = end - start + 1;
		if (sequenceLength < sequence.length()) {
			sequenceText = sequence.substring(start - 1, start - 1 + sequenceLength);
			sequenceOffset = start - 1;
		} else {
			sequenceText = sequence;
			sequenceLength = sequence.length();
			sequenceOffset = 0;
		}
		leftMargin = 0;
		extraLength = snpPosition + 5 - sequenceOffset;
		searchStart = snpPosition - 5 - sequenceOffset + 1;
		extraOffset = sequenceLength - (minLength2 - 1) - 1;
	}

	public void beforeSearch() {
	}

	public void afterSearch() {
	}

	/**
	 * Scores every sense/antisense candidate pair and keeps the best in pairCandidates ordered by
	 * rising score, returning how many slots are filled. Each stage adds a squared penalty,
	 * rejects the pair when that penalty exceeds 1 (counting the reason), and drops it early once
	 * the running score reaches the current cut-off.
	 */
	protected int findBestPrimers() {

		previousCount = tempOffset;
		tempOffset = this.MAX_MUTANT_COUNT;

		int sensePrimerOffset = 0;
		DimerResult.setGlobalCount(minLength2);
		// Slots start at score 99.9 so any real pair ranks above them.
		pairCandidates = new DimerResult[tempOffset + 1];
		for (int primerCount = 0; primerCount <= tempOffset; primerCount++) {
			pairCandidates[primerCount] = new DimerResult(99.9F);
		}

		DimerResult previousCurrentPair = new DimerResult();
		DimerResult temp = new DimerResult();
		DimerResult currentPair = new DimerResult();

		float[] deltas = { 0, 0 };

		// These adjust the fields themselves, so each call of this method shifts tmLow, tmHigh and
		// pairDgThreshold again.
		if (!optimizeTm) {
			tmLow -= 1;
			tmHigh -= 1;
			pairDgThreshold += 1;
		}
		pairDgThreshold += tmLow + tmHigh;

		float mismatchWeight = 0.999F / primerParams.getMaxTmMismatch();

		int minCountBase = primerParams.getMaxAmpliconN();
		float pairingScore = 0;
		baseOffset = 0;

		// The last entry in each candidate array is never paired.
		int senseCount = senseCandidates.length - 1;
		int antisenseCount = antisenseCandidates.length - 1;

		int progressStep = progressUnits(senseCount);

		for (int senseOffset = 0; senseOffset < senseCount && resultStore.isRunning(); senseOffset++) {
			if ((senseOffset + 1) % 100 == 0) {
				resultStore.updateCurrentValue(progressStep);
			}

			int s = senseCandidates[senseOffset].position;
			int locusA = senseCandidates[senseOffset].length;

			for (int antisenseOffset = 0; antisenseOffset < antisenseCount; antisenseOffset++) {

				int reverse = antisenseCandidates[antisenseOffset].position;
				int locusB = antisenseCandidates[antisenseOffset].length;

				// Rejects pairs whose antisense start is not beyond the sense primer's end plus
				// minLength2 + 1.
				if (s + locusA + minLength2 + 1 > reverse) {
					prodLenRejects++;
					continue;
				}

				// Cut-off is the threshold or the score of slot 50, whichever is lower, so once
				// the list is full only pairs beating its last entry go further.
				float maxPairingScore = Math.min(pairDgThreshold, pairCandidates[tempOffset - 1].rating);
				pairingScore = energyMatrixC[s][locusA] + energyMatrixD[reverse][locusB];
				// E.g. weight 0.1998 and a 4-degree Tm difference give 0.799, squared 0.639; a
				// 6-degree difference squares to 1.44 and is rejected.
				float penalty = (float) (mismatchWeight * (tmMatrix[s][locusA] - tmMatrix[reverse][locusB]));
				pairingScore += penalty * penalty;

				if (penalty * penalty > 1) {
					tmMismatchRejects++;
					continue;
				}

				if (pairingScore >= maxPairingScore)
					continue;

				float energyValue = 0;
				// In range or variant mode, positions are shifted into template-range coordinates,
				// clamped at 0 below and at the range span above.
				if (rangeMode || snpPosition != Integer.MAX_VALUE) {
					int startOffset = (s + rangeOffset) >= 0 ? s + rangeOffset : 0;
					int endOffset = (reverse + minLength2 + locusB + rangeOffset) < (template.getRangeTo()
							- template.getRangeFrom()) ? (reverse + minLength2 + locusB + rangeOffset)
									: (template.getRangeTo() - template.getRangeFrom());
					if (!optimizeTm)
						energyValue = energyTable.computeDeltaG(startOffset, endOffset);
					else
						energyValue = energyTable.computeDeltaG(startOffset, endOffset);
				} else
					energyValue = energyTable.computeDeltaG(s, reverse + minLength2 + locusB);

				pairingScore += energyValue;
				if (energyValue >= 1) {
					hybridRejects++;
					continue;
				}

				if (pairingScore >= maxPairingScore)
					continue;

				int amplicon = reverse + minLength2 + locusB - s;
				calcSpacingPenalty(s, locusA, reverse, locusB);
				// the primer-SNP spacing penalty is not added to the score
				float spacingPenalty = 0;
				pairingScore += spacingPenalty;

				if (spacingPenalty > 1) {
					snpRejects++;
					continue;
				}

				if (pairingScore >= maxPairingScore) {
					continue;
				}
				if (amplicon < minProductLen || amplicon > maxProductLen) {
					prodLenRejects++;
					continue;
				}

				int uncertainCount = countAmbiguousInRange(s + locusA, reverse - 1);

				float ambiguousPenalty;
				// Penalty is the square of the ambiguous-base share of getMaxAmpliconN, e.g. 5 of
				// 10 gives 0.2495; more than the maximum scores 99.9 and rejects.
				if (uncertainCount <= 0) {
					ambiguousPenalty = 0;
				} else if (uncertainCount <= minCountBase) {
					float additional = uncertainCount;
					ambiguousPenalty = 0.999f * additional / minCountBase;
					ambiguousPenalty *= ambiguousPenalty;
				} else {
					ambiguousPenalty = 99.9f;
				}

				pairingScore += ambiguousPenalty;

				if (ambiguousPenalty > 1) {
					ambiguousRejects++;
					continue;
				}

				if (pairingScore >= maxPairingScore)
					continue;

				float basicTm = computeBasicTm(s, s + amplicon - 1);
				float ta = computeClampScore(Math.min(tmMatrix[s][locusA], tmMatrix[reverse][locusB]), basicTm);

				float baseValue;
				// With optimizeTm the annealing temperature adds nothing; otherwise its distance
				// from idealTa scaled by scoreLimitB is squared, and values beyond ±1 are counted
				// as high or low before rejection.
				if (optimizeTm)
					baseValue = 0;
				else {
					float offset = scoreLimitB * (ta - idealTa);
					if (offset >= 1.0f) {
						highTaRejects++;
					}
					if (offset <= -1.0f) {
						lowTaRejects++;
					}
					baseValue = offset * offset;
				}
				pairingScore += baseValue;

				if (baseValue >= 1) {
					continue;
				}

				if (pairingScore >= maxPairingScore) {
					continue;
				}

				// findBestPairing receives full primer lengths (candidate length + minLength2) and
				// returns two values weighted by tmFactor and hairpinScoreWeight.
				deltas = findBestPairing(s, senseCandidates[senseOffset].length + minLength2, reverse,
						antisenseCandidates[antisenseOffset].length + minLength2);

				float dimer = tmFactor * deltas[0];
				float dimerTa = dimer * dimer;

				float cross = hairpinScoreWeight * deltas[1];
				float crossTa = cross * cross;

				pairingScore = pairingScore + dimerTa + crossTa;
				if (dimerTa > 1f || crossTa > 1f) {
					dimerRejects++;
					continue;
				}

				if (pairingScore >= maxPairingScore)
					continue;

				currentPair.setAll(s, senseCandidates[senseOffset].length, reverse,
						antisenseCandidates[antisenseOffset].length, pairingScore, uncertainCount, ta, deltas[0],
						deltas[1], bestMatchLength, bestMatchOffset);

				// wildtype is the amplicon in whole-sequence coordinates, hence the sequenceOffset
				// shift.
				String wildtype = sequence.substring(s + sequenceOffset, (s + sequenceOffset + amplicon));
				// mutantLocus + 1 is the index in wildtype where the SNP/MNP branch puts the
				// allele; e.g. variant 500 and amplicon start 400 give 98, so the allele replaces
				// as many bases as it has from index 99 on.
				int mutantLocus = snpPosition - (s + sequenceOffset + 2);

				List warnings = new ArrayList();
				int flag = 0;
				// Each alternative allele yields a mutant amplicon; one whose melting temperature
				// differs from basicTm by more than getProdDiffWildMutant becomes a warning entry,
				// while any allele within that limit sets flag and the pair is later rejected.
				// With no alternative alleles flag stays 0.
				for (int count = 0; count < variant.getAltAlleles().size(); count++) {
					String mutation = (String) variant.getAltAlleles().get(count);
					String mutant = "";
					// DIP with '-' in the reference and Mixed insert the allele after index
					// mutantLocus; DIP with a reference replaces that many bases; DIP with an
					// empty reference replaces the base at mutantLocus; other non-SNP types leave
					// mutant empty.
					if ((!variant.getType().equalsIgnoreCase("Snp")) && (!variant.getType().equals("MNP"))) {
						if (variant.getType().equals("DIP")) {
							String refAllele = variant.getRefAllele();
							if (refAllele.indexOf('-') != -1)
								mutant = wildtype.substring(0, mutantLocus + 1) + mutation + wildtype.substring(mutantLocus + 1);
							else if (refAllele.length() > 0)
								mutant = wildtype.substring(0, mutantLocus + 1) + mutation
										+ wildtype.substring(mutantLocus + refAllele.length() + 1);
							else
								mutant = wildtype.substring(0, mutantLocus) + mutation + wildtype.substring(mutantLocus + 1);
						} else if (variant.getType().equals("Mixed"))
							mutant = wildtype.substring(0, mutantLocus + 1) + mutation + wildtype.substring(mutantLocus + 1);
					} else
						mutant = wildtype.substring(0, mutantLocus + 1) + mutation
								+ wildtype.substring(mutantLocus + mutation.length() + 1);

					float tm = meltingTemp(mutant);
					float tmDiff = Math.abs(basicTm - tm);
					if (tmDiff > primerParams.getProdDiffWildMutant()) {
						MutantAmpliconInfo warn = new MutantAmpliconInfo();
						warn.setWildAmplicon(wildtype);
						warn.setMutantAmplicon(mutant);
						warn.setMutantProdTm(tm);

						warnings.add(warn);
					} else {
						flag = 1;
					}
				}
				if (warnings.size() > 0)
					currentPair.setMembers(warnings);

				wildtype = sequence.substring(s + sequenceOffset, (s + sequenceOffset + amplicon));

				mutantLocus = snpPosition - (s + sequenceOffset + 2);
				// The pair's stored label is a separate mutant with snp.getBase() at index
				// mutantLocus of wildtype, stored with its Tm.
				String mutant = wildtype.substring(0, mutantLocus) + snp.getBase() + wildtype.substring(mutantLocus + 1);
				float tm = meltingTemp(mutant);

				// Only pairs whose every allele passed the Tm-difference check enter the ranked
				// list.
				if (flag == 0) {
					currentPair.setAll(s, senseCandidates[senseOffset].length, reverse,
							antisenseCandidates[antisenseOffset].length, pairingScore, uncertainCount, ta, deltas[0],
							deltas[1], bestMatchLength, bestMatchOffset);
					currentPair.setBases(wildtype);
					currentPair.setLabel(mutant);
					currentPair.setTm(tm);

					// register the current primer pair in the collection of best results
					if (tempOffset == 1) {
						if (currentPair.rating < pairCandidates[0].rating) {
							pairCandidates[0].copyFrom(currentPair);
							baseOffset = 1;
						}

					} else {

						// Insertion keeps slots sorted by rising rating: the pair goes into the
						// first slot it beats unless it first overlaps a better one; displaced
						// entries then shift down one slot until one overlaps the new pair, which
						// is dropped and baseOffset restored. E.g. slots A 2.0, B 3.0 and a new
						// non-overlapping 2.5 give A, new, B.
						int NewBest = 0;
						for (int i = 0; i < tempOffset && i < (baseOffset + 1); i++) {
							if (0 == NewBest)
								if (currentPair.rating < pairCandidates[i].rating) {
									NewBest = 1;
									baseOffset++;
									previousCurrentPair.copyFrom(pairCandidates[i]);
									pairCandidates[i].copyFrom(currentPair);
								} else if (currentPair.overlaps(pairCandidates[i])) {
									break;
								}
							if (0 != NewBest) {
								if (currentPair.overlaps(previousCurrentPair)) {
									baseOffset--;

									break;
								}
								temp.copyFrom(pairCandidates[i + 1]);
								pairCandidates[i + 1].copyFrom(previousCurrentPair);
								previousCurrentPair.copyFrom(temp);
							}
						}
					}

					// Keeps baseOffset within the slot count.
					if (baseOffset > tempOffset) {
						baseOffset = tempOffset;
					}
				} else {
					ampliconTmRejects++;
					continue;
				}
			}
		}
		return baseOffset;
	}

	/**
	 * Converts the filled slots into PrimerPair results, rounding values to one decimal by format
	 * and parse; a ParseException prints and skips that pair. pairResults receives every pair,
	 * while the returned list is trimmed to previousCount.
	 */
	@Override
	public List buildCandidates() {
		boolean result = true;
		int primerPairNumber = 1;
		float weight = 0;

		List primerPairCollection = new ArrayList();
		boolean snpAvailability = false;
		// Mutant details are filled in only when runSettings enable them and the Snp has a
		// location.
		snpAvailability = GeneralUtility.formatValue(runSettings);
		if (snp.getSNPLocation() == Integer.MAX_VALUE)
			snpAvailability = false;

		for (int i = 0; i < baseOffset; i++) {
			try {
				DimerResult currentRecord = pairCandidates[i];

				PrimerPair primerPair = new PrimerPair();
				int cplxToKeep = 0;

				primerPair.setPairNumber(primerPairNumber++);
				int sensePrimerBase = currentRecord.startA;
				int sensePrimerLen = currentRecord.endA;
				int antisensePrimerBase = currentRecord.startB;
				int antisensePrimerLen = currentRecord.endB;

				fillRecord(sensePrimerBase, sensePrimerLen, primerPair.getSensePrimer());

				fillRecordReverse(antisensePrimerBase, antisensePrimerLen, primerPair.getAntisensePrimer());

				hairpinProblemCount = 0;
				dimerProblemCount = 0;
				primerPair.setProductLength(currentRecord.getSpan());
				primerPair.setScore(currentRecord.rating);
				// Score maps to a 0–100 rating: score 4 with threshold 16 gives 100 × (1 − 0.5) =
				// 50.0, and a score of zero gives 100.
				float rating = (float) (100 * (1 - Math.sqrt(currentRecord.rating / pairDgThreshold)));
				primerPair.setProductTm(oneDecimalFormat.parse(oneDecimalFormat.format(rating)).floatValue());
				primerPair.setProductTm(GeneralUtility.identityLabel(primerPair.getProductTm()));

				primerPair.setDimerDg(oneDecimalFormat.parse(oneDecimalFormat.format(currentRecord.energy)).floatValue());
				float dimerDg = currentRecord.energy;
				float value = computeBasicTm(sensePrimerBase,
						antisensePrimerBase + minLength2 + antisensePrimerLen - 1);

				primerPair.setProductTa(oneDecimalFormat.parse(oneDecimalFormat.format(value)).floatValue());
				setPrimerStats(primerPair, currentRecord);

				if (snpAvailability) {
					List warnList = currentRecord.getMembers();
					List newList = new ArrayList();
					for (int count = 0; count < warnList.size(); count++) {
						float ta = dimerDg;
						MutantAmpliconInfo warn = (MutantAmpliconInfo) warnList.get(count);
						value = warn.getMutantProdTm();
						value = oneDecimalFormat.parse(oneDecimalFormat.format(value)).floatValue();
						warn.setMutantProdTm(value);
						// Per warning, the score swaps the squared term built from the stored
						// energy for one built from the mutant amplicon's clamp score against the
						// primers' lower Tm, then becomes a rating as above.
						float offset = scoreLimitB * (ta - idealTa);
						float temp = offset * offset;
						float pairRating = (float) Math.min(primerPair.getSensePrimer().getTm(), primerPair.getAntisensePrimer().getTm());
						pairRating = computeClampScore(pairRating, warn.getMutantProdTm());
						value = pairRating;
						value = oneDecimalFormat.parse(oneDecimalFormat.format(value)).floatValue();
						warn.setMutantProdTaOpt(value);
						offset = scoreLimitB * (pairRating - idealTa);
						float score = currentRecord.rating - temp + offset * offset;

						rating = (float) (100 * (1 - Math.sqrt(score / pairDgThreshold)));
						value = rating;
						value = oneDecimalFormat.parse(oneDecimalFormat.format(value)).floatValue();
						warn.setMutantPairRating(value);
						newList.add(warn);
					}
					primerPair.setWarnings(newList);
					// The stored wild-type amplicon, the snp.getBase() mutant and its Tm go into
					// these setters as they stand.
					primerPair.setSenseSeq(currentRecord.getBases());
					primerPair.setAntisenseSeq(currentRecord.getLabel());
					value = currentRecord.getTm();
					value = oneDecimalFormat.parse(oneDecimalFormat.format(value)).floatValue();
					primerPair.setPenalty(value);

					float ta = dimerDg;
					float offset = scoreLimitB * (ta - idealTa);
					float temp = offset * offset;
					float pairRating = (float) Math.min(primerPair.getSensePrimer().getTm(), primerPair.getAntisensePrimer().getTm());
					pairRating = computeClampScore(pairRating, value);
					value = oneDecimalFormat.parse(oneDecimalFormat.format(pairRating)).floatValue();
					primerPair.setAntisenseTm(value);
					offset = scoreLimitB * (pairRating - idealTa);
					float score = currentRecord.rating - temp + offset * offset;

					rating = (float) (100 * (1 - Math.sqrt(score / pairDgThreshold)));
					rating = oneDecimalFormat.parse(oneDecimalFormat.format(rating)).floatValue();
					primerPair.setSenseTm(rating);

				}

				primerPair.setTmDiff((float) currentRecord.cycles);

				if (result) {
					pairResults.add(primerPair);
					primerPairCollection.add(primerPair);
				}

			} catch (ParseException e) {
				e.printStackTrace();
			}
		}
		// Pairs beyond the count requested on entry to findBestPrimers are removed from the
		// returned list, and baseOffset is lowered to match.
		if (this.baseOffset > previousCount) {
			this.baseOffset = previousCount;
			int count = this.baseOffset;
			while ((primerPairCollection.size()) > count)
				primerPairCollection.remove(count);
		}
		return primerPairCollection;
	}

	/**
	 * Longest run of upper-case C or G among the last TERMINAL_WINDOW characters; e.g. "ATGCG"
	 * gives 3. The string needs at least five characters, or charAt gets a negative index.
	 */
	public int countTerminalGC(String str) {
		int total = 0;
		int base = 3;
		int start = str.length() - 1;
		int offset = start;

		int mutation = 1;
		int count = 0;

		for (offset = start; offset > start - this.TERMINAL_WINDOW; offset--) {
			char c = str.charAt(offset);
			if (c != 'C' && c != 'G') {
				if (count > total)
					total = count;
				count = 0;
			} else
				count++;
		}
		// Catches a run that reaches the start of the window.
		if (count > total)
			total = count;

		return total;
	}

	/**
	 * Spacing penalty: 0 without a variant, (0.0999 × offset)² when calcPrimerOffset finds 1 to 4
	 * bases (offset 2 gives about 0.040), and 99.9 otherwise.
	 */
	public float calcSpacingPenalty(int s, int t, int u, int x) {
		float returnVal = 99.9f;
		int offset = 0;

		if (snpPosition == Integer.MAX_VALUE)
			return (0);
		offset = calcPrimerOffset(s, t, u, x);

		if (offset != -1) {
			float value = 0.0999f * offset;
			returnVal = (value * value);
		} else
			returnVal = 99.9f;
		return (returnVal);
	}

	/**
	 * Runs the ranked search and returns baseOffset, the number of filled slots.
	 */
	@Override
	protected int combinePairs() {
		findBestPrimers();
		return baseOffset;
	}

	public boolean isComplete() {
		return complete;
	}

	/**
	 * Returns false and records a reason when no pair was kept or reportNotFound is set; the total
	 * counts only spacing rejections and the hairpin and dimer problem counters, which
	 * buildCandidates resets to 0 for each pair.
	 */
	protected boolean checkMutantsFound() {
		boolean found = true;

		StringBuffer reason = new StringBuffer();
		if (baseOffset < 1 || reportNotFound) {
			found = false;

			if (reportNotFound)
				reason = new StringBuffer(" No mutant primers found:  ");
			int Total = snpRejects + hairpinProblemCount + dimerProblemCount;

			if (Total > 0) {
				reason.append(integerFormat.format(Total));
				reason.append(" rejected (");

				if (snpRejects > 0) {
					reason.append("  Primer-SNP spacing: ");
					reason.append(oneDecimalFormat.format(snpRejects));
				}

				if (hairpinProblemCount > 0) {
					reason.append("  Hairpin: ");
					reason.append(oneDecimalFormat.format(hairpinProblemCount));
				}

				if (dimerProblemCount > 0) {
					reason.append("  Dimer: ");
					reason.append(oneDecimalFormat.format(dimerProblemCount));
				}
				reason.append(" )");
			}

			setAnnotation(reason.toString());
		}

		return found;
	}
	public void setVariant(SnpRange variant) {
		this.variant = variant;
	}
	
}
