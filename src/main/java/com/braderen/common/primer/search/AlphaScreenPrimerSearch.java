/*
 * Searches for PCR primer pairs around one mutation position, leaving room between the primers for
 * AlphaScreen probes. countCandidates first calls getSearchLimit, which either records an
 * annotation or cuts a window from the sequence and sets the rebased sense and anti-sense limits.
 * Only when state is still 0 does it run the inherited preparation steps in a fixed order.
 * combinePairs then tests each sense/anti-sense bucket combination against a series of squared
 * penalties, each in the range [0, 1]. It stops at the first hard reject or once the running score
 * reaches the cap, and keeps at most 1000 results in a sorted set that finally replaces bestPairs.
 */
package com.braderen.common.primer.search;

import com.braderen.common.alphaprobe.data.AlphaProbeParameters;
import com.braderen.common.general.data.SearchOptions;
import com.braderen.common.general.data.SequenceData;
import com.braderen.common.oligo.data.DimerResult;
import com.braderen.common.oligo.data.ReactionConditions;
import com.braderen.common.oligo.constraint.DefaultEnergyModel;
import com.braderen.common.oligo.constraint.OligoScorer;
import com.braderen.common.primer.PrimerBundle;
import com.braderen.common.primer.data.PrimerParameters;
import com.braderen.common.snp.data.Snp;
import com.braderen.common.tempstruct.data.TemplateStruct;

import java.util.Iterator;
import java.util.TreeSet;

public class AlphaScreenPrimerSearch extends PrimerSearcher {
    protected PrimerParameters primerParams;
    private int snpLocation = 0;
    private AlphaProbeParameters alphaProbeParams;

    /**
     * Uses a new DefaultEnergyModel and TemplateStruct; seqMut must be non-null because its
     * mutation location is read at once.
     */
    public AlphaScreenPrimerSearch(String seq, Snp seqMut, SequenceData templateData, PrimerParameters primerParameters,
    		ReactionConditions reactionConditions, SearchOptions searchOptions, AlphaProbeParameters alphaProbeParameters) {
    	super(templateData, primerParameters, reactionConditions, searchOptions, 
    			seq, new DefaultEnergyModel(), new TemplateStruct());
    	primerParams = primerParameters;
        snpLocation = seqMut.getSNPLocation();
        alphaProbeParams = alphaProbeParameters;

    }

    /**
     * Same as the other constructor, but takes the scorer and template structure from the caller
     * and uses a different superclass constructor.
     */
    public AlphaScreenPrimerSearch(String seq, Snp seqMut, SequenceData templateData, PrimerParameters primerParameters,
    		ReactionConditions reactionConditions, SearchOptions searchOptions, AlphaProbeParameters alphaProbeParameters,
    		OligoScorer bindingEnergyCalc,
    		TemplateStruct templateStruct) {
    	super(seq, seqMut, templateData,primerParameters,reactionConditions, searchOptions,bindingEnergyCalc, templateStruct);
    	primerParams = primerParameters;
        snpLocation = seqMut.getSNPLocation();
        alphaProbeParams = alphaProbeParameters;

    }

	@Override
	public int countCandidates() {
		int percentCompleted = 0;
		// Integer division, e.g. a total progress of 120 gives (120/6)/2 = 10; the same value is
		// reported before and after the search.
		int percentage = (runSettings.getTotalProgress() / 6) / 2;		
		resultStore.updateCurrentValue(percentage);
		// The return value is ignored; the outcome is read from state.
		getSearchLimit();
		// a state of 0 means no error was reported while limiting the search
		if(state == 0) {
			prepare();
			// Must follow getSearchLimit, because it uses the sequenceLength and sequenceOffset
			// values that method has just rebased.
			thermoModel.configure(sequenceLength, sequenceOffset,lengthRange, minLength2);
			encodeSequence();
			computeCumulativeEnergies();
			computePrimerProperties();
			findAmbiguousPositions();
			computeSelfPairs();
			if(initialize()){
				// Anti-sense checks and isReady run only when initialize reports success.
				if(checkAntisensePrimers()) {
					isReady();
				}
			}
		}		
		resultStore.updateCurrentValue(percentage);
		return state ;	
	}
	
