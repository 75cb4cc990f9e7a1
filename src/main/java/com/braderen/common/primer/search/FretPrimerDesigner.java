/*
 * Scores a primer pair that is fixed in advance against a template sequence, then matches scored
 * primer pairs with FRET probe pairs. The constructor loads the template; initParameters either
 * walks imported DimerResult regions or takes two primer strings, and each case runs
 * designPrimers. designPrimers locates the primers, scores each one with scoreOligo (which stores
 * its PrimerStats in primerData), and then runs scorePair, which builds one PrimerPair in
 * candidates through buildResults. scoreOligo must run for both primers before scorePair, because
 * scorePair reads both primerData slots. pairForwardProbes and pairReverseProbes then filter
 * primer pairs against probe pairs by spacing, position, Tm and duplex energy, and fill
 * probedPairs, resultGroups and selectedSites.
 */
package com.braderen.common.primer.search;

import com.braderen.common.fret.AbstractRBundle;
import com.braderen.common.fret.FRETProbeBundle;
import com.braderen.common.fret.data.FRETOptPrimerParameters;
import com.braderen.common.fret.data.FRETProbeParameters;
import com.braderen.common.fret.data.FretProbePair;
import com.braderen.common.fret.data.FretProbeRecord;
import com.braderen.common.general.data.SearchOptions;
import com.braderen.common.general.data.SequenceData;
import com.braderen.common.general.utility.GeneralUtility;
import com.braderen.common.oligo.constraint.OligoScorer;
import com.braderen.common.oligo.data.AlignmentScore;
import com.braderen.common.oligo.data.DimerResult;
import com.braderen.common.oligo.data.ReactionConditions;
import com.braderen.common.primer.data.PrimerPair;
import com.braderen.common.primer.data.PrimerStats;
import com.braderen.common.snp.data.Snp;
import com.braderen.common.tempstruct.data.TemplateStruct;
import com.braderen.oligoproject.app.AppContext;

import java.text.ParseException;
import java.util.ArrayList;
import java.util.List;

public class FretPrimerDesigner extends FretPrimerSearch {
	
	/**
	 * Set from the located primer strings by setPrimerBounds or locatePrimerPair, and stored as
	 * the primer lengths in the recorded stats.
	 */
	protected int forwardLength = 0;
	protected int reverseLength = 0;
	/**
	 * Index 0 is the forward primer as it reads on the template. Index 1 is the reverse primer in
	 * its own orientation, so its reverse complement is what appears on the template.
	 */
	protected String[] primerSeqs;
	
	/**
	 * Slot 0 is filled by recordForwardPrimer and slot 1 by recordReversePrimer, and scorePair
	 * reads both.
	 */
	private PrimerStats[] primerData;
	/**
	 * Template slice from leftStart up to rightEnd (exclusive), so it includes both primer sites.
	 */
	private String ampliconSeq;		//pcrProduct.
	private String errorMessage2;
	/**
	 * Only the import branch of initParameters adds to this list, collecting each region's
	 * candidates. In the other branch it stays empty and the result is in candidates.
	 */
	private List designedPairs;
	/**
	 * In import mode, each entry is a DimerResult region. Otherwise entries 0 and 1 are the
	 * forward and reverse primer strings.
	 */
	private List importedOligos;
	
	AbstractRBundle probeBundle = new FRETProbeBundle();
	
	/**
	 * After super, loadSequence3 sets the sequence field from the template that templateStruct
	 * identifies, so later substring offsets refer to that normalized template.
	 */
	public FretPrimerDesigner(String sequence, Snp snp, SequenceData sequenceData,
			FRETOptPrimerParameters primerParams, FRETProbeParameters probeParams, 
			ReactionConditions reactionConditions, SearchOptions searchOptions, int designTaskType, 
			OligoScorer oligoScorer, TemplateStruct customTemplate, List importedOligos) {
		super(sequence, snp, sequenceData, primerParams, probeParams, reactionConditions, searchOptions, designTaskType, oligoScorer, customTemplate);
		this.importedOligos = importedOligos;
		this.primerData = new PrimerStats[2];
		loadSequence3();
	}
	
	public int designPrimers(DimerResult region) 
	{
		// Splits the progress range into alternate count + 3 steps. Example: a maximum of 100 with
		// 2 alternates gives a bin of 20 per update.
		binSize = progressBar.getMaxValue()/(probeParams.getAlternateOligoCount() + 3);		
		
		// Scoring runs only when preparation leaves state at 0. Both primers are scored before
		// scorePair because it combines their stored stats.
		if (prepareCandidate(region) == 0){
			prepare();
			scoreOligo(primerSeqs[0]);
			scoreOligo(primerSeqs[1]);
			scorePair();
		}
		
		return state;		
	}
	
