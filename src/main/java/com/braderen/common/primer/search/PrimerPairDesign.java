/*
 * Scores one given primer pair, or a list of imported primer pairs, against a template instead of
 * searching for new primers. runSearch first cuts the template down to the span the primers cover,
 * using getSearchLimit for the two typed primers or collectImportedRange for imported oligos. It
 * then runs the inherited precomputation steps, scores each sense primer in initialize and each
 * antisense primer in checkAntisensePrimers, and combines them into the bestPairs array in
 * findPairs or findPairsImported. buildCandidates later turns bestPairs into PrimerPair results
 * and, in SNP-specific mode, rescores the primer that carries the SNP through scorePrimerPair. The
 * stages pass data through shared inherited fields such as the energy and Tm matrices,
 * sequenceText, minLength2 and the left and right length offsets, so they must run in that order.
 */
package com.braderen.common.primer.search;

import com.braderen.common.general.utility.GeneralUtility;
import com.braderen.common.general.utility.MessageDialog;
import com.braderen.common.oligo.data.AlignmentScore;
import com.braderen.common.oligo.data.DimerResult;
import com.braderen.common.oligo.data.ReactionConditions;
import com.braderen.common.oligo.data.ScoredPosition;
import com.braderen.common.primer.data.ManualPrimerParams;
import com.braderen.common.primer.data.PrimerPair;
import com.braderen.common.primer.data.PrimerStats;
import com.braderen.common.snp.data.Snp;
import com.braderen.common.tempstruct.data.TemplateStruct;
import com.braderen.oligoproject.MSGBundle;
import com.braderen.common.general.data.SearchOptions;
import com.braderen.common.general.data.SequenceData;
import com.braderen.common.oligo.constraint.OligoScorer;

import java.text.ParseException;
import java.util.ArrayList;
import java.util.List;

import javax.swing.JOptionPane;

public class PrimerPairDesign extends PrimerSearcher {
	protected ManualPrimerParams primerParams;
	/**
	 * Extra length of the sense primer beyond minLength2. computeDeltaG takes minLength2 +
	 * leftOffset as the sense primer length, so this must be set before that call.
	 */
	protected int leftOffset = 0;
	/**
	 * Extra length of the antisense primer beyond minLength2. getSearchLimit also uses it to
	 * extend sequenceText to the end of the antisense primer.
	 */
	protected int rightOffset = 0;
	/**
	 * The two primers as typed: index 0 is found directly on the template, and index 1 is
	 * reverse-complemented before it is searched for.
	 */
	protected String[] primers5;
	/**
	 * DimerResult entries, read by index in initialize, checkAntisensePrimers and
	 * collectImportedRange.
	 */
	private List importedOligos;
	/**
	 * Built in the same order as importedOligos, so findPairsImported can pair entry i of this
	 * list with entry i of rightPrimerList.
	 */
	private List leftPrimerList;
	private List rightPrimerList;
	/**
	 * Set only by the first constructor. getTemplateOverlapPenalty reads its range limits.
	 */
	private TemplateStruct templateStruct3;
	/**
	 * Set to true by computeDeltaG or estimateTm when a primer falls in the homology region;
	 * nothing in this class sets it back to false.
	 */
	protected boolean homologyOverlap = false;
	protected boolean avoidTemplateOverlap = false;
	/**
	 * SNP-scored primer for each pair index, filled by scorePrimerPair and swapped with the pair's
	 * own primer at the end of buildCandidates.
	 */
	private PrimerStats[] primerPairs2;
	
	/**
	 * One Integer per pair processed by buildCandidates (0 sense, 1 antisense). Entries are only
	 * appended, so index i lines up with bestPairs[i] during the first call.
	 */
	private List snpFlags = new ArrayList();
	public final int LEFT_INDEX=0;
	public final int RIGHT_INDEX=1;
	/**
	 * Template slice from the sense primer position to the antisense primer position, set per pair
	 * before scorePrimerPair uses it for the product melting temperature.
	 */
	private String currentSequence;
	private boolean reverseStrand;
	/**
	 * Set to true by every early rejection in scorePrimerPair and never cleared here, so after one
	 * rejection any later score of 1.0 or more also drops its pair.
	 */
	private boolean snpRejectFlag = false;
	/**
	 * Copy of the template with the SNP base substituted, built in getSearchLimit when a SNP
	 * location is known.
	 */
	protected String snpTemplate = "";
    /**
     * Becomes true when either primer is found only in snpTemplate; later slicing and rescoring
     * then read that copy.
     */
    protected boolean searchInSnpTemplate = false;
	// number of G/C bases among the last five bases, counted by countTerminalGC
	private int gcRunCount;
	
	/**
	 * Builds the evaluator from the manual parameters. Every penalty limit is stored as 0.999
	 * divided by the user limit, so a value exactly at the limit scales to 0.999 and its square
	 * stays just under 1.
	 */
	public PrimerPairDesign(String sequenceName, Snp knownSNP, SequenceData targetSequence, 
											ManualPrimerParams r, ReactionConditions conditions, SearchOptions runOptions, 
											OligoScorer scorer, TemplateStruct templateStruct) {
		
		super(sequenceName, knownSNP, targetSequence, r, conditions, runOptions, scorer, templateStruct);
		primerParams = r;
		primers5 = primerParams.getPrimers();
		// A manual run yields exactly one pair, so there is a single result slot.
		bestPairs = new DimerResult[1];
		tempOffset = primerParams.getAlternateOligoCount() + 1;
		unusedCounter = primerParams.getMaxBasesFromEnd();
		optimizeTm = primerParams.getOptimizeTm();
		idealTa = primerParams.getIdealTa();
		minEndLength = 2;
		// Example: a Tm tolerance of 5 gives about 0.1998, and a Tm 5 degrees from ideal then
		// scales to 0.999. A zero tolerance gives float Infinity, not an exception.
		scoreLimitA = (0.999F / primerParams.getTmTolerance());
		scoreLimitB = (0.999F / primerParams.getTaTolrence());
		// tmFactor and saltFactor hold the inverse cross-dimer internal and 3'-end limits;
		// findPairs applies them to the two values returned by computeCrossDimer.
		tmFactor = (0.999F / primerParams.getCrossDimerInternalDG());
		saltFactor = (0.999F / primerParams.getCrossDimer3EndDG());
		mgFactor = 0.0F;
		minProductLen = primerParams.getMinProductLen();
		maxProductLen = primerParams.getMaxProductLen();
		// Lets the user give the product bounds in either order; for example, 300 and 100 become
		// 100..300 with midProductLen 200.
		if (minProductLen > maxProductLen) {
			int holder = minProductLen;
			minProductLen = maxProductLen;
			maxProductLen = holder;
		}
		this.templateStruct3 = templateStruct;
		midProductLen = ((minProductLen + maxProductLen) / 2);
		// Caps for the per-primer penalties: computeDeltaG limits a sense score to tmLow - 0.1 and
		// estimateTm limits an antisense score to tmHigh - 0.1.
		tmLow = 8.0F;
		tmHigh = 8.0F;
	}
	
