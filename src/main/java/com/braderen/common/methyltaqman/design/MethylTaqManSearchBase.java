package com.braderen.common.methyltaqman.design;

import com.braderen.common.general.data.SearchOptions;
import com.braderen.common.general.data.SequenceData;
import com.braderen.common.general.utility.GeneralUtility;
import com.braderen.common.methyltaqman.MethylTaqManBundle;
import com.braderen.common.methyltaqman.data.MethylTaqManParameters;
import com.braderen.common.methyltaqman.data.MethylTaqManProbe;
import com.braderen.common.oligo.constraint.OligoScorer;
import com.braderen.common.oligo.data.OligoCandidate;
import com.braderen.common.oligo.data.ReactionConditions;
import com.braderen.common.oligo.data.ScoredPosition;
import com.braderen.common.probe.data.Probe;
import com.braderen.common.probe.design.AbstractProbeSearch;
import com.braderen.common.snp.data.Snp;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Iterator;
import java.util.List;

/**
 * MethylTaqMan Search Base class, handling Probe collection, and Tm and
 * Hairpin/self dimmer
 */
public class MethylTaqManSearchBase extends AbstractProbeSearch {
    // Kind codes
    private final int kindOne = 1;
    private final int kindTwo = 2;
    private final int kindThree = 3;
    private final int kindFour = 4;

    // Parameters of the MethylTaqMan Probe
    private MethylTaqManParameters parameters4;

    // The probes that satisfy all constraints
    protected List probes = new ArrayList();

    // Extra MethylTaqMan Only data
    private int[] cumulativeG;
    private int[] cumulativeC;

    // Counters
    private int fivePrimeGCount = 0;
    private int gGreaterCount = 0;
    private int gLessCount = 0;
    private int cgDinucCount;
    /**
     * This is the index into the parameters' start and end range arrays, so it must be valid for
     * both arrays.
     */
    private int rangeIndex;

    // Constants
    private final int fixedOffset = 2; // Extra bases added to the minimum sequence length

    public MethylTaqManSearchBase(
        String seqText,
        String complSequence,
        Snp snpInformation,
        SequenceData seqData,
        MethylTaqManParameters methylTaqManParameters,
        ReactionConditions conditions,
        SearchOptions options,
        int rangeIndex,
        OligoScorer energyModel) {
        super(seqText, snpInformation, seqData, methylTaqManParameters,
            conditions, options, energyModel);

        this.sourceSequence = complSequence;
        this.parameters4 = methylTaqManParameters;
        this.rangeIndex = rangeIndex;
        avoidCHomology = false;
        errorMessage = MethylTaqManBundle.getValue("METHYLTAQMAN");
    }

    /**
     * Runs the whole search and returns the state.
     */
    @Override
    public int countCandidates() {
        // Progress budget: taskSize is 10% of the total and the first step is 10% of that. For a
        // total of 1000, taskSize is 100 and the step is 10. Any budget still unused is added at
        // the end.
        int taskSize = 10 * runSettings.getProgressTotal() / 100;
        int targetValue = resultStore.getCurrentValue() + taskSize;
        int step = taskSize * 10 / 100;
        resultStore.updateCurrentValue(step);

        updateSearchMode();
        int errorCode = getSearchLimit();
        if (errorCode == 0) {
            prepare();
            thermoModel.configure(sequenceLength, sequenceOffset, lengthRange, minLength2);
            // The order matters. Later tables read baseIndex from encodeSequence, and
            // collectCandidates needs every table and both prefix count arrays built first.
            encodeSequence();
            computeCumulativeEnergies();
            computeMismatchTables();
            computeRuns();
            buildCumulativeCounts(); // MethylTaqMan Only -- get cumulative counts
            findAmbiguousPositions();
            computeCrossPairs();
            collectCandidates(); // collect probes satisfying all constraints

            isReady();
        }

        //   We want to take the 100 * sqrt(totalProbes/lengths) best  
        addTopCandidates();

        int currentValue = resultStore.getCurrentValue();

        if (targetValue - currentValue > 0) {
            resultStore.updateCurrentValue(targetValue - currentValue);
        }

        return state;
    }