	/**
	 * Resets designedPairs and primerSeqs, so earlier runs leave no results here.
	 */
	public int initParameters() 
	{
		designedPairs = new ArrayList();
		primerSeqs = new String[2];
		if (primerParams.isImportPrimers()) {
			for (int i = 0; i < importedOligos.size(); i++) {
				DimerResult r = (DimerResult)importedOligos.get(i);
				
				// Region starts are absolute coordinates; subtracting sequenceOffset makes them
				// indexes into sequence.
				int offset1 = r.startA - sequenceOffset;
				int offset2 = r.startB - sequenceOffset;
				
				// endA and endB are added to the start index, so they act as primer lengths.
				// Example: startA 150, sequenceOffset 100, endA 20 gives substring(50, 70).
				int toffset1 = offset1 + r.endA;
				int toffset2 = offset2 + r.endB;
				
				primerSeqs[0] = sequence.substring(offset1, toffset1);
				// The reverse site is read off the template strand, so it is reverse-complemented
				// to give the primer itself.
				primerSeqs[1] = GeneralUtility.reverseComplement(
						sequence.substring(offset2, toffset2));
				
				// A fresh array per region keeps the previous region's stats out of this pair.
				primerData = new PrimerStats[2];
				designPrimers(r);
				// buildResults replaces candidates with a new list on every call, so its entries
				// are copied here before the next region replaces it.
				designedPairs.addAll(buildCandidates());
			}
		} else {
			// The empty DimerResult below is ignored, because prepareCandidate reads the region
			// only in import mode.
			primerSeqs[0] = (String)importedOligos.get(0);
			primerSeqs[1] = (String)importedOligos.get(1);
			designPrimers(new DimerResult());
		}
		
		return state;
	}
	
	public List loadSequence() 
	{
		return designedPairs;
	}
	
	protected int prepareCandidate(DimerResult primerPairRegion) 
	{
		searchLocation = primerParams.getSearchLocation();
		searchLocation = 2;
		mgOffset = 0.0f;
		
		if (!primerParams.isImportPrimers()) {
		
			// locatePrimerPair has already set state to -1 and the PAIR_NOT_FOUND message.
			if (locatePrimerPair() != 0)
				return -1;
					
			if (sequenceLength < minSpan) {				
				errorMessage2 = fretBundle.getValue("SMALL_AMP_LEN");
				state = -1;
				return -1;
			}
		} else {
			setPrimerBounds(primerPairRegion);
		}			
				
		// Caps maxSpan at the template length when the template is longer than minSpan.
		if (sequenceLength > minSpan && maxSpan > sequenceLength)
			maxSpan = sequenceLength;
		
		// The search windows collapse to the located primer sites. rightMax takes the inherited
		// rightOffset, which is not set here.
		rightWindowStart = rightEnd;
		leftMin = leftStart;
		leftMax = leftEnd;
		rightMin = rightEnd; 
		rightMax = rightOffset;
		
		return state;
	}
	
	private int setPrimerBounds(DimerResult region)
	{
		// Converts absolute region starts into indexes into sequence.
		int leftMost = region.startA - sequenceOffset;
		int rightMost = region.startB - sequenceOffset;
		int maxShift = 0;
		
		minLength = Math.min(primerSeqs[0].length(), primerSeqs[1].length());
		maxLength = Math.max(primerSeqs[0].length(), primerSeqs[1].length());
		
		forwardLength = primerSeqs[0].length();
		reverseLength = primerSeqs[1].length();
		
		seqStart = maxShift + 0;
		sequenceText = sequence;
		leftStart = leftMost;
		// The amplicon is [leftStart, rightEnd). Example: leftMost 50 with a 20-base forward
		// primer gives leftEnd 70, and rightMost 200 with a 22-base reverse primer gives rightEnd
		// 222 and an amplicon of 172 bases.
		leftEnd = leftMost + forwardLength;
		rightEnd = rightMost + reverseLength;
		sequenceLength = sequenceText.length();
		// Exactly one sense and one antisense candidate exist, because both primers are fixed.
		senseCount = 1;
		antisenseCount = 1;
		
		ampliconSeq = sequenceText.substring(leftStart, rightEnd);
		// Setting maxSpan, minSpan and baseSpan to the amplicon length fixes the product size to
		// this one pair.
		maxSpan = ampliconSeq.length();
		minSpan = maxSpan;
		baseSpan = minSpan;
		
		return state;
	}

	private int locatePrimerPair() {
		int leftMost = -1;
		int rightMost = -1;
		int maxShift = 0;
		boolean isValid = false;
		String p1 = primerSeqs[0];
		// The reverse primer is searched on the template as its reverse complement.
		String p2 = GeneralUtility.reverseComplement(primerSeqs[1]);
			
		// indexOf gives an exact, case-sensitive match, and only the first occurrence of each
		// primer is used.
		leftMost = sequence.indexOf(p1);
		if (leftMost != -1) {
			// The reverse site is searched from leftMost + 1 onward, so it cannot start before the
			// forward site.
			rightMost = sequence.indexOf(p2, leftMost + 1);
			if (rightMost != -1)
				isValid = true;
		}
			
		// Fails when either primer is absent, or when the reverse site appears only before the
		// forward site.
		if (!isValid) {
			errorMessage2 = probeBundle.getValue("PAIR_NOT_FOUND");
			state = -1;
			return -1;
		}
		
		minLength = Math.min(primerSeqs[0].length(), primerSeqs[1].length());
		maxLength = Math.max(primerSeqs[0].length(), primerSeqs[1].length());
		
		forwardLength = primerSeqs[0].length();
		reverseLength = primerSeqs[1].length();
		
		seqStart = maxShift + 0;
		sequenceText = sequence;
		// The bounds and span values follow the same rules as in setPrimerBounds.
		leftStart = leftMost;
		leftEnd = leftMost + forwardLength;
		rightEnd = rightMost + reverseLength;
		sequenceLength = sequenceText.length();
		senseCount = 1;
		antisenseCount = 1;
		
		ampliconSeq = sequenceText.substring(leftStart, rightEnd);
		maxSpan = ampliconSeq.length();
		minSpan = maxSpan;
		baseSpan = minSpan;
		
		return state;
	}