	/**
	 * Same setup as the first constructor but without a scorer or template structure, so
	 * templateStruct3 stays null.
	 */
	public PrimerPairDesign(String sequenceName, Snp knownSNP, SequenceData targetSequence, 
			 ManualPrimerParams r, ReactionConditions conditions, SearchOptions runOptions ) {
		super(sequenceName, knownSNP, targetSequence, r, conditions, runOptions);
		primerParams = r;
		primers5 = primerParams.getPrimers();
		bestPairs = new DimerResult[1];
		tempOffset = primerParams.getAlternateOligoCount() + 1;
		unusedCounter = primerParams.getMaxBasesFromEnd();
		optimizeTm = primerParams.getOptimizeTm();
		idealTa = primerParams.getIdealTa();
		minEndLength = 2;
		scoreLimitA = (0.999F / primerParams.getTmTolerance());
		scoreLimitB = (0.999F / primerParams.getTaTolrence());
		tmFactor = (0.999F / primerParams.getCrossDimerInternalDG());
		saltFactor = (0.999F / primerParams.getCrossDimer3EndDG());
		mgFactor = 0.0F;
		minProductLen = primerParams.getMinProductLen();
		maxProductLen = primerParams.getMaxProductLen();
		if (minProductLen > maxProductLen) {
			int holder = minProductLen;
			minProductLen = maxProductLen;
			maxProductLen = holder;
		}
		midProductLen = ((minProductLen + maxProductLen) / 2);
		tmLow = 8.0F;
		tmHigh = 8.0F;
		}
	
    /**
     * Variant for imported pairs. primers5 is not filled here, and each oligo gets its own result
     * slot.
     */
    public PrimerPairDesign(String sequenceName, Snp knownSNP, SequenceData targetSequence, 
			 ManualPrimerParams r, ReactionConditions conditions, SearchOptions runOptions, List oligos ) {
		
		super(sequenceName, knownSNP, targetSequence, r, conditions, runOptions);
		primerParams = r;
		importedOligos = oligos;
		// One DimerResult slot per imported oligo; findPairsImported fills slot i from oligo i.
		bestPairs = new DimerResult[oligos.size()];
		tempOffset = primerParams.getAlternateOligoCount() + 1;
		unusedCounter = primerParams.getMaxBasesFromEnd();
		optimizeTm = primerParams.getOptimizeTm();
		idealTa = primerParams.getIdealTa();
		minEndLength = 2;
		scoreLimitA = (0.999F / primerParams.getTmTolerance());
		scoreLimitB = (0.999F / primerParams.getTaTolrence());
		tmFactor = (0.999F / primerParams.getCrossDimerInternalDG());
		saltFactor = (0.999F / primerParams.getCrossDimer3EndDG());
		mgFactor = 0.0F;
		minProductLen = primerParams.getMinProductLen();
		maxProductLen = primerParams.getMaxProductLen();
		if (minProductLen > maxProductLen) {
			int holder = minProductLen;
			minProductLen = maxProductLen;
			maxProductLen = holder;
		}
		midProductLen = ((minProductLen + maxProductLen) / 2);
		tmLow = 8.0F;
		tmHigh = 8.0F;
		}

    	@Override
    	protected void onInit() {
		}

		@Override
		protected boolean initialize() {
			// Fills gcClampFivePrime, which computeDeltaG reads for the GC-clamp term, so it has
			// to run first.
			computeFivePrimeClamp();
			int stochastic = 0;
			// Reset to zero because computeDeltaG increments it once per scored sense primer.
			candidateIndex = stochastic;
			if (primerParams.isImportPrimers())
			{
				leftPrimerList = new ArrayList();
				for(int i=0 ;i< importedOligos.size();i++)
				{
					DimerResult tmp = (DimerResult)importedOligos.get(i);
					// The column is the length offset above the shortest primer and the row is the
					// start within sequenceText; for example, length 22 with minLength2 20 at
					// start 150 with sequenceOffset 100 gives row 50, column 2.
					int a = tmp.senseLength-minLength2;
					int b = tmp.senseStart-sequenceOffset;
					int  j = a;
					int  k = b; 
					// Set before computeDeltaG because that method reads leftOffset for the primer
					// length.
					leftOffset = j;
					this.leftMargin = k;
					this.energyMatrixC[b][a] = computeDeltaG(b,a);
					leftPrimerList.add(new ScoredPosition(b, a, this.energyMatrixC[b][a]));
				}
				return true;
			}    
			// Manual path: the single sense primer starts at leftMargin (0 after getSearchLimit),
			// and its column is leftOffset.
			int a = leftOffset;
			int b = leftMargin;
			this.energyMatrixC[b][a] = computeDeltaG(b, a);
			// findPairs takes first() from this set, so it must hold the entry before isReady
			// runs.
			this.sortedStrands[0].add(new ScoredPosition(b, a, this.energyMatrixC[b][a]));
			return true;
		}

		@Override
		protected boolean checkAntisensePrimers() {
			// Fills gcClampThreePrime, which estimateTm reads, before any antisense scoring.
			computeThreePrimeClamp();
			if (primerParams.isImportPrimers())
			{
				rightPrimerList = new ArrayList();
				for(int i=0 ;i< importedOligos.size();i++)
				{
					DimerResult tmp = (DimerResult)importedOligos.get(i);
					int  f = tmp.antisenseLength-minLength2;
					// Same conversion as the sense side: the row is the antisense start within
					// sequenceText and the column is the length offset.
					int  e = tmp.antisenseStart-sequenceOffset;
					int b = f;
					int k = e; 
					this.rightOffset = b;
					this.energyMatrixD[k][b] = estimateTm(k, b);
					rightPrimerList.add(new ScoredPosition(k, b, this.energyMatrixD[k][b]));
				}
				return true;
			}            
			int a = this.rightOffset;
			// searchStart was set to the antisense primer start within sequenceText by
			// getSearchLimit.
			int b = this.searchStart;
			this.energyMatrixD[b][a] = estimateTm(b, a);
			this.sortedStrands[1].add(new ScoredPosition(b, a, this.energyMatrixD[b][a]));
			return true;
		}

