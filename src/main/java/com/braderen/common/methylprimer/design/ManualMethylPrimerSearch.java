/*
 * Scores a user-fixed primer pair, or a list of imported pairs, against the masked sequence and
 * packs the result into DimerResult records. initParameters drives the run: noop reads the search
 * location; getSearchLimit or computeImportedRange cuts the search window and sets the primer
 * length fields; the inherited tables are built; initialize and checkAntisensePrimers score the
 * forward and reverse primers; isReady calls findPairs. The methods share per-position tables such
 * as senseScores, antisenseScores and tmMatrix. These are indexed by start row within the window
 * and by length column, which is the primer length minus minPrimerLen. Most penalties are squared,
 * tolerance-scaled deviations, capped just under maxSenseScore, maxAntisenseScore or maxScore.
 */
package com.braderen.common.methylprimer.design;

import com.braderen.common.general.data.SearchOptions;
import com.braderen.common.general.data.SequenceData;
import com.braderen.common.general.utility.GeneralUtility;
import com.braderen.common.methylprimer.data.ManualMethylPrimerParams;
import com.braderen.common.methyltaqman.MethylTaqManBundle;
import com.braderen.common.oligo.data.DimerResult;
import com.braderen.common.oligo.data.OligoCandidate;
import com.braderen.common.oligo.data.ReactionConditions;
import com.braderen.common.oligo.data.ScoredPosition;
import com.braderen.common.primer.data.PrimerPair;
import com.braderen.common.primer.data.PrimerStats;
import com.braderen.common.primer.search.PrimerSearcher;
import com.braderen.common.snp.data.Snp;

import java.text.ParseException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/**
 * Performs the actual search for Manual Design applied to Methyl-TaqMan.
 */
public class ManualMethylPrimerSearch extends PrimerSearcher{
	/**
	 * Same object handed to the superclass, held with its manual-design type so its extra getters
	 * can be reached.
	 */
	protected ManualMethylPrimerParams params;
	/**
	 * Length column of the forward primer, its bases beyond minPrimerLen. computeDeltaG reads the
	 * forward length from this field, not from its column argument.
	 */
	protected int leftOffset = 0;
	/**
	 * Length column of the reverse primer. getSearchLimit also uses it to extend the window end.
	 */
	protected int rightOffset = 0;
	/**
	 * User primers: slot 0 is the forward primer as written in the sequence; slot 1 is the reverse
	 * primer, whose reverse complement is searched for.
	 */
	protected String[] primers3;
	/**
	 * DimerResult entries. startA and startB are read as absolute start positions, and endA and
	 * endB as primer lengths.
	 */
	private List importedOligos;
	/**
	 * Built by initialize and checkAntisensePrimers with one entry per import at the same list
	 * index, so pickImportedPairs can pair them by position.
	 */
	private List leftCandidates;
	private List rightCandidates;

	/**
	 * Single-pair mode: pairResults has one slot because findPairs scores only the pair located by
	 * getSearchLimit.
	 */
	public ManualMethylPrimerSearch(String repeatMaskedStr, String originalStr, Snp snp, SequenceData sequenceData, 
			ManualMethylPrimerParams params, ReactionConditions reaction, SearchOptions options) {
		super(repeatMaskedStr, snp, sequenceData, params, reaction, options);
		this.params = params;
		primers3 = this.params.getPrimers();
		pairResults = new DimerResult[1];
		// tempOffset is the number of alternates plus the best pair; combinePairs sizes its ranked
		// result list from it.
		tempOffset = this.params.getAlternateOligoCount() + 1;
		sourceSequence = originalStr;
		maxBasesFromEnd = this.params.getMaxBasesFromEnd();
		optimizeTm = this.params.getOptimizeTm();
		idealTa = this.params.getIdealTa();
		// Placeholder only: noop replaces it with the configured location at the start of
		// initParameters.
		searchLocation =  2;
		//Energies related to thermodynamics features.
		inverseTmTolerance = 0.999f / this.params.getTmTolerance();
		inverseTaTolerance = 0.999f / this.params.getTaTolrence();
		inverseCrossDimerInternalDG = 0.999f / this.params.getCrossDimerInternalDG();
		inverseCrossDimer3EndDG = 0.999f / this.params.getCrossDimer3EndDG();
		pairPenaltyWeight = 0;
		minProductLen = this.params.getMinProductLen();
		maxProductLen = this.params.getMaxProductLen();
		// Lets the two limits arrive in either order. For example, min 150 and max 80 become 80
		// and 150, and the midpoint is 115.
		if(minProductLen > maxProductLen){
			int temp = minProductLen;
			minProductLen = maxProductLen;
			maxProductLen = temp;
		}
		// Integer midpoint. computeDeltaG uses it as the template length for the base melting
		// temperature when Tm is not optimised.
		midProductLen = (minProductLen + maxProductLen) / 2;
		// Per-primer caps. Scores that reach them are pulled to 9.9 so they still pass the strict
		// below-cap test in the bucket fills.
		maxSenseScore = 10.0f;
		maxAntisenseScore = 10.0f;
	}

	/**
	 * Constructor for a list of imported primer pairs.
	 * @param params Manual Design parameters
	 * @param oligos imported primer pairs
	 */
	public ManualMethylPrimerSearch(String repeatMaskedStr, String originalStr, Snp snp, SequenceData sequenceData, 
			ManualMethylPrimerParams params, ReactionConditions reaction, SearchOptions options, List oligos) {
		// Import mode: pairResults gets one slot per imported pair, which pickImportedPairs fills
		// by index.
		super(repeatMaskedStr, snp, sequenceData, params, reaction, options);
		this.params = params;
		importedOligos = oligos;
		pairResults = new DimerResult[importedOligos.size()];
		tempOffset = this.params.getAlternateOligoCount() + 1;
		sourceSequence = originalStr;
		maxBasesFromEnd = this.params.getMaxBasesFromEnd();
		optimizeTm = this.params.getOptimizeTm();
		idealTa = this.params.getIdealTa();
		searchLocation =  2;
		//Energies related to thermodynamics features.
		inverseTmTolerance = 0.999f / this.params.getTmTolerance();
		inverseTaTolerance = 0.999f / this.params.getTaTolrence();
		inverseCrossDimerInternalDG = 0.999f / this.params.getCrossDimerInternalDG();
		inverseCrossDimer3EndDG = 0.999f / this.params.getCrossDimer3EndDG();
		pairPenaltyWeight = 0;
		minProductLen = this.params.getMinProductLen();
		maxProductLen = this.params.getMaxProductLen();
		if(minProductLen > maxProductLen){
			int temp = minProductLen;
			minProductLen = maxProductLen;
			maxProductLen = temp;
		}
		midProductLen = (minProductLen + maxProductLen) / 2;
		maxSenseScore = 10.0f;
		maxAntisenseScore = 10.0f;
	}

	/**
	 * Nothing extra to set up for manual design.
	 */
	@Override
	protected void onInit() {
	}
	