    /**
     * Figure out strand if needed.
     */
    protected int collectCandidates() {
        if (getStrand() == 0) {
            return collectForwardCandidates();
        } else {
            return collectReverseCandidates();
        }
    }

    /**
     * Scores every start position and length on the forward strand. Rejected windows are tallied
     * by reason and good ones go into sortedStrands[0].
     */
    protected int collectForwardCandidates() {
        // Check GC length subrange at given pos
        boolean isGCSkewed = parameters4.isGCCheck();
        for (int i = 0; i < sequenceLength; i++) {
            for (int j = 0; j < lengthRange; j++) {
                int curLen = j + minLength2;
                // Skips windows that would run past the end of the sequence.
                if ((i < 0) || (i + curLen > sequenceLength)) {
                    continue;
                }

                // Prefix differences give the counts in [i, i + curLen). For example, with
                // cumulativeG = {0,1,1,2}, the window from 1 to 3 holds 2 - 1 = 1.
                int gCount = cumulativeG[i + curLen] - cumulativeG[i];
                int cCount = cumulativeC[i + curLen] - cumulativeC[i];

                // With the GC check on, forward windows with more Gs than Cs are counted and
                // skipped. With it off, this branch never applies.
                if (isGCSkewed && (!isGCSkewed || gCount > cCount)) {
                    gGreaterCount++;

                } else if (baseIndex[i] == kindThree) {
                    fivePrimeGCount++;

                } else {
                    scores[i][j] = computeDeltaG(i, j);

                    if (scores[i][j] < maxScore) {

                        // To do the sorting best then sort by 3' location
                        scores[i][j] = scores[i][j] + 0.01F;

                        sortedStrands[0].add(new ScoredPosition(i, j, scores[i][j]));
                    }
                }
            }
        }

        // maxScore goes up by one on every call, so repeated searches keep raising the cap used in
        // scoring.
        maxScore += 1;

        // In case there are no results
        if (sortedStrands[getStrand()].size() < 1) {
            state = 1; // NO RESULTS
        }

        return state;
    }

    /**
     * Mirror of the forward scan. It skips windows with fewer Gs than Cs, and windows whose last
     * base is the code counted as C. Kept windows go into sortedStrands[1].
     */
    protected int collectReverseCandidates() {
        // Check GC length subrange at given pos
        boolean isGCSkewed = parameters4.isGCCheck();
        for (int i = 0; i < sequenceLength; i++) {
            for (int j = 0; j < lengthRange; j++) {
                int curLen = j + minLength2;
                if ((i < 0) || (i + curLen > sequenceLength)) {
                    continue;
                }

                int gCount = cumulativeG[i + curLen] - cumulativeG[i];
                int cCount = cumulativeC[i + curLen] - cumulativeC[i];

                if (isGCSkewed && (!isGCSkewed || gCount < cCount)) {
                    gLessCount++;

                } else if (baseIndex[i + curLen - 1] == kindTwo) {
                    fivePrimeGCount++;

                } else {
                    scores[i][j] = estimateTm(i, j);

                    if (scores[i][j] < maxScore) {
                        // To do the sorting best then sort by 3' location
                        scores[i][j] = scores[i][j] + 0.01F;

                        sortedStrands[1].add(new ScoredPosition(i, j, scores[i][j]));

                    }
                }
            }
        }

        maxScore += 1;

        // In case there are no results
        if (sortedStrands[getStrand()].size() < 1) {
            state = 1; // NO RESULTS
        }

        return state;
    }

    @Override
    protected boolean isReady() {
        boolean isReady = true;

        if ((sortedStrands[0].size() < 1) && (sortedStrands[1].size() < 1)) {
            isReady = false;
        }

        if (!isReady) {
            setAnnotation(formatNotFoundMessage(errorMessage));
            return false;
        }

        return true;
    }

