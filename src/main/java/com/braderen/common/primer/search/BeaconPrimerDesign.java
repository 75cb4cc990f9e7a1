package com.braderen.common.primer.search;

import com.braderen.common.beacon.data.BeaconProbe;
import com.braderen.common.general.data.SearchOptions;
import com.braderen.common.general.data.SequenceData;
import com.braderen.common.oligo.constraint.OligoScorer;
import com.braderen.common.oligo.data.ReactionConditions;
import com.braderen.common.primer.PrimerBundle;
import com.braderen.common.primer.data.BeaconPrimerParams;
import com.braderen.common.snp.data.Snp;
import com.braderen.common.tempstruct.data.TemplateStruct;

/**
 * Primer searcher for beacon assays: sense primers are scored by computeDeltaG and antisense
 * primers by estimateTm. In both, lower scores are better and 99.9 means rejected.
 */
public class BeaconPrimerDesign extends PrimerSearcher {
    protected BeaconPrimerParams params;

    /**
     * Create a new instance of the Beacon primer searcher.
     * @param sqExt (String) sequence extension.
     * @param snp (Snp) the SNP data.
     * @param seq (SequenceData) the template sequence.
     * @param params (BeaconPrimerParams) primer parameters.
     * @param rxnCon (ReactionConditions) the PCR conditions.
     * @param srchOpt (SearchOptions) the search options.
     * @param kFrame (OligoScorer) the scorer.
     * @param secStruct (TemplateStruct) the template structure.
     */
    public BeaconPrimerDesign(String sqExt, Snp snp, SequenceData seq,
        BeaconPrimerParams params, ReactionConditions rxnCon, 
        SearchOptions srchOpt, OligoScorer kFrame, TemplateStruct secStruct) {
        super(sqExt, snp, seq, params, rxnCon, srchOpt, kFrame, secStruct);
        this.params = params;
        // Integer.MAX_VALUE in snpPosition means no SNP. The maximum score is raised to 5.0 only
        // when a SNP is present.
        if (snpPosition != Integer.MAX_VALUE) {
            this.maxScore = 5.0F;
        }
    }

    public BeaconPrimerDesign(SequenceData seq, BeaconPrimerParams params,
        ReactionConditions rxnCon, SearchOptions srchOpt, String id,
        OligoScorer kFrame, TemplateStruct secStruct) {
        super(seq, params, rxnCon, srchOpt, id, kFrame, secStruct);
        this.params = params;
    }

    public BeaconPrimerDesign(String sqExt, Snp snp, SequenceData seq,
            BeaconPrimerParams params, ReactionConditions rxnCon, SearchOptions srchOpt,
            OligoScorer kFrame, TemplateStruct secStruct, String id) {
        super(sqExt, snp, seq, params, rxnCon, srchOpt, kFrame, secStruct, id);
        this.params = params;
        if (snpPosition != Integer.MAX_VALUE) {
            this.maxScore = 5.0F;
        }
    }

