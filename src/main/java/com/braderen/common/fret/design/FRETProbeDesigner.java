/*
 * Searches a DNA sequence for FRET probe candidates. Every start position and length index gets a
 * penalty score built from squared terms for runs, hairpin, dimer, ambiguity, melting temperature
 * and position, and only positions under maxScore are kept. countCandidates and designBetween each
 * first fix a search window (getSearchLimit or setProductRange). They then call prepare and the
 * inherited precomputation steps, and then collect candidates. When minEndLength is 4 the search
 * is SNP-centred: anchor probes away from the SNP, wild-type sensor probes around it, then mutant
 * sensors rescored after the SNP base is substituted. Otherwise sense candidates go into
 * sortedStrands[0], optionally restricted to imported primer product spans, and getProbes turns
 * them into FretProbeRecord objects.
 */
package com.braderen.common.fret.design;

import com.braderen.common.fret.AbstractRBundle;
import com.braderen.common.fret.FRETProbeBundle;
import com.braderen.common.fret.data.FRETProbeParameters;
import com.braderen.common.fret.data.FretProbeRecord;
import com.braderen.common.general.data.SequenceData;
import com.braderen.common.general.data.SearchOptions;
import com.braderen.common.general.utility.GeneralUtility;
import com.braderen.common.oligo.constraint.OligoScorer;
import com.braderen.common.oligo.data.AlignmentScore;
import com.braderen.common.oligo.data.OligoRange;
import com.braderen.common.oligo.data.ReactionConditions;
import com.braderen.common.primer.data.PrimerPair;
import com.braderen.common.primer.data.PrimerParameters;
import com.braderen.common.probe.design.AbstractProbeSearch;
import com.braderen.common.snp.data.Snp;
import com.braderen.oligoproject.app.AppContext;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Locale;
import java.util.TreeSet;

/**
 * Design of FRET probes using a computational method based on ProbeSearch
 * @see AbstractProbeSearch
 */
public class FRETProbeDesigner extends AbstractProbeSearch {
    /**
     * Added to sequenceOffset when the position filter range is set, and added to every reported
     * probe position in fillSenseProbe and fillAntiSenseProbe.
     */
    protected int productOffset = 0;  // offset of designed probe positions

    /**
     * Bundle for the keyed annotation texts. Most constructors replace it with a fresh
     * FRETProbeBundle; one takes the caller's bundle.
     */
    protected AbstractRBundle messages = new FRETProbeBundle();

    /**
     * Mode values compared against the argument of getProbes.
     */
    protected final int senseMode = 0;
    protected final int antiSenseMode = 1;

    /**
     * Set to 1 while anchor candidates are collected, so positionPenalty returns 0 in SNP mode.
     * Reset to 0 before the wild and mutant passes, so the penalty then measures the probe
     * centre's distance from the SNP.
     */
    protected int snpSkipped = 0;

    // candidates from search
    protected List senseCandidates;
    /**
     * Filled by collectWildCandidates with absolute start positions. collectMutantCandidates later
     * removes entries whose mutant rescoring fails the threshold.
     */
    protected List wildCandidates;
    /**
     * Mutant-sequence scores for the wild candidates that still pass after the SNP base is
     * substituted.
     */
    protected List mutantCandidates;

    // params
    private FRETProbeParameters fretParameters;
    /**
     * Supplies the primer minimum length and the product length bounds used by the window checks;
     * isImportPrimers chooses primer-span filtering.
     */
    protected PrimerParameters primerParameters;

    // candidate selection factors
    protected int candidateScale = 0;

    // error message
    private String message = "";

    // for anti-sense mode
    private int[] primerStarts;
    /**
     * primerStarts and primerEnds are parallel arrays built by computePrimerSpans, one pair per
     * primer pair, where the end is the start plus the product length.
     */
    private int[] primerEnds;
    /**
     * Assigned only by the constructor that takes a list, and sorted in place by
     * computePrimerSpans, so the caller's list is reordered.
     */
    private List primers; // after sorted
    /**
     * When passed as true to its constructor, the sequence is reloaded through loadSequence.
     */
    private boolean importPrimers = false;
    /**
     * SNP index within sequenceText, computed in getSearchLimit as the one-based SNP location
     * minus 1 minus sequenceOffset.
     */
    private int snpOffset;

    /**
     * Set to 1 on the first computeDeltaG call.
     */
    int initialized = 0;
    /**
     * Index of the primer span that isInPrimerSpan last matched; isInPrimerSpanAt begins its scan
     * there.
     */
    int primerIndex = 0;

    /**
     * Constructor
     * @param sequence String
     * @param snp Snp
     * @param seqData SequenceData
     * @param params FRETParameters
     * @param conditions ReactionConditions
     * @param scorer OligoScorer
     */
    public FRETProbeDesigner(  String sequence, Snp snp, SequenceData seqData,
                                FRETProbeParameters params, ReactionConditions conditions,
                                SearchOptions searchOpts, PrimerParameters primerParams,
                                int productOffset, OligoScorer scorer)
    {
        // Keeps the same FRETProbeParameters object that the superclass receives as params, so
        // later changes to its ideal Tm are seen by both.
        super(sequence, snp, seqData, params, conditions, searchOpts, scorer);

        this.productOffset = productOffset;
        fretParameters = params;
        primerParameters = primerParams;
        messages = new FRETProbeBundle();
    }

    /**
     * Constructor
     * @param sequence String
     * @param snp Snp
     * @param seqData SequenceData
     * @param params FRETParameters
     * @param conditions ReactionConditions
     * @param scorer OligoScorer
     * @param importPrimers boolean
     */
    public FRETProbeDesigner(  String sequence, Snp snp, SequenceData seqData,
                                FRETProbeParameters params, ReactionConditions conditions,
                                SearchOptions searchOpts, PrimerParameters primerParams,
                                int productOffset, OligoScorer scorer, boolean importPrimers) {
        // The sequence argument reaches the superclass first; loadSequence then overwrites the
        // sequence field when importPrimers is true.
        super(sequence, snp, seqData, params, conditions, searchOpts, scorer);

        this.productOffset = productOffset;
        fretParameters = params;
        primerParameters = primerParams;
        messages = new FRETProbeBundle();
        this.importPrimers = importPrimers;
        if (importPrimers) {
            loadSequence();
        }
    }

