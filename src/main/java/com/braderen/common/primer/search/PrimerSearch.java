/*
 * Searches a template for PCR primer pairs and turns the best ones into PrimerPair records,
 * optionally rescoring one primer of each pair against a copy of the sequence that carries an SNP
 * base. countCandidates picks the search range and fills the inherited per-position tables.
 * computeDeltaG scores every sense start and length, and estimateTm scores every antisense one,
 * each as a sum of squared penalty terms or a 99.9 reject. findPairs keeps the best of these in
 * sorted bucket arrays through fillSenseBuckets and fillAntisenseBuckets, then combinePairs runs
 * searchPrimerCombinations, which scores every sense/antisense bucket pair and keeps a sorted list
 * of non-overlapping winners in bestPairs with baseOffset as its count. buildCandidates reads
 * bestPairs and baseOffset afterwards, so it depends on that order of calls; all steps share the
 * inherited matrices and reject counters.
 */
package com.braderen.common.primer.search;

import com.braderen.common.exon.splice.PermissiveJunctions;
import com.braderen.common.general.data.SearchOptions;
import com.braderen.common.general.data.SequenceData;
import com.braderen.common.general.utility.GeneralUtility;
import com.braderen.common.oligo.data.AlignmentScore;
import com.braderen.common.oligo.data.DimerResult;
import com.braderen.common.oligo.data.ReactionConditions;
import com.braderen.common.oligo.data.ScoredPosition;
import com.braderen.common.oligo.constraint.OligoScorer;
import com.braderen.common.primer.PrimerBundle;
import com.braderen.common.primer.data.PrimerPair;
import com.braderen.common.primer.data.PrimerParameters;
import com.braderen.common.primer.data.PrimerStats;
import com.braderen.common.snp.data.Snp;
import com.braderen.common.tempstruct.data.TemplateStruct;

import java.text.ParseException;
import java.util.ArrayList;
import java.util.List;

public class PrimerSearch extends PrimerSearcher {
    public final int SNP_MARGIN = 5;
    /**
     * Upper bound on pairs kept during the combination search; searchPrimerCombinations widens
     * tempOffset to this, and buildCandidates trims back to the requested count saved in
     * previousMaxPrimers.
     */
    public final int MAX_PRIMERS = 51;
    public final int ONE = 1;
    public final int TWO = 2;
    public final int THREE = 3;
    public final int SENSE_STRAND = 0;
    public final int ANTISENSE_STRAND = 1;
    /**
     * Counts candidates dropped by the GC-percentage window in computeDeltaG and estimateTm; reset
     * with the other counters in single-primer mode and reported by describeProblems.
     */
    protected int gcPercentCount;
    private String primerSegment; // template between the primers of the current pair
    protected int stepSize = 1;
    private float tmMismatchWeight = 0.0F;
    /**
     * Raw list of Integer strand codes, appended in bestPairs order by buildCandidates: 0 when the
     * sense primer's end reaches the SNP position, 1 otherwise.
     */
    private List primerList = new ArrayList();
    private int resultIndex = 0;
    /**
     * Holds the pair count requested before searchPrimerCombinations replaces tempOffset with
     * MAX_PRIMERS; buildCandidates uses it to cut the result list back.
     */
    private int previousMaxPrimers;
    /**
     * Rescored primer stats, one slot per kept pair, sized to baseOffset in buildCandidates and
     * filled at primerIndex by scorePrimer; slots stay null for pairs where scorePrimer returned
     * early.
     */
    private PrimerStats[] primerBundles;
    /**
     * Set by buildCandidates before each rescoring: false when the antisense primer is rescored,
     * true when the sense primer is.
     */
    private boolean reverseStrand;
    /**
     * Whole sequence with the SNP base written in at its 1-based location, built by setRange; it
     * stays empty when no SNP is set.
     */
    protected String mutantTemplate = "";
    /**
     * True when setRange found the primer segment only in mutantTemplate, not in the plain
     * sequence; setRangeFromTemplate then cuts the search text from mutantTemplate.
     */
    protected boolean usesMutantTemplate = false;
    /**
     * When true, setSearchRange takes its bounds from the primer parameters' BP range instead of a
     * window of maxProductLen around the SNP.
     */
    private boolean useRange;
    /**
     * Set by scorePrimer whenever it rejects a rescored primer; buildCandidates combines it with a
     * score of 1 or more to clear its include flag.
     */
    private boolean hasRejections = false;

    /**
     * Returns the strand-code list itself, not the pair list; callers share and can change the
     * same list object.
     */
    public List getCandidates() {
        return primerList;
    }

    public PrimerStats[] getPrimerBundles() {
        return primerBundles;
    }


    /**
     * Integer.MAX_VALUE in snpPosition means no SNP is set, and the weight is derived only when
     * one is; a maximum Tm mismatch of 0 gives an infinite float weight, since the division is in
     * float.
     */
    public PrimerSearch(String seqString, Snp snpData, SequenceData inputSequence, PrimerParameters primerRules, ReactionConditions reaction, SearchOptions gen, OligoScorer constraintChecker,TemplateStruct ts) {
        super(seqString, snpData, inputSequence, primerRules, reaction, gen, constraintChecker, ts);
        if (snpPosition != Integer.MAX_VALUE) {
            tmMismatchWeight = 0.999F / primerParams.getMaxTmMismatch();
        }
    }

    public PrimerSearch(String seqString, Snp snpData, SequenceData inputSequence, PrimerParameters primerRules, ReactionConditions reaction, SearchOptions gen, OligoScorer constraintChecker,TemplateStruct ts, String runSettings) {
        super(seqString, snpData, inputSequence, primerRules, reaction, gen, constraintChecker, ts,runSettings);
        if (snpPosition != Integer.MAX_VALUE) {
            tmMismatchWeight = 0.999F / primerParams.getMaxTmMismatch();
        }
    }

