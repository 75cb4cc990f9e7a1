/*
 * Searches a sequence window for TaqMan-style probe candidates, scores every start and length pair
 * on each strand, and wraps the best as TaqManPrimer results; a SNP-centred mode also rescores
 * each probe against the mutated sequence. countCandidates drives the run in order: getSearchLimit
 * cuts the window into sequenceText, the inherited builders and buildCountPrefix fill per-position
 * tables, and scanCandidates routes each window to computeDeltaG or estimateTm and queues accepted
 * ones in sortedStrands. collectProbes then wraps the candidates from collectCandidates. A score
 * is a sum of squared, normalised penalties, each below 1 when accepted; a rejected window gets
 * 99.9 and bumps a counter that describeProblems reports. The tables must be rebuilt whenever
 * sequenceText changes, which buildMutantProbes does after writing in the SNP base.
 */
package com.braderen.common.taqman.design;

import com.braderen.common.general.data.SequenceData;
import com.braderen.common.general.data.SearchOptions;
import com.braderen.common.general.utility.GeneralUtility;
import com.braderen.common.oligo.data.ReactionConditions;
import com.braderen.common.oligo.data.ScoredPosition;
import com.braderen.common.probe.design.AbstractProbeSearch;
import com.braderen.common.probe.data.Probe;
import com.braderen.common.probe.data.ProbeParameters;
import com.braderen.common.snp.data.Snp;
import com.braderen.common.taqman.TaqManBundle;
import com.braderen.common.taqman.data.TaqManParameters;
import com.braderen.common.taqman.data.TaqManPrimer;
import com.braderen.common.oligo.constraint.OligoScorer;

import java.text.ParseException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Iterator;
import java.util.List;

/**
 * One search over one entry of the parameter range arrays, chosen by rangeIndex; searchMode, set
 * by updateSearchMode, decides how the window is cut (2 uses an explicit start and end, 4 centres
 * on the SNP and scores one strand) and whether a position penalty applies (modes 0, 1 and 4).
 */
public class TaqManDesigner2 extends AbstractProbeSearch {

    /**
     * Named values compared against searchMode; the code also compares against 0 directly and uses
     * the case labels 2 and 4 in getSearchLimit.
     */
    private final int modeOne = 1;
    private final int modeTwo = 2;
    private final int modeThree = 3;
    private final int modeFour = 4;

    /**
     * The same parameter object handed to the superclass, kept with its TaqManParameters type for
     * the GC and 5' end flags, the GC% bounds and the range arrays.
     */
    private TaqManParameters taqParams;
    /**
     * TaqManPrimer results appended by collectProbes and returned as-is by getResults; nothing
     * here clears it, so each collectProbes call adds to what is already there.
     */
    protected List probes;
    /**
     * Prefix count arrays of length sequenceLength + 1, filled by buildCountPrefix; every scan
     * method reads them, so buildCountPrefix must run before any scan.
     */
    private int[] gCountPrefix;
    private int[] cCountPrefix;
    /**
     * Windows rejected by the isAvoidGBaseAt5End rule in any scan method, reported by
     * describeProblems.
     */
    private int fiveGCount;
    /**
     * Windows dropped by the G/C comparison in scanSenseCandidates (more gCountPrefix than
     * cCountPrefix counts) and scanAntiCandidates (fewer); scanCandidates counts neither, because
     * it sends such windows to the other strand instead.
     */
    private int gtCountSense;
    private int gtCountAnti;
    /**
     * Index into both getStartRange and getEndRange; it must be valid for both arrays when
     * getSearchLimit reads them.
     */
    private int rangeIndex;
    /**
     * Windows rejected by the GC% bounds in computeDeltaG or estimateTm.
     */
    private int gcPercentCount;

    /**
     * Counters start at zero, maxResults of 51 caps buildMutantProbes at 51 original/mutant pairs,
     * and the LNA design parameters from taqParams are installed before any Tm is calculated.
     */
    public TaqManDesigner2(String name, Snp snp, SequenceData sequenceData, TaqManParameters params, ReactionConditions conditions, SearchOptions options, int rangeIndex, OligoScorer scorer) {
        super(name, snp, sequenceData, params, conditions, options, scorer);
        this.probes = new ArrayList<>();
        this.fiveGCount = 0;
        this.gtCountSense = 0;
        this.gtCountAnti = 0;
        this.gcPercentCount = 0;
        this.taqParams = params;
        this.setDesignParameters(this.taqParams.getLNADesignParameter());
        this.rangeIndex = rangeIndex;
        this.flagged = false;
        this.maxResults = 51;
        this.errorMessage = TaqManBundle.getValue("TAQMAN");
    }

    @Override
    public int countCandidates() {
        // Progress budget: reserveSize is 10% of the total steps, totalSize is the value progress
        // should reach by the end, and a tenth of the reserve is passed at once. With 1000 total
        // steps and a current value of 200, the reserve is 100, the target 300 and 10 is passed
        // now; integer division rounds each step down.
        int reserveSize = 10 * this.runSettings.getTotalSteps() / 100;
        int totalSize = reserveSize + this.resultStore.getCurrentValue();
        int partialReserveSize = reserveSize * 10 / 100;
        this.resultStore.updateCurrentValue(partialReserveSize);
        // searchMode must be set before getSearchLimit, which switches on it to cut the window.
        this.updateSearchMode();
        // A nonzero state from getSearchLimit, such as a sequence that is too short, skips all
        // table building and scanning; collectProbes still runs afterwards.
        if (this.getSearchLimit() == 0) {
            this.prepare();
            // The builders run in dependency order: first the thermo model is sized to the window,
            // then the bases are encoded into baseIndex, which the energy sums, pair tables,
            // prefix counts and ambiguity mask all read.
            this.thermoModel.initialize(this.sequenceLength, this.sequenceOffset, this.lengthRange, this.minLength2);
            this.encodeSequence();
            this.computeCumulativeEnergies();
            this.computeCrossPairs();
            this.buildCountPrefix();
            this.findAmbiguousPositions();
            // Design type 11 fills the dimer tables up front. Other types get zero-filled cross
            // arrays of sequenceLength by lengthRange, and scoring calls checkDimers for each
            // window before reading them.
            if (this.designType == 11) {
                this.computeDimerTables();
            } else {
                this.crossLength = new int[this.sequenceLength][this.lengthRange];
                this.crossLengthAlt = new int[this.sequenceLength][this.lengthRange];
                this.crossEnergy = new float[this.sequenceLength][this.lengthRange];
                this.crossEnergyAlt = new float[this.sequenceLength][this.lengthRange];
            }
            this.scanCandidates();
            if (this.searchMode == this.modeFour) {
                this.positionCount = 0;
            }
            this.isReady();
        }

        // collectProbes runs even after a failed limit check. Progress is then topped up by the
        // remainder towards totalSize: with a target of 300 and a current value of 260, 40 is
        // passed, and nothing is passed once the target is reached.
        this.collectProbes();
        int n = this.resultStore.getCurrentValue();
        int halfDiff = totalSize - n;
        if (halfDiff > 0) {
            this.resultStore.updateCurrentValue(halfDiff);
        }

        return this.state;
    }