    /**
     * Constructor
     * @param sequence String
     * @param snp Snp
     * @param seqData SequenceData
     * @param params FRETParameters
     * @param conditions ReactionConditions
     * @param scorer OligoScorer
     * @param primers List
     * @param loadSeq boolean
     */
    public FRETProbeDesigner(  String sequence, Snp snp, SequenceData seqData,
                                FRETProbeParameters params, ReactionConditions conditions,
                                SearchOptions searchOpts, PrimerParameters primerParams,
                                int productOffset, OligoScorer scorer, List primers, boolean loadSeq) {
        // The primers list must be supplied here for designBetween with imported primers, because
        // computePrimerSpans sorts and reads it.
        super(sequence, snp, seqData, params, conditions, searchOpts, scorer);

        this.productOffset = productOffset;
        fretParameters = params;
        primerParameters = primerParams;
        this.primers = primers;

        messages = new FRETProbeBundle();

        if (loadSeq) {
            loadSequence();
        }
    }

    /**
     * Constructor
     * @param sequence String
     * @param snp Snp
     * @param seqData SequenceData
     * @param params FRETParameters
     * @param conditions ReactionConditions
     * @param scorer OligoScorer
     * @param messages AbstractRBundle
     */
    public FRETProbeDesigner(  String sequence, Snp snp, SequenceData seqData,
                                FRETProbeParameters params, ReactionConditions conditions,
                                SearchOptions searchOpts, PrimerParameters primerParams,
                                int productOffset, OligoScorer scorer,
                                AbstractRBundle messages) {
        // Uses the caller's message bundle in place of a new FRETProbeBundle.
        super(sequence, snp, seqData, params, conditions, searchOpts, scorer);

        this.productOffset = productOffset;
        fretParameters = params;
        primerParameters = primerParams;
        this.messages = messages;
    }

    /**
     * Constructor
     * @param sequence String
     * @param conditions ReactionConditions
     * @param minLength2 int
     */
    public FRETProbeDesigner(String sequence, ReactionConditions conditions, int minLength2) {
        // Only minLength2 is set here. fretParameters and primerParameters stay null, so
        // getSearchLimit, prepare and computeDeltaG cannot be run on an instance built this way.
        super(sequence, conditions);
        this.minLength2 = minLength2;
    }

    /**
     * Runs the candidate search over the whole sequence
     * @return int
     */
    @Override
    public int countCandidates() {
        // The pipeline below runs only when getSearchLimit returns 0. That call sets sequenceText,
        // sequenceOffset, leftMargin and extraLength, which every later step reads.
        updateSearchMode();
        if (getSearchLimit() == 0) {
            // initialize search state
            prepare();

            // search over candidate range
            positionFilter.setRange(sequenceLength, sequenceOffset + productOffset, lengthRange, minLength2);

            // encodes sequence as integers
            encodeSequence();

            // compute cumulative sums
            computeCumulativeEnergies();

            // compute runs
            computeRuns();

            // detect unreliable positions
            findAmbiguousPositions();

            // computeDeltaG reads bestRunScores, ambiguousMask and the selfEnergy arrays, so the
            // precomputation steps above must finish before any candidate collection.
            computeSelfPairs();

            // minEndLength 4 is the SNP-centred mode. Anchor candidates come first with snpSkipped
            // at 1. The wild and mutant passes follow only when the anchor pass returns 0.
            if (minEndLength != 4) {
                collectSenseCandidates();
                isReady();
            } else {
                snpSkipped = 1;

                // anchor candidates
                if (collectAnchorCandidates() == 0) {
                    snpSkipped = 0;

                    // wild candidates
                    if (collectWildCandidates() == 0) {
                        return state;
                    }
                }
            }
        }
        // complete progress
        resultStore.updateCurrentValue(resultStore.getMaxValue());

        return state;
    }

    /**
     * Same pipeline as countCandidates, but the window is the caller's [start, end) range checked
     * by setProductRange. With imported primers, the primer spans are built before scoring so that
     * selectAntiSenseProbes can filter by them.
     */
    public int designBetween(int start, int end) {
        updateSearchMode();
        if (setProductRange(start, end) == 0) {
            // initialize search state
            prepare();

            // search over candidate range
            positionFilter.setRange(sequenceLength, (sequenceOffset + productOffset), lengthRange, minLength2);

            // encodes sequence as integers
            encodeSequence();

            // compute cumulative sums
            computeCumulativeEnergies();

            // compute runs
            computeRuns();

            // detect unreliable positions
            findAmbiguousPositions();

            computeSelfPairs();

            // computePrimerSpans needs the primers list from the list-taking constructor.
            if (primerParameters.isImportPrimers()) {
                computePrimerSpans();
            }

            // On its success path setProductRange sets minEndLength to 2, which leads to the sense
            // branch here.
            if (minEndLength != 4) {
                collectSenseCandidates();
                isReady();
            } else {
                snpSkipped = 1;

                // anchor candidates
                if (collectAnchorCandidates() == 0) {
                    snpSkipped = 0;

                    // wild candidates
                    if (collectWildCandidates() == 0) {
                        return state;
                    }
                }
            }
        }
        // complete progress
        resultStore.updateCurrentValue(resultStore.getMaxValue());

        return state;
    }

    public void computePrimerSpans() {
        // isInPrimerSpan stops at the first span whose start lies beyond the probe end, so it
        // relies on this sort giving ascending primerStarts.
        Collections.sort(primers, new PrimerPositionComparator(this));

        primerStarts = new int[primers.size()];
        primerEnds = new int[primers.size()];
        for (int i = 0; i < primers.size(); i++) {
            PrimerPair nextPrimer = (PrimerPair) primers.get(i);
            primerStarts[i] = nextPrimer.getSensePrimer().getPosition();
            // Example: a sense primer at position 120 with product length 150 gives the span 120
            // to 270. Probe ends are tested strictly inside it.
            primerEnds[i] = primerStarts[i] + nextPrimer.getProductLength();
        }
    }