	/**
	 * Scores the forward primer(s) only at the fixed positions, not over a search range. Single
	 * mode adds one ScoredPosition to candidateSets[0]; import mode fills leftCandidates instead.
	 */
	@Override
	protected boolean initialize() {
		computeFivePrimeClamp();
		senseEvalCount = 0;
		if(params.isImportPrimers()){
			leftCandidates = new ArrayList();
			for (int i=0; i < importedOligos.size(); i++) {
				DimerResult importedOligo = (DimerResult) importedOligos.get(i);
				
				// Converts an import to table coordinates. For example, endA 22 with minPrimerLen
				// 20 is column 2, and startA 105 with sequenceOffset 100 is row 5.
				int index = importedOligo.endA - minPrimerLen;
				int my = importedOligo.startA - sequenceOffset;
				// Must be set before computeDeltaG, which derives the forward primer length from
				// leftOffset rather than from its column argument.
				leftOffset = index;
				leftMargin = my;
				// computeDeltaG already writes this cell itself and returns the same value.
				senseScores[my][index] = computeDeltaG(my, index);
				leftCandidates.add(new ScoredPosition(my, index, senseScores[my][index]));
			}
			// Import mode returns here, so candidateSets[0] stays untouched and the scores live
			// only in leftCandidates.
			return true;
		}
		// getSearchLimit leaves leftMargin at 0, so the forward primer is scored at the first base
		// of the window with its own length column.
		int index = leftOffset;
		int my = leftMargin;
        senseScores[my][index] = computeDeltaG(my, index);
        candidateSets[0].add(new ScoredPosition(my, index, senseScores[my][index]));
		
		return true;
	}
	
	@Override
	protected boolean checkAntisensePrimers() {
		computeThreePrimeClamp();
		if(params.isImportPrimers()){
			rightCandidates = new ArrayList();
			for(int i = 0; i < importedOligos.size(); i++){
				DimerResult importedOligo = (DimerResult) importedOligos.get(i);
				
				int index = importedOligo.endB - minPrimerLen;
				int my = importedOligo.startB - sequenceOffset;
				rightOffset = index;
				antisenseScores[my][index] = estimateTm(my, index);
				rightCandidates.add(new ScoredPosition(my, index, antisenseScores[my][index]));
			}
			
			return true;
		}
		int index = rightOffset;
		// searchStart is the located reverse primer's start inside the window, as set by
		// getSearchLimit.
		int my = searchStart;
		antisenseScores[my][index] = estimateTm(my, index);
		candidateSets[1].add(new ScoredPosition(my, index, antisenseScores[my][index]));
		
		return true;
	}
	
	/**
	 * Builds the forward primer's penalty at row my by summing squared terms: run length, GC
	 * clamp, hairpin, dimer, any-dimer, ambiguity dimer, Tm or annealing fit, 3' stability, end
	 * CpG position and middle CpG position. The primer length is minPrimerLen + leftOffset; the
	 * index argument only selects the table column. The sum is stored in senseScores, capped, and
	 * returned.
	 */
	@Override
	protected float computeDeltaG(int my, int index) {
		float baseTm = 0;
		// Placeholder value that stays in the cell until the final sum replaces it.
		senseScores[my][index] = 99.9f;
		// The base Tm is needed only for the annealing-temperature branch. For example, with
		// midProductLen 115, searchLength 90 and my 5, a template of min(115, 85) = 85 bases is
		// used.
		if (!optimizeTm) {
            if (searchLocation == 6)
                baseTm = computeBasicTm(my, searchLength - 1);
            else {
                int k = Math.min(midProductLen, searchLength - my);
                baseTm = basicMeltingTemp(searchSequence.substring(my, my + k));
            }
        }
		 
        int fwdPrimerLength = minPrimerLen + leftOffset;
        extraPenalty = 0.0f;
        int gc = gcStepCounts[my][index];
        int k = mismatchCounts[my][index];
        
        // A run within the allowed maximum is counted one shorter. For example, with maxRunLen 4,
        // a run of 4 contributes 3 * inverseMaxRunLen before squaring.
        int targetRun = bestRunScores[my][index];
        if (targetRun > 0 && targetRun <= params.getMaxRunLen()) {
        	targetRun--;
        }
        float runFitness = inverseMaxRunLen * targetRun;
        float scoreRun = runFitness * runFitness;
        
        float gcClampScore;
        float minGCClamp = params.getMinGCClamp();
        // Any GC run longer than 3 ending before the 3' base scores 1.1, above 1. Otherwise the
        // shortfall of the clamp count against minGCClamp is squared. For example, a minimum of 2
        // with 1 present gives 0.25, and meeting the minimum gives 0.
        if (minGCClamp > 0) {
        	if (longestGcRunBefore(my + fwdPrimerLength - 1) > 3)
        		gcClampScore = 1.1f;
        	else {
        		gcClampScore = (minGCClamp - gcClampFivePrime[my + fwdPrimerLength - 1]) / minGCClamp;
        		gcClampScore = (gcClampScore < 0) ? 0 : gcClampScore*gcClampScore;
        	}
        } else {
        	if (longestGcRunBefore(my + fwdPrimerLength - 1) > 3)
        		gcClampScore = 1.1f; //exclude 4+ GC runs
        	else
        		gcClampScore = 0.0f;
        }
        
        // Each self-structure energy is scaled by its inverse limit and squared, so reaching the
        // limit adds about 1.
        float target = inverseHairpinDG * selfEnergyA[my][index];
        float scoreHairpin = target * target;
        float target2 = inverseDimerDG * selfEnergyC[my][index];
        float scoreSelfDimer = target2 * target2;
        float target3 = inverseSelfDimerDG * selfEnergyE[my][index];
        float scoreSelfAnyDimer = target3 * target3;
        
		float target4 = inverseAmbigDG * selfEnergyG[my][index];
		float scoreSnpSelfDimer = target4 * target4;

		// Tm of the exact forward primer text. Pair scoring later compares it with the reverse
		// primer's Tm.
		tmMatrix[my][index] = dnaMeltingTemp(searchSequence.substring(my, my + fwdPrimerLength));
		float scoreTmTemp;
		// In Tm mode the squared deviation from idealTm is used, and the high and low counters
		// tally deviations of at least one tolerance. Otherwise an annealing temperature is
		// derived from the primer Tm and the base Tm.
		if(optimizeTm){
			taPenalty = 0.0f;
			float aCu40 = inverseTmTolerance * (tmMatrix[my][index] - idealTm);
            if (aCu40 >= 1)
                highTmCount++;
            if (aCu40 <= -1)
                lowTmCount++;
            scoreTmTemp = (aCu40) * (aCu40);
		} else{
			scoreTmTemp = 0.0f;
            lastTa = computeClampScore(tmMatrix[my][index], baseTm);
            // The deviation is halved before squaring, so an annealing error equal to the
            // tolerance adds about 0.25 here. findPairs applies the full weight at pair level.
            taPenalty = inverseTaTolerance * (lastTa - idealTa)/2;
            if (taPenalty >= 1)
                highTaCount++;
            if (taPenalty <= -1)
                lowTaCount++;
            taPenalty = taPenalty*taPenalty;
            // Kept so fillSenseBuckets can take this annealing share back out of the stored score.
            energyMatrixA[my][index] = taPenalty;
		}
		
		// Duplex energy over the last five bases of the primer, which is its 3' end.
		spareMatrix[my][index] = computeDuplexEnergy(my + fwdPrimerLength - 5, my + fwdPrimerLength - 1);
		float lim = params.get3EndDGlimit();
		float dG3EndScore = 0.0f;
		// Three bands. An energy beyond the limit scores 1; an energy of -4 or weaker scores 0;
		// otherwise the score is 1 - ((|dG| - lim) / (lim - 4))^2. For example, lim 9 and dG -6.5
		// give 1 - 0.25 = 0.75.
		if(Math.abs(spareMatrix[my][index]) > lim){
			dG3EndScore = 1;
		} else if(4 + spareMatrix[my][index] >= 0){
			dG3EndScore = 0;
		} else{
			dG3EndScore = 1 - (float) Math.pow(((Math.abs(spareMatrix[my][index]) - lim)/(lim - 4)), 2);
		}
		
		// Read on the sense strand, then squared like the other terms.
		float valueA = scoreEndStability(my, index, true);
		float scoreEndStability = valueA * valueA;
		
		float clampTarget = scoreClamp( my, index);
		senseScores[my][index] = (float) (extraPenalty
				+ scoreRun
				+ gcClampScore
				+ scoreHairpin
                + scoreSelfDimer
                + scoreSelfAnyDimer
                + (scoreSnpSelfDimer) 
                + (scoreTmTemp)
                + (taPenalty)
                + dG3EndScore
                + scoreEndStability
                + clampTarget);
		senseEvalCount++;
		// Keeps a capped score strictly below the cap so it can still be collected.
		if (senseScores[my][index] >= maxSenseScore)
			senseScores[my][index] = maxSenseScore - 0.1f;
		return senseScores[my][index];
	}