    /**
     * Mode four delegates to a single-strand scan. Other modes make one pass that sends each
     * window to exactly one strand. With the GC check on, a window with more gCountPrefix than
     * cCountPrefix counts is scored for strand 1 with estimateTm; every other window, and every
     * window when the check is off, is scored for strand 0 with computeDeltaG. State becomes 1
     * when both lists end up empty.
     */
    protected int scanCandidates() {
        int start;
        int currentInt;
        int length;
        int gCount;
        int cCount;
        if (this.searchMode == this.modeFour) {
            // When flagged, the sense scan runs first. A nonzero state, meaning the chosen
            // strand's list is still empty, switches output to antisense and scans that strand;
            // otherwise output is marked sense and the sense scan runs again.
            if (this.isFlagged()) {
                if (this.scanSenseCandidates() > 0) {
                    this.state = 0;
                    ((ProbeParameters) this.probeParameters).setOutputSenseProbe(false);
                    return this.scanAntiCandidates();
                } else {
                    ((ProbeParameters) this.probeParameters).setOutputSenseProbe(true);
                    return this.scanSenseCandidates();
                }
            } else if (this.getStrand() == 0) {
                return this.scanSenseCandidates();
            } else {
                return this.scanAntiCandidates();
            }
        } else {
            boolean isGCcheck = this.taqParams.isGCCheck();
            boolean isAvoidGBaseAt5End = this.taqParams.isAvoidGBaseAt5End();
            for (start = 0; start < this.sequenceLength; ++start) {
                for (currentInt = 0; currentInt < this.lengthRange; ++currentInt) {
                    length = currentInt + this.minLength2;
                    // Windows that would run past the end are skipped; for sequenceLength 50 and
                    // length 20, starts 0 to 30 qualify.
                    if (start >= 0 && start + length <= this.sequenceLength) {
                        // Counts over the half-open window [start, start + length), read in
                        // constant time from the prefix arrays.
                        gCount = this.gCountPrefix[start + length] - this.gCountPrefix[start];
                        cCount = this.cCountPrefix[start + length] - this.cCountPrefix[start];
                        if (isGCcheck && (!isGCcheck || gCount > cCount)) {
                            if (isGCcheck && gCount >= cCount) {
                                // For strand-1 windows the avoid rule looks at the window's last
                                // base (index start + length - 1) and rejects the window when its
                                // baseIndex is 2.
                                if (isAvoidGBaseAt5End && (!isAvoidGBaseAt5End || this.baseIndex[start + length - 1] == 2)) {
                                    ++this.fiveGCount;
                                } else {
                                    // Only scores below maxScore are queued, and the value cached
                                    // in scores stays in step with the queued ScoredPosition, both
                                    // including the added 0.01.
                                    this.scores[start][currentInt] = this.estimateTm(start, currentInt);

                                    if (this.scores[start][currentInt] < this.maxScore) {
                                        this.scores[start][currentInt] += 0.01f;
                                        this.sortedStrands[1].add(new ScoredPosition(start, currentInt, this.scores[start][currentInt]));
                                    }
                                }
                            }
                        } else {
                            // For strand-0 windows the avoid rule looks at the first base and
                            // rejects the window when its baseIndex is 3.
                            if (isAvoidGBaseAt5End && (!isAvoidGBaseAt5End || this.baseIndex[start] == 3)) {
                                ++this.fiveGCount;
                            } else {
                                this.scores[start][currentInt] = this.computeDeltaG(start, currentInt);
                                if (this.scores[start][currentInt] < this.maxScore) {
                                    this.scores[start][currentInt] += 0.01f;
                                    this.sortedStrands[0].add(new ScoredPosition(start, currentInt, this.scores[start][currentInt]));
                                }
                            }
                        }
                    }
                }
            }
            // maxScore is raised by one after the scan; buildMutantProbes later divides by it to
            // derive quality, so the scan must come before quality is computed.
            this.maxScore += 1.0f;
            if (this.sortedStrands[0].size() < 1 && this.sortedStrands[1].size() < 1) {
                this.state = 1;
            }

            return this.state;
        }
    }