    @Override
    protected int getSearchLimit() {
        // leftMargin is reset before the range setters run, because senseCount below subtracts it.
        leftMargin = 0;
        // This early check uses the raw length, before any range setter narrows sequenceLength.
        if (rawSequenceLength < 2 * minLength2) {
            setAnnotation(PrimerBundle.getValue("SEQ_LEN_SMALL1") + rawSequenceLength +
                PrimerBundle.getValue("SEQ_LEN_SMALL2"));
            return state;
        }
        // minEndLength selects the search mode. Values not listed leave the range as it was before
        // this call.
        switch (minEndLength) {
            case 0: // search the range after the SNP
                setRangeAfterSnp();
                break;
            case 1: // search the range before the SNP
                setRangeBeforeSnp();
                break;
            case 2: // search range around SNP.
                switch(snpPosition) {
                    case Integer.MAX_VALUE: // no SNP
                        setRangeWithoutSnp();
                        break;
                    default: // snp included
                        setRangeAroundSnp();
                        break;
                }
                break;
            case 5: // check the primer once
                setSingleCheckRange();
            default:
        }

        /* Check requirements for SNP PCR */
        if (snpPosition != Integer.MAX_VALUE) {
            // check whether too big primer size to cover SNP region
            if (minLength2 > snpPosition - sequenceOffset - 2) {
                setAnnotation(PrimerBundle.getValue("MIN_SENSE_PRIMER_EXCEEDS_SNP"));
                return state;
            }
            if ((snpPosition - sequenceOffset + minLength2 + 1) > sequenceLength) {
                setAnnotation(PrimerBundle.getValue("MIN_ANTISENSE_PRIMER_EXCEEDS_SNP"));
                return state;
            }

            // check whether sense and antisense primers are able to 
            // enclose SNP. 
            if (minLength2 + pairCounter > snpPosition) {
                setAnnotation(
                    PrimerBundle.getValue("MIN_SENSE_PRIMER_SNP_DIS_EXCEEDS"));
                return state;
            }
            if (minLength2 + pairCounter > 
                (sequenceLength + sequenceOffset - snpPosition)) {
                    setAnnotation(
                        PrimerBundle.getValue("MIN_ANTI_PRIMER_SNP_DIS_EXCEEDS"));
                    return state;
            }
        }
        // This is checked again after the range setters, because they may shrink sequenceLength
        // below the raw length.
        if (sequenceLength < 2 * minLength2) {
            setAnnotation(PrimerBundle.getValue("SEARCH_RANGE_SMALL1") +
                sequenceLength + PrimerBundle.getValue("SEARCH_RANGE_SMALL2"));
            return state;
        }

        // check whether search range is adequate for required product length.
        if (sequenceLength < minProductLen) {
            if (params.getSearchLocation() == 5) {
                setAnnotation(PrimerBundle.getValue("MIN_PDT_LEN_RANGE"));
            } else {
                setAnnotation(PrimerBundle.getValue("MIN_PDT_LEN"));
            }
            return state;
        }

        // further restrict positions
        senseCount = extraLength + 1 - leftMargin;
        if (senseCount < 1) {
            setAnnotation(PrimerBundle.getValue("FAILED_LEN_CRITERIA_SENSE"));
            return state;
        }

        // runCount is the number of antisense start positions, from searchStart through
        // extraOffset inclusive.
        runCount = extraOffset + 1 - searchStart;
        if (runCount < 1) {
            setAnnotation(PrimerBundle.getValue("FAILED_LEN_CRITERIA_ANTI"));
            return state;
        }

        hairpinCount = extraLength + 1;
        dimerCount = extraOffset + 1;
        return state;
    }

    /** This method adjusts sequence range around SNP position according to
        * the SNP PCR parameters.
        */
    @Override
    protected void setRangeAroundSnp() {
        // pairCounter is 9 + 7 + 6 = 22 bases of gap kept on each side of the SNP. For example,
        // with snpPosition 200, maxProductLen 150 and minLength2 18: start = 200 - 149 + 22 + 19 =
        // 92 and end = 200 + 149 - 40 = 309, clamped to the sequence length.
        int start, end;

        // the distance to the SNP includes the extension sequence
        pairCounter = 9 + "CGCGATC".length() + 6;

        // set sqence range
        start = Math.max(snpPosition - (maxProductLen - 1) +
            (pairCounter + (minLength2 + 1)), 1);
        end = Math.min(snpPosition + (maxProductLen - 1) - 
            (minLength2 + pairCounter), sequence.length());

        // obtain length for range checking
        sequenceLength = end - start + 1;
        // restrict the working sequence to the range
        if (sequenceLength < sequence.length()) {
            // start is 1-based, so start - 1 is the 0-based substring index and also the offset.
            sequenceText = sequence.substring(start - 1, start - 1 + sequenceLength);
            sequenceOffset = start - 1;
        } else {
            sequenceText = sequence;
            sequenceLength = sequence.length();
            sequenceOffset = 0;
        }

        // set search range
        leftMargin = 0;
        // Continuing the example with offset 91, the SNP sits at local index 109. Then extraLength
        // = 109 - 22 - 19 = 68 and searchStart = 109 + 21 = 130, so the two primers stay
        // pairCounter bases clear of the SNP.
        extraLength = (snpPosition - sequenceOffset) - pairCounter - 
            (minLength2 + 1); 
        searchStart = (snpPosition - sequenceOffset) + (pairCounter - 1);
        // This is the last antisense start that still leaves minLength2 bases inside the range.
        extraOffset = sequenceLength - (minLength2 - 1) - 1;
    }

