/*
 * Scores one given primer pair, or a list of imported pairs, against a template instead of
 * searching for new candidates. runSearch first fixes a working window: getSearchLimit finds the
 * two typed primers in the sequence, and collectImportedRange spans every imported pair. It then
 * runs the shared preparation steps. initialize scores each sense primer into energyMatrixC and
 * checkAntisensePrimers scores each antisense primer into energyMatrixD. isReady then combines
 * them into DimerResult pairs in bestPairs, using findPairs for one pair or initParameters for the
 * list.
 */
package com.braderen.common.primer.search;

import com.braderen.common.general.utility.MessageDialog;
import com.braderen.common.general.utility.GeneralUtility;
import com.braderen.common.general.data.SequenceData;
import com.braderen.common.general.data.SearchOptions;
import com.braderen.common.oligo.constraint.OligoScorer;
import com.braderen.common.oligo.data.DimerResult;
import com.braderen.common.oligo.data.ReactionConditions;
import com.braderen.common.oligo.data.ScoredPosition;
import com.braderen.common.primer.PrimerBundle;
import com.braderen.common.primer.data.ManualPrimerParams;
import com.braderen.common.primer.data.PrimerPair;
import com.braderen.common.primer.data.PrimerStats;
import com.braderen.common.primer.data.TaqManPrimerParams;
import com.braderen.common.snp.data.Snp;
import com.braderen.common.tempstruct.data.TemplateStruct;
import com.braderen.oligoproject.MSGBundle;

import java.util.ArrayList;
import java.util.List;

/**
 * Reuses the base searcher's matrices, but each primer occupies exactly one known position and
 * length index, so nothing is enumerated.
 */
