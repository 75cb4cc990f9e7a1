package com.braderen.common.methylprimer.design;

import com.braderen.common.general.data.SearchOptions;
import com.braderen.common.general.data.SequenceData;
import com.braderen.common.general.utility.GeneralUtility;
import com.braderen.common.methylprimer.data.MethylTaqManPrimerParams;
import com.braderen.common.oligo.constraint.OligoScorer;
import com.braderen.common.oligo.data.DimerResult;
import com.braderen.common.oligo.data.OligoCandidate;
import com.braderen.common.oligo.data.ReactionConditions;
import com.braderen.common.oligo.data.ScoredPosition;
import com.braderen.common.primer.data.PrimerPair;
import com.braderen.common.primer.data.PrimerStats;
import com.braderen.common.primer.search.PrimerSearcher;
import com.braderen.common.tempstruct.data.TemplateStruct;

import java.text.ParseException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/**
 * Primer search for MethylTaqMan assays. Adds a minimum CG dinucleotide count,
 * an optional minimum number of conversion sites and CG position penalties to
 * the scoring performed by {@link PrimerSearcher}.
 */
public class MethylTaqManPrimerDesigner extends PrimerSearcher {
    private MethylTaqManPrimerParams params;
    private int cgCountRejects;          // number of candidates dropped for having too few CG dinucleotides
    private int fixedLength = 0;         // fixed length passed to the constructor
    private final int conversionSitesThreshold = 3;  // minimum number of conversion sites an oligo must contain
    /**
     * Prepares the designer with the target sequence and the reaction parameters,
     * and raises both bucket score limits by 2.
     */
    public MethylTaqManPrimerDesigner(SequenceData sequenceData, MethylTaqManPrimerParams design,
                                      ReactionConditions conditions, SearchOptions searchOptions,
                                      String dateTimeStamp, String chromosomeSequence, int fixedLength,
                                      OligoScorer scorer, TemplateStruct templateStruct) {
        super(sequenceData, design, conditions, searchOptions, dateTimeStamp, scorer, templateStruct);
        this.params = design;
        this.fixedLength = fixedLength;
        this.sourceSequence = chromosomeSequence;
        // Both bucket score limits start 2 above the base-class values. combinePairs lowers each
        // by 1 again in free-energy mode.
        tmLow += 2;
        tmHigh += 2;
    }
    /**
     * Runs the preparation steps while the state is 0, builds the candidate list
     * and advances the progress bar by this stage's share. Returns the state.
     */
    @Override
    public int countCandidates() {
        // This stage owns 70% of the total progress. With total size 1000, i is 700, and j is the
        // value the bar must reach when the method returns.
        int i = (70 * runSettings.getTotalSize()) / 100;  // share of progress‑bar represented by this stage
        int j = resultStore.getCurrentValue() + i;        // target progress value for the current stage
        getSearchLimit();
        // The preparation steps run only while state is 0. Their order follows the order in which
        // each table feeds the next one, starting with the alignment, then the encoded sequence,
        // the energies, the mismatches, the GC steps, the ambiguous mask and the self pairs.
        if (state == 0) {
            prepare();
            thermoModel.computeAlignment(sequenceLength, sequenceOffset, lengthRange, minLength2);
            encodeSequence();
            computeCumulativeEnergies();
            computeMismatchTables();
            computeGcSteps();
            findAmbiguousPositions(); //create the ambiguous bases matrix
            computeSelfPairs();
            //create the buckets
            boolean flag = initialize();
            if (flag && checkAntisensePrimers()) {
                isReady();
            }
        }
        //search the sequence and find the primers to evaluate
        primers = buildCandidates();

        //update the progress bar
        int k = resultStore.getCurrentValue();
        // buildCandidates may already have moved the bar, so only the part still missing up to j
        // is added, and nothing is added if the bar is already past it.
        int m = j - k;
        if (m > 0) {
            resultStore.updateCurrentValue(m);  //complete progress bar
        }
        return state;
    }
    /**
     * Returns the progress increment applied after every 100 of {@code count} items.
     */
    @Override
    protected int calcProgressStep(int count) {
        // This is the same 70% share as in countCandidates, spread over count/100 updates. With
        // total size 1000 and count 500 it is 700*100/500 = 140 per update. A count of 0 throws
        // ArithmeticException.
        return ((70 * runSettings.getTotalSize()) / 100) * 100 / count;
    }
    /**
     * Collects sense-strand candidate positions whose score is below {@link #tmLow},
     * keeps as many as the bucket array holds, sorts them and copies them into it.
     * Unless Tm is optimised, the stored correction is subtracted from every score.
     */
    @Override
    protected int fillSenseBuckets() {
        int count = 0;
        List lista = new ArrayList(senseBuckets.length);
        float es;
        for (int j = leftMargin; j <= extraLength; j++) {
            for (int k = 0; k < lengthRange; k++) {
                es = energyMatrixC[j][k];
                // Only positions scoring below tmLow go into the bucket. The correction is still
                // applied to every position, even ones that score above the limit.
                if (es < tmLow) {
                    lista.add(new ScoredPosition(j, k, es));
                    count++;
                }
                // The subtraction comes after the comparison, so it is the uncorrected score that
                // is checked against tmLow. The corrected value is the one that is later read by
                // combinePairs.
                if (!optimizeTm)
                    energyMatrixC[j][k] -= energyMatrixA[j][k];  //in sequence correction
            }
        }
        // The list is cut to the bucket capacity before sorting, so it is the earliest positions
        // in scan order that are kept, not the lowest-scoring ones.
        lista = lista.subList(0, Math.min(lista.size(), senseBuckets.length));
        Collections.sort(lista);
        for (int k = 0; k < lista.size(); k++) {
            senseBuckets[k] = (ScoredPosition) lista.get(k);
        }
        return lista.size();
    }
    /**
     * Mirror of {@link #fillSenseBuckets} for the antisense strand.
     */
    @Override
    protected int fillAntisenseBuckets() {
        int count = 0;
        List lista = new ArrayList(antisenseBuckets.length);
        float es;
        for (int j = searchStart; j <= extraOffset; j++) {
            for (int k = 0; k < lengthRange; k++) {
                es = energyMatrixD[j][k];
                if (es < tmHigh) {
                    lista.add(new ScoredPosition(j, k, es));
                    count++;
                }
                if (!optimizeTm)
                    energyMatrixD[j][k] -= energyMatrixB[j][k];  //in sequence correction
            }
        }
        lista = lista.subList(0, Math.min(lista.size(), antisenseBuckets.length));
        Collections.sort(lista);
        for (int k = 0; k < lista.size(); k++) {
            antisenseBuckets[k] = (ScoredPosition) lista.get(k);
        }
        return lista.size();
    }
    /**
     * Fills the record through the base class, normalises the paired statistics
     * and stores the CG count of the candidate.
     */
    @Override
    protected void fillRecord(int i, int j, OligoCandidate primer) {
        super.fillRecord(i, j, primer);
        normalizePrimerStats(primer);
        ((PrimerStats) primer).setNucleotideCount(gcStepCounts[i][j]);
    }
    /** Antisense counterpart of {@link #fillRecord}. */
    @Override
    protected void fillRecordReverse(int i, int j, OligoCandidate primer) {
        super.fillRecordReverse(i, j, primer);
        normalizePrimerStats(primer);
        ((PrimerStats) primer).setNucleotideCount(gcStepCounts[i][j]);
    }
    /**
     * Sets each pair of related statistics to the lower of the two values for
     * energies and to the higher of the two for counts.
     */
    private void normalizePrimerStats(OligoCandidate primer) {
        PrimerStats primerStats = (PrimerStats) primer;
        // Each pair of fields is set to a shared value, the lower one for energies, where more
        // negative is stronger, and the higher one for counts. After this the two fields of each
        // pair always match.
        float f1 = Math.min(primerStats.getDIntDG(), primerStats.getStability());
        primerStats.setDIntDG(f1);
        primerStats.setStability(f1);
        int i = Math.max(primerStats.getSpanLength(), primerStats.getPairCount());
        primerStats.setSpanLength(i);
        primerStats.setPairCount(i);
        f1 = Math.min(primerStats.getHairpinEnergy(), primerStats.getSelfDimerEnergy());
        primerStats.setHairpinEnergy(f1);
        primerStats.setSelfDimerEnergy(f1);
        i = Math.max(primerStats.getGcCount(), primerStats.getRunCount());
        primerStats.setGcCount(i);
        primerStats.setRunCount(i);
    }
    /**
     * Same symmetric normalisation as {@link #normalizePrimerStats} but applied
     * to the pair-level fields on the {@link PrimerPair} record.
     */
    @Override
    protected void normalizeProbeStats(PrimerPair pair, DimerResult dimer) throws ParseException {
        float f1;
        int i;

        // Each score is rounded to one decimal through the shared format before the minimum is
        // taken, so the stored dG matches the value as displayed. A format that cannot be parsed
        // back throws ParseException.
        f1 = Math.min(oneDecimalFormat.parse(oneDecimalFormat.format(dimer.maxScore)).floatValue(),
                oneDecimalFormat.parse(oneDecimalFormat.format(dimer.minScore)).floatValue());
        pair.setHairpinDg(f1);
        pair.setCrossDimerDg(f1);
        //the remaining fields
        i = Math.max(dimer.offset, dimer.size);
        pair.setAmbiguousBases(i);
        pair.setCpgCount(i);
    }
    /**
     * Penalty score of the antisense oligo at {@code start} with length offset
     * {@code extension}; 99.9 when a filter rejects it. Besides the usual filters
     * it requires a minimum CG count, optionally a minimum number of conversion
     * sites, and adds CG position penalties.
     */
    @Override
    protected float estimateTm(int start, int extension) {
        float endClampScore = 0;
        int endLen = extension;      // extension beyond minimum oligo length
        int p = start;               // absolute start position of the oligo
        float compositeScore = 99.9F;  // accumulated penalty-score sum; initialised to a sentinel indicating "not suitable"
        if (!optimizeTm) {
            // With minEndLength 6 the clamp reference runs to the sequence end. Otherwise it
            // covers at most midProductLen bases from p, cut short at the end of the sequence.
            if(minEndLength == 6){
                endClampScore = this.computeBasicTm(p, sequenceLength - 1);
            }else {
                endClampScore = this.computeBasicTm(p, p + Math.min(midProductLen, (sequenceLength - p)) - 1);
            }
        }
        if (!thermoModel.isAvoidedRegion(start, extension)) {
            // if there are ambiguous bases within this oligo, ignore the oligo
            if (ambiguousMask[p][endLen]) {
                ambiguousBaseCount++;
            } else {
                // the oligo must fit within the sequence
                if (p + minLength2 + endLen <= sequenceLength) {
                    // penalty for the distance from the sequence end
                    if (minEndLength == 6 || minEndLength == 0) {
                        // The penalty grows as the square of the gap between the oligo's end and
                        // the sequence end. Any gap with gap*mgFactor ≥ 1 rejects the oligo.
                        taLow = (sequenceLength - (p + minLength2 + endLen)) * mgFactor;
                        taLow *= taLow;
                    } else {
                        taLow = 0;
                    }
                    if (taLow < 1) {
                        // check CG count for bisulphite
                        if(gcStepCounts[p][endLen] < ((MethylTaqManPrimerParams)parameters).getMinimumAntiSenseCGcount()){
                            cgCountRejects++;
                        }else{
                            boolean hasToConsiderConversionSitesInFind = params.isToConsiderConversionSitesCount();
                            int conversionSitesCount = mismatchCounts[p][endLen];
                            boolean bisulphiteTest =
                                    (!hasToConsiderConversionSitesInFind ? true
                                            : conversionSitesCount >= conversionSitesThreshold);
                            if (bisulphiteTest) {
                                // check length of runs
                                int x = bestRunScores[p][endLen];
                                // A run length inside the allowed range is lowered by one before
                                // scaling, so a run equal to getMaxRunLen scores just under 1 once
                                // squared, while a longer run scores 1 or more and is rejected.
                                if (x > 0 && x <= parameters.getMaxRunLen()) {
                                    x--;
                                }
                                float runPenalty = x * inverseMaxRunLen;
                                runPenalty *= runPenalty;

                                if (runPenalty < 1) {
                                    // GC clamp penalty
                                    float pCount;
                                    if (parameters.getMinGCClamp() > 0) {
                                        // A GC run longer than 3 gives 1.1, which always fails the
                                        // pCount < 1 check below. Otherwise the missing clamp
                                        // count is squared as a fraction of the minimum, and an
                                        // excess clamp scores 0.
                                        if (longestGcRunAfter(p) > 3) {
                                            pCount = 1.1F;
                                        } else {
                                            pCount = parameters.getMinGCClamp() - gcClampThreePrime[p];
                                            pCount /= parameters.getMinGCClamp();
                                            if (pCount < 0) {
                                                pCount = 0;
                                            }
                                            pCount *= pCount; //square it
                                        }

                                    } else {
                                        if (longestGcRunAfter(p) > 3) {
                                            pCount = 1.1F;
                                        } else {
                                            pCount = 0;
                                        }
                                    }
                                    if (pCount < 1) {
                                        // check if self dimer exists
                                        float y = inverseHairpinDG * selfEnergyB[p - searchStart][endLen];
                                        float z = inverseDimerDG * selfEnergyD[p - searchStart][endLen];
                                        y *= y;
                                        z *= z;
                                        if (y < 1 && z < 1) {
                                            // check if self cross dimer exists
                                            float w = inverseSelfDimerDG * selfEnergyF[p - searchStart][endLen];
                                            float u = inverseAmbigDG * selfEnergyH[p - searchStart][endLen];
                                            w *= w;
                                            u *= u;
                                            if (w < 1 && u < 1) {
                                                // if all conditions were checked, then scan for optimal (smallest) Tm
                                                tmMatrix[p][endLen] = calculateTm(p, p + minLength2 + endLen - 1);
                                                float f1 = 0;
                                                // if criteria is melting temperature
                                                if (optimizeTm) {
                                                    taHigh = 0;
                                                    float tmDeviation = scoreLimitA * (tmMatrix[p][endLen] - idealTm);
                                                    // register if Tm is extreme
                                                    if (tmDeviation >= 1) {
                                                        highTmCount++;
                                                    }
                                                    // register if Tm is extreme
                                                    if (tmDeviation <= -1) {
                                                        lowTmCount++;
                                                    }
                                                    f1 = tmDeviation * tmDeviation;
                                                    // if criteria is free energy of oligo-template
                                                } else {
                                                    f1 = 0;
                                                    lastTa = computeClampScore(tmMatrix[p][endLen], endClampScore);
                                                    taHigh = scoreLimitB * (lastTa - idealTa) / 2;
                                                    // register if free energy is extreme
                                                    if (taHigh >= 1) {
                                                        highTaCount++;
                                                    }
                                                    // register if free energy is extreme
                                                    if (taHigh <= -1) {
                                                        lowTaCount++;
                                                    }
                                                    taHigh *= taHigh;
                                                    // assign for statistical purposes
                                                    energyMatrixB[p][endLen] = taHigh;
                                                }
                                                // check 3'-end stability
                                                spareMatrix[p][endLen] = computeDuplexEnergy(p, p + 4);

                                                float dG3PEndLimit = parameters.get3EndDGlimit();

                                                float penalty_D = 0;
                                                // If |dG| of the five 3'-terminal bases is above the
                                                // limit, the penalty is 1 and the oligo is rejected.
                                                // If dG is -4 or higher, the penalty is 0. In
                                                // between it follows 1 minus a squared fraction.
                                                if (Math.abs(spareMatrix[p][endLen]) > dG3PEndLimit) {
                                                    penalty_D = 1;
                                                } else if (spareMatrix[p][endLen] + 4F >= 0) {
                                                    penalty_D = 0;
                                                } else {
                                                    penalty_D = 1F - (float) Math.pow((Math.abs(spareMatrix[p][endLen]) - parameters.get3EndDGlimit()) /
                                                            (parameters.get3EndDGlimit() - 4F), 2);
                                                }
                                                if (penalty_D < 1) {
                                                    if (f1 < 1 && taHigh < 1) {

                                                        // check repetitive/template criteria
                                                        float g = templateScorer.scoreTemplate(start, extension, false);
                                                        // Only oligos that pass every filter get a score
                                                        // below 99.9. The sense scorer bumps candidateCount,
                                                        // while this one bumps candidateIndex.
                                                        if (g < 1) {
                                                            // compute clamp position score
                                                            float clampPositionScore = clampPositionScore(start, extension, false);
                                                            clampPositionScore *= clampPositionScore;

                                                            // CG position relative to the oligo centre
                                                            float penalty5ptimeEndGCcontent = computeEndGcContent(start, extension);

                                                            // compute penalty sum score
                                                            compositeScore = taLow      // penalty for distance from the sequence end
                                                                    + runPenalty        // penalty for runs
                                                                    + y                 // penalty for self dimer/hairpin
                                                                    + z
                                                                    + w                 // penalty for self cross dimer
                                                                    + u
                                                                    + f1                // penalty for Tm value
                                                                    + taHigh            // penalty for free energy
                                                                    + pCount            // penalty for GC clamp
                                                                    + penalty_D         // penalty for high delta G at 3' ends
                                                                    + g                 // penalty for template hits
                                                                    + clampPositionScore               // penalty for CG position at the 3' end
                                                                    + penalty5ptimeEndGCcontent;  // penalty for CG position relative to the centre

                                                            // update counter for value calculations
                                                            candidateIndex++;
                                                        }else {
                                                            scorerRejects++;
                                                        }
                                                    }
                                                } else {
                                                    dg3EndRejects++;
                                                }
                                            } else {
                                                dimerProblemCount++;
                                            }
                                        } else {
                                            hairpinProblemCount++;
                                        }
                                    } else {
                                        spareCount++;
                                    }
                                } else {
                                    runsCount++;
                                }
                            }
                        }

                    } else {
                        positionCount++;  //position penalty too high
                    }
                }
            }
        }
        return compositeScore;
    }