		@Override
		protected float computeDeltaG(int row, int col) {
			float hold = 0.0F;
			float p1 = 0.0F;
			// A high placeholder holds the cell while the terms are being computed.
			energyMatrixC[row][col] = 99.9F;
			if (!this.optimizeTm) {
				// minEndLength comes from the search location in prepareImportedRange; value 6
				// measures the product from row to the end of the slice, and any other value uses
				// at most midProductLen bases.
				if (minEndLength == 6)
					p1 = computeBasicTm(row, sequenceLength - 1);
				else {
					p1 = basicMeltingTemp(sequenceText.substring(row, row + Math.min(
							this.midProductLen, this.sequenceLength - row)));
				}
			}

			// kk is the sense primer length in bases.
			int kk = this.minLength2 + this.leftOffset;

			this.extraPenalty = 0.0F;

			int run = this.bestRunScores[row][col];
			// A run within the allowed maximum is shortened by one before scaling, so a run of
			// exactly 1 costs nothing.
			if ((run > 0) && (run <= primerParams.getMaxRunLen())) {
				run--;
			}
			float runScore = this.inverseMaxRunLen * run;
			runScore *= runScore;

			float tolerance = primerParams.getMinGCClamp();
			float d3 = 0.0F;
			if (tolerance > 0.0F) {
				// kk + row - 1 is the sense primer's last base. With a minimum clamp of 2, a clamp
				// of 1 gives 0.5 squared = 0.25; a clamp of 3 gives a negative value, which
				// becomes 0.
				d3 = (tolerance - this.gcClampFivePrime[(kk + row - 1)]) / tolerance;
				if (d3 < 0) {
					d3 = 0;
				}
				d3 *= d3;
			}

			float d2 = this.inverseHairpinDG * this.selfEnergyA[row][col];
			d2 *= d2;

			float d1 = this.inverseDimerDG * this.selfEnergyC[row][col];
			d1 *= d1;

			float d0 = this.inverseSelfDimerDG * this.selfEnergyE[row][col];
			d0 *= d0;

			float d4 = this.inverseAmbigDG * this.selfEnergyG[row][col];
			d4 *= d4;

			this.tmMatrix[row][col] = dnaMeltingTemp(sequenceText.substring(row, row + kk));

			float f5 = 0.0F;
			if (this.optimizeTm) {
				this.taLow = 0.0F;
				// Scaled deviation from ideal Tm; beyond plus or minus 1 means outside the
				// tolerance and is counted. For example, with tolerance 5, Tm 66 against 60 gives
				// about 1.2, which counts as high and adds about 1.44.
				f5 = this.scoreLimitA * (this.tmMatrix[row][col] - this.idealTm);
				if (f5 >= 1.0F)
					this.highTmCount += 1;
				if (f5 <= -1.0F) {
					this.lowTmCount += 1;
				}
				// taLow is zeroed in this branch, so in Tm mode it adds nothing to the sum.
				f5 *= f5;
			} else {
				lastTa = computeClampScore(this.tmMatrix[row][col], p1);
				this.taLow = this.scoreLimitB * (lastTa - this.idealTa);

				// The Ta deviation is halved before it is counted and squared, so a single primer
				// needs twice the tolerance to count as out of range.
				taLow /= 2.0F;

				if (taLow >= 1.0F) {
					highTaCount += 1;
				}

				if (taLow <= -1.0F) {
					lowTaCount += 1;
				}

				taLow *= taLow;

				energyMatrixA[row][col] = taLow;
			}

			// Duplex energy of the five bases at the sense primer's 3' end.
			spareMatrix[row][col] = computeDuplexEnergy(row + kk - 5, row + kk - 1);
			float fF7 = primerParams.get3EndDGlimit();
			float gFactor = 0.0F;

			if (Math.abs(this.spareMatrix[row][col]) > fF7)
				gFactor = 1.0F;
			else {
				// Beyond the limit the term is 1; from 0 down to -4 it is 0; in between it rises
				// toward 1. For example, with a limit of 9, an energy of -6.5 gives 1 - ((6.5 - 9)
				// / 5)^2 = 0.75.
				gFactor = this.spareMatrix[row][col] + 4.0F >= 0.0F ? 0.0F : 1.0F - (float) Math
						.pow((Math.abs(this.spareMatrix[row][col]) - primerParams.get3EndDGlimit())
								/ (primerParams.get3EndDGlimit() - 4.0F), 2.0D);
			}

			String msg;
			// The overlap checks only record flags for isHomologyOverlap and
			// isAvoidTemplateOverlap; they do not change the score.
			if (this.thermoModel.isInHomologyRegion(row, col)) {
				msg = "Primer pair lie in the homology region";
				homologyOverlap = true;
			}
			if (getTemplateOverlapPenalty(true) >= 1.0F) {
				msg = "Primer pair lie in the avoid template region.";
				avoidTemplateOverlap = true;
			}

			energyMatrixC[row][col] = (this.extraPenalty + runScore + d3 + d2 + d1 + d0 + d4 + f5 + taLow + gFactor);
			candidateIndex += 1;
			// A sense score is held just below tmLow, so with tmLow 8 it is at most 7.9.
			if (energyMatrixC[row][col] >= this.tmLow) {
				energyMatrixC[row][col] = (this.tmLow - 0.1F);
			}

			return energyMatrixC[row][col];
		}

		@Override
		protected float estimateTm(int row, int col) {
			float hold = 0.0F;
			float p1 = 0.0F;
			int i = row;
			int j = col;
			energyMatrixD[i][j] = 99.9F;
			if (!optimizeTm) {
				if (minEndLength == 6)
					p1 = computeBasicTm(i, sequenceLength - 1);
				else {
					// Unlike the sense side, the product melting temperature here uses the whole
					// sequenceText.
					p1 = basicMeltingTemp(sequenceText);
				}
			}

			int kk = minLength2 + j;

			extraPenalty = 0.0F;

			int run = this.bestRunScores[i][j];
			if ((run > 0) && (run <= primerParams.getMaxRunLen())) {
				run--;
			}
			float runScore = inverseMaxRunLen * run;
			runScore *= runScore;

			float tolerance = primerParams.getMinGCClamp();
			float d3 = 0.0F;
			if (tolerance > 0.0F) {
				// The clamp is read at row, the antisense primer's 3' end on the top strand.
				d3 = (tolerance - gcClampThreePrime[i]) / tolerance;
				if (d3 < 0) {
					d3 = 0;
				}
				d3 *= d3;
			}

			// The antisense energy arrays start at searchStart, hence row - searchStart.
			float d2 = inverseHairpinDG * this.selfEnergyB[(row - searchStart)][j];
			d2 *= d2;

			float d1 = inverseDimerDG * this.selfEnergyD[(i - this.searchStart)][j];
			d1 *= d1;

			float d0 = inverseSelfDimerDG * this.selfEnergyF[(row - this.searchStart)][col];
			d0 *= d0;

			float d4 = inverseAmbigDG * this.selfEnergyH[(row - this.searchStart)][col];
			d4 *= d4;

			this.tmMatrix[i][j] = dnaMeltingTemp(GeneralUtility.reverseComplement(this.sequenceText.substring(i, i + kk)));

			float f5 = 0.0F;
			if (this.optimizeTm) {
				this.taLow = 0.0F;
				f5 = this.scoreLimitA * (this.tmMatrix[i][j] - this.idealTm);
				if (f5 >= 1.0F)
					this.highTmCount += 1;
				if (f5 <= -1.0F) {
					this.lowTmCount += 1;
				}
				f5 *= f5;
			} else {
				this.lastTa = computeClampScore(this.tmMatrix[i][j], p1);
				this.taLow = this.scoreLimitB * (this.lastTa - this.idealTa);

				this.taLow /= 2.0F;

				if (this.taLow >= 1.0F) {
					this.highTaCount += 1;
				}

				if (this.taLow <= -1.0F) {
					this.lowTaCount += 1;
				}

				this.taLow *= this.taLow;

				this.energyMatrixB[i][j] = this.taLow;
			}

			// The antisense 3' end lies at the left of its top-strand slice, so the first five
			// bases are used.
			this.spareMatrix[i][j] = computeDuplexEnergy(i, i + 4);
			float fF7 = primerParams.get3EndDGlimit();
			float gFactor = 0.0F;

			if (Math.abs(this.spareMatrix[i][j]) > fF7)
				gFactor = 1.0F;
			else {
				gFactor = this.spareMatrix[i][j] + 4.0F >= 0.0F ? 0.0F : 1.0F - (float) Math
						.pow((Math.abs(this.spareMatrix[i][j]) - primerParams.get3EndDGlimit())
								/ (primerParams.get3EndDGlimit() - 4.0F), 2.0D);
			}

			String msg;
			if (this.thermoModel.isInHomologyRegion(row, col)) {
				msg = "Primer pair lie in the homology region";
				homologyOverlap = true;
			}
			if (getTemplateOverlapPenalty(false) >= 1.0F) {
				msg = "Primer pair lie in the void template region";
				this.avoidTemplateOverlap = true;
			}

			// Same sum as computeDeltaG, with the GC-clamp term added later in the order.
			this.energyMatrixD[i][j] = (this.extraPenalty + runScore + d2 + d1 + d0 + d4 + f5 + this.taLow + d3 + gFactor);

			this.candidateCount += 1;
			// Antisense scores are held just below tmHigh.
			if (this.energyMatrixD[i][j] >= this.tmHigh) {
				this.energyMatrixD[i][j] = (this.tmHigh - 0.1F);
			}

			return this.energyMatrixD[row][col];
		}