public class ManualPrimerSearch2
        extends PrimerSearcher {
	/**
	 * Narrowed copy of the base parameters, so the manual-primer getters can be called without
	 * casts.
	 */
	protected ManualPrimerParams primerParams;
	/**
	 * Length index of the sense primer, so its length is minLength2 plus this value;
	 * getSearchLimit sets it to the length difference when the sense primer is the longer one.
	 */
	protected int forwardOffset = 0;
	/**
	 * Length index of the antisense primer, set the same way; when both primers have equal length,
	 * both offsets stay 0.
	 */
	protected int reverseOffset = 0;
	/**
	 * Sense primer at index 0 and antisense primer at index 1, both as typed; the antisense one is
	 * searched in the template as its reverse complement.
	 */
	protected String[] primers;
	/**
	 * Imported pairs as DimerResult objects with absolute start coordinates; only the list
	 * constructor sets it, and import mode needs it.
	 */
	private List oligos;
	/**
	 * Scored sense positions, one per imported pair, in the same order as oligos; reverseHits is
	 * filled the same way, so index i of both lists forms one pair.
	 */
	private List forwardHits;
	private List reverseHits;
	/**
	 * Only the eight-argument constructor assigns it, and getAvoidRegionPenalty reads its range
	 * whenever the parameters carry primers.
	 */
	private TemplateStruct templateStruct;
	/**
	 * Set once any scored primer falls inside the thermo model's region; the shown code never
	 * clears it.
	 */
	protected boolean homologyFlag = false;
	/**
	 * Set once any scored primer gets an avoid-region penalty of 1 or more; it is never cleared
	 * here either.
	 */
	protected boolean avoidFlag = false;
	/**
	 * Affects only the not-found dialog in getSearchLimit; showErrorAndStop always shows its
	 * dialog.
	 */
	private boolean suppressDialog = false;

	/**
	 * Turns the tolerances into scale factors, 0.999 divided by the limit, so a value exactly at
	 * the limit scores just under 1 before squaring. For example, a Tm tolerance of 5 gives
	 * scoreLimitA of about 0.1998, and a 5 degree miss scales to 0.999. A zero limit produces an
	 * infinite float factor, not an exception.
	 */
	public ManualPrimerSearch2(String oligoId, Snp snp, SequenceData inSequenceData, ManualPrimerParams primerParams, ReactionConditions reactionConditions, SearchOptions searchOptions, OligoScorer thermoModel, TemplateStruct templateStruct) {
		super(oligoId, snp, inSequenceData, primerParams, reactionConditions, searchOptions, thermoModel, templateStruct);
		this.primerParams = primerParams;
		this.primers = this.primerParams.getPrimers();
		this.bestPairs = new DimerResult[1];
		this.tempOffset = this.primerParams.getAlternateOligoCount() + 1;
		this.unusedCounter = this.primerParams.getMaxBasesFromEnd();
		this.optimizeTm = this.primerParams.getOptimizeTm();
		this.idealTa = this.primerParams.getIdealTa();
		this.candidateSearchLocation = 2;
		this.scoreLimitA = 0.999F / this.primerParams.getTmTolerance();
		this.scoreLimitB = 0.999F / this.primerParams.getTaTolrence();
		this.tmFactor = 0.999F / this.primerParams.getCrossDimerInternalDG();
		this.saltFactor = 0.999F / this.primerParams.getCrossDimer3EndDG();
		this.mgFactor = 0.0F;
		this.minProductLen = this.primerParams.getMinProductLen();
		this.maxProductLen = this.primerParams.getMaxProductLen();
		// Swaps a reversed product range so that min is never above max; for example, 200 and 100
		// become 100 and 200.
		if (this.minProductLen > this.maxProductLen) {
			int swap = this.minProductLen;
			this.minProductLen = this.maxProductLen;
			this.maxProductLen = swap;
		}
		this.templateStruct = templateStruct;
		// Integer midpoint, for example (100 + 201) / 2 = 150, used as the template span for the
		// sense-side annealing temperature.
		this.midProductLen = ((this.minProductLen + this.maxProductLen) / 2);
		// These two values serve as caps on the sense and antisense penalty sums, which are
		// clipped to 0.1 below them, 7.9 here.
		this.tmLow = 8.0F;
		this.tmHigh = 8.0F;
	}

	/**
	 * Same setup as the first constructor, except that the thermo model and template structure are
	 * not passed and templateStruct is not assigned.
	 */
	public ManualPrimerSearch2(String oligoId, Snp snp, SequenceData inSequenceData, ManualPrimerParams primerParams, ReactionConditions reactionConditions, SearchOptions searchOptions) {
		super(oligoId, snp, inSequenceData, primerParams, reactionConditions, searchOptions);
		this.primerParams = primerParams;
		this.primers = this.primerParams.getPrimers();
		this.bestPairs = new DimerResult[1];
		this.tempOffset = this.primerParams.getAlternateOligoCount() + 1;
		this.unusedCounter = this.primerParams.getMaxBasesFromEnd();
		this.optimizeTm = this.primerParams.getOptimizeTm();
		this.idealTa = this.primerParams.getIdealTa();
		this.candidateSearchLocation = 2;
		this.scoreLimitA = 0.999F / this.primerParams.getTmTolerance();
		this.scoreLimitB = 0.999F / this.primerParams.getTaTolrence();
		this.tmFactor = 0.999F / this.primerParams.getCrossDimerInternalDG();
		this.saltFactor = 0.999F / this.primerParams.getCrossDimer3EndDG();
		this.mgFactor = 0.0F;
		this.minProductLen = this.primerParams.getMinProductLen();
		this.maxProductLen = this.primerParams.getMaxProductLen();
		if (this.minProductLen > this.maxProductLen) {
			int swap = this.minProductLen;
			this.minProductLen = this.maxProductLen;
			this.maxProductLen = swap;
		}
		this.midProductLen = ((this.minProductLen + this.maxProductLen) / 2);
		this.tmLow = 8.0F;
		this.tmHigh = 8.0F;
	}

	/**
	 * Import-mode constructor: primers stays unset, and bestPairs gets one slot per imported pair,
	 * so oligos must be non-null.
	 */
	public ManualPrimerSearch2(String oligoId, Snp snp, SequenceData inSequenceData, ManualPrimerParams primerParams, ReactionConditions reactionConditions, SearchOptions searchOptions, List oligos) {
		super(oligoId, snp, inSequenceData, primerParams, reactionConditions, searchOptions);
		this.primerParams = primerParams;
		this.oligos = oligos;
		this.bestPairs = new DimerResult[oligos.size()];
		this.tempOffset = (this.primerParams.getAlternateOligoCount() + 1);
		this.unusedCounter = this.primerParams.getMaxBasesFromEnd();
		this.optimizeTm = this.primerParams.getOptimizeTm();
		this.idealTa = this.primerParams.getIdealTa();
		this.candidateSearchLocation = 2;
		this.scoreLimitA = (0.999F / this.primerParams.getTmTolerance());
		this.scoreLimitB = (0.999F / this.primerParams.getTaTolrence());
		this.tmFactor = (0.999F / this.primerParams.getCrossDimerInternalDG());
		this.saltFactor = (0.999F / this.primerParams.getCrossDimer3EndDG());
		this.mgFactor = 0.0F;
		this.minProductLen = this.primerParams.getMinProductLen();
		this.maxProductLen = this.primerParams.getMaxProductLen();
		if (this.minProductLen > this.maxProductLen) {
			int swap = this.minProductLen;
			this.minProductLen = this.maxProductLen;
			this.maxProductLen = swap;
		}
		this.midProductLen = ((this.minProductLen + this.maxProductLen) / 2);
		this.tmLow = 8.0F;
		this.tmHigh = 8.0F;
	}

	@Override
	protected void onInit() {
	}

	/**
	 * Scores every sense primer after the five-prime clamp values are computed, because
	 * computeDeltaG reads gcClampFivePrime.
	 */
	@Override
	protected boolean initialize() {
		computeFivePrimeClamp();
		this.candidateCount = 0;
		// Manual mode has one sense candidate, at leftMargin (0 after getSearchLimit) with length
		// index forwardOffset; it is queued in sortedStrands[0], where findPairs takes it with
		// first().
		if (!this.primerParams.isImportPrimers()) {
			int lengthIndex = this.forwardOffset;
			int position = this.leftMargin;
			this.energyMatrixC[position][lengthIndex] = computeDeltaG(position, lengthIndex);
			this.sortedStrands[0].add(new ScoredPosition(position, lengthIndex, this.energyMatrixC[position][lengthIndex]));
			return true;
		}
		this.forwardHits = new ArrayList();
		for (int index = 0; index < this.oligos.size(); index++) {
			DimerResult oligo = (DimerResult) this.oligos.get(index);
			// Converts absolute coordinates to window coordinates. For example, senseLength 22
			// with minLength2 18 gives index 4, and senseStart 1050 with sequenceOffset 1000 gives
			// position 50.
			int lengthIndex = oligo.senseLength - this.minLength2;
			int position = oligo.senseStart - this.sequenceOffset;
			// computeDeltaG derives the primer length from forwardOffset, not from its lengthIndex
			// argument, so the offset must match each oligo before that call; afterwards it holds
			// the last oligo's value.
			this.forwardOffset = lengthIndex;
			this.leftMargin = position;
			this.energyMatrixC[position][lengthIndex] = computeDeltaG(position, lengthIndex);
			this.forwardHits.add(new ScoredPosition(position, lengthIndex, this.energyMatrixC[position][lengthIndex]));
		}
		return true;
	}

	/**
	 * Antisense counterpart of initialize; computeThreePrimeClamp runs first because estimateTm
	 * reads gcClampThreePrime.
	 */
	@Override
	protected boolean checkAntisensePrimers() {
		computeThreePrimeClamp();
		if (!this.primerParams.isImportPrimers()) {
			int lengthIndex = this.reverseOffset;
			// searchStart is the antisense start within the window, as getSearchLimit set it; its
			// cell in energyMatrixD is filled and queued in sortedStrands[1].
			int position = this.searchStart;
			this.energyMatrixD[position][lengthIndex] = estimateTm(position, lengthIndex);
			this.sortedStrands[1].add(new ScoredPosition(position, lengthIndex, this.energyMatrixD[position][lengthIndex]));
			return true;
		}
		this.reverseHits = new ArrayList();
		for (int index = 0; index < this.oligos.size(); index++) {
			DimerResult oligo = (DimerResult) this.oligos.get(index);
			int lengthIndex = oligo.antisenseLength - this.minLength2;
			int position = oligo.antisenseStart - this.sequenceOffset;
			this.reverseOffset = lengthIndex;
			this.energyMatrixD[position][lengthIndex] = estimateTm(position, lengthIndex);
			this.reverseHits.add(new ScoredPosition(position, lengthIndex, this.energyMatrixD[position][lengthIndex]));
		}
		return true;
	}

	/**
	 * Adds squared, normalised penalties for one sense primer into energyMatrixC: run, GC clamp,
	 * hairpin, dimer, self-dimer, ambiguity, Tm or Ta, three-prime stability and avoid region. It
	 * also fills tmMatrix and spareMatrix for later pair scoring.
	 */
	@Override
	protected float computeDeltaG(int position, int lengthIndex) {
		float baseScore = 0.0F;
		float templateTm = 0.0F;
		// Marks the cell with 99.9 until the real sum is written at the end, so an exception
		// part-way through leaves this marker.
		this.energyMatrixC[position][lengthIndex] = 99.9F;
		// A template Tm is needed only in annealing-temperature mode. Search location 6 takes it
		// from position to the sequence end; otherwise it uses up to midProductLen bases, for
		// example 150 bases clipped to 120 when only 120 remain.
		if (!this.optimizeTm) {
			if (this.candidateSearchLocation == 6) {
				templateTm = computeBasicTm(position, this.sequenceLength - 1);
			} else {
				int spanLength = Math.min(this.midProductLen, this.sequenceLength - position);
				String templateText = this.sequenceText.substring(position, position + spanLength);
				templateTm = basicMeltingTemp(templateText);
			}
		}
		// Actual sense length in bases; in both modes forwardOffset equals lengthIndex by the time
		// this runs.
		int primerLength = this.minLength2 + this.forwardOffset;

		this.taLow = 0.0F;

		int runLength = this.bestRunScores[position][lengthIndex];

		// runs up to the allowed length are scored one base lighter
		if ((runLength > 0) && (runLength <= this.primerParams.getMaxRunLen())) {
			runLength -= 1;
		}

		// For example, with a maximum run of 4, a run of 3 is scored as 2 while a run of 5 stays
		// 5; the result is scaled by inverseMaxRunLen and squared.
		float runScore = this.inverseMaxRunLen * runLength;
		float runPenalty = runScore * runScore;

		float minGcClamp = this.primerParams.getMinGCClamp();
		float gcPenalty = 0.0F;

		if (minGcClamp > 0.0F) {
			float gcDeficit;
			// Reads the clamp value at the primer's last base, its 3' end. For example, a minimum
			// of 2 with a clamp of 1 gives a deficit of 0.5 and a penalty of 0.25; a clamp at or
			// above the minimum is clipped to 0.
			gcDeficit = (minGcClamp - this.gcClampFivePrime[(primerLength + position - 1)]) / minGcClamp;
			if (gcDeficit < 0.0F) {
				gcDeficit = 0.0F;
			}
			gcPenalty = gcDeficit * gcDeficit;
		}

		float hairpinScore = this.inverseHairpinDG * this.selfEnergyA[position][lengthIndex];
		float hairpinPenalty = hairpinScore * hairpinScore;

		float dimerScore = this.inverseDimerDG * this.selfEnergyC[position][lengthIndex];
		float dimerPenalty = dimerScore * dimerScore;

		float selfDimerScore = this.inverseSelfDimerDG * this.selfEnergyE[position][lengthIndex];
		float selfDimerPenalty = selfDimerScore * selfDimerScore;

		float ambigScore = this.inverseAmbigDG * this.selfEnergyG[position][lengthIndex];
		float ambigPenalty = ambigScore * ambigScore;

		String primerText = this.sequenceText.substring(position, position + primerLength);

		// Stored per cell because findPairs later compares the two primers' Tm values.
		this.tmMatrix[position][lengthIndex] = dnaMeltingTemp(primerText);

		float tmPenalty;
		float tmDeviation;
		// Tm mode: the deviation from idealTm is scaled by scoreLimitA. For example, Tm 63 against
		// 60 with tolerance 5 gives 0.599 and a penalty of about 0.36; values of 1 or more count
		// as high and values of -1 or less count as low.
		if (this.optimizeTm) {
			// taHigh doubles as the Ta term in the final sum, so it is zeroed here to keep it out
			// of the Tm-mode total.
			this.taHigh = 0.0F;
			tmPenalty = 0.0F;

			tmDeviation = this.scoreLimitA * (this.tmMatrix[position][lengthIndex] - this.idealTm);

			if (tmDeviation >= 1.0F) {
				this.highTmCount += 1;
			}

			if (tmDeviation <= -1.0F) {
				this.lowTmCount += 1;
			}

			tmPenalty = tmDeviation * tmDeviation;
		} else {
			tmDeviation = 0.0F;
			tmPenalty = 0.0F;
			// Ta mode: the annealing temperature comes from the primer Tm and the template Tm.
			// Half the scaled difference from idealTa is counted and squared, then kept in
			// energyMatrixA.
			this.lastTa = computeClampScore(this.tmMatrix[position][lengthIndex], templateTm);

			this.taHigh = (this.scoreLimitB * (this.lastTa - this.idealTa) / 2.0F);

			if (this.taHigh >= 1.0F) {
				this.highTaCount += 1;
			}

			if (this.taHigh <= -1.0F) {
				this.lowTaCount += 1;
			}

			this.taHigh *= this.taHigh;
			this.energyMatrixA[position][lengthIndex] = this.taHigh;
		}

		// Duplex energy of the last five bases, the sense primer's 3' end, kept in spareMatrix.
		this.spareMatrix[position][lengthIndex] = computeDuplexEnergy(position + primerLength - 5, position + primerLength - 1);

		float endDgLimit = this.primerParams.get3EndDGlimit();
		float endPenalty = 0.0F;

		// An energy beyond the limit scores 1, and one at -4 or above scores 0. Between them the
		// penalty is 1 - ((|dG| - limit) / (limit - 4))^2, so a limit of 9 with dG -6.5 gives 1 -
		// 0.25 = 0.75.
		if (Math.abs(this.spareMatrix[position][lengthIndex]) > endDgLimit) {
			endPenalty = 1.0F;
		} else if (4.0F + this.spareMatrix[position][lengthIndex] >= 0.0F) {
			endPenalty = 0.0F;
		} else {
			endPenalty = 1.0F - (float) Math.pow((Math.abs(this.spareMatrix[position][lengthIndex]) - this.primerParams.get3EndDGlimit()) / (this.primerParams.get3EndDGlimit() - 4.0F), 2.0D);
		}

		// Only sets the homology flag; the region test adds nothing to the score.
		if (this.thermoModel.inRegion(position, lengthIndex)) {

			String homologyMessage = "Primer pair lie in the homology region";

			this.homologyFlag = true;
		}

		// Avoid-region penalty for the sense primer; it is added to the sum even when it reaches 1
		// and sets avoidFlag.
		float avoidPenalty = getAvoidRegionPenalty(true);
		if (avoidPenalty >= 1.0F) {

			String avoidMessage = "Primer pair lie in the avoid template region.";

			this.avoidFlag = true;
		}

		this.energyMatrixC[position][lengthIndex] = (this.taLow + runPenalty + gcPenalty + hairpinPenalty + dimerPenalty + selfDimerPenalty + ambigPenalty + tmPenalty + this.taHigh + endPenalty + avoidPenalty);

		this.candidateCount += 1;

		// Caps the sum just under tmLow, for example at 7.9, so getMaxCostForward reports the
		// bound on every sense score.
		if (this.energyMatrixC[position][lengthIndex] >= this.tmLow) {
			this.energyMatrixC[position][lengthIndex] = (this.tmLow - 0.1F);
		}

		return this.energyMatrixC[position][lengthIndex];
	}

	/**
	 * Antisense counterpart of computeDeltaG, writing into energyMatrixD. Its primer length comes
	 * from lengthIndex itself, and the self-energy tables are indexed relative to searchStart.
	 */
	@Override
	protected float estimateTm(int position, int lengthIndex) {
		float baseScore = 0.0F;
		float templateTm = 0.0F;

		int rowIdx = position;
		int colIdx = lengthIndex;

		this.energyMatrixD[rowIdx][colIdx] = 99.9F;

		if (!this.optimizeTm) {
			if (this.candidateSearchLocation == 6) {
				templateTm = computeBasicTm(rowIdx, this.sequenceLength - 1);
			} else {
				int sequenceLen = this.sequenceText.length();
				// Unlike the sense side, the template Tm here is always taken over the whole
				// window text.
				String templateText = this.sequenceText;
				templateTm = basicMeltingTemp(templateText);
			}
		}
		int primerLength = this.minLength2 + colIdx;
		this.taLow = 0.0F;
		int runLength = this.bestRunScores[rowIdx][colIdx];
		if ((runLength > 0) && (runLength <= this.primerParams.getMaxRunLen())) {
			runLength -= 1;
		}
		float runScore = this.inverseMaxRunLen * runLength;
		float runPenalty = runScore * runScore;
		float minGcClamp = this.primerParams.getMinGCClamp();
		float gcPenalty = 0.0F;
		if (minGcClamp > 0.0F) {
			// The clamp is read at rowIdx, the lowest template base, which becomes the 3' end once
			// the primer is reverse-complemented.
			float gcDeficit = (minGcClamp - this.gcClampThreePrime[rowIdx]) / minGcClamp;
			if (gcDeficit < 0.0F) {
				gcDeficit = 0.0F;
			}
			gcPenalty = gcDeficit * gcDeficit;
		}
		// Antisense self-energy rows start at searchStart, so the row is position minus
		// searchStart; a position below searchStart would give a negative row.
		float hairpinScore = this.inverseHairpinDG * this.selfEnergyB[(rowIdx - this.searchStart)][colIdx];
		float hairpinPenalty = hairpinScore * hairpinScore;
		float dimerScore = this.inverseDimerDG * this.selfEnergyD[(rowIdx - this.searchStart)][colIdx];
		float dimerPenalty = dimerScore * dimerScore;
		float selfDimerScore = this.inverseSelfDimerDG * this.selfEnergyF[(rowIdx - this.searchStart)][colIdx];
		float selfDimerPenalty = selfDimerScore * selfDimerScore;
		float ambigScore = this.inverseAmbigDG * this.selfEnergyH[(rowIdx - this.searchStart)][colIdx];
		float ambigPenalty = ambigScore * ambigScore;
		// The Tm is computed on the reverse complement, the strand the antisense primer actually
		// has.
		String primerText = GeneralUtility.reverseComplement(this.sequenceText.substring(rowIdx, rowIdx + primerLength));
		this.tmMatrix[rowIdx][colIdx] = dnaMeltingTemp(primerText);
		float tmPenalty;
		float tmDeviation;
		if (this.optimizeTm) {
			this.taHigh = 0.0F;
			tmPenalty = 0.0F;
			tmDeviation = this.scoreLimitA * (this.tmMatrix[rowIdx][colIdx] - this.idealTm);
			if (tmDeviation >= 1.0F) {
				this.highTmCount += 1;
			}
			if (tmDeviation <= -1.0F) {
				this.lowTmCount += 1;
			}
			tmPenalty = tmDeviation * tmDeviation;
		} else {
			tmDeviation = 0.0F;
			tmPenalty = 0.0F;
			this.lastTa = computeClampScore(this.tmMatrix[rowIdx][colIdx], templateTm);
			this.taHigh = (this.scoreLimitB * (this.lastTa - this.idealTa) / 2.0F);
			if (this.taHigh >= 1.0F) {
				this.highTaCount += 1;
			}
			if (this.taHigh <= -1.0F) {
				this.lowTaCount += 1;
			}
			this.taHigh *= this.taHigh;
			this.energyMatrixB[rowIdx][colIdx] = this.taHigh;
		}
		// The first five template bases of the primer, rowIdx to rowIdx + 4, are the antisense 3'
		// end, the mirror of the sense side's last five bases.
		this.spareMatrix[rowIdx][colIdx] = computeDuplexEnergy(rowIdx, rowIdx + 4);
		float endDgLimit = this.primerParams.get3EndDGlimit();
		float endPenalty = 0.0F;
		if (Math.abs(this.spareMatrix[rowIdx][colIdx]) > endDgLimit) {
			endPenalty = 1.0F;
		} else if (4.0F + this.spareMatrix[rowIdx][colIdx] >= 0.0F) {
			endPenalty = 0.0F;

		} else {
			endPenalty = 1.0F - (float) Math.pow((Math.abs(this.spareMatrix[rowIdx][colIdx]) - this.primerParams.get3EndDGlimit()) / (this.primerParams.get3EndDGlimit() - 4.0F), 2.0D);
		}

		if (this.thermoModel.inRegion(position, lengthIndex)) {

			String homologyMessage = "Primer pair lie in the homology region";

			this.homologyFlag = true;
		}

		float avoidPenalty = getAvoidRegionPenalty(false);
		if (avoidPenalty >= 1.0F) {

			String avoidMessage = "Primer pair lie in the void template region";

			this.avoidFlag = true;
		}

		this.energyMatrixD[rowIdx][colIdx] = (this.taLow + runPenalty + hairpinPenalty + dimerPenalty + selfDimerPenalty + ambigPenalty + tmPenalty + this.taHigh + gcPenalty + endPenalty + avoidPenalty);

		// This counter is separate from the sense side's candidateCount, and initialize resets
		// only candidateCount.
		this.candidateIndex += 1;

		// Cap just under tmHigh, reported by getMaxCostReverse.
		if (this.energyMatrixD[rowIdx][colIdx] >= this.tmHigh) {
			this.energyMatrixD[rowIdx][colIdx] = (this.tmHigh - 0.1F);
		}

		return this.energyMatrixD[position][lengthIndex];
	}

	/**
	 * Combines the single queued sense and antisense primers into one scored DimerResult in
	 * bestPairs[0]. It returns the pair count, which isReady stores in baseOffset.
	 */
	@Override
	protected int findPairs() {
		DimerResult.setGlobalCount(this.minLength2);
		float[] pairDg = {0.0F, 0.0F};

		// The cost ceiling is 4, plus 1 in Ta mode, plus both caps, which are first lowered by 1
		// in Ta mode. That gives 4 + 8 + 8 = 20 in Tm mode and 5 + 7 + 7 = 19 in Ta mode; the caps
		// are restored before returning.
		this.maxScore = 4.0F;
		if (!this.optimizeTm) {
			this.tmHigh -= 1.0F;
			this.tmLow -= 1.0F;
			this.maxScore += 1.0F;
		}
		this.maxScore += this.tmHigh + this.tmLow;

		// For example, a maximum Tm mismatch of 5 with primer Tms of 60 and 62 gives 0.3996
		// squared, about 0.16.
		float tmMismatchFactor = 0.999F / this.primerParams.getMaxTmMismatch();

		int maxAmpliconN = this.primerParams.getMaxAmpliconN();

		this.baseOffset = 0;
		ScoredPosition sensePos = new ScoredPosition();
		ScoredPosition antisensePos = new ScoredPosition();

		sensePos = (ScoredPosition) this.sortedStrands[0].first();

		antisensePos = (ScoredPosition) this.sortedStrands[1].first();

		int senseStart = sensePos.position;
		int senseIndex = sensePos.lengthIndex;

		int antisenseStart = antisensePos.position;
		int antisenseIndex = antisensePos.lengthIndex;

		float costLimit = Math.min(this.maxScore, 99.9F);
		float cost = this.energyMatrixC[senseStart][senseIndex] + this.energyMatrixD[antisenseStart][antisenseIndex];
		float tmDiff = tmMismatchFactor * (this.tmMatrix[senseStart][senseIndex] - this.tmMatrix[antisenseStart][antisenseIndex]);
		cost += tmDiff * tmDiff;
		int ambiguousCount = 0;

		// Span from the sense start to the end of the antisense primer in window coordinates. For
		// example, 0 to 150 with an antisense length of 20 gives 170.
		int productLength = antisenseStart + this.minLength2 + antisenseIndex - senseStart;
		ambiguousCount = countAmbiguousInRange(senseStart + senseIndex, antisenseStart - 1);
		float ambiguousPenalty;
		{

			// Above the allowed count the penalty is 99.9, which the cap below reduces. The ratio
			// branch is reached only when maxAmpliconN is at least the count, so it never divides
			// by zero; for example, 1 of 4 gives about 0.062.
			if (ambiguousCount <= 0) {
				ambiguousPenalty = 0.0F;
			} else if (ambiguousCount > maxAmpliconN) {
				ambiguousPenalty = 99.9F;
			} else {
				float ambiguousRatio;
				ambiguousRatio = 0.999F * ambiguousCount / maxAmpliconN;
				ambiguousPenalty = ambiguousRatio * ambiguousRatio;
			}

		}

		cost += ambiguousPenalty;

		// The pair's annealing temperature uses the lower of the two primer Tm values together
		// with the product Tm.
		float productTm = basicMeltingTemp(this.sequenceText.substring(senseStart, senseStart + productLength));
		float pairTa = computeClampScore(Math.min(this.tmMatrix[senseStart][senseIndex], this.tmMatrix[antisenseStart][antisenseIndex]), productTm);

		float taPenalty = 0.0F;

		if (this.optimizeTm) {
			taPenalty = 0.0F;
		} else {
			// Unlike the per-primer Ta term, this one is not halved before squaring; the reject
			// counters use the same ±1 thresholds.
			taPenalty = this.scoreLimitB * (pairTa - this.idealTa);
			if (taPenalty >= 1.0F) {
				this.highTaRejects += 1;
			}
			if (taPenalty <= -1.0F) {
				this.lowTaRejects += 1;
			}
			taPenalty *= taPenalty;
		}

		cost += taPenalty;

		// Returns the internal and 3' end cross-dimer energies; bestMatchLength and
		// bestMatchOffset are read afterwards, so setAll gets whatever this call leaves there.
		pairDg = findBestPairing(senseStart, senseIndex + this.minLength2, antisenseStart, antisenseIndex + this.minLength2);

		float dgScore = this.tmFactor * pairDg[0];

		float internalPenalty = dgScore * dgScore;

		dgScore = this.saltFactor * pairDg[1];
		float endPenalty = dgScore * dgScore;

		cost = cost + internalPenalty + endPenalty;
		// Clips the pair cost to 0.2 below the ceiling, for example 19.8 when the ceiling is 20.
		if (cost >= costLimit) {
			cost = costLimit - 0.2F;
		}

		DimerResult pair = new DimerResult();
		pair.setAll(senseStart, senseIndex, antisenseStart, antisenseIndex, cost, ambiguousCount, pairTa, pairDg[0], pairDg[1], this.bestMatchLength, this.bestMatchOffset);

		this.bestPairs[0] = pair;

		// Restores the caps lowered at the start, so repeated calls do not keep lowering them.
		if (!this.optimizeTm) {
			this.tmLow += 1.0F;
			this.tmHigh += 1.0F;
		}

		return this.bestPairs.length;
	}

	/**
	 * Import-mode version of findPairs: for each index it pairs forwardHits[i] with reverseHits[i]
	 * and scores them exactly the same way. Both lists and bestPairs must have the same length as
	 * oligos.
	 */
	protected int initParameters() {
		DimerResult.setGlobalCount(this.minLength2);
		float[] pairDg = {0.0F, 0.0F};
		this.maxScore = 4.0F;
		if (!this.optimizeTm) {
			this.tmLow -= 1.0F;
			this.tmHigh -= 1.0F;
			this.maxScore += 1.0F;
		}
		this.maxScore += this.tmLow + this.tmHigh;

		float tmMismatchFactor = 0.999F / this.primerParams.getMaxTmMismatch();

		int maxAmpliconN = this.primerParams.getMaxAmpliconN();

		this.baseOffset = 0;
		ScoredPosition sensePos = new ScoredPosition();
		ScoredPosition antisensePos = new ScoredPosition();
		for (int index = 0; index < this.forwardHits.size(); index++) {
			sensePos = (ScoredPosition) this.forwardHits.get(index);
			antisensePos = (ScoredPosition) this.reverseHits.get(index);

			int senseStart = sensePos.position;
			int senseIndex = sensePos.lengthIndex;

			int antisenseStart = antisensePos.position;
			int antisenseIndex = antisensePos.lengthIndex;

			float costLimit = Math.min(this.maxScore, 99.9F);
			float cost = this.energyMatrixC[senseStart][senseIndex] + this.energyMatrixD[antisenseStart][antisenseIndex];
			float tmDiff = tmMismatchFactor * (this.tmMatrix[senseStart][senseIndex] - this.tmMatrix[antisenseStart][antisenseIndex]);
			cost += tmDiff * tmDiff;
			int ambiguousCount = 0;
			int productLength = antisenseStart + this.minLength2 + antisenseIndex - senseStart;
			ambiguousCount = countAmbiguousInRange(senseStart + senseIndex, antisenseStart - 1);
			float ambiguousPenalty;
			{

				if (ambiguousCount <= 0) {
					ambiguousPenalty = 0.0F;
				} else if (ambiguousCount > maxAmpliconN) {
					ambiguousPenalty = 99.9F;
				} else {
					float ambiguousRatio;
					ambiguousRatio = 0.999F * ambiguousCount / maxAmpliconN;
					ambiguousPenalty = ambiguousRatio * ambiguousRatio;
				}

			}

			cost += ambiguousPenalty;

			float productTm = basicMeltingTemp(this.sequenceText.substring(senseStart, senseStart + productLength));
			float pairTa = computeClampScore(Math.min(this.tmMatrix[senseStart][senseIndex], this.tmMatrix[antisenseStart][antisenseIndex]), productTm);

			float taPenalty = 0.0F;

			if (this.optimizeTm) {
				taPenalty = 0.0F;
			} else {
				taPenalty = this.scoreLimitB * (pairTa - this.idealTa);
				if (taPenalty >= 1.0F) {
					this.highTaRejects += 1;
				}
				if (taPenalty <= -1.0F) {
					this.lowTaRejects += 1;
				}
				taPenalty *= taPenalty;
			}
			cost += taPenalty;

			pairDg = findBestPairing(senseStart, senseIndex + this.minLength2, antisenseStart, antisenseIndex + this.minLength2);

			float dgScore = this.tmFactor * pairDg[0];
			float internalPenalty = dgScore * dgScore;

			dgScore = this.saltFactor * pairDg[1];
			float endPenalty = dgScore * dgScore;
			cost = cost + internalPenalty + endPenalty;
			if (cost >= costLimit) {
				cost = costLimit - 0.2F;
			}

			DimerResult pair = new DimerResult();
			pair.setAll(senseStart, senseIndex, antisenseStart, antisenseIndex, cost, ambiguousCount, pairTa, pairDg[0], pairDg[1], this.bestMatchLength, this.bestMatchOffset);

			// Each imported pair keeps its list position in bestPairs.
			this.bestPairs[index] = pair;
		}
		return this.bestPairs.length;
	}

	/**
	 * Drives the whole run and returns state: 0 when it goes through, 1 when the typed primers are
	 * not found. Any exception is printed and swallowed, so state stays as it was and the result
	 * store is not flushed.
	 */
	public int runSearch() {
		this.state = 0;
		try {
			noop();

			// The window, offsets and primer lengths must be set before prepare and setRange,
			// which take sequenceLength, sequenceOffset and lengthRange.
			if (this.primerParams.isImportPrimers()) {
				collectImportedRange();
			} else {
				getSearchLimit();
			}

			// Stops early after a not-found, whose path has already marked the result store done.
			if (this.state != 0)
				return this.state;
			prepare();
			this.thermoModel.setRange(this.sequenceLength, this.sequenceOffset + this.offsetBias, this.lengthRange, this.minLength2);
			encodeSequence();
			computeCumulativeEnergies();
			prepareRange();
			findAmbiguousPositions();
			computeSelfPairs();
			// Pairs are built only when both strands were scored; both methods as shown always
			// return true.
			if ((initialize()) && (checkAntisensePrimers())) {
				isReady();
			}
			this.resultStore.flush();
		} catch (Exception ex) {
			ex.printStackTrace();
		}
		return this.state;
	}

	/**
	 * Replaces the constructor's default search location with the user's choice; 6 switches the
	 * template Tm to run to the sequence end.
	 */
	@Override
	protected void noop() {
		this.candidateSearchLocation = this.primerParams.getSearchLocation();
	}

	/**
	 * Sets the window to span all imported pairs. It runs from the smallest sense start to one
	 * past the largest antisense end, and the shortest and longest primer of either strand set
	 * minLength2, maxLength and lengthRange.
	 */
	protected int collectImportedRange() {
		int reverseEnd = 0;
		int reverseLength = 0;
		int spare = 0;
		// Starts at Integer.MAX_VALUE so any start is smaller; with an empty list it stays there
		// and the substring below throws.
		int minStart = (2147483647);
		int maxEnd = 0;
		int maxPrimerLength = 0;
		int minPrimerLength = (2147483647);
		for (int index = 0; index < this.oligos.size(); index++) {
			DimerResult oligo = (DimerResult) this.oligos.get(index);
			if (minStart > oligo.senseStart) {
				minStart = oligo.senseStart;
			}
			reverseEnd = oligo.antisenseStart;
			reverseLength = oligo.antisenseLength;
			reverseEnd += reverseLength;
			if (maxEnd < reverseEnd) {
				maxEnd = reverseEnd;
			}
			if (minPrimerLength > oligo.senseLength) {
				minPrimerLength = oligo.senseLength;
			}
			if (minPrimerLength > oligo.antisenseLength) {
				minPrimerLength = oligo.antisenseLength;
			}
			if (maxPrimerLength < oligo.senseLength) {
				maxPrimerLength = oligo.senseLength;
			}
			if (maxPrimerLength < oligo.antisenseLength) {
				maxPrimerLength = oligo.antisenseLength;
			}
		}
		maxEnd++;
		this.minLength2 = minPrimerLength;
		this.maxLength = maxPrimerLength;
		// For example, primers of 18 to 24 bases give lengthRange 7.
		this.lengthRange = Math.abs(maxPrimerLength - minPrimerLength) + 1;
		this.sequenceOffset = minStart;
		// Imported coordinates are absolute, so sequenceOffset becomes minStart and later
		// positions subtract it.
		this.sequenceText = this.sequence.substring(minStart, maxEnd);
		this.sequenceLength = this.sequenceText.length();
		this.leftMargin = 0;
		this.extraLength = Math.max(0, this.sequenceLength - (1 + this.minProductLen));

		// Counts of positions that can be scored, derived from the window length and the product
		// minimum.
		this.searchStart = Math.max(this.minLength2, this.minProductLen - this.maxLength);
		this.extraOffset = Math.max(0, this.sequenceLength - this.minLength2);
		this.hairpinCount = (1 + this.extraLength - this.leftMargin);
		this.runCount = (1 + this.extraOffset - this.searchStart);
		this.dimerCount = (1 + this.extraLength);
		this.mismatchCount = (1 + this.extraOffset);
		return this.state;
	}

	/**
	 * Finds the typed primers and narrows the window to them. It uses the first exact,
	 * case-sensitive match of the sense primer, then the first match of the antisense reverse
	 * complement starting one base after it.
	 */
	@Override
	protected int getSearchLimit() {
		int found = 0;
		String reverseText = GeneralUtility.reverseComplement(this.primers[1]);
		int senseStart = this.sequence.indexOf(this.primers[0]);
		int antisenseStart = 0;
		int span = 0;
		if (senseStart != -1) {
			antisenseStart = this.sequence.indexOf(reverseText, senseStart + 1);
			if (antisenseStart != -1) {
				found = 1;
			}
		}
		// Not found: the result store is ended without its closing message, a dialog is shown
		// unless suppressed, and state 1 makes runSearch stop.
		if (found == 0) {
			this.resultStore.setShowEndMsg(false);
			this.resultStore.setDone();
			if (!this.suppressDialog) {
				MessageDialog.showDlg(PrimerBundle.getValue("BEACON_PAIR_NOT_FOUND"));
			}
			this.state = 1;
			return this.state;
		}
		// For example, a 22-base sense and a 20-base antisense give minLength2 20, maxLength 22,
		// forwardOffset 2, reverseOffset 0 and lengthRange 3.
		this.minLength2 = Math.min(this.primers[0].length(), this.primers[1].length());
		this.maxLength = Math.max(this.primers[0].length(), this.primers[1].length());
		int lengthDiff = Math.abs(this.primers[0].length() - this.primers[1].length());
		if (this.primers[0].length() > this.primers[1].length()) {
			this.forwardOffset = lengthDiff;
			this.reverseOffset = 0;
		}
		if (this.primers[0].length() < this.primers[1].length()) {
			this.forwardOffset = 0;
			this.reverseOffset = lengthDiff;
		}
		this.lengthRange = (lengthDiff + 1);

		this.sequenceOffset = senseStart;
		// The window starts at the sense primer and ends at least at the antisense primer's end,
		// clipped to the sequence length.
		this.sequenceText = this.sequence.substring(senseStart, Math.min(antisenseStart + this.maxLength + this.reverseOffset, this.sequence.length()));

		this.leftMargin = 0;
		this.extraLength = 0;
		span = antisenseStart - senseStart;
		// The antisense start within the window; with extraLength 0 every count becomes 1, one
		// sense and one antisense position.
		this.searchStart = (this.extraOffset = span);
		this.sequenceLength = this.sequenceText.length();
		this.hairpinCount = (1 + this.extraLength - this.leftMargin);
		this.runCount = (1 + this.extraOffset - this.searchStart);
		this.dimerCount = (1 + this.extraLength);
		this.mismatchCount = (1 + this.extraOffset);
		// Fixes both product bounds to the actual amplicon, span plus antisense length, for
		// example 150 + 20 = 170, overriding the constructor's range.
		this.maxProductLen = (this.minProductLen = this.searchStart + (this.minLength2 + this.reverseOffset) - this.leftMargin);

		this.midProductLen = this.minProductLen;
		return this.state;
	}

	/**
	 * Chooses single-pair or list scoring; baseOffset receives the number of pairs.
	 */
	@Override
	protected boolean isReady() {
		if (!this.primerParams.isImportPrimers()) {
			this.baseOffset = findPairs();
		} else {
			this.baseOffset = initParameters();
		}
		return true;
	}

	/**
	 * Avoid-region penalty of one strand's typed primer. It returns 0 when the parameters have no
	 * primers or when the primer lies outside the template structure's range.
	 */
	public float getAvoidRegionPenalty(boolean sense) {
		String[] paramPrimers = ((ManualPrimerParams) this.parameters).getPrimers();
		if (paramPrimers == null) {
			return 0.0F;
		}
		// Locates the primer the same way getSearchLimit does, in absolute coordinates on the full
		// sequence.
		int start = sense ? this.sequence.indexOf(paramPrimers[0]) : this.sequence.indexOf(GeneralUtility.reverseComplement(paramPrimers[1]), this.sequence.indexOf(paramPrimers[0]) + 1);

		// Bases beyond the minimum primer length; adding the minimum back gives the primer's full
		// end for the range check.
		int lengthOver = paramPrimers[(sense ? 0 : 1)].length() - this.parameters.getMinLength();
		if ((start < this.templateStruct.getRangeFrom()) || (start + lengthOver + this.parameters.getMinLength() > this.templateStruct.getRangeTo())) {
			return 0.0F;
		}
		// The start is passed relative to the range start.
		return this.templateScorer.computePenalty(start - this.templateStruct.getRangeFrom(), lengthOver, sense);
	}

	/**
	 * Acts only while state is still 0, so the first error wins and later ones neither show a
	 * dialog nor change the state.
	 */
	private void showErrorAndStop(String message) {
		if (this.state == 0) {
			this.resultStore.setShowEndMsg(false);
			this.resultStore.setDone();
			MessageDialog.showDlg(message);
			this.state = 1;
		}
	}

	public boolean isHomologous() {
		return this.homologyFlag;
	}

	public boolean isAvoidTemplate() {
		return this.avoidFlag;
	}

	/**
	 * The sense penalty cap, equal to the constructor's 8 outside the window where findPairs
	 * lowers it.
	 */
	public float getMaxCostForward() {
		return this.tmLow;
	}

	/**
	 * The antisense penalty cap, counterpart of getMaxCostForward.
	 */
	public float getMaxCostReverse() {
		return this.tmHigh;
	}

	public void setSuppressDialog(boolean suppress) {
		suppressDialog = suppress;
	}

	/**
	 * Checks the first pair's primers against the given parameter limits. It returns a message
	 * listing each failed criterion per strand, or an empty string when both primers pass.
	 */
	public String describeCriteriaFailures(List pairs, TaqManPrimerParams params) {
		String message = "";
		String senseFailures = "";
		String antisenseFailures = "";
		// An empty list throws here.
		PrimerPair pair = (PrimerPair) pairs.get(0);
		PrimerStats sense = pair.getSensePrimer();
		PrimerStats antisense = pair.getAntisensePrimer();
		String senseText = sense.getSequenceText();
		String antisenseText = antisense.getSequenceText();
		// Counts G or C, in either case, among the first five characters and compares the count
		// with getMaxGCCount; a primer shorter than five bases throws.
		if (params.isGCCountChecked()) {
			int gcCount = 0;
			char[] bases = senseText.toCharArray();
			for (int i = 0; i < 5; i++) {
				if ((bases[i] == 'G') || (bases[i] == 'C') || (bases[i] == 'g') || (bases[i] == 'c')) {
					gcCount++;
				}
			}
			if (gcCount <= params.getMaxGCCount()) {
				senseFailures = new StringBuilder(String.valueOf(senseFailures)).append("GC count, ").toString();
			}
		}
		if ((params.getAvoidTBaseAt3End()) && ((senseText.charAt(senseText.length() - 1) == 'T') || (senseText.charAt(senseText.length() - 1) == 't'))) {
			senseFailures = new StringBuilder(String.valueOf(senseFailures)).append("T base, ").toString();
		}
		if (sense.getRunLength() > params.getMaxRunLen()) {
			senseFailures = new StringBuilder(String.valueOf(senseFailures)).append("runs, ").toString();
		}
		if (sense.getGcClamp() < params.getMinGCClamp()) {
			senseFailures = new StringBuilder(String.valueOf(senseFailures)).append("GC clamp, ").toString();
		}
		// The more negative of the end and overall hairpin energies is used; 0 counts as no
		// hairpin and is never flagged.
		float senseHairpin = Math.min(sense.getHairpinEnd(), sense.getHairpinDg());
		if ((senseHairpin != 0.0F) && (Math.abs(senseHairpin) > params.getHairpin3EndDG())) {
			senseFailures = new StringBuilder(String.valueOf(senseFailures)).append("hairpin, ").toString();
		}
		float senseSelfDimer = Math.min(sense.getSelfDimerEnd(), sense.getSelfDimerDg());
		if ((senseSelfDimer != 0.0F) && (Math.abs(senseSelfDimer) > params.getSelfDimer3EndDG())) {
			senseFailures = new StringBuilder(String.valueOf(senseFailures)).append("self dimer, ").toString();
		}
		// Flags a Tm outside idealTm ± tolerance; for example, 60 ± 5 accepts 55 through 65.
		if ((sense.getTm() > params.getIdealTm() + params.getTmTolerance()) || (sense.getTm() < params.getIdealTm() - params.getTmTolerance())) {
			senseFailures = new StringBuilder(String.valueOf(senseFailures)).append("Tm, ").toString();
		}
		if (params.isGCCountChecked()) {
			int gcCount = 0;
			char[] bases = antisenseText.toCharArray();
			for (int i = 0; i < 5; i++) {
				if ((bases[i] == 'G') || (bases[i] == 'C') || (bases[i] == 'g') || (bases[i] == 'c')) {
					gcCount++;
				}
			}
			if (gcCount <= params.getMaxGCCount()) {
				antisenseFailures = new StringBuilder(String.valueOf(antisenseFailures)).append("GC count, ").toString();
			}
		}
		if ((params.getAvoidTBaseAt3End()) && ((antisenseText.charAt(antisenseText.length() - 1) == 'T') || (antisenseText.charAt(antisenseText.length() - 1) == 't'))) {
			antisenseFailures = new StringBuilder(String.valueOf(antisenseFailures)).append("T base, ").toString();
		}
		if (antisense.getRunLength() > params.getMaxRunLen()) {
			antisenseFailures = new StringBuilder(String.valueOf(antisenseFailures)).append("runs, ").toString();
		}
		if (antisense.getGcClamp() < params.getMinGCClamp()) {
			antisenseFailures = new StringBuilder(String.valueOf(antisenseFailures)).append("GC clamp, ").toString();
		}
		float antisenseHairpin = Math.min(antisense.getHairpinEnd(), antisense.getHairpinDg());
		if ((antisenseHairpin != 0.0F) && (Math.abs(antisenseHairpin) > params.getHairpin3EndDG())) {
			antisenseFailures = new StringBuilder(String.valueOf(antisenseFailures)).append("hairpin, ").toString();
		}
		float antisenseSelfDimer = Math.min(antisense.getSelfDimerEnd(), antisense.getSelfDimerDg());
		if ((antisenseSelfDimer != 0.0F) && (Math.abs(antisenseSelfDimer) > params.getSelfDimer3EndDG())) {
			antisenseFailures = new StringBuilder(String.valueOf(antisenseFailures)).append("self dimer, ").toString();
		}
		if ((antisense.getTm() > params.getIdealTm() + params.getTmTolerance()) || (antisense.getTm() < params.getIdealTm() - params.getTmTolerance())) {
			antisenseFailures = new StringBuilder(String.valueOf(antisenseFailures)).append("Tm, ").toString();
		}
		// Trims the trailing ", " of the last entry. For example, "runs, Tm, " gives the prefix,
		// then "runs, Tm", then " criteria. ".
		if (senseFailures.length() > 0) {
			message = new StringBuilder(String.valueOf(message)).append(MSGBundle.getValue("SENSE_PRIMER_PARAM_ERROR_MSG")).append(senseFailures).toString();
			message = message.substring(0, message.length() - 2);
			message = new StringBuilder(message).append(" criteria. ").toString();
		}
		if (antisenseFailures.length() > 0) {
			message = new StringBuilder(String.valueOf(message)).append(MSGBundle.getValue("ANTISENSE_PRIMER_PARAM_ERROR_MSG")).append(antisenseFailures).toString();
			message = message.substring(0, message.length() - 2);
			message = new StringBuilder(message).append(" criteria.").toString();
		}

		return message;
	}
}