	/**
	 * Reverse-primer counterpart of computeDeltaG. The length comes from index4. The clamp and GC
	 * run are read after index2, the self-structure tables are offset by searchStart, and the Tm
	 * is taken on the reverse complement. The 3' energy covers the first five window bases, which
	 * form the reverse primer's 3' end once complemented.
	 */
	@Override
	protected float estimateTm(int index2, int index4) {
        index4 += 0;
        index2 += 0;
        antisenseScores[index2][index4] = 99.9f;
        float pS = 0.0f;
        if (!optimizeTm) {
            if (searchLocation == 6)
                pS = computeBasicTm(index2, searchLength - 1);
            else {
                searchSequence.length();
                // Unlike the forward side, the whole window is the base-Tm template.
                pS = basicMeltingTemp(searchSequence);
            }
        }
        int primerLength = minPrimerLen + index4;
        extraPenalty = 0.0f;
        
        int j1 = gcStepCounts[index2][index4];
        int j2 = mismatchCounts[index2][index4];
        //currently we are not doing anything with X values
        int j3 = bestRunScores[index2][index4];
        
        // Same run rule as the forward primer: a run within the maximum is counted one shorter.
        if(j3>0 && j3<=params.getMaxRunLen()) j3 = j3-1;
        float scoreRun = inverseMaxRunLen * j3;
        scoreRun = scoreRun * scoreRun;
        
        float gcClampScore;
        float minGCClamp = params.getMinGCClamp();
        if (minGCClamp > 0) {
            if (longestGcRunAfter(index2) > 3) //exclude 4+ GC runs
                gcClampScore = 1.1f;
            else {
                gcClampScore = (minGCClamp - gcClampThreePrime[index2]) / minGCClamp;
                gcClampScore = (gcClampScore < 0) ? 0 : gcClampScore * gcClampScore;
            }
        } else {
            if (longestGcRunAfter(index2) > 3) //exclude 4+ GC runs
                gcClampScore = 1.1f;
            else
                gcClampScore = 0.0f;
        }
        
        // These tables start at the first reverse row, so rows are shifted down by searchStart.
        float target = inverseHairpinDG * selfEnergyB[index2 - searchStart][index4];
        float scoreHairpin = target * target;
        float target2 = inverseDimerDG * selfEnergyD[index2 - searchStart][index4];
        float scoreSelfDimer = target2 * target2;
        float target3 = inverseSelfDimerDG * selfEnergyF[index2 - searchStart][index4];
        float scoreSelfAnyDimer = target3 * target3;
        
        float target4 = inverseAmbigDG * selfEnergyH[index2 - searchStart][index4];
        float scoreSnpSelfDimer = target4 * target4;
        
        String linea = searchSequence.substring(index2, index2 + primerLength);
        // The reverse primer is the reverse complement of the window slice, so its Tm is measured
        // on that strand.
        tmMatrix[index2][index4] = dnaMeltingTemp(GeneralUtility.reverseComplement(linea));
        float indexTmTemp;
        if(optimizeTm){
            taPenalty = 0;
            float aCu38 = inverseTmTolerance * (tmMatrix[index2][index4] - idealTm);
            if (aCu38 >= 1)
                highTmCount++;
            if (aCu38 <= -1)
                lowTmCount++;
            indexTmTemp = aCu38 * aCu38;
        } else {
            indexTmTemp = 0;
            lastTa = computeClampScore(tmMatrix[index2][index4], pS);
            // Halved before squaring, as on the forward side. The result is stored in
            // energyMatrixB for fillAntisenseBuckets.
            taPenalty = inverseTaTolerance * (lastTa - idealTa)/2;
            if (taPenalty >= 1)
                highTaCount++;
            if (taPenalty <= -1)
                lowTaCount++;
            taPenalty = taPenalty * taPenalty;
            energyMatrixB[index2][index4] = taPenalty;
        }

        // index2 to index2 + 4 are the bases that become the reverse primer's 3' end.
        spareMatrix[index2][index4] = computeDuplexEnergy(index2, index2 + 4);
        float lim = params.get3EndDGlimit();
        float dG3EndScore = 0.0f;
		if (Math.abs(spareMatrix[index2][index4]) > lim) {
            dG3EndScore = 1;
        } else if (4 + spareMatrix[index2][index4] >= 0){
            dG3EndScore = 0;
        } else {
            dG3EndScore = 1 - (float) Math.pow(((Math.abs(spareMatrix[index2][index4]) - lim) / (lim - 4)), 2);
        }
		
		// false makes the end check run on the reverse complement.
		float valueA = scoreEndStability(index2, index4, false);
		float scoreEndStability = valueA * valueA;
		
		float clampTarget = scoreClamp( index2, index4);
		antisenseScores[index2][index4] = (float) (extraPenalty
                + scoreRun
                + scoreHairpin
                + scoreSelfDimer
                + scoreSelfAnyDimer
                + (scoreSnpSelfDimer) 
                + (indexTmTemp)
                + (taPenalty)
                + gcClampScore
                + dG3EndScore
                + scoreEndStability
                + clampTarget);
		
        antisenseEvalCount++;
        if (antisenseScores[index2][index4] >= maxAntisenseScore)
            antisenseScores[index2][index4] = maxAntisenseScore - 0.1f;
        return antisenseScores[index2][index4];
	}
	