    /**
     * Keeps 100 * sqrt(1 + total / lengthRange) candidates, using integer division, capped at the
     * total. For example, 500 candidates and lengthRange 5 give 100 * 10 = 1000, which is capped
     * to 500. A lengthRange of 0 would throw ArithmeticException.
     */
    public void addTopCandidates() {
        List candidateList = buildCandidates();

        int totalCandidates = candidateList.size();

        //   Number of candidates for scoring = 100 * sqrt(totalProbes / lengthRange)
        int keepThisMany = 100 * (int) Math.sqrt(1 + (totalCandidates / lengthRange));

        if (keepThisMany > totalCandidates) {
            keepThisMany = totalCandidates;
        }

        // take the top ones and put them into MethylTaqManProbes
        List taqCandList = candidateList.subList(0, keepThisMany);

        // Note here we really want these to be MethylTaqManProbes not MethylationProbes
        Iterator candidateIterator = taqCandList.iterator();
        while (candidateIterator.hasNext()) {
            Probe probe = (Probe) candidateIterator.next();
            MethylTaqManProbe taqV = new MethylTaqManProbe(probe);
            probes.add(taqV);
        }
    }

    @Override
    protected void prepare() {
        initArrays();
    }

    /**
     * Prefix counts over baseIndex: index i holds the count in the first i bases, so arrays have
     * sequenceLength + 1 entries. The code counted as G is kindThree and the code counted as C is
     * kindTwo.
     */
    private void buildCumulativeCounts() {
        cumulativeG = new int[sequenceLength + 1];
        cumulativeC = new int[sequenceLength + 1];

        cumulativeG[0] = 0;
        cumulativeC[0] = 0;

        int currentG = 0;
        int currentC = 0;

        for (int i = 1; i <= sequenceLength; i++) {
            if (baseIndex[i - 1] == kindThree) {
                currentG++;
            } else if (baseIndex[i - 1] == kindTwo) {
                currentC++;
            }

            cumulativeG[i] = currentG;
            cumulativeC[i] = currentC;

        }
    }

    @Override
    public List initialize() {
        List allProbes = new ArrayList();

        List orderedProbes = collectProbes(0);
        List orderedComplement = collectProbes(1);

        orderedProbes.addAll(orderedComplement);
        Collections.sort(orderedProbes, new ProbeOrderComparator());

        return orderedProbes;
    }

    @Override
    protected int getSearchLimit() {
        int searchWindow = parameters4.getMaxBasesFromEnd();
        int totalLength = sequence.length();

        if (totalLength < 3 * minLength2 + fixedOffset) {
            setAnnotation(MethylTaqManBundle.getValue("SEQ_LEN_SMALL1") + totalLength
                + MethylTaqManBundle.getValue("TQ_SEQ_LEN_SMALL2"));

            state = 1;
            return state;
        }

        // startRange is 1-based, so the 0-based offset is one less. leftMargin brings it back to
        // 1-based for substring.
        sequenceOffset = parameters4.getStartRange()[rangeIndex] - 1;
        leftMargin = sequenceOffset + 1;

        switch (searchMode) {
            case kindThree:
                break;

            case kindTwo:
                // In this mode the window ends at the range's end, which is 1-based and inclusive.
                // A window that is too short only sets an annotation and returns the state
                // unchanged.
                extraLength = parameters4.getEndRange()[rangeIndex];
                int subSeqLen = extraLength - leftMargin + 1;

                if (subSeqLen < (3 * minLength2 + fixedOffset)) {
                    setAnnotation(
                        MethylTaqManBundle.getValue("SMALL_BP_RANGE_SELECTED"));
                    return state;
                }

                break;

            default:
                break;
        }

        // extraLength is used as an exclusive end index, which matches a 1-based inclusive end.
        sequenceText = sequence.substring(leftMargin - 1, extraLength);

        if (sourceSequence != null) {
            complementSequence = sourceSequence.substring(leftMargin - 1, extraLength);
        }

        sequenceLength = sequenceText.length();

        return state;
    }

    public int getSearchMode2() {
        return searchMode;
    }