		@Override
		protected int findPairs() {
			DimerResult.setGlobalCount(this.minLength2);

			float[] deltaGs = { 0.0F, 0.0F };

			this.candidateTotal = 4.0F;
			if (!this.optimizeTm) {
				// In Ta mode both caps are lowered by one during pairing and the pair limit grows
				// by one; all three are restored before returning.
				this.tmHigh -= 1.0F;
				this.tmLow -= 1.0F;
				this.candidateTotal += 1.0F;
			}
			// Pair score limit: in Ta mode 4 + 1 + 7 + 7 = 19; in Tm mode 4 + 8 + 8 = 20.
			this.candidateTotal += this.tmHigh + this.tmLow;

			float tmFactor2 = 0.999F / primerParams.getMaxTmMismatch();

			int alN = primerParams.getMaxAmpliconN();
			int len = 0;

			this.baseOffset = 0;
			ScoredPosition S1 = new ScoredPosition();
			ScoredPosition S2 = new ScoredPosition();

			S1 = (ScoredPosition) this.sortedStrands[0].first();
			S2 = (ScoredPosition) this.sortedStrands[1].first();
			int start = S1.startIndex;
			int left = S1.endIndex;
			int right = S2.startIndex;
			int end = S2.endIndex;

			float diff = 0.0F;
			float minLim = Math.min(this.candidateTotal, 99.9F);
			float score = this.energyMatrixC[start][left] + this.energyMatrixD[right][end];
			// Tm mismatch between the two primers; with a maximum mismatch of 5, Tm 62 against 58
			// gives 0.799, which adds about 0.64.
			diff = tmFactor2 * (this.tmMatrix[start][left] - this.tmMatrix[right][end]);
			score += diff * diff;

			// end is a length offset, so right + minLength2 + end is the end of the antisense
			// primer and len is the product length from the sense start.
			len = right + this.minLength2 + end - start;
			int alPenalty = countAmbiguousInRange(start + left, right - 1);
			// No ambiguous bases add nothing; more than the maximum adds 99.9, which forces the
			// cap below; otherwise the ratio is squared, so 2 of 4 adds about 0.25.
			if (alPenalty <= 0)
				score += 0.0F;
			else if (alPenalty > alN) {
				score += 99.9F;
			}
			else {
				score += (0.999F * alPenalty / alN) * (0.999F * alPenalty / alN);
			}

			// The product melting temperature and the lower primer Tm give the pair annealing
			// temperature stored in the result.
			float taDiff = basicMeltingTemp(this.sequenceText.substring(start, start + len));

			float mkTa = Math.min(this.tmMatrix[start][left], this.tmMatrix[right][end]);
			mkTa = computeClampScore(mkTa, taDiff);
			float taso;
			if (this.optimizeTm)
				taso = 0.0F;
			else {
				taso = this.scoreLimitB * (mkTa - this.idealTa);
				if (taso >= 1.0F) {
					this.tmHighRejects += 1;
				}

				if (taso <= -1.0F) {
					this.tmLowRejects += 1;
				}

				// Unlike the per-primer Ta term, this pair term is not halved.
				taso *= taso;
			}
			score += taso;

			deltaGs = computeCrossDimer(start, this.minLength2 + left, right, this.minLength2 + end);

			float fim = this.tmFactor * deltaGs[0];
			score += fim * fim;
			float sim = this.saltFactor * deltaGs[1];
			score += sim * sim;

			// Keeps every pair score just under the limit, for example at most 18.8 with a limit
			// of 19.
			if (score >= minLim) {
				score = minLim - 0.2F;
			}
			DimerResult dr = new DimerResult();
			dr.setAll(start, left, right, end, score, alPenalty, mkTa, deltaGs[0], deltaGs[1], bestMatchLength,
					bestMatchOffset);
			this.bestPairs[0] = dr;
			if (!this.optimizeTm) {
				this.tmHigh += 1.0F;
				this.tmLow += 1.0F;
				this.candidateTotal -= 1.0F;
			}
			return this.bestPairs.length;
			
		}
	
