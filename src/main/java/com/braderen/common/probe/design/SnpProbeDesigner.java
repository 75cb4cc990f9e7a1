package com.braderen.common.probe.design;

import com.braderen.common.general.data.SearchOptions;
import com.braderen.common.general.data.SequenceData;
import com.braderen.common.general.utility.GeneralUtility;
import com.braderen.common.oligo.constraint.DefaultEnergyModel;
import com.braderen.common.oligo.data.ReactionConditions;
import com.braderen.common.oligo.data.ScoredPosition;
import com.braderen.common.probe.ProbeBundle;
import com.braderen.common.probe.data.Probe;
import com.braderen.common.probe.data.ProbeParameters;
import com.braderen.common.snp.data.Snp;

import java.text.ParseException;
import java.util.ArrayList;
import java.util.Iterator;

/**
 * Places a given target oligo within the amplicon and scores it as a probe.
 * Can also score the probe against the sequence carrying the SNP base.
 */

public class SnpProbeDesigner extends AbstractProbeSearch {
	/** Probe search paramaters */
	protected ProbeParameters probeParameters4 = null;
	/** Target sequence to place probe against */
	protected String target = null;
	/** Start pos */
	protected int start = 0;
	/** Offset */
	protected int offset = 0;
	/** Is this a reverse probe? */
	protected boolean reverse = false;
	/** The position found in ampl */
	protected int foundIndex = 0;
	/** whether its a mutant */
	protected boolean mutant = false;