    @Override
    protected String describeProblems() {
        // With repeated-oligo filtration off, the ambiguous count is zeroed before the base report
        // is built.
        if (!parameters4.getIsToConsiderRepeatedOligoFiltration()) {
            ambiguousBaseCount = 0;
        }

        StringBuffer problems = new StringBuffer(super.describeProblems());
        int totalCount = fivePrimeGCount + gGreaterCount + gLessCount + cgDinucCount;

        if (totalCount > 0) {
            // The MethylTaqMan rejection counts are added to the shared total before their own
            // lines are appended.
            totalProblems += totalCount;

            if (fivePrimeGCount > 0) {
                problems.append("  5' End starts with G: ");
                problems.append(integerFormat.format(fivePrimeGCount));
            }

            if (gGreaterCount > 0) {
                problems.append("  Gs > Cs: ");
                problems.append(integerFormat.format(gGreaterCount));
            }

            if (gLessCount > 0) {
                problems.append("  Gs < Cs: ");
                problems.append(integerFormat.format(gLessCount));
            }

            if (cgDinucCount > 0) {
                problems.append(" CG di-nucleotide Count: ");
                problems.append(integerFormat.format(cgDinucCount));
            }
        }

        return problems.toString();
    }

    public List getProbes() {
        return probes;
    }

    /**
     * Scores a forward strand candidate; 99.9 marks a rejected one.
     */
    @Override
    protected float computeDeltaG(int startPos, int lengthIndex) {
        float hxPenalty = 0;
        float sdPenalty = 0;
        float methPenalty = 0;
        float prob = (float) 99.9;

        if (startPos < 0) {
            return prob;
        }

        if (startPos + minLength2 + lengthIndex > sequenceLength) {
            return prob;
        }

        // skip positions rejected by the model
        if (thermoModel.isRejected(startPos, lengthIndex)) {
            return prob;
        }

        if (ambiguousMask[startPos][lengthIndex]) {
            ambiguousBaseCount++;
            return prob;
        }

        int currentLength = minLength2 + lengthIndex;

        // Position penalty, measured from the start or, in mode 0, from the end
        if ((searchMode == kindOne) || (searchMode == 0)) {
            int position = startPos;

            if (searchMode == 0) {
                position = sequenceLength - (startPos + currentLength);
            }

            float methHelper = mgFactor * position;

            methPenalty = methHelper * methHelper;
        }

        if (startPos < 0) {
            return prob;
        }

        if (startPos + currentLength > sequenceLength) {
            return prob;
        }

        if (methPenalty >= 1) {
            positionCount++;
            return prob;
        }

        if (gcStepCounts[startPos][lengthIndex] < parameters4.getMethylTaqManMinCGcount()) {
            cgDinucCount++;
            return prob;
        }

        // When conversion-site counting is on, a window needs at least two sites.
        if (parameters4.isToConsiderConversionSitesCount()) {
            if (mismatchCounts[startPos][lengthIndex] < 2) {
                return prob;
            }
        }

        int runLen = bestRunScores[startPos][lengthIndex];

        // A run within the allowed length is shortened by one, which eases its penalty. Longer
        // runs are penalized in full.
        if ((runLen > 0) && (runLen <= probeParameters.getMaxRunLen())) {
            runLen -= 1;
        }

        float runsHelper = inverseMaxRunLen * runLen;
        float runsPenalty = runsHelper * runsHelper;

        if (runsPenalty >= 1) {
            runsCount++;
            return prob;
        }

        float maxPenalty = 0;

        float dissociations = 0;
        float hairDG = crossEnergy[startPos][lengthIndex];
        float duplDG = crossEnergyAlt[startPos][lengthIndex];

        float hxHelper = inverseHairpinDG * hairDG;
        hxPenalty = hxHelper * hxHelper;

        if (hxPenalty >= 1) {
            hairpinProblemCount++;
            return prob;
        }

        float sdHelper = inverseSelfDimerDG * duplDG;
        sdPenalty = sdHelper * sdHelper;

        if (sdPenalty >= 1) {
            dimerProblemCount++;
            return prob;
        }

        tmMatrix[startPos][lengthIndex] = calculateTm(startPos, startPos + currentLength - 1);

        // Tm is tallied as high or low at |helper| >= 1 and rejected at the same limit. For
        // example, scoreLimitA 0.2 and a 3 degree gap give 0.6, so the penalty is 0.36.
        float tmHelper = scoreLimitA * (tmMatrix[startPos][lengthIndex] - idealTm);

        if (tmHelper >= 1) {
            highTmCount++;
        }

        if (tmHelper <= -1) {
            lowTmCount++;
        }

        float tmPenalty = tmHelper * tmHelper;

        if (tmPenalty >= 1) {
            return prob;
        }

        float center = computeCenterPenalty(startPos, lengthIndex);

        prob = runsPenalty + tmPenalty
            + hxPenalty + sdPenalty + methPenalty + maxPenalty + dissociations + center;

        return prob;
    }