        /**
         * Same pair scoring as findPairs, applied to each imported oligo: left entry i is paired
         * with right entry i and the result goes to bestPairs[i]. Both lists come from
         * importedOligos, so they have the same length.
         */
        protected int findPairsImported() {
    		DimerResult.setGlobalCount(this.minLength2);

    		float[] deltaGs = { 0.0F, 0.0F };

    		this.candidateTotal = 4.0F;
    		if (!this.optimizeTm) {
    			// The caps and limit are adjusted once around the whole loop, so every pair uses
    			// the same limit.
    			this.tmHigh -= 1.0F;
    			this.tmLow -= 1.0F;
    			this.candidateTotal += 1.0F;
    		}
    		this.candidateTotal += this.tmHigh + this.tmLow;

    		float tmFactor2 = 0.999F / primerParams.getMaxTmMismatch();

    		int alN = primerParams.getMaxAmpliconN();
    		int len = 0;

    		this.baseOffset = 0;
    		ScoredPosition S1 = new ScoredPosition();
    		ScoredPosition S2 = new ScoredPosition();
    		for(int i=0;i<this.leftPrimerList.size();i++)
    		{
    			S1 = (ScoredPosition)this.leftPrimerList.get(i);
    			S2 = (ScoredPosition)this.rightPrimerList.get(i);
    		int start = S1.startIndex;
    		int left = S1.endIndex;
    		int right = S2.startIndex;
    		int end = S2.endIndex;

    		float diff = 0.0F;
    		float minLim = Math.min(this.candidateTotal, 99.9F);
    		float score = this.energyMatrixC[start][left] + this.energyMatrixD[right][end];
    		diff = tmFactor2 * (this.tmMatrix[start][left] - this.tmMatrix[right][end]);
    		score += diff * diff;

    		len = right + this.minLength2 + end - start;
    		int alPenalty = countAmbiguousInRange(start + left, right - 1);
    		if (alPenalty <= 0)
    			score += 0.0F;
    		else if (alPenalty > alN) {
    			score += 99.9F;
    		}
    		else {
    			score += (0.999F * alPenalty / alN) * (0.999F * alPenalty / alN);
    		}

    		float taDiff = basicMeltingTemp(this.sequenceText.substring(start, start + len));

    		float mkTa = Math.min(this.tmMatrix[start][left], this.tmMatrix[right][end]);
    		mkTa = computeClampScore(mkTa, taDiff);
    		float taso;
    		if (this.optimizeTm)
    			taso = 0.0F;
    		else {
    			taso = this.scoreLimitB * (mkTa - this.idealTa);
    			if (taso >= 1.0F) {
    				this.tmHighRejects += 1;
    			}

    			if (taso <= -1.0F) {
    				this.tmLowRejects += 1;
    			}

    			taso *= taso;
    		}
    		score += taso;

    		deltaGs = computeCrossDimer(start, this.minLength2 + left, right, this.minLength2 + end);

    		float fim = this.tmFactor * deltaGs[0];
    		score += fim * fim;
    		float sim = this.saltFactor * deltaGs[1];
    		score += sim * sim;

    		if (score >= minLim) {
    			score = minLim - 0.2F;
    		}
    		DimerResult dr = new DimerResult();
    		dr.setAll(start, left, right, end, score, alPenalty, mkTa, deltaGs[0], deltaGs[1], bestMatchLength,
    				bestMatchOffset);
    		this.bestPairs[i] = dr;
    	  }
    		return this.bestPairs.length;
    		
    	}
	
	/**
	 * Runs the whole evaluation and returns the state: 0 on success, or the nonzero code from
	 * getSearchLimit, which stops the run before any precomputation. The precompute calls fill the
	 * run, self-energy and ambiguity data that initialize and checkAntisensePrimers read, so their
	 * order matters. An exception is printed and skips resultStore.finish.
	 */
	public int runSearch() {
		this.state = 0;
		try {
			prepareImportedRange();
				
			if (primerParams.isImportPrimers())
				collectImportedRange();
			else {
			getSearchLimit();
			}
			
			if (this.state != 0) {
				return this.state;
			}

			prepare();

			// Needs sequenceLength, sequenceOffset, lengthRange and minLength2, which the range
			// step above has just set.
			this.thermoModel.configure(this.sequenceLength, this.sequenceOffset + this.offsetBias, this.lengthRange,
					this.minLength2);

			encodeSequence();
			computeCumulativeEnergies();
			computeRunScores();

			computeSelfPairs();
			findAmbiguousPositions();

			// Both strands must be scored before isReady pairs them; either one returning false
			// skips the pairing.
			if ((initialize()) && (checkAntisensePrimers())) {
				isReady();

			}

			this.resultStore.finish();
		} catch (Exception e) {
			e.printStackTrace();
		}
		return this.state;
	}

	@Override
	protected void prepareImportedRange() {
		// Overrides the value 2 set by the constructors; computeDeltaG and estimateTm check it for
		// 6.
		this.minEndLength = primerParams.getSearchLocation();
	}
	
	/**
	 * Derives the slice and length window covering every imported oligo: lo is the smallest sense
	 * start, last the largest antisense end, and max and hi the shortest and longest primer
	 * lengths. For example, sense 100 of length 20 with antisense 250 of length 22 gives slice
	 * 100..273, minLength2 20, maxLength 22 and lengthRange 3. With no oligos, lo stays
	 * Integer.MAX_VALUE and substring throws.
	 */
	protected int collectImportedRange() {
		int top = 0;
		int bottom = 0;
		int hi = 0;
		int lo = 2147483647;
		int last = 0;
		DimerResult dr;
		int max = 2147483647;
		for(int i=0;i<importedOligos.size();i++) {
			dr = (DimerResult) importedOligos.get(i);
			if (lo > dr.senseStart) {
				lo = dr.senseStart;
			}
			top = dr.antisenseStart + dr.antisenseLength;
			if (last < top) {
				last = top;
			}
			if (max > dr.senseLength) {
				max = dr.senseLength;
			}
			if (max > dr.antisenseLength) {
				max = dr.antisenseLength;
			}
			if (hi < dr.senseLength) {
				hi = dr.senseLength;
			}
			if (hi < dr.antisenseLength) {
				hi = dr.antisenseLength;
			}
		}
		
		// Extends the exclusive end of substring by one base.
		last++;
		this.minLength2 = max;
		this.maxLength = hi;

		this.lengthRange = (Math.abs(hi - max) + 1);

		this.sequenceOffset = lo;

		this.sequenceText = sequence.substring(lo, last);// 從左到右
		this.sequenceLength = this.sequenceText.length();

		this.leftMargin = 0;
		this.extraLength = Math.max(0, this.sequenceLength - (1 + this.minProductLen));
		this.searchStart = Math.max(this.minLength2, this.minProductLen - this.maxLength);
		this.extraOffset = Math.max(0, this.sequenceLength - this.minLength2);

		this.hairpinCount = (1 + this.extraLength - this.leftMargin);
		this.runCount = (1 + this.extraOffset - this.searchStart);
		this.dimerCount = (1 + this.extraLength);
		this.mismatchCount = (1 + this.extraOffset);
		// The state is not changed here, so the imported path always continues.
		return this.state;
	}

