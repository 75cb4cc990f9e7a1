/*
 * Scores one fixed oligo at the place it occurs in a sequence range instead of searching many
 * placements. redesignRange slices the range, locateTarget finds the oligo or its reverse
 * complement, and the inherited table-building steps run. collectSenseCandidates then scores that
 * single position into strand list 0, which collectAntisenseCandidates also installs as strand
 * list 1, and getProbe turns the list into MethylTaqManProbe records. The score sums run, hairpin,
 * self-dimer and squared Tm-deviation terms with a penalty from terminalScore for how far a CG
 * lies from the probe center.
 */
package com.braderen.common.probe.design;

import com.braderen.common.general.data.SearchOptions;
import com.braderen.common.general.data.SequenceData;
import com.braderen.common.general.utility.GeneralUtility;
import com.braderen.common.methyltaqman.data.MethylTaqManProbe;
import com.braderen.common.oligo.constraint.DefaultEnergyModel;
import com.braderen.common.oligo.data.OligoCandidate;
import com.braderen.common.oligo.data.ReactionConditions;
import com.braderen.common.oligo.data.ScoredPosition;
import com.braderen.common.probe.ProbeBundle;
import com.braderen.common.probe.data.Probe;
import com.braderen.common.probe.data.ProbeParameters;
import com.braderen.common.snp.data.Snp;

import java.util.ArrayList;
import java.util.Iterator;

/**
 * Places a methylation TaqMan probe on a given target subsequence and scores it.
 * Besides run length, hairpin, self-dimer and Tm terms, the score adds a penalty
 * depending on where CG dinucleotides lie relative to the probe center.
 */
public class MethylationProbeDesigner extends AbstractProbeSearch {

	protected ProbeParameters parameters5;
	protected String target;
	/**
	 * 0-based start of the match within sequenceText; computeDeltaG overwrites it with its
	 * position argument.
	 */
	protected int startIndex = 0;
	/**
	 * Bases added to minLength2 for the probe length; it stays 0 here, so the probe is exactly the
	 * oligo's length.
	 */
	protected int offset = 0;
	protected boolean reversed = false;
	protected int matchIndex;

	/**
	 * Constructor
	 * @param sourceSeq sequence scanned for CG dinucleotides when scoring
	 * @param snp SNP-related information; see SNP class
	 * @param parameters ProbeParameters object
	 * @param reactionConditions ReactionConditions object
	 * @param options search options
	 * @param target target subsequence
	 */
	public MethylationProbeDesigner(String key, String sourceSeq, Snp snp,
			SequenceData seqData, ProbeParameters parameters,
			ReactionConditions reactionConditions, SearchOptions options,
			String target) {
		super(key, snp, seqData, parameters, reactionConditions, options, new DefaultEnergyModel());
		parameters5 = (ProbeParameters) parameters;
		this.target = target;
		// Probe length is pinned to the oligo length, so range checks and table lookups use its
		// size.
		minLength2 = this.target.length();
		// Both caps are 4.0, so every in-range score ends below 4.0.
		tmLow = 4.0f;
		tmHigh = 4.0f;
		maxScore = 6.0f;
		sourceSequence = sourceSeq;
	}

	/**
	 * Re-design probe within a subsequence of an amplicon
	 * @param sourceStart beginning position of subsequence
	 * @param sourceEnd ending position of subsequence
	 * @return state flag indicating outcome of attempt
	 */
	@Override
	public int redesignRange(int sourceStart, int sourceEnd) {
		// A start at or beyond the search limit, or an empty or inverted range, only sets the
		// annotation; state is returned as it stands.
		if (runSettings.getSearchLimit() <= sourceStart || sourceEnd <= sourceStart) {
			setAnnotation(ProbeBundle.getValue("SMALL_AMPLICON"));
			return state;
		}
		minEndLength = 2;
		// sourceStart and sourceEnd are 1-based and inclusive: for 11 and 40, substring(10, 40)
		// gives the 30 bases at indices 10 to 39.
		sequenceOffset = sourceStart - 1;
		leftMargin = sourceStart;
		extraLength = sourceEnd;
		sequenceText = sequence.substring(sourceStart - 1, sourceEnd);
		// Sliced over the same window as sequenceText so both share indices; sourceSequence must
		// reach at least sourceEnd.
		complementSequence = sourceSequence.substring(sourceStart - 1, sourceEnd);
		sequenceLength = sequenceText.length();
		if (locateTarget() == 1)
			return state;
		// These inherited steps run in this fixed order, and candidate collection follows them
		// because computeDeltaG reads tables such as bestRunScores and crossEnergy at the located
		// position.
		prepare();
		encodeSequence();
		computeCumulativeEnergies();
		computeMismatchTables();
		computeSelfPairs();
		findAmbiguousPositions();
		computeCrossPairs();
		collectSenseCandidates();
		collectAntisenseCandidates();
		isReady();
		return state;
	}