	@Override
	protected int getSearchLimit()
	{
		sequenceLength = sequence.length();
		int maxProductLength = primerParams.getMaxProductLen();

		// The two minimum probe lengths, the gap between the probes and one minimum primer must
		// fit inside the largest allowed product; otherwise the search stops before any window
		// field is set.
		if((alphaProbeParams.getMinLength() + alphaProbeParams.getMinAlphaProbesDist() + alphaProbeParams.getMinLength() +
				minLength2) >= maxProductLength) {
			setAnnotation("Minimum common area for AlphaScreen probes exceeds maximum product length.");
			return state;
		}
		// Span the probes need beyond the mutation, e.g. a minimum probe length of 20 and a gap of
		// 5 give 10 + 5 + 20 = 35.
		int minLength2_wProbe = alphaProbeParams.getMinLength()/2 + alphaProbeParams.getMinAlphaProbesDist() + alphaProbeParams.getMinLength();
				
		// Any snpLocation at or past the end of the sequence, Integer.MAX_VALUE included, uses the
		// whole sequence instead of a window.
		if(snpLocation < sequenceLength) {
			if(alphaProbeParams.isOutputSenseProbe()) {
				// sense probe: anti-sense primers must start beyond the probe area downstream of the SNP
				senseLimit = snpLocation + 3 - alphaProbeParams.getMinLength()/2 - minLength2;
				senseLimit = Math.max(0, senseLimit);
	
				searchStart = (snpLocation - 3) + minLength2_wProbe;
				searchStart = Math.min(searchStart, sequenceLength-minLength2);
				
				// Example with snp 200, probe length 20, minLength2 18, gap 5 and maxProductLength
				// 150: senseLimit = 203-10-18 = 175, searchStart = 197+35 = 232, leftMargin =
				// 249-149 = 100 and antiLimit = 175+132 = 307, capped at sequenceLength-18.
				leftMargin = (searchStart + minLength2 - 1) - (maxProductLength - 1);
				leftMargin = Math.max(0, leftMargin);
				
				sequenceOffset  = leftMargin - 1;
	
				antiLimit = senseLimit + (maxProductLength - 1 - (minLength2 - 1));
				antiLimit = Math.min(antiLimit, sequenceLength-minLength2);				

				// The window ends after room for one minimum primer past antiLimit; with the
				// example values that is substring(99, 325).
				sequenceText = sequence.substring(Math.max(0,sequenceOffset), antiLimit+minLength2);
	
				sequenceLength = sequenceText.length();
				
				// All limits are shifted by sequenceOffset+1, giving 0, 75, 132 and 207 in the
				// example; when leftMargin is 0 the offset is -1 and nothing moves.
				leftMargin = leftMargin - (sequenceOffset+1);
				senseLimit = senseLimit - (sequenceOffset+1);
					
				searchStart = searchStart - (sequenceOffset+1);
				antiLimit = antiLimit - (sequenceOffset+1);
			} else {
				// anti-sense probe: sense primers must end before the probe area upstream of the SNP
				senseLimit = snpLocation + 3 - minLength2_wProbe - minLength2;
				senseLimit = Math.max(0, senseLimit);

				searchStart = snpLocation - 3 + alphaProbeParams.getMinLength()/2;
				searchStart = Math.min(searchStart, sequenceLength-minLength2);
				
				// Mirrors the sense-probe case, with the probe span now reserved upstream of the
				// mutation, so senseLimit moves back by the full span.
				leftMargin = searchStart - (maxProductLength - minLength2);
				leftMargin = Math.max(0, leftMargin);
				
				sequenceOffset  = leftMargin - 1;
	
				antiLimit = senseLimit + (maxProductLength - minLength2);
				antiLimit = Math.min(antiLimit, sequenceLength-minLength2);				

				sequenceText = sequence.substring(Math.max(0,sequenceOffset), antiLimit+minLength2);
	
				sequenceLength = sequenceText.length();
					
				leftMargin = leftMargin - (sequenceOffset+1);
				senseLimit = senseLimit - (sequenceOffset+1);
					
				searchStart = searchStart - (sequenceOffset+1);
				antiLimit = antiLimit - (sequenceOffset+1);
			
			}
			
		}
		else {
			sequenceText = sequence;
			sequenceLength = sequenceText.length();
			sequenceOffset = 0;
			leftMargin = 0;
			senseLimit = Math.max(0, sequenceLength-(1+minAmpliconLength));
			searchStart  = Math.max(minLength2, minAmpliconLength - maxLength);
			antiLimit = Math.max(0, sequenceLength - (1 + minLength2));
		}
		if (snpLocation != Integer.MAX_VALUE) {
			// Rejects the search if there is no room for a minimum-length sense primer before the
			// mutation in window coordinates.
			if((minLength2) > (snpLocation - sequenceOffset - 2)) {
				setAnnotation(PrimerBundle.getValue("MIN_SENSE_PRIMER_EXCEEDS_SNP"));
				return state ;
			}
			// Rejects the search if there is no room for a minimum-length anti-sense primer after
			// the mutation in the window.
			if((snpLocation - sequenceOffset) + (minLength2 + 1) > sequenceLength) {
				setAnnotation(PrimerBundle.getValue("MIN_ANTISENSE_PRIMER_EXCEEDS_SNP"));
				return state ;
			}
		}
		// Keeps each limit from falling below its start, so each inclusive range holds at least
		// one position.
		senseLimit = Math.max(leftMargin, senseLimit);
		antiLimit = Math.max(searchStart,antiLimit);		
		// The window must hold two minimum-length primers; the message puts the actual length
		// between two bundle fragments.
		if (sequenceLength < (minLength2+minLength2)) {
			setAnnotation(PrimerBundle.getValue("SEQ_LEN_SMALL1") + sequenceLength+ PrimerBundle.getValue("SEQ_LEN_SMALL2"));
	 	}
		else if(sequenceLength < minAmpliconLength){
			setAnnotation(PrimerBundle.getValue("MIN_PDT_LEN"));
		}
		else {
			// Inclusive number of sense start positions, e.g. 75 - 0 + 1 = 76.
			tmpLeftMargin = (senseLimit - leftMargin) + 1;
			if(tmpLeftMargin < 1) {
				setAnnotation(PrimerBundle.getValue("FAILED_LEN_CRITERIA_SENSE")); 
			}
			else {
				tmpRightMargin = (antiLimit - searchStart) + 1;
				if(tmpRightMargin < 1) {
					setAnnotation(PrimerBundle.getValue("FAILED_LEN_CRITERIA_ANTI")); 
				}
				else {
					// One past the last allowed sense and anti-sense index.
					runCount = senseLimit+1;
					dimerCount = antiLimit+1;

				}
			}
		}
		return state;
	}