    /**
     * Strand-0 scan for mode four. With the GC check on, windows with more gCountPrefix than
     * cCountPrefix counts are counted in gtCountSense and dropped rather than moved to the other
     * strand. Windows that pass the first-base avoid rule are scored by computeDeltaG and queued
     * in sortedStrands[0]. State becomes 1 when the list for getStrand() is empty, and that is the
     * strand-0 list only when getStrand() returns 0.
     */
    protected int scanSenseCandidates() {
        boolean isGCcheck = this.taqParams.isGCCheck();
        boolean isAvoidGBaseAt5End = this.taqParams.isAvoidGBaseAt5End();

        int currentInt;
        int length;
        int gCount;
        int cCount;
        for (int start = 0; start < this.sequenceLength; ++start) {
            for (currentInt = 0; currentInt < this.lengthRange; ++currentInt) {
                length = currentInt + this.minLength2;
                if (start >= 0 && start + length <= this.sequenceLength) {
                    gCount = this.gCountPrefix[start + length] - this.gCountPrefix[start];
                    cCount = this.cCountPrefix[start + length] - this.cCountPrefix[start];
                    if (isGCcheck && (!isGCcheck || gCount > cCount)) {
                        ++this.gtCountSense;
                        continue;
                    }

                    if (isAvoidGBaseAt5End && (!isAvoidGBaseAt5End || this.baseIndex[start] == 3)) {
                        ++this.fiveGCount;
                    } else {
                        this.scores[start][currentInt] = this.computeDeltaG(start, currentInt);
                        if (this.scores[start][currentInt] < this.maxScore) {
                            this.scores[start][currentInt] += 0.01f;
                            this.sortedStrands[0].add(new ScoredPosition(start, currentInt, this.scores[start][currentInt]));
                        }
                    }
                }
            }
        }
        this.maxScore += 1.0f;
        if (this.sortedStrands[this.getStrand()].size() < 1) {
            this.state = 1;
        }

        return this.state;
    }

    /**
     * Mirror of the sense scan for strand 1. It drops windows with fewer gCountPrefix than
     * cCountPrefix counts (counted in gtCountAnti), checks the last base against index 2, scores
     * with estimateTm and queues in sortedStrands[1]. A window with equal counts passes the G/C
     * check on both strands.
     */
    protected int scanAntiCandidates() {
        boolean isGCcheck = this.taqParams.isGCCheck();
        boolean isAvoidGBaseAt5End = this.taqParams.isAvoidGBaseAt5End();

        int currentInt;
        int length;
        int gCount;
        int cCount;
        for (int start = 0; start < this.sequenceLength; ++start) {
            for (currentInt = 0; currentInt < this.lengthRange; ++currentInt) {
                length = currentInt + this.minLength2;
                if (start >= 0 && start + length <= this.sequenceLength) {
                    gCount = this.gCountPrefix[start + length] - this.gCountPrefix[start];
                    cCount = this.cCountPrefix[start + length] - this.cCountPrefix[start];
                    if (isGCcheck && (!isGCcheck || gCount < cCount)) {
                        ++this.gtCountAnti;
                        continue;
                    }

                    if (isAvoidGBaseAt5End && (!isAvoidGBaseAt5End || this.baseIndex[start + length - 1] == 2)) {
                        ++this.fiveGCount;
                    } else {
                        this.scores[start][currentInt] = this.estimateTm(start, currentInt);
                        if (this.scores[start][currentInt] < this.maxScore) {
                            this.scores[start][currentInt] += 0.01f;
                            this.sortedStrands[1].add(new ScoredPosition(start, currentInt, this.scores[start][currentInt]));
                        }
                    }
                }

            }
        }

        this.maxScore += 1.0f;
        if (this.sortedStrands[this.getStrand()].size() < 1) {
            this.state = 1;
        }

        return this.state;
    }

    @Override
    protected boolean isReady() {
        // Ready means at least one candidate is queued: on getStrand()'s list in mode four, on
        // either list otherwise. When not ready, the not-found message built from errorMessage is
        // set as the annotation.
        boolean f = true;
        if (this.searchMode == this.modeFour) {
            if (this.sortedStrands[this.getStrand()].size() < 1) {
                f = false;
            }
        } else if (this.sortedStrands[0].size() < 1 && this.sortedStrands[1].size() < 1) {
            f = false;
        }

        if (!f) {
            this.setAnnotation(this.formatNotFoundMessage(this.errorMessage));
        }

        return f;
    }

    /**
     * Keeps at most 100 times the truncated square root of (1 + count / lengthRange) candidates,
     * in collectCandidates' order, and wraps each as a TaqManPrimer. With 10000 candidates and
     * lengthRange 10, sqrt(1001) truncates to 31, so 3100 are kept; with 400 candidates and
     * lengthRange 4 the cap is 1000, so all 400 stay. A lengthRange of zero throws
     * ArithmeticException at the division.
     */
    public void collectProbes() {
        List f = this.collectCandidates();
        int iteration = f.size();
        List muddler = f.subList(0, Math.min(iteration, 100 * (int) Math.sqrt(1 + iteration / this.lengthRange)));
        Iterator iterator = muddler.iterator();

        while (iterator.hasNext()) {
            Probe probe = (Probe) iterator.next();
            TaqManPrimer newTaqman = new TaqManPrimer(probe);
            this.probes.add(newTaqman);
        }

    }

    /**
     * Delegates to initArrays; countCandidates calls it first in its build sequence.
     */
    @Override
    protected void prepare() {
        this.initArrays();
    }

    // Prefix counts of G and C bases, so a window's counts are a difference of two entries.
    private void buildCountPrefix() {
        this.gCountPrefix = new int[this.sequenceLength + 1];
        this.cCountPrefix = new int[this.sequenceLength + 1];
        // Entry i holds the counts over the first i bases, so entry 0 is zero. For baseIndex 3, 2,
        // 3, gCountPrefix becomes 0,1,1,2 and cCountPrefix 0,0,1,1, so the window at start 1 with
        // length 2 has 2 - 1 = 1 and 1 - 0 = 1. Base indices other than 2 and 3 add to neither
        // array.
        this.gCountPrefix[0] = this.cCountPrefix[0] = 0;
        int gCount = 0;
        int cCount = 0;

        for (int i = 1; i <= this.sequenceLength; ++i) {
            if (this.baseIndex[i - 1] == 3) {
                ++gCount;
            } else {
                if (this.baseIndex[i - 1] == 2) {
                    ++cCount;
                }

            }

            this.gCountPrefix[i] = gCount;
            this.cCountPrefix[i] = cCount;
        }

    }

    @Override
    public List initialize() {
        new ArrayList();
        List result;
        if (this.searchMode == this.modeFour) {
            result = this.buildMutantProbes();
        } else {
            result = this.collectStrandProbes(0);
            result.addAll(this.collectStrandProbes(1));
            Collections.sort(result, new ScoreComparator());
        }

        return result;
    }