	protected int locateTarget() {
		matchIndex = sequenceText.indexOf(target);
			if (matchIndex > -1) {
				startIndex = matchIndex;
				offset = 0;
				snpMode = 0;
			} else {
				// Tried only when no forward match exists; a miss in both orientations sets state
				// 1.
				matchIndex = sequenceText.indexOf(GeneralUtility.reverseComplement(target));
				if (matchIndex < 0) {
					state = 1;
					return state;
				} else {
					reversed = true;
					startIndex = matchIndex;
					snpMode = 1;
					target = GeneralUtility.reverseComplement(target);
				}
			}
		return state;
	}

	@Override
	protected float computeDeltaG(int pos, int offs) {
		this.startIndex = pos;
		offset = offs;
		float designScore = 99.9f;
		float hairpinDeltaG;
		int i1, i2;
		// A probe running past the slice gets the 99.9 sentinel, which collectProbes skips.
		if (startIndex < 0 || startIndex + minLength2 + offset > sequenceLength)
			return designScore;
		int probeLen = minLength2 + offset;
		// GC and mismatch counts
		i1 = gcStepCounts[startIndex][offset];
		i2 = mismatchCounts[startIndex][offset];
		// Run score and associated deltaG
		int runLen = bestRunScores[startIndex][offset];
		if (runLen > 0 && runLen <= parameters5.getMaxRunLen())
			runLen--;
		float f = inverseMaxRunLen * runLen;
		float runScore = f * f;
		hairpinDeltaG = crossEnergy[startIndex][offset];
		float selfDimerDeltaG = crossEnergyAlt[startIndex][offset];
		f = inverseHairpinDG * hairpinDeltaG;
		float hairpinScore = f * f;
		f = inverseSelfDimerDG * selfDimerDeltaG;
		float selfDimerScore = f * f;
		tmMatrix[startIndex][offset] = calculateTm(startIndex,
				startIndex + probeLen - 1);
		f = scoreLimitA * (tmMatrix[startIndex][offset] - idealTm);
		designScore = runScore + f * f + hairpinScore + selfDimerScore
				+ terminalScore(startIndex, offset);
		// Caps the total, so a raw 5.2 becomes 3.9; only the out-of-range sentinel stays above
		// tmLow.
		if (designScore >= tmLow)
			designScore = tmLow - 0.1f;
		return designScore;
	}

	/**
	 * Same scoring as computeDeltaG without moving startIndex and offset, and capped by tmHigh;
	 * the hairpin and self-dimer terms that enter the score come from crossEnergy and
	 * crossEnergyAlt.
	 */
	@Override
	protected float estimateTm(int pos, int offs) {
		float designScore = 99.9f;
		float hairpinDeltaG;
		int i1, i2;
		if (pos < 0 || pos + minLength2 + offs > sequenceLength)
			return designScore;
		int probeLen = minLength2 + offs;
		// GC and mismatch counts
		i1 = gcStepCounts[pos][offs];
		i2 = mismatchCounts[pos][offs];
		// Run score and associated deltaG
		int runLen = bestRunScores[pos][offs];
		if (runLen > 0 && runLen <= parameters5.getMaxRunLen())
			runLen--;
		float f = inverseMaxRunLen * runLen;
		float runScore = f * f;
		float selfDimerDeltaG;
		selfDimerDeltaG = selfEnergyB[pos - searchStart][offs];
		hairpinDeltaG = selfEnergyF[pos - searchStart][offs];
		hairpinDeltaG = crossEnergy[pos][offs];
		selfDimerDeltaG = crossEnergyAlt[pos][offs];
		f = inverseHairpinDG * hairpinDeltaG;
		float hairpinScore = f * f;
		f = inverseSelfDimerDG * selfDimerDeltaG;
		float selfDimerScore = f * f;
		tmMatrix[pos][offs] = calculateTm(pos, pos + probeLen - 1);
		f = scoreLimitA * (tmMatrix[pos][offs] - idealTm);
		designScore = runScore + f * f + hairpinScore + selfDimerScore
				+ terminalScore(pos, offs);
		if (designScore >= tmHigh)
			designScore = tmHigh - 0.1f;
		return designScore;
	}

	@Override
	protected int collectSenseCandidates() {
		float designScore = computeDeltaG(startIndex, offset);
		scores[startIndex][offset] = designScore;
		if (reversed)
			snpMode = 1;
		sortedStrands[0].add(new ScoredPosition(startIndex, offset,
				designScore));
		return state;
	}

	@Override
	protected int collectAntisenseCandidates() {
		// Both slots now name one collection, so getProbe finds the placement whichever strand
		// snpMode selects.
		sortedStrands[1] = sortedStrands[0];
		return state;
	}

	public Probe getProbe() {
		// Takes the first record; if the placement was excluded or out of range the list is empty
		// and get(0) throws IndexOutOfBoundsException.
		ArrayList allProbes = collectProbes(snpMode);
		return (Probe) allProbes.get(0);
	}

	@Override
	protected void prepare() {
		super.initArrays();
		maxScore = 6.0f;
	}

	public void finishDesign() {
	}

	@Override
	public int getStrand() {
		if (!reversed)
			return 0;
		else
			return 1;
	}

	@Override
	protected void resetCounters() {
		super.resetCounters();
	}