    protected int setProductRange(int start, int end) {
        // adjust search limit
        int maxAcceptable = 0;
        int primerLength = primerParameters.getMinLength();
        // With minLength2 18 and primer minimum length 20: minProbeFRETLen is 2*18+1+10+1 = 48,
        // and minAcceptable is 48+40 = 88.
        int minProbeFRETLen = 2 * minLength2 + 1 + 10 + 1;
        int minAcceptable = minProbeFRETLen + 2 * primerLength;
        int lSequenceLength = sequence.length();

        // The larger of the two product lengths is the bound checked, so an inverted min/max pair
        // is still read correctly.
        maxAcceptable = Math.max(primerParameters.getMinProductLen(),
                primerParameters.getMaxProductLen());

        // Every failure sets state to -1 and leaves a readable text in message instead of an
        // annotation.
        if (maxAcceptable < minAcceptable) {
            // -- stop when sequence becomes too small to design primers --
            message = messages.getValue("AMP_LESS_REQ_LEN");
            state = -1;
            return state;
        } else {
            // start must be strictly positive and end strictly below the sequence length, so a
            // range touching either end of the sequence is rejected.
            if (start > 0 && end < lSequenceLength) {
                if (start < end) {
                    // The product must hold at least 2*minLength2+1 bases, which is 37 for
                    // minLength2 18.
                    if ((end - start) < (2 * minLength2 + 1)) {
                        message = "Insufficient product length to accommodate FRET probes.";
                        state = -1;
                        return state;
                    } else {
                        sequenceText = sequence.substring(start, end);
                        sequenceLength = sequenceText.length();

                        // In this mode leftMargin and extraLength hold absolute positions in
                        // sequence, not lengths.
                        leftMargin = start;  // offset of sequenceText in sequence
                        extraLength = end;
                        sequenceOffset = start;
                        // Fixes the mode to 2. prepare then uses maxScore 6 and candidateScale 30,
                        // and positionPenalty adds no position term.
                        minEndLength = 2;
                    }
                } else {
                    message = "Insufficient product length to accommodate FRET probes.";
                    state = -1;
                    return state;
                }
            } else {
                message = "Probe will overlap to primers";
                state = -1;
                return state;
            }
        }
        // On success the state held on entry is returned unchanged.
        return state;
    }

    /**
     * Only setProductRange writes this text; it is empty otherwise.
     */
    public String getMessage() {
        return message;
    }

    /**
     * make sure we are within a valid search range
     * and set sequence range variables
     * @return int
     */
    @Override
    protected int getSearchLimit() {
        int maxLenAcceptable = 0;
        int primerLength = primerParameters.getMinLength();
        int fullLength = sequence.length();
        int minProbeFRETLen = 2 * minLength2 + 1 + 10 + 1;
        int minAcceptable = minProbeFRETLen + 2 * primerLength;

        // compute upper limit to unused sequence
        int tmpFRETLen = 0;

        // Bases left after reserving one primer length at each end. prepare uses it to scale the
        // position penalty in modes 0 and 1.
        unusedCounter = fullLength - (2 * primerLength);  // can use for 5' or 3' end
        maxLenAcceptable = Math.max(primerParameters.getMinProductLen(),
                primerParameters.getMaxProductLen());

        // -- stop when sequence becomes too small to design primers --
        if (maxLenAcceptable < minAcceptable) {
            setAnnotation(messages.getValue("AMP_LESS_REQ_LEN"));
            // Each early exit returns the state held before the increment and leaves state one
            // higher.
            return state++; // done
        }

        // -- stop when sequence becomes too small to design probes --
        if (fullLength < minAcceptable
                || unusedCounter < (2 * minLength2 + 1)) {
            setAnnotation(messages.getValue("SMALL_SEQ_LEN"));
            return state++; // done
        } else {
            // define search limits for candidates (can be overridden)
            sequenceOffset = primerLength;
            leftMargin = 1;

            switch (minEndLength) {
                case 4:
                    // center search interval on the SNP
                    snpPosition = snp.getSNPLocation();
                    // Example: maxLength 30 and SNP location 200 give a half-width of 15+1+2+5+30
                    // = 53. sequenceOffset becomes max(200-53-1, 0) = 146, snpOffset becomes
                    // 200-1-146 = 53, and extraLength becomes min(full length, 106). The SNP sits
                    // at index 53 of a 106-base window.
                    sequenceOffset = Math.max(snpPosition - (maxLength / 2 + 1 + 2 + 5 + maxLength) - 1, 0);
                    snpOffset = snpPosition - 1 - sequenceOffset;
                    leftMargin = 1;
                    tmpFRETLen = (maxLength / 2 + 1 + 2 + 5 + maxLength);
                    extraLength = Math.min(fullLength, snpOffset + tmpFRETLen);
                    break;
                default:
                    // Outside SNP mode the window spans the unused length, capped at the full
                    // length.
                    extraLength = Math.min(fullLength, unusedCounter);
            }

            // validate sequence
            if ((extraLength - leftMargin) < (2 * minLength2 + 1)) {
                setAnnotation(messages.getValue("SMALL_SEQ"));
                return state++; // done
            } else {
                // extract the search interval
                sequenceText = sequence.substring(sequenceOffset, Math.min(sequenceOffset + extraLength, fullLength));
                sequenceLength = sequenceText.length();

                if (minEndLength == 4) {
                    // The SNP must leave at least primerLength bases after it in the window and
                    // lie more than primerLength bases from its start.
                    if ((sequenceLength - snpOffset) < primerLength) {
                        setAnnotation(messages.getValue("NO_SENSOR_PROBE")
                                + messages.getValue("SNP_OVERLAP_APRIMER"));
                        return state++; // done
                    }

                    if (snpOffset <= primerLength) {
                        setAnnotation(messages.getValue("NO_SENSOR_PROBE")
                                + messages.getValue("SNP_OVERLAP_SPRIMER"));
                        return state++; // done
                    }

                    // (minLength2/2)+(minLength2%2) is minLength2/2 rounded up. For minLength2 19
                    // and primer length 20 the SNP needs an offset of at least 10-2+20 = 28.
                    if (snpOffset < ((minLength2 / 2) + (minLength2 % 2) - 2 + primerLength)) {
                        setAnnotation(messages.getValue("NO_SENSOR_PROBE")
                                + messages.getValue("SENSOR_OVERLAP_SPRIMER"));
                        return state++; // done
                    }

                    if ((sequenceLength - snpOffset) <= ((minLength2 / 2) + (minLength2 % 2) - 2 + primerLength)) {
                        setAnnotation(messages.getValue("NO_SENSOR_PROBE")
                                + messages.getValue("SENSOR_OVERLAP_APRIMER"));
                        return state++; // done
                    }
                }

                // secondary error check
                if (sequenceLength < minLength2) {
                    setAnnotation(messages.getValue("SMALL_SEQ"));
                    return state++; // done
                }
            }
        }
        return state;
    }