	/**
	 * Scores the pair made of the first entry in each candidate set, with no rejection checks:
	 * primer scores, Tm mismatch, ambiguous bases, annealing fit and cross-dimers are added and
	 * then capped. It writes pairResults[0] and returns the array length.
	 */
	@Override
	protected int findPairs() {
		float coverage;
		float j5;
		int k1;
		float k2;
		DimerResult.setGlobalCount(minPrimerLen);
		float[] interDG = {0,0};
		// maxScore is 4, plus 1 in annealing mode, plus both primer caps. Those caps are lowered
		// by 1 during the call and restored at the end. For example, in annealing mode the caps
		// become 9 each and maxScore is 23.
		maxScore = 4;
		if (!optimizeTm) {
			maxSenseScore -= 1;
			maxAntisenseScore -= 1;
			maxScore += 1;
		}
		maxScore += maxSenseScore + maxAntisenseScore;
		float j1 = 0.999f / params.getMaxTmMismatch();
        int j2 = params.getMaxAmpliconN();
        ScoredPosition cgo88 = new ScoredPosition();
        ScoredPosition cgo89 = new ScoredPosition();
        baseOffset  = 0;
        ScoredPosition cgo90 = (ScoredPosition)candidateSets[0].first();
        cgo88 = cgo90;
        ScoredPosition cgo91 = (ScoredPosition)candidateSets[1].first();
        cgo89 = cgo91;
        int x5 = cgo88.startIndex;
        int x6 = cgo88.endIndex;
        int x7 = cgo89.startIndex;
        int x8 = cgo89.endIndex;
        float currentMaxScore = Math.min(maxScore, 99.9f);
        // Tm mismatch term. For example, a maximum mismatch of 5 and Tms of 60 and 57 give 0.1998
        // * 3 = 0.599, which squares to 0.359.
        coverage = senseScores[x5][x6] + antisenseScores[x7][x8];
        j5 = j1 * (tmMatrix[x5][x6] - tmMatrix[x7][x8]);
        coverage += j5 * j5;
        // Amplicon length from the forward start to the reverse end. For example, x5 0, x7 80,
        // minPrimerLen 20 and x8 2 give 102.
        int cgv2PrimerSeperationDist = x7 + minPrimerLen + x8 - x5;

        //Computes a penalty score based on the number of IUPAC codes
        k1 = countAmbiguousInRange(x5 + x6, x7 - 1);
        // No ambiguous codes adds 0; more than the maximum adds 99.9; otherwise the ratio is
        // squared. For example, 5 of a maximum of 10 adds about 0.25.
        k2 = 0;
        if (k1 <= 0)
            k2 = 0.0f;
        else if (k1 > j2)
            k2 = 99.9f;
        else {
            float df67 = 0.999f * k1 / j2;
            k2 = df67 * df67;
        }
        coverage += k2;
        float optimalTmPrimerA = coverage;
        // Tm of the whole amplicon. computeClampScore combines it with the lower primer Tm into
        // the pair annealing estimate that is stored in the result.
        float derivedTm = basicMeltingTemp(searchSequence.substring(x5, x5 + cgv2PrimerSeperationDist));
        float candidateEnergy = computeClampScore(Math.min(tmMatrix[x5][x6], tmMatrix[x7][x8]), derivedTm);
        
        float candidateTemp;
        if (optimizeTm) candidateTemp = 0;
        else {
        	// Full weight at pair level, unlike the halved per-primer annealing term.
        	candidateTemp  = inverseTaTolerance * (candidateEnergy - idealTa);
        	if (candidateTemp  >= 1)
                highPairTaCount++;
            if (candidateTemp  <= -1)
                lowPairTaCount++;
            candidateTemp  = candidateTemp  * candidateTemp;
        }
            
        float candidateOptimalTm = optimalTmPrimerA + candidateTemp;
        
        //Cross-dimer calculation
        interDG = findBestPairing(x5, minPrimerLen + x6, x7, minPrimerLen + x8);
        float param = inverseCrossDimerInternalDG * interDG[0];
        param *= param;
        
        float param2 = inverseCrossDimer3EndDG * interDG[1];
        param2 *= param2;
        
        optimalTmPrimerA = candidateOptimalTm
            + param
            + param2;
        
        // Keeps the pair total just below the cap, which is at most 99.9.
        if (optimalTmPrimerA >= currentMaxScore)
        	optimalTmPrimerA = currentMaxScore - 0.2f;

        DimerResult resultA = new DimerResult();
        resultA.setAll(x5, x6, x7, x8, optimalTmPrimerA, k1, candidateEnergy, interDG[0], interDG[1], resultTagFirst, resultTagSecond);
        pairResults[0] = resultA;
        // Restores the per-primer caps lowered at the start. maxScore is rebuilt from 4 on every
        // call.
        if (!optimizeTm){ maxSenseScore += 1; maxAntisenseScore += 1; }
		return pairResults.length;
	}
	
	/**
	 * Import-mode pair scoring. It uses the same terms as findPairs, applied to each imported
	 * pair. Left entry i is paired with right entry i, so both lists must already hold one entry
	 * per import. The results go into pairResults[i] in import order.
	 */
	protected int pickImportedPairs(){
		float coverage;

		float j5;
		int k1;
		float k2;
		DimerResult.setGlobalCount(minPrimerLen);
		float[] interDG = {0,0};
		maxScore = 4;
		if (!optimizeTm) {
			maxSenseScore -= 1;
			maxAntisenseScore -= 1;
			maxScore += 1;
		}
		maxScore += maxSenseScore + maxAntisenseScore;
		
		float j1 = 0.999f / params.getMaxTmMismatch();
        int j2 = params.getMaxAmpliconN();
        ScoredPosition cgo88 = new ScoredPosition();
        ScoredPosition cgo89 = new ScoredPosition();
        baseOffset  = 0;
        for(int i=0; i<leftCandidates.size(); i++){
        	ScoredPosition cgo90 = (ScoredPosition) leftCandidates.get(i);
            cgo88 = cgo90;
            ScoredPosition cgo91 = (ScoredPosition) rightCandidates.get(i);
            cgo89 = cgo91;
            int x5 = cgo88.startIndex;
            int x6 = cgo88.endIndex;
            int x7 = cgo89.startIndex;
            int x8 = cgo89.endIndex;

            float currentMaxScore = Math.min(maxScore, 99.9f);
            coverage = senseScores[x5][x6] + antisenseScores[x7][x8];
            j5 = j1 * (tmMatrix[x5][x6] - tmMatrix[x7][x8]);
            coverage += j5 * j5;
            int cgv2PrimerSeperationDist = x7 + minPrimerLen + x8 - x5;

          //Computes a penalty score based on the number of IUPAC codes
            k1 = countAmbiguousInRange(x5 + x6, x7 - 1);
            k2 = 0;
            if (k1 <= 0)
                k2 = 0.0f;
            else if (k1 > j2)
                k2 = 99.9f;
            else {
                float df67 = 0.999f * k1 / j2;
                k2 = df67 * df67;
            }
            coverage += k2;
            float optimalTmPrimerA = coverage;
            float derivedTm = basicMeltingTemp(searchSequence.substring(x5, x5 + cgv2PrimerSeperationDist));
            float candidateEnergy = computeClampScore(Math.min(tmMatrix[x5][x6], tmMatrix[x7][x8]), derivedTm);
            
            float candidateTemp;
            if (optimizeTm) candidateTemp = 0;
            else {
            	candidateTemp  = inverseTaTolerance * (candidateEnergy - idealTa);
            	if (candidateTemp  >= 1)
                    highPairTaCount++;
                if (candidateTemp  <= -1)
                    lowPairTaCount++;
                candidateTemp  = candidateTemp  * candidateTemp;
            }
                
            float candidateOptimalTm = optimalTmPrimerA + candidateTemp;
            
          //Cross-dimer calculation
            interDG = findBestPairing(x5, minPrimerLen + x6, x7, minPrimerLen + x8);
            float param = inverseCrossDimerInternalDG * interDG[0];
            float paramSquare = param*param;
            
            float param2 = inverseCrossDimer3EndDG * interDG[1];
            float paramSquare2 = param2*param2;
            
            optimalTmPrimerA = candidateOptimalTm
                + paramSquare
                + paramSquare2;
            
            if (optimalTmPrimerA >= currentMaxScore)
            	optimalTmPrimerA = currentMaxScore - 0.2f;

            DimerResult resultA = new DimerResult();
            resultA.setAll(x5, x6, x7, x8, optimalTmPrimerA, k1, candidateEnergy, interDG[0], interDG[1], resultTagFirst, resultTagSecond);
            pairResults[i] = resultA;
        }
        return pairResults.length;
	}
	