	//Scores the pair: primer energies, Tm difference, degenerate bases, annealing temperature and cross dimers.
	protected int scorePair() 
	{
		retryCount = 0;
		int maxPenalty = 100;
		
		float degen_score = 0.0f;
		float tm_score = 0.0f;
		float meltingTemp = 0.0f;
		// Scales the Tm gap so that a gap equal to the maximum mismatch gives 0.999. Example: a
		// maximum of 5 and a gap of 5 add about 0.998 after squaring.
		float tmScaleFactor = 0.999f / primerParams.getMaxTmMismatch();
		
		float[] seqTaqPenalty = {0, 0};
		int hyb_len_norm = primerParams.getMaxAmpliconN();	//Normalizer.
		
		resultCode = 1;
		
		// When Tm is not optimized, both limits drop by 1 here. The per-primer percent values have
		// already used the old limits, because scoreOligo runs before this method.
		if (!optimizeTm) {
			senseLimit -= 1.0f;
			antisenseLimit -= 1.0f;
			totalCost += 1.0f;
		}

		totalCost += senseLimit + antisenseLimit;
				
		Math.min(totalCost, maxPenalty);
			
		// The pair score starts from the sum of the two primers' stored energies.
		float seqResult0 = primerData[0].getEnergy();
		float seqResult1 = primerData[1].getEnergy();
			
		seqResult0 += seqResult1;
		float tmDiff = tmScaleFactor*(primerData[0].getTm() - primerData[1].getTm());
		float pairScore = seqResult0 + tmDiff * tmDiff;
	
		// Counts only uppercase 'N'. Example: 2 N bases with a normalizer of 10 give 0.1998, which
		// squares to about 0.04.
		int nDeg = countDegenerateBases(ampliconSeq);
		if (nDeg <= 0)
			degen_score = 0.0f;
		else {
			float degen_norm = 0.999f*nDeg / hyb_len_norm;
			degen_score = degen_norm * degen_norm;
		}
		pairScore += degen_score;
		
		meltingTemp = basicMeltingTemp(ampliconSeq);
 		// Annealing temperature comes from the lower primer Tm and the amplicon Tm. It adds a
 		// squared weighted deviation from idealTa only when Tm is not optimized.
 		float pairTa = computeClampScore(Math.min(primerData[0].getTm(), primerData[1].getTm()), meltingTemp);
 		if (optimizeTm)	
 			tm_score = 0.0f;
 		else {
 			tm_score = weightB*(pairTa - idealTa);
 			tm_score *= tm_score;
 		}
 		pairScore += tm_score;
 		
 		//-- 3-T
 		StringBuffer primer1 = new StringBuffer(primerSeqs[1]);
 		StringBuffer primer2 = new StringBuffer(primerSeqs[0]);
 		AlignmentScore dimer3 = scanCrossDimer(primer1, primer2);
 		
 		tm_score = tmFactor * dimer3.tm;
 		pairScore += tm_score*tm_score;
 		
 		//-- 3-deltaG
 		tm_score = saltFactor * dimer3.energy;
 		pairScore += tm_score*tm_score;
 		
		// Arguments bind by position: pairTa fills the pairDgClamp parameter, and the amplicon
		// melting temperature fills the pairTa parameter.
		buildResults(pairScore, pairTa, meltingTemp, dimer3, nDeg);
		
		return resultCode;
	}
	