    /**
     * Instance variables used by several methods are initialized
     */
    @Override
    protected void prepare() {
        // Must run after the window is fixed, because tmMatrix and scores are sized sequenceLength
        // by lengthRange. It also clears both sorted sets and all three candidate lists, so
        // results from a previous run are dropped.
        errorMessage = resultStore.getLabel();

        // setup data structures
        sortedStrands[0] = new TreeSet();
        sortedStrands[1] = new TreeSet();

        senseCandidates = new ArrayList();
        wildCandidates = new ArrayList();
        mutantCandidates = new ArrayList();


        tmMatrix = new float[sequenceLength][lengthRange];
        scores = new float[sequenceLength][lengthRange];

        resetCounters();

        state = 0;

        mgFactor = 0.0f;
        // Each inverse is 0.999 over its limit, so a value exactly at the limit squares to about
        // 0.998 and still passes the < 1 tests. The ambiguity term uses the self-dimer 3' end
        // limit, and the dimer term uses the hairpin 3' end limit.
        inverseAmbigDG = 0.999f / fretParameters.getSelfDimer3EndDG();
        inverseDimerDG = 0.999f / fretParameters.getHairpin3EndDG();
        inverseSelfDimerDG = 0.999f / fretParameters.getSelfDimerInternalDG();
        inverseHairpinDG = 0.999f / fretParameters.getHairpinInternalDG();

        // In modes 0 and 1, mgFactor is 0.999 divided by unusedCounter, so the penalty nears 1
        // only at the far end of the unused length. In mode 4 it is 0.4995, so a probe centre 1
        // base from the SNP costs about 0.25, 2 bases cost 0.998, and 3 bases are rejected.
        switch (minEndLength) {
            case 0:
            case 1:
            case 4:
                mgFactor = (minEndLength == 4)
                        ? 0.4995f : 0.999f / (unusedCounter);
                maxScore = 7.0f;
                candidateScale = 100;
                break;
            default:
                maxScore = 6.0f;
                candidateScale = 30;
        }
    }

    /**
     * evaluates probes at each position on sense strand and selects candidates
     * @return int
     */
    @Override
    protected int collectSenseCandidates()
    {
        int nextEvaluation;

        candidateCount = 0;

        // candidateCount is 0 at this point, so this call yields 0.
        candidateLimit();

        // Rejected positions score 99.9 and fail every threshold. Accepted ones raise
        // candidateCount, which selectSenseProbes then turns into its size cap.
        for (int i = 0; i < sequenceLength; i++) {
            for (int sLength = 0; sLength < lengthRange; sLength++) {
                nextEvaluation = i;
                scores[i][sLength] = computeDeltaG(nextEvaluation, sLength);
            }
        }

        // With imported primers, only probes ending inside a primer product are kept.
        if (primerParameters.isImportPrimers()) {
            selectAntiSenseProbes();
        } else {
            selectSenseProbes();
        }

        return state;
    }

    /**
     * evaluates wild-type FRET sensor probes around the SNP
     * @return int
     */
    protected int collectWildCandidates() {
        resetCounters();
        candidateCount = 0;

        // Example: snpOffset 53, maxLength 30 and minLength2 18 give start max(53-2-15,
        // leftMargin) = 36 and stop min(53+2-9+1, extraLength) = 47. Starts 36 through 47 are
        // tried, so the probe straddles the SNP.
        int start = Math.max(snpOffset - 2 - maxLength / 2, leftMargin);
        int stop = Math.min(snpOffset + 2 - (minLength2 / 2) + 1, extraLength);

        for (int selected = start; selected <= stop; ++selected) {
            for (int extra = 0; extra < lengthRange; ++extra) {
                float score = computeDeltaG(selected, extra);

                if (score < maxScore) {
                    // add wild-type candidate
                    wildCandidates.add(new OligoRange(selected + sequenceOffset,
                            extra,
                            score, tmMatrix[selected][extra]));
                }
            }
        }

        // check for wild FRET sensor candidates
        if (wildCandidates.isEmpty()) {
            // With no wild-type sensor the mutant pass is skipped and state is raised.
            setAnnotation(formatSequence2(messages.getValue("WILD_SENSOR")));
            return state++;
        }

        collectMutantCandidates();

        return state;
    }

    /**
     * anchor candidates
     *
     * @return int
     */
    protected int collectAnchorCandidates() {
        int start, stop;
        int primerSensePos;
        int nextEvaluation;
        float fRETTemp = 0.0f;

        resetCounters();
        candidateCount = 0;

        // The ideal Tm on the shared parameter object is raised by 4.5 for the anchor pass and
        // restored after the loop, because computeDeltaG reads the idealTm field set from it.
        fRETTemp = fretParameters.getIdealTm();
        fretParameters.setIdealTm(fRETTemp + 4.5f);

        idealTm = fretParameters.getIdealTm();

        // Example: snpOffset 53 and minLength2 18 give start 46 and stop 60. Starts 47 through 59
        // are skipped, keeping anchors away from the sensor region.
        start = snpOffset + 2 - (minLength2 / 2);
        stop = snpOffset - 2 + (minLength2 / 2);

        // The loop runs up to extraLength inclusive; starts whose probe would pass the window end
        // score 99.9 through the bounds check in computeDeltaG.
        for (primerSensePos = leftMargin; primerSensePos <= extraLength; ++primerSensePos) {
            // avoid nearby interval
            if (primerSensePos > start && primerSensePos < stop) {
                continue;
            }

            for (int sLength = 0; sLength < lengthRange; sLength++) {
                nextEvaluation = primerSensePos;
                float score = computeDeltaG(nextEvaluation, sLength);
                // Anchors face a threshold one lower than maxScore, which is 6 in SNP mode.
                if (score < (maxScore - 1.0f)) {
                    senseCandidates.add(new OligoRange(nextEvaluation + sequenceOffset,
                            sLength, score,
                            tmMatrix[primerSensePos][sLength]));
                }
            }
        }

        fretParameters.setIdealTm(fRETTemp);
        idealTm = fretParameters.getIdealTm();

        // check for anchor probe candidates
        if (senseCandidates.isEmpty()) {
            // With no anchor candidate, state is raised and countCandidates does not go on to the
            // wild and mutant passes.
            ++state;

            setAnnotation(formatSequence2(messages.getValue("ANCHOR_PROBE")));
        }

        return state;
    }