    /** Scores a sense primer candidate starting at x; lower values are better. */
    @Override
    protected float computeDeltaG(int x, int len) {
        float reactionTm = 0.0F;

        // 99.9 marks a rejected position, and each rejection reason bumps its own counter. An
        // exception returns 100.0 instead, so it can be told apart.
        float toReturn = 99.9F;
        try {
            // check if 3' end reaches the SNP region
            int end3Prime = x + minLength2 + len;
            // The sense primer's 3' end must stop before the gap kept in front of the SNP.
            if (end3Prime > snpPosition - sequenceOffset - pairCounter - 1) {
                return toReturn;
            }
            if (! optimizeTm) {
                if (minEndLength == 6) { // a single Tm is to be calculated
                    // calculate the basic Tm
                    reactionTm = computeBasicTm(x, sequenceLength - 1);
                } else {
                    int mPdtLen = Math.min(midProductLen, sequenceLength - x);
                    // calculate the basic Tm
                    reactionTm = basicMeltingTemp(
                        sequenceText.substring(x, x + mPdtLen));
                }
            }

            // check for any common sequences
            if (thermoModel.hasCommonSequence(x, len)) {
                return toReturn;
            }
           
            // check for any ambiguity
            if (ambiguousMask[x][len]) {
                ambiguousBaseCount++;
                return toReturn;
            }

            // primerLen is the actual candidate length. len is the extra length beyond minLength2.
            int primerLen = minLength2 + len;
            if ((minEndLength == 6) || (minEndLength == 1)) {
                // score the position according to its distance from the start
                positionScore = mgFactor * x;
                positionScore *= positionScore;
            } else {
                positionScore = 
                    (x + primerLen > snpPosition - sequenceOffset - pairCounter - 1)?
                    1.0F : 0.0F;

            }
            // Each test is written as !(x < 1), so a NaN score is also rejected.
            if (!(positionScore < 1.0F)) {
                positionCount++; 
                return toReturn;
            }

            // study length of runs of bases
            int runLen = bestRunScores[x][len];
            // Runs up to the allowed maximum are counted one shorter. This lets a run of exactly
            // the maximum length score below 1.
            if (runLen > 0 && runLen <= params.getMaxRunLen()) {
                runLen--;
            }
            float runScore = inverseMaxRunLen * runLen;
            runScore *= runScore;
            if (!(runScore < 1.0F)) {
                runsCount++;
                return toReturn;
            }
            // obtain G/C clamp
            float minGcClamp = params.getMinGCClamp();
            float gcClamp;
            if (minGcClamp > 0.0F) {
                // A G/C run longer than 3 bases at the 3' end is always rejected. When minGcClamp
                // is 0, the value 1.1 forces the rejection.
                if (longestGcRunBefore(primerLen + x - 1) > 3) {
                    gcClamp = 1.0F;
                } else {
                    // For example, minGcClamp 2 and a clamp of 1 give ((2 - 1) / 2)^2 = 0.25. A
                    // clamp above the minimum is treated as 0.
                    gcClamp = 
                        (minGcClamp - 
                            gcClampFivePrime[primerLen + x - 1]) /
                            minGcClamp;
                    if (gcClamp < 0.0F) {
                        gcClamp = 0.0F;
                    } else {
                        gcClamp *= gcClamp;
                    }
                }
            } else {
                if (longestGcRunBefore(primerLen + x - 1) > 3) {
                    gcClamp = 1.1F;
                } else {
                    gcClamp = 0.0F;
                }
            }
            if (!(gcClamp < 1.0F)) {
                spareCount++;
                return toReturn;
            }
            
            // calculate primer-self dimerisation energy
            float startScore = inverseHairpinDG * selfEnergyA[x][len];
            startScore *= startScore;
            // score the dimer/hairpin values
            float secondScore = 
                inverseDimerDG * selfEnergyC[x][len]; 
            secondScore *= secondScore;
            if (!(startScore < 1.0F && secondScore < 1.0F)) {
                hairpinProblemCount++;
                return toReturn;
            }
            // score the self dimer/ambiguous dimer values
            float thirdScore = 
                inverseSelfDimerDG * selfEnergyE[x][len];
            thirdScore *= thirdScore;
            float lastScore = inverseAmbigDG * selfEnergyG[x][len];
            lastScore *= lastScore;
            if (!(thirdScore < 1.0F && lastScore < 1.0F)) {
                dimerProblemCount++;
                return toReturn;
            }

            // calculate Tm value.
            tmMatrix[x][len] = 
                calculateTm(x, x + primerLen - 1);
            float tmScore;
            if (! optimizeTm) {
                // score the Ta against the ideal Ta
                tmScore = 0.0F;
                // When Tm is not optimised, the annealing temperature is scored against idealTa
                // and recorded in energyMatrixA. The high and low counts are taken before
                // squaring, while the sign is still known.
                lastTa = computeClampScore(tmMatrix[x][len], reactionTm);
                thirdFactor = scoreLimitB * (lastTa - idealTa) / 2.0F;
                if (thirdFactor >= 1.0F) {
                    highTaCount++; // count the number of Ta that is too high
                }
                if (thirdFactor <= -1.0F) {
                    lowTaCount++;  // count the number of Ta that is too low
                }
                thirdFactor *= thirdFactor;
                energyMatrixA[x][len] = thirdFactor;
            } else {
                // check whether Tm is within range
                thirdFactor = 0.0F;
                // When Tm is optimised, the Tm deviation is scored instead, and thirdFactor is
                // held at 0 so that it passes the later check.
                tmScore = scoreLimitA * (tmMatrix[x][len] - idealTm);
                if (tmScore >= 1.0F) {
                    highTmCount++;
                }
                if (tmScore <= -1.0F) {
                    lowTmCount++;
                }
                tmScore *= tmScore;
            }

            // calculate Delta G value for the last 5 nucleotide
            spareMatrix[x][len] = computeDuplexEnergy(x + primerLen - 5,
                x + primerLen - 1);

            // check whether the Delta G exceeds threshold
            float limit = params.get3EndDGlimit();
            float scoreValue;
            // If the magnitude exceeds the limit, the candidate is rejected. At -4 or above, the
            // score is 0. In between, for example with limit 9 and ΔG -6.5: 1 - ((6.5 - 9) / 5)^2
            // = 0.75.
            if (Math.abs(spareMatrix[x][len]) > limit) {
                scoreValue = 1.0F;
            } else {
                scoreValue = (4.0F + spareMatrix[x][len] >= 0.0F)? 
                    0.0F :
                    1.0F - (float) Math.pow((Math.abs(spareMatrix[x][len]) - 
                        params.get3EndDGlimit()) / 
                        (params.get3EndDGlimit() - 4.0F), 2.0);
            }
            
             // reject the position?
            if (!(scoreValue < 1.0F)) {
                dg3EndRejects++;
                return toReturn;
            }

            // reject when the Tm/Ta is out of range
            if (!(tmScore < 1.0F && thirdFactor < 1.0F)) {
                return toReturn;
            }

            // The external scorer runs last, only on candidates that passed every cheaper test.
            // true marks a sense primer.
            float scorerPenalty = scorer.getPenalty(x, len, true);
            if (scorerPenalty < 1.0F) {
                toReturn = positionScore + runScore + gcClamp + startScore +
                    secondScore + thirdScore + lastScore + tmScore +
                    thirdFactor + scoreValue + scorerPenalty;
                candidateCount++;
            } else {
                scorerRejects++;
            }
        } catch (Exception exp) {
            exp.printStackTrace();
            return 100.0F;
        }
       
        return toReturn;
    }

