/*
 * Searches a sequence for Scorpion primer pairs, either around a SNP or on both sides of a beacon
 * probe. A search first fixes a window of the raw sequence and the sense and antisense start
 * ranges, through getSearchLimit or applyBeaconRange. findPrimers then runs the inherited
 * table-building, pairing and reporting steps in a fixed order. computeDeltaG and estimateTm score
 * single sense and antisense candidates as sums of squared, normalized penalty terms, each of
 * which must stay below 1, and bump one reject counter at the first term that fails. These
 * counters live in the superclass and are read back through the getters at the end.
 */
package com.braderen.common.primer.search;

import com.braderen.common.beacon.data.BeaconProbe;
import com.braderen.common.general.data.SearchOptions;
import com.braderen.common.general.data.SequenceData;
import com.braderen.common.oligo.constraint.OligoScorer;
import com.braderen.common.oligo.data.ReactionConditions;
import com.braderen.common.primer.PrimerBundle;
import com.braderen.common.primer.data.ScorpionPrimerParams;
import com.braderen.common.snp.data.Snp;
import com.braderen.common.tempstruct.data.TemplateStruct;

/**
 * Scorpion SNP Primer Search.
 */
public class ScorpionSnpPrimer extends PrimerSearcher {
    /**
     * Kept with its Scorpion-specific type so this class can call getSearchLocation,
     * get3EndDGlimit, getMaxRunLen and the length-range setters; it is the same object that is
     * passed to the superclass.
     */
    protected ScorpionPrimerParams params;

    /**
     * Builds a SNP-based search. Throughout this class Integer.MAX_VALUE in snpPosition marks that
     * no SNP position is set, and the score threshold is raised to 5.0 only when a real position
     * is present.
     */
    public ScorpionSnpPrimer(String sequence, Snp snp, SequenceData sequenceData,
                             ScorpionPrimerParams params, ReactionConditions conditions, SearchOptions searchOptions,
                             OligoScorer scorer, TemplateStruct parameters)
    {
        super(sequence, snp, sequenceData, params, conditions, searchOptions, scorer, parameters);
        this.params = params;
        if (snpPosition != Integer.MAX_VALUE) {
            scoreThreshold = 5.0f;
        }
    }

    /**
     * Builds a search without a Snp argument; scoreThreshold keeps whatever value the superclass
     * assigns.
     */
    public ScorpionSnpPrimer(SequenceData sequenceData, ScorpionPrimerParams params,
                             ReactionConditions conditions, SearchOptions searchOptions,
                             String sequence, OligoScorer scorer, TemplateStruct parameters)
    {
        super(sequenceData, params, conditions, searchOptions, sequence, scorer, parameters);
        this.params = params;
    }