    @Override
    protected float computeDeltaG(int startPos, int length) {
        int nearRunLength;
        float tmDiff;
        float tmTerm = 0.0f, runsTerm = 0.0f,
                hairpinTerm = 0.0f, dimerTerm = 0.0f,
                positionTerm = 0.0f, selfDimerTerm = 0.0f,
                ambigScore = 0.0f, returnValue = 99.9f;

        float hairpinScore = 0.0f, selfDimerScore = 0.0f;

        if(initialized == 0) {
            initialized = 1;
        }

        // check bounds and excluded positions
        if (startPos >= 0 && startPos + minLength2 + length <= sequenceLength
                && !positionFilter.isExcluded(startPos, length)) {
            if(!ambiguousMask[startPos][length]) {
                // set oligo length
                int oligoLength = minLength2 + length;

                positionTerm = positionPenalty(startPos, length);

                // make sure probe is not near an end
                if (startPos < 0 || startPos + oligoLength > sequenceLength ||
                        positionTerm >= 1) {
                    ++positionCount;
                }
                else {
                    // check run length (start and length)
                    nearRunLength = bestRunScores[startPos][length];

                    // A run of 1 to maxRunLen is counted one shorter; a longer run keeps its full
                    // length. With maxRunLen 4, a run of 4 counts as 3.
                    if (nearRunLength > 0 &&
                            nearRunLength <= fretParameters.getMaxRunLen()) // last base is out unless 1st run
                    {
                        --nearRunLength;
                    }

                    runsTerm = inverseMaxRunLen * nearRunLength;
                    runsTerm *= runsTerm;

                    if (runsTerm < 1.0f) // convert to score
                    {
                        // control secondary structures before Tm, which has higher risk
                        // compute 3'-end of oligo dimer
                        hairpinScore = 0.0f;
                        selfDimerScore = 0.0f;

                        hairpinScore = selfEnergyA[startPos][length];
                        selfDimerScore = selfEnergyE[startPos][length];

                        dimerTerm = inverseDimerDG * selfEnergyC[startPos][length];
                        dimerTerm *= dimerTerm;

                        ambigScore = inverseAmbigDG * selfEnergyG[startPos][length];
                        ambigScore *= ambigScore;

                        hairpinTerm = inverseHairpinDG * hairpinScore;
                        hairpinTerm *= hairpinTerm;

                        // Secondary structure is checked before the Tm, so the Tm calculation runs
                        // only for oligos that pass these terms.
                        if (hairpinTerm < 1.0f && dimerTerm < 1.0f) {
                            selfDimerTerm = inverseSelfDimerDG * selfDimerScore;
                            selfDimerTerm *= selfDimerTerm;

                            if (selfDimerTerm < 1.0f && ambigScore < 1.0f) {
                                // The end index passed is inclusive, hence oligoLength - 1.
                                // tmMatrix entries are written only for positions that reach this
                                // point.
                                tmMatrix[startPos][length] = calculateTm(startPos, startPos + oligoLength - 1);

                                // tmTerm below 1 means the scaled Tm deviation lies strictly
                                // between -1 and 1. Values at or beyond either bound are counted
                                // as high or low Tm.
                                tmDiff = scoreLimitA * (tmMatrix[startPos][length] - idealTm);

                                // count out-of-range values for statistics
                                if (tmDiff >= 1.0f) {
                                    ++highTmCount;
                                }

                                if (tmDiff <= -1.0f) {
                                    ++lowTmCount;
                                }

                                tmTerm = tmDiff * tmDiff;

                                if (tmTerm < 1.0f) // convert to score
                                {
                                    // Seven terms, each below 1.
                                    returnValue = runsTerm + tmTerm + hairpinTerm + selfDimerTerm + positionTerm +
                                            dimerTerm + ambigScore;
                                    ++candidateCount;
                                }
                            } else {
                                ++dimerProblemCount;
                            }
                        } else {
                            ++hairpinProblemCount;
                        }
                    } else {
                        ++runsCount;
                    }
                }
            } else {
                ++ambiguousBaseCount;
            }
        }

        return returnValue;
    }

    /**
     * Mode 1 penalises distance from the window start, and mode 0 penalises distance of the probe
     * end from the window end. In mode 4, with snpSkipped 0, it penalises the offset of the probe
     * centre from the SNP. Any other mode leaves position at 0, so there is no penalty.
     */
    protected float positionPenalty(int startPos, int length) {
        int position = 0;

        switch (minEndLength) {
            case 1:
                position = startPos;
                break;
            case 0:
                position = sequenceLength - (startPos + (minLength2 + length));
                break;
            case 4:
                if (snpSkipped == 0) {
                    // Example: startPos 44, sequenceOffset 146, a probe of 18 bases and SNP
                    // location 200 give 44+146+9+1-200 = 0, a centred probe with no penalty.
                    position = startPos + sequenceOffset + (minLength2 + length) / 2 + 1 - snp.getSNPLocation();
                } else {
                    return 0.0f;
                }
        }

        // Squaring makes the penalty the same on both sides of the reference point.
        float coef = (mgFactor * position);

        return coef * coef;
    }