    /** Scores an antisense primer candidate starting at x; lower values are better. */
    @Override
    protected float estimateTm(int x, int len) {
        float reactionTm = 0.0F;
        int start5PrimeTmStart, start3PrimeTmStart;
        start5PrimeTmStart = x;
        // start3PrimeTmStart is the exclusive end of the primer window.
        start3PrimeTmStart = x + len + minLength2;

        // the position is not scorable for Tm calculation.
        float toReturn = 99.9F;
        if (! optimizeTm) {
            if (minEndLength == 6) { // a single Tm is to be crearted
                // calculate the basic Tm
                reactionTm = computeBasicTm(start5PrimeTmStart,
                    sequenceLength - 1);
            } else {
                int mPdtLen = Math.min(midProductLen, sequenceLength - x);
                // calculate the basic Tm
                reactionTm = computeBasicTm(start5PrimeTmStart,
                    start5PrimeTmStart + mPdtLen - 1);
            }
        }
      
        // check for any common sequences
        if (thermoModel.hasCommonSequence(start5PrimeTmStart, len)) {
            return toReturn;
        }
       
        // check for any ambiguity
        if (ambiguousMask[start5PrimeTmStart][len]) {
            ambiguousBaseCount++;
            return toReturn;
        }

        // the primer has to end inside the sequence
        if (start3PrimeTmStart <= sequenceLength) {
            if ((minEndLength == 6) || (minEndLength == 0)) {
                // score the position 
                positionScore = mgFactor * (sequenceLength - start3PrimeTmStart);
                positionScore *= positionScore;
            } else {
                positionScore = 0.0F;
            }
            if (!(positionScore < 1.0F)) {
                positionCount++; 
                return toReturn;
            }
                
            // study length of runs of bases
            int runLen = bestRunScores[start5PrimeTmStart][len];
            if (runLen > 0 && runLen <= params.getMaxRunLen()) {
                runLen--;
            }
            float runScore = inverseMaxRunLen * runLen;
            runScore *= runScore;
            if (!(runScore < 1.0F)) {
                runsCount++;
                return toReturn;
            }

            // obtain G/C clamp
            float minGcClamp = params.getMinGCClamp();
            float gcClamp;
            if (minGcClamp > 0.0F) {
                if (longestGcRunAfter(start5PrimeTmStart) > 3) {
                    gcClamp = 1.0F;
                } else {
                    gcClamp = 
                        (minGcClamp - 
                        gcClampThreePrime[start5PrimeTmStart]) / 
                            minGcClamp;
                    if (gcClamp < 0.0F) {
                        gcClamp = 0.0F;
                    } else {
                        gcClamp *= gcClamp;
                    }
                }
            } else {
    
                if (longestGcRunAfter(start5PrimeTmStart) > 3) {
                    gcClamp = 1.1F;
                } else {
                    gcClamp = 0.0F;
                }
            }
            if (!(gcClamp < 1.0F)) {
                spareCount++;
                return toReturn;
            }

            // calculate primer-self dimerisation energy
            int windowSize = minLength2 + len;
            // The antisense self-energy tables are indexed relative to searchStart, so x must be
            // at least searchStart.
            int tempIndex = start5PrimeTmStart - searchStart;
            float startScore = inverseHairpinDG * selfEnergyB[tempIndex][len];
            startScore *= startScore;
            // score the dimer/hairpin values
            float secondScore = 
                inverseDimerDG * selfEnergyD[tempIndex][len];
            secondScore *= secondScore;
            if (!(startScore < 1.0F && secondScore < 1.0F)) {
                hairpinProblemCount++;
                return toReturn;
            }
            // score the self dimer/ambiguous dimer values
            float thirdScore = 
                inverseSelfDimerDG * selfEnergyF[tempIndex][len];
            thirdScore *= thirdScore;
            float lastScore = inverseAmbigDG * selfEnergyH[tempIndex][len];
            lastScore *= lastScore;
            if (!(thirdScore < 1.0F && lastScore < 1.0F)) {
                dimerProblemCount++;
                return toReturn;
            }
            
            // calculate Tm value.
            tmMatrix[start5PrimeTmStart][len] = 
                calculateTm(start5PrimeTmStart, 
                    start5PrimeTmStart + windowSize - 1);

            // Tm/Ta tolerance
            float tmScore;
            if (! optimizeTm) {
                tmScore = 0.0F;
                lastTa = computeClampScore(tmMatrix[start5PrimeTmStart][len],
                    reactionTm);
                thirdFactor = scoreLimitB * (lastTa - idealTa) / 2.0F;
                if (thirdFactor >= 1.0F) {
                    highTaCount++; // count the number of Ta that is too high
                }
                if (thirdFactor <= -1.0F) {
                    lowTaCount++;  // count the number of Ta that is too low
                }
                thirdFactor *= thirdFactor;

                energyMatrixB[start5PrimeTmStart][len] = thirdFactor;
            } else {
                // check whether Tm is within range
                thirdFactor = 0.0F;
                tmScore = scoreLimitA * (tmMatrix[start5PrimeTmStart][len] - idealTm);
                if (tmScore >= 1.0F) {
                    highTmCount++;
                }
                if (tmScore <= -1.0F) {
                    lowTmCount++;
                }
                tmScore *= tmScore;
            }

            // calculate Delta G value for the last 5 nucleotide
            spareMatrix[start5PrimeTmStart][len] =
                computeDuplexEnergy(start5PrimeTmStart, start5PrimeTmStart + 4);

            // check whether the Delta G exceeds threshold
            float limit = params.get3EndDGlimit();
            float scoreValue;
            if (Math.abs(spareMatrix[start5PrimeTmStart][len]) > limit) {
                scoreValue = 1.0F;
            } else {
                scoreValue = (4.0F + spareMatrix[start5PrimeTmStart][len] >= 0.0F)? 
                    0.0F :
                    1.0F - (float) Math.pow((Math.abs(spareMatrix[start5PrimeTmStart][len]) - 
                        params.get3EndDGlimit()) / 
                        (params.get3EndDGlimit() - 4.0F), 2.0);
            }
             
            // reject the position?
            if (!(scoreValue < 1.0F)) {
                dg3EndRejects++;
                return toReturn;
            }

            // reject when the Tm/Ta is out of range
            if (!(tmScore < 1.0F && thirdFactor < 1.0F)) {
                return toReturn;
            }

            // false marks an antisense primer for the scorer.
            float scorerPenalty = scorer.getPenalty(x, len, false);
            if (scorerPenalty < 1.0F) {
                toReturn = positionScore + runScore + startScore + secondScore +
                    thirdScore + lastScore + tmScore + thirdFactor +
                    gcClamp + scoreValue + scorerPenalty;
                candidateIndex++;
            } else {
                scorerRejects++;
            }
        }  
        
        return toReturn;
    }  