    /**
     * Tests whether primers fit beside a probe centred on position. The first test subtracts half
     * a minimum probe plus one, a minimum probe and getMinPriTqDiff from position + 2: with
     * minLength2 20, a difference of 5 and position 30, that is 30 + 2 - 11 - 25 = -4, so the
     * sense annotation is set. The second test mirrors this against rawSequenceLength. Every
     * branch returns state unchanged, so only the annotation records a failed test.
     */
    private int checkSnpRange(int position) {
        int maxBasesFromSnpEnd = 2;
        if (position + maxBasesFromSnpEnd - (this.minLength2 / 2 + 1) - (this.minLength2 + this.taqParams.getMinPriTqDiff()) < 0) {
            this.setAnnotation(TaqManBundle.getValue("NO_TQ_SENSE_PRI_SEARCHED"));
            return this.state;
        } else if (position - maxBasesFromSnpEnd + (this.minLength2 / 2 - this.minLength2 % 2 - 1) + (this.minLength2 + this.taqParams.getMinPriTqDiff()) > this.rawSequenceLength) {
            this.setAnnotation(TaqManBundle.getValue("NO_TQ_ANTI_PRI_SEARCHED"));
            return this.state;
        } else {
            return this.state;
        }
    }

    @Override
    protected int getSearchLimit() {
        this.taqParams.getMaxBasesFromEnd();
        String seq = this.sequence;
        int reducedRange = seq.length();
        if (reducedRange < 3 * this.minLength2 + 2) {
            this.setAnnotation(new StringBuilder(String.valueOf(TaqManBundle.getValue("SEQ_LEN_SMALL1"))).append(reducedRange).append(TaqManBundle.getValue("TQ_SEQ_LEN_SMALL2")).toString());
            this.state = 1;
            return this.state;
        } else {
            // Range starts are 1-based: a start of 101 gives sequenceOffset 100 and leftMargin
            // 101, so window index i maps to sequence position i + sequenceOffset + 1.
            this.sequenceOffset = this.taqParams.getStartRange()[this.rangeIndex] - 1;
            this.leftMargin = 1 + this.sequenceOffset;
            switch (this.searchMode) {
                case 2:
                    // Mode two ends at the range's end. The span extraLength - leftMargin + 1 must
                    // hold 3 * minLength2 + 2 bases; otherwise the method annotates and returns
                    // before sequenceText is cut.
                    this.extraLength = this.taqParams.getEndRange()[this.rangeIndex];
                    if (this.extraLength - this.leftMargin + 1 < 3 * this.minLength2 + 2) {
                        this.setAnnotation(TaqManBundle.getValue("SMALL_BP_RANGE_SELECTED"));
                        return this.state;
                    }

                    break;
                // Other modes keep whatever extraLength the object already holds.
                default:
                    break;
                case 4:
                    // Mode four needs the SNP's reach of a minimum probe to lie inside the
                    // sequence. It then centres the window on the SNP, with half the longest probe
                    // plus three bases on each side, clamped to 1 and to the sequence length. For
                    // SNP 100 and maxLength 30, leftMargin is 100 - 16 - 2 = 82 and extraLength is
                    // 100 + 15 + 1 + 2 = 118.
                    int snpLocation = this.snp.getSNPLocation();
                    int maxBasesFromSnpEnd = 2;
                    if (snpLocation + maxBasesFromSnpEnd - (this.minLength2 / 2 + 1) >= 0 && snpLocation - maxBasesFromSnpEnd + (this.minLength2 / 2 - this.minLength2 % 2 - 1) <= reducedRange) {
                        // checkSnpRange returns state, so this early return happens only when
                        // state was already nonzero.
                        if (this.checkSnpRange(snpLocation) != 0) {
                            return this.state;
                        }

                        this.leftMargin = Math.max(1, snpLocation - (this.maxLength / 2 + 1) - 2);
                        this.extraLength = Math.min(reducedRange, snpLocation + this.maxLength / 2 + 1 + 2);
                        this.sequenceOffset = this.leftMargin - 1;
                    } else {
                        this.setAnnotation(TaqManBundle.getValue("NO_TAQMAN_SEARCHED"));
                        return this.state;
                    }
            }

            // substring takes a 0-based begin and an exclusive end, so leftMargin - 1 and
            // extraLength select positions leftMargin..extraLength inclusive; with 82 and 118 that
            // is 37 bases.
            this.sequenceText = seq.substring(this.leftMargin - 1, this.extraLength);
            this.sequenceLength = this.sequenceText.length();
            return this.state;
        }
    }

    public int getDesignMode() {
        return this.searchMode;
    }

    @Override
    protected String describeProblems() {
        // Appends this class's rejection counts to the inherited summary and adds their sum to
        // totalProblems; the sum is added again on each call.
        StringBuffer buffer = new StringBuffer(super.describeProblems());
        int problemCount = this.fiveGCount + this.gtCountSense + this.gtCountAnti + this.gcPercentCount;
        if (problemCount > 0) {
            this.totalProblems += problemCount;
            if (this.fiveGCount > 0) {
                buffer.append("  5' End starts with G: ");
                buffer.append(this.integerFormat.format((long) this.fiveGCount));
            }

            if (this.gtCountSense > 0) {
                buffer.append("  Gs > Cs: ");
                buffer.append(this.integerFormat.format((long) this.gtCountSense));
            }

            if (this.gtCountAnti > 0) {
                buffer.append("  Gs > Cs: ");
                buffer.append(this.integerFormat.format((long) this.gtCountAnti));
            }

            if (this.gcPercentCount > 0) {
                buffer.append("  GC%: ");
                buffer.append(this.integerFormat.format((long) this.gcPercentCount));
            }
        }

        return buffer.toString();
    }

    public List getResults() {
        return this.probes;
    }