    /**
     * Saves marginal sense probes by type of eval
     */
    protected void selectSenseProbes()
    {
        int newProbes = 0;
        // The cap grows with the number of accepted positions; see candidateLimit.
        int limit = candidateLimit();   // adjust interval width limit for array size

        for (int i = 0; i < sequenceLength; ++i) {
            for (int sLength = 0; sLength < lengthRange; ++sLength) {
                // select and store candidates
                if (scores[i][sLength] < maxScore) {
                    ++newProbes;

                    // The sorted set orders by OligoRange's own comparison. Once it holds more
                    // than limit entries, its last element is dropped, so only the first limit
                    // entries in that order survive.
                    sortedStrands[0].add(new OligoRange(i + sequenceOffset, sLength,
                            scores[i][sLength], tmMatrix[i][sLength]));

                    if (sortedStrands[0].size() > limit) {
                        sortedStrands[0].remove(sortedStrands[0].last());
                    }
                }
            }
        }

        // check for NO probe candidates
        if (newProbes < 2) {
            String annotation = "sense " + resultStore.getLabel();
            if (getStrand() == 1) {
                annotation = "anti-sense " + resultStore.getLabel();
            }

            setAnnotation(formatSequence2(annotation));

            ++state;
        }
    }

    private boolean isInPrimerSpan(int start) {
        // Absolute position just past the minimum-length probe. Example: sequenceOffset 100,
        // minLength2 18 and i 5 give 123, which lies inside a span from 120 to 270.
        int end = start + sequenceOffset + minLength2;
        for (int i = 0; i < primerStarts.length; i++) {
            if ((end > primerStarts[i]) && (end < primerEnds[i])) {
                // Remembers the matched span so that the longer lengths tested in isInPrimerSpanAt
                // skip earlier spans.
                primerIndex = i;
                return true;
            } else if (end < primerStarts[i]) {
                return false;
            }
        }
        return false;
    }

    private boolean isInPrimerSpanAt(int start, int length) {
        int end = start + sequenceOffset + minLength2 + length;
        // Same strict-inside test as isInPrimerSpan, for the end of the probe at length index
        // length. It scans from primerIndex onward.
        for (int i = primerIndex; i < primerStarts.length; i++) {
            if ((end > primerStarts[i]) && (end < primerEnds[i])) {
                return true;
            } else if (end < primerStarts[i]) {
                return false;
            }
        }
        return false;
    }

    /**
     * Saves marginal probes that lie within imported primer products
     */
    protected void selectAntiSenseProbes()
    {
        int newProbes = 0;
        int limit = candidateLimit() * 2;   // adjust interval width limit for array size

        for (int i = 0; i < sequenceLength; i++) {
            // Only starts whose minimum-length probe ends inside a primer product are scored
            // further. Candidates are added here without the size cap that selectSenseProbes
            // applies.
            if (isInPrimerSpan(i)) {
                for (int j = 0; j < lengthRange; j++) {
                    if (isInPrimerSpanAt(i, j)) {
                        if (scores[i][j] < maxScore) {
                            newProbes++;

                            // select and store candidates
                            sortedStrands[0].add(new OligoRange(i + sequenceOffset,
                                    j, scores[i][j], tmMatrix[i][j]));
                        }
                    }
                }
            }
        }

        // check for NO probe candidates
        if (newProbes < 2) {
            String annotation = "sense " + resultStore.getLabel();
            if (getStrand() == 1) {
                annotation = "anti-sense " + resultStore.getLabel();
            }

            setAnnotation(formatSequence2(annotation));
            ++state;
        }
    }

    protected int candidateLimit() {
        // Integer division applies before the square root. Example: candidateCount 900 and
        // lengthRange 9 give 900/9 = 100, floor(sqrt(101)) = 10, and with candidateScale 30 the
        // cap is min(900, 300) = 300.
        return Math.min(candidateCount,
                candidateScale * (int) Math.sqrt(1 + candidateCount / lengthRange));
    }

    public TreeSet[] getCandidateSets() {
        // Returns the live array, so callers see and can change the search state.
        return sortedStrands;
    }

    /**
     * Puts list of probes into data structures
     *
     * @return List
     */
    public List getProbes(int mode) {
        // Both modes read sortedStrands[0] in the set's order. The sense mode fills records as
        // given; the anti-sense mode fills reverse complements. Any other mode value yields an
        // empty list.
        List probes = new ArrayList();

        if (mode == senseMode) {
            Object[] candidates = sortedStrands[0].toArray();

            for (int k = 0; k < sortedStrands[0].size(); ++k) {
                // store this element
                FretProbeRecord probe = new FretProbeRecord();
                fillSenseProbe(probe, (OligoRange) candidates[k],
                        productOffset, maxScore);
                probes.add(probe);
            }
        }

        if (mode == antiSenseMode) {
            Object[] candidates = sortedStrands[0].toArray();
            for (int k = 0; k < sortedStrands[0].size(); ++k) {
                // store this element
                FretProbeRecord probe = new FretProbeRecord();
                fillAntiSenseProbe(probe, (OligoRange) candidates[k],
                        productOffset, maxScore);
                probes.add(probe);
            }
            return probes;
        }

        return probes;
    }

    public float getThreshold() {
        // Set by prepare: 7 in modes 0, 1 and 4, and 6 otherwise.
        return maxScore;
    }

    @Override
    protected void onInit() {
        // Sequences longer than 50,000 bases are cut to their first 50,000.
        int decreaseSize = 50000;
        if(sequence.length() > decreaseSize) {
            sequence = sequence.substring(0, decreaseSize);
        }
    }