    @Override
    protected float snpPositionPenalty(int seqLen) {
        float toReturn = 0.0F; 
        if (snpPosition != Integer.MAX_VALUE) {
            // Example: seqLen 201 gives mPos 1 and half 100. With pairCounter 22 and minLength2
            // 18, the divisor is 100 - 41 = 59. A SNP at local 110 gives (0.999 / 59 × -10)^2 ≈
            // 0.029, so the penalty nears 0.999 at the farthest allowed SNP.
            int mPos = seqLen % 2; // determine the middle region depends on the
                                   // length is odd or even
            float factor = (float) ((seqLen / 2) - 
                (pairCounter + minLength2 + mPos));
            factor = 0.999f / factor;
            factor *= (float) ((seqLen / 2) - (snpPosition - sequenceOffset - leftMargin));
            toReturn = factor * factor;
        }
        // With no SNP the penalty is always 0.
        return toReturn;
    }

    @Override
    protected void prepare() {
        super.prepare();
    }

    public int design(BeaconProbe bProb) {
        // A quarter of the total steps is reported both before and after the search.
        int count = runSettings.getTotalSteps() / 4;

        resultStore.updateCurrentValue(count);

        setupSearch(bProb);
        // A state of 0 means setup passed. The steps below run in order, because each step fills
        // tables the next one reads.
        if (state == 0) {

            prepare();    

            // prepare the common sequence checks
            thermoModel.prepare(sequenceLength, sequenceOffset, pairCounterRange, minLength2);  

            // convert sequence to numeric
            encodeSequence();   
            
            // estimate accumulative energy
            computeCumulativeEnergies();
            
            // compute the longest run scores
            computeRunScores();
            
            // find ambiguous position
            findAmbiguousPositions();    
 
            // compute self pair energy
            computeSelfPairs();

            // compute initial Tm/Ta value
            if (initialize() && checkAntisensePrimers()) {
                // isReady runs only when both the initial Tm/Ta pass and the antisense check
                // succeed.
                isReady();
            }
        }
        
        resultStore.updateCurrentValue(count);
        if (resultStore.isActive()) {
            // The result is stored only while the store is active. The state is still returned
            // either way.
            resultStore.setCompleted(1);
            resultStore.setResult(state);
        }
        return state;
    }