    @Override
    protected float computeDeltaG(int start, int end) {
        float dimerProblemFactor = 0.0F;
        float hairpinProblemFactor = 0.0F;
        float offsetProblemFactor = 0.0F;
        float runProblemFactor = 0.0F;
        float sigmaTotal = 99.9F;
        if (start >= 0 && start + this.minLength2 + end <= this.sequenceLength) {
            if (this.thermoModel.isBlocked(start, end)) {
                return sigmaTotal;
            } else if (this.ambiguousMask[start][end]) {
                ++this.ambiguousBaseCount;
                return sigmaTotal;

            } else {
                int length = this.minLength2 + end;
                int offset;
                float scaled;
                // The offset is measured from the window start in mode one and from the window's
                // end to the sequence end in mode 0. In mode four it runs from the window centre
                // to the SNP in sequence coordinates: with start 10, sequenceOffset 81, length 20
                // and SNP 100, that is 10 + 81 + 10 + 1 - 100 = 2, which is then scaled by
                // mgFactor. Other modes add no offset term.
                if (this.searchMode == this.modeOne || this.searchMode == 0 || this.searchMode == this.modeFour) {
                    offset = start;
                    if (this.searchMode == this.modeFour) {
                        int snpLocation = this.snp.getSNPLocation();
                        offset = start + this.sequenceOffset + length / 2 + 1 - snpLocation;
                    } else if (this.searchMode == 0) {
                        offset = this.sequenceLength - (start + length);
                    }

                    scaled = this.mgFactor * (float) offset;
                    offsetProblemFactor = scaled * scaled;
                }

                if (start >= 0 && start + length <= this.sequenceLength) {
                    if (offsetProblemFactor >= 1.0F) {
                        ++this.positionCount;
                        return sigmaTotal;
                    } else {
                        // A longest run no longer than getMaxRunLen is scored as one base shorter,
                        // so with a limit of 4 a run of 4 is scaled as 3; a run above the limit is
                        // scaled as it is.
                        int runLength = this.bestRunScores[start][end];
                        if (runLength > 0 && runLength <= this.probeParameters.getMaxRunLen()) {
                            --runLength;
                        }

                        scaled = this.inverseMaxRunLen * (float) runLength;
                        runProblemFactor = scaled * scaled;
                        if (runProblemFactor >= 1.0F) {
                            ++this.runsCount;
                            return sigmaTotal;
                        } else {
                            // For design types other than 11 the cross tables start zero-filled,
                            // so checkDimers is called for this window before its crossEnergy
                            // entries are read.
                            if (this.designType != 11) {
                                this.checkDimers(start, end, true);
                            }

                            float normalisedHairpinScore;
                            float crossEnergyAlt;
                            // Mode three takes its energies from the self-energy tables only for
                            // windows that start before the SNP's window index. These add two
                            // extra squared factors, scaled by inverseDimerDG and inverseAmbigDG.
                            // Windows at or after the SNP get zero energies and pass both energy
                            // tests.
                            if (this.searchMode == this.modeThree) {
                                if (start < this.snpPosition - this.sequenceOffset) {
                                    crossEnergyAlt = this.selfEnergyA[start][end];
                                    normalisedHairpinScore = this.selfEnergyE[start][end];
                                    dimerProblemFactor = this.inverseDimerDG * this.selfEnergyC[start][end];
                                    dimerProblemFactor *= dimerProblemFactor;
                                    hairpinProblemFactor = this.inverseAmbigDG * this.selfEnergyG[start][end];
                                    hairpinProblemFactor *= hairpinProblemFactor;

                                } else {
                                    crossEnergyAlt = 0.0F;
                                    normalisedHairpinScore = 0.0F;
                                }
                            } else {
                                crossEnergyAlt = this.crossEnergy[start][end];
                                normalisedHairpinScore = this.crossEnergyAlt[start][end];
                            }

                            // The first energy, scaled by inverseHairpinDG, and the first extra
                            // factor reject into hairpinProblemCount; the second energy, scaled by
                            // inverseSelfDimerDG, and the second extra factor reject into
                            // dimerProblemCount.
                            crossEnergyAlt *= this.inverseHairpinDG;
                            float normalizedEnergyEnd = crossEnergyAlt * crossEnergyAlt;
                            if (normalizedEnergyEnd >= 1.0F || dimerProblemFactor >= 1.0F) {
                                ++this.hairpinProblemCount;
                                return sigmaTotal;
                            } else {
                                normalisedHairpinScore *= this.inverseSelfDimerDG;
                                float normalisedCrossScore = normalisedHairpinScore * normalisedHairpinScore;
                                if (normalisedCrossScore >= 1.0F || hairpinProblemFactor >= 1.0F) {
                                    ++this.dimerProblemCount;
                                    return sigmaTotal;
                                } else {
                                    String probeSeq = this.sequenceText.substring(start, start + length);
                                    // With the GC% check on, a window outside the min and max
                                    // bounds is rejected; values equal to either bound are
                                    // allowed.
                                    if (this.taqParams.isGCPerChecked()) {
                                        float gcContent = this.gcPercent(probeSeq);
                                        if (gcContent < this.taqParams.getGCpercentageMin() || gcContent > this.taqParams.getGCpercentageMax()) {
                                            ++this.gcPercentCount;
                                            return 99.9F;
                                        }
                                    }

                                    // The Tm is cached in tmMatrix for later reporting. scaled is
                                    // its distance from idealTm times scoreLimitA, so a value at
                                    // or above 1 counts as high and one at or below -1 counts as
                                    // low.
                                    this.tmMatrix[start][end] = this.calculateTm(start, start + length - 1);
                                    scaled = this.scoreLimitA * (this.tmMatrix[start][end] - this.idealTm);
                                    if (scaled >= 1.0F) {
                                        ++this.highTmCount;
                                    }

                                    if (scaled <= -1.0F) {
                                        ++this.lowTmCount;
                                    }

                                    float r = scaled * scaled;
                                    // A Tm of exactly 100, which calculateTm returns when the LNA
                                    // pattern call gives an empty result, decrements highTmCount
                                    // for types other than 11.
                                    if (this.designType != 11 && this.tmMatrix[start][end] == 100.0F) {
                                        --this.highTmCount;
                                    }

                                    if (r >= 1.0F) {
                                        return sigmaTotal;
                                    } else {
                                        // Example: a Tm term of 0.25, run 0.09, energies 0.04 and
                                        // 0.01, offset 0.16 and no mode-three factors sum to 0.55.
                                        sigmaTotal = r + runProblemFactor + normalizedEnergyEnd + normalisedCrossScore + offsetProblemFactor + dimerProblemFactor + hairpinProblemFactor;
                                        return sigmaTotal;
                                    }
                                }
                            }
                        }
                    }
                } else {
                    ++this.positionCount;
                    return sigmaTotal;
                }
            }
        } else {
            return sigmaTotal;
        }
    }