    protected int collectMutantCandidates() {
        resetCounters();

        // substitute mutation
        int oldIndex = baseIndex[snpOffset];   // save
        String snpBase = snp.getBase();
        StringBuffer buffer = new StringBuffer(sequenceText);
        buffer.replace(snpOffset, snpOffset + 1, snpBase);
        sequenceText = buffer.toString();

        OligoRange candidate = null;
        int candidateStart;

        // encodes sequence as integers
        encodeSequence();

        // compute cumulative sums
        computeCumulativeEnergies();

        // compute runs
        computeRuns();

        // detect unreliable positions
        findAmbiguousPositions();

        // compute self pairing
        computeSelfPairs();

        List temporaryWild = new ArrayList();

        // for each WT candidate, compute delta G for mutant
        for (int selected = 0; selected < wildCandidates.size(); ++selected) {
            candidate = (OligoRange) wildCandidates.get(selected);
            // Wild starts are absolute, so the window offset is removed before rescoring.
            candidateStart = candidate.start - sequenceOffset;

            float score = computeDeltaG(candidateStart, candidate.lengthIndex);

            // Wild candidates whose mutant version fails the threshold are collected as copies;
            // the removeAll below matches them through OligoRange equality.
            if (score >= maxScore) {
                // discard this candidate from list
                temporaryWild.add(new OligoRange(candidate));
            } else {
                // add mutant candidate
                mutantCandidates.add(new OligoRange(candidateStart + sequenceOffset,
                        candidate.lengthIndex, score,
                        tmMatrix[candidateStart][candidate.lengthIndex]));
            }
        }

        // restore base index
        baseIndex[snpOffset] = oldIndex;

        // discard deleted wild candidates.
        if (!temporaryWild.isEmpty()) {
            wildCandidates.removeAll(temporaryWild);
        }

        // Without any mutant sensor, state is raised and an annotation is set.
        if(mutantCandidates.isEmpty()) {
            state++;
            setAnnotation(formatSequence2(messages.getValue("MUTANT_SENSOR")));
        }

        return state;
    }

    public void fillSenseProbe(FretProbeRecord probe, OligoRange element, int productOffset, float maxScore) {
        try {
            float probeGC = 0.0f,
                    percentEffectiveness = 0.0f;

            // element.start is an absolute index into the full sequence, not into sequenceText.
            StringBuffer buffer = new StringBuffer(sequence.substring(element.start, element.start + minLength2 + element.lengthIndex));
            probe.setStrand(0);
            probe.setSequence(buffer.toString());
            // Reported positions are one-based, hence the +1, and shifted by productOffset.
            probe.setPosition(element.start + 1 + productOffset);
            probe.setLength(element.lengthIndex + minLength2);
            probe.setScore(element.score);
            // Format and parse round each reported value to one decimal place.
            probe.setTm(oneDecimalFormat.parse(oneDecimalFormat.format(element.tm)).floatValue());

            probeGC = gcPercent(buffer.toString());
            probe.setGcPercent(oneDecimalFormat.parse(oneDecimalFormat.format(probeGC)).floatValue());
            probe.setLongestRepeat(longestRepeat(buffer));

            // get self dimer AlignmentScore and details
            AlignmentScore selfDimerFoldScore = scanSelfDimer(buffer);

            probe.setSelfDimerAlignment(selfDimerFoldScore.alignment);
            probe.setSelfDimerPairing(selfDimerFoldScore.pairing);
            probe.setSelfDimerEndDG(oneDecimalFormat.parse(oneDecimalFormat.format(selfDimerFoldScore.endDG)).floatValue());
            probe.setSelfDimerDG(oneDecimalFormat.parse(oneDecimalFormat.format(selfDimerFoldScore.internalDG)).floatValue());

            // get hairpin AlignmentScore and details
            AlignmentScore hairpinFoldScore = scanHairpin(buffer);

            probe.setHairpinAlignment(hairpinFoldScore.alignment);
            probe.setHairpinPairing(hairpinFoldScore.pairing);
            probe.setHairpinEndDG(oneDecimalFormat.parse(oneDecimalFormat.format(hairpinFoldScore.endDG)).floatValue());
            probe.setHairpinDG(oneDecimalFormat.parse(oneDecimalFormat.format(hairpinFoldScore.internalDG)).floatValue());

            // compute percent effectiveness = 100 * (1 - sqrt(f(x)/maxScore))
            percentEffectiveness = (float) (100 * (1 - Math.sqrt(element.score / maxScore)));

            probe.setEfficiency(oneDecimalFormat.parse(oneDecimalFormat.format(percentEffectiveness)).floatValue());

            probe.setClipboardText(GeneralUtility.copyToClipboard(probe.getSequence()));
        } catch (Exception exception) {
            // Any failure is printed, and the record keeps whatever fields were already set.
            exception.printStackTrace();
        }
    }

    public void fillAntiSenseProbe(FretProbeRecord probe, OligoRange element, int productOffset, float maxScore) {
        try {
            float probeGC = 0.0f,
                    percentEffectiveness = 0.0f;

            String temp = sequence.substring(element.start, element.start + minLength2 + element.lengthIndex);
            // The probe is the reverse complement of the sense-strand stretch.
            StringBuffer buffer = new StringBuffer(GeneralUtility.reverseComplement(temp));
            probe.setStrand(1);
            probe.setSequence(buffer.toString());
            // The position is the one-based coordinate of the stretch's last base on the sense
            // strand. Example: start 100 and length 20 give 120, while the sense probe at the same
            // stretch reports 101.
            probe.setPosition(element.start + element.lengthIndex + minLength2 + productOffset);
            probe.setLength(element.lengthIndex + minLength2);
            probe.setScore(element.score);
            probe.setTm(oneDecimalFormat.parse(oneDecimalFormat.format(element.tm)).floatValue());

            probeGC = gcPercent(buffer.toString());

            probe.setGcPercent(oneDecimalFormat.parse(oneDecimalFormat.format(probeGC)).floatValue());
            probe.setLongestRepeat(longestRepeat(buffer));

            // get self dimer AlignmentScore and details
            AlignmentScore selfDimerFoldScore = scanSelfDimer(buffer);

            probe.setSelfDimerAlignment(selfDimerFoldScore.alignment);
            probe.setSelfDimerPairing(selfDimerFoldScore.pairing);
            probe.setSelfDimerEndDG(oneDecimalFormat.parse(oneDecimalFormat.format(selfDimerFoldScore.endDG)).floatValue());
            probe.setSelfDimerDG(oneDecimalFormat.parse(oneDecimalFormat.format(selfDimerFoldScore.internalDG)).floatValue());

            // get hairpin AlignmentScore and details
            AlignmentScore hairpinFoldScore = scanHairpin(buffer);

            probe.setHairpinAlignment(hairpinFoldScore.alignment);
            probe.setHairpinPairing(hairpinFoldScore.pairing);
            probe.setHairpinEndDG(oneDecimalFormat.parse(oneDecimalFormat.format(hairpinFoldScore.endDG)).floatValue());
            probe.setHairpinDG(oneDecimalFormat.parse(oneDecimalFormat.format(hairpinFoldScore.internalDG)).floatValue());

            // compute percent effectiveness = 100 * (1 - sqrt(f(x)/maxScore))
            percentEffectiveness = (float) (100 * (1 - Math.sqrt(element.score / maxScore)));

            probe.setEfficiency(oneDecimalFormat.parse(oneDecimalFormat.format(percentEffectiveness)).floatValue());

            probe.setClipboardText(GeneralUtility.copyToClipboard(probe.getSequence()));
        } catch (Exception exception) {
            exception.printStackTrace();
        }
    }