	@Override
	protected int getSearchLimit() {
		
			int found = 0;
			int snpLoc = snp.getSNPLocation();

            if (snpLoc != Integer.MAX_VALUE) {
                String snpBase = snp.getBase();
                StringBuffer tmp = new StringBuffer(sequence);
                // The SNP location is 1-based, so the base at snpLoc - 1 is replaced.
                tmp.replace(snpLoc - 1, snpLoc, snpBase);
                this.snpTemplate = tmp.toString();
            }
			String top = primers5[0];
			String bottom = GeneralUtility.reverseComplement(primers5[1]);

			int top_pos = 0;
			int bot_pos = 0;
			                
			if (sequence.indexOf(primers5[0])!= -1){
				top_pos = sequence.indexOf(primers5[0]);
			}else{
			    top_pos = snpTemplate.indexOf(primers5[0]);
			    searchInSnpTemplate = true;
			}
			
			if (top_pos != -1)
			{
				// The antisense primer is searched only after the end of the sense primer.
				if (sequence.indexOf(bottom, top_pos + top.length()) != -1){ 
				bot_pos = sequence.indexOf(bottom, top_pos + top.length());	
				}else{
				bot_pos= snpTemplate.indexOf(bottom, top_pos + top.length()) ; 
				searchInSnpTemplate = true;
				}
				
				if (bot_pos != -1) {
					found = 1;
				}

			}

            if (found == 0)
			{
				this.state = 1;
				return this.state;
			}
			this.minLength2 = Math.min(primers5[0].length(), primers5[1].length());
			this.maxLength = Math.max(primers5[0].length(), primers5[1].length());
			int diff = Math.abs(primers5[0].length() - primers5[1].length());
			
			// The longer primer gets the length difference as its offset; equal lengths leave both
			// offsets unchanged. For example, lengths 22 and 20 give leftOffset 2, rightOffset 0
			// and lengthRange 3.
			if(top.length() > bottom.length())
			{
				this.leftOffset=diff;
				this.rightOffset=0;
			}
			if(top.length() < bottom.length())
			{
				this.leftOffset=0;
				this.rightOffset=diff;
			}
					
			this.lengthRange = (diff + 1);

			this.sequenceOffset = top_pos;
			if(searchInSnpTemplate )
			{
				this.sequenceText = snpTemplate.substring(top_pos, Math.min(bot_pos + this.minLength2 + this.rightOffset, this.sequence.length()));//從左到右
			}else{
				this.sequenceText = sequence.substring(top_pos, Math.min(bot_pos + this.minLength2 + this.rightOffset, this.sequence.length()));//從左到右
			}
			
			this.leftMargin = 0; 
            this.extraLength = 0;
			// The antisense primer's start relative to the slice; with sense at 100 and antisense
			// at 300 this is 200.
			this.searchStart = this.extraOffset = bot_pos-top_pos;
			
			this.sequenceLength = this.sequenceText.length();
			this.hairpinCount = (1 + this.extraLength - this.leftMargin);
			this.runCount = (1 + this.extraOffset - this.searchStart);
			this.dimerCount = (1 + this.extraLength);
			this.mismatchCount = (1 + this.extraOffset);
			int left = this.minLength2 + this.rightOffset;
			// Product length = antisense start + antisense length; in that example, with a 20-base
			// antisense primer, minProductLen and maxProductLen both become 220.
			this.minProductLen = (this.maxProductLen = searchStart + left - this.leftMargin);
			this.midProductLen = this.minProductLen;
			
			if (GeneralUtility.formatValue(runSettings))
			{
				if(searchParams.isSnpSpecificEvaluate())
				{
					 
					//SNP 及引子沒有在同一個Primer上就提出出警告
					if ((snpPosition < top_pos + 1 || snpPosition > top_pos + primers5[0].length())//top element 
			
						&& (snpPosition < bot_pos + 1 || snpPosition > bot_pos + primers5[1].length()))//bottom element
					{
						// Option type 0 is a yes/no dialog, and either answer stops the run with a
						// different state.
						int n = JOptionPane.showConfirmDialog(
							null, MSGBundle.getValue("PPAIR_SNPSPAN_POPUP_MSG"),//SNP及引子沒有在同一個Primer上
							MSGBundle.getValue("PPAIR_SNPSPAN_POPUP_MSG_DLG_TITLE"),
							0);
						if (n == 0)//yes
						{
							this.state = 1;
							return this.state;
						}
						if (n != 0) {
							this.state = 2;
							return this.state;
						
						}
					}
				}
			}
				
			return this.state;
	}
		
	@Override
	protected boolean isReady() {
		if(!primerParams.isImportPrimers())
			this.baseOffset = findPairs();    
		else
			this.baseOffset = findPairsImported();   
		return true;
	}
	//Add Template avoid scan region Score
	public float getTemplateOverlapPenalty(boolean isSense)
	{
		//Check if the left and right primer in the avoidPolygon region
				
		String[] tempPrimer = ((ManualPrimerParams)searchParams).getPrimers();
		if (tempPrimer == null) {
			return 0;
		}
		
		// The antisense site is searched after the sense site, like getSearchLimit, but always on
		// the unmodified template.
		int startPos = isSense ? sequence.indexOf(tempPrimer[0])
				: 
			sequence.indexOf(GeneralUtility.reverseComplement(tempPrimer[1]), sequence.indexOf(tempPrimer[0]) +1);

		// This is the length offset above the minimum length, and the range check adds the minimum
		// length back to get the full primer length.
		int tmpPrimerLen = tempPrimer[isSense ? 0 : 1].length() - searchParams.getMinLength();
		
		// Only a primer lying completely inside the template structure's range is scored; anything
		// else scores 0.
		if (startPos >= this.templateStruct3.getRangeFrom() && startPos + tmpPrimerLen + searchParams.getMinLength() <= this.templateStruct3.getRangeTo()) {
			return this.templateScorer.scoreAt(startPos - this.templateStruct3.getRangeFrom(), tmpPrimerLen, isSense);
		}
		else{
			
		    return 0;
		}
	}
	
	private void showErrorAndStop(String msg) {
		// Acts only while the state is still 0, so a second error does not show another dialog.
		if (this.state == 0) {
			this.resultStore.setShowEndMsg(false);
			this.resultStore.setDone();
			MessageDialog.showDlg(msg);
			this.state = 1;
		}
	}

    public boolean isHomologyOverlap() {
        return homologyOverlap;
    }

    public boolean isAvoidTemplateOverlap() {
        return avoidTemplateOverlap;
    }


	//Get LeftScoreofPrimer
	public float getLeftScoreLimit()
	{
		// Same cap used for sense scores in computeDeltaG.
		return this.tmLow;
	}
	//Get RightScoreofPrimer
	public float getRightScoreLimit()
	{
		return this.tmHigh;
	}
	