	protected float scoreOligo(String primerOligo) 
	{
		// bestEnergy is zeroed before the scans and added into the score at the end.
		bestEnergy = 0.0f;
		StringBuffer oligo = new StringBuffer(primerOligo);
		float score = 0.0f;
		float ampliconTm = 0.0f;
		float maxTm_score = 99.9f;
		
		try{
			// Amplicon Tm is needed only for the annealing-temperature branch below.
			if (!optimizeTm)
				ampliconTm = basicMeltingTemp(ampliconSeq);
			
			int runlen = longestRepeat(oligo);
			// A run no longer than the limit is reduced by 1 before weighting, while a longer run
			// keeps its full length. Example: a limit of 4 and a run of 4 give (runWeight*3)
			// squared.
			if (runlen > 0 && runlen <= primerParams.getMaxRunLen())
				runlen -= 1;
			float runScore = runWeight * runlen;
			runScore *= runScore;
			
			//clamping
			float clampScore = primerParams.getMinGCClamp();
			int gcClamp = countTerminalGC(oligo.toString());
			if (clampScore > 0) {
				// Squared fraction of the missing GC clamp. Example: a minimum of 2 with 1
				// terminal G/C gives 0.5, which squares to 0.25. Meeting the minimum or having a
				// minimum of 0 or less gives 0.
				clampScore = (clampScore - gcClamp)/clampScore;
				if (clampScore < 0.0f)
					clampScore = 0.0f;
				clampScore *= clampScore;
			}
			else
				clampScore = 0.0f;
			
			AlignmentScore hairpin = scanHairpin(oligo);
			// Each structure measure is weighted and squared. Hairpin energy uses dimerWeight and
			// self-dimer energy uses ambigWeight.
			float hairpinTmScore = hairpinWeight * hairpin.tm;
			hairpinTmScore *= hairpinTmScore;
			
			float hairpinEnergyScore = dimerWeight * hairpin.energy;
			hairpinEnergyScore *= hairpinEnergyScore;
			
			AlignmentScore selfDimer = scanSelfDimer(oligo);
			float selfDimerTmScore = selfDimerWeight * selfDimer.tm;
			selfDimerTmScore *= selfDimerTmScore;
			
			float selfDimerEnergyScore = ambigWeight * selfDimer.energy;
			selfDimerEnergyScore *= selfDimerEnergyScore;
			
			float meltingTemp = dnaMeltingTemp(oligo.toString());

			float tmScore;
 			// Only one Tm term is active. Optimizing gives the squared deviation from idealTm.
 			// Otherwise the primer's annealing temperature is stored in lastTa and half its
 			// weighted deviation from idealTa is squared.
 			if (optimizeTm) {
 				this.tmDeltaPenalty = 0.0f;
 				tmScore = weightA*(meltingTemp - idealTm);
 				tmScore *= tmScore;
 			} else {
 				tmScore = 0.0f;
 				lastTa = computeClampScore(meltingTemp, ampliconTm);
 				this.tmDeltaPenalty = weightB*(lastTa - idealTa)/2;
 								
 				this.tmDeltaPenalty *= this.tmDeltaPenalty;
 			}
 			
 			float len = primerParams.get3EndDGlimit();
 			//Stability of the last five 3' bases.
 			float endStats = dnaFreeEnergy(oligo.substring(oligo.length() - 5));
 			// Penalty 1 when the 3' energy exceeds the limit in magnitude, and 0 down to -4.
 			// Between them it rises as 1 - ((|dG| - L)/(L - 4))^2. Example: L = 9 and dG = -6.5
 			// give 1 - 0.25 = 0.75.
 			if (Math.abs(endStats) > len)
 				len = 1.0f;
 			else {
 				len = 4.0f + endStats;
 				len = (len >= 0.0f) ? 0 : (1.0f - (float)Math.pow((Math.abs(endStats) - primerParams.get3EndDGlimit())/(primerParams.get3EndDGlimit() - 4.0f), 2));
 			}
 			
 			score = bestEnergy + runScore + clampScore + hairpinTmScore + hairpinEnergyScore + selfDimerTmScore + selfDimerEnergyScore + tmScore + this.tmDeltaPenalty + len + 0.0f;

 			// The text is matched against primerSeqs[0] to decide which primerData slot receives
 			// the stats.
 			if (primerOligo.equals(primerSeqs[0]))
 				recordForwardPrimer(score, meltingTemp, hairpin, selfDimer, endStats, gcClamp);
 			else
 				recordReversePrimer(score, meltingTemp, hairpin, selfDimer, endStats, gcClamp);
 				
 			return score;
		} catch (Exception e) {
			e.printStackTrace();
		}
		
		// Returned only after an exception, in which case no stats were recorded for this primer.
		return 100.0f;
	}
	
	protected void recordForwardPrimer(float primer_score, float meltingTemp, AlignmentScore stats1, AlignmentScore stats2, float endStable, int gcClamp) 
	{
		String primer = primerSeqs[0];
		PrimerStats primerPairResult = new PrimerStats();
		float gibbs = 0.0f;
		
		try{
			// Stored as a 1-based start position.
			primerPairResult.setPosition(leftStart + 1);
			primerPairResult.setBases(primerSeqs[0]);
			primerPairResult.setLength(forwardLength);
			primerPairResult.setRunLength(longestRepeat(new StringBuffer(primer)));
	
			float tmp = meltingTemp;
			// Each value is rounded by formatting and parsing it back through decimalFormat.
			primerPairResult.setTm(decimalFormat.parse(decimalFormat.format(tmp)).floatValue());
			tmp = gcPercent(primer);
			primerPairResult.setGcPercent(decimalFormat.parse(decimalFormat.format(tmp)).floatValue());
			primerPairResult.setRating(primer_score);
			// Example: a score of 0.25 against a limit of 4 gives 100 * (1 - 0.25) = 75. A score
			// above the limit gives a negative value.
			tmp = (float)(100.0 * (1.0 - Math.sqrt(primer_score / senseLimit)));
			primerPairResult.setPercentMatch(decimalFormat.parse(decimalFormat.format(tmp)).floatValue());
			// stats2 is the self-dimer scan from scoreOligo and fills the dimer, end, cross and
			// degenerate fields. stats1 is the hairpin scan and fills the hairpin and self-dimer
			// fields.
			primerPairResult.setDimerEnergy(decimalFormat.parse(decimalFormat.format(stats2.tm)).floatValue());
			primerPairResult.setEndCount(stats2.pairCount);
			primerPairResult.setCrossEnergy(decimalFormat.parse(decimalFormat.format(stats2.energy)).floatValue());
			primerPairResult.setDegenerateCount(stats2.degenerateCount);
			primerPairResult.setHairpinEnergy(decimalFormat.parse(decimalFormat.format(stats1.tm)).floatValue());
			primerPairResult.setHairpinCount(stats1.pairCount);
			primerPairResult.setSelfDimerEnergy(decimalFormat.parse(decimalFormat.format(stats1.energy)).floatValue());
			primerPairResult.setHairpinLength(stats1.degenerateCount);
			primerPairResult.setGcClamp(gcClamp);
			primerPairResult.setEndDg3(decimalFormat.parse(decimalFormat.format(endStable)).floatValue());
		} catch(Exception e){
			e.printStackTrace();
		}
		
		// Stored even when an exception stopped the filling partway, leaving later fields at their
		// defaults.
		primerData[0] = primerPairResult;
	}
	