	@Override
	protected int combinePairs() {
		TreeSet chosenPairs = new TreeSet();
		int totalPairs = 0;
		DimerResult.setGlobalCount(minLength2);

		// Placeholders with score 99.9; tempOffset must be at least 1, or the
		// bestPairs[tempOffset-1] read below is out of range.
		bestPairs = new DimerResult[tempOffset+1];
		for(int i=0; i<=tempOffset; i++) {
			bestPairs[i] = new DimerResult(99.9f);
		}

		DimerResult currentResult = new DimerResult();
		DimerResult optimalResult = new DimerResult();
		DimerResult bestResult = new DimerResult();
		float[] pairEnergies = {0.0f, 0.0f};
		float cachedBestScore;
		int segmentStart2;
		int segmentEnd1;
		int segmentStart1;

				
		// These fields are changed in place, so a second call would shift them again.
		if(!optimizeTm){
			tmLow -= 1.0f;
			tmHigh -= 1.0f;
			maxScore = maxScore + 1.0f;
		}
		maxScore += tmLow + tmHigh;
		// Scales a Tm difference so that one equal to the maximum mismatch gives about 0.999. E.g.
		// with a maximum of 5, a difference of 6 gives 1.199, whose square of 1.44 is a reject.
		float maxTmMismatchPenalty = 0.999f/primerParams.getMaxTmMismatch();
		int maxMustAmpliconN = primerParams.getMaxAmpliconN();
		baseOffset = 0;
		int leftEndIndex = senseBuckets.length -1;
		int rightEndIndex = antisenseBuckets.length -1;
		int limitRejectCount = 0;

		// The loop stops early if the result store reports the run is no longer going.
		for(int j=0; (j<leftEndIndex) && resultStore.isRunning(); j++)
		{
			segmentEnd1 = senseBuckets[j].position;
			segmentStart1 = senseBuckets[j].lengthOffset;
			for(int k=0; k < rightEndIndex; k++)
			{
				segmentStart2 = antisenseBuckets[k].position;
				int segmentEnd2 = antisenseBuckets[k].lengthOffset;
				// bestPairs is not written inside these loops, so this cap stays min(maxScore,
				// 99.9) for the whole search.
				cachedBestScore = Math.min(maxScore, bestPairs[tempOffset-1].score);
				float pairScore1 = energyMatrixC[segmentEnd1][segmentStart1] + energyMatrixD[segmentStart2][segmentEnd2];

				float tmDiff = maxTmMismatchPenalty * (tmMatrix[segmentEnd1][segmentStart1] - tmMatrix[segmentStart2][segmentEnd2]);
				float pairScore2 = tmDiff * tmDiff;
				float pairScore3 = pairScore1 + pairScore2;
				if(pairScore2 > 1.0f) {
					tmMismatchRejects++;
				} else if(pairScore3 < cachedBestScore)
				{
				// check the product size
					int productLength = (segmentStart2 + minLength2 + segmentEnd2) - segmentEnd1;
					pairScore1 = productLengthPenalty(productLength);

					pairScore3 = pairScore1 + pairScore3;
					if(pairScore1 > 1.0f) {
						avoidedRegionCount++;
					}
					else if(pairScore3 < cachedBestScore)
					{
						if ((productLength < minAmpliconLength) || (productLength > maxAmpliconLength)) {
							prodLenRejects++;
							continue;
						}
						// Counts ambiguous bases between the end of the sense primer and the start
						// of the anti-sense primer.
						int ambCount = countAmbiguousInRange(segmentEnd1 + segmentStart1, segmentStart2 - 1);
						if(ambCount <= 0){
							pairScore1 = 0.0f;
						}
						else {
							// With a limit of 0, any ambiguous base is rejected here, so the
							// division below never sees zero.
							if(ambCount > maxMustAmpliconN) {
								pairScore1 = 99.9f;
							}
							else {
								// Example: 2 ambiguous bases with a limit of 4 give 0.4995,
								// squared to about 0.25.
								pairScore1 = 0.999f * ambCount/maxMustAmpliconN;

								pairScore1*=pairScore1;
							}
						}
						pairScore3 = pairScore1 + pairScore3;
						if(pairScore1 > 1.0f) {
							ambiguousRejects++;
						}
						else if(pairScore3 < cachedBestScore)
						{
							float tmMatrixSearchVal =calculateTm(segmentEnd1, segmentEnd1+productLength-1);
							// Scores the annealing temperature from the lower of the two primer Tm
							// values and the Tm over the whole amplicon span.
							float calcTaVal = computeClampScore(Math.min(tmMatrix[segmentEnd1][segmentStart1], tmMatrix[segmentStart2][segmentEnd2]), tmMatrixSearchVal);

							if(optimizeTm) {
								pairScore2 = 0.0f;
							} else {
								// Deviation from the ideal annealing temperature; the counters
								// only record out-of-range values, and the actual reject is the
								// pairScore2 < 1.0f test.
								tmDiff = scoreLimitB * (calcTaVal - idealTa);
								if(tmDiff >= 1.0f) {
									highTaRejects++;
								}
								if(tmDiff <= -1.0f) {
									lowTaRejects++;
								}
								pairScore2 = tmDiff*tmDiff;

							}
							
							pairScore3 = pairScore2 + pairScore3;
							if(pairScore2 < 1.0f) {
								if(pairScore3 < cachedBestScore) {
									// The most expensive step, reached only by pairs that passed
									// every cheaper test; it returns two cross-dimer energies,
									// each scaled, squared and rejected above 1.
									pairEnergies = findBestPairing(segmentEnd1, segmentStart1+minLength2, segmentStart2, segmentEnd2+minLength2);
									pairScore1 = tmFactor * pairEnergies[0];
									pairScore1 = pairScore1 * pairScore1;
									pairScore3 += pairScore1;

									float pairScore4 = saltFactor * pairEnergies[1];
									pairScore2 = pairScore4 * pairScore4;
									pairScore3+=pairScore2;
									if(pairScore1 > 1.0f) {
										crossDimerRejects++;
									} else if (pairScore2 > 1.0f){
										crossDimerRejects++;
									} else {
										if(pairScore3 < cachedBestScore) {
											// A new object is needed each time because the set
											// keeps references; a result that compares equal to
											// one already present is not added again.
											currentResult = new DimerResult();
											currentResult.set(segmentEnd1, segmentStart1,
												segmentStart2, segmentEnd2, pairScore3,
													ambCount, calcTaVal, pairEnergies[0],
													pairEnergies[1], senseTag, antisenseTag);

											chosenPairs.add(currentResult);
											// keep only the best 1000 pairs
											if(chosenPairs.size() > 1000){
												chosenPairs.remove(chosenPairs.last());
											}

										}
									}
								} 
							}
						
						}
					}
				}
			}
		}
		// Copies the survivors in set order, replacing the placeholder array with one sized
		// exactly to the number of kept pairs.
		bestPairs = new DimerResult[chosenPairs.size()];
		int loadIndex = 0;
		for(Iterator it = chosenPairs.iterator(); it.hasNext();)

		{
			bestPairs[loadIndex++] = (DimerResult) it.next();
		}
		totalPairs = chosenPairs.size();
		return totalPairs;
	}


}