	/**
	 * Runs the whole setup in order. Window setup must come first, because every later table is
	 * sized and indexed from the window fields. A non-zero error code, such as an unfound pair,
	 * stops before any table is built. Exceptions are printed and swallowed, so the caller sees
	 * only errorCode.
	 */
	public int initParameters(){
		errorCode = 0;
		try {
			noop();
			if(params.isImportPrimers()){
				computeImportedRange(); 
			} else{
				getSearchLimit();
			}
			if(errorCode != 0){ return errorCode; }
			// The inherited table builders run in this order before any primer is scored, since
			// scoring reads their tables.
			prepare();
			encodeSequence();
			computeCumulativeEnergies();
			computeMismatchTables();
			computeAuxTables();
			findAmbiguousPositions();
			computeSelfPairs();
			// The reverse side is scored only after the forward side succeeds, and pairing only
			// after both.
			if(initialize()){
				if(checkAntisensePrimers()){
					isReady();
				}
			}
			boolean flag = resultStore.isCancelled();
		} catch(Exception exception){
			exception.printStackTrace();
		}
		return errorCode;
	}
	
	/**
	 * Replaces the constructor placeholder with the configured search location, read at the start
	 * of each run.
	 */
	@Override
	protected void noop() {
		searchLocation = params.getSearchLocation();
	}
	
	/**
	 * Sets up a window spanning every import: from the smallest forward start to the largest
	 * reverse end, with lengths from the shortest to the longest primer. For example, imports (10,
	 * 20, 100, 22) and (15, 18, 110, 20) give the window 10..131, minPrimerLen 18, maxPrimerLen 22
	 * and 5 length columns.
	 */
	protected int computeImportedRange(){
		int counter = 0;
		int minPos = Integer.MAX_VALUE;
		int maxPos = 0;
		int minBwSeparation = Integer.MAX_VALUE;
		int maxBwSeparation = 0;
		
		for(int i=0; i<importedOligos.size(); i++){
			DimerResult currentImport = (DimerResult) importedOligos.get(i);
			if(minPos > currentImport.startA){
				minPos = currentImport.startA;
			}
			counter = currentImport.startB + currentImport.endB;
			if(maxPos < counter){
				maxPos = counter;
			}
			if(minBwSeparation > currentImport.endA){
				minBwSeparation = currentImport.endA;
			}
			if(minBwSeparation > currentImport.endB){
				minBwSeparation = currentImport.endB;
			}
			if(maxBwSeparation < currentImport.endA){
				maxBwSeparation = currentImport.endA;
			}
			if(maxBwSeparation < currentImport.endB){
				maxBwSeparation = currentImport.endB;
			}
		}
		// The window end is taken one base past the largest startB + endB.
		maxPos = maxPos + 1;
		minPrimerLen = minBwSeparation;
		maxPrimerLen = maxBwSeparation;
		lengthVariantCount = Math.abs(maxBwSeparation - minBwSeparation) + 1;
		sequenceOffset = minPos;
		searchSequence = maskedSequence.substring(minPos, maxPos);
		sourceRegion = sourceSequence.substring(minPos, maxPos);
		searchLength = searchSequence.length();
		leftMargin = 0;
		// Last forward row: the window length minus one more than the minimum product, floored at
		// 0.
		extraLength = Math.max(0,  searchLength - (1 + minProductLen));
		// First reverse row: far enough to fit a minimum product behind the longest forward
		// primer, and never before minPrimerLen.
		searchStart = Math.max(minPrimerLen, minProductLen - maxPrimerLen);
		extraOffset = Math.max(0, searchLength - minPrimerLen);
		
		// Row counts and exclusive row ends that bound the bucket loops.
		senseRangeCount = 1 + (extraLength - leftMargin);
        antisenseRangeCount = 1 + (extraOffset - searchStart);
        senseRangeEnd = 1 + extraLength;
        antisenseRangeEnd = 1 + extraOffset;
        
		return errorCode;
	}
	
	/**
	 * Locates the user pair. It takes the first occurrence of the forward primer in the masked
	 * sequence, then the reverse complement of the reverse primer starting one base later. If
	 * either is missing, it sets the PAIR_NOT_FOUND annotation and error code 1. Otherwise it cuts
	 * a window that holds exactly one forward row and one reverse row.
	 */
	@Override
	protected int getSearchLimit(){
		boolean flag = false;
		int index = 0;
        int counter = 0;
        String primerB = GeneralUtility.reverseComplement(primers3[1]);
        int primerIndexA = maskedSequence.indexOf(primers3[0]);
        if (primerIndexA != -1) {
            int primerIndexB = maskedSequence.indexOf(primerB, primerIndexA+1);
            if (primerIndexB != -1) {
                flag = true;
                index = primerIndexB;
                counter = index;
            }
        }
        if (!flag) {
            setAnnotation(MethylTaqManBundle.getValue("PAIR_NOT_FOUND"));
            errorCode = 1;
            return errorCode;
        }
        
        minPrimerLen = Math.min(primers3[0].length(), primers3[1].length());
        maxPrimerLen = Math.max(primers3[0].length(), primers3[1].length());
        // The longer primer gets the length difference as its column, and the shorter gets 0. For
        // example, forward 22 and reverse 20 give minPrimerLen 20, leftOffset 2 and rightOffset 0.
        int j1 = Math.abs(primers3[0].length() - primers3[1].length());
        if(primers3[0].length() > primers3[1].length()){
        	leftOffset = j1;
        	rightOffset = 0;
        }
        if(primers3[0].length() < primers3[1].length()){
        	leftOffset = 0;
        	rightOffset = j1;
        }
        lengthVariantCount = j1 + 1;
        sequenceOffset = primerIndexA;
        // The window runs from the forward start to past the reverse primer, clamped to the
        // sequence length.
        searchSequence = maskedSequence.substring(primerIndexA, Math.min(index+maxPrimerLen+rightOffset, maskedSequence.length()));
        sourceRegion = sourceSequence.substring(primerIndexA, Math.min(index+maxPrimerLen+rightOffset, maskedSequence.length()));
        leftMargin = 0;
        // With leftMargin, extraLength, searchStart and extraOffset set this way, each side has a
        // range count of exactly 1.
        extraLength = 0;
        searchStart = index - primerIndexA;
        extraOffset = index - primerIndexA;
        searchLength = searchSequence.length();
        senseRangeCount = 1 + (extraLength - leftMargin);
        antisenseRangeCount = 1 + (extraOffset - searchStart);
        senseRangeEnd = 1 + extraLength;
        antisenseRangeEnd = 1 + extraOffset;
        // The product length is pinned to this pair. For example, a forward primer at 100 and a
        // reverse match at 180 with minPrimerLen 20 and rightOffset 0 give 100.
        minProductLen = searchStart + (minPrimerLen+rightOffset) - leftMargin;
        maxProductLen = minProductLen;
        midProductLen = minProductLen;
		return errorCode;
	}
	