	protected void recordReversePrimer(float primer_score, float meltingTemp, AlignmentScore stats1, AlignmentScore stats2, float endStable, int gcClamp) 
	{
		float gibbs = 0.0f;
		PrimerStats primerPairResult = new PrimerStats();
		String primer = primerSeqs[1];
		
		try{
			// rightEnd is the exclusive 0-based end, which equals the 1-based position of the
			// reverse site's last base. Example: rightEnd 222 marks base 222.
			primerPairResult.setPosition(rightEnd);
			primerPairResult.setLength(reverseLength);
			primerPairResult.setBases(primer);
			primerPairResult.setRunLength(longestRepeat(new StringBuffer(primer)));
			float tmp = meltingTemp;
			primerPairResult.setTm(decimalFormat.parse(decimalFormat.format(tmp)).floatValue());
			tmp = gcPercent(primer);
			primerPairResult.setGcPercent(decimalFormat.parse(decimalFormat.format(tmp)).floatValue());
			primerPairResult.setRating(primer_score);
			// Same percent formula as the forward primer, measured against antisenseLimit.
			tmp = (float)(100.0 * (1.0 - Math.sqrt(primer_score / antisenseLimit)));
			primerPairResult.setPercentMatch(decimalFormat.parse(decimalFormat.format(tmp)).floatValue());
			primerPairResult.setDimerEnergy(decimalFormat.parse(decimalFormat.format(stats2.tm)).floatValue());
			primerPairResult.setEndCount(stats2.pairCount);
			primerPairResult.setCrossEnergy(decimalFormat.parse(decimalFormat.format(stats2.energy)).floatValue());
			primerPairResult.setDegenerateCount(stats2.degenerateCount);
			primerPairResult.setHairpinEnergy(decimalFormat.parse(decimalFormat.format(stats1.tm)).floatValue());
			primerPairResult.setHairpinCount(stats1.pairCount);
			primerPairResult.setSelfDimerEnergy(decimalFormat.parse(decimalFormat.format(stats1.energy)).floatValue());
			primerPairResult.setHairpinLength(stats1.degenerateCount);
			primerPairResult.setGcClamp(gcClamp);
			primerPairResult.setEndDg3(decimalFormat.parse(decimalFormat.format(endStable)).floatValue());
		} catch(Exception e){
			e.printStackTrace();
		}

		// Stored even when the filling stopped early.
		primerData[1] = primerPairResult;
	}

	public int countTerminalGC(String oligo) 
	{
		int length = oligo.length();
		int nClamp = 3;	//Default check termin GC length
		int count = 0;
		
		char base;
		// Counts consecutive uppercase C or G bases from the 3' end, at most 3, and stops at the
		// first other base. Example: "ATGCG" gives 3 and "ATGCA" gives 0.
		for (int i = (length - 1); i > (length - 1 - nClamp); i--) {
			base = oligo.charAt(i);
			if (base == 'C' || base == 'G')
				count++;
			else
				break;
		}
		
		return count;
	}
	
	/**
	 * Counts uppercase 'N' characters only.
	 */
	public int countDegenerateBases(String templateSeq) 
	{
		int seqLength = templateSeq.length();
		int retVal = 0;
		for(int i=0; i < seqLength; i++)		
			if (templateSeq.charAt(i) == 'N')
				retVal++;
				
		return retVal;
	}
	