    /**
     * The whole sequence is used, and the search windows are placed around the beacon probe
     * according to its arm.
     */
    protected int setupSearch(BeaconProbe bProb) {
        leftMargin = 0;
        sequenceText = sequence;
        sequenceOffset = 0;
        sequenceLength = sequenceText.length();

        // stemLen is the stem length plus 6 bases.
        int stemLen = 6 + bProb.getStem().length();
        switch (bProb.getArm()) {
            case 0:
                // For arm 0, sense starts must end stemLen + 1 bases before the probe position.
                // Antisense starts begin stemLen bases after the probe ends.
                extraLength = bProb.getPosition() - (stemLen + 1) - (minLength2 - 1) - 1;
                searchStart = bProb.getPosition() + bProb.getLength() + stemLen;
                break;
            case 1:
                // For arm 1 the probe extends backwards from its position, so its length moves the
                // sense limit instead of the antisense start.
                extraLength = bProb.getPosition() - bProb.getLength() - (stemLen + 1) - (minLength2 - 1) - 1;
                searchStart = bProb.getPosition() + stemLen;
                break;
        }
        // adjust minProductLen and maxProductLen with search start and extract
        // length
        minProductLen = Math.max(minProductLen, searchStart + minLength2 - extraLength); 
        if (minProductLen > maxProductLen) {
            int temp = minProductLen;
            minProductLen = maxProductLen;
            maxProductLen = temp;
        }
        midProductLen = (minProductLen + maxProductLen) / 2;

        // adjust other range parameters
        extraOffset = Math.max(0, sequenceLength - (1 + minLength2));
        extraLength = Math.max(leftMargin, extraLength);
        extraOffset = Math.max(searchStart, extraOffset);

        return initParameters();
    }