	/**
	 * Stores the number of result slots that findPairs fills in baseOffset.
	 */
	@Override
	protected boolean isReady() {
        baseOffset = findPairs();
        return true;
    }
	
	/**
	 * Collects every forward row and column whose score is below the cap. In annealing mode it
	 * then removes that cell's annealing share from the stored score; the collected entry keeps
	 * the full score. The list is cut to the size of senseBest in scan order before it is sorted,
	 * and the count kept is returned.
	 */
	@Override
	protected int fillSenseBuckets(){
        int i = 0;
        List arraylist = new ArrayList(senseBest.length);

        for(int j = leftMargin; j <= extraLength; j++){
            for(int k = 0; k < lengthVariantCount; k++) {
                float f = senseScores[j][k];
                if(f < maxSenseScore){
                    arraylist.add(new ScoredPosition(j, k, f));
                    i++;
                }
                if(!optimizeTm){
                    senseScores[j][k] -= energyMatrixA[j][k];
                }
            }
        }
        arraylist = arraylist.subList(0, Math.min(arraylist.size(), senseBest.length));
        Collections.sort(arraylist);
        for(int l = 0; l < arraylist.size(); l++){
            senseBest[l] = (ScoredPosition)arraylist.get(l);
        }
        return arraylist.size();
    }
	
	/**
	 * Reverse-side counterpart of fillSenseBuckets, scanning rows searchStart to extraOffset and
	 * removing energyMatrixB.
	 */
	@Override
	protected int fillAntisenseBuckets(){
        int i = 0;
        List arraylist = new ArrayList(antisenseBest.length);

        for(int j = searchStart; j <= extraOffset; j++){
            for(int k = 0; k < lengthVariantCount; k++){
                float f = antisenseScores[j][k];
                if(f < maxAntisenseScore){
                    arraylist.add(new ScoredPosition(j, k, f));
                    i++;
                }
                if(!optimizeTm){
                    antisenseScores[j][k] -= energyMatrixB[j][k];
                }
            }
        }
        arraylist = arraylist.subList(0, Math.min(arraylist.size(), antisenseBest.length));
        Collections.sort(arraylist);
        for(int l = 0; l < arraylist.size(); l++){
            antisenseBest[l] = (ScoredPosition)arraylist.get(l);
        }
        return arraylist.size();
    }
	
	/**
	 * After the base fill, the two end values are merged and the nucleotide count is taken from
	 * gcStepCounts at this cell. The candidate must be a PrimerStats for the casts.
	 */
	@Override
	protected void fillRecord(int index, int j1, OligoCandidate candidateA){
		super.fillRecord(index, j1, candidateA);
		summarizeEnds(candidateA);
		((PrimerStats)candidateA).setNucleotideCount(gcStepCounts[index][j1]);
	}
	
	/**
	 * Same as fillRecord, for the reverse candidate.
	 */
	@Override
	protected void fillRecordReverse(int index, int j1, OligoCandidate candidateB){
		super.fillRecordReverse(index, j1, candidateB);
		summarizeEnds(candidateB);
		((PrimerStats)candidateB).setNucleotideCount(gcStepCounts[index][j1]);
	}
	
	/**
	 * The scores at each end of the record is folded into one value at this point.
	 * @param candidate
	 */
	private void summarizeEnds(OligoCandidate candidate){
		float val;
		PrimerStats pStats = (PrimerStats) candidate;
		// Lower values are kept for the energies and higher ones for the counts. For example, end
		// energies of -7.2 and -5.1 both become -7.2.
		val = Math.min(pStats.getEndDgA(), pStats.getEndDgB());
		pStats.setEndDgA(val);
		pStats.setEndDgB(val);
		
		int intVal;
		intVal = Math.max(pStats.getLengthA(), pStats.getLengthB());
		pStats.setLengthA(intVal);
		pStats.setLengthB(intVal);
		
		val = Math.min(pStats.getHairpinA(), pStats.getHairpinB());
		pStats.setHairpinA(val);
		pStats.setHairpinB(val);
		
		intVal = Math.max(pStats.getGcA(), pStats.getGcB());
		pStats.setGcA(intVal);
		pStats.setGcB(intVal);
	}
	
	/**
	 * Copies the pair's summary values into the record.
	 * @param record
	 * @param result
	 * @throws ParseException
	 */
	@Override
	protected void fillResultData(PrimerPair record, DimerResult result) throws ParseException{
		// Each score is rounded to one decimal by formatting and parsing it back, and the smaller
		// one is kept. A ParseException from the parse is passed to the caller.
		float val = Math.min(oneDecimalFormat.parse(oneDecimalFormat.format(result.maxScore)).floatValue(), oneDecimalFormat.parse(oneDecimalFormat.format(result.minScore)).floatValue());
		
		record.setHairpinDg(val);
		record.setCrossDimerDg(val);
		
		// The larger of offset and size feeds both the ambiguous-base count and the CpG count.
		record.setAmbiguousBases(Math.max(result.offset,result.size));
		record.setCpgCount(Math.max(result.offset,result.size)); 
	}
	
	/**
	 * Scores the CpG sites around the middle of the primer, depending on whether its length is even or odd.
	 * @param index
	 * @param j1
	 * @return float
	 */
	private float scoreClamp(int index, int j1){
		 // Parity decides which middle positions are checked.
		 int primerLength = minPrimerLen + j1;
	        if(primerLength % 2 == 0) return scoreClampEven(index, j1);
	        else return scoreClampOdd(index, j1);
	}
	