	//For each probe pair, collects the primer pairs that fit around it.
	public List pairForwardProbes(List primerPairs, List candidateProbePairs, List sortedProbeList) 
	{
		PrimerPair pprimer;
		List currentPairProbeIndicies;
		List selectedProbeIndicies;
		// Collects each probe used by an accepted pair once.
		List loadedProducts = new ArrayList();
		int currentPairIndex = 0, maxPairs, maxCandidates;
		FretProbePair pobj;
		FretProbeRecord fprobe, bprobe, ptemp;
		PrimerStats sprimer, aprimer;
		int start1, start2, senseEnd, antisenseBound;
		
		probedPairs = new ArrayList();
		List candidatePair;
		resultGroups = new ArrayList();

		// Up to alternate count + 1 probe pairs are kept.
		maxCandidates = probeParams.getAlternateOligoCount();
		
		try {	
			for (int i = 0; i < candidateProbePairs.size(); i++) {
				
				//Stop once enough probe pairs are selected.
				if (selectedSites.size() >= (maxCandidates + 1)) {
					break;
				}
				
				pobj = (FretProbePair)candidateProbePairs.get(i);
				selectedProbeIndicies = new ArrayList();
				
				currentPairProbeIndicies = pobj.getProbeIds();
				// ID 1 becomes fprobe and ID 0 becomes bprobe, and they swap when fprobe is not on
				// strand 1. An ID with no matching probe gives null, and the outer catch then ends
				// the whole loop.
				fprobe = findProbeById(sortedProbeList, (Integer)currentPairProbeIndicies.get(1));
				bprobe = findProbeById(sortedProbeList, (Integer)currentPairProbeIndicies.get(0));
				if (fprobe.getStrand() != 1) {
					ptemp = fprobe;
					fprobe = bprobe;
					bprobe = ptemp;
				}

				maxPairs = primerPairs.size();		
				for(int m = 0; m < maxPairs; m++){
					
					// Works on a copy, so setting the score and pair number leaves the input
					// list's pairs unchanged.
					pprimer = new PrimerPair((PrimerPair)primerPairs.get(m));			
					sprimer = pprimer.getSensePrimer();	//select sense, antisense primer.
					aprimer = pprimer.getAntisensePrimer();
		
					//Check if probes don't overlap with primers.
					start1 = fprobe.getPosition() - 1;
					start2 = bprobe.getPosition() + bprobe.getLength() - 1;
					senseEnd = sprimer.getPosition() + sprimer.getLength() - 1;
					antisenseBound = aprimer.getPosition() - aprimer.getLength();
					// Orientation 0 needs a gap of more than 10 bases after the sense primer and
					// more than 1 before the antisense bound. Example: senseEnd 119 with the probe
					// at 131 (start1 130) passes, while 130 fails.
					if (pobj.getOrientation() == 0) {
						if (senseEnd + 10 >= start1 || start2 + 1 >= antisenseBound) {
							spacingRejects++;
							continue;
						}	
					} else {
						// The other orientation measures from bprobe to fprobe, with the 1-base
						// and 10-base gaps on the opposite sides.
						start1 = bprobe.getPosition() - bprobe.getLength() - 1;
						start2 = fprobe.getPosition() - 1;
						if (senseEnd + 1 >= start1 || start2 + 10 >= antisenseBound) {
							spacingRejects++;
							continue;
						}
					}
					
					float tmp, score = computePositionPenalty(fprobe, bprobe, pprimer);
							
					// A position penalty of 1 or more, including the 99.9 for a probe on the wrong
					// side of the amplicon centre, counts as a spacing reject.
					if (score < 1.0f) {						
						try{
							pprimer.setScore(pprimer.getRating() + score);
							// The product Tm field holds 100 * (1 - sqrt(rating / totalCost)),
							// which is then passed through identityLabel.
							tmp = (float)(100.0 * (1.0 - Math.sqrt(pprimer.getRating() / totalCost)));
							pprimer.setProductTm(decimalFormat.parse(decimalFormat.format(tmp)).floatValue());
							pprimer.setProductTm(GeneralUtility.identityLabel(pprimer.getProductTm()));
						} catch(Exception e){
							e.printStackTrace();
						}
						
						if (isTmInRange(fprobe, bprobe, pprimer)) {	
							if (isWithinMismatchLimit(pprimer, fprobe, bprobe)) { 
								// The number equals the index this pair will have in probedPairs
								// once the loop below adds the group.
								pprimer.setPairNumber(probedPairs.size() + selectedProbeIndicies.size());  
								selectedProbeIndicies.add(pprimer);
							} else 
								dimerRejects2++;
						} else
							tmRejects++;
					} else 
						spacingRejects++;
				}
				// Only probe pairs with at least one fitting primer pair are kept. Each group
				// lists its pair numbers, and its first member becomes the primary position.
				if (selectedProbeIndicies.size() > 0) {		
					candidatePair = new ArrayList();
												
					for (int j = 0; j < selectedProbeIndicies.size(); j++) {
						pprimer = (PrimerPair)selectedProbeIndicies.get(j);
						//Add primer pair number to probe.
						candidatePair.add(new Integer(pprimer.getPairNumber()));
						probedPairs.add(pprimer);
					}
																		
					pobj.setIndex(currentPairIndex);
					pobj.setMembers(candidatePair);
					resultGroups.add(candidatePair);
					
					//Set Primary Position
					pobj.setPrimaryPosition(Integer.parseInt(candidatePair.get(0).toString()));
					selectedSites.add(pobj);
					
					if (!loadedProducts.contains(bprobe))
						loadedProducts.add(bprobe);
					if (!loadedProducts.contains(fprobe))
						loadedProducts.add(fprobe);
											
					// Progress advances once per accepted probe pair.
					progressBar.updateCurrentValue(binSize);
					currentPairIndex++;
				}
			}
					
			if (selectedSites.size() != 0) {
				// The first site in selectedSites is ranked best.
				pobj = (FretProbePair)(selectedSites.get(0));
				pobj.setRank(1);		//Set Best Pair rank.
			}
			
		} catch (Exception e) {
			e.printStackTrace();
		}
		return loadedProducts;
	}
	