    @Override
    protected float estimateTm(int start, int end) {
        float dimerProblemFactor = 0.0F;
        float hairpinProblemFactor = 0.0F;
        float offsetProblemFactor = 0.0F;
        float runProblemFactor = 0.0F;
        float sigmaTotal = 99.9F;
        if (start >= 0 && start + this.minLength2 + end <= this.sequenceLength) {
            if (this.thermoModel.isBlocked(start, end)) {
                return sigmaTotal;
            } else if (this.ambiguousMask[start][end]) {
                ++this.ambiguousBaseCount;
                return sigmaTotal;

            } else {
                int length = this.minLength2 + end;
                int offset;
                float scaled;
                if (this.searchMode == this.modeOne || this.searchMode == 0 || this.searchMode == this.modeFour) {
                    offset = start;
                    if (this.searchMode == this.modeFour) {
                        int snpLocation = this.snp.getSNPLocation();
                        offset = start + this.sequenceOffset + length / 2 + 1 - snpLocation;
                    }

                    scaled = this.mgFactor * (float) offset;
                    offsetProblemFactor = scaled * scaled;
                }

                if (offsetProblemFactor < 1.0F) {
                    int runLength = this.bestRunScores[start][end];
                    if (runLength > 0 && runLength <= this.probeParameters.getMaxRunLen()) {
                        --runLength;
                    }

                    scaled = this.inverseMaxRunLen * (float) runLength;
                    runProblemFactor = scaled * scaled;
                    if (runProblemFactor < 1.0F) {
                        float normalisedHairpinScore;
                        float crossEnergyAlt;
                        if (this.designType != 11) {
                            this.checkDimers(start, end, false);
                        }

                        if (this.searchMode == this.modeThree) {
                            crossEnergyAlt = this.selfEnergyB[start - this.searchStart][end];
                            normalisedHairpinScore = this.selfEnergyF[start - this.searchStart][end];
                            dimerProblemFactor = this.inverseDimerDG * this.selfEnergyD[start - this.searchStart][end];
                            dimerProblemFactor *= dimerProblemFactor;
                            hairpinProblemFactor = this.inverseDimerDG * this.selfEnergyH[start - this.searchStart][end];
                            hairpinProblemFactor *= hairpinProblemFactor;
                        } else {
                            crossEnergyAlt = this.crossEnergy[start][end];
                            normalisedHairpinScore = this.crossEnergyAlt[start][end];
                        }

                        crossEnergyAlt *= this.inverseHairpinDG;
                        float hairpinScore = crossEnergyAlt * crossEnergyAlt;
                        if (hairpinScore < 1.0F && dimerProblemFactor < 1.0F) {
                            normalisedHairpinScore *= this.inverseSelfDimerDG;
                            float normalizedEnergyEnd = normalisedHairpinScore * normalisedHairpinScore;
                            if (normalizedEnergyEnd < 1.0F && hairpinProblemFactor < 1.0F) {
                                String probeSeq = this.sequenceText.substring(start, start + length);
                                if (this.taqParams.isGCPerChecked()) {
                                    float gcContent = this.gcPercent(probeSeq);
                                    if (gcContent < this.taqParams.getGCpercentageMin() || gcContent > this.taqParams.getGCpercentageMax()) {
                                        ++this.gcPercentCount;
                                        return 99.9F;
                                    }
                                }

                                this.tmMatrix[start][end] = this.calculateTm(start, start + length - 1);
                                scaled = this.scoreLimitA * (this.tmMatrix[start][end] - this.idealTm);
                                if (scaled >= 1.0F) {
                                    ++this.highTmCount;
                                }

                                if (scaled <= -1.0F) {
                                    ++this.lowTmCount;
                                }

                                float r = scaled * scaled;
                                if (this.designType != 11 && this.tmMatrix[start][end] == 100.0F) {
                                    --this.highTmCount;
                                }

                                if (r < 1.0F) {
                                    // Returned only when every term is below 1; every other path
                                    // falls through to 99.9.
                                    return runProblemFactor + r + hairpinScore + normalizedEnergyEnd + offsetProblemFactor + dimerProblemFactor + hairpinProblemFactor;
                                }
                            } else {
                                ++this.dimerProblemCount;
                            }
                        } else {
                            ++this.hairpinProblemCount;
                        }
                    } else {
                        ++this.runsCount;
                    }
                } else {
                    ++this.positionCount;
                }
            }
        }
        return sigmaTotal;

    }