	/*
	 * Odd length primer
	 */
	private float scoreClampOdd(int index, int j1){
		int j3, k3, k;
        int pLength = minPrimerLen + j1;
        
        // k is the 1-based middle. For a length of 21, k is 11; the left loop tests CpGs starting
        // at 0-based 9, 8 and 7, and the right loop, after k-- makes k 10, tests 10, 11 and 12.
        k = (pLength + 1) / 2;
        String seq = sourceRegion.substring(index, index + pLength);
        float regLeft = 1f;
        float regRight = 1f;
        for(j3 = k - 2, k3 = j3, k--; k3 >= j3 - 2; k3--){
        	if(seq.charAt(k3) == 'C' && seq.charAt(k3 + 1) == 'G'){
        		// Gives (2 * k3 + 4 - (pLength + 1)) / 8. For a length of 21 this is 0 at 9, which
        		// returns at once, -0.25 at 8 and -0.5 at 7. A later match overwrites an earlier
        		// one.
        		regLeft = (k3 + 1 + (k3 + 1 + 1) + 1 - (pLength + 1)) / 8.0f;
        		if(regLeft  == 0f) return regLeft;
        	}
        }
        for(int k2 = k; k2<= k + 2; k2++){
        	if(seq.charAt(k2) == 'C' && seq.charAt(k2 + 1) == 'G'){
        		// For a length of 21 this is 0 at 10, which returns at once, 0.25 at 11 and 0.5 at
        		// 12. A later match overwrites an earlier one.
        		regRight = (k2 + 1 + (k2 + 1 + 1) - 1 - (pLength + 1)) / 8.0f;
        		if(regRight == 0f) return regRight;
        	}
        }
        
        // No middle CpG found: the position three beyond is scored. For a length of 21 this gives
        // 0.75, which squares to 0.5625.
        if(regLeft == 1f && regRight == 1f){
        	k = k + 3;
        	regRight = (k + 1 + (k + 1 + 1) - 1 - (pLength + 1)) / 8.0f;
        	regRight = regRight * regRight;
        	return regRight;
        }
        regLeft = regLeft * regLeft;
        regRight = regRight * regRight;
        // With CpGs on both sides, the smaller squared distance wins.
        if(regLeft < regRight){
        	return regLeft;
        } else{
        	return regRight;
        }
	}
	
	/**
	 * Even length primer
	 * @param index
	 * @param j1
	 * @return float
	 */
	private float scoreClampEven(int index, int j1){
		int j3, k3, k;
        int pLength = minPrimerLen + j1;
        
        // For a length of 20, k becomes 9, and the loops test CpGs starting at 9, 8 and 7 on the
        // left and at 9, 10 and 11 on the right.
        k = pLength / 2;
        k--;
        String seq = sourceRegion.substring(index, index + pLength);
        float regLeft = 1f;
        float regRight = 1f;
        for(j3 = k - 2, k3 = k; k3 >= j3; k3--){
        	if(seq.charAt(k3) == 'C' && seq.charAt(k3 + 1) == 'G'){
        		// Gives (9 - k3) / 4 for a length of 20: 0 at 9, which returns, 0.25 at 8 and 0.5
        		// at 7.
        		regLeft = (pLength - (k3 + 1) - ((k + 1))) / 4.0f;
        		if(regLeft == 0f) return regLeft;
        	}
        }
        for(int k2 = k; k2 <= k + 2; k2++){
        	if(seq.charAt(k2) == 'C' && seq.charAt(k2 + 1) == 'G'){
        		regRight = (pLength - (k2 + 1) - (k + 1)) / 4.0f;
        		if(regRight == 0f) return regRight;
        	}
        }
        if(regLeft == 1f && regRight == 1f){
        	// No middle CpG found: for a length of 20 this gives -0.75, which squares to 0.5625.
        	regRight = (pLength - (k + 4) - (k + 1)) / 4.0f;
        	regRight = regRight * regRight;
        	return regRight;
        }
        regLeft = regLeft * regLeft;
        regRight = regRight * regRight;
        if(regLeft < regRight){
        	return regLeft;
        } else{
        	return regRight;
        }
	}
	
	/**
	 * Scores how far the last CpG site near the 3' end lies from the end of the primer.
	 * @param my
	 * @param index
	 * @param sense true for the sense primer, false for the reverse complement
	 * @return float
	 */
	private float scoreEndStability(int my, int index, boolean sense){
		 // The unmasked sourceRegion is read, not the masked search sequence.
		 int primerLength = minPrimerLen + index;
		 String seq;
		 if(sense){
			seq = sourceRegion.substring(my, my + primerLength);
		 } else{
			 seq = GeneralUtility.reverseComplement(sourceRegion.substring(my, my + primerLength));
		 }
		 // Only CpGs whose C sits at the second-, third- or fourth-last base are checked, nearest
		 // the 3' end first.
		 int start = primerLength - 2;
		 int end = start - 2;
		 for(int i=start; i>=end; i--){
			 if(seq.charAt(i) == 'C' && seq.charAt(i+1) == 'G'){
				 return clampLength(i, primerLength);
			 }
		 }
		 // With no CpG in those three places, a C at the fifth-last base is assumed, so the score
		 // is 0.75, which squares to 0.5625.
		 return clampLength(primerLength - 5, primerLength);
	}
	
	/**
	 * Distance of a CpG position from the end of the primer, scaled to a score.
	 * @param i
	 * @param end
	 * @return float 
	 */
	private float clampLength(int i, int end){
		// (end - 2 - i) / 4: a C at the second-last base gives 0, the third-last 0.25 and the
		// fourth-last 0.5.
		return (end - 1 - i- 1) / 4.0f;
	}