	//For each primer pair, collects the probe pairs that fit inside it.
	public List pairReverseProbes(List primerPairs, List candidateProbePairs, List sortedProbeList) 
	{	
		PrimerPair pprimer;
		List currentPairProbeIndicies;
		List selectedProbeIndicies;
		List loadedProducts = new ArrayList();
		int maxCandidates;
		FretProbePair pobj;
		FretProbeRecord fprobe, bprobe, ptemp;
		PrimerStats sprimer, aprimer;
		int start1, start2, senseEnd, antisenseBound;
		
		probedPairs = new ArrayList();
		resultGroups = new ArrayList();

		int currentPairIndex = 0;
		// Up to alternate count + 1 probe pairs are accepted for each primer pair.
		maxCandidates = probeParams.getAlternateOligoCount();
		
		try{	
			for(int i = 0; i < primerPairs.size(); i++){
				
				currentPairIndex = 0;
				
				selectedProbeIndicies = new ArrayList();
				
				// Runs over probe pairs for the current primer pair and stops once the cap is
				// reached.
				for (int k = 0; k < candidateProbePairs.size() && selectedProbeIndicies.size() < (maxCandidates + 1); k++) {
										
					pobj = (FretProbePair)candidateProbePairs.get(k);
					currentPairProbeIndicies = pobj.getProbeIds();
					fprobe = findProbeById(sortedProbeList, (Integer)currentPairProbeIndicies.get(1));
					bprobe = findProbeById(sortedProbeList, (Integer)currentPairProbeIndicies.get(0));
					if (fprobe.getStrand() != 1) {
						ptemp = fprobe;
						fprobe = bprobe;
						bprobe = ptemp;
					}
						
					pprimer = new PrimerPair((PrimerPair)primerPairs.get(i));			
					sprimer = pprimer.getSensePrimer();	//select sense, antisense primer.
					aprimer = pprimer.getAntisensePrimer();

					//Check if probes don't overlap with primers.
					start1 = fprobe.getPosition() - 1;
					start2 = bprobe.getPosition() + bprobe.getLength() - 1;
					senseEnd = sprimer.getPosition() + sprimer.getLength() - 1;
					// Unlike pairForwardProbes, the bound here is the antisense position minus 1,
					// and the other orientation keeps start1 and start2 unchanged.
					antisenseBound = aprimer.getPosition() - 1;
					if(pobj.getOrientation() == 0){
						if(senseEnd + 10 >= start1 || start2 + 1 >= antisenseBound){
							spacingRejects++;
							continue;
						}	
					}
					else if(senseEnd + 1 >= start1 || start2 + 10 >= antisenseBound){
						spacingRejects++;
						continue;
					}
					
					float tmp, score = computePositionPenalty(fprobe, bprobe, pprimer);
						
					if (score < 1.0f) {						
						try{
							pprimer.setScore(pprimer.getRating() + score);
							tmp = (float)(100.0 * (1.0 - Math.sqrt(pprimer.getRating() / totalCost)));
							pprimer.setProductTm(decimalFormat.parse(decimalFormat.format(tmp)).floatValue());
							pprimer.setProductTm(GeneralUtility.identityLabel(pprimer.getProductTm()));
						} catch(Exception e){
							e.printStackTrace();
						}
						
						if (isTmInRange(fprobe, bprobe, pprimer)) {	
							if (isWithinMismatchLimit(pprimer, fprobe, bprobe)) { 
								// The pair number is the index in probedPairs, since the pair is
								// appended right after.
								pprimer.setPairNumber(probedPairs.size());  
								
								probedPairs.add(pprimer);
								
								// A probe pair seen for the first time gets the next site index
								// and an empty member list. Later primer pairs add their numbers
								// to that same list.
								if (!selectedSites.contains(pobj)) {
									pobj.setIndex(selectedSites.size());
									pobj.setMembers(new ArrayList());
								}
								pobj.getMembers().add(new Integer(pprimer.getPairNumber()));
								pobj.setPrimaryPosition(Integer.parseInt(pobj.getMembers().get(0).toString()));
								// Here resultGroups holds single pair numbers rather than lists.
								resultGroups.add(new Integer(pprimer.getPairNumber()));
								
								selectedProbeIndicies.add(pobj);
								if (!selectedSites.contains(pobj))
									selectedSites.add(pobj);
								
								if (!loadedProducts.contains(bprobe))
									loadedProducts.add(bprobe);
								if (!loadedProducts.contains(fprobe))
									loadedProducts.add(fprobe);
							} else 
								dimerRejects2++;
						} else
							tmRejects++;
					} else 
						spacingRejects++;
				}
									
				// Progress advances once per primer pair.
				progressBar.updateCurrentValue(binSize);
			}
	
			if (selectedSites.size() != 0) {
				pobj = (FretProbePair)(selectedSites.get(0));
				pobj.setRank(1);		//Set Best Pair rank.
			}
			
			return loadedProducts;
		} catch (Exception e) {
			e.printStackTrace();
		}
		
		return loadedProducts;
	}
	
	@Override
	public List getProbedPairs() {return probedPairs;}
	
	public List buildCandidates() {return candidates;}
	
	public String getErrorMessage() {return errorMessage2;}
	
	//Builds the result list holding the single scored primer pair.
	public List buildResults(float pairQuality, float pairDgClamp, float pairTa, AlignmentScore stats, int degenBases) {
		
		PrimerPair primePair;
		float count = 0;
		float tmp;
		int pairRank;
		
		int maxPrimers = 1;
		
		totalCost += 1.0f;
		candidates = new ArrayList(maxPrimers);
		pairRank = 0;
		
		for (int i = 0; i < maxPrimers; i++) {
			try {
				primePair = new PrimerPair(primerData[0], primerData[1]);
				
				primePair.setPairNumber(pairRank++);
				primePair.setProductLength(ampliconSeq.length());
				primePair.setScore(pairQuality);
				
				// Example: a quality of 0.5 with totalCost 8 gives sqrt(0.0625) = 0.25, so the
				// value is 75.
				tmp = (float)(100.0 * (1.0 - Math.sqrt(pairQuality / totalCost)));
				primePair.setProductTm(decimalFormat.parse(decimalFormat.format(tmp)).floatValue());
				primePair.setProductTm(GeneralUtility.identityLabel(primePair.getProductTm()));
				
				primePair.setDimerDg(decimalFormat.parse(decimalFormat.format(pairDgClamp)).floatValue());
				primePair.setProductTa(decimalFormat.parse(decimalFormat.format(pairTa)).floatValue());
				// The cross-dimer scan's Tm, energy, pair count and degenerate count fill the
				// hairpin, cross-dimer, ambiguous and CpG fields. The degenerate-base count fills
				// tmDiff.
				primePair.setHairpinDg(decimalFormat.parse(decimalFormat.format(stats.tm)).floatValue());
				primePair.setCrossDimerDg(decimalFormat.parse(decimalFormat.format(stats.energy)).floatValue());
				primePair.setAmbiguousBases(stats.pairCount);
				primePair.setCpgCount(stats.degenerateCount);
				
				primePair.setTmDiff((float)degenBases);
				
				candidates.add(primePair);
			} catch (ParseException e) {
				e.printStackTrace();
			}
		}
		
		return candidates;
	}