	@Override
	public List buildCandidates() {
		int primerCount = 1;
		float rating = 0.0F;
		
		List pairs = new ArrayList();
		boolean snpFlag = true;
		
		/* Should the probe be on the sense or anti-sense strand?
		   	   "0" means sense , "1" means antisense
		*/
        int snpActiveStrand = 0;
         
		primerPairs2 = new PrimerStats[baseOffset];
		// SNP-specific mode also requires a known SNP location.
		boolean snpSpecificMode = GeneralUtility.formatValue(runSettings);
		if (snp.getSNPLocation() == Integer.MAX_VALUE)
			snpSpecificMode = false;
		
		for (int i = 0; i < baseOffset; i++) {
			try {
				DimerResult dr = bestPairs[i];

				PrimerPair pair = new PrimerPair();
				pair.setPairNumber(primerCount++);

				int startSite = dr.senseStart;
				int endSite = dr.senseLength;
				int leftSite = dr.antisenseStart;
				int rightSite = dr.antisenseLength;

				fillRecordForward(startSite, endSite, pair.getSensePrimer());
			
				fillRecordReverse(leftSite, rightSite, pair.getAntisensePrimer());

				pair.setProductLength(dr.getSpan());
				
				float score2 = 0.0f;
				
				//將左右去切SNP片段拉出來
				this.currentSequence = sequenceText.substring(pair.getSensePrimer().getPosition() - sequenceOffset, 
						pair.getAntisensePrimer().getPosition() - sequenceOffset);
				
				// the SNP is scored on the sense primer when it is not past the sense primer's end, otherwise on the antisense primer
				if (pair.getSensePrimer().getPosition() + pair.getSensePrimer().getLength() >= this.snpPosition)
                {
                    snpActiveStrand =0; //Sense
                }else{
                    snpActiveStrand =1; //Antisense
                }
                snpFlags.add(new Integer(snpActiveStrand));
                // Reset per pair, so reportRejections sees the hairpin and dimer counts from the
                // last pair scored.
                hairpinProblemCount = 0;
                dimerProblemCount = 0;
              
				
				if (snpSpecificMode) {
                    if (((Integer) snpFlags.get(i)).intValue() == 1)//antisense
					{
						reverseStrand = false;
                        score2 = scorePrimerPair(pair.getAntisensePrimer(), i, 1);/*0指sense,1指antisense*/
    					
					}else if (((Integer) snpFlags.get(i)).intValue() == 0) {//sense
						reverseStrand = true;
						score2 = scorePrimerPair(pair.getSensePrimer(), i, 0);/*0指sense,1指antisense*/
                        	
					}
					
						// snpFlag is declared outside the loop, so once cleared it drops every
						// later pair as well.
						if (score2 >= 1.0F && snpRejectFlag) {//將分數大於或等於1的去掉
							snpFlag = false;
						}
				}
				pair.setScore(dr.rating+score2);
				float productTm;
				// Quality from 0 to 100: in Ta mode candidateTotal is 18 after findPairs and tmLow
				// is 8, so a total of 6.5 gives 100 * (1 - sqrt(0.25)) = 50.0.
				productTm=(float)(100 * (1 - Math.sqrt((dr.rating+score2) / (this.candidateTotal+this.tmLow))));
				// Formatting and parsing round the value to one decimal; a ParseException skips
				// only this pair.
				pair.setProductTm(oneDecimalFormat.parse(oneDecimalFormat.format(productTm)).floatValue());

				pair.setTmDiff(GeneralUtility.identityLabel(pair.getProductTm()));
				pair.setProductTa(oneDecimalFormat.parse(oneDecimalFormat.format(dr.energy)).floatValue());
				
				// Covers the template from the sense start to the antisense end.
				float deltaG = computeBasicTm(startSite, leftSite + this.minLength2 + rightSite - 1);
				pair.setDimerDg(oneDecimalFormat.parse(oneDecimalFormat.format(deltaG)).floatValue());

				copyPairFields(pair, dr);
				pair.setSenseTm(dr.cycles);

				if (snpFlag) {
					this.primerPairs.add(pair);
					pairs.add(pair);
				}
			}catch (ParseException e) {
				e.printStackTrace();
			}
		}
		//表示沒有適合的primer pair
		if (pairs.size() < 1) {
			// The done flag is raised only while the rejection annotation is built.
			this.setDone(true);
			
			reportRejections();
			
			this.setDone(false);
			
			return pairs;
		}
		
		if (searchInSnpTemplate && snpSpecificMode)
		{	
		    // Swaps the SNP-scored primer into each pair and keeps the original in primerPairs2;
		    // the strand comes from the last pair processed in the loop.
		    for(int i=0; i<pairs.size(); i++)
		    {
		    	PrimerPair pair = (PrimerPair)pairs.get(i);
		    	if(snpActiveStrand==0)
		    	{
			    	PrimerStats objTmp = pair.getSensePrimer();
				    pair.setSensePrimer(primerPairs2[i]);
				    primerPairs2[i] = objTmp;

		    	}else{
		    	    PrimerStats objTmp2 = pair.getAntisensePrimer();
				    pair.setAntisensePrimer(primerPairs2[i]);
				    primerPairs2[i] = objTmp2;
		    	}
			
         	}
			return pairs;
		}
		return pairs;
	}
	public PrimerStats[] getPrimerPairs(){
	    return this.primerPairs2;
	}
	public List getSnpFlags(){
	    return this.snpFlags;
	}
    
	/**
	 * Returns true with no annotation when there are results and the SNP reject count flag is not
	 * set. Otherwise it writes a summary such as "3 rejected (  Hairpin: 2.0  Dimer: 1.0 )" and
	 * returns false.
	 */
	protected boolean reportRejections() {
		if ((this.baseOffset >= 1) && (!this.snpRejectCount)) {
			return true;
		}
		
		StringBuffer s = new StringBuffer();
		if (this.snpRejectCount) {
			s = new StringBuffer(" No mutant primers found:  ");
		}

		int total = this.snpRejects + this.hairpinProblemCount
				+ this.dimerProblemCount;
		if (total > 0) {
			s.append(integerFormat.format(total));
			s.append(" rejected (");
			if (this.snpRejects > 0) {
				s.append("  Primer-SNP spacing: ");
				s.append(oneDecimalFormat.format(this.snpRejects));
			}

			if (this.hairpinProblemCount > 0) {
				s.append("  Hairpin: ");
				s.append(oneDecimalFormat.format(hairpinProblemCount));
			}

			if (this.dimerProblemCount > 0) {
				s.append("  Dimer: ");
				s.append(oneDecimalFormat.format(dimerProblemCount));
			}

			s.append(" )");
		}

		setAnnotation(s.toString());
		return false;
	}
    