	/**
	 * Pairs every forward bucket entry with every reverse bucket entry and keeps the best
	 * tempOffset pairs in rating order. The checks run in this order: overlap, Tm mismatch, pair
	 * dimer, span, product length, ambiguous bases, annealing and cross-dimers. Each counted
	 * rejection fires when its own term exceeds about 1. The running total is also compared with
	 * the worst kept rating, so costly steps are skipped for pairs that cannot enter the list.
	 */
	@Override
	protected int combinePairs() {
        float optimalTmPrimerA;
        float derivedTm;
        float optimalTmPrimerB;
        float j5;
        float k2;
        float candidateEnergy;
        float cross_dimer_score;
        float interDGThreeEnds;
        int cgv2PrimerSeperationDist;
        int ambigCount;
        DimerResult.setGlobalCount(minPrimerLen);
        // One spare slot past tempOffset receives the entry pushed out during insertion. Each slot
        // starts at rating 99.9 so any real pair beats it.
        pairResults = new DimerResult[tempOffset + 1];
        for (int i = 0; i <= tempOffset; i++) {
            pairResults[i] = new DimerResult(99.9f);
        }
        DimerResult cgp2Select = new DimerResult();
        DimerResult cgp2SelectB = new DimerResult();
        DimerResult cgp2SelectA = new DimerResult();

        float[] interDG = {0,0};
        
        if (!optimizeTm) {
            maxSenseScore -= 1;
            maxAntisenseScore -= 1;
            maxScore += 1;
        }
        maxScore += maxSenseScore + maxAntisenseScore;
        float j1 = 0.999f / primerParams.getMaxTmMismatch();
        int j2 = primerParams.getMaxAmpliconN();
        baseOffset  = 0;
        int numberA = senseBest.length - 1;
        int numberB = antisenseBest.length - 1;
        int ig87 = 0;
        int tenPercent = calcProgressStep(numberA);
        label0:
        for (int i = 0; i <numberA; i++) {
            if (!resultStore.isCancelled()) {
                break label0;
            }
            
            // Progress is reported once every 100 forward rows, by a step from calcProgressStep.
            if (((i + 1) % 100) == 0) { //update the progress every 100 rows
                resultStore.updateCurrentValue(tenPercent);
            }
            int x5 = senseBest[i].startIndex;
            int x6 = senseBest[i].endIndex;

            for (int j = 0; j <numberB; j++) {
                int x7 = antisenseBest[j].startIndex;
                int x8 = antisenseBest[j].endIndex;
               
                // The reverse start must leave at least one base after the forward primer's end.
                if (x5 + x6 + minPrimerLen + 1 > x7) {
                    overlapRejectCount++;
                    continue;
                }
                // Slot tempOffset - 1 holds the worst kept pair, so a candidate must beat it to
                // enter.
                float currentMaxScore = Math.min(maxScore, pairResults[tempOffset - 1].rating);
                optimalTmPrimerA = senseScores[x5][x6] + antisenseScores[x7][x8];
               
                j5 = j1 * (tmMatrix[x5][x6] - tmMatrix[x7][x8]); //gives difference in TM between primers
                optimalTmPrimerA += j5 * j5;
                if(j5*j5>1) tmMismatchRejectCount++;
                else if (optimalTmPrimerA < currentMaxScore) {
                	float forRevdimer = dimerCalculator.pairDimerScore(x5, x7 + minPrimerLen + x8);
                	optimalTmPrimerA += forRevdimer;
                	if(forRevdimer>=1) dimerRejectCount++;
                    else if (optimalTmPrimerA < currentMaxScore) {
                        cgv2PrimerSeperationDist = x7 + minPrimerLen + x8 - x5; //distance of amplicon
                        float pnf65 = computeSpanPenalty(cgv2PrimerSeperationDist);
                        optimalTmPrimerA += pnf65;
                        if(pnf65 >1) spanRejectCount++;
                        else if (optimalTmPrimerA < currentMaxScore) {
                            // A product outside the length range is counted with the overlap
                            // rejections.
                            if (cgv2PrimerSeperationDist >= minProductLen && cgv2PrimerSeperationDist <= maxProductLen) {
                               
                              //Computes a penalty score based on the number of IUPAC codes
                                ambigCount = countAmbiguousInRange(x5 + x6, x7 - 1);
                                k2 = 0;
                                if (ambigCount <= 0)
                                    k2 = 0.0f;
                                else if (ambigCount > j2)
                                    k2 = 99.9f;
                                else {
                                    float df67 = 0.999f * ambigCount / j2;
                                    k2 = df67 * df67;
                                }
                                optimalTmPrimerB = optimalTmPrimerA + k2;
                                if(k2 > 1) ambiguousRejectCount++;
                                else if (optimalTmPrimerB < currentMaxScore) {
                                    derivedTm = computeBasicTm(x5, x5 + cgv2PrimerSeperationDist - 1);
                                    candidateEnergy = computeClampScore(Math.min(tmMatrix[x5][x6], tmMatrix[x7][x8]), derivedTm);
                                    float candidateTemp;
                                    if(optimizeTm){
                                    	candidateTemp = 0;
                                    }else{
                                    	candidateTemp  = inverseTaTolerance * (candidateEnergy - idealTa);
                                    	if (candidateTemp  >= 1)
                                            highPairTaCount++;
                                        if (candidateTemp  <= -1)
                                            lowPairTaCount++;
                                        candidateTemp  = candidateTemp  * candidateTemp; //square
                                    }
                                    optimalTmPrimerB += candidateTemp;
                                    // An annealing term of 1 or more drops the pair without a
                                    // counter.
                                    if(candidateTemp<1){
                                        if (optimalTmPrimerB < currentMaxScore) {
                                            //Cross-dimer calculation
                                            interDG = findBestPairing(x5, minPrimerLen + x6, x7, minPrimerLen + x8);
                                            cross_dimer_score = interDG[0]; //worst internal dimer
                                            interDGThreeEnds = interDG[1]; //worst 3' dimer
                                            float internalScore = inverseCrossDimerInternalDG * cross_dimer_score;
                                            internalScore = internalScore * internalScore; //square
                                            float threeEndScore = inverseCrossDimer3EndDG * interDGThreeEnds;
                                            threeEndScore = threeEndScore * threeEndScore; //square
                                            optimalTmPrimerB = optimalTmPrimerB + internalScore + threeEndScore;
                                            if (!(internalScore > 1) && !(threeEndScore > 1)) {
                                                if (optimalTmPrimerB < currentMaxScore) {
                                                    cgp2SelectA.setAll(x5, x6, x7, x8, optimalTmPrimerB, ambigCount, candidateEnergy, cross_dimer_score, interDGThreeEnds, resultTagFirst, resultTagSecond);
                                                    // With only one slot, the candidate simply replaces
                                                    // it when better.
                                                    if (tempOffset == 1) {
                                                        if (cgp2SelectA.rating < pairResults[0].rating) {
                                                            pairResults[0].copyFrom(cgp2SelectA);
                                                            baseOffset = 1;
                                                        }
                                                    } else {
                                                        boolean flag1 = false;
                                                        // Walks the filled slots. The first slot rated worse
                                                        // takes the candidate, and its old entry is carried
                                                        // down one slot per step. Before that slot is found,
                                                        // an overlap with a better pair stops the insert
                                                        // when repeated-oligo filtration is on.
                                                        for (int k3 = 0; k3 < tempOffset && k3 < baseOffset + 1; k3++) {
                                                            if (!flag1){
                                                            	if (cgp2SelectA.rating < pairResults[k3].rating) {
                                                            		flag1 = true;
                                                            		baseOffset++;
                                                                    cgp2Select.copyFrom(pairResults[k3]);
                                                                    pairResults[k3].copyFrom(cgp2SelectA);
                                                            	}
                                                            	else if (params.getIsToConsiderRepeatedOligoFiltration() && cgp2SelectA.overlaps(pairResults[k3])) 	{
                                                            		break;
                                                            	}
                                                            }
                                                           
                                                            if (flag1) {
                                                            	// If the entry being pushed down overlaps the
                                                            	// candidate, it is dropped instead of moved, and the
                                                            	// count is undone.
                                                            	if (params.getIsToConsiderRepeatedOligoFiltration() && cgp2SelectA.overlaps(cgp2Select)) {
                                                                    baseOffset--;
                                                                    break;
                                                                }
                                                                cgp2SelectB.copyFrom(pairResults[k3 + 1]);
                                                                pairResults[k3 + 1].copyFrom(cgp2Select);
                                                                cgp2Select.copyFrom(cgp2SelectB);
                                                            }
                                                        }
                                                    }
                                                    // Insertions past the list length must not raise the
                                                    // filled count above tempOffset.
                                                    if (baseOffset > tempOffset) {
                                                        baseOffset = tempOffset;
                                                    }
                                                }
                                            } else {
                                                crossDimerRejectCount++;
                                            }
                                        }
                                    }
                                }
                            } else {
                                overlapRejectCount++;
                            }
                        }
                    }
                }
            }
        }
        return baseOffset;
   
    }

}