	//Penalty for the distance between the probe centre and the amplicon centre.
	private float computePositionPenalty(FretProbeRecord fprobe, FretProbeRecord bprobe, PrimerPair primerPair) {
		PrimerStats sensePrimer = primerPair.getSensePrimer();
		primerPair.getAntisensePrimer();
		// The amplicon centre is the sense start plus half the product length.
		int ampliconMid = sensePrimer.getPosition() + primerPair.getProductLength() / 2;
		int distance;
		
		// Direction 0 needs the fprobe centre at or after the amplicon centre. Otherwise the
		// bprobe centre, rounded up for odd lengths, must be at or before it. The wrong side gives
		// 99.9.
		if (fprobe.getDirection() == 0) {
			distance = fprobe.getPosition() + fprobe.getLength() / 2 - ampliconMid;
			if (distance < 0)
				return 99.9f;
		} else {
			int oddLength = bprobe.getLength() % 2;
			distance = ampliconMid - (bprobe.getPosition() + bprobe.getLength() / 2 + oddLength);
			if (distance < 0)
				return 99.9f;
		}
		
		// Example: an amplicon centre of 200, fprobe at 210 with length 20, and a weight of 0.04
		// give 0.8 squared, which is 0.64.
		float score = positionWeight * distance;
		return score * score;
	}
	
	FretProbeRecord findProbeById(List probes, Integer id) {
		// Linear scan that returns the first record with the ID, or null when none matches.
		for (int i = 0; i < probes.size(); i++) {
			FretProbeRecord probe = (FretProbeRecord)probes.get(i);
			if (id.intValue() == probe.getId())
				return probe;
		}
		return null;
	}
	
	//Both primer Tms must lie within the probe Tm range, shifted and widened by the FRET probe settings.
	private boolean isTmInRange(FretProbeRecord fprobe, FretProbeRecord bprobe, PrimerPair primerPairs) {
		float primer1Tm = primerPairs.getSensePrimer().getTm();
		float primer2Tm = primerPairs.getAntisensePrimer().getTm();
		float fp, bp;
		
		fp= fprobe.getTm();
		bp = bprobe.getTm();
		
		// fp becomes the lower probe Tm and bp the higher.
		if (fp > bp) {
			fp = bprobe.getTm();
			bp = fprobe.getTm();
		}
		
		// Example: probe Tms of 60 and 64 with an offset of 5 and a tolerance of 2 give the window
		// [53, 61]. Both primer Tms must fall inside it.
		fp= fp - probeParams.getAddFRETProbeTm() - probeParams.getAddFRETProbeTmTol();
		bp = bp - probeParams.getAddFRETProbeTm() + probeParams.getAddFRETProbeTmTol();
		
		return (primer1Tm >= fp && primer1Tm <= bp) &&
				(primer2Tm >= fp && primer2Tm <= bp);
	}
	
	//Primer-probe duplexes must not be more stable than the allowed limit.
	private boolean isWithinMismatchLimit(PrimerPair primerPairs, FretProbeRecord fprobe, FretProbeRecord bprobe) {
		boolean pairResult = false;
		PrimerStats sensePrimer = primerPairs.getSensePrimer();
		PrimerStats antisensePrimer = primerPairs.getAntisensePrimer();
		
		float primeFwdFwd = minDuplexEnergy(sensePrimer.getBases(), fprobe.getBases());
		float primeRevFwd = minDuplexEnergy(antisensePrimer.getBases(), fprobe.getBases());
		float primeFwdRev = minDuplexEnergy(sensePrimer.getBases(), bprobe.getBases());
		float primeRevRev = minDuplexEnergy(antisensePrimer.getBases(), bprobe.getBases());
		
		// All four primer-probe duplex energies must be at least maxDG. Example: with maxDG -6, -5
		// passes and -7 fails.
		if (primeFwdFwd >= maxDG && primeRevFwd >= maxDG &&
				primeFwdRev >= maxDG && primeRevRev >= maxDG)
			pairResult = true;
		
		return pairResult;
	}
	
	@Override
	protected void onInit() 
	{
	}
	
	private void loadSequence3() {
		try{
			// On any failure the stack trace is printed and sequence keeps whatever value it held
			// before.
			sequence = AppContext.itsSeqModule.getSequence(templateStruct.getSequenceId());
			sequence = GeneralUtility.normalizeSequence(sequence);
			rawSequenceLength = sequence.length();
		}catch(Exception e){
			e.printStackTrace();
		}		
	}	
}