    /**
     * Sets the search range for the chosen search location and checks that it is large enough.
     */
    @Override
    protected int getSearchLimit() {
        // Chooses how the search range is set from minEndLength, then checks that the range can
        // hold two minimum-length primers and the minimum product; failures are only recorded
        // through setAnnotation, and the inherited state value is returned either way.
        leftMargin = 0;
        // Both primers need at least minLength2 bases, so a raw sequence shorter than twice that
        // cannot hold a pair.
        if (rawSequenceLength < 2 * minLength2) {
            setAnnotation(PrimerBundle.getValue("SEQ_LEN_SMALL1") + rawSequenceLength + PrimerBundle.getValue("SEQ_LEN_SMALL2"));
            return state;
        }
        // 0 and 1 pick downstream and upstream ranges; 2 picks the head range without an SNP or
        // the SNP window with one; 5 uses the BP range from the template; any other value leaves
        // the current range.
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
                        setSearchRange();
                        break;
                }
                break;
            case 5:
                setRangeFromTemplate();
                break;
        }
        // Same check as above, now on the chosen range rather than the raw sequence.
        if (sequenceLength < 2 * minLength2) {
            setAnnotation(PrimerBundle.getValue("SEARCH_RANGE_SMALL1") + sequenceLength + PrimerBundle.getValue("SEARCH_RANGE_SMALL2"));
            return state;
        }
        if (sequenceLength < minProductLen) {
            if (primerParams.getSearchLocation() == 5)
                setAnnotation(PrimerBundle.getValue("MIN_PDT_LEN_RANGE"));
            else
                setAnnotation(PrimerBundle.getValue("MIN_PDT_LEN"));
            return state;
        }
        // Number of sense start positions from leftMargin to extraLength inclusive; for example,
        // leftMargin 0 and extraLength 40 give 41, and a value below 1 means no sense start
        // exists.
        hairpinCount = 1 + extraLength - leftMargin;
        if (hairpinCount < 1) {
            setAnnotation(PrimerBundle.getValue("FAILED_LEN_CRITERIA_SENSE"));
            return state;
        }
        // Number of antisense start positions from searchStart to extraOffset inclusive; below 1
        // means no antisense start exists.
        runCount = 1 + extraOffset - searchStart;
        if (runCount < 1) {
            setAnnotation(PrimerBundle.getValue("FAILED_LEN_CRITERIA_ANTI"));
            return state;
        }
        dimerCount = 1 + extraLength;
        mismatchCount = 1 + extraOffset;
        return state;
    }

    /**
     * Returns how many bases (1 to 4) the SNP lies past the end of the left primer, or past the
     * start of the right primer, or -1 when neither holds; origin is the SNP index within
     * sequenceText. Example: left start 10, minLength2 18, leftPrimerLen 2 gives an end of 30;
     * with origin 27 the result is 3.
     */
    protected int findJunctionOffset(int leftMargin, int leftPrimerLen, int rightMargin, int rightPrimerLen) {
        int origin = snpPosition - sequenceOffset;
        int junctionOffset = -1;
        // The left test is tried first, so when both primers qualify the left distance wins.
        if ((leftMargin + minLength2 + leftPrimerLen - origin) < 5 && (leftMargin + minLength2 + leftPrimerLen - origin) > 0)
            junctionOffset = leftMargin + minLength2 + leftPrimerLen - origin;
        else if ((origin - rightMargin) < 5 && (origin - rightMargin) > 0)
            junctionOffset = origin - rightMargin;
        return junctionOffset;
    }

    /**
     * Cuts sequenceText to a 1-based inclusive window reaching maxProductLen on each side of the
     * SNP, clamped to the sequence. Example: SNP 300, maxProductLen 200, length 1000 give from
     * 100, to 500, sequenceLength 401, sequenceOffset 99.
     */
    protected void setSearchRange() {
        int from;
        if (useRange) {
            from = primerParams.getBPStartRange();
        } else {
            from = Math.max(snpPosition - maxProductLen, 1);
        }
        // The BP end range is used as given, without clamping to the sequence length, when
        // useRange is set.
        int to = snpPosition + maxProductLen;
        if (useRange) {
            to = primerParams.getBPEndRange();
        } else {
            to = Math.min(to, sequence.length());
        }
        sequenceLength = to - from + 1;
        // A window covering the whole sequence falls back to the full sequence with offset 0.
        if (sequenceLength < sequence.length()) {
            sequenceText = sequence.substring(from - 1, from - 1 + sequenceLength);
            sequenceOffset = from - 1;
        } else {
            sequenceText = sequence;
            sequenceLength = sequence.length();
            sequenceOffset = 0;
        }
        leftMargin = 0;
        // Sense starts may run up to 5 bases past the SNP index and antisense starts may begin 4
        // bases before it, both in sequenceText coordinates; with the example above, extraLength
        // is 206 and searchStart 197.
        extraLength = snpPosition + 5 - sequenceOffset;
        searchStart = snpPosition - 5 - sequenceOffset + 1;
        // Last antisense start at which a minimum-length primer still fits in the text.
        extraOffset = sequenceLength - (minLength2 - 1) - 1;
    }

    public void beforeSearch() {
    }

    public void afterSearch() {

    }

    /**
     * Pairs every kept sense bucket with every kept antisense bucket, adding squared penalty terms
     * to the pair rating and dropping the pair as soon as one term reaches its limit or the
     * running rating can no longer beat the worst kept pair. Survivors go into bestPairs, sorted
     * by rating; the count kept is returned and left in baseOffset.
     */
    protected int searchPrimerCombinations() {
        // The requested count is saved and widened to MAX_PRIMERS so that buildCandidates can
        // still fill the request after rescoring drops some pairs.
        previousMaxPrimers = tempOffset;
        tempOffset = MAX_PRIMERS;
        int leftIndex, rightIndex;
        int pairIndex;
        int leftCount, rightCount;
        DimerResult.setGlobalCount(minLength2);
        // One spare slot past tempOffset lets the shift loop below write to pairIndex + 1 without
        // leaving the array; the 99.9 rating marks a slot as empty.
        bestPairs = new DimerResult[tempOffset + 1];
        for (int index = 0; index <= tempOffset; index++) {
            bestPairs[index] = new DimerResult(99.9f);
        }
        DimerResult dimerResult1 = new DimerResult();
        DimerResult dimerResult2 = new DimerResult();
        DimerResult dimerResult3 = new DimerResult();
        float shorterProductPenalty = 0;
        float longerProductPenalty = 0;
        // Without Tm optimisation the per-primer limits drop by one and maxScore rises by one, so
        // after the next line maxScore has grown by tmLow + tmHigh - 1 rather than tmLow + tmHigh.
        if (!optimizeTm) {
            tmLow -= 1;
            tmHigh -= 1;
            maxScore += 1;
        }
        maxScore += tmLow + tmHigh;
        // Local weight, computed whether or not an SNP is set. Example: maximum mismatch 2 gives
        // 0.4995; Tm values of 60 and 58 give 0.999, squared 0.998, which passes, while a 2.1
        // difference squares to about 1.1 and is rejected.
        float tmMismatchWeight = 0.999f / primerParams.getMaxTmMismatch();
        int maxAmpliconN = primerParams.getMaxAmpliconN();
        baseOffset = 0; // number of best pairs kept
        // Each bucket array keeps a spare sentinel slot at its end, so only length - 1 entries are
        // real.
        leftCount = senseBuckets.length - 1;
        rightCount = antisenseBuckets.length - 1;
        // Without junction data every position maps to exon 0.
        if (exonMap == null) {
            exonMap = new int[sequenceLength];
        }
        // Progress is reported once per 100 sense buckets, and the loop stops early when the
        // result store is no longer running.
        int progressStep = progressOffset(leftCount);
        for (leftIndex = 0; leftIndex < leftCount && resultStore.isRunning(); leftIndex++) {
            if ((leftIndex + 1) % 100 == 0) {
                resultStore.updateCurrentValue(progressStep);
            }
            // startIndex is the primer's start in sequenceText and endIndex is the extra length
            // over minLength2, so the primer length is minLength2 + endIndex.
            int leftIndexBucket = senseBuckets[leftIndex].startIndex;
            int leftIndexBucketLen = senseBuckets[leftIndex].endIndex;
            for (rightIndex = 0; rightIndex < rightCount; rightIndex++) {
                int rightIndexBucket = antisenseBuckets[rightIndex].startIndex;
                int rightIndexBucketLen = antisenseBuckets[rightIndex].endIndex;
                // The antisense primer must start at least one base past the end of the sense
                // primer; otherwise the pair is counted as a product-length reject.
                if (leftIndexBucket + leftIndexBucketLen + minLength2 + 1 > rightIndexBucket) {
                    prodLenRejects++;
                    continue;
                }
                // Rating to beat: the current worst kept pair, at the last real slot, capped by
                // maxScore; while the list still has empty slots the 99.9 sentinel leaves maxScore
                // as the cap.
                float leftLimit = Math.min(maxScore, bestPairs[tempOffset - 1].rating);

                // The single-primer scores left in the matrices by the bucket fill, with the Ta
                // term already taken out when Tm is not optimised.
                float rating = energyMatrixC[leftIndexBucket][leftIndexBucketLen];
                rating += energyMatrixD[rightIndexBucket][rightIndexBucketLen];
                float t_diff = tmMismatchWeight * (tmMatrix[leftIndexBucket][leftIndexBucketLen] - tmMatrix[rightIndexBucket][rightIndexBucketLen]);
                float checkDiff = t_diff * t_diff;
                rating += checkDiff;
                if (checkDiff > 1) {
                    tmMismatchRejects++;
                    continue;
                }
                if (!(rating < leftLimit)) {
                    continue;
                }
                float penalty;
                // In single-primer mode the pair is mapped into template coordinates through
                // rangeOffset and clipped to the template length before the range penalty is
                // taken.
                if (singlePrimerMode) {
                    // clip the pair to the template range
                    int startLeft = 0;
                    if (rangeOffset + leftIndexBucket >= 0) {
                        startLeft = rangeOffset + leftIndexBucket;
                    }
                    int endRight;
                    if (rightIndexBucket + minLength2 + rightIndexBucketLen + rangeOffset < (templateStruct.getRangeTo() - templateStruct.getRangeFrom())) {
                        endRight = rightIndexBucket + minLength2 + rightIndexBucketLen + rangeOffset;
                    } else {
                        endRight = templateStruct.getRangeTo() - templateStruct.getRangeFrom();
                    }
                    penalty = templateScorer.rangePenalty(startLeft, endRight);
                } else {
                    penalty = templateScorer.rangePenalty(leftIndexBucket, rightIndexBucket + minLength2 + rightIndexBucketLen);
                }
                rating += penalty;
                if (penalty >= 1) {
                    dimerRejects++;
                    continue;
                }
                if (!(rating < leftLimit)) {
                    continue;
                }
                // Product length runs from the sense start to the end of the antisense primer.
                // Example: sense start 10, antisense start 200, minLength2 18, arm 2 give 210.
                int productMargin = rightIndexBucket + minLength2 + rightIndexBucketLen - leftIndexBucket;
                float spacingPenalty = junctionPenalty(leftIndexBucket, leftIndexBucketLen, rightIndexBucket,
                        rightIndexBucketLen);
                rating += spacingPenalty;
                if (spacingPenalty > 1) {
                    snpRejects++;
                    continue;
                }
                if (!(rating < leftLimit)) {
                    continue;
                }
                if (productMargin < minProductLen || productMargin > maxProductLen) {
                    prodLenRejects++;
                    continue;
                }
                // Counts ambiguous bases strictly between the two primers; more than maxAmpliconN
                // rejects the pair outright.
                int complexityCount = countAmbiguousInRange(leftIndexBucket + leftIndexBucketLen, rightIndexBucket - 1);
                float ambiguityPenalty = 0;
                if (complexityCount <= 0) {
                    ambiguityPenalty = 0;
                } else if (complexityCount > maxAmpliconN) {
                    ambiguityPenalty = 99.9f;
                } else {
                    // Example: maxAmpliconN 4 and 2 ambiguous bases give 0.4995, squared 0.2495.
                    // The count > maxAmpliconN branch runs first, so a zero limit never reaches
                    // this division.
                    ambiguityPenalty = 0.999f * complexityCount / maxAmpliconN;
                    ambiguityPenalty *= ambiguityPenalty;
                }
                rating += ambiguityPenalty;
                if (ambiguityPenalty > 1) {
                    ambiguousRejects++;
                    continue;
                }
                if (!(rating < leftLimit)) {
                    continue;
                }
                // First value is the product Tm over the whole amplicon; the second combines the
                // lower primer Tm with it in computeClampScore and is compared with idealTa below.
                shorterProductPenalty = computeBasicTm(leftIndexBucket, leftIndexBucket + productMargin - 1);
                longerProductPenalty = computeClampScore(Math.min(tmMatrix[leftIndexBucket][leftIndexBucketLen], tmMatrix[rightIndexBucket][rightIndexBucketLen]), shorterProductPenalty);
                // The Ta penalty applies only without Tm optimisation; the high and low counters
                // record the sign before squaring, and a squared value of 1 or more drops the
                // pair.
                if (optimizeTm) {
                    penalty = 0;
                } else {
                    penalty = scoreLimitB * (longerProductPenalty - idealTa);
                    if (penalty >= 1) {
                        highTaRejects++;
                    }
                    if (penalty <= -1) {
                        lowTaRejects++;
                    }
                    penalty *= penalty;
                }
                rating += penalty;
                if (!(penalty < 1 && rating < leftLimit)) {
                    continue;
                }
                // findBestPairing gives two cross-dimer measures for the pair, scaled by tmFactor
                // and saltFactor; either squared term above 1 rejects the pair, and both are kept
                // in the result.
                float[] cm_result = findBestPairing(leftIndexBucket, minLength2 + leftIndexBucketLen, rightIndexBucket, minLength2 + rightIndexBucketLen);
                float ratio = tmFactor * cm_result[0];
                penalty = ratio * ratio;
                rating += penalty;
                if (penalty > 1) {
                    crossDimerRejects++;
                    continue;
                }
                ratio = saltFactor * cm_result[1];
                penalty = ratio * ratio;
                rating += penalty;
                if (penalty > 1) {
                    crossDimerRejects++;
                    continue;
                }
                if (!(rating < leftLimit)) {
                    continue;
                }
                // The pair is dropped only when neither primer has a nearby site; one primer with
                // a site is enough.
                if ((!exonSelection.hasNearbySite(sequenceOffset + leftIndexBucket, leftIndexBucketLen + minLength2, true, exonMap[leftIndexBucket])) &&
                        (!exonSelection.hasNearbySite(sequenceOffset + rightIndexBucket, rightIndexBucketLen + minLength2, false, exonMap[rightIndexBucket]))) {
                    junctionRejects++;
                    continue;
                }
                if (exonSelection.containsRegion(sequenceOffset + leftIndexBucket, leftIndexBucketLen + minLength2,
                        sequenceOffset + rightIndexBucket, rightIndexBucketLen + minLength2)) {
                    junctionRejects++;
                    continue;
                }

                // Reused scratch object; bestMatchLength and bestMatchOffset are the inherited
                // fields as they stand after findBestPairing.
                dimerResult3.setAll(leftIndexBucket, leftIndexBucketLen,
                        rightIndexBucket, rightIndexBucketLen, rating,
                        complexityCount, longerProductPenalty, cm_result[0], cm_result[1], bestMatchLength, bestMatchOffset);
                // With room for only one pair, a better rating simply replaces it.
                if (tempOffset == 1) {
                    if (dimerResult3.rating < bestPairs[0].rating) {
                        bestPairs[0].copyFrom(dimerResult3);
                        baseOffset = 1;
                    }
                    continue;
                }
                // insert into the sorted best list, shifting the rest down and dropping overlaps
                boolean shifting = false;
                // Before the insertion point, a candidate that overlaps a better kept pair is
                // discarded. Once inserted, displaced entries are carried down one slot each, and
                // the first one the candidate overlaps is dropped instead. Example: ratings [1.0,
                // 2.0, 3.0] and a candidate 1.5 overlapping the 3.0 pair end as [1.0, 1.5, 2.0].
                for (pairIndex = 0; pairIndex < tempOffset && pairIndex < baseOffset + 1; pairIndex++) {
                    if (shifting == false) {
                        if (dimerResult3.rating < bestPairs[pairIndex].rating) {
                            shifting = true;
                            baseOffset++;
                            dimerResult1.copyFrom(bestPairs[pairIndex]);
                            bestPairs[pairIndex].copyFrom(dimerResult3);
                        } else if (dimerResult3.overlaps(bestPairs[pairIndex])) {
                            break;
                        }
                    }
                    if (shifting == true) {
                        if (dimerResult3.overlaps(dimerResult1)) {
                            baseOffset--;
                            break;
                        }
                        dimerResult2.copyFrom(bestPairs[pairIndex + 1]);
                        bestPairs[pairIndex + 1].copyFrom(dimerResult1);
                        dimerResult1.copyFrom(dimerResult2);
                    }
                }
                // Insertions into a full list push the last entry into the spare slot, so the
                // count is capped at the list size.
                if (baseOffset > tempOffset) {
                    baseOffset = tempOffset;
                }
            }
        }
        return baseOffset;
    }

    @Override
    public List buildCandidates() {
        DimerResult result;
        PrimerPair primerPair;
        int include = 1;
        int i, j, k;
        int temPairCount = 1;
        List pairsList = new ArrayList();
        primerBundles = new PrimerStats[baseOffset];
        // The run setting turns single-primer rescoring on, but only when an SNP location is set.
        boolean singlePrimer = GeneralUtility.isSelectedItem(runSettings);
        if(snp.getSNPLocation() == Integer.MAX_VALUE){
            singlePrimer = false;
        }
        for (i = 0; i < baseOffset; i++) {
            try {
                result = bestPairs[i];
                primerPair = new PrimerPair();
                primerPair.setPairNumber(temPairCount++);
                int leftOffset = result.startA;
                int leftArm = result.endA;
                int rightOffset = result.startB;
                int rightArm = result.endB;
                // The records take absolute positions, which is why sequenceOffset is subtracted
                // on the next line to index sequenceText.
                fillRecord(leftOffset, leftArm, primerPair.getSensePrimer());
                fillRecordReverse(rightOffset, rightArm, primerPair.getAntisensePrimer());
                float score = 0;
                // scorePrimer reads primerSegment for its template Tm, so it must be set here
                // before the rescoring call.
                primerSegment = sequenceText.substring(primerPair.getSensePrimer().getPosition() - sequenceOffset, (primerPair.getAntisensePrimer().getPosition() - sequenceOffset));
                int strand;
                // Strand 0 means the sense primer's end reaches the SNP, so the sense primer is
                // rescored; strand 1 rescores the antisense primer.
                if (primerPair.getSensePrimer().getPosition() + primerPair.getSensePrimer().getLength() >= snpPosition) {
                    strand = 0;
                } else {
                    strand = 1;
                }
                primerList.add(new Integer(strand));
                hairpinProblemCount = 0;
                dimerProblemCount = 0;
                if (singlePrimer) {
                    // get(i) reads this pair's code only while primerList holds exactly one entry
                    // for each earlier index.
                    if ((Integer) primerList.get(i) == 1) {
                        reverseStrand = false;
                        score = scorePrimer(primerPair.getAntisensePrimer(), i, 1);
                    } else if ((Integer) primerList.get(i) == 0) {
                        reverseStrand = true;
                        score = scorePrimer(primerPair.getSensePrimer(), i, 0);
                    }

                    // A score of 1 or more is scorePrimer's reject value; include is not reset per
                    // pair, so once it is cleared no later pair in this loop is added either.
                    if (score >= 1 && hasRejections == true) {
                        include = 0;
                    }
                }
                primerPair.setScore(result.rating);
                // The second call replaces the first, leaving the pair rating plus the rescore
                // demerit.
                primerPair.setScore(result.rating + score);
                float weightFactor = this.tmLow;
                // Maps the total to a 0–100 scale; example: a total of 1 against maxScore + tmLow
                // of 4 gives 100 × (1 − 0.5) = 50. Format then parse rounds to one decimal.
                float normalizedScore = (float) (100 * (1 - Math.sqrt((result.rating + score) / (maxScore + weightFactor))));
                primerPair.setProductTm(oneDecimalFormat.parse(oneDecimalFormat.format(normalizedScore)).floatValue());
                primerPair.setProbeSeq(GeneralUtility.identityLabel(primerPair.getProductTm()));
                primerPair.setDimerDg(oneDecimalFormat.parse(oneDecimalFormat.format(result.energy)).floatValue());
                // Product Tm over the amplicon, from the sense start to the last base of the
                // antisense primer.
                float productTm = computeBasicTm(leftOffset, rightOffset + minLength2 + rightArm - 1);
                primerPair.setProductTa(oneDecimalFormat.parse(oneDecimalFormat.format(productTm)).floatValue());
                copyPairFields(primerPair, result);
                // The cycles value is stored as tmDiff and later used as the sort key.
                primerPair.setTmDiff((float) result.cycles);
                if (include != 0) {
                    primerPairs.add(primerPair);
                    pairsList.add(primerPair);
                }
            } catch (ParseException e) {
                // A rounding parse failure skips this pair, because the add to the lists comes
                // after every parse.
                e.printStackTrace();
            }
        }
        if (pairsList.size() < 1) {
            // The junction flag is raised only for this report, so reportRejections builds the
            // mutant-primer message instead of returning early.
            setJunctionSearch(true);
            reportRejections();
            setJunctionSearch(false);
            return pairsList;
        }
        //if usesMutantTemplate, swap primer stats
        if (usesMutantTemplate) {
            for (i = 0; i < pairsList.size(); i++) {
                PrimerPair p = (PrimerPair) pairsList.get(i);
                if (senseSingle) {
                    // The rescored stats take the place of the pair's primer, and the original
                    // stats are kept in primerBundles at the same index.
                    PrimerStats temp = p.getSensePrimer();
                    p.setSensePrimer(primerBundles[i]);
                    primerBundles[i] = temp;
                } else {
                    PrimerStats temp = p.getAntisensePrimer();
                    p.setAntisensePrimer(primerBundles[i]);
                    primerBundles[i] = temp;
                }
            }
        }
        //align bundles and primerpairs
        if (singlePrimer) {
            int strandValue = 0;
            for (j = 0; j < pairsList.size() - 1; j++) {
                for (k = 0; k < j; k++) {
                    // Adjacent swaps by descending tmDiff; primerBundles and primerList entries
                    // are swapped in step so that index k keeps referring to one pair.
                    if (((PrimerPair) pairsList.get(k)).getTmDiff() < ((PrimerPair) pairsList.get(k + 1)).getTmDiff()) {
                        PrimerStats temp = primerBundles[k + 1];
                        primerBundles[k + 1] = primerBundles[k];
                        primerBundles[k] = temp;
                        // Inserting element k + 1 at k shifts it to k + 2, and removing index k +
                        // 2 then completes the swap.
                        pairsList.add(k, (PrimerPair) pairsList.get(k + 1));
                        pairsList.remove(k + 1 + 1);
                        for (int m = 0; m < primerList.size(); m++) {
                            strandValue = (Integer) primerList.get(k + 1);
                        }
                        primerList.add(k, new Integer(strandValue));
                        primerList.remove((k + 1) + 1);
                    }
                }
            }
        } //end align bundles

        // trim the results back to the requested number of primers
        if (baseOffset > previousMaxPrimers) {
            // primerBundles and primerList are cut only in single-primer mode, where they are
            // filled; the pair list is always cut.
            baseOffset = previousMaxPrimers;
            if (singlePrimer) {
                PrimerStats[] newPrimerBundles = primerBundles;
                primerBundles = new PrimerStats[baseOffset];
                for (i = 0; i < baseOffset; i++)
                    primerBundles[i] = newPrimerBundles[i];
                int limit = baseOffset;
                while (primerList.size() > limit)
                    primerList.remove(limit);
            }
            int limit = baseOffset;
            while (pairsList.size() > limit)
                pairsList.remove(limit);
        }
        return pairsList;
    }

    /**
     * Returns the primer's bases with the SNP base written in at the SNP's distance from the
     * primer position, complemented for strand 1. Example: position 100 and SNP 105 give index 5;
     * bases other than A, C, G and T go in unchanged.
     */
    private String mutateSequence(PrimerStats primer, int strand) {
        String refNucleotide = snp.getBase();
        String altNucleotide = refNucleotide;
        if (strand == 1) {
            if (refNucleotide.equals("A")) {
                altNucleotide = "T";
            } else if (refNucleotide.equals("T")) {
                altNucleotide = "A";
            } else if (refNucleotide.equals("C")) {
                altNucleotide = "G";
            } else if (refNucleotide.equals("G")) {
                altNucleotide = "C";
            }
        }

        StringBuffer mutantSeq = new StringBuffer(primer.getBases());
        int snpIndex = 0;
        int primerPosition = primer.getPosition();
        if (snpPosition > primerPosition) {
            snpIndex = snpPosition - primerPosition;
        } else {
            snpIndex = primerPosition - snpPosition;
        }
        mutantSeq.replace(snpIndex, snpIndex + 1, altNucleotide);
        String seq = mutantSeq.toString();
        return seq;
    }

    /**
     * Rescores one primer of a pair the same way the single-primer search does, but on its own
     * bases. It returns 1 after counting a hard reject, 100 on any exception, or else the total
     * demerit; the stats go into primerBundles[primerIndex] only on the last path.
     */
    protected float scorePrimer(PrimerStats bundle, int primerIndex, int strand) {
        String primer = mutateSequence(bundle, strand);
        // On the mutant template the bases come straight from the plain sequence: strand 0 reads
        // length bases from the 1-based position, and strand 1 reverse-complements the length
        // bases ending at the position.
        if (usesMutantTemplate) {
            if (strand == 0) {
                primer = sequence.substring(bundle.getPosition() - 1, bundle.getPosition() + bundle.getLength() - 1);
            } else {
                primer = GeneralUtility.reverseComplement(sequence.substring(bundle.getPosition() - bundle.getLength(), bundle.getPosition()));
            }
        }

        PrimerStats stats = new PrimerStats();
        stats.setBases(primer);
        stats.setPosition(bundle.getPosition());
        stats.setLength(primer.length());
        // taLow is an inherited field shared with computeDeltaG; it is zeroed so that this total
        // carries no position penalty.
        taLow = 0;
        StringBuffer buff = new StringBuffer(primer);
        float singleTm = 0;
        try {
            if (!optimizeTm) {
                singleTm = basicMeltingTemp(primerSegment);
            }
            int longestRepeat = longestRepeat(buff);
            // A run no longer than the allowed maximum is shortened by one before scaling.
            if (longestRepeat > 0 && longestRepeat <= primerParams.getMaxRunLen()) {
                longestRepeat--;
            }
            stats.setRunLength(longestRepeat);
            float temp = longestRepeat * inverseMaxRunLen;
            float repeatMatrix = temp * temp;
            float minClamp = primerParams.getMinGCClamp();
            int maxReps = maxGcRun(buff.toString());
            float gcFactor2;
            if (minClamp > 0) {
                // More than three C/G in a row at the 3' end is a hard reject. Otherwise, example:
                // clamp 2 with a run of 1 gives 0.25, and a run of 3 goes negative and becomes 0.
                if (maxReps > 3) {
                    snpRejects++;
                    hasRejections = true;
                    return 1;
                }
                temp = (minClamp - maxReps) / minClamp;
                if (temp < 0) {
                    gcFactor2 = 0;
                } else {
                    gcFactor2 = temp * temp;
                }
            } else {
                gcFactor2 = 0;
            }
            stats.setGcClamp(maxReps);
            float gcPercent = gcPercent(buff.toString());
            stats.setMinTm(oneDecimalFormat.parse(oneDecimalFormat.format(gcPercent)).floatValue());
            AlignmentScore s2 = scanHairpin(buff);
            temp = inverseHairpinDG * s2.primaryScore;
            float hairpinPenalty = temp * temp;
            stats.setGcCount(s2.primaryLength);
            stats.setRunCount(s2.secondaryLength);
            float endScore = s2.secondaryScore;
            stats.setSelfDimerEnergy(oneDecimalFormat.parse(oneDecimalFormat.format(endScore)).floatValue());

            float meltTemp = s2.primaryScore;
            stats.setHairpinEnergy(oneDecimalFormat.parse(oneDecimalFormat.format(meltTemp)).floatValue());

            temp = inverseDimerDG * s2.secondaryScore;
            float hairpinEndPenalty = temp * temp;
            if (hairpinEndPenalty >= 1) {
                hairpinProblemCount++;
                hasRejections = true;
                return 1;
            }
            AlignmentScore s1 = scanSelfDimer(buff);
            temp = inverseSelfDimerDG * s1.primaryScore;
            float dimerPenalty = temp * temp;
            stats.setSpanLength(s1.primaryLength);
            stats.setPairCount(s1.secondaryLength);

            meltTemp = s1.secondaryScore;
            stats.setStability(oneDecimalFormat.parse(oneDecimalFormat.format(meltTemp)).floatValue());

            meltTemp = s1.primaryScore;
            stats.setDIntDG(oneDecimalFormat.parse(oneDecimalFormat.format(meltTemp)).floatValue());

            temp = inverseAmbigDG * s1.secondaryScore;
            float dimerEndPenalty = temp * temp;
            if (dimerEndPenalty >= 1) {
                dimerProblemCount++;
                hasRejections = true;
                return 1;
            }
            float singlePrimerTm = dnaMeltingTemp(buff.toString());
            float tmPenalty;
            if (optimizeTm) {
                taHigh = 0;
                temp = scoreLimitA * (singlePrimerTm - idealTm);
                tmPenalty = temp * temp;
            } else {
                tmPenalty = 0;
                lastTa = computeClampScore(singlePrimerTm, singleTm);
                taHigh = scoreLimitB * (lastTa - idealTa) / 2.0f;
                taHigh *= taHigh;
            }
            stats.setTm(oneDecimalFormat.parse(oneDecimalFormat.format(singlePrimerTm)).floatValue());
            // 3' end free energy over the last five bases; a primer shorter than five bases makes
            // substring throw, and the catch returns 100.
            float leewardEnergy = dnaFreeEnergy(buff.substring(buff.length() - 5));
            stats.setEndDg3(leewardEnergy);
            float terminalDgLimit = primerParams.get3EndDGlimit();
            float endDgPenalty;
            // The penalty is 0 down to -4, then rises to 1 at the limit; example: limit 9 and ΔG
            // -6.5 give 1 − ((6.5 − 9)/5)² = 0.75, and anything beyond the limit is 1.
            if (Math.abs(leewardEnergy) > terminalDgLimit) {
                endDgPenalty = 1;
            } else if ((4 + leewardEnergy) >= 0) {
                endDgPenalty = 0;
            } else {
                endDgPenalty = 1 - (float) Math.pow((Math.abs(leewardEnergy) - primerParams.get3EndDGlimit()) / (primerParams.get3EndDGlimit() - 4), 2);
            }
            if (endDgPenalty >= 1) {
                dg3EndRejects++;
                hasRejections = true;
                return 1;
            }
            float totalScore = taLow + repeatMatrix + gcFactor2 + hairpinPenalty + hairpinEndPenalty + dimerPenalty + dimerEndPenalty + tmPenalty + taHigh + endDgPenalty;
            stats.setDemerit(totalScore);
            primerBundles[primerIndex] = stats;
            // Example: total 0.25 against tmHigh 1 gives 100 × (1 − 0.5) = 50.
            float normalizedScore = (float) (100 * (1 - Math.sqrt((totalScore) / (tmHigh))));
            stats.setRating(oneDecimalFormat.parse(oneDecimalFormat.format(normalizedScore)).floatValue());
            return totalScore;
        } catch (Exception e) {
            e.printStackTrace();
            return 100;
        }
    }

    /**
     * Returns the longest run of uppercase C or G among the last five characters. Example:
     * "...ATGCG" gives 3. The string needs at least five characters, or charAt is asked for an
     * index below 0.
     */
    public int maxGcRun(String s) {
        int clampDepth = 3;
        int maxChecked = 5;
        int maxRun = 0;
        int run = 0;
        int i = s.length() - 1;
        int lowerBound = i - maxChecked;
        char base;
        //from end
        while (i > lowerBound) {
            base = s.charAt(i);
            if (base == 'C' || base == 'G') {
                run++;
            } else {
                if (run > maxRun) {
                    maxRun = run;
                }
                run = 0;
            }
            i--;
        }
        if (run > maxRun) {
            maxRun = run;
        }
        return maxRun;
    }

    @Override
    protected float computeDeltaG(int leftIndex, int leftArm) {
        float templatePenalty = 0;
        float baseValue = 0;
        float result = 99.9f;
        if (singlePrimerMode && senseSingle) {
            // In single-primer sense mode only the fixed primer at index 0 with the length set by
            // setRange is scored, and that call also resets every reject counter.
            if (leftIndex != 0 || leftArm != singlePrimerStart - minLength2) {
                return result;
            }
            dg3EndRejects = 0;
            dimerProblemCount = 0;
            hairpinProblemCount = 0;
            spareCount = 0;
            runsCount = 0;
            positionCount = 0;
            ambiguousBaseCount = 0;
            scorerRejects = 0;
            lowTmCount = 0;
            highTmCount = 0;
            highTaCount = 0;
            lowTaCount = 0;
            gcPercentCount = 0;
        }
        try {
            if (leftIndex + minLength2 + leftArm <= sequenceLength) {
                if (!optimizeTm) {
                    // Template Tm for the Ta estimate: with minEndLength 6 it runs from the primer
                    // start to the end of the text; otherwise it covers a window of at most
                    // minProductLen from the primer start.
                    if (minEndLength == 6) {
                        baseValue = computeBasicTm(leftIndex, sequenceLength - 1);
                    } else {
                        int count1 = Math.min(minProductLen, sequenceLength - leftIndex);
                        baseValue = basicMeltingTemp(sequenceText.substring(leftIndex, leftIndex + count1));
                    }
                }
                if (!thermoModel.isExcluded(leftIndex, leftArm)) {
                    if (ambiguousMask[leftIndex][leftArm]) {
                        ambiguousBaseCount++;
                        return result;
                    }
                    int primerLength = minLength2 + leftArm;
                    // A position penalty applies only for minEndLength 6 or 1 and grows with the
                    // distance from the start of the text; a squared value of 1 or more rejects
                    // the primer.
                    if (minEndLength != 6 && minEndLength != 1) {
                        taLow = 0;
                    } else {
                        taLow = mgFactor * leftIndex;
                        taLow *= taLow;
                    }
                    if (!(taLow < 1)) {
                        positionCount++;
                        return result;
                    }
                    if(primerParams.isGCPerChecked()) {
                        float gcPerFloat = this.gcPercent(this.sequenceText.substring(leftIndex, leftIndex + primerLength));
                        if (!(gcPerFloat >= this.primerParams.getGCpercentageMin()) || !(gcPerFloat <= primerParams.getGCpercentageMax())) {
                            gcPercentCount++;
                            return 99.9f;
                        }
                    }
                    int runLen = bestRunScores[leftIndex][leftArm];
                    if (runLen > 0 && runLen <= primerParams.getMaxRunLen())
                        runLen--;
                    float term = runLen * inverseMaxRunLen;
                    float runPenalty = term * term;
                    if (!(runPenalty < 1)) {
                        runsCount++;
                        return result;
                    }
                    float minClamp = primerParams.getMinGCClamp();
                    float penalty2;
                    if (minClamp > 0) {
                        // More than three C/G in a row before the 3' end forces 1.1, a reject,
                        // whether or not a clamp is required.
                        if (longestGcRunBefore(leftIndex + primerLength - 1) > 3) {
                            penalty2 = 1.1f;
                        } else {
                            term = (minClamp - gcClampFivePrime[leftIndex + primerLength - 1]) / minClamp;
                            penalty2 = term < 0? 0: term*term;
                        }
                    } else if (longestGcRunBefore(leftIndex + primerLength - 1) > 3) {
                        penalty2 = 1.1f;
                    } else {
                        penalty2 = 0;
                    }
                    if (!(penalty2 < 1)) {
                        spareCount++;
                        return result;
                    }
                    term = inverseHairpinDG * selfEnergyA[leftIndex][leftArm];
                    float hairpinPenalty = term * term;
                    term = inverseDimerDG * selfEnergyC[leftIndex][leftArm];
                    float hairpinEndPenalty = term * term;
                    if (!(hairpinPenalty < 1 && hairpinEndPenalty < 1)) {
                        hairpinProblemCount++;
                        return result;
                    }
                    term = inverseSelfDimerDG * selfEnergyE[leftIndex][leftArm];
                    float dimerPenalty = term * term;
                    term = inverseAmbigDG * selfEnergyG[leftIndex][leftArm];
                    float dimerEndPenalty = term * term;
                    if (!(dimerPenalty < 1 && dimerEndPenalty < 1)) {
                        dimerProblemCount++;
                        return result;
                    }
                    // Stored so that searchPrimerCombinations can compare the Tm values of the two
                    // primers.
                    tmMatrix[leftIndex][leftArm] = calculateTm(leftIndex, leftIndex + primerLength - 1);
                    float penalty4;
                    if (optimizeTm) {
                        taHigh = 0;
                        term = scoreLimitA * (tmMatrix[leftIndex][leftArm] - idealTm);
                        if (term >= 1) {
                            highTmCount++;
                        }
                        if (term <= -1) {
                            lowTmCount++;
                        }
                        penalty4 = term * term;
                    } else {
                        penalty4 = 0;
                        lastTa = computeClampScore(tmMatrix[leftIndex][leftArm], baseValue);
                        taHigh = scoreLimitB * (lastTa - idealTa) / 2.0f;
                        if (taHigh >= 1) {
                            highTaCount++;
                        }
                        if (taHigh <= -1) {
                            lowTaCount++;
                        }
                        taHigh *= taHigh;
                        // fillSenseBuckets subtracts this Ta term from energyMatrixC when Tm is
                        // not optimised.
                        energyMatrixA[leftIndex][leftArm] = taHigh;
                    }
                    // 3' end energy over the last five bases of the primer.
                    spareMatrix[leftIndex][leftArm] =  computeDuplexEnergy(leftIndex+primerLength-5, leftIndex+primerLength-1);
                    float terminals = primerParams.get3EndDGlimit();
                    float endDgPenalty;
                    if (Math.abs(spareMatrix[leftIndex][leftArm]) > terminals) {
                        endDgPenalty = 1;
                    } else if ((4 + spareMatrix[leftIndex][leftArm]) >= 0) {
                        endDgPenalty = 0;
                    } else {
                        endDgPenalty = 1 - (float) Math.pow((Math.abs(spareMatrix[leftIndex][leftArm]) - primerParams.get3EndDGlimit()) / (primerParams.get3EndDGlimit() - 4), 2);
                    }
                    if (!(endDgPenalty < 1)) {
                        dg3EndRejects++;
                        return result;
                    }
                    // Primers outside the Tm or Ta limit return 99.9 here; they were counted in
                    // the high or low counters above.
                    if (penalty4 < 1 && taHigh < 1) {
                        if (singlePrimerMode) {
                            int rangeLen = (templateStruct.getRangeTo() - templateStruct.getRangeFrom());
                            // In single-primer mode the window passed to the template scorer is
                            // shifted by rangeOffset and clipped to the template, depending on
                            // whether the primer starts or ends outside it.
                            if ((rangeOffset + leftIndex) >= 0 && (rangeOffset + leftIndex + leftArm + minLength2) <= rangeLen) {
                                //starts and ends inside the template
                                templatePenalty = templateScorer.windowPenalty(leftIndex + rangeOffset, leftArm, true);
                            } else if ((rangeOffset + leftIndex) >= 0 && (rangeOffset + leftIndex + minLength2) <= rangeLen) {
                                templatePenalty = templateScorer.windowPenalty(leftIndex + rangeOffset, 0, true);
                            } else if ((rangeOffset + leftIndex) >= 0 && (rangeOffset + leftIndex) <= rangeLen && (rangeOffset + leftIndex + minLength2) > rangeLen) {
                                //starts inside the template but runs past its end
                                int lowerLen = rangeLen - (rangeOffset + leftIndex);
                                int upperLen = minLength2 - lowerLen;
                                templatePenalty = templateScorer.windowPenalty(leftIndex + rangeOffset - upperLen, 0, true);
                            } else if ((rangeOffset + leftIndex + minLength2 + leftArm) >= 0 && (rangeOffset + leftIndex + leftArm + minLength2 + 1) < rangeLen) {
                                //starts before the template but ends inside it
                                templatePenalty = templateScorer.windowPenalty(0, leftArm, true);
                            } else if ((leftIndex + leftArm + minLength2) <= rangeLen) {
                                templatePenalty = templateScorer.windowPenalty(leftIndex, leftArm, true);
                            }
                        } else {
                            templatePenalty = templateScorer.windowPenalty(leftIndex, leftArm, true);
                        }
                        if (templatePenalty < 1) {
                            if (singlePrimerMode && senseSingle) {
                                // The fixed single sense primer leaves out the Ta and template
                                // terms.
                                result = taLow + runPenalty + penalty2 + hairpinPenalty + hairpinEndPenalty + dimerPenalty + dimerEndPenalty + penalty4 + endDgPenalty;
                            } else {
                                result = taLow + runPenalty + penalty2 + hairpinPenalty + hairpinEndPenalty + dimerPenalty + dimerEndPenalty + penalty4 + taHigh + endDgPenalty
                                        + templatePenalty;
                            }
                            // candidateCount sizes the sense bucket array in findPairs.
                            candidateCount++;
                            return result;
                        }
                        scorerRejects++;
                    }
                    return result;
                }
            }
            return result;
        } catch (Exception e) {
            e.printStackTrace();
            return 100;
        }
    }

    @Override
    protected float estimateTm(int leftIndex, int leftArm) {
        float templatePenalty = 0;
        float baseValue = 0;
        float result = 99.9f;
        if (singlePrimerMode && !senseSingle) {
            // only the primer at one of the two end positions is scored
            if (!((leftIndex == maxProductLen - singlePrimerLength && leftArm == singlePrimerLength - minLength2)
                    || (leftIndex == extraOffset - leftArm && leftArm == singlePrimerLength - minLength2))) {
                return result;
            }
            dg3EndRejects = 0;
            dimerProblemCount = 0;
            hairpinProblemCount = 0;
            spareCount = 0;
            runsCount = 0;
            positionCount = 0;
            ambiguousBaseCount = 0;
            scorerRejects = 0;
            lowTmCount = 0;
            highTmCount = 0;
            highTaCount = 0;
            lowTaCount = 0;
            gcPercentCount = 0;
        }
        if (!optimizeTm) {
            if (minEndLength == 6) {
                baseValue = computeBasicTm(leftIndex, sequenceLength - 1);
            } else {
                // Template Tm window ends at the primer's end and reaches back at most
                // minProductLen bases, clamped to the start of the text.
                int count1b = Math.max(0, (leftIndex + minLength2 + leftArm) - minProductLen);
                int count1 = Math.min((leftIndex + minLength2 + leftArm), sequenceLength - 1);
                baseValue = computeBasicTm(count1b, count1);
            }
        }
        if (!thermoModel.isExcluded(leftIndex, leftArm)) {
            if (ambiguousMask[leftIndex][leftArm]) {
                ambiguousBaseCount++;
                return result;
            }
            int primerLength = minLength2 + leftArm;
            if ((leftIndex + primerLength) > sequenceLength) {
                return result;
            }
            // The position penalty applies only for minEndLength 6 or 0 and grows with the
            // distance from the primer's end to the end of the text.
            if (minEndLength != 6 && minEndLength != 0) {
                taLow = 0;
            } else {
                taLow = mgFactor * (sequenceLength - (leftIndex + primerLength));
                taLow *= taLow;
            }
            if (!(taLow < 1)) {
                positionCount++;
                return result;
            }
            if(primerParams.isGCPerChecked()) {
                float gcPerFloat = this.gcPercent(this.sequenceText.substring(leftIndex, leftIndex + primerLength));
                if (!(gcPerFloat >= this.primerParams.getGCpercentageMin()) || !(gcPerFloat <= primerParams.getGCpercentageMax())) {
                    gcPercentCount++;
                    return 99.9f;
                }
            }
            int runLen = bestRunScores[leftIndex][leftArm];
            if (runLen > 0 && runLen <= primerParams.getMaxRunLen())
                runLen--;
            float checker = runLen * inverseMaxRunLen;
            float runPenalty = checker * checker;
            if (!(runPenalty < 1)) {
                runsCount++;
                return result;
            }
            float minClamp = primerParams.getMinGCClamp();
            float penalty2;
            if (minClamp > 0) {
                // The antisense primer's 3' end is at leftIndex, so the GC checks look there
                // rather than at the far end.
                if (longestGcRunAfter(leftIndex) > 3) {
                    penalty2 = 1.1f;
                } else {
                    checker = (minClamp - gcClampThreePrime[leftIndex]) / minClamp;
                    penalty2 = checker < 0? 0: checker*checker;
                }
            } else if (longestGcRunAfter(leftIndex) > 3) {
                penalty2 = 1.1f;
            } else {
                penalty2 = 0;
            }
            if (!(penalty2 < 1)) {
                spareCount++;
                return result;
            }

            // antisense tables start at searchStart
            checker = inverseHairpinDG * selfEnergyB[leftIndex - searchStart][leftArm];
            // leftIndex must be at least searchStart here, or the row index falls below 0.
            float hairpinPenalty = checker * checker;
            checker = inverseDimerDG * selfEnergyD[leftIndex - searchStart][leftArm];
            float hairpinEndPenalty = checker * checker;
            if (!(hairpinPenalty < 1 && hairpinEndPenalty < 1)) {
                hairpinProblemCount++;
                return result;
            }
            checker = inverseSelfDimerDG * selfEnergyF[leftIndex - searchStart][leftArm];
            float dimerPenalty = checker * checker;
            checker = inverseAmbigDG * selfEnergyH[leftIndex - searchStart][leftArm];
            float dimerEndPenalty = checker * checker;
            if (!(dimerPenalty < 1 && dimerEndPenalty < 1)) {
                dimerProblemCount++;
                return result;
            }
            tmMatrix[leftIndex][leftArm] = calculateTm(leftIndex, leftIndex
                    + primerLength - 1);
            float penalty4;
            if (optimizeTm) {
                taHigh = 0;
                checker = scoreLimitA * (tmMatrix[leftIndex][leftArm] - idealTm);
                if (checker >= 1) {
                    highTmCount++;
                }
                if (checker <= -1) {
                    lowTmCount++;
                }
                penalty4 = checker * checker;
            } else {
                penalty4 = 0;
                lastTa = computeClampScore(tmMatrix[leftIndex][leftArm], baseValue);
                taHigh = scoreLimitB * (lastTa - idealTa) / 2.0f;
                if (taHigh >= 1) {
                    highTaCount++;
                }
                if (taHigh <= -1) {
                    lowTaCount++;
                }
                taHigh *= taHigh;
                energyMatrixB[leftIndex][leftArm] = taHigh;
            }

            // The 3' end energy uses the first five bases, the 3' end of the antisense primer.
            spareMatrix[leftIndex][leftArm] =  computeDuplexEnergy(leftIndex, leftIndex + 4);
            float terminals = primerParams.get3EndDGlimit();
            float endDgPenalty;
            if (Math.abs(spareMatrix[leftIndex][leftArm]) > terminals) {
                endDgPenalty = 1;
            } else if ((4 + spareMatrix[leftIndex][leftArm]) >= 0) {
                endDgPenalty = 0;
            } else {
                endDgPenalty = 1 - (float) Math.pow((Math.abs(spareMatrix[leftIndex][leftArm]) - primerParams.get3EndDGlimit()) / (primerParams.get3EndDGlimit() - 4), 2);
            }
            if (!(endDgPenalty < 1)) {
                dg3EndRejects++;
                return result;
            }
            // A Tm or Ta miss returns at once without reaching the template scorer.
            if (!(penalty4 < 1 && taHigh < 1)) {
                return result;
            }

            if (singlePrimerMode) {
                int rangeLen = (templateStruct.getRangeTo() - templateStruct.getRangeFrom());
                if ((rangeOffset + leftIndex) >= 0 && (rangeOffset + leftIndex + leftArm + minLength2) <= rangeLen) {
                    //starts and ends inside the template
                    templatePenalty = templateScorer.windowPenalty(leftIndex + rangeOffset, leftArm, false);
                } else if ((rangeOffset + leftIndex) >= 0 && (rangeOffset + leftIndex + minLength2) <= rangeLen) {
                    templatePenalty = templateScorer.windowPenalty(leftIndex + rangeOffset, 0, false);
                } else if ((rangeOffset + leftIndex) >= 0 && (rangeOffset + leftIndex) <= rangeLen && (rangeOffset + leftIndex + minLength2)> rangeLen) {
                    //starts inside the template but runs past its end
                    int lowerLen = rangeLen - (rangeOffset + leftIndex);
                    int upperLen = minLength2 - lowerLen;
                    templatePenalty = templateScorer.windowPenalty(leftIndex + rangeOffset - upperLen, 0, false);
                } else if ((rangeOffset + leftIndex + minLength2 + leftArm) >= 0 && (rangeOffset + leftIndex + leftArm + minLength2 + 1) < rangeLen) {
                    //starts before the template but ends inside it
                    templatePenalty = templateScorer.windowPenalty(0, leftArm, false);
                } else if ((leftIndex + leftArm + minLength2) <= rangeLen) {
                    templatePenalty = templateScorer.windowPenalty(leftIndex, leftArm, false);
                }
            } else {
                templatePenalty = templateScorer.windowPenalty(leftIndex, leftArm, false);
            }
            if (templatePenalty < 1) {
                if (singlePrimerMode && !senseSingle) {
                    result = taLow + runPenalty + hairpinPenalty + hairpinEndPenalty + dimerPenalty + dimerEndPenalty + penalty4 + penalty2 + endDgPenalty;
                } else {
                    result = taLow + runPenalty + hairpinPenalty + hairpinEndPenalty + dimerPenalty + dimerEndPenalty + penalty4 + taHigh + penalty2 + endDgPenalty + templatePenalty;
                }
                // candidateIndex sizes the antisense bucket array in findPairs.
                candidateIndex++;
            } else {
                scorerRejects++;
            }
        }
        return result;
    }

    /**
     * Without an SNP the penalty is 0; otherwise the SNP must lie 1 to 4 bases from a primer end,
     * or the pair gets 99.9. Example: a distance of 3 gives (0.2997)² ≈ 0.0898.
     */
    public float junctionPenalty(int leftIndex, int leftArm, int rightIndex, int rightArm) {
        float result = 99.9f;
        if (snpPosition == Integer.MAX_VALUE) {
            return 0;
        }
        int junctionOffset = findJunctionOffset(leftIndex, leftArm, rightIndex, rightArm);
        if (junctionOffset != -1) {
            float p = 0.0999f * junctionOffset;
            result = p * p;
        }
        return result;
    }

    @Override
    protected int combinePairs() {
        this.searchPrimerCombinations();
        return baseOffset;
    }

    @Override
    protected String describeProblems() {
        // Appends this class's reject counts to the inherited summary and adds them to
        // totalProblems.
        StringBuffer buffer = new StringBuffer(super.describeProblems());
        int dropCount = spareCount + dg3EndRejects + this.thermoModel.getRejectCount() + scorerRejects + gcPercentCount;
        totalProblems += dropCount;
        if (dropCount > 0) {
            if (spareCount > 0) {
                buffer.append("  GC Clamp: ");
                buffer.append(integerFormat.format(spareCount));
            }
            if (dg3EndRejects > 0) {
                buffer.append("  3EndDG: ");
                buffer.append(integerFormat.format(dg3EndRejects));
            }
            if (this.thermoModel.getRejectCount() > 0) {
                buffer.append(this.thermoModel.getRejectSummary());
            }
            if (scorerRejects > 0) {
                buffer.append(" Sec Struct: ");
                buffer.append(integerFormat.format(scorerRejects));
            }
        }
        if (gcPercentCount > 0) {
            buffer.append("  GC%: ");
            buffer.append(integerFormat.format(gcPercentCount));
        }
        return buffer.toString();
    }

    public boolean isReverseStrand() {
        return reverseStrand;
    }

    /**
     * Returns true without any message when pairs were found outside a junction search; otherwise
     * it writes an annotation listing SNP-spacing, hairpin and dimer rejects and returns false.
     */
    protected boolean reportRejections() {
        StringBuffer buffer = new StringBuffer();
        if (baseOffset >= 1 && !junctionSearch) {
            return true;
        }
        if (junctionSearch) {
            buffer = new StringBuffer(" No mutant primers found:  ");
        }
        int dropCount = snpRejects + hairpinProblemCount + dimerProblemCount;
        if (dropCount > 0) {
            buffer.append(integerFormat.format(dropCount));
            buffer.append(" rejected (");
            if (snpRejects > 0) {
                buffer.append("  Primer-SNP spacing: ");
                buffer.append(oneDecimalFormat.format(snpRejects));
            }
            if (hairpinProblemCount > 0) {
                buffer.append("  Hairpin: ");
                buffer.append(oneDecimalFormat.format(hairpinProblemCount));
            }
            if (dimerProblemCount > 0) {
                buffer.append("  Dimer: ");
                buffer.append(oneDecimalFormat.format(dimerProblemCount));
            }
            buffer.append(" )");
        }
        setAnnotation(buffer.toString());
        return false;
    }

    public void setUseRange(boolean s) {
        useRange = s;
    }

    @Override
    protected void setRange(String sequenceSegment, boolean primer) {
        int absoluteStart;
        // build the mutant template when an SNP is set
        int mutationIndex = snp.getSNPLocation();
        if (mutationIndex != Integer.MAX_VALUE) {
            String altBase = snp.getBase();
            StringBuffer mutant = new StringBuffer(sequence);
            int index = mutationIndex-1;
            // The SNP location is 1-based, so index - 1 is the base that is replaced.
            mutant.replace(index, index+1, altBase);
            mutantTemplate = mutant.toString();
        }
        if (primer) {
            if (sequence.indexOf(sequenceSegment) != -1) {
                absoluteStart = sequence.indexOf(sequenceSegment) + 1;
                usesMutantTemplate = false;
            } else {
                absoluteStart = mutantTemplate.indexOf(sequenceSegment) + 1;
                usesMutantTemplate = true;
            }
            singlePrimerStart = sequenceSegment.length();
            this.primerParams.setBPStartRange(absoluteStart);
            // Sense primer: the range starts at the segment's 1-based start and spans
            // maxProductLen, clamped to the sequence end.
            this.primerParams.setBPEndRange(Math.min(sequence.length(), absoluteStart + this.primerParams.getMaxProductLen()));
        } else {
            String segment = GeneralUtility.reverseComplement(sequenceSegment);
            int relStart;
            if (sequence.indexOf(segment) != -1) {
                relStart = sequence.indexOf(segment);
                usesMutantTemplate = false;
            } else {
                relStart = mutantTemplate.indexOf(segment);
                usesMutantTemplate = true;
            }
            singlePrimerLength = segment.length();
            // absoluteStart is the 1-based position of the segment's last base. Example: 0-based
            // start 499 with length 20 gives 519, and a maxProductLen of 300 gives the range 220
            // to 519.
            absoluteStart = relStart + segment.length();
            // search backwards from the end of the segment over the maximum product length
            this.primerParams.setBPStartRange(Math.max(1, absoluteStart - this.primerParams.getMaxProductLen() + 1));
            this.primerParams.setBPEndRange(absoluteStart);
        }
        // The search location becomes minEndLength, which getSearchLimit uses to pick how the
        // range is set.
        minEndLength = primerParams.getSearchLocation();
   }

    @Override
    protected void setRangeFromTemplate() {
        int absStart = primerParams.getBPStartRange();
        int absEnd   = primerParams.getBPEndRange();
        if (singlePrimerMode) {
            // Maps search indexes into template coordinates for the single-primer clipping in the
            // scorers.
            rangeOffset = absStart - templateStruct.getRangeFrom();
        }
        if (absStart < absEnd) {
            if (usesMutantTemplate) {
                sequenceText = mutantTemplate.substring(absStart-1, absEnd);
            } else {
                sequenceText = sequence.substring(absStart-1, absEnd);
            }
            if (sourceSequence != null) {
                complementSequence = sourceSequence.substring(absStart-1, absEnd);
            }
            sequenceOffset = absStart - 1;
            sequenceLength = sequenceText.length();
            // Sense starts stop where a minimum product still fits; antisense starts run from
            // searchStart to the last position at which a minimum-length primer fits.
            extraLength = Math.max(0, sequenceLength - minProductLen);
            searchStart = Math.max(minLength2, minProductLen - maxLength);
            extraOffset = Math.max(0, sequenceLength - minLength2);
            // Resetting to 2 keeps the position penalties, which apply only for minEndLength 0, 1
            // or 6, out of the scoring.
            minEndLength = 2;
        }
    }

    @Override
    public int countCandidates() {
        int quarter = runSettings.getProgressTotal() / 4;
        resultStore.updateCurrentValue(quarter);
        // When template structure is to be avoided, the single primer's own threshold is tightened
        // by one.
        if ((primerParams.isAvoidTemplateStruct()) && singlePrimerMode) {
            if (senseSingle) {
                this.tmLow -= 1;
            } else {
                this.tmHigh -= 1;
            }
        }
        getSearchLimit();
        if (state == 0) {
            prepare();
            this.thermoModel.configure(sequenceLength, sequenceOffset + offsetBias, lengthRange, minLength2);
            // Without a junction mode every position maps to exon -1 and a PermissiveJunctions
            // selection is used.
            if (junctionSearchMode==null) {
                exonMap = new int[sequenceLength];
                for (int i = 0; i < sequenceLength; i++) {
                    exonMap[i] = -1;
                }
                exonSelection = new PermissiveJunctions();
            } else if(junctionSearchMode.equals("JUNCTION_PRIMER_SEARCH")) {
                loadJunctionExons();
            }
            encodeSequence();
            computeCumulativeEnergies();
            computeRuns();
            findAmbiguousPositions();
            computeSelfPairs();
            // checkAntisensePrimers runs only after initialize succeeds, and isReady only after
            // both.
            if (initialize()) {
                if (checkAntisensePrimers()) {
                    isReady();
                }
            }
        }
        if (primerParams.isMultiplexing()) {
            this.resultStore.updateCurrentValue(quarter);
        } else {
            this.resultStore.updateCurrentValue(quarter * 3);
        }
        if (resultStore.isRunning()) {
            resultStore.setStage(1);
            resultStore.setState(state);
        }
        return state;
    }

    @Override
    protected int fillSenseBuckets() {
        int j, bKT, index;
        int bucketCount = senseBuckets.length-1;
        int increment = 0;
        int newBucket = 0;
        ScoredPosition carried = new ScoredPosition();
        ScoredPosition swap = new ScoredPosition();
        for (j = this.leftMargin; j <= this.extraLength; j++) {
            for(bKT=0;bKT<lengthRange; bKT++) {
                float constraint = energyMatrixC[j][bKT];
                if (constraint < this.tmLow) {
                    newBucket = 0;
                    for (index = 0; index < bucketCount; index++) {
                        if ((newBucket == 0) && constraint < senseBuckets[index].score) {
                            newBucket = 1;
                            increment++;
                            carried.copyFrom(senseBuckets[index]);
                            senseBuckets[index].setAll(j, bKT, constraint);
                        }
                        if (newBucket != 0) {
                            swap.copyFrom(senseBuckets[index + 1]);
                            senseBuckets[index + 1].copyFrom(carried);
                            carried.copyFrom(swap);
                        }
                    }
                }
                increment = Math.min(increment, bucketCount);
                if (!optimizeTm && (!singlePrimerMode || !senseSingle)) {
                    // Applied to every entry after any insertion, so buckets rank on the full
                    // score while the pair search reads the score without the Ta term.
                    energyMatrixC[j][bKT] -= energyMatrixA[j][bKT];
                }
            }
        }
        return increment;
    }

    @Override
    protected int fillAntisenseBuckets() {
        ScoredPosition carried = new ScoredPosition();
        ScoredPosition swap = new ScoredPosition();
        boolean newBucket = false;
        int bucketCount = antisenseBuckets.length-1;
        int increment = 0;
        int index = 0;
        for (int k = this.searchStart; k <= this.extraOffset; k++) {
            for(int bKT=0;bKT<lengthRange; bKT++) {
                float constraint = energyMatrixD[k][bKT];
                if (constraint < this.tmHigh) {
                    newBucket = false;
                    for (index = 0; index < bucketCount; index++) {
                        if ((!newBucket) && constraint < antisenseBuckets[index].score) {
                            newBucket = true;
                            increment++;
                            carried.copyFrom(antisenseBuckets[index]);
                            antisenseBuckets[index].setAll(k, bKT, constraint);
                        }
                        if (newBucket) {
                            swap.copyFrom(antisenseBuckets[index + 1]);
                            antisenseBuckets[index + 1].copyFrom(carried);
                            carried.copyFrom(swap);
                        }
                    }
                }
                increment = Math.min(increment, bucketCount);
                if (!optimizeTm && (!singlePrimerMode || senseSingle)) {
                    energyMatrixD[k][bKT] -= energyMatrixB[k][bKT];
                }
            }
        }
        return increment;
    }

    @Override
    protected int findPairs() {
        int effort = primerParams.getSearchEffort() + 1;
        String effortProperty = GeneralUtility.getConfigValue("JUNCTION_PRIMER_SEARCH_EFFORT");
        if (effortProperty != null && this.junctionSearchMode!=null) {
            effort = Integer.parseInt(effortProperty);
        } else if (this.junctionSearchMode!=null) {
            effort = PrimerParameters.JUNCTION_PRIMER_SEARCH_EFFORT_DEFAULT;
        }
        int increment = this.candidateCount;
        // Bucket count is min(candidates, effort × floor(sqrt(1 + candidates / lengthRange))) with
        // integer division. Example: 400 candidates, lengthRange 4 and effort 3 give
        // floor(sqrt(101)) = 10, so 30 buckets plus the spare.
        increment = Math.min(increment,  effort * (int)Math.sqrt(1 + (candidateCount/lengthRange)));
        // Single-primer mode keeps every scored candidate.
        if (singlePrimerMode) {
            increment = candidateCount;
        }
        senseBuckets = new ScoredPosition[increment+1];
        for(int index = 0; index <= increment; index++) {
            senseBuckets[index] = new ScoredPosition(99.9f);
        }
        increment = fillSenseBuckets();
        increment = this.candidateIndex;
        increment = Math.min(increment,  effort * (int)Math.sqrt(1 + (candidateIndex/lengthRange)));
        if (singlePrimerMode) {
            increment = candidateIndex;
        }
        antisenseBuckets = new ScoredPosition[increment+1];
        for(int index = 0; index <= increment; index++) {
            antisenseBuckets[index] = new ScoredPosition(99.9f);
        }
        increment = fillAntisenseBuckets();
        return combinePairs();
    }
}