    /**
     * Scores a reverse strand candidate; 99.9 marks a rejected one.
     */
    @Override
    protected float estimateTm(int startPos, int lengthIndex) {
        float hxPenalty = 0;
        float sdPenalty = 0;
        float methPenalty = 0;
        float prob = (float) 99.9;

        if (startPos < 0) {
            return prob;
        }

        if (startPos + minLength2 + lengthIndex > sequenceLength) {
            return prob;
        }

        // skip positions rejected by the model
        if (thermoModel.isRejected(startPos, lengthIndex)) {
            return prob;
        }

        if (ambiguousMask[startPos][lengthIndex]) {
            ambiguousBaseCount++;
            return prob;
        }

        int currentLength = minLength2 + lengthIndex;
        float methHelper;

        if ((searchMode == kindOne) || (searchMode == 0)) {
            methHelper = mgFactor * startPos;
            methPenalty = methHelper * methHelper;
        }

        if (methPenalty >= 1) {
            positionCount++;
            return prob;
        }

        if (gcStepCounts[startPos][lengthIndex] < parameters4.getMethylTaqManMinCGcount()) {
            cgDinucCount++;
            return prob;
        }

        if (parameters4.isToConsiderConversionSitesCount()) {
            if (mismatchCounts[startPos][lengthIndex] < 2) {
                return prob;
            }
        }

        int runLen = bestRunScores[startPos][lengthIndex];

        if ((runLen > 0) && (runLen <= probeParameters.getMaxRunLen())) {
            runLen -= 1;
        }

        float runsHelper = inverseMaxRunLen * runLen;
        float runsPenalty = runsHelper * runsHelper;

        if (runsPenalty >= 1) {
            runsCount++;
            return prob;
        }

        float maxPenalty = 0;

        float dissociations = 0;
        float hairDG = crossEnergy[startPos][lengthIndex];
        float duplDG = crossEnergyAlt[startPos][lengthIndex];

        float hxHelper = inverseHairpinDG * hairDG;
        hxPenalty = hxHelper * hxHelper;

        if (hxPenalty >= 1) {
            hairpinProblemCount++;
            return prob;
        }

        float sdHelper = inverseSelfDimerDG * duplDG;
        sdPenalty = sdHelper * sdHelper;

        if (sdPenalty >= 1) {
            dimerProblemCount++;
            return prob;
        }

        tmMatrix[startPos][lengthIndex] = calculateTm(startPos, startPos + currentLength - 1);
        float tmHelper = scoreLimitA * (tmMatrix[startPos][lengthIndex] - idealTm);

        if (tmHelper >= 1) {
            highTmCount++;
        }

        if (tmHelper <= -1) {
            lowTmCount++;
        }

        float tmPenalty = tmHelper * tmHelper;

        if (tmPenalty >= 1) {
            return prob;
        }

        float center = computeCenterPenalty(startPos, lengthIndex);

        prob = runsPenalty + tmPenalty
            + hxPenalty + sdPenalty + methPenalty + maxPenalty + dissociations + center;

        return prob;
    }