    /**
     * Repeats the range checks of getSearchLimit without applying any range setter. It returns the
     * unchanged state; failures are recorded through setAnnotation.
     */
    private int initParameters() {
        /* Check requirements for SNP PCR */
        if (snpPosition != Integer.MAX_VALUE) {
            // check whether too big primer size to cover SNP region
            if (minLength2 > snpPosition - sequenceOffset - 2) {
                setAnnotation(PrimerBundle.getValue("MIN_SENSE_PRIMER_EXCEEDS_SNP"));
                return state;
            }
            if ((snpPosition - sequenceOffset + minLength2 + 1) > sequenceLength) {
                setAnnotation(PrimerBundle.getValue("MIN_ANTISENSE_PRIMER_EXCEEDS_SNP"));
                return state;
            }
        }
        if (sequenceLength < 2 * minLength2) {
            setAnnotation(PrimerBundle.getValue("SEQ_LEN_SMALL1") + sequenceLength +
                PrimerBundle.getValue("SEQ_LEN_SMALL2"));
            return state;
        }
        // check whether search range is adequate for required product length.
        if (sequenceLength < minProductLen) {
            setAnnotation(PrimerBundle.getValue("MIN_PDT_LEN"));
            return state;
        }
        // further restrict positions
        senseCount = extraLength + 1 - leftMargin;
        if (senseCount < 1) {
            setAnnotation(PrimerBundle.getValue("FAILED_LEN_CRITERIA_SENSE"));
            return state;
        }
        runCount = extraOffset + 1 - searchStart;
        if (runCount < 1) {
            setAnnotation(PrimerBundle.getValue("FAILED_LEN_CRITERIA_ANTI"));
            return state;
        }
        hairpinCount = extraLength + 1;
        dimerCount = extraOffset + 1;
        return state; 
    }
}