    public List getSenseCandidates() {
        return senseCandidates;
    }

    public List getWildCandidates() {
        return wildCandidates;
    }

    public List getMutantCandidates() {
        return mutantCandidates;
    }

    public int getBaseCode() {
        String base = snp.getBase();

        // Only the first character counts, case-insensitively. A, C, G and T map to 1 through 4,
        // and anything else to 5.
        switch (base.toUpperCase(Locale.ENGLISH).charAt(0)) {
            case 'A':
                return 1;
            case 'C':
                return 2;
            case 'G':
                return 3;
            case 'T':
                return 4;
        }

        return 5;
    }
    
    public void evaluatePosition(int startPos, int length) {
        float tmDiff;
        float tmTerm = 0.0f, runsTerm = 0.0f,
                hairpinTerm = 0.0f, dimerTerm = 0.0f,
                positionTerm = 0.0f, selfDimerTerm = 0.0f,
                ambigScore = 0.0f, returnValue = 99.9f;

        float hairpinScore = 0.0f, selfDimerScore = 0.0f;
        int nearRunLength;
      
        // Takes an absolute start and converts it to a window index. The checks then follow
        // computeDeltaG, but nothing is returned, and a passing oligo goes to recordScores.
        startPos = startPos - sequenceOffset;

        // check bounds and excluded positions
        if (startPos >= 0 && startPos + minLength2 + length <= sequenceLength
                && !positionFilter.isExcluded(startPos, length)) {
            if(!ambiguousMask[startPos][length]) {
                // set oligo length
                int oligoLength = minLength2 + length;

                positionTerm = positionPenalty(startPos, length);

                // make sure probe is not near an end
                if (startPos < 0 || startPos + oligoLength > sequenceLength ||
                        positionTerm >= 1) {
                    ++positionCount;
                }
                else {
                    // check run length (start and length)
                    nearRunLength = bestRunScores[startPos][length];

                    if (nearRunLength > 0 &&
                            nearRunLength <= fretParameters.getMaxRunLen()) // last base is out unless 1st run
                    {
                        --nearRunLength;
                    }

                    runsTerm = inverseMaxRunLen * nearRunLength;
                    runsTerm *= runsTerm;

                    if (runsTerm < 1.0f) // convert to score
                    {
                        // control secondary structures before Tm, which has higher risk
                        // compute 3'-end of oligo dimer
                        hairpinScore = 0.0f;
                        selfDimerScore = 0.0f;

                        hairpinScore = selfEnergyA[startPos][length];
                        selfDimerScore = selfEnergyE[startPos][length];

                        dimerTerm = inverseDimerDG * selfEnergyC[startPos][length];
                        dimerTerm *= dimerTerm;

                        ambigScore = inverseAmbigDG * selfEnergyG[startPos][length];
                        ambigScore *= ambigScore;

                        hairpinTerm = inverseHairpinDG * hairpinScore;
                        hairpinTerm *= hairpinTerm;

                        if (hairpinTerm < 1.0f && dimerTerm < 1.0f) {
                            selfDimerTerm = inverseSelfDimerDG * selfDimerScore;
                            selfDimerTerm *= selfDimerTerm;

                            if (selfDimerTerm < 1.0f && ambigScore < 1.0f) {
                                tmMatrix[startPos][length] = calculateTm(startPos, startPos + oligoLength - 1);

                                tmDiff = scoreLimitA * (tmMatrix[startPos][length] - idealTm);

                                // count out-of-range values for statistics
                                if (tmDiff >= 1.0f) {
                                    ++highTmCount;
                                }

                                if (tmDiff <= -1.0f) {
                                    ++lowTmCount;
                                }

                                tmTerm = tmDiff * tmDiff;

                                if (tmTerm < 1.0f) {// convert to score
                                    returnValue = runsTerm + tmTerm + hairpinTerm + selfDimerTerm + positionTerm +
                                            dimerTerm + ambigScore;

                                    recordScores(startPos, length, returnValue);

                                    ++candidateCount;
                                }
                            } else {
                                ++dimerProblemCount;
                            }
                        } else {
                            ++hairpinProblemCount;
                        }
                    } else {
                        ++runsCount;
                    }
                }
            } else {
                ++ambiguousBaseCount;
            }
        }
    }

    public void recordScores(int start, int length, float finalScore) {
        // start is a window index here, so the text comes from sequenceText. The hairpin,
        // self-dimer and melting temperature routines are run on that oligo.
        StringBuffer buffer = new StringBuffer(sequenceText.substring(start, start + minLength2 + length));
        AlignmentScore hairpinScore = super.scanHairpin(buffer);
        AlignmentScore dimerScore = super.scanSelfDimer(buffer);
        dnaMeltingTemp(buffer.toString());
        
        float hairpinProblem = 0.0f,
              dimerProblem = 0.0f;
        
        float gTerm = hairpinScore.internalDG;
        float hairpinMFE = dimerScore.internalDG; // self dimer MFE
         
        float tmDiffScore = inverseDimerDG * hairpinScore.endDG;
        tmDiffScore *= tmDiffScore;
        
        float ambigScore = inverseAmbigDG * dimerScore.endDG;
        ambigScore *= ambigScore;
    }

    private void loadSequence() {
        try {
            // Fetches the sequence for the run's sequence ID from the application sequence module,
            // normalises it and records its length. On failure the trace is printed and the
            // earlier value stays unless normalisation was the step that failed.
            sequence = AppContext.itsSeqModule.getSequence(runSettings.getSequenceId());
            sequence = GeneralUtility.normalizeSequence(sequence);
            rawSequenceLength = sequence.length();
        } catch (Exception exception) {
            exception.printStackTrace();
        }
    }
}