	/**
	 * Rebuilds the SNP-bearing primer and scores it like computeDeltaG, but directly from its
	 * sequence. Each hard rejection returns 1.0, raises snpRejectFlag and increments its counter.
	 * Success stores the primer in primerPairs2[index] and returns the penalty; an exception
	 * returns 100.
	 */
	protected float scorePrimerPair(PrimerStats source, int index, int snpActiveStrand) {
		PrimerStats primer = null;
		String primerSequence;
		
		if (GeneralUtility.formatValue(this.runSettings)&&this.searchParams.isSnpSpecificEvaluate()) {
		        primerSequence = mutateSequence(source, snpActiveStrand);
        }
		else
		{
			primerSequence = source.getSequence();
		}
		if (searchInSnpTemplate)
        {
            if (snpActiveStrand == 0)
            {
                // Sense primer positions are 1-based, so the slice starts one base earlier.
                primerSequence = sequence.substring(source.getPosition()-1,source.getPosition()+source.getLength()-1);
            }
            else
            {
                // The antisense position marks the primer's rightmost base on the template, so the
                // slice ends there and is reverse-complemented.
                primerSequence = GeneralUtility.reverseComplement(sequence.substring(source.getPosition()-source.getLength(),source.getPosition()));     
			}
        }

		primer = new PrimerStats();

		primer.setSequence(primerSequence);
		primer.setPosition(source.getPosition());
		primer.setLength(primerSequence.length());

		this.extraPenalty = 0.0F;
		StringBuffer oS = new StringBuffer(primerSequence);

		float tmFactor2 = 0.0F;

		float taDiff = 0.0F;

		float lim = 99.9F;

		try {
			if (!this.optimizeTm) {
				
				taDiff = basicMeltingTemp(this.currentSequence);
			}
			
			int run = longestRepeat(oS);
			if ((run > 0) && (run <= this.searchParams.getMaxRunLen())) {
				run--;
			}
			primer.setRunLength(run);
			float runScore = this.inverseMaxRunLen * run;
			runScore *= runScore;

			float tolerance = this.searchParams.getMinGCClamp();
			int gcClamp3 = countTerminalGC(oS.toString());
			float d3 = 0.0F;
			if (tolerance > 0.0F) {
				// With a clamp minimum set, more than three G/C among the last five bases, or more
				// than three in an unbroken 3' run, rejects the primer outright.
				if ((gcClamp3 > 3)||(gcRunCount>3)) {
					float tmpPenalty = 1.0F;
					this.snpRejects += 1;
	                this.snpRejectFlag = true;
	                return 1.0F;
				}
				
				d3 = (tolerance - gcClamp3) / tolerance;
				if (d3 < 0) {
					d3 = 0;
				}

				d3 *= d3;
			}
			primer.setGcClamp(gcClamp3);

			float gcContent = gcPercent(oS.toString());
			primer.setGcContent(oneDecimalFormat.parse(oneDecimalFormat.format(gcContent)).floatValue());

			AlignmentScore hairpin = longestRepeatScore(oS);
			float d2 = this.inverseHairpinDG * hairpin.tm;
			d2 *= d2;
			primer.setHairpinMatchEnd(hairpin.matchEnd);
			primer.setHairpinMatchStart(hairpin.matchStart);
			
			float score1 = hairpin.dg;//dg
			primer.setHairpinDg(oneDecimalFormat.parse(oneDecimalFormat.format(score1)).floatValue());
			score1 = hairpin.tm;//tm
			primer.setHairpinTm(oneDecimalFormat.parse(oneDecimalFormat.format(score1)).floatValue());
			
			float d1 = this.inverseDimerDG * hairpin.dg;
			d1 *= d1;
			// The hairpin energy is also checked against the dimer limit; a squared value of 1 or
			// more rejects the primer.
			if (d1 >= 1) {
				hairpinProblemCount++;
				this.snpRejectFlag = true;
				return 1.0F;
				
			}

			AlignmentScore dimer = scanSelfDimer(oS);
			
			float d0 = this.inverseSelfDimerDG * dimer.tm;
			d0 *= d0;
			primer.setDimerMatchEnd(dimer.matchEnd);
			primer.setDimerMatchStart(dimer.matchStart);
			score1 = dimer.dg;
			primer.setDimerDg(oneDecimalFormat.parse(oneDecimalFormat.format(score1)).floatValue());
			score1 = dimer.tm;
			primer.setDimerTm(oneDecimalFormat.parse(oneDecimalFormat.format(score1)).floatValue());
			
			float d4 = this.inverseAmbigDG * dimer.dg;
			d4 *= d4;
			if (d4 >= 1) {
				dimerProblemCount++;
	            this.snpRejectFlag = true;
		    	return 1.0F;
			}
			
			float tm2 = 0.0F;
			float mkTa = dnaMeltingTemp(oS.toString());
			float f6 = 0.0F;
			if (this.optimizeTm) {
				this.taLow = 0.0F;
				tm2 = this.scoreLimitA * (mkTa - this.idealTm);
				f6 = tm2 * tm2;
			} else {
				this.lastTa = computeClampScore(mkTa, taDiff);
				this.taLow = this.scoreLimitB * (this.lastTa - this.idealTa);

				this.taLow /= 2.0F;

				this.taLow *= this.taLow;
			}
			primer.setTm(oneDecimalFormat.parse(oneDecimalFormat.format(mkTa)).floatValue());
			
			// End stability comes from the last five bases, so a primer shorter than five bases
			// throws and scores 100.
			float ff =	longestGcRunAfter(oS.substring(oS.length()-5));
			primer.setEndStability(ff);
			float fF7 = this.searchParams.get3EndDGlimit();
			//判斷3 ends穩定度
			float gFactor = 0.0F;
			if (Math.abs(ff) > fF7) {
				gFactor = 1.0F;
			}
			else {
				gFactor = (ff + 4.0F >= 0.0F ? 0.0F : 1.0F - 
						(float) Math.pow((Math.abs(ff) - this.searchParams.get3EndDGlimit()) / (this.searchParams.get3EndDGlimit()-4.0F), 2.0D));
			}
			//不列入accepted primer
			if (gFactor >= 1.0f) {
				endStabilityRejects++;
                this.snpRejectFlag = true;
				return 1.0f;
			}
			
			float oligoScore = this.extraPenalty + runScore + d3 + d2 + d1 + d0 + d4 + f6 + this.taLow + gFactor + 0.0F;

			primer.setScore(oligoScore);
			primerPairs2[index] = primer;
			// Same quality scale as the pair, measured against tmHigh: a penalty of 2 with tmHigh
			// 8 gives 50.0.
			float score2 = (float) (100.0D * (1.0D - Math.sqrt(oligoScore / this.tmHigh)));
			primer.setQuality(oneDecimalFormat.parse(oneDecimalFormat.format(score2)).floatValue());
			
			return oligoScore;
		} 
		catch (Exception e) {
            e.printStackTrace();
           }
		return 100.0F;
	}
	
	/**
	 * Puts the SNP base into the primer, complemented for the antisense strand (A/T and C/G
	 * swapped, other letters unchanged). The index is the distance between the SNP position and
	 * the primer position; for example, position 101 and SNP 105 replace index 4. An index past
	 * the end makes replace throw, which scorePrimerPair turns into 100.
	 */
	private String mutateSequence(PrimerStats s, int snpActiveStrand) {
		String pS = snp.getBase();
		
		if (snpActiveStrand == 1) {// Antisense
			if (pS.equals("A"))
				pS = "T";
			else if (pS.equals("T"))
				pS = "A";
			else if (pS.equals("C"))
				pS = "G";
			else if (pS.equals("G")) {
				pS = "C";
			}

		}

		StringBuffer oS = new StringBuffer(s.getSequence());
		int startPosition = s.getPosition();
		int SNPMutantPos = 0;
		
		if (snpPosition > startPosition) {
			SNPMutantPos = snpPosition - startPosition;
		} else {
			SNPMutantPos = startPosition - snpPosition;
		}

		//Mutant參數
		oS.replace(SNPMutantPos, SNPMutantPos + 1, pS);
		
		return oS.toString();
	}
	
	//檢查右邊有3個以上GC
	public int countTerminalGC(String p) {
		this.gcRunCount = 0;
		int count = 0;
		int counter = 5;// last n bases.
		char chr;
		int first = p.length() - 1;
		boolean keepGoing = true;
		for (int i = first; i > first - counter; i--) {
			chr = p.charAt(i);
			if (chr == 'C' || chr == 'G') {
				if (keepGoing) {
					count++;
				}
				this.gcRunCount++;
			} else {
				keepGoing = false;
			}
		}
		return count;		
	}
	
}
