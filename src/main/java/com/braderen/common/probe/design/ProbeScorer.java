/*
 * Scores a probe for one allele on the SNP designer's tables, taking the Tm term from
 * lnaMeltingTemp of the target instead of from the probe's span. redesignRange only delegates to
 * the parent. computeDeltaG and estimateTm share the run, hairpin and self-dimer terms;
 * computeDeltaG records the position in start and offset, passes true to checkDimers and caps at
 * tmLow, while estimateTm passes false and caps at tmHigh.
 */
package com.braderen.common.probe.design;

import com.braderen.common.general.data.SearchOptions;
import com.braderen.common.general.data.SequenceData;
import com.braderen.common.oligo.data.ReactionConditions;
import com.braderen.common.probe.data.ProbeParameters;
import com.braderen.common.snp.data.Snp;

public class ProbeScorer extends SnpProbeDesigner {

	public ProbeScorer(String key, Snp snp, SequenceData seqData,
			ProbeParameters parameters, ReactionConditions reactionConditions,
			SearchOptions options, String allele) {
		super(key, snp, seqData, parameters, reactionConditions, options, allele);
		setAlleleNote(allele);
	}

	public ProbeScorer(String key, Snp snp, SequenceData seqData,
			ProbeParameters parameters, ReactionConditions reactionConditions,
			SearchOptions options, String allele, boolean mutant) {
		super(key, snp, seqData, parameters, reactionConditions, options, allele);
		setAlleleNote(allele);
		this.mutant = mutant;
	}

	@Override
	public int redesignRange(int source_start, int source_end) {
		return super.redesignRange(source_start, source_end);
	}

	@Override
	protected float computeDeltaG(int pos, int offs) {
		this.start = pos;
		offset = offs;
		float f;
		float designScore = 99.9f;
		float hairpinDeltaG;
		int i1, i2;
		// A probe running past the slice returns the 99.9 sentinel unscored.
		if (start < 0 || start + minLength2 + offset > sequenceLength)
			return designScore;
		int probeLen = minLength2 + offset;
		// Run score and associated deltaG
		int runLen = bestRunScores[start][offset];
		// Runs within the maximum count one shorter, e.g. 3 scores as 2.
		if (runLen > 0 && runLen <= probeParameters4.getMaxRunLen())
			runLen--;
		f = inverseMaxRunLen * runLen;
		float runScore = f * f;
		i1 = 0;
		i2 = 0;
		checkDimers(pos, offs, true);
		hairpinDeltaG = crossEnergy[start][offset];
		float selfDimerDeltaG = crossEnergyAlt[start][offset];
		f = inverseHairpinDG * hairpinDeltaG;
		float hairpinScore = f * f;
		f = inverseSelfDimerDG * selfDimerDeltaG;
		float selfDimerScore = f * f;
		// The Tm depends only on target, so every placement shares this term and placements differ
		// only in run, hairpin and dimer terms.
		tmMatrix[start][offset] = lnaMeltingTemp(target);
		f = scoreLimitA * (tmMatrix[start][offset] - idealTm);
		designScore = runScore + f * f + hairpinScore + selfDimerScore;
		// Capped so that a raw 5.2 becomes tmLow - 0.1.
		if (designScore >= tmLow)
			designScore = tmLow - 0.1f;
		return designScore;
	}

	@Override
	protected float estimateTm(int pos, int offs) {
		float designScore = 99.9f;
		float hairpinDeltaG;
		int i1, i2;
		if (pos < 0 || pos + minLength2 + offs > sequenceLength)
			return designScore;
		int probeLen = minLength2 + offs;
		// Run score and associated deltaG
		int runLen = bestRunScores[pos][offs];
		if (runLen > 0 && runLen <= probeParameters4.getMaxRunLen())
			runLen--;
		float f = inverseMaxRunLen * runLen;
		float runScore = f * f;
		i1 = 0;
		i2 = 0;
		float selfDimerDeltaG;
		// These self-energy reads are indexed relative to searchStart; the hairpin and self-dimer
		// terms that enter the score come from the cross-energy tables read after checkDimers.
		selfDimerDeltaG = selfEnergyB[pos - searchStart][offs];
		hairpinDeltaG = selfEnergyF[pos - searchStart][offs];
		checkDimers(pos, offs, false);
		hairpinDeltaG = crossEnergy[pos][offs];
		selfDimerDeltaG = crossEnergyAlt[pos][offs];
		f = inverseHairpinDG * hairpinDeltaG;
		float hairpinScore = f * f;
		f = inverseSelfDimerDG * selfDimerDeltaG;
		float selfDimerScore = f * f;
		tmMatrix[pos][offs] = lnaMeltingTemp(target);
		f = scoreLimitA * (tmMatrix[pos][offs] - idealTm);
		designScore = runScore + f * f + hairpinScore + selfDimerScore;
		if (designScore >= tmHigh)
			designScore = tmHigh - 0.1f;
		return designScore;
	}

}