    @Override
    protected float scoreMutant(int start, int end) {
        float crossEnergyAlt = 0.0F;
        float energyScore = 99.9F;
        if (!this.ambiguousMask[start][end]) {
            int startIndex = start;
            int length = this.minLength2 + end;
            int snpLocation = this.snp.getSNPLocation();
            int offset = start + this.sequenceOffset + length / 2 + 1 - snpLocation;
            float scaledOffset = this.mgFactor * (float) offset;
            float distanceAdjustedScore = scaledOffset * scaledOffset;
            if (distanceAdjustedScore < 1.0F) {
                int bestRunScore = this.bestRunScores[start][end];
                if (bestRunScore > 0 && bestRunScore <= this.probeParameters.getMaxRunLen()) {
                    --bestRunScore;
                }

                float scaledRun = this.inverseMaxRunLen * (float) bestRunScore;
                float runScore = scaledRun * scaledRun;
                if (runScore < 1.0F) {
                    if (this.designType != 11) {
                        // Here checkDimers takes its strand from getStrand(), while the scan
                        // methods pass a fixed true or false.
                        boolean sense = this.getStrand() == 0;
                        this.checkDimers(start, end, sense);
                    }

                    float hairpinScore = this.inverseHairpinDG * this.crossEnergy[start][end];
                    hairpinScore *= hairpinScore;
                    if (hairpinScore < 1.0F) {
                        crossEnergyAlt = this.inverseSelfDimerDG * this.crossEnergyAlt[start][end];
                        crossEnergyAlt *= crossEnergyAlt;
                        if (crossEnergyAlt < 1.0F) {
                            this.tmMatrix[start][end] = this.calculateTm(start, start + this.minLength2 + end - 1);
                            float scaledTm = this.scoreLimitA * (this.tmMatrix[start][end] - this.idealTm);
                            if (scaledTm >= 1.0F) {
                                ++this.highTmCount;
                            }

                            if (scaledTm <= -1.0F) {
                                ++this.lowTmCount;
                            }

                            float tmScore = scaledTm * scaledTm;
                            if (this.designType != 11 && this.tmMatrix[start][end] == 100.0F) {
                                --this.highTmCount;
                            }

                            if (tmScore < 1.0F) {
                                return runScore + tmScore + distanceAdjustedScore + hairpinScore + crossEnergyAlt;
                            }
                        } else {
                            ++this.dimerProblemCount;
                        }
                    } else {
                        ++this.hairpinProblemCount;
                    }
                } else {
                    ++this.runsCount;
                }
            } else {
                ++this.positionCount;
            }
        } else {
            ++this.ambiguousBaseCount;
        }
        return energyScore;

    }

    @Override
    protected ArrayList buildMutantProbes() {
        // Builds the original/mutant list for mode four. Candidates for getStrand() are collected
        // while the tables still describe the reference window; then the SNP base is written in,
        // the tables are rebuilt and each candidate is rescored at the same coordinates. A passing
        // candidate adds an unchanged copy and a mutant copy carrying the new score, quality, Tm
        // and energies; a failing one is dropped. sequenceText keeps the SNP base after this
        // returns.
        ArrayList mutantProbes = new ArrayList();
        String probe = "";
        String dimer = "";
        String hairpin = "";
        int strand = this.getStrand();
        Iterator sortedProbeList = this.collectStrandProbes(strand).iterator();
        String snpBase = this.snp.getBase();
        StringBuffer newSeqSB = new StringBuffer(this.sequenceText);
        // Put the SNP base into the working sequence and rebuild the tables for it.
        int snpAdjustedPosition = this.snpPosition - this.sequenceOffset - 1;
        newSeqSB.replace(snpAdjustedPosition, snpAdjustedPosition + 1, snpBase);
        this.sequenceText = newSeqSB.toString();
        // buildCountPrefix and thermoModel.initialize are not rerun here, so gCountPrefix and
        // cCountPrefix still describe the reference bases.
        this.encodeSequence();
        this.computeCumulativeEnergies();
        this.computeCrossPairs();
        this.findAmbiguousPositions();
        if (this.designType == 11) {
            this.computeDimerTables();
        } else {
            this.crossLength = new int[this.sequenceLength][this.lengthRange];
            this.crossLengthAlt = new int[this.sequenceLength][this.lengthRange];
            this.crossEnergy = new float[this.sequenceLength][this.lengthRange];
            this.crossEnergyAlt = new float[this.sequenceLength][this.lengthRange];
        }

        String label = "";
        while (sortedProbeList.hasNext()) {

            Probe probeObj = (Probe) sortedProbeList.next();
            // The collected probe is retyped 2 or 4 by strand before it is copied, so the
            // unchanged copy carries that type; the mutant copy is then retyped 3 or 5.
            if (strand == 0) {
                probeObj.setProbeType(2);
            } else {
                probeObj.setProbeType(4);
            }
            // Each probe length is turned back into a length index and its position back into a
            // window start. For sense, start is position - sequenceOffset - 1, the inverse of
            // getSearchLimit's mapping. For antisense, start is position - sequenceOffset - probe
            // length; for example, 120 - 81 - 22 = 17.
            int length = probeObj.getLength() - this.minLength2;
            int start;
            if (this.getStrand() == 0) {
                start = probeObj.getPosition() - this.sequenceOffset - 1;
            } else {
                start = probeObj.getPosition() - this.sequenceOffset - length - this.minLength2;
            }

            float score = this.scoreMutant(start, length);
            // 99.9 is the exact value scoreMutant returns on rejection, so the equality test
            // matches it.
            if (score == 99.9F) {
                continue;
            }
            mutantProbes.add(new Probe(probeObj));
            Probe mutantProbeObj = new Probe(probeObj);
            mutantProbeObj.setScore(score);
            // Quality is 100 * (1 - sqrt(score / maxScore)), rounded to one decimal by formatting
            // and parsing; a score of 0.36 with maxScore 4 gives 100 * (1 - 0.3) = 70.0.
            float qualityValue = (float) (100.0D * (1.0D - Math.sqrt((double) (score / this.maxScore))));

            try {
                float quality = oneDecimalFormat.parse(oneDecimalFormat.format(qualityValue)).floatValue();
                mutantProbeObj.setQuality(quality);
                mutantProbeObj.setQualityRating(GeneralUtility.qualityRating(quality));
                mutantProbeObj.setMaxRun(this.bestRunScores[start][length]);
                mutantProbeObj.setTm(oneDecimalFormat.parse(oneDecimalFormat.format(this.tmMatrix[start][length])).floatValue());
                mutantProbeObj.setIdleTm(oneDecimalFormat.parse(oneDecimalFormat.format(this.formatIdleTm(start, length))).floatValue());
                mutantProbeObj.setSelfDimerLength((byte) this.crossLengthAlt[start][length]);
                mutantProbeObj.setSelfDimerEnergy(oneDecimalFormat.parse(oneDecimalFormat.format(this.crossEnergyAlt[start][length])).floatValue());
                mutantProbeObj.setHairpinLength(this.crossLength[start][length]);
                mutantProbeObj.setHairpinEnergy(oneDecimalFormat.parse(oneDecimalFormat.format(this.crossEnergy[start][length])).floatValue());

            } catch (ParseException e) {
                // A parse failure is printed, and the mutant copy is still added with whatever
                // fields were set before the failure.
                e.printStackTrace();
            }

            // Sense mutants take the mutated window as it is; antisense mutants take its reverse
            // complement.
            if (strand == 0) {
                mutantProbeObj.setSequence(this.sequenceText.substring(start, start + this.minLength2 + length));
                mutantProbeObj.setProbeType(3);
            }

            if (strand == 1) {
                mutantProbeObj.setSequence(GeneralUtility.reverseComplement(this.sequenceText.substring(start, start + this.minLength2 + length)));
                mutantProbeObj.setProbeType(5);
            }
            mutantProbes.add(mutantProbeObj);
            // Entries are added two at a time, so size / 2 is the pair count, and the loop stops
            // at maxResults pairs (51, as set in the constructor).
            if (mutantProbes.size() / 2 == this.maxResults) {
                break;
            }
        }

        // The list is empty when no candidate was collected or none passed rescoring; the
        // annotation then prefixes the not-found message with Mutant.
        if (mutantProbes.isEmpty()) {
            this.setAnnotation(this.formatSequence2(new StringBuilder("Mutant ").append(this.errorMessage).toString()));
        }

        return mutantProbes;
    }