    /**
     * Calculates the primer search range.
     *
     * @return the search state
     */
    @Override
    protected int getSearchLimit() {
        // Reset before the range setters so that a margin left from an earlier search cannot shift
        // senseRange.
        leftMargin = 0;
        // The raw sequence must be able to hold two minimum-length primers.
        if (rawSequenceLength < 2 * minLength2) {
            setAnnotation(PrimerBundle.getValue("SEQ_LEN_SMALL1") + rawSequenceLength + PrimerBundle.getValue("SEQ_LEN_SMALL2"));
            return state;
        }
        // minEndLength selects the range mode: 0 calls setRangeDownstream, 1 setRangeUpstream, 2
        // the SNP window or the head when no SNP is set, and 5 the template range; any other value
        // keeps the window and ends that are already set.
        switch (minEndLength) {
            case 0:
                setRangeDownstream();
                break;
            case 1:
                setRangeUpstream();
                break;
            case 2:
                switch (snpPosition) {
                    case Integer.MAX_VALUE:
                        setRangeHead();
                        break;
                    default:
                        setRangeAroundSnp();
                        break;
                }
                break;
            case 5:
                setRangeFromTemplate();
                break;
            default:
                break;
        }
        // These checks need room for a minimum-length primer on each side of the SNP. For example,
        // with minLength2 18 and the SNP at window position 19, 18 > 17 fails the sense check. The
        // last two checks repeat the test with the pairCounter spacer added.
        if (snpPosition != Integer.MAX_VALUE) {
            if (minLength2 > snpPosition - sequenceOffset - 2) {
                setAnnotation(PrimerBundle.getValue("MIN_SENSE_PRIMER_EXCEEDS_SNP"));
                return state;
            }
            if (snpPosition - sequenceOffset + minLength2 + 1 > sequenceLength) {
                setAnnotation(PrimerBundle.getValue("MIN_ANTISENSE_PRIMER_EXCEEDS_SNP"));
                return state;
            }
            if (minLength2 + pairCounter > snpPosition) {
                setAnnotation(PrimerBundle.getValue("MIN_SENSE_PRIMER_SNP_DIS_EXCEEDS"));
                return state;
            }
            if (minLength2 + pairCounter > sequenceLength + sequenceOffset - snpPosition) {
                setAnnotation(PrimerBundle.getValue("MIN_ANTI_PRIMER_SNP_DIS_EXCEEDS"));
                return state;
            }
        }
        if (sequenceLength < 2 * minLength2) {
            setAnnotation(PrimerBundle.getValue("SEARCH_RANGE_SMALL1") + sequenceLength + PrimerBundle.getValue("SEARCH_RANGE_SMALL2"));
            return state;
        }
        // Search location 5 selects a different message key for the same failure.
        if (sequenceLength < minProductLen) {
            if (params.getSearchLocation() == 5) {
                setAnnotation(PrimerBundle.getValue("MIN_PDT_LEN_RANGE"));
            } else {
                setAnnotation(PrimerBundle.getValue("MIN_PDT_LEN"));
            }
            return state;
        }
        // Range counts are inclusive: senseEnd 118 with leftMargin 0 gives 119 sense start
        // positions. A count below 1 means the ends crossed and no start is possible.
        senseRange = 1 + senseEnd - leftMargin;
        if (senseRange < 1) {
            setAnnotation(PrimerBundle.getValue("FAILED_LEN_CRITERIA_SENSE"));
            return state;
        }
        antisenseRange = 1 + antisenseEnd - searchStart;
        if (antisenseRange < 1) {
            setAnnotation(PrimerBundle.getValue("FAILED_LEN_CRITERIA_ANTI"));
            return state;
        }
        // Limits are exclusive bounds one past the last allowed start. Every path returns state; a
        // failed check reports through setAnnotation and returns before these limits are set.
        senseLimit = 1 + senseEnd;
        antisenseLimit = 1 + antisenseEnd;
        return state;
    }

    @Override
    protected void setRangeAroundSnp() {
        // The spacer reserved between the sense primer and the SNP is 9 + 7 + 6 = 22 bases;
        // getSearchLimit, computeDeltaG and computeLengthPenalty all read it afterwards.
        pairCounter = 9 + "CGCGATC".length() + 6;
        // Window is centered on the SNP and clamped to the sequence. With snpPosition 500,
        // maxProductLen 200, minLength2 18 and a raw length of 1000: start = 500 - 199 + 41 = 342,
        // and sequenceLength = min(659, 1000) - 342 + 1 = 318.
        int start = Math.max(snpPosition - (maxProductLen - 1) + (pairCounter + (minLength2 + 1)), 1);
        sequenceLength = Math.min(snpPosition + (maxProductLen - 1) - (minLength2 + pairCounter), rawSequence.length())
                - start + 1;
        // When the clamped window covers the whole sequence, the raw sequence is used unchanged
        // with offset 0.
        if (sequenceLength < rawSequence.length()) {
            sequenceText = rawSequence.substring(start - 1, (start - 1) + sequenceLength);
            sequenceOffset = start - 1;
        } else {
            sequenceText = rawSequence;
            sequenceLength = rawSequence.length();
            sequenceOffset = 0;
        }
        leftMargin = 0;
        // Ends are window-relative. Sense starts must leave minLength2 + 1 bases plus the spacer
        // before the SNP, and antisense starts begin pairCounter - 1 bases past it. In the example
        // above, offset 341 gives senseEnd 118, searchStart 180 and antisenseEnd 300.
        senseEnd = snpPosition - sequenceOffset - pairCounter - (minLength2 + 1);
        searchStart = snpPosition - sequenceOffset + (pairCounter - 1);
        antisenseEnd = sequenceLength - (minLength2 - 1) - 1;
    }