	@Override
	protected void fillRecord(int i1, int i2, OligoCandidate record) {
		super.fillRecord(i1, i2, record);
		((MethylTaqManProbe) record).setGcSteps(gcStepCounts[i1][i2]);
	}

	@Override
	protected void fillRecordReverse(int i1, int i2, OligoCandidate record) {
		super.fillRecordReverse(i1, i2, record);
		((MethylTaqManProbe) record).setGcSteps(gcStepCounts[i1][i2]);
	}

	@Override
	protected ArrayList collectProbes(int strand) {
		ArrayList allProbes = new ArrayList();
		Iterator probeIter = sortedStrands[strand].iterator();
		while (probeIter.hasNext()) {
			ScoredPosition scoredPosition = (ScoredPosition) probeIter.next();
			// Skips excluded spans and the 99.9 sentinel returned for out-of-range placements.
			if (isExcluded(scoredPosition.startIndex, scoredPosition.endIndex))
				continue;
			if (scoredPosition.score == 99.9f)
				continue;
			MethylTaqManProbe probe = new MethylTaqManProbe();
			probe.setStrand(strand);
			if (strand == 0)
				fillRecord(scoredPosition.startIndex, scoredPosition.endIndex,
						probe);
			else
				fillRecordReverse(scoredPosition.startIndex,
						scoredPosition.endIndex, probe);
			probe.setLabel(GeneralUtility.identityLabel(probe.getRating()));
			allProbes.add(probe);
		}
		return allProbes;
	}

	private float terminalScore(int start, int length) {
		if ((minLength2 + length) % 2 == 0) {
			return evenTerminalScore(start, length);
		}
		return oddTerminalScore(start, length);
	}

	/**
	 * For a 21-base probe center1 is 10 and the distance is (2i - 18)/8 on the left, (2i - 20)/8
	 * on the right: a CG starting at 9 or 10 returns 0, at 8 or 11 gives ±0.25, at 7 or 12 ±0.5.
	 */
	private float oddTerminalScore(int start, int length) {
		float dist1;
		float dist2;
		int probeLen = minLength2 + length;
		String probe = complementSequence.substring(start, start + probeLen);
		int center1 = (probeLen + 1) / 2 - 1;
		dist2 = dist1 = 1.0f;
		for (int i = center1 - 1; i >= center1 - 1 - 2; i--) {
			if (probe.charAt(i) == 'C' && probe.charAt(i + 1) == 'G') {
				dist1 = (i + 1 + (i + 1 + 1) + 1 - (probeLen + 1)) / 8.0f;
				if (dist1 == 0)
					return dist1;
			}
		}
		for (int i = center1; i <= center1 + 2; i++) {
			if (probe.charAt(i) == 'C' && probe.charAt(i + 1) == 'G') {
				dist2 = (i + 1 + (i + 1 + 1) - 1 - (probeLen + 1)) / 8.0f;
				if (dist2 == 0)
					return dist2;
			}
		}
		// With no CG within two steps on either side, the penalty is taken as if one sat three
		// steps out: for 21 bases (0.75)^2 = 0.5625.
		if (dist1 == 1.0f && dist2 == 1.0f) {
			dist1 = center1 + 3;
			dist1 = (dist1 + 1 + (dist1 + 1 + 1) - 1 - (probeLen + 1)) / 8.0f;
			return dist1 * dist1;
		} else {
			dist1 *= dist1;
			dist2 *= dist2;
			if (dist1 < dist2)
				return dist1;
			else
				return dist2;
		}
	}

	/**
	 * For a 20-base probe center is 9 and the distance is (9 - i)/4: a CG at 9 returns 0, at 8 or
	 * 10 gives ±0.25, at 7 or 11 ±0.5, and none gives (-0.75)^2 = 0.5625, the same scale as odd
	 * probes.
	 */
	private float evenTerminalScore(int start, int length) {
		float dist1;
		float dist2;
		int probeLen = minLength2 + length;
		String probe = complementSequence.substring(start, start + probeLen);
		int center = probeLen / 2 - 1;
		dist2 = dist1 = 1.0f;
		for (int i = center; i >= center - 2; i--) {
			if (probe.charAt(i) == 'C' && probe.charAt(i + 1) == 'G') {
				dist1 = (probeLen - (i + 1) - (center + 1)) / 4.0f;
				if (dist1 == 0)
					return dist1;
			}
		}
		for (int i = center; i <= center + 2; i++) {
			if (probe.charAt(i) == 'C' && probe.charAt(i + 1) == 'G') {
				dist2 = (probeLen - (i + 1) - (center + 1)) / 4.0f;
				if (dist2 == 0)
					return dist2;
			}
		}
		if (dist1 == 1.0f && dist2 == 1.0f) {
			dist1 = (probeLen - (center + 4) - (center + 1)) / 4.0f;
			return dist1 * dist1;
		} else {
			// Squaring removes the sign so the nearer side wins; a side with no CG keeps 1.0 and
			// loses to any side that had one.
			dist1 *= dist1;
			dist2 *= dist2;
			if (dist1 < dist2)
				return dist1;
			else
				return dist2;
		}
	}
}