	/**
	 * Creates a designer for the given target oligo.
	 * 
	 * @param copySequence
	 *            Full sequence
	 * @param SNP
	 *            The target SNP
	 * @param Amplicon
	 *            Amplicon sequence
	 * @param probeParameters
	 *            Probe design parameters
	 * @param reactionConditions
	 *            Reaction set up for experiment
	 * @param runSettings
	 *            Display/runtime parameters
	 * @param target
	 *            Target sequence in amplicon
	 */
	public SnpProbeDesigner(String copySequence, Snp SNP, SequenceData Amplicon,
			ProbeParameters probeParameters, ReactionConditions reactionConditions,
			SearchOptions runSettings, String target) {
		super(copySequence, SNP, Amplicon, probeParameters, reactionConditions,
				runSettings, new DefaultEnergyModel());
		probeParameters4 = probeParameters;
		this.target = target;
		// With minLength2 equal to the target length, offset 0 spans exactly the target oligo.
		minLength2 = this.target.length();
		// Both limits are 4, so every rating this class returns is capped at 3.9.
		tmLow = 4; // override inherited rating limits
		tmHigh = 4;
	}
	/**
	 * Creates a designer for the given target oligo.
	 * 
	 * @param copySequence
	 *            Full sequence
	 * @param SNP
	 *            The target SNP
	 * @param Amplicon
	 *            Amplicon sequence
	 * @param probeParameters
	 *            Probe design parameters
	 * @param reactionConditions
	 *            Reaction set up for experiment
	 * @param runSettings
	 *            Display/runtime parameters
	 * @param target
	 *            Target sequence in amplicon
	 * @param makeMutant
	 *            Build a mutant probe
	 */
	public SnpProbeDesigner(String copySequence, Snp SNP, SequenceData Amplicon,
			ProbeParameters probeParameters, ReactionConditions reactionConditions,
			SearchOptions runSettings, String target, boolean makeMutant) {
		super(copySequence, SNP, Amplicon, probeParameters, reactionConditions,
				runSettings, new DefaultEnergyModel());
		probeParameters4 = probeParameters;
		this.target = target;
		minLength2 = this.target.length();
		tmLow = 4; // override inherited rating limits
		tmHigh = 4;
		mutant = makeMutant;
	}
	/**
	 * Places the target oligo within the given range of the sequence and
	 * scores it.
	 * 
	 * @param left
	 *            Left position of amplicon
	 * @param right
	 *            Right position of amplicon
	 * @return errorCode Error code
	 */
	@Override
	public int redesignRange(int left, int right) {
		// Range checks: left must be below runSettings.d() and right must exceed left. Otherwise
		// only the annotation is set and the current state is returned.
		if (runSettings.d() <= left || right <= left) {
			setAnnotation(ProbeBundle.getValue("SMALL_AMPLICON")); // amplicon too small
		} else {
			minEndLength = 2;
			if (isFlagged()){
				minEndLength = 4;
			}			
			// left and right are 1-based and inclusive. For example, left=10, right=50 gives
			// substring(9, 50), which is 41 bases, and sequenceOffset=9 maps window index 0 back
			// to position 10.
			sequenceOffset = left - 1;
			leftMargin = left;
			extraLength = right;
			sequenceText = sequence.substring(left - 1, right);
			
			// In mutant mode the SNP base replaces the base at its 1-based position in the whole
			// sequence before the window is cut. All later scoring then uses the SNP allele.
			if(mutant){				
				int pos = snp.getSNPLocation();
				String mut = snp.getBase();
				StringBuffer buff = new StringBuffer(sequence);
				buff.replace(pos-1, pos, mut);
				sequenceText = buff.toString().substring(left - 1, right);
			}
			
			sequenceLength = sequenceText.length();
			// Returns before any arrays are built when the target is found in neither orientation.
			// The state is then 1.
			if (findTargetIndex() == 1) {
				return state;
			}
			// Order matters: arrays are initialised first, then the sequence is encoded, and each
			// later table is built from the ones before it.
			prepare();
			encodeSequence();
			computeCumulativeEnergies(); 
			computePairs();
			findAmbiguousPositions();
			computeCrossPairs();
			collectSenseCandidates();
			collectAntisenseCandidates();
			isReady();
		}
		return state;
	}
	/**
	 * Finds the occurrence of the target oligo nearest the centre of the
	 * sequence. If only its reverse complement is found, sets reverse to true.
	 * 
	 * @return state State variable
	 */
	protected int findTargetIndex() {
		String raw = target.toUpperCase();
		//find position
		foundIndex = sequenceText.indexOf(raw);
		if(foundIndex <=-1){
			foundIndex = sequenceText.indexOf(GeneralUtility.reverseComplement(raw));
			if(foundIndex < 0){
				state = 1;
				return state;
			}else{					
				// Among all matches the one nearest the window centre wins. Because the comparison
				// is strict, the earliest match is kept on ties.
				int center = sequenceText.length()/2;
				int fIndex = foundIndex;
				int dist = Math.abs(center - fIndex);

				while(fIndex != -1){
					fIndex = sequenceText.indexOf(GeneralUtility.reverseComplement(raw), fIndex+1);
					int dist2 = Math.abs(center - fIndex);
					if(dist2 < dist){
						dist = dist2;
						foundIndex = fIndex;
					}
				}
				// From here on the target field holds the reverse complement, and snpMode 1
				// selects the reverse strand when probes are collected.
				reverse = true;
				start = foundIndex;
				this.snpMode = 1;
				this.target = GeneralUtility.reverseComplement(target);
				return state;
			}
		}else{
			int center = sequenceText.length()/2;
			int fIndex = foundIndex;
			int dist = Math.abs(center - fIndex);
			while(fIndex != -1){
				fIndex = sequenceText.indexOf(raw, fIndex+1);
				int dist2 = Math.abs(center - fIndex);
				if(dist2 < dist){
					dist = dist2;
					foundIndex = fIndex;
				}
			}
			this.snpMode = 0;
			start = foundIndex;
			// Offset 0 means the probe length is exactly the target length.
			offset = 0;
			return state;
		}
	}
	/**
	 * Computes the rating of an oligo and stores its melting temperature.
	 * 
	 * @param start
	 *            Start position of the oligo within the sequence
	 * @param offset
	 *            Length of the oligo, in offset from minimum length
	 * @return overallRating, calculated from the run length, the Tm and the
	 *         two cross energies
	 */
	@Override
	protected float computeDeltaG(int start, int offset) {
		// Unlike estimateTm, this stores start and offset in the fields, so later calls use this
		// position.
		this.start = start;
		this.offset = offset;
		float overallRating = 99.9f;
		// 99.9 is returned when the oligo would run past either end of the window.
		if ((this.start + 0 < 0)
				|| (this.start + minLength2 + this.offset > sequenceLength)) {
			return overallRating;
		} else {
			float rating = 0;
			int pos = this.start;
			int len = minLength2 + this.offset;
			int currentLen = this.bestRunScores[pos][offset];
			// A run count from 1 up to the maximum run length is reduced by one before it is
			// scaled.
			if(currentLen >0 && currentLen <= probeParameters4.getMaxRunLen()){
				currentLen--;
			}
			rating = (currentLen) * (inverseMaxRunLen); // # of run scores
			float runRating = rating * rating;
			float hairpinrating = 0;
			float dimerrating = 0;
			float selfEnergyFGroup = 0;
			float selfEnergyBGroup = 0;
			selfEnergyFGroup = crossEnergy[this.start][this.offset]; // hairpin rating
			selfEnergyBGroup = crossEnergyAlt[this.start][this.offset]; // dimer rating
			float rating1 = inverseHairpinDG * selfEnergyFGroup;
			hairpinrating = rating1 * rating1;
			rating1 = inverseSelfDimerDG * selfEnergyBGroup;
			dimerrating = rating1 * rating1;
			tmMatrix[this.start][this.offset] = calculateTm(this.start, this
					.start + len - 1);
			rating1 = scoreLimitA
					* (tmMatrix[this.start][this.offset] - idealTm);
			rating1 = rating1 * rating1;
			// The rating is a sum of squared terms: run, Tm deviation from idealTm, hairpin and
			// dimer.
			overallRating = runRating + rating1 + hairpinrating + dimerrating;
			// check if the rating is on the high side
			if(overallRating >= tmLow){
				overallRating = tmLow -0.1f;
			}			
			return overallRating;
		}
	}
	/**
	 * Computes the rating of an oligo and stores its melting temperature,
	 * without changing the stored start position and offset.
	 * 
	 * @param start
	 *            Start position of the oligo within the sequence
	 * @param offset
	 *            Length of the oligo, in offset from minimum length
	 * @return overallRating, calculated from the run length, the Tm and the
	 *         two cross energies
	 */
	@Override
	protected float estimateTm(int start, int offset) {
		float overallRating = 99.9f;
		if ((start + 0 < 0) || (start + minLength2 + offset > sequenceLength)) {
			return overallRating;
		} else {
			float rating = 0;
			int pos = start;
			int len = minLength2 + offset;
			int currentLen = this.bestRunScores[pos][offset];
			if(currentLen >0 && currentLen <= probeParameters4.getMaxRunLen()){
				currentLen--;
			}
			rating = (currentLen) * (inverseMaxRunLen); // # of run scores
			float runRating = rating * rating;
			rating = 0;
			float hairpinrating = 0;
			float dimerrating = 0;
			float selfEnergyFGroup = 0;
			float selfEnergyBGroup = 0;
			float selfEnergyFGroup0 = 0;
			float selfEnergyBGroup0 = 0;
			float runScoreError = 0;
			float selectRating = 0;
			// The selfEnergy tables are indexed from searchStart, while the cross tables use
			// window positions.
			selfEnergyFGroup0 = selfEnergyB[start-searchStart][offset]; // competitor dimer rating
			selfEnergyBGroup0 = selfEnergyF[start-searchStart][offset]; // competitor hairpin rating
			selfEnergyFGroup = crossEnergy[start][offset]; // hairpin rating
			selfEnergyBGroup = crossEnergyAlt[start][offset]; // dimer rating
			float rating1 = inverseHairpinDG * (selfEnergyFGroup);
			hairpinrating = rating1 * rating1;
			rating1 = inverseSelfDimerDG * (selfEnergyBGroup);
			dimerrating = rating1 * rating1;
			tmMatrix[start][offset] = calculateTm(start, start + len - 1);
			rating1 = scoreLimitA * (tmMatrix[start][offset] - idealTm);
			rating1 = rating1 * rating1;
			overallRating = runRating + rating1 + hairpinrating + dimerrating;
			// check if the rating is on the high side
			if(overallRating >= tmHigh){
				overallRating = tmHigh-0.1f;
			}			
			return overallRating;
		}
	}
	/**
	 * Scores the target position and stores it as the only candidate in
	 * sortedStrands[0].
	 * 
	 * @return state State variable
	 */
	@Override
	protected int collectSenseCandidates() {
			// Only one candidate exists: the found target position at the current offset.
			float score = computeDeltaG(start, offset);
			scores[start][offset] = score;
			if (reverse) {
				this.snpMode = 1;
			}
			sortedStrands[0].add(new ScoredPosition(start, offset, score));
		return state;
	}
	/**
	 * Uses the sense candidates for the second strand as well.
	 * 
	 * @return state State variable
	 */
	@Override
	protected int collectAntisenseCandidates() {
		// Both strands share the same list object, so adding to one adds to both.
		sortedStrands[1] = sortedStrands[0];
		return state;
	}
	/**
	 * Get the first designed probe
	 * 
	 * @return the first probe of the current strand mode
	 */
	public Probe firstResult() {
		// Assumes at least one probe was collected for the current snpMode. get(0) throws on an
		// empty list.
		ArrayList proberes = collectProbes(snpMode);
		return (Probe) proberes.get(0);
	}
	/**
	 * Initialises the inherited search arrays.
	 */
	@Override
	protected void prepare() {
		super.initArrays();
	}
	/**
	 * Nothing to clear in this subclass
	 */
	public void clearState() {
	}
	/**
	 *
	 * @return 0 for a probe on the given strand, 1 for a reverse complemented
	 *         one
	 */
	@Override
	public int getStrand() {
		if (!reverse) {
			return 0;
		} else {
			return 1;
		}
	}
	/**
	 * @return the maximum score
	 */
	public float getMaxScore() {
		return maxScore;
	}
	/**
	 * Builds each designed probe together with a copy rescored against the
	 * sequence carrying the SNP base.
	 */
	@Override
	protected ArrayList buildMutantProbes() {
		ArrayList retVal = new ArrayList();
		int strand = getStrand();
		ArrayList probes = collectProbes(strand);
		Iterator it = probes.iterator();
		
		String mutation = snp.getBase();
		StringBuffer mutant = new StringBuffer(this.sequenceText);
		// The SNP position is converted to a 0-based window index. For example, snpPosition=30
		// with sequenceOffset=9 replaces index 20.
		mutant.replace(this.snpPosition - this.sequenceOffset - 1, (this.snpPosition - this.sequenceOffset), mutation);
		this.sequenceText = mutant.toString();
		// In mutant mode the window already carries the SNP base, so the copy is rebuilt from the
		// unmodified sequence. The rescoring is then against the other allele.
		if(this.mutant){
			this.sequenceText = sequence.substring(leftMargin-1, extraLength);
		}		
		// The tables are rebuilt for the changed text before any copy is rescored.
		encodeSequence();
		computeCumulativeEnergies();
		computePairs();
		findAmbiguousPositions();
		computeCrossPairs();
		String seq;
		while (it.hasNext()) {
			Probe pbResult = (Probe) it.next();
			if (strand == 0) {
				pbResult.k(2);
			} else {
				pbResult.k(4);
			}
			// match is the length offset. For example, a 22-base probe with minLength2=20 gives 2.
			int match = pbResult.r() - minLength2;
			int pos=0;
			if (this.getStrand() == 0) {
				pos = pbResult.p() - sequenceOffset - 1;
			} else {
				// On the reverse strand the reported position is moved back by the full probe
				// length. For example, p()=60, sequenceOffset=9 and length 22 gives index 29.
				pos = pbResult.p() - sequenceOffset - match - minLength2;
			}
			float score = scoreMutant(pos, match);
			if(score >=tmLow){
				score = tmLow-0.1f;
			}
			
			retVal.add(new Probe(pbResult));			
			Probe mut = new Probe(pbResult);	
			mut.f(score);
			float idt=0;
			try {
				// Identity is 100*(1-sqrt(score/maxScore)). For example, score 0.25 with maxScore
				// 4 gives 75.
				float raw = (float) (100f * (1f - Math.sqrt(score/this.maxScore)));
				// The format/parse round trip rounds values to one decimal place.
				idt = oneDecimalFormat.parse(oneDecimalFormat.format(raw)).floatValue();
				mut.g(idt);
				mut.a(GeneralUtility.identityLabel(idt));
				mut.i(this.bestRunScores[pos][match]);
				float tmpParam = oneDecimalFormat.parse(oneDecimalFormat.format(this.tmMatrix[pos][match])).floatValue();
				mut.h(tmpParam);
				tmpParam = oneDecimalFormat.parse(oneDecimalFormat.format(computeGcPercent(pos, match))).floatValue();
				mut.i(tmpParam);
				mut.e((byte)this.crossLengthAlt[pos][match]);
				tmpParam = oneDecimalFormat.parse(oneDecimalFormat.format(this.crossEnergyAlt[pos][match])).floatValue();
				mut.j(tmpParam);
				mut.c(this.crossLength[pos][match]);
				tmpParam = oneDecimalFormat.parse(oneDecimalFormat.format(this.crossEnergy[pos][match])).floatValue();
				mut.l(tmpParam);
			} catch (ParseException pe) {
				pe.printStackTrace();
			}
			if (strand == 0) {
				// The copy carries the bases as they now read in the rebuilt window.
				seq = this.sequenceText.substring(pos, pos + minLength2
						+ match);
				mut.f(seq);
				mut.k(3);
			}
			if (strand == 1) {
				seq = this.sequenceText.substring(pos, pos + minLength2
						+ match);
				seq = GeneralUtility.reverseComplement(seq);
				mut.f(seq);
				mut.k(5);
			}
			
			retVal.add(mut);			
			// Results come in original/copy pairs, so half the list size counts the designed
			// probes.
			int resultSize = retVal.size()/2;
			if(resultSize == this.maxResults) break;
		}
		if (retVal.isEmpty()) {
			// Only reached when no probes were collected.
			setAnnotation(formatNotFoundMessage("Mutant "+errorMessage));
		}
		return retVal;
	}
}