    /**
     * Scores a sense primer candidate.
     *
     * @param start       The starting position in the search sequence.
     * @param extraOffset Length index above the minimum primer length.
     * @return The combined penalty score, 99.9 if rejected, 100 on error.
     */
    @Override
    protected float computeDeltaG(int start, int extraOffset) {
        // 99.9 is kept by every path that rejects a candidate. An accepted sum has eleven terms,
        // each below 1, so it stays under 11, well below both 99.9 and the 100 returned on
        // exceptions.
        float basicTa1 = 0, score = 99.9f;
        try {
            // the sense primer has to end before the SNP spacer
            if (start + minLength2 + extraOffset <= snpPosition - sequenceOffset - pairCounter - 1) {
                // basicTa1 feeds computeClampScore and is needed only when Ta rather than Tm is
                // optimized. Mode 6 measures from start to the window's end; the other modes use
                // at most midProductLen bases, so the piece is shorter near the end.
                if (!optimizeTm) {
                    if (minEndLength == 6) {
                        basicTa1 = computeBasicTm(start, sequenceLength - 1);
                    } else {
                        int ilen = Math.min(midProductLen, sequenceLength - start);
                        basicTa1 = basicMeltingTemp(sequenceText.substring(start, start + ilen));
                    }
                }
                // A candidate excluded by thermoModel returns 99.9 without touching any counter; a
                // masked ambiguous one is counted in ambiguousBaseCount.
                if (!thermoModel.isExcluded(start, extraOffset)) {
                    if (!ambiguousMask[start][extraOffset]) {
                        int primerLen = minLength2 + extraOffset;
                        // Modes 6 and 1 penalize distance from the window start quadratically.
                        // With mgFactor 0.01, start 50 gives 0.25, and from start 100 on the
                        // penalty reaches 1 and rejects. The other modes apply only a 0 or 1 test
                        // against the spacer limit.
                        if (minEndLength != 6 && minEndLength != 1) {
                            distancePenalty = start + primerLen > snpPosition - sequenceOffset - pairCounter - 1 ? 1.0f : 0.0f;
                        } else {
                            distancePenalty = mgFactor * start;
                            distancePenalty *= distancePenalty; // distance from start
                        }
                        if (distancePenalty < 1) {
                            // A run no longer than the allowed maximum is shortened by one before
                            // scaling, and a zero run stays zero. With a maximum of 4 and
                            // inverseMaxRunLen 0.25, a run of 4 becomes 3 and scores 0.5625, while
                            // a run of 5 scores 1.5625 and is rejected.
                            int runLen = bestRunScores[start][extraOffset];
                            if (runLen > 0 && runLen <= params.getMaxRunLen()) {
                                runLen--;
                            }
                            float diff = inverseMaxRunLen * runLen;
                            float runScore = diff * diff;
                            if (runScore < 1) {
                                // When a minimum clamp is set, a GC run longer than 3 before the
                                // 3' end forces 1 and rejects the candidate. Otherwise the
                                // shortfall is squared: a minimum of 2 with a clamp count of 1
                                // gives 0.25, and a count at or above the minimum gives 0. Without
                                // a minimum, a long run still rejects through 1.1.
                                float gcClampVal = params.getMinGCClamp();
                                float gcClamp;
                                if (gcClampVal > 0) {
                                    if (longestGcRunBefore(primerLen + start - 1) > 3) {
                                        gcClamp = 1.0f;
                                    } else {
                                        float diff1 = (gcClampVal - gcClampFivePrime[primerLen + start - 1]) / gcClampVal;
                                        gcClamp = diff1 < 0 ? 0.0f : diff1 * diff1;
                                    }
                                } else if (longestGcRunBefore(primerLen + start - 1) > 3) {
                                    gcClamp = 1.1f;
                                } else {
                                    gcClamp = 0.0f;
                                }
                                // Hairpin and dimer terms come from the sense matrices A and C,
                                // indexed by the absolute start. Either term reaching 1 counts in
                                // hairpinProblemCount, while self-dimer or ambiguous energy
                                // reaching 1 counts in dimerProblemCount.
                                if (gcClamp < 1) {
                                    float hairpinDiff = inverseHairpinDG * selfEnergyA[start][extraOffset];
                                    float hairpin = hairpinDiff * hairpinDiff;
                                    float dimerDiff = inverseDimerDG * selfEnergyC[start][extraOffset];
                                    float dimer = dimerDiff * dimerDiff;
                                    if (hairpin < 1 && dimer < 1) {
                                        float selfDimerDiff = inverseSelfDimerDG * selfEnergyE[start][extraOffset];
                                        float selfDimer = selfDimerDiff * selfDimerDiff;
                                        float ambigDiff = inverseAmbigDG * selfEnergyG[start][extraOffset];
                                        float ambig = ambigDiff * ambigDiff;
                                        if (selfDimer < 1 && ambig < 1) {
                                            // Tm is stored per candidate in ta3MatrixExp. Only one
                                            // of tmScore and taPenalty can be nonzero. taPenalty
                                            // is a field, so it is zeroed in Tm mode to keep a
                                            // value from an earlier candidate out of the sum and
                                            // out of the later test.
                                            ta3MatrixExp[start][extraOffset] = calculateTm(start, start + primerLen - 1);
                                            float tmScore;
                                            if (optimizeTm) {
                                                taPenalty = 0;
                                                // Counters record which side failed. With
                                                // scoreLimitA 0.2, a Tm 5 degrees above idealTm
                                                // gives diff1 = 1. That candidate is counted in
                                                // highBsCount, and it also fails tmScore < 1.
                                                float diff1 = scoreLimitA * (ta3MatrixExp[start][extraOffset] - idealTm);
                                                if (diff1 >= 1) highBsCount++;
                                                if (diff1 <= -1) lowBsCount++;
                                                tmScore = diff1 * diff1;
                                            } else {
                                                tmScore = 0;
                                                ta1Opt = computeClampScore(ta3MatrixExp[start][extraOffset], basicTa1);
                                                // The Ta deviation is halved before squaring. The
                                                // squared value is stored in positions for this
                                                // candidate.
                                                taPenalty = scoreLimitB * (ta1Opt - idealTa) / 2.0f;
                                                if (taPenalty >= 1) highDeltaCount++;
                                                if (taPenalty <= -1) lowDeltaCount++;
                                                taPenalty *= taPenalty;
                                                positions[start][extraOffset] = taPenalty;
                                            }
                                            // The 3' end stability is the duplex energy of the
                                            // primer's last five bases.
                                            primerExt[start][extraOffset] = computeDuplexEnergy(start + primerLen - 5, start + primerLen - 1);
                                            float dg3EndLimit = params.get3EndDGlimit();
                                            float primerEnd;
                                            // Energies beyond the limit reject. Energies no lower
                                            // than -4 cost nothing. Between those bounds the cost
                                            // rises toward the limit: with a limit of 9 and an
                                            // energy of -6.5, (6.5 - 9) / (9 - 4) = -0.5, so
                                            // primerEnd = 1 - 0.25 = 0.75.
                                            if (Math.abs(primerExt[start][extraOffset]) > dg3EndLimit) {
                                                primerEnd = 1.0f;
                                            } else {
                                                primerEnd = 4.0f + primerExt[start][extraOffset] >= 0.0F ? 0.0f
                                                        : 1.0f - (float) Math.pow((Math.abs(primerExt[start][extraOffset])
                                                        - params.get3EndDGlimit()) / (params.get3EndDGlimit() - 4.0f), 2.0d);
                                            }
                                            if (primerEnd < 1) {
                                                // A candidate failing the tmScore or taPenalty test
                                                // keeps 99.9 and is not counted in any reject
                                                // counter. Template energy is tested last, with true
                                                // passed here and false in estimateTm.
                                                if (tmScore < 1 && taPenalty < 1) {
                                                    float templateScore = templateModel.templateEnergy(start, extraOffset, true);
                                                    if (templateScore < 1) {
                                                        // The accepted score is the unweighted sum of all
                                                        // eleven terms, and candidateCount counts accepted
                                                        // sense candidates.
                                                        score = distancePenalty + runScore + gcClamp + hairpin + dimer
                                                                + selfDimer + ambig + tmScore + taPenalty + primerEnd + templateScore;
                                                        candidateCount++;
                                                    } else {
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
                        } else {
                            positionCount++;
                        }
                    } else {
                        ambiguousBaseCount++;
                    }
                }
            }
            return score;
        } catch (Exception e) {
            // Any exception thrown while scoring, such as an index outside a precomputed matrix,
            // is printed and scored 100.
            e.printStackTrace();
            return 100.0f;
        }
    }

    /**
     * Scores an antisense primer candidate.
     *
     * @param start       The starting position in the search sequence.
     * @param extraOffset Length index above the minimum primer length.
     * @return The combined penalty score, 99.9 if rejected.
     */
    @Override
    protected float estimateTm(int start, int extraOffset) {
        // Scores antisense starts with the same chain of terms as computeDeltaG, with four
        // differences: no SNP-spacer gate, a test that the primer fits in the window, distance
        // measured from the window end, and no exception handling.
        int primerIndex = extraOffset;
        int position = start;
        float basicTa1 = 0;
        float score = 99.9f;
        if (!optimizeTm) {
            if (minEndLength == 6) {
                basicTa1 = computeBasicTm(position, sequenceLength - 1);
            } else {
                // In both branches the Ta reference runs from position, over the rest of the
                // window in mode 6 and otherwise over at most midProductLen bases.
                basicTa1 = computeBasicTm(position, position + Math.min(midProductLen, sequenceLength - position) - 1);
            }
        }
        if (!thermoModel.isExcluded(position, primerIndex)) {
            if (!ambiguousMask[position][primerIndex]) {
                int primerLen = minLength2 + primerIndex;
                // A primer reaching past the window end returns 99.9 and is not counted.
                if (position + primerLen <= sequenceLength) {
                    // Modes 6 and 0 penalize the gap between the primer's end and the window end.
                    // With mgFactor 0.01, sequenceLength 300 and a primer ending at 250, the gap
                    // is 50 and the penalty is 0.25.
                    if (minEndLength != 6 && minEndLength != 0) {
                        distancePenalty = 0.0f;
                    } else {
                        distancePenalty = mgFactor * (sequenceLength - (position + primerLen)); // distance from [sequenceLength - 1]
                        distancePenalty *= distancePenalty;
                    }
                    if (distancePenalty < 1) {
                        int runLen = bestRunScores[position][primerIndex];
                        if (runLen > 0 && runLen <= params.getMaxRunLen()) {
                            runLen--;
                        }
                        float diff = inverseMaxRunLen * runLen;
                        float runScore = diff * diff;
                        if (runScore < 1) {
                            float gcClampVal = params.getMinGCClamp();
                            float gcClamp;
                            if (gcClampVal > 0) {
                                // The antisense clamp is read at the start position, from
                                // gcClampThreePrime and from the GC run after that position.
                                if (longestGcRunAfter(position) > 3) {
                                    gcClamp = 1.0f;
                                } else {
                                    float diff1 = (gcClampVal - gcClampThreePrime[position]) / gcClampVal;
                                    gcClamp = diff1 < 0 ? 0.0f : diff1 * diff1;
                                }
                            } else if (longestGcRunAfter(position) > 3) {
                                gcClamp = 1.1f;
                            } else {
                                gcClamp = 0.0f;
                            }
                            if (gcClamp < 1) {
                                // Antisense energy matrices B, D, F and H are indexed from
                                // searchStart, so position must be at least searchStart. The sense
                                // matrices are indexed by absolute start instead.
                                float hairpinDiff = inverseHairpinDG * selfEnergyB[position - searchStart][primerIndex];
                                float hairpin = hairpinDiff * hairpinDiff;
                                float dimerDiff = inverseDimerDG * selfEnergyD[position - searchStart][primerIndex];
                                float dimer = dimerDiff * dimerDiff;
                                if (hairpin < 1 && dimer < 1) {
                                    float selfDimerDiff = inverseSelfDimerDG * selfEnergyF[position - searchStart][primerIndex];
                                    float selfDimer = selfDimerDiff * selfDimerDiff;
                                    float ambigDiff = inverseAmbigDG * selfEnergyH[position - searchStart][primerIndex];
                                    float ambig = ambigDiff * ambigDiff;
                                    if (selfDimer < 1 && ambig < 1) {
                                        ta3MatrixExp[position][primerIndex] = calculateTm(position, position + primerLen - 1);
                                        float tmScore;
                                        if (optimizeTm) {
                                            taPenalty = 0;
                                            float diff1 = scoreLimitA * (ta3MatrixExp[position][primerIndex] - idealTm);
                                            if (diff1 >= 1) highBsCount++;
                                            if (diff1 <= -1) lowBsCount++;
                                            tmScore = diff1 * diff1;
                                        } else {
                                            tmScore = 0;
                                            ta1Opt = computeClampScore(ta3MatrixExp[position][primerIndex], basicTa1);
                                            taPenalty = scoreLimitB * (ta1Opt - idealTa) / 2.0f;
                                            if (taPenalty >= 1) highDeltaCount++;
                                            if (taPenalty <= -1) lowDeltaCount++;
                                            taPenalty *= taPenalty;
                                            // The squared Ta penalty for antisense candidates is
                                            // stored in energyMatrixB.
                                            energyMatrixB[position][primerIndex] = taPenalty;
                                        }
                                        // On this strand an antisense primer's 3' end lies at its
                                        // left edge, so the five bases starting at position are
                                        // used.
                                        primerExt[position][primerIndex] = computeDuplexEnergy(position, position + 4);
                                        float dg3EndLimit = params.get3EndDGlimit();
                                        float primerEnd;
                                        if (Math.abs(primerExt[position][primerIndex]) > dg3EndLimit) {
                                            primerEnd = 1.0f;
                                        } else {
                                            primerEnd = 4.0f + primerExt[position][primerIndex] >= 0.0F ? 0.0f
                                                    : 1.0f - (float) Math.pow((Math.abs(primerExt[position][primerIndex])
                                                    - params.get3EndDGlimit()) / (params.get3EndDGlimit() - 4.0f), 2.0d);
                                        }
                                        if (primerEnd < 1) {
                                            if (tmScore < 1 && taPenalty < 1) {
                                                // start and extraOffset equal position and
                                                // primerIndex here.
                                                float templateScore = templateModel.templateEnergy(start, extraOffset, false);
                                                if (templateScore < 1) {
                                                    score = distancePenalty + runScore + hairpin + dimer + selfDimer
                                                            + ambig + tmScore + taPenalty + gcClamp + primerEnd + templateScore;
                                                    // candidateIndex counts accepted antisense
                                                    // candidates and is read by getAntisenseCount.
                                                    candidateIndex++;
                                                } else {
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
                    } else {
                        positionCount++;
                    }
                }
            } else {
                ambiguousBaseCount++;
            }
        }
        return score;
    }

    /**
     * Compute length penalty.
     *
     * @param primerLen length to rate
     * @return Length penalty, or 0 if no SNP position is set
     */
    @Override
    protected float computeLengthPenalty(int primerLen) {
        // Squares the scaled distance between half the primer length and the SNP's offset from
        // leftMargin. With pairCounter 22, minLength2 18 and primerLen 100, step = 0.999 / (50 -
        // 40) = 0.0999. A SNP 45 bases past leftMargin then gives offset 0.4995 and a penalty near
        // 0.25.
        float diff = 0;
        if (snpPosition != Integer.MAX_VALUE) {
            float step = 0.999f / (primerLen / 2 - (pairCounter + minLength2 + primerLen % 2));
            float offset = (primerLen / 2 - (snpPosition - sequenceOffset - leftMargin)) * step;
            diff = offset * offset;
        }
        return diff;
    }

    /**
     * Only delegates to the superclass preparation.
     */
    @Override
    protected void prepare() {
        super.prepare();
    }

    /**
     * Runs a beacon-probe search. applyBeaconRange must come first, because the window, offset and
     * ends it sets feed thermoModel.configure and every table built after it. initialize and
     * checkAntisensePrimers must both succeed before isReady pairs the candidates. resultStore is
     * cleared on every path, and state is the only value returned.
     */
    public int findPrimers(BeaconProbe probe) {
        // Reset so that a failure state left by an earlier run does not block this one.
        state = 0;

        applyBeaconRange(probe);

        if (state == 0) {
            prepare();

            thermoModel.configure(sequenceLength, sequenceOffset, lengthRange, minLength2);
            computeCumulativeEnergies();

            computeGcClamps();
            findAmbiguousPositions();
            computeSelfPairs();
            encodeSequence();

            if (initialize() && checkAntisensePrimers()) {
                isReady();
            }
        }
        resultStore.clear();

        return state;
    }

    /**
     * Sets the search range around the given probe.
     *
     * @return the search state
     */
    protected int applyBeaconRange(BeaconProbe probe) {
        leftMargin = 0;
        // In Selected mode the range is rebuilt around the probe: a probe at 500 with
        // maxProductLen 200 and minLength2 18 gives 318 to 682, clamped to 1 and the raw length.
        // This writes into params, so the changed range persists for later calls.
        if (runSettings.getRangeMode().equals("Selected")) {
            int localStart = Math.max(probe.getPosition() - (maxProductLen - minLength2), 1);
            int localEnd = Math.min(probe.getPosition() + (maxProductLen - minLength2), rawSequenceLength);
            params.setLengthRangeFrom(localStart);
            params.setLengthRangeTo(localEnd);
        }
        // Range bounds are 1-based and inclusive, so 318 to 682 yields 365 characters with offset
        // 317.
        sequenceText = rawSequence.substring(params.getLengthRangeFrom() - 1, params.getLengthRangeTo());
        sequenceOffset = params.getLengthRangeFrom() - 1;
        sequenceLength = sequenceText.length();
        // Orientation decides which side of position the probe occupies, with a one-base spacer on
        // each side. For 0, 2 and 3 the probe extends right from position: a probe at 300 of
        // length 25 with offset 100 gives senseEnd 199 and searchStart 226. For 1, 4 and 5 it ends
        // at position. Other values keep the previous ends.
        int spacer = 1;
        switch (probe.getOrientation()) {
            case 0:
            case 2:
            case 3:
                senseEnd = (probe.getPosition() - sequenceOffset) - spacer;
                searchStart = ((probe.getPosition() - sequenceOffset) + probe.getLength()) + spacer;
                break;
            case 1:
            case 4:
            case 5:
                senseEnd = ((probe.getPosition() - sequenceOffset - probe.getLength()) - spacer);
                searchStart = (probe.getPosition() - sequenceOffset) + spacer;
                break;
            default:
                break;
        }
        // Sense starts may begin at most maxLength bases before senseEnd, and never before 0.
        leftMargin = senseEnd - maxLength;
        leftMargin = Math.max(0, leftMargin);
        searchStart = Math.min(sequenceLength, searchStart);
        antisenseEnd = (searchStart + maxLength) - lengthRange;
        // the product has to span the probe region
        minProductLen = Math.max(minProductLen, (searchStart + minLength2) - senseEnd);
        // If spanning the probe pushes the minimum product length past the maximum, the two are
        // swapped so the range stays ordered. midProductLen, their midpoint, bounds the basicTa1
        // lengths.
        if (minProductLen > maxProductLen) {
            int ilen = minProductLen;
            minProductLen = maxProductLen;
            maxProductLen = ilen;
        }
        midProductLen = (minProductLen + maxProductLen) / 2;
        // These clamps keep minLength2 + 1 bases after the last antisense start and keep senseEnd
        // at or above leftMargin.
        antisenseEnd = Math.min(antisenseEnd, sequenceLength - (1 + minLength2));
        senseEnd = Math.max(leftMargin, senseEnd);
        antisenseEnd = Math.min(sequenceLength, antisenseEnd);

        // findPrimers reads state directly and ignores this return value.
        return checkLengthCriteria();
    }

    /**
     * Applies the same validation as the tail of getSearchLimit, without the spacer-distance and
     * search-location checks. Here the length message reports the window length, not the raw
     * length.
     */
    private int checkLengthCriteria() {
        if (snpPosition != Integer.MAX_VALUE) {
            if (minLength2 > snpPosition - sequenceOffset - 2) {
                setAnnotation(PrimerBundle.getValue("MIN_SENSE_PRIMER_EXCEEDS_SNP"));
                return state;
            }
            if (snpPosition - sequenceOffset + minLength2 + 1 > sequenceLength) {
                setAnnotation(PrimerBundle.getValue("MIN_ANTISENSE_PRIMER_EXCEEDS_SNP"));
                return state;
            }
        }
        if (sequenceLength < 2 * minLength2) {
            setAnnotation(PrimerBundle.getValue("SEQ_LEN_SMALL1") + sequenceLength + PrimerBundle.getValue("SEQ_LEN_SMALL2"));
            return state;
        }
        if (sequenceLength < minProductLen) {
            setAnnotation(PrimerBundle.getValue("MIN_PDT_LEN"));
            return state;
        }
        senseRange = 1 + senseEnd - leftMargin;
        if (senseRange < 1) {
            setAnnotation(PrimerBundle.getValue("FAILED_LEN_CRITERIA_SENSE"));
            return state;
        }
        antisenseRange = 1 + antisenseEnd - searchStart;
        if (antisenseRange < 1) {
            setAnnotation(PrimerBundle.getValue("FAILED_LEN_CRITERIA_ANTI"));
            return state;
        }
        senseLimit = 1 + senseEnd;
        antisenseLimit = 1 + antisenseEnd;
        return state;
    }

    /**
     * Pairs the scored candidates through findPairs and keeps the count for initParameters. When
     * no pair is found it builds a summary of eight pair-level reject counters, listing only the
     * nonzero ones, replaces the annotation with it and returns false.
     */
    @Override
    protected boolean isReady() {
        // search for oligonucleotide pairs
        candidateCountResult = findPairs();
        if (candidateCountResult < 1) {
            StringBuffer output = new StringBuffer(" No primer pairs found:  ");
            int tot = (tmMismatchRejects +
                    prodLenRejects +
                    highTaRejects +
                    lowTaRejects +
                    ambiguousRejects +
                    crossDimerRejects +
                    avoidedRegionCount +
                    snpRejects);
            if (tot > 0) {
                output.append((integerFormat.format(tot))).append(" rejected (");
                if (prodLenRejects > 0) output.append("  ProdLen: ").append(integerFormat.format(prodLenRejects));
                if (tmMismatchRejects > 0) output.append("  TmMismatch: ").append(integerFormat.format(tmMismatchRejects));
                if (ambiguousRejects > 0) output.append("  Ambiguous Bases: ").append(integerFormat.format(ambiguousRejects));
                if (highTaRejects > 0) output.append("  High TaOpt: ").append(integerFormat.format(highTaRejects));
                if (lowTaRejects > 0) output.append("  Low TaOpt: ").append(integerFormat.format(lowTaRejects));
                if (crossDimerRejects > 0) output.append("  Cross Dimer: ").append(integerFormat.format(crossDimerRejects));
                if (avoidedRegionCount > 0) output.append("  Beacon Avoided Region: ").append(oneDecimalFormat.format(avoidedRegionCount));
                if (snpRejects > 0) output.append("  SNP Region: ").append(oneDecimalFormat.format(snpRejects));
                output.append(" )");
            }
            setAnnotation(output.toString());
            return false;
        }
        return true;
    }

    /**
     * Returns the pair count stored by the last isReady call.
     */
    public int initParameters() {
        return candidateCountResult;
    }

    public int getTmMismatchCount() {
        return tmMismatchRejects;
    }

    public int getProdLenCount() {
        return prodLenRejects;
    }

    public int getHighTaOptCount() {
        return highTaRejects;
    }

    public int getLowTaOptCount() {
        return lowTaRejects;
    }

    public int getAmbiguousCount() {
        return ambiguousRejects;
    }

    public int getCrossDimerCount() {
        return crossDimerRejects;
    }

    public int getBeaconAvoidedCount() {
        return avoidedRegionCount;
    }

    public int getSnpRegionCount() {
        return  snpRejects;
    }

    public float getMinScore() {
        return minScore;
    }

    public float getMaxScore() {
        return maxScore;
    }

    /**
     * Number of sense candidates accepted by computeDeltaG.
     */
    public int getSenseCount() {
        return candidateCount;
    }

    public int getAntisenseCount() {
        return candidateIndex;
    }

    /**
     * Counts candidates whose Ta deviation was at least 1 above the ideal; these are counted
     * before the rejection test.
     */
    public int getHighDeltaCount() {
        return highDeltaCount;
    }

    public int getLowDeltaCount() {
        return lowDeltaCount;
    }

    /**
     * Counts candidates whose scaled Tm deviation reached +1; the low counterpart below counts -1
     * or less.
     */
    public int getHighBsCount() {
        return highBsCount;
    }

    public int getLowBsCount() {
        return lowBsCount;
    }

    /**
     * Counts candidates rejected by the GC clamp term in either scorer.
     */
    public int getGcClampCount() {
        return spareCount;
    }

    /**
     * Counts candidates rejected by the 3' end stability term.
     */
    public int getHighDgCount() {
        return dg3EndRejects;
    }

    /**
     * Counts candidates rejected by the template energy score.
     */
    public int getRejectedEnergyCount() {
        return scorerRejects;
    }

    public int getRejectedCount() {
        return dimerRejects;
    }

    /**
     * Counts candidates rejected by the distance penalty.
     */
    public int getClampOverlapCount() {
        return positionCount;
    }

    public int getRunCount() {
        return runsCount;
    }

    /**
     * Counts candidates skipped because ambiguousMask marks their start and length.
     */
    public int getMaskedCount() {
        return ambiguousBaseCount;
    }

    /**
     * Counts candidates rejected because the hairpin or dimer term reached 1.
     */
    public int getSecondaryCount() {
        return hairpinProblemCount;
    }

    /**
     * Counts candidates rejected because the self-dimer or ambiguous-energy term reached 1.
     */
    public int getHairpinDeltaCount() {
        return dimerProblemCount;
    }

    /**
     * Delegates to thermoModel.
     */
    public int getHitCount() {
        return thermoModel.getCount();
    }
}