    /**
     * Melting temperature of the stretch between the two positions.
     */
    @Override
    protected float calculateTm(int first, int second) {
        if (second < first) {
            int holder = first;
            first = second;
            second = holder;
        }

        float dG = cumulativeDG[second] - cumulativeDG[first];
        float dS = cumulativeDS[second] - cumulativeDS[first];

        dG += deltaH[0][baseIndex[first]] + deltaH[0][baseIndex[second]];
        dS += deltaS[0][baseIndex[first]] + deltaS[0][baseIndex[second]];
        dS += 0.000368 * (double) (second - first) * logSaltEquiv;
        float tm = dG / (dS + dnaConcTerm) - 273.15F;

        return tm;
    }

    @Override
    protected void resetCounters() {
        super.resetCounters();
        cgDinucCount = 0;
    }

    @Override
    protected void fillRecord(int pos, int len, OligoCandidate c) {
        // The cast needs a MethylTaqManProbe. collectProbes always passes one.
        super.fillRecord(pos, len, c);
        MethylTaqManProbe v = (MethylTaqManProbe) c;

        //--- method should only be called if TaqManProbe
        v.setCgCount(gcStepCounts[pos][len]);

    }

    @Override
    protected void fillRecordReverse(int pos, int len, OligoCandidate c) {
        super.fillRecordReverse(pos, len, c);
        MethylTaqManProbe v = (MethylTaqManProbe) c;
        //--- method should only be called if TaqManProbe
        v.setCgCount(gcStepCounts[pos][len]);
    }

    @Override
    protected ArrayList collectProbes(int kind) {
        ArrayList result = new ArrayList();
        Iterator iterator = sortedStrands[kind].iterator();
        ScoredPosition position;

        while (iterator.hasNext()) {
            position = (ScoredPosition) iterator.next();

            if (isExcluded(position.startIndex, position.endIndex)) {
                continue;
            }

            if (position.score == (float) 99.9) {
                continue;
            }

            MethylTaqManProbe c = new MethylTaqManProbe();
            c.setStrand(kind);

            if (kind == 0) { // forward strand
                fillRecord(position.startIndex, position.endIndex, c);
            } else { // reverse complement
                fillRecordReverse(position.startIndex, position.endIndex, c);
            }
            // uses the rating to make the identityLevel
            c.setIdentityLevel(GeneralUtility.identityLabel(c.getRating()));

            result.add(c);
        }

        return result;
    }

    /**
     * So the task is to choose the center point and then 
     *  look outwards in 1-mers dividing a terminal
     *  CpG that is the closest one by an even difference,
     *    and to choose which way based on whoever is closest,
     *      and if they are equally close choose
     *        the one to the right
     */
    private float computeCenterPenalty(int startPos, int lengthIndex) {
        int totalLength = minLength2 + lengthIndex;

        if (totalLength % 2 == 0) {
            return computeEvenCenterPenalty(startPos, lengthIndex);
        } else {
            return computeOddCenterPenalty(startPos, lengthIndex);
        }
    }