    @Override
    protected float calculateTm(int start, int end) {
        if (end < start) {
            int swap = start;
            start = end;
            end = swap;
        }

        if (this.designType != 11) {
            int snpOffset = 0;
            // For type 14 the LNA pattern is placed relative to the SNP: snpOffset is the SNP's
            // index within the probe. On the antisense strand it is mirrored after the reverse
            // complement, so in a 20-base probe an offset of 5 becomes 20 - 5 - 1 = 14.
            if (this.designType == 14) {
                snpOffset = this.snp.getSNPLocation() - (this.sequenceOffset + start + 1);
            }

            String lnaPrimerSeqOrig = this.sequenceText.substring(start, end + 1);
            String lnaPrimerSeq;
            if (this.designType == 14) {
                if (this.getStrand() != 0) {
                    lnaPrimerSeqOrig = GeneralUtility.reverseComplement(lnaPrimerSeqOrig);
                    snpOffset = lnaPrimerSeqOrig.length() - snpOffset - 1;
                }

                lnaPrimerSeq = this.applyLnaPatternAt(lnaPrimerSeqOrig, snpOffset, this.getDesignParameters());
                // An empty pattern result gives the fixed Tm of 100, which the scoring methods
                // look for when adjusting highTmCount.
                if (lnaPrimerSeq == "") {
                    return 100.0F;
                }
            } else {
                lnaPrimerSeq = this.applyLnaPattern(lnaPrimerSeqOrig, this.getDesignParameters());
            }

            return this.lnaMeltingTemp(lnaPrimerSeq);
        } else {
            // Type 11 takes the window's totals as differences of cumulative sums, adds terminal
            // terms for the first and last base and a salt term that grows with end - start. The
            // Tm is the first total over the entropy total plus 0.001987 * ln(probe concentration
            // * 1e-9), minus 273.15 to convert from kelvin to Celsius; dnaConcTerm is overwritten
            // on each call.
            float lnaUnitLen = this.cumulativeDG[end] - this.cumulativeDG[start];
            float entropy = this.cumulativeDS[end] - this.cumulativeDS[start];
            lnaUnitLen += this.dnaDeltaH[0][this.baseIndex[start]] + this.dnaDeltaH[0][this.baseIndex[end]];
            float totalEntropy = (float) (entropy + (this.dnaDeltaS[0][this.baseIndex[start]] + this.dnaDeltaS[0][this.baseIndex[end]]) + 3.68E-4D * (double) (end - start) * this.logSaltEquiv);
            this.dnaConcTerm = (float) (0.001987D * Math.log(1.0E-9F * this.reactionConditions.getProbeConc()));
            float meltingTemp = lnaUnitLen / (totalEntropy + this.dnaConcTerm) - 273.15F;
            return lnaUnitLen / (totalEntropy + this.dnaConcTerm) - 273.15F;
        }
    }

    @Override
    public float lnaMeltingTemp(String primerSeq) {
        float dg = 0.0F;
        float ds = 0.0F;
        int lnaBaseIndex1 = 0;
        int lnaBaseIndex2 = 0;
        int lnaBaseIndex = 0;
        String bases = "acgtNACGT";
        int lnaPrimerSeqLength = primerSeq.length();
        int lastBase = bases.indexOf(primerSeq.charAt(0));

        // Nearest-neighbour sums over adjacent base pairs.
        for (int i = 0; i <= lnaPrimerSeqLength - 2; ++i) {
            int nextBase = bases.indexOf(primerSeq.charAt(i + 1));
            dg += this.lnaDeltaH[lastBase + 1][nextBase + 1];
            ds += this.lnaDeltaS[lastBase + 1][nextBase + 1];
            lastBase = nextBase;
        }

        int firstBaseIndex = bases.indexOf(primerSeq.charAt(0));
        int lastBaseIndex = bases.indexOf(primerSeq.charAt(primerSeq.length() - 1));
        dg += this.lnaDeltaH[0][firstBaseIndex + 1] + this.lnaDeltaH[0][lastBaseIndex + 1];
        ds += this.lnaDeltaS[0][firstBaseIndex + 1] + this.lnaDeltaS[0][lastBaseIndex + 1];
        this.rnaConcTerm = (float) (0.001987D * Math.log(1.0E-9F * this.reactionConditions.getProbeConcLNA()));
        // The salt term uses length - 1, the number of adjacent pairs; rnaConcTerm is overwritten
        // on each call.
        return dg / ((float) (ds + 3.68E-4D * (double) (primerSeq.length() - 1) * this.logSaltEquiv) + this.rnaConcTerm) - 273.15F;
    }

}