    /**
     * Penalty score of the sense oligo at {@code p} with length offset
     * {@code extension}; 99.9 when a filter rejects it and 100 on error.
     */
    @Override
    protected float computeDeltaG(int p, int extension) {
        float endClampScore = 0;
        int endLen = extension;      // extension beyond minimum oligo length
        float compositeScore = 99.9F;
        try {
            // The fit check comes first here, before computeEndClamp uses substring, which would
            // throw for positions past the end. Any exception is logged and returns 100, one above
            // the reject value 99.9.
            if (p + minLength2 + endLen <= sequenceLength) {
                if (!optimizeTm) {
                    if(minEndLength == 6){
                        endClampScore = this.computeBasicTm(p, sequenceLength - 1);
                    }else {
                        endClampScore =
                                computeEndClamp(
                                        sequenceText.substring(
                                                p, p + Math.min(midProductLen, (sequenceLength - p))));
                    }
                }
                if (!thermoModel.isAvoidedRegion(p, endLen)) {
                    // if there are ambiguous bases within this sense oligo, ignore the oligo
                    if (ambiguousMask[p][endLen]) {
                        ambiguousBaseCount++;
                    } else {
                        // position penalty
                        if (minEndLength == 6 || minEndLength == 1) {
                            // With minEndLength 6 or 1, the penalty grows with the distance from
                            // the sequence start. Otherwise the oligo is rejected outright if it
                            // ends within two bases of the relative SNP position.
                            taLow = p * mgFactor;
                            taLow *= taLow;
                        } else if (p + minLength2 + endLen > snpPosition - sequenceOffset - 2) {
                            taLow = 1;
                        } else {
                            taLow = 0;
                        }
                        if (taLow < 1) {
                            // check CG count for bisulphite
                            if(gcStepCounts[p][endLen] < ((MethylTaqManPrimerParams)parameters).getMinimumSenseCGcount()){
                                cgCountRejects++;
                            }else {
                                boolean hasToConsiderConversionSitesInFind = params.isToConsiderConversionSitesCount();
                                int conversionSitesCount = mismatchCounts[p][endLen];
                                boolean bisulphiteTest =
                                        (!hasToConsiderConversionSitesInFind ? true
                                                : conversionSitesCount >= conversionSitesThreshold);
                                if (bisulphiteTest) {
                                    // check length of runs
                                    int x = bestRunScores[p][endLen];
                                    if (x > 0 && x <= parameters.getMaxRunLen()) {
                                        x--;
                                    }
                                    float runPenalty = x * inverseMaxRunLen;
                                    runPenalty *= runPenalty;
                                    if (runPenalty < 1) {
                                        // GC clamp penalty
                                        float pCount;
                                        if (parameters.getMinGCClamp() > 0) {
                                            if (longestGcRunBefore(p + minLength2 + endLen - 1) > 3) {
                                                pCount = 1.1F;
                                            } else {
                                                // gcClampFivePrime is read at the oligo's last base
                                                // index, p + minLength2 + endLen - 1.
                                                pCount = parameters.getMinGCClamp() - gcClampFivePrime[p + minLength2 + endLen - 1];
                                                pCount /= parameters.getMinGCClamp();
                                                pCount = (pCount < 0) ? 0 : pCount;
                                                pCount *= pCount; //square it
                                            }
                                        } else {
                                            if (longestGcRunBefore(p + minLength2 + endLen - 1) > 3) {
                                                pCount = 1.1F;
                                            } else {
                                                pCount = 0;
                                            }
                                        }
                                        if (pCount < 1) {
                                            // check if self dimer exists
                                            float y = inverseHairpinDG * selfEnergyA[p][endLen];
                                            float z = inverseDimerDG * selfEnergyC[p][endLen];
                                            y *= y;
                                            z *= z;
                                            if (y < 1 && z < 1) {
                                                // check if self cross dimer exists
                                                float w = inverseSelfDimerDG * selfEnergyE[p][endLen];
                                                float u = inverseAmbigDG * selfEnergyG[p][endLen];
                                                w *= w;
                                                u *= u;
                                                if (w < 1 && u < 1) {
                                                    // if all conditions were checked, then scan for optimal (smallest) Tm
                                                    tmMatrix[p][endLen] = calculateTm(p, p + minLength2 + endLen - 1);
                                                    float f1 = 0;
                                                    // if criteria is melting temperature
                                                    if (optimizeTm) {
                                                        taHigh = 0;
                                                        float tmDeviation = scoreLimitA * (tmMatrix[p][endLen] - idealTm);
                                                        // register if Tm is extreme
                                                        if (tmDeviation >= 1) {
                                                            highTmCount++;
                                                        }
                                                        // register if Tm is extreme
                                                        if (tmDeviation <= -1) {
                                                            lowTmCount++;
                                                        }
                                                        f1 = tmDeviation * tmDeviation;
                                                        // if criteria is free energy of oligo-template
                                                    } else {
                                                        f1 = 0;
                                                        lastTa = computeClampScore(tmMatrix[p][endLen], endClampScore);
                                                        taHigh = scoreLimitB * (lastTa - idealTa) / 2;
                                                        // register if free energy is extreme
                                                        if (taHigh >= 1) {
                                                            highTaCount++;
                                                        }
                                                        // register if free energy is extreme
                                                        if (taHigh <= -1) {
                                                            lowTaCount++;
                                                        }
                                                        taHigh *= taHigh;
                                                        // assign for statistical purposes
                                                        energyMatrixA[p][endLen] = taHigh;
                                                    }
                                                    // check 3'-end stability
                                                    spareMatrix[p][endLen] = computeDuplexEnergy(p + minLength2 + endLen - 5,
                                                            p + minLength2 + endLen - 1);

                                                    float dG3PEndLimit = parameters.get3EndDGlimit();

                                                    float penalty_D = 0;
                                                    if (Math.abs(spareMatrix[p][endLen]) > dG3PEndLimit) {
                                                        penalty_D = 1;
                                                    } else if (spareMatrix[p][endLen] + 4F >= 0) {
                                                        penalty_D = 0;
                                                    } else {
                                                        penalty_D = 1F - (float) Math.pow((Math.abs(spareMatrix[p][endLen]) - parameters.get3EndDGlimit()) / (parameters.get3EndDGlimit() - 4F), 2);
                                                    }
                                                    if (penalty_D < 1) {
                                                        if (f1 < 1 && taHigh < 1) {

                                                            // check repetitive/template criteria
                                                            float g = templateScorer.scoreTemplate(p, endLen, true);
                                                            if (g < 1) {
                                                                // compute clamp position score
                                                                float clampPositionScore = clampPositionScore(p, endLen, true);
                                                                clampPositionScore *= clampPositionScore;

                                                                // CG position relative to the oligo centre
                                                                float penalty5ptimeEndGCcontent = computeEndGcContent(p, endLen);

                                                                // compute penalty sum score
                                                                compositeScore = taLow    // penalty for position
                                                                        + runPenalty    // penalty for runs
                                                                        + pCount        // penalty for GC clamp
                                                                        + y             // penalty for self dimer/hairpin
                                                                        + z
                                                                        + w             // penalty for self cross dimer
                                                                        + u
                                                                        + f1            // penalty for Tm value
                                                                        + taHigh        // penalty for free energy
                                                                        + penalty_D     // penalty for high delta G at 3' ends
                                                                        + g             // penalty for template hits
                                                                        + clampPositionScore       // penalty for CG position at the 3' end
                                                                        + penalty5ptimeEndGCcontent;  // penalty for CG position relative to the centre

                                                                // update counter for value calculations
                                                                candidateCount++;
                                                            }else {
                                                                scorerRejects++;
                                                            }
                                                        }
                                                    } else {
                                                        dg3EndRejects++;
                                                    }
                                                } else {
                                                    dimerProblemCount++;
                                                }
                                            } else {
                                                hairpinProblemCount++;
                                            }
                                        } else {
                                            spareCount++;
                                        }
                                    } else {
                                        runsCount++;
                                    }
                                }
                            }
                        } else {
                            positionCount++;  //position penalty too high
                        }
                    }
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
            compositeScore = 100;
        }
        return compositeScore;
    }
    /**
     * Penalty for the distance of a CG dinucleotide from the centre of the
     * oligo, using the variant for even or odd oligo length.
     */
    private float computeEndGcContent(int start, int extension){
        // The oligo length minLength2 + extension decides whether an exact centre pair exists. An
        // even length has a centre CG at indices endLen/2-1 and endLen/2. An odd length has no
        // single centre pair, so both variants below score by distance from the middle.
        if(((this.minLength2 + extension) % 2) == 0){
            return this.evenSymmetricEndGcContent(start, extension);
        }else {
            return this.oddSymmetricEndGcContent(start, extension);
        }
    }
    /**
     * Centre CG penalty for oligos of odd length: looks for a CG dinucleotide
     * within three positions on either side of the centre.
     */
    private float oddSymmetricEndGcContent(int start, int extension){
        int endLen = this.minLength2 + extension;
        String s =
                this.complementSequence.substring(start, start + endLen);
        int half_length = (endLen + 1) / 2;
        int j = half_length - 1;
        half_length--;
        j--;

        int l = j;
        float halfScore1 = 1F;
        float halfScore2 = 1F;
        for (int k = l; k >= l - 2; k--) {
            if (((s.charAt(k) == 'C') && (s.charAt(k + 1) == 'G'))) {

                // The left score is 0 only when 2k+5 equals endLen+1. For an odd endLen that never
                // happens, since one side is odd and the other even, so this early return cannot
                // fire for odd lengths.
                halfScore1 = (k + 1 + (k + 1 + 1) + 1 - (endLen + 1)) / 8F;
                if (halfScore1 == 0F) {
                    return halfScore1;
                }
            }
        }
        l = half_length;
        for (int k = l; k <= l + 2; k++) {
            if (((s.charAt(k) == 'C') && (s.charAt(k + 1) == 'G'))) {

                // The right score is (2k+3-(endLen+1))/8. With endLen 21 and k = 10 it is
                // (23-22)/8 = 0.125, so the left and right formulas sit one step apart.
                halfScore2 = (k + 1 + (k + 1 + 1) - 1 - (endLen + 1)) / 8F;
                if (halfScore2 == 0F) {
                    return halfScore2;
                }
            }
        }
        if (halfScore1 == 1F && halfScore2 == 1F) {
            // With no CG on either side, the oligo is scored as if a CG sat three bases right of
            // the centre. With endLen 21 that is x = 13, giving (29-22)/8 = 0.875 and then 0.766
            // once squared.
            int x = half_length + 3;
            halfScore1 = (x + 1 + (x + 1 + 1) - 1 - (endLen + 1)) / 8F;
            return halfScore1 * halfScore1;
        }
        halfScore1 = halfScore1 * halfScore1;
        halfScore2 = halfScore2 * halfScore2;
        // If only one side found a CG, the other side keeps 1 and squares to 1, so the smaller
        // value, from the side that found one, wins.
        return (halfScore1 < halfScore2) ? halfScore1 : halfScore2;
    }
    /** Centre CG penalty for oligos of even length. */
    private float evenSymmetricEndGcContent(int start, int extension){
        int endLen = this.minLength2 + extension;
        String s =
                this.complementSequence.substring(start, start + endLen);
        int half_length = endLen / 2;
        int j = half_length - 1;

        int l = half_length - 1;
        float halfScore1 = 1F;
        float halfScore2 = 1F;
        for (int k = l; k >= l - 2; k--) {
            if (((s.charAt(k) == 'C') && (s.charAt(k + 1) == 'G'))) {
                // The even-length score is (endLen-(k+1)-(j+1))/4, where j = endLen/2 - 1. With
                // endLen 20 and j = 9 this is (10-(k+1))/4, which is 0 at k = 9, the centre pair,
                // and returns at once.
                halfScore1 = (endLen - (k + 1) - (j + 1)) / 4F;
                if (halfScore1 == 0F) {
                    return halfScore1;
                }
            }
        }
        l = j;
        // The right-hand scan starts at the same index j as the left, so k = j is checked twice.
        // For k > j the score goes negative, for example -0.25 at k = 10, and is squared before it
        // is compared.
        for (int k = l; k <= l + 2; k++) {
            if (((s.charAt(k) == 'C') && (s.charAt(k + 1) == 'G'))) {
                halfScore2 = (endLen - (k + 1) - (j + 1)) / 4F;
                if (halfScore2 == 0F) {
                    return halfScore2;
                }
            }
        }
        if (halfScore1 == 1F && halfScore2 == 1F) {
            // With no CG found, the CG is placed three bases past the centre. With endLen 20 that
            // is x = 12, giving (20-13-10)/4 = -0.75 and 0.5625 once squared.
            int x = j + 3;
            halfScore1 = (endLen - (x + 1) - (j + 1)) / 4F;
            return halfScore1 * halfScore1;
        }
        halfScore1 = halfScore1 * halfScore1;
        halfScore2 = halfScore2 * halfScore2;
        return (halfScore1 < halfScore2) ? halfScore1 : halfScore2;
    }
    /**
     * Returns a score based on the position of a CG dinucleotide within the last
     * four bases of the oligo (reverse complement for the antisense strand),
     * penalising CG pairs further from the 3' end.
     */
    private float clampPositionScore(int start, int extension, boolean senseStrand) {
        int endLen = minLength2 + extension;
        String s;
        //create the segment string
        if (senseStrand) {
            s = sequenceText.substring(start, start + endLen);
        } else {
            s = GeneralUtility.reverseComplement(sequenceText.substring(start, start + endLen));
        }
        for (int k = endLen - 2; k >= endLen - 4; k--) {
            if (((s.charAt(k) == 'C') && (s.charAt(k + 1) == 'G'))) {
                // Only the three pair starts endLen-2, endLen-3 and endLen-4 are checked, from the
                // 3' end inward, and the first hit decides the score. With endLen 20, a CG at k =
                // 18 scores 0, at k = 17 scores 0.25 and at k = 16 scores 0.5.
                return gcPositionScore(k, endLen);
            }
        }
        // With no CG in the last four bases, the pair is scored as if it started at endLen-5. That
        // gives (endLen-1-(endLen-5)-1)/4 = 0.75 before squaring.
        return gcPositionScore(endLen - 5, endLen);
    }
    /** Penalty for a CG dinucleotide at index k: 0 at the very 3' end, 0.25 more per base away from it. */
    private float gcPositionScore(int k, int endLen) {
        // Here k is the 0-based start of the C. The value is 0 when the CG forms the last two
        // bases, k = endLen-2, and grows by 0.25 for each base further from the 3' end.
        return (endLen - 1 - k - 1) / 4F;
    }
    @Override
    protected void resetCounters() {
        super.resetCounters();
        cgCountRejects = 0;
    }
    /**
     * Appends the CG count rejections to the base class problem summary; the
     * ambiguous-base count is cleared unless repeated oligo filtration is on.
     */
    @Override
    protected String describeProblems() {
        //in this case ignore ambiguous bases count...
        if(!params.getIsToConsiderRepeatedOligoFiltration()) {
            // With overlap filtering off, ambiguous-base rejects are zeroed before the base
            // summary is built, so they are not reported. The count is changed for good, not just
            // for this summary.
            this.ambiguousBaseCount = 0;
        }
        StringBuffer sb = new StringBuffer(super.describeProblems());
        //fix count
        int i = cgCountRejects;
        // The CG rejects are added to totalProblems every time this method is called.
        totalProblems += i;
        //write final numbers of errors
        if (i > 0)
            if (this.cgCountRejects > 0) {
                sb.append(" CG di-nucleotide Count: ");
                sb.append(integerFormat.format(cgCountRejects));
            }
        return sb.toString();
    }
    /**
     * Pairs sense and antisense bucket candidates, scores each pair and keeps
     * the best ones in {@code bestPairs}.
     *
     * @return the number of pairs accepted
     */
    @Override
    protected int combinePairs() {
        int i = 0;
        DimerResult.setGlobalCount(minLength2);
        bestPairs = new DimerResult[tempOffset + 1];
        for (int k = 0; k <= tempOffset; k++) {
            bestPairs[k] = new DimerResult(99.9F);
        }
        DimerResult recordCopy = new DimerResult();
        DimerResult record2 = new DimerResult();
        DimerResult record3 = new DimerResult();
        float[] w = {0, 0};
        // when not optimising Tm, tighten the bucket limits
        if (!optimizeTm) {
            tmLow--;
            tmHigh--;
            maxScore++;
        }
        float f1;
        maxScore += (tmLow + tmHigh);
        // f2 scales the Tm difference so that a gap equal to getMaxTmMismatch gives about 0.999,
        // and its square gives about 0.998. Any larger gap squares past 1 and is rejected.
        float f2 = 0.999F / parameters.getMaxTmMismatch();
        int maxN = parameters.getMaxAmpliconN();
        int sense = 0;   // sense primer index from buckets
        int j = 0;  //antisense primer index from buckets
        baseOffset = 0;  //definitive pairs counter
        int limit1 = senseBuckets.length - 1;      //upper bound for loop
        int limit2 = antisenseBuckets.length - 1;  //upper bound for loop
        float matchScore;

        int iterations = calcProgressStep(limit1);
        // The last bucket of each array is never paired, because both loops stop one short of
        // length.
        for (sense = 0; sense < limit1 && resultStore.isRunning(); sense++) {
            if (((sense + 1) % 100) == 0)
                resultStore.updateCurrentValue(iterations);
            int senseStart = senseBuckets[sense].startIndex;
            int senseExtension = senseBuckets[sense].endIndex;
            for (j = 0; j < limit2; j++) {
                //retrieve antisense oligo
                int antisense_start = antisenseBuckets[j].startIndex;
                int antisenseEnd = antisenseBuckets[j].endIndex;
                //the antisense oligo must start after the sense oligo
                if (senseStart + senseExtension + minLength2 + 1 > antisense_start) {
                    prodLenRejects++;
                } else {
                    // The cut-off is the lower of the global limit and the rating of the worst
                    // kept pair. Each later check adds one more penalty to matchScore and compares
                    // it with f1, so a pair is dropped as soon as its running total can no longer
                    // make the list.
                    f1 = Math.min(maxScore, bestPairs[tempOffset - 1].rating);

                    // compute score: sum of bucket scores + squared Tm difference
                    matchScore = energyMatrixC[senseStart][senseExtension] + energyMatrixD[antisense_start][antisenseEnd] +
                            (f2 * (tmMatrix[senseStart][senseExtension] - tmMatrix[antisense_start][antisenseEnd])) *
                                    (f2 * (tmMatrix[senseStart][senseExtension] - tmMatrix[antisense_start][antisenseEnd]));

                    // test if current value is below requirements
                    if ((f2 * (tmMatrix[senseStart][senseExtension] - tmMatrix[antisense_start][antisenseEnd])) * (f2 * (tmMatrix[senseStart][senseExtension] -
                            tmMatrix[antisense_start][antisenseEnd])) > 1) {
                        //the difference in melting temperatures of the primer pair is too large
                        tmMismatchRejects++;
                    } else if (matchScore < f1) {
                        float dimerScore = templateScorer.scoreTemplate(senseStart, antisense_start + minLength2 + antisenseEnd);
                        if (dimerScore >= 1) {
                            dimerRejects++;
                        } else if (matchScore + dimerScore < f1) {

                            int total_length = antisense_start + minLength2 + antisenseEnd - senseStart;

                            // penalty for the product length
                            float optimalScore = computeRegionPenalty(total_length);
                            if (optimalScore > 1) {
                                avoidedRegionCount++;
                            } else if (matchScore + dimerScore + optimalScore < f1) {

                                //product length cannot be smaller than minProductLength or bigger than maxProductLength
                                if (total_length < minProductLength || total_length > maxProductLength) {
                                    //wrong length prodLenRejects
                                    prodLenRejects++;
                                } else {
                                    // count ambiguous bases between the primers
                                    int x = countAmbiguousInRange(senseStart + senseExtension, antisense_start - 1);
                                    float penalty_C = 0;
                                    // Ambiguous bases between the primers: none costs 0, more than
                                    // maxN rejects the pair with 99.9, and otherwise the cost is
                                    // (0.999*x/maxN) squared. For example, x = 2 with maxN = 4
                                    // costs about 0.25.
                                    if (x <= 0) {
                                        penalty_C = 0;
                                    } else if (x > maxN) {
                                        penalty_C = 99.9F;
                                    } else {
                                        penalty_C = (0.999F * x / maxN) * (0.999F * x / maxN);
                                    }
                                    if (penalty_C > 1) {
                                        ambiguousRejects++;
                                    } else if (matchScore + dimerScore + optimalScore + penalty_C < f1) {
                                        float productAv_ta = computeBasicTm(senseStart, senseStart + total_length - 1);

                                        float maxPrimerTM = Math.min(tmMatrix[senseStart][senseExtension], tmMatrix[antisense_start][antisenseEnd]);

                                        float penalty_T = computeClampScore(maxPrimerTM, productAv_ta);

                                        float fd;
                                        if (optimizeTm) {
                                            fd = 0;
                                        } else {
                                            fd = scoreLimitB * (penalty_T - idealTa);
                                            if (fd >= 1) {
                                                highTaRejects++;
                                            }
                                            //count
                                            if (fd <= -1) {
                                                lowTaRejects++;
                                            }
                                            fd *= fd;
                                        }
                                        // fd < 1 is tested separately because fd has already been
                                        // squared. This rejects products whose Ta deviation
                                        // reaches one scoring unit, even when the running sum is
                                        // still under f1.
                                        if (matchScore + dimerScore + optimalScore + penalty_C + fd < f1 && fd < 1) {
                                            float[] g = findBestPairing(senseStart, senseExtension + minLength2, antisense_start, antisenseEnd + minLength2);
                                            float lower_limit = tmFactor * g[0];
                                            lower_limit = lower_limit * lower_limit;
                                            float inc_tmAv = saltFactor * g[1];
                                            inc_tmAv = inc_tmAv * inc_tmAv;
                                            float penalty_S = matchScore + dimerScore + optimalScore + penalty_C + fd + lower_limit + inc_tmAv;
                                            if (lower_limit > 1 || inc_tmAv > 1) {
                                                pairingRejects++;
                                            } else if (penalty_S < f1) {
                                                // copy contents to the temporary result set
                                                recordCopy.setAll(senseStart, senseExtension, antisense_start, antisenseEnd, penalty_S, x, penalty_T, g[0], g[1], bestMatchLength, bestMatchOffset);
                                                if (tempOffset == 1) {
                                                    // only one pair is kept
                                                    if (recordCopy.rating<bestPairs[0].rating) {
                                                        bestPairs[0].copyFrom(recordCopy);
                                                        baseOffset = 1;
                                                    }
                                                    // pairs are sorted by penalty in ascending order
                                                } else {
                                                    boolean flag2 = false;
                                                    // This is an insertion into bestPairs, which is kept
                                                    // sorted by ascending rating. Once the new record
                                                    // takes slot m, each later slot is shifted down one
                                                    // place through record2 and record3. The loop bound
                                                    // m < baseOffset+1 limits the scan to the slots
                                                    // filled so far plus one.
                                                    for (int m = 0; m < tempOffset && m < baseOffset + 1; m++) {
                                                        if (!flag2) {
                                                            if (recordCopy.rating < bestPairs[m].rating) {
                                                                flag2 = true;
                                                                baseOffset++;
                                                                record2.copyFrom(bestPairs[m - 0]);
                                                                bestPairs[m].copyFrom(recordCopy);
                                                                // overlapping pairs of the same/similar kind are not allowed
                                                            } else if (params.getIsToConsiderRepeatedOligoFiltration() && recordCopy.overlaps(bestPairs[m])) {
                                                                // With overlap filtering on, a record that overlaps
                                                                // a better pair already kept is dropped without
                                                                // being inserted.
                                                                break;
                                                            }
                                                        }
                                                        if (flag2) {
                                                            // check for overlap
                                                            if (params.getIsToConsiderRepeatedOligoFiltration() && recordCopy.overlaps(record2)) {
                                                                // With overlap filtering on, a new record that
                                                                // overlaps the entry it displaced undoes the count
                                                                // increment. The shift then stops, although the new
                                                                // record stays in slot m.
                                                                baseOffset--;
                                                                break;
                                                            } else {
                                                                // shift the remaining pairs down by one
                                                                record3.copyFrom(bestPairs[m + 1]);
                                                                bestPairs[m + 1].copyFrom(record2);
                                                                record2.copyFrom(record3);
                                                            }
                                                        }
                                                    }
                                                }
                                                // baseOffset can pass tempOffset when pairs keep
                                                // being inserted into a full list. It is capped so
                                                // that the returned count never exceeds the number
                                                // of slots kept.
                                                if (baseOffset > tempOffset) {
                                                    baseOffset = tempOffset;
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
        }
        return baseOffset;
    }
}