    private float computeOddCenterPenalty(int startPos, int lengthIndex) {
        int totalLength = minLength2 + lengthIndex;
        String seq = complementSequence.substring(startPos, startPos + totalLength);
        // For a length of 21, center becomes 10, left scans 9 to 7 and right scans 10 to 12. On
        // the left the distance is 2i - 18, which is 0 at i = 9. On the right it is 2i - 20, which
        // is 0 at i = 10.
        int center = (int) ((totalLength + 1) / 2);

        // convert to int start at character 0
        center = center - 1;
        int right = center;
        int left = center - 1;
        float rightPenalty = 1;
        float leftPenalty = 1;
        float centerPenalty;

        // Starting at the center look left and right
        //  for a CpG and compute a distance
        // first look to the left
        for (int i = left; i >= left - 2; i--) {
            if (seq.charAt(i) == 'C') {
                if (seq.charAt(i + 1) == 'G') {
                    // compute the distance from the center to this same-strand  CG
                    Float distance = (float) ((i + 1 + (i + 1 + 1) + 1) - (totalLength + 1));

                    // A later match in the same scan overwrites an earlier one, so the last CpG
                    // found is the one used.
                    leftPenalty = distance / 8;

                    // This one can't be beaten by anything to the right so just return it
                    if (leftPenalty == 0) {
                        return leftPenalty;
                    }
                }
            }
        }

        // now look to the right
        for (int i = right; i <= right + 2; i++) {
            if (seq.charAt(i) == 'C') {
                if (seq.charAt(i + 1) == 'G') {
                    // compute the distance from the center to this same-strand  CG
                    Float distance = (float) ((i + 1 + (i + 1 + 1)) - 1 - (totalLength + 1));

                    rightPenalty = distance / 8;

                    // This one can't be beaten by anything to the left so just return it
                    if (rightPenalty == 0) {
                        return rightPenalty;
                    }
                }
            }
        }

        // Just return the penalty value associated with the left or right value 
        //  Whichever is closest to 0 (if in range)
        //   in cases when the dinucleotide is at the end base
        if ((leftPenalty == 1) && (rightPenalty == 1)) {
            // With no CpG found, the penalty is taken from center + 3. For a length of 21 that
            // gives 6 / 8 = 0.75, squared to 0.5625.
            int past = center + 3;
            int finalDistant = (past + 1 + (past + 1 + 1) - 1 - (totalLength + 1));

            centerPenalty = finalDistant / 8.0F;

            return centerPenalty * centerPenalty;
        }

        // What if they are the same value !
        float leftVal = leftPenalty * leftPenalty;
        float rightVal = rightPenalty * rightPenalty;

        // On equal values the right-side penalty is returned.
        if (leftVal < rightVal) {
            return leftVal;
        } else {
            return rightVal;
        }
    }

    private float computeEvenCenterPenalty(
        int startPos,
        int lengthIndex) {
        int totalLength = minLength2 + lengthIndex;
        String seq = complementSequence.substring(startPos, startPos + totalLength);
        // For a length of 20, right and left both start at 9, and the distance 9 - i is 0 at i =
        // 9.
        int right = (int) (totalLength / 2);

        // convert to int start at character 0
        right = right - 1;

        int left = right;
        float rightPenalty = 1;
        float leftPenalty = 1;
        float centerPenalty;

        // Starting at the center look left and right
        //  for a CpG and compute a distance
        // first look to the left
        for (int i = left; i >= left - 2; i--) {
            if (seq.charAt(i) == 'C') {
                if (seq.charAt(i + 1) == 'G') {
                    // compute the distance from the center to this same-strand  CG

                    // Should be safe to divide as we have an even number
                    Float distance =
                        (float) ((totalLength - (i + 1)) - (right + 1));

                    leftPenalty = distance / 4;

                    // This one can't be beaten by anything to the right so just return it
                    if (leftPenalty == 0) {
                        return leftPenalty;
                    }
                }
            }
        }

        // now look to the right
        for (int i = right; i <= right + 2; i++) {
            if (seq.charAt(i) == 'C') {
                if (seq.charAt(i + 1) == 'G') {
                    // compute the distance from the center to this same-strand  CG

                    // Should be safe to divide as we have an even number
                    Float distance =
                        (float) ((totalLength - (i + 1)) - (right + 1));

                    rightPenalty = distance / 4;

                    // This one can't be beaten by anything to the left so just return it
                    if (rightPenalty == 0) {
                        return rightPenalty;
                    }
                }
            }
        }

        // Just return the penalty value associated with the left or right value 
        //  Whichever is closest to 0 (if in range)
        //   in cases when the dinucleotide is at the end base
        if ((leftPenalty == 1) && (rightPenalty == 1)) {
            // With no CpG found, a length of 20 gives (20 - 13) - 10 = -3, so -0.75 squared is
            // 0.5625.
            int finalDistant =
                (int) ((totalLength - (right + 4)) - (right + 1));

            centerPenalty = finalDistant / 4.0F;

            return centerPenalty * centerPenalty;
        }

        // What if they are the same value !
        float leftVal = leftPenalty * leftPenalty;
        float rightVal = rightPenalty * rightPenalty;

        if (leftVal < rightVal) {
            return leftVal;
        } else {
            return rightVal;
        }
    }
}
