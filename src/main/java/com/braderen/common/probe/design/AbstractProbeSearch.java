/*
 * Finds and scores probe candidates on one window of a sequence, adding probe-specific windowing,
 * demerit scoring, probe selection and dimer and hairpin alignment displays to the primer scanner.
 * A caller runs countCandidates first: it stores the search location, crops the window in
 * getSearchLimit, sizes the arrays, runs the superclass encoding and energy steps, then scores
 * every start and length into scores and the two sorted strand sets. buildCandidates then turns
 * those sets into Probe records through initialize, which picks spaced probes, best probes, one
 * probe per side of a SNP, or wild and mutant pairs over a SNP. The field minEndLength holds the
 * search location code 0 to 4 and switches nearly every step, so updateSearchMode must set it
 * before getSearchLimit and prepare run. findPrimerDimers and findSelfDimers2 build text
 * alignments for one candidate and lower the stored cross energies when they find a stronger
 * pairing.
 */
package com.braderen.common.probe.design;

import com.braderen.common.general.GeneralBundle;
import com.braderen.common.general.data.SearchOptions;
import com.braderen.common.general.data.SequenceData;
import com.braderen.common.general.utility.GeneralUtility;
import com.braderen.common.methyltaqman.MethylTaqManBundle;
import com.braderen.common.oligo.analysis.PrimerScanner;
import com.braderen.common.oligo.constraint.OligoScorer;
import com.braderen.common.oligo.data.Dimer;
import com.braderen.common.oligo.data.DimerHit;
import com.braderen.common.oligo.data.OligoCandidate;
import com.braderen.common.oligo.data.OligoParameters;
import com.braderen.common.oligo.data.ReactionConditions;
import com.braderen.common.oligo.data.ScoredPosition;
import com.braderen.common.oligo.data.SequenceUtils;
import com.braderen.common.probe.ProbeBundle;
import com.braderen.common.probe.data.Probe;
import com.braderen.common.probe.data.ProbeParameters;
import com.braderen.common.snp.data.Snp;

import java.text.DecimalFormat;
import java.text.ParseException;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.TreeSet;

/**
 * Subclasses may override isExcluded to drop positions; most methods cast probeParameters to
 * ProbeParameters, so the parameters passed in must be of that type.
 */
public abstract class AbstractProbeSearch extends PrimerScanner {

	/**
	 * Same object as the parameters handed to the superclass; every cast to ProbeParameters goes
	 * through this field, so a plain OligoParameters fails there with a ClassCastException.
	 */
	protected OligoParameters probeParameters;
 
	/**
	 * Read from the parameters by the constructors, but initArrays overrides it for SNP searches:
	 * forced true at location 3 and false at any other location.
	 */
	protected boolean bestProbeSearch = false;
    /**
     * When neither mode applies, buildCandidates stores the non-overlapping probe count here, so
     * values other than 1 and 2 also occur.
     */
    protected int searchMode = 0; // 1 = best probe search, 2 = SNP search
    /**
     * Reset to 0 on each buildCandidates call and set to 1 there when a SNP location is set.
     */
    protected int snpMode;

    /**
     * Upper bound on an accepted demerit sum, set in initArrays from the number of demerit terms
     * in use; each term is below 1, so an accepted sum stays under it and the rating
     * 100*(1-sqrt(demerit/maxScore)) stays between 0 and 100.
     */
    protected float maxScore = 0.0f;

    /**
     * Demerit per window start and length index, filled by the collect methods; 99.9 marks a
     * rejected cell, and fillRecord and fillRecordReverse read the value back when a probe is
     * built.
     */
    protected float[][] scores;

    /**
     * Caps how many candidates the sense set keeps during best-probe collection; initArrays adds
     * to the configured value on each call when no SNP is set.
     */
    protected int alternateCount = 1;

	/**
	 * Number of wild and mutant pairs buildMutantProbes returns before it stops.
	 */
	protected int maxResults = 1;
	protected boolean avoidCHomology = false;

    protected List overlapProbes;

    /**
     * Formats to at most one decimal place; format followed by parse rounds the energies shown in
     * the dimer displays.
     */
    DecimalFormat scoreFormat = new DecimalFormat("###0.#;-##0.#");

    public int getSnpMode() {
    	return snpMode;
    }

	/**
	 * Returned in place of the candidate bases by both dimer displays when probeType is 13.
	 */
	private String alleleNote; // for SNP HP alignment display
	private boolean flagged = false;

    /**
     * Derives the probe settings after the superclass constructor has stored the sequence and
     * conditions; errorMessage becomes the noun used in not-found annotations such as "sense
     * probe".
     */
    public AbstractProbeSearch(String sequence, Snp snp,
                               SequenceData complementaryData,
                               OligoParameters parameters,
                               ReactionConditions reactionConditions,
							   SearchOptions searchOptions,
                               OligoScorer scorer) {
        super(sequence,snp,complementaryData,parameters,reactionConditions,searchOptions,scorer);
        probeParameters = parameters;

        avoidCHomology = probeParameters.isAvoidCHomology();
        bestProbeSearch = isBestProbeSearch2();
        alternateCount = probeParameters.getAlternateOligoCount();

        // Scales the Tm error so the tolerance maps to just under 1: with tolerance 2, a Tm 2
        // degrees off gives 0.999 and a demerit of about 0.998, still accepted, while 2.01 degrees
        // off gives about 1.004 and is rejected.
        scoreLimitA = 0.999f / probeParameters.getTmTolerance();
        errorMessage = "probe";
    }

	/**
	 * Same as the first constructor, but also hands limit to the superclass constructor.
	 */
	public AbstractProbeSearch(String sequence, Snp snp,
								SequenceData complementaryData,
								OligoParameters parameters,
								ReactionConditions reactionConditions,
								SearchOptions searchOptions,
								OligoScorer scorer,
								int limit) {
		super(sequence, snp, complementaryData, parameters, reactionConditions, searchOptions, scorer, limit);
		probeParameters = parameters;

		avoidCHomology = probeParameters.isAvoidCHomology();
		bestProbeSearch = isBestProbeSearch2();
		alternateCount = probeParameters.getAlternateOligoCount();

		scoreLimitA = 0.999f / probeParameters.getTmTolerance();
		errorMessage = "probe";
	}

	/**
	 * Only passes the conditions and sequence to the superclass; probeParameters and the fields
	 * derived from it keep their defaults.
	 */
	public AbstractProbeSearch(String sequence, ReactionConditions reactionConditions) {
		super(reactionConditions, sequence);
	}

    /**
     * Stores the current probe search location.
     */

    protected void updateSearchMode(){
    	// minEndLength holds the search location code (0 to 4) from here on; getSearchLimit,
    	// initArrays and every scoring method switch on it, so this must run before them, as
    	// countCandidates does.
    	minEndLength = getSearchLocation();
    }

    protected void initArrays(){
        // Fresh sorted sets drop candidates from any earlier run; both arrays are sized from
        // sequenceLength and lengthCount, so getSearchLimit must already have cropped the window.
        sortedStrands[0] = new TreeSet();
        sortedStrands[1] = new TreeSet();
        tmMatrix = new float[sequenceLength][lengthCount];
        scores = new float[sequenceLength][lengthCount];
		// snpPosition equal to Integer.MAX_VALUE means no SNP: best-probe search keeps one extra
		// candidate, otherwise room for the requested multiple probes is added to the alternates.
		if (snpPosition == Integer.MAX_VALUE) {
			if (bestProbeSearch)
				alternateCount++;
			else {
				alternateCount += probeParameters.getMultipleOligoCount();
			}
		}
        else {
            // With a SNP, location 3 takes the single best probe on each side, so the alternate
            // count drops to 1.
            if (getSearchLocation() == 3) {
                bestProbeSearch = true; // we have to have best probe
                alternateCount = 1;
            }
            else
                bestProbeSearch = false;
        }

        // state 0 lets buildCandidates proceed; the later readiness and size checks set it to 1 on
        // failure.
        resetCounters();
        state = 0;

        // The position demerit applies only at locations 0, 1 and 4. At 4 the factor 0.4995
        // accepts a candidate centre at most 2 bases from the SNP (2*0.4995 = 0.999, squared
        // 0.998; 3 bases gives about 2.24). At 0 and 1 it is 0.999 over the maximum bases from the
        // end, which prepare reads into unusedCounter, so with 10 a candidate may sit up to 10
        // bases away.
        mgFactor = 0;
        maxScore = 4.0f;
        if (minEndLength == 1 || minEndLength == 0 || minEndLength == 4) {
            mgFactor = (minEndLength == 4) ? 0.4995f : (0.999f / unusedCounter);
            maxScore = 5.0f;
        }

		// The end-energy factors are used only at location 3; zeroing them elsewhere makes the
		// hairpinEnd and dimerEnd terms vanish. prepare sets the same values just before calling
		// here, so this branch decides the final ones.
		if (minEndLength != 3) {
		    inverseDimerDG = inverseAmbigDG = 0;
		}
        else {
            inverseAmbigDG = 0.999f / ((ProbeParameters) probeParameters).getSelfDimer3EndDG();
            inverseDimerDG = 0.999f / ((ProbeParameters) probeParameters).getHairpin3EndDG();
            maxScore = 6.0f;
        }
        // The methyl TaqMan variant is recognised by its errorMessage text and gets one more point
        // of headroom.
        if(errorMessage.equals(MethylTaqManBundle.getValue("METHYLTAQMAN")))
			maxScore += 1.0f;

    }

    @Override
    protected void prepare() {
        // unusedCounter must be set before initArrays, which divides by it for locations 0 and 1.
        unusedCounter = ((ProbeParameters) probeParameters).getMaxBasesFromEnd();

        inverseAmbigDG = 0.999f / ((ProbeParameters) probeParameters).getSelfDimer3EndDG();
        inverseDimerDG = 0.999f / ((ProbeParameters) probeParameters).getHairpin3EndDG();
        initArrays();
    }

    @Override
    public int countCandidates() {
		// Half the run limit goes to the shared result store under its lock before the search; the
		// same value is written again after it only in best-probe mode.
		int limit = runSettings.getLimit() / 2;
		synchronized (resultStore) {
			resultStore.updateCurrentValue(limit);
		}

        // Must precede getSearchLimit, which switches on the location stored here.
        updateSearchMode();

        // getSearchLimit crops the window and returns state; any non-zero value skips scoring and
        // leaves the annotation it set.
        if (getSearchLimit() == 0) {

            prepare();

            // Order matters: the thermo model is sized for the cropped window, and the steps
            // before the collect calls prepare the masks, run scores and energy arrays that
            // computeDeltaG and estimateTm read.
            thermoModel.setup(sequenceLength, sequenceOffset, lengthCount, minLength2);
            encodeSequence();
            computeCumulativeEnergies();
            computeHairpins();
            findAmbiguousPositions();

            // Location 3 scores each side of the SNP with the self-pair tables; every other
            // location uses the cross-pair tables.
            if (minEndLength != 3)
                computeCrossPairs();
            else
                computeSelfPairs();

            collectSenseCandidates();
            collectAntisenseCandidates();
            // At location 4 only centres within 2 bases of the SNP pass the position test, so
            // positionCount is zeroed and those rejections are not kept.
            if (minEndLength == 4)
                positionCount = 0;

            // isReady only records an annotation when a strand set is empty; it does not change
            // the state returned below.
            isReady();
        }

		synchronized (resultStore) {
			if (bestProbeSearch)
				resultStore.updateCurrentValue(limit);
		}

        return state;
    }

    /**
     * Rescores a caller-chosen 1-based inclusive range without recomputing the search location:
     * first 10 and last 50 give sequenceText = substring(9, 50), 41 bases. It reuses minEndLength
     * from the last updateSearchMode call and always uses cross pairs, even at location 3. A first
     * at or beyond the run limit, or a last not after first, only sets the SMALL_SEQ annotation
     * and returns the current state.
     */
    public int redesignRange(int first, int last) {

        if (runSettings.getLimit() <= first || last <= first) {
            setAnnotation(ProbeBundle.getValue("SMALL_SEQ"));
        } else {

            leftMargin = first;
            extraLength = last;
            sequenceText = sequence.substring(leftMargin - 1, extraLength);
            sequenceLength = sequenceText.length();
            if(sourceSequence != null)
                complementSequence = sourceSequence.substring(leftMargin - 1, extraLength);

            prepare();

            thermoModel.setup(sequenceLength, sequenceOffset, lengthCount, minLength2);
            encodeSequence();
            computeCumulativeEnergies();
            computeHairpins();
            findAmbiguousPositions();

            computeCrossPairs();

            collectSenseCandidates();
            collectAntisenseCandidates();
            if (minEndLength == 4)
                positionCount = 0;

            isReady();
        }

        return state;
    }

    /**
     * Does nothing unless counting left state at 0. searchMode ends as 2 for a SNP search, 1 for a
     * best-probe search, or otherwise the stored non-overlapping probe count. At location 4 an
     * empty result sets state to 1.
     */
    @Override
    public final List buildCandidates() {
        List oligos = new ArrayList();
        snpMode = 0;
        if (state == 0) {
            oligos = initialize(); // 1 or more oligos
            searchMode = getNumNonOverlapProbes2();
            if (snp.getSNPLocation() != Integer.MAX_VALUE) {
                snpMode = 1;
                searchMode = 2;
                // no SNP probes with non-ambiguous positions found
                if (getSearchLocation() == 4 && oligos.isEmpty())
                    state = 1;
            } else {
                if (((ProbeParameters) probeParameters).isBestProbeSearch())
                    searchMode = 1;
            }
        }
        return oligos;
    }

    // picks the largest group of candidates that keep the minimum probe distance from each other
    protected TreeSet selectSpacedProbes(TreeSet source) {
        // Greedy grouping: for each candidate in set order a new group starts with it and then
        // takes, scanning the whole list, every candidate that clashes with no member already in
        // the group. Before a new group starts, the previous one replaces the best group if it is
        // bigger. A single candidate is returned as a copy; an empty source gives an empty set.
        ArrayList list = null;
        TreeSet firstSet = null, secondSet = null;
        if (source.size() == 1)
        	return new TreeSet(source);
        else {
            list = new ArrayList(source);
            firstSet = new TreeSet();
            secondSet = new TreeSet();
            int i, j;
            int size = list.size();
            // Two candidates clash when their spans, widened by this distance, touch: a member at
            // start 100 with length index 2 and minLength2 18 ends its span at 120, so with
            // distance 5 a candidate starting at 125 clashes and one at 126 does not.
            int overlap = ((ProbeParameters) probeParameters).getMinProbesDist();
            ScoredPosition element, that2 = null;
            Iterator it;
            Object[] returnArray = null;
            int rem = probeParameters.getMultipleOligoCount();
            for (i = 0; i < size; i++) {
                // Once a group reaches the requested number of probes the search stops; a larger
                // group is cut to its first rem members, since subSet excludes its upper bound.
                if (secondSet.size() >= rem) {
                    if (secondSet.size() == rem) {
                        firstSet = secondSet;
                    } else {
                        returnArray = secondSet.toArray();
                        firstSet = (TreeSet) (secondSet.subSet(returnArray[0], returnArray[rem]));
                    }
                    break;
                }
                if (secondSet.size() > firstSet.size()) {
                    firstSet.clear();
                    firstSet.addAll(secondSet);
                }
                secondSet.clear();
                secondSet.add(list.get(i));
                for (j = 0; j < size; j++) {
                    element = (ScoredPosition) list.get(j);
                    it = secondSet.iterator();
                    boolean hit = false;
                    while (it.hasNext()) {
                        that2 = (ScoredPosition) it.next();
                        if (element.startIndex <= that2.startIndex + that2.endIndex + minLength2 + overlap &&
                                element.startIndex + element.endIndex + minLength2 + overlap >= that2.startIndex) {
                            hit = true;
                            break;
                        }
                    }
                    if (!hit)
                        secondSet.add(element);
                }
            }
        }

        return firstSet;
    }

    // called by initialize (which is called by buildCandidates)
    protected ArrayList collectProbes(int strand) {
        // Builds one Probe per stored candidate in set order, skipping positions a subclass
        // excludes and the 99.9 rejection mark. Strand 0 fills from the forward window and strand
        // 1 through fillRecordReverse; the identity label is derived from the rating the fill
        // method has just set.
        ArrayList oligos = new ArrayList();
        final float ignore = 99.9f;
        Probe probe;
        ScoredPosition position;
        Iterator it = sortedStrands[strand].iterator();
        while (it.hasNext()) {
            position = (ScoredPosition) it.next();
            if (isExcluded(position.startIndex, position.endIndex))
                continue;
            if (position.score == ignore)
                continue;

            probe = new Probe();
            probe.setType(strand);
            if (strand == 0)
                fillRecord(position.startIndex, position.endIndex, probe);
            else
                fillRecordReverse(position.startIndex, position.endIndex, probe);
            probe.setIdentityLabel(GeneralUtility.identityLabel(probe.getRating()));
            oligos.add(probe);
        }

        return oligos;
    }

    public List initialize() {
        // Dispatches on the search location: 4 builds wild and mutant pairs, 3 takes the first
        // probe from each strand set, and the others use the output strand only.
        int rem;
        ArrayList oligos = new ArrayList(), self = null, that = null;
        if (minEndLength != 3) {

            if (minEndLength == 4) {
                oligos = buildMutantProbes();
            } else {
                int strand = getStrand();
                if (!bestProbeSearch) {
                    // The spaced set is removed from the strand's set so the alternates below come
                    // only from candidates not already chosen. Both slots may share one set here,
                    // so the removal shows in the other slot too.
                    TreeSet flatter = selectSpacedProbes(sortedStrands[strand]);

                    int limit = runSettings.getLimit() / 2;
                    synchronized (resultStore) {
                        resultStore.updateCurrentValue(limit);
                    }

                    // The size of the spaced set is written back into the parameters, where
                    // buildCandidates reads it into searchMode.
                    setNumNonOverlapProbes2(flatter.size());
                    sortedStrands[strand].removeAll(flatter);
                    Iterator rest = sortedStrands[strand].iterator();
                    rem = probeParameters.getAlternateOligoCount();
                    Object scratchScored = null;
                    TreeSet scratch = new TreeSet();
                    int pos = 0;
                    // Takes up to getAlternateOligoCount of the remaining candidates in set order.
                    while (rest.hasNext() && pos++ < rem) {
                        scratchScored = rest.next();
                        scratch.add(scratchScored);
                    }
                    // collectProbes reads sortedStrands[strand], so the slot is pointed at the
                    // spaced set and then at the alternates, which stay there afterwards.
                    sortedStrands[strand] = flatter;
                    oligos.addAll(collectProbes(strand));
                    sortedStrands[strand] = scratch;
                    oligos.addAll(collectProbes(strand));
                    return oligos;
                } else {
                    oligos = collectProbes(strand);
                }
            }
        }
        // Only the first built probe of each strand set is kept; either side may be missing from
        // the result.
        if (minEndLength == 3) {
            self = collectProbes(0);
            if (self.size() > 0)
                oligos.add(self.get(0));
            that = collectProbes(1);
            if (that.size() > 0)
                oligos.add(that.get(0));
        }

        return oligos;
    }

    @Override
    protected String formatSequence2(String advice) {

        // describeProblems runs first because it adds the thermo model's problem count into
        // totalProblems, which decides whether the rejected count is shown, as in " No sense probe
        // found: 12 rejected (... )".
        String clue = describeProblems();

        StringBuffer sb = new StringBuffer(" No ");
        sb.append(advice);
        sb.append(" found: ");

        if (totalProblems > 0) {
            sb.append(integerFormat.format(totalProblems));
            sb.append(" rejected (");
            sb.append(clue);
            sb.append(" )");
        }
        return sb.toString();
    }

    @Override
    protected String describeProblems() {

        // Appends the thermo model's details to the superclass text and adds its count into
        // totalProblems; each call adds the count again.
        StringBuffer action = new StringBuffer(super.describeProblems());

        int count = thermoModel.countProblems();
        if (count > 0) {
            totalProblems += count;
            action.append(thermoModel.describeProblemDetails());
        }
        return action.toString();
    }

    // scores a sense candidate; 99.9 marks a rejected one
    @Override
    protected float computeDeltaG(int strandPosition, int candidateLength) {

        // Each test squares a scaled quantity into a demerit and rejects at 1 or more, stopping at
        // the first failure and incrementing exactly one problem counter; out-of-range or masked
        // positions return 99.9 without counting. An accepted candidate returns the sum of its
        // demerits, each below 1.
        float hairpinEnd = 0, dimerEnd = 0, positionDemerit = 0;
        float result = 99.9f;

        if (strandPosition >= 0
                && strandPosition + minLength2 + candidateLength <= sequenceLength
                && !thermoModel.isMasked(strandPosition, candidateLength)) {

            if (!ambiguousMask[strandPosition][candidateLength]) {
                int designLength = minLength2 + candidateLength;

                // Position terms: at 4 the offset of the candidate centre from the SNP, at 0 the
                // bases between the candidate end and the window end, at 1 the start index itself.
                // At location 4 with start 10, offset 90 and designLength 20 the centre is
                // 10+90+10+1 = 111, so a SNP at 111 gives 0.
                if (minEndLength == 1 || minEndLength == 0 || minEndLength == 4) {
                    int position = strandPosition;
                    if (minEndLength == 4)
                        position = strandPosition + sequenceOffset + designLength / 2 + 1 - snp.getSNPLocation();
                    else if (minEndLength == 0)
                        position = sequenceLength - (strandPosition + designLength);

                    float toss = mgFactor * position;
                    positionDemerit = toss * toss;
                }

                if (strandPosition >= 0 && strandPosition + designLength <= sequenceLength && positionDemerit < 1) {
                    // A run no longer than the allowed maximum is reduced by one before it is
                    // scaled by inverseMaxRunLen.
                    int run = bestRunScores[strandPosition][candidateLength];
                    if (run > 0 && run <= probeParameters.getMaxRunLen())
                        run--;
                    float toss = inverseMaxRunLen * run;
                    float runDemerit = toss * toss;

                    if (runDemerit < 1) {
                        float positionEnergy = 0, selfDimerEnergy = 0;
                        // At location 3 sense candidates take self-pair energies only when they
                        // start before the SNP index; otherwise all four stay 0. hairpinEnd scales
                        // selfEnergyC by inverseDimerDG and dimerEnd scales selfEnergyG by
                        // inverseAmbigDG.
                        if (minEndLength == 3) {
                            if (strandPosition < snpPosition - sequenceOffset) {
                                positionEnergy = selfEnergyA[strandPosition][candidateLength];
                                selfDimerEnergy = selfEnergyE[strandPosition][candidateLength];
                                toss = inverseDimerDG * selfEnergyC[strandPosition][candidateLength];
                                hairpinEnd = toss * toss;
                                toss = inverseAmbigDG * selfEnergyG[strandPosition][candidateLength];
                                dimerEnd = toss * toss;
                            }
                        } else {
                            positionEnergy = crossEnergy[strandPosition][candidateLength];
                            selfDimerEnergy = crossEnergyAlt[strandPosition][candidateLength];
                        }

                        toss = inverseHairpinDG * positionEnergy;
                        float hairpinDemerit = toss * toss;

                        if (hairpinDemerit < 1 && hairpinEnd < 1) {

                            toss = inverseSelfDimerDG * selfDimerEnergy;
                            float dimerDemerit = toss * toss;

                            if (dimerDemerit < 1 && dimerEnd < 1) {
                                // The Tm is cached in tmMatrix for the record builders, even when
                                // the Tm test below then rejects the candidate.
                                tmMatrix[strandPosition][candidateLength] = calculateTm(strandPosition, strandPosition
                                        + designLength - 1);

                                float probableTm = scoreLimitA * (tmMatrix[strandPosition][candidateLength] - idealTm);

                                // A value of 1 or more in either direction is counted as too hot
                                // or too cold and also fails the demerit test below.
                                if (probableTm >= 1)
                                    highTmCount++;
                                if (probableTm <= -1)
                                    lowTmCount++;

                                float tmDemerit = probableTm * probableTm;
                                if (tmDemerit < 1)
                                    result = runDemerit + tmDemerit + hairpinDemerit + dimerDemerit + positionDemerit
                                            + hairpinEnd + dimerEnd;
                            } else {
                                dimerProblemCount++;
                            }
                        } else {
                            hairpinProblemCount++;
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

        return result;
    }

    // scores an anti-sense candidate; 99.9 marks a rejected one
    @Override
    protected float estimateTm(int strandPosition, int candidateLength) {

        // Mirrors computeDeltaG for the anti-sense strand, with these differences: no second
        // bounds test, location 0 uses the start index as location 1 does, and at location 3 the
        // self arrays are indexed from searchStart, with both end terms scaled by inverseDimerDG.
        float hairpinEnd = 0, dimerEnd = 0, positionDemerit = 0;
        float result = 99.9f;

        if (strandPosition >= 0
                && strandPosition + minLength2 + candidateLength <= sequenceLength
                && !thermoModel.isMasked(strandPosition, candidateLength)) {

            if (!ambiguousMask[strandPosition][candidateLength]) {
                int designLength = minLength2 + candidateLength;

                if (minEndLength == 1 || minEndLength == 0 || minEndLength == 4) {
                    int position = strandPosition;
                    if (minEndLength == 4)
                        position = strandPosition + sequenceOffset + designLength / 2 + 1 - snp.getSNPLocation();
                    float toss = mgFactor * position;
                    positionDemerit = toss * toss;
                }

                if (positionDemerit < 1) {
                    int run = bestRunScores[strandPosition][candidateLength];
                    if (run > 0 && run <= probeParameters.getMaxRunLen())
                        run--;
                    float toss = inverseMaxRunLen * run;
                    float runDemerit = toss * toss;

                    if (runDemerit < 1) {
                        float hairpinEnergy, dimerEnergy;
                        if (minEndLength == 3) {
                            // Anti-sense candidates at location 3 start at searchStart, so
                            // subtracting it gives row 0 for each of them.
                            hairpinEnergy = selfEnergyB[strandPosition - searchStart][candidateLength];
                            dimerEnergy = selfEnergyF[strandPosition - searchStart][candidateLength];

                            float aGC = inverseDimerDG * selfEnergyD[strandPosition - searchStart][candidateLength];
                            hairpinEnd = aGC * aGC;

                            aGC = inverseDimerDG * selfEnergyH[strandPosition - searchStart][candidateLength];
                            dimerEnd = aGC * aGC;
                        } else {
                            hairpinEnergy = crossEnergy[strandPosition][candidateLength];
                            dimerEnergy = crossEnergyAlt[strandPosition][candidateLength];
                        }

                        toss = inverseHairpinDG * hairpinEnergy;
                        float hairpinDemerit = toss * toss;

                        if (hairpinDemerit < 1 && hairpinEnd < 1) {
                            toss = inverseSelfDimerDG * dimerEnergy;
                            float dimerDemerit = toss * toss;

                            if (dimerDemerit < 1 && dimerEnd < 1) {

                                tmMatrix[strandPosition][candidateLength] = calculateTm(strandPosition, strandPosition
                                        + designLength - 1);

                                float probableTm = scoreLimitA * (tmMatrix[strandPosition][candidateLength] - idealTm);

                                if (probableTm >= 1)
                                    highTmCount++;
                                if (probableTm <= -1)
                                    lowTmCount++;
                                float tmDemerit = probableTm * probableTm;
                                if (tmDemerit < 1)
                                    result = runDemerit + tmDemerit + hairpinDemerit + dimerDemerit + positionDemerit
                                            + hairpinEnd + dimerEnd;
                            } else {
                                dimerProblemCount++;
                            }
                        } else {
                            hairpinProblemCount++;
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

        return result;
    }

    // scores a candidate around the SNP on the mutated sequence; 99.9 marks a rejected one
    protected float scoreMutant(int strandPosition, int candidateLength) {

        // Scores a candidate on the mutated window using only cross-pair energies, with no bounds
        // or mask test, so the caller must pass a start and length inside the arrays. At most five
        // terms add up: run, Tm, position, hairpin and dimer.
        float result = 99.9f;

        if (!ambiguousMask[strandPosition][candidateLength]) {
            int position = strandPosition + sequenceOffset + (minLength2 + candidateLength) / 2 + 1 - snp.getSNPLocation();

            float toss = mgFactor * position;
            float positionDemerit = toss * toss;

            if (positionDemerit < 1) {
                int run = bestRunScores[strandPosition][candidateLength];
                if (run > 0 && run <= probeParameters.getMaxRunLen())
                    run--;
                toss = inverseMaxRunLen * run;
                float runDemerit = toss * toss;

                if (runDemerit < 1) {
                    toss = inverseHairpinDG * crossEnergy[strandPosition][candidateLength];
                    float hairpinDemerit = toss * toss;

                    if (hairpinDemerit < 1) {
                        toss = inverseSelfDimerDG * crossEnergyAlt[strandPosition][candidateLength];
                        float dimerDemerit = toss * toss;

                        if (dimerDemerit < 1) {
                            tmMatrix[strandPosition][candidateLength] = calculateTm(strandPosition, strandPosition + minLength2
                                    + candidateLength - 1);

                            float probableTm = scoreLimitA * (tmMatrix[strandPosition][candidateLength] - idealTm);

                            if (probableTm >= 1)
                                highTmCount++;
                            if (probableTm <= -1)
                                lowTmCount++;
                            float tmDemerit = probableTm * probableTm;
                            if (tmDemerit < 1)
                                result = runDemerit + tmDemerit + positionDemerit + hairpinDemerit + dimerDemerit;
                        } else {
                            dimerProblemCount++;
                        }
                    } else {
                        hairpinProblemCount++;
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

        return result;
    }

    // called by initialize
    protected ArrayList buildMutantProbes() {

        // The wild-type probes are built first from the unmodified window; the SNP base is then
        // written into sequenceText and the tables recomputed, so the window stays mutated after
        // this returns.
        int strand, position, candidateLength;

        ArrayList oligos = new ArrayList();
        ArrayList wild = null;

        float dongGua = 0;
        String hItem = "";
        String item = "";

        strand = getStrand();
        final int pointStrand = strand;
        wild = collectProbes(strand);
        Iterator mem = wild.iterator();

        Probe probe = null;
        Probe probeMT = null; // mutant copy of a probe
        String base = snp.getBase();

        // put the SNP base into the sequence and rescan it
        StringBuffer buffer = new StringBuffer(sequenceText);
        // snpPosition minus sequenceOffset is the 1-based SNP index in the window; one less gives
        // the 0-based index to replace.
        position = snpPosition - sequenceOffset - 1;
        buffer.replace(position, position + 1, base);
        sequenceText = buffer.toString();

        encodeSequence();
        computeCumulativeEnergies();
        computeHairpins();
        findAmbiguousPositions();

        computeCrossPairs();
        final float ignore = 99.9f;
        item = "";
        while (mem.hasNext()) {
            probe = (Probe) mem.next();
            if (strand == 0)
                probe.setType(2);
            else
                probe.setType(4);
            // Recovers the window start from the probe's position. Sense: the position is the
            // 1-based start, so offset and 1 are subtracted. Anti-sense: the full length is
            // subtracted, so with length 20, offset 0 and position 50 the start is 30 and the
            // slice covers indices 30 to 49.
            candidateLength = probe.getLength() - minLength2;
            if (getStrand() == 0)
                position = probe.getPosition() - sequenceOffset - 1;
            else
                position = probe.getPosition() - sequenceOffset - candidateLength - minLength2;

            // A mutant that fails scoring drops the whole pair; the wild probe is added only after
            // its mutant passes.
            dongGua = scoreMutant(position, candidateLength);
            if (dongGua == ignore)
                continue;

            oligos.add(new Probe(probe));

            probeMT = new Probe(probe);
            probeMT.setDemerit(dongGua);

            // Rating from the demerit: 1.0 with maxScore 5 gives 100*(1-sqrt(0.2)), about 55.3
            // after rounding to one decimal by formatting and parsing.
            dongGua = (float) (100.0 * (1.0 - Math.sqrt(dongGua / maxScore)));
            try {
                dongGua = oneDecimalFormat.parse(oneDecimalFormat.format(dongGua)).floatValue();
                probeMT.setRating(dongGua);
                probeMT.setIdentityLabel(GeneralUtility.identityLabel(dongGua));
                probeMT.setRunLength(bestRunScores[position][candidateLength]);
                probeMT.setTm(oneDecimalFormat.parse(oneDecimalFormat.format(tmMatrix[position][candidateLength])).floatValue());
                probeMT.setMinTm(oneDecimalFormat.parse(oneDecimalFormat.format(computeGcPercent(position,candidateLength))).floatValue());
                probeMT.setSpanLength((byte) crossLengthAlt[position][candidateLength]);
                probeMT.setDIntDG(oneDecimalFormat.parse(oneDecimalFormat.format(crossEnergyAlt[position][candidateLength])).floatValue());
                probeMT.setGcCount(crossLength[position][candidateLength]);
                probeMT.setHairpinEnergy(oneDecimalFormat.parse(oneDecimalFormat.format(crossEnergy[position][candidateLength])).floatValue());
            } catch (ParseException e) {
                e.printStackTrace();
            }

            // Types 3 and 5 mark the mutant of a sense or anti-sense wild probe typed 2 or 4;
            // anti-sense bases are reverse-complemented from the mutated window.
            if (pointStrand == 0) {
                item = sequenceText.substring(position, position + minLength2 + candidateLength);
                // reset type
                probeMT.setBases(item);
                probeMT.setType(3);
            }
            if (pointStrand == 1) {
                item = sequenceText.substring(position, position + minLength2 + candidateLength);
                hItem = GeneralUtility.reverseComplement(item);
                probeMT.setBases(hItem);
                probeMT.setType(5);
            }
            oligos.add(probeMT);
            // The list alternates wild and mutant copies, so half its size counts pairs; the loop
            // stops after maxResults pairs.
            if (oligos.size() / 2 == maxResults)
                break;
        }
        if (oligos.isEmpty())
            setAnnotation(formatSequence2(new StringBuilder("Mutant ").append(errorMessage).toString()));

        return oligos;
    }

    // called by countCandidates
    protected int collectSenseCandidates() {
        // Only cells scoring below maxScore enter the sense set; rejected cells keep 99.9 in
        // scores.
        int i, j;

        switch (minEndLength) {
	        case 3: {
	            // primerLocation is the 1-based SNP index in the window. For each length index the
	            // one start is chosen whose candidate ends right before the SNP: with
	            // primerLocation 40, minLength2 18 and i 0, j = 40-2-17 = 21, covering indices 21
	            // to 38 while the SNP is at index 39. Negative starts are skipped.
	            int primerLocation = snp.getSNPLocation() - sequenceOffset;
	
	            for (i = 0; i < lengthCount; i++) {
	                if ((j = primerLocation - 2 - (minLength2 + i - 1)) >= 0) {
	                    scores[j][i] = computeDeltaG(j, i);
	                    if (scores[j][i] < maxScore)
	                        sortedStrands[0].add(new ScoredPosition(j, i, scores[j][i]));
	                }
	            }
	
	            break;
	        }

	        default: {

	            for (i = 0; i < sequenceLength; i++) {
	                for (j = 0; j < lengthCount; j++) {
	                    scores[i][j] = computeDeltaG(i, j);
	                    if (scores[i][j] < maxScore) {
	                        sortedStrands[0].add(new ScoredPosition(i, j, scores[i][j]));
	                        // In best-probe mode the set is held at alternateCount entries by
	                        // dropping its last element after each insertion.
	                        if (bestProbeSearch && sortedStrands[0].size() > alternateCount)
	                            sortedStrands[0].remove(sortedStrands[0].last());
	                    }
	                }
	            }
	            break;
        	}
        }
        return state;
    }

    // called by countCandidates
    protected int collectAntisenseCandidates()
    {
        int i;

        int primerLocation;

        switch (minEndLength) {
        
	        case 3:
	            // Anti-sense candidates start at index primerLocation, one past the SNP's 0-based
	            // index, one candidate per length index.
	            primerLocation = snp.getSNPLocation() - sequenceOffset;
	            for (i = 0; i < lengthCount; i++) {
	                scores[primerLocation][i] = estimateTm(primerLocation, i);
	                if (scores[primerLocation][i] < maxScore)
	                    sortedStrands[1].add(new ScoredPosition(primerLocation, i, scores[primerLocation][i]));
	            }
	            break;

	        default:
	            // Outside location 3 both slots refer to one set object; the strand used later
	            // comes from getStrand, and a change to either slot's set shows in the other.
	            sortedStrands[1] = sortedStrands[0];
	            break;
        }

        return state;
    }

    // called by countCandidates
    @Override
    protected boolean isReady() {
        // At location 3 both sides must have a candidate; the announced side is the empty one, or
        // blank when both are empty. Elsewhere only the output strand's set is checked.
        int strand = 0;
        String announce = "sense";
        boolean ready = true;

        if (getStrand() == 1)
            announce = "anti-sense";

        if (minEndLength != 3) {
            strand = getStrand();
            if (sortedStrands[strand].size() < 1)
                ready = false;
        } else {
            announce = "";
            if (sortedStrands[0].size() < 1 && sortedStrands[1].size() < 1)
                ready = false;
            else if (sortedStrands[0].size() < 1) {
                announce = "sense";
                ready = false;
            } else if (sortedStrands[1].size() < 1) {
                announce = "anti-sense";
                ready = false;
            }
        }

        if (!ready)
            setAnnotation(formatSequence2(new StringBuilder(announce).append(" ").append(errorMessage).toString()));

        return ready;
    }

    // restricts the search region according to the search location
    @Override
    protected int getSearchLimit() {

	// Sets leftMargin and extraLength as a 1-based inclusive window and sequenceOffset as the
	// bases before it, then cuts sequenceText and complementSequence to match. Returns state, 1
	// when the window cannot hold a probe.
	int unused = ((ProbeParameters)probeParameters).getMaxBasesFromEnd();
	// The bundle value must parse as an int; otherwise NumberFormatException propagates to the
	// caller.
	int maxSearchLen = Integer.parseInt(GeneralBundle.getValue("MAX_LENGTH_RANGE"));

	int length = sequence.length();

	if (length <= minLength2) {
	    setAnnotation(ProbeBundle.getValue("SMALL_SEQ"));
	    state = 1;
	    return state;
	}

	sequenceOffset = 0;
	leftMargin = 1;

	switch (minEndLength) {

	case 0: {
	    // Window at the end of the sequence: length 500, 10 bases from the end and maxLength 30
	    // give leftMargin 500-39 = 461, a window of 461 to 500.
	    int first = Math.min(unused, maxSearchLen);
	    leftMargin = length - (first + maxLength - 1);
	    leftMargin = Math.max(leftMargin, 1);
	    extraLength = length;
	    sequenceOffset = leftMargin - 1;
	    break;
	}
	case 1: {
	    // Window at the start: the text is first cut to maxSearchLen so extraLength can be clipped
	    // to it; with 10 bases from the end and maxLength 30 the window is 1 to 39 when the
	    // sequence is long enough.
	    if (sequence.length() > maxSearchLen) {
		sequenceText = sequence.substring(0, maxSearchLen);
	        if (sourceSequence != null) 
		    complementSequence = sourceSequence.substring(0, maxSearchLen);
	    } else {
		sequenceText = sequence;
	        if (sourceSequence != null) 
		    complementSequence = sourceSequence;
	    }

	    sequenceLength = sequenceText.length();


	    int first = Math.min(maxSearchLen - minLength2, unused);
	    extraLength = Math.min(sequenceLength, first + maxLength - 1);
	    break;
	}

	case 2: {
	    // Whole sequence, at most maxSearchLen bases.
	    if (sequence.length() > maxSearchLen) {
		sequenceText = sequence.substring(0, maxSearchLen);
	        if (sourceSequence != null)
		    complementSequence = sourceSequence.substring(0, maxSearchLen);
	    } else {
		sequenceText = sequence;
	        if (sourceSequence != null)
		    complementSequence = sourceSequence;
	    }
	    extraLength = sequenceText.length();
	    break;
	}
	case 3: { // probes on both sides of the SNP
	    // Window of maxLength bases on each side of the SNP, clipped to the sequence; searchStart
	    // is the SNP's 1-based index in it. SNP 100 with maxLength 30 gives window 70 to 130,
	    // offset 69 and searchStart 31.
	    final int primerPosition = snp.getSNPLocation();
	    leftMargin = Math.max(1, primerPosition - maxLength);
	    extraLength = Math.min(primerPosition + maxLength, length);
	    sequenceOffset = leftMargin - 1;
	    searchStart = primerPosition - sequenceOffset;
	    extraOffset = primerPosition - minLength2 - sequenceOffset;
	    break;
	}
	case 4: { // probes over the SNP
	    // seqLength is the minimum probe length; a SNP closer than half of it to either end cannot
	    // be centred under a probe and stops the search.
	    int seqLength = Math.min(probeParameters.getMinLength(), probeParameters.getMinLength());
		int primerPosition = snp.getSNPLocation();
	    if (primerPosition < seqLength / 2) {
		setAnnotation(ProbeBundle.getValue("SNP_AT_END_OF_SEQ"));
		state = 1;
		return state;
	    }
	    if (primerPosition > length - (seqLength / 2 - 1)) {
		setAnnotation(ProbeBundle.getValue("SNP_AT_END_OF_SEQ"));
		state = 1;
		return state;
	    }
	    // Window of maxLength-1 bases on each side of the SNP, clipped to the sequence.
	    leftMargin = Math.max(1, primerPosition - (maxLength - 1));
	    extraLength = Math.min(length, primerPosition + maxLength - 1);
	    sequenceOffset = leftMargin - 1;
	    break;
	} // case 4
	} // switch

        // The common cut uses the bounds chosen above; for locations 1 and 2 it replaces the text
        // set inside the switch.
        sequenceText = sequence.substring(leftMargin - 1, extraLength);
        sequenceLength = sequenceText.length();
        if(sourceSequence != null)
            complementSequence = sourceSequence.substring(leftMargin - 1, extraLength);

        // short amplicon checks
        if (sequenceLength < minLength2) {
            setAnnotation(ProbeBundle.getValue("SMALL_SEQ"));
            state = 1;
        }
        if (extraLength - leftMargin + 1 < minLength2) {
            setAnnotation(ProbeBundle.getValue("SMALL_AMPLICON"));
            state = 1;
        }
        // At location 3 the shortest probe must fit on each side: with searchStart 31 there are 30
        // bases before the SNP, so a minLength2 above 30 fails the sense side; the anti-sense side
        // needs searchStart + minLength2 within the window.
        if (minEndLength == 3) {
            if (minLength2 > searchStart - 1) {

				setAnnotation(ProbeBundle.getValue("MIN_SENSE_PROBE_EXCEEDS_SNP"));
				state = 1;
            }
            if (searchStart + minLength2 > sequenceLength) {

				setAnnotation(ProbeBundle.getValue("MIN_ANTISENSE_PROBE_EXCEEDS_SNP"));
				state = 1;
            }
        }

        return state;
    }

    @Override
    protected void resetCounters() {
	super.resetCounters();
    }

    @Override
    protected void fillRecord(int startIndex, int candidateLength, OligoCandidate o) {
        // Adds demerit and rating to the superclass record, using the same rating formula as
        // buildMutantProbes. Location 3 reads the self-pair tables at the indexes computeDeltaG
        // used; other locations read the cross-pair tables. A failure is printed and leaves the
        // record partly filled.
        try {
            super.fillRecord(startIndex, candidateLength, o);
            float score = 0;
            o.setDemerit(scores[startIndex][candidateLength]);
            score = (float) (100.0 * (1.0 - Math.sqrt(scores[startIndex][candidateLength] / maxScore)));
            o.setRating(oneDecimalFormat.parse(oneDecimalFormat.format(score)).floatValue());
            if (minEndLength == 3) {
                o.setDIntDG(oneDecimalFormat.parse(oneDecimalFormat.format(selfEnergyE[startIndex][candidateLength])).floatValue());
                o.setSpanLength(selfLengthE[startIndex][candidateLength]);
                o.setStability(oneDecimalFormat.parse(oneDecimalFormat.format(selfEnergyG[startIndex][candidateLength])).floatValue());
                o.setPairCount(selfLengthG[startIndex][candidateLength]);
				o.setHairpinEnergy(oneDecimalFormat.parse(oneDecimalFormat.format(selfEnergyA[startIndex][candidateLength])).floatValue());
                o.setGcCount(selfLengthA[startIndex][candidateLength]);
                o.setSelfDimerEnergy(oneDecimalFormat.parse(oneDecimalFormat.format(selfEnergyC[startIndex][candidateLength])).floatValue());
                o.setRunCount(selfLengthC[startIndex][candidateLength]);
            } else {
                o.setSpanLength((byte) crossLengthAlt[startIndex][candidateLength]);
                o.setDIntDG(oneDecimalFormat.parse(oneDecimalFormat.format(crossEnergyAlt[startIndex][candidateLength])).floatValue());
                o.setGcCount(crossLength[startIndex][candidateLength]);
                o.setHairpinEnergy(oneDecimalFormat.parse(oneDecimalFormat.format(crossEnergy[startIndex][candidateLength])).floatValue());
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    @Override
    protected void fillRecordReverse(int startIndex, int candidateLength, OligoCandidate o) {

        // Works as fillRecord, but location 3 rows are offset by searchStart to match the indexing
        // in estimateTm.
        float score;

        try {

            super.fillRecordReverse(startIndex, candidateLength, o);
            score = 0;
            score = scores[startIndex][candidateLength];
            o.setDemerit(score);
            score = (float) (100.0 * (1.0 - Math.sqrt(score / maxScore)));
            o.setRating(oneDecimalFormat.parse(oneDecimalFormat.format(score)).floatValue());
            if (minEndLength == 3) {
                o.setDIntDG(oneDecimalFormat.parse(oneDecimalFormat.format(selfEnergyF[startIndex - searchStart][candidateLength])).floatValue());
                o.setSpanLength(selfLengthF[startIndex - searchStart][candidateLength]);
                o.setStability(oneDecimalFormat.parse(oneDecimalFormat.format(selfEnergyH[startIndex - searchStart][candidateLength])).floatValue());
                o.setPairCount(selfLengthH[startIndex - searchStart][candidateLength]);
				o.setHairpinEnergy(oneDecimalFormat.parse(oneDecimalFormat.format(selfEnergyB[startIndex - searchStart][candidateLength])).floatValue());
                o.setGcCount(selfLengthB[startIndex - searchStart][candidateLength]);
                o.setSelfDimerEnergy(oneDecimalFormat.parse(oneDecimalFormat.format(selfEnergyD[startIndex - searchStart][candidateLength])).floatValue());
                o.setRunCount(selfLengthD[startIndex - searchStart][candidateLength]);
            } else {
                o.setSpanLength((byte) crossLengthAlt[startIndex][candidateLength]);
                o.setDIntDG(oneDecimalFormat.parse(oneDecimalFormat.format(crossEnergyAlt[startIndex][candidateLength])).floatValue());
                o.setGcCount(crossLength[startIndex][candidateLength]);
                o.setHairpinEnergy(oneDecimalFormat.parse(oneDecimalFormat.format(crossEnergy[startIndex][candidateLength])).floatValue());
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /* subclasses may exclude candidate positions; none are excluded here. */
    protected boolean isExcluded(int start, int length) {

        return false;

    }

    public int getStrand() {
        // 0 for sense output and 1 otherwise; used as the index into sortedStrands.
        if (((ProbeParameters) probeParameters).isOutputSenseProbe())
            return 0;
        else return 1;
    }

    public int getSearchLocation() {
        // Integer.MAX_VALUE as SNP location means no SNP, so the getExpProbeSearchLocation setting
        // applies.
        if (snp.getSNPLocation() == Integer.MAX_VALUE)
            return ((ProbeParameters) probeParameters).getExpProbeSearchLocation();
        return ((ProbeParameters) probeParameters).getSNPProbeSearchLocation();
    }

    public boolean isBestProbeSearch2() {
        return ((ProbeParameters) probeParameters).isBestProbeSearch();
    }

    public int getNumNonOverlapProbes2() {
        return ((ProbeParameters) probeParameters).getNumNonOverlapProbes();
    }

    public void setNumNonOverlapProbes2(int numNonOverlapProbes) {
        ((ProbeParameters) probeParameters).setNumNonOverlapProbes(numNonOverlapProbes);
    }

    protected String formatNotFoundMessage(String message) {

        // Builds the same text as formatSequence2, with the same reliance on describeProblems
        // running first.
        String clue = describeProblems();

        StringBuffer sb = new StringBuffer(" No ");
        sb.append(message);
        sb.append(" found: ");

        if (totalProblems > 0) {
            sb.append(integerFormat.format(totalProblems));
            sb.append(" rejected (");
            sb.append(clue);
            sb.append(" )");
        }
        return sb.toString();
    }

    public int getSearchMode() {
        return searchMode;
    }

    public List findPrimerDimers(int start, int runLength1, boolean isForward) {

        // Builds text alignments of one candidate against itself and returns one Dimer per shift
        // that has a run of at least three matching bases, keeping the lowest rounded energy per
        // shift. Any lower energy also lowers crossEnergyAlt and crossLengthAlt for this start and
        // length.
        int i, j, k;
        int run;

        String item = sequenceText.substring(start, start + minLength2 + runLength1);

        if (probeType == 14) { // one allele is highlighted
		// 0-based SNP index inside the candidate, mirrored for anti-sense: SNP 105, offset 90 and
		// start 10 give 4; in a reversed 20-base candidate it becomes 15.
		int posInAllele =  snp.getSNPLocation() - (sequenceOffset + start + 1);
		if (!isForward) {
		    item = GeneralUtility.reverseComplement(item);
		    posInAllele = item.length() - posInAllele - 1;
		}
		item = formatAlignmentAt(item, posInAllele, getLineLength());
        }

        else if (probeType == 13 && getAlleleNote() != null) {
            item = getAlleleNote();
        }
        else {                     // Primer or Probe
	    if (!isForward) 
                item = GeneralUtility.reverseComplement(item);
	    item = formatAlignment(item, getLineLength());
        }

        // Four strings of one length: the candidate, its reverse, the complement of that reverse,
        // and its complement, which forms the bottom line of each display.
        StringBuffer section = new StringBuffer(item); // sense
        List outcome = new ArrayList();
        StringBuffer partner = new StringBuffer(SequenceUtils.reverseBuffer(section).toString()); // reverse of section
        StringBuffer complement = SequenceUtils.complementBuffer(partner); // complement of the reverse
        StringBuffer section2 = new StringBuffer(SequenceUtils.complementBuffer(section).toString()); // complement of section

        int sizeReverse = section.length();

        DecimalFormat f = new DecimalFormat("###0.#;-##0.#");

        for (i = 0; i < sizeReverse; i++) {
            // strand folded back onto its own reverse
            if (i <= sizeReverse - 3) {
                StringBuffer quide = new StringBuffer(2 * sizeReverse + 10);
                run = 0;
                if (i != 0) {
                    Dimer bestDimer2 = null;
                    for (j = i; j <= sizeReverse; j++) {
                        if (j != sizeReverse && basesMatch(section.charAt(j), partner.charAt(sizeReverse - j + i - 1))) {
                            run++;
                        } else if (run < 3 && (run != 3 || j < sizeReverse - 3) && (run != 3 || -i + j > 5)) {
                            run = 0;
                        } else {
                            String down = section.toString().substring(0, j);
                            String item3sEnd = down.substring(down.length() - run);
                            float energy = pairingEnergy(item3sEnd);
                            // Keeps the strongest pairing seen for this candidate in the shared
                            // tables that scoring and the record builders read.
                            if (crossEnergyAlt[start][runLength1] > energy) {
                                crossEnergyAlt[start][runLength1] = energy;
                                crossLengthAlt[start][runLength1] = item3sEnd.length();
                            }

                            try {
                                energy = scoreFormat.parse(scoreFormat.format(energy)).floatValue();
                            } catch (Exception e) {
                                e.printStackTrace();
                            }

                            // Only a strictly lower energy replaces the display for this shift, so
                            // ties keep the first run.
                            if (bestDimer2 == null || !(energy >= bestDimer2.getEnergy())) {
                                StringBuffer y = new StringBuffer("5' " + section.toString() + " 3'");

                                String space = "";
                                for (k = 0; k < i; k++)
                                    space += " ";
                                StringBuffer check = new StringBuffer(space + "3' " + section2.toString() + " 5'");

                                for (k = 0; k <= Math.max(y.length(), check.length()); k++)
                                    quide.append(' ');

                                for (k = i; k < sizeReverse; k++) {
                                    if (basesMatch(section.charAt(k), partner.charAt(sizeReverse - k + i - 1)))
                                        quide.setCharAt(k + 3, '\u00a6');
                                }

                                int bottomRun;
                                // crossed is set when the run lies within 6 columns of the bottom
                                // strand's 3' label or 5 columns of the top strand's, positions
                                // taken from lastIndexOf.
                                if (0 + j + 3 - run <= check.toString().lastIndexOf("3") + 6)
                                    bottomRun = run;
                                else
                                    bottomRun = 0;

                                for (k = 0; k < run; k++)
                                    quide.setCharAt(k + j + 3 - run, '|');

                                int topRun;
                                if (quide.toString().lastIndexOf("|") >= y.toString().lastIndexOf("3") - 5)
                                    topRun = run;
                                else
                                    topRun = 0;

                                boolean crossed = !(topRun == 0 && bottomRun == 0);

                                bestDimer2 = new Dimer(y.toString(), check.toString(), quide.toString(), energy, crossed, item3sEnd);
                                run = 0;
                                continue;
                            }
                            run = 0;
                        }
                    }

                    if (bestDimer2 != null) {
                        outcome.add(bestDimer2);
                    }
                }
            }

            // dimer against the complement of the reverse
            run = 0;
            // Second alignment: section[0..i] against the tail of complement, for shifts 3 to
            // sizeReverse-1; a run is closed at a mismatch or at the last column, where j is
            // advanced so the substring includes the final base.
            if (i > 2 && i <= sizeReverse - 1) {
                StringBuffer quide = new StringBuffer(2 * sizeReverse + 10);

                Dimer dim = null;

                for (j = 0; j <= i; j++) {
                    if (basesMatch(section.charAt(j), complement.charAt(sizeReverse - i - 1 + j))) {
                        run++;
                    }

                    if ((j == i && basesMatch(section.charAt(j), complement.charAt(sizeReverse - i - 1 + j))) || !(basesMatch(section.charAt(j), complement.charAt(sizeReverse - i - 1 + j)))) {

                        if (j == i && basesMatch(section.charAt(j), complement.charAt(sizeReverse - i - 1 + j)))
                            j++;

                        if (run < 3 && (sizeReverse - i - 1 < 0 || sizeReverse - i - 1 + j - 4 > 2 || run != 3)) {
                            run = 0;

                        } else {
                            String down = section.toString().substring(0, j);
                            String item3sEnd = down.substring(down.length() - run);
                            float energy = pairingEnergy(item3sEnd);
                            if (crossEnergyAlt[start][runLength1] > energy) {
                                crossEnergyAlt[start][runLength1] = energy;
                                crossLengthAlt[start][runLength1] = item3sEnd.length();
                            }

                            try {
                                energy = f.parse(f.format(energy)).floatValue();
                            } catch (Exception e) {
                                e.printStackTrace();
                            }

                            // As in the first alignment, only a strictly lower energy replaces the
                            // kept Dimer for this shift.
                            if (dim == null || !(energy >= dim.getEnergy())) {

                                String space = "";
                                for (k = 0; k < sizeReverse - i - 1; k++)
                                    space += " ";
                                StringBuffer y = new StringBuffer(space + "5' " + section.toString() + " 3'");
                                StringBuffer check = new StringBuffer("3' " + section2.toString() + " 5'");

                                for (k = 0; k <= Math.max(y.length(), check.length()); k++)
                                    quide.append(' ');

                                for (k = 0; k <= i; k++) {
                                    if (basesMatch(section.charAt(k), complement.charAt(sizeReverse - i - 1 + k)))
                                        quide.setCharAt(sizeReverse - i - 1 + k + 3, '\u00a6');
                                }

                                int bottomRun;
                                if (0 + sizeReverse - i - 1 + j + 3 - run <= check.toString().lastIndexOf("3") + 6)
                                    bottomRun = run;
                                else
                                    bottomRun = 0;

                                for (k = 0; k < run; k++)
                                    quide.setCharAt(k + sizeReverse - i - 1 + j + 3 - run, '|');

                                int topRun;
                                if (quide.toString().lastIndexOf("|") >= y.toString().lastIndexOf("3") - 5)
                                    topRun = run;
                                else
                                    topRun = 0;

                                boolean crossed = !(bottomRun == 0 && topRun == 0);

                                dim = new Dimer(y.toString(), check.toString(), quide.toString(), energy, crossed, item3sEnd);
                                run = 0;
                                continue;
                            }

                            run = 0;
                        }
                    }
                }

                if (dim != null) {
                    outcome.add(dim);
                }
            }
        }
        return outcome;
    }

    // case-insensitive base comparison
    private boolean basesMatch(char b1, char b2) {
    	// Case-insensitive equality, so mixed-case text still matches; where pairing is tested,
    	// one argument is complemented first.
    	boolean temp = false;
    	if (Character.toLowerCase(b1) == Character.toLowerCase(b2))
    		temp = true;

    		return temp;
    }

    public List findSelfDimers2(int startIndex, int candidateLength, boolean sense) {
        // Corner and bond strings come from GeneralBundle and frame each hairpin display.
        String upCorner = GeneralBundle.getValue("UP_CORNER1");
        String downCorner = GeneralBundle.getValue("DOWN_CORNER1");
        String midBond = GeneralBundle.getValue("MID_BOND1");

        String item = sequenceText.substring(startIndex, startIndex + minLength2 + candidateLength);

        if (probeType == 14) { // one allele is highlighted
            int posInAllele =  snp.getSNPLocation() - (sequenceOffset + startIndex + 1);
            if (!sense) {
                item = GeneralUtility.reverseComplement(item);
                posInAllele = item.length() - posInAllele - 1;
            }
            item = formatAlignmentAt(item, posInAllele, getLineLength());
        }

        else if (probeType == 13 && getAlleleNote() != null) {
            item = getAlleleNote();
        }
        else {                     // Primer or Probe
            if (!sense)
                item = GeneralUtility.reverseComplement(item);
            item = formatAlignment(item, getLineLength());
        }

        StringBuffer section = new StringBuffer(item);
        List outcome = new ArrayList();

        int ptr1, ptr2, dezZufall, ohNebenan, sds, k;
        int pos, past, first = 0;
        boolean stillSearching = true, jhortHorpin;
        int core = 0, pairs = 0, sswing;
        float energy;

        int sizeReverse = section.length();

        // section is reversed in place before the fold search; sizeReverse keeps its length.
        SequenceUtils.reverseBuffer(section);
        StringBuffer bonds = new StringBuffer(2 * section.length() + 1); // bond marks below the stem
        StringBuffer loop = new StringBuffer(" "); // unpaired base at the turn
        for (sds = 0; sds < section.length(); sds++)
            bonds.append(' ');

        // Each fold point ptr1 splits the reversed candidate into h, the part before it read
        // backwards, and r, the part after it. dezZufall 0 leaves section[ptr1] unpaired in the
        // turn; 1 adds it to h, and pairing then starts one column later.
        for (ptr1 = 3; ptr1 < sizeReverse - 3; ptr1++) {
            for (dezZufall = 0; dezZufall <= 1; dezZufall++) {

                StringBuffer h = new StringBuffer(section.toString().substring(0, ptr1 - 1 + dezZufall + 1));
                h.reverse();
                StringBuffer r = new StringBuffer(section.toString().substring(ptr1 + 1, section.length()));
                StringBuffer r2 = new StringBuffer(2 * section.length() + 1);
                
                if (dezZufall == 1)
                    loop.setCharAt(0, ' ');
                else
                    loop.setCharAt(0, section.charAt(ptr1));

                if (dezZufall == 1)
                    ohNebenan = 2;
                else ohNebenan = 1;
                for (ptr2 = ohNebenan; ptr2 < h.length() && ptr2 < r.length() && stillSearching; ptr2++) {

                    // Counts consecutive complementary columns; at three the scan stops and each
                    // run start from findRunStarts2 is turned into a display.
                    if (basesMatch(h.charAt(ptr2), SequenceUtils.complementBase(r.charAt(ptr2)))) {
                        if (++pairs >= 3) {
                            if (pairs == 3 && ptr2 >= r.length() - 1 - 7 + 3) {
                                stillSearching = false;
                                core = 4;
                            }

                            if (pairs >= 3) {
                                stillSearching = false;
                                core = 4;
                            }

                            if (!stillSearching) {

                                int[] position = findRunStarts2(h.toString(), r.toString(), ohNebenan);
                                k = position.length;

                                past = 0;

                                while (k > 0) {

                                    pairs = 0;
                                    pos = 0;
                                    sswing = 0;

                                    for (sds = 1; sds < h.length() && sds < r.length(); sds++) {
                                        if (basesMatch(h.charAt(sds), SequenceUtils.complementBase(r.charAt(sds)))) {
                                            if (sds > ptr2 - core && (sds - pos == 1 || pos == 0) && sds >= past && sds >= position[position.length - k]) {
                                                pairs++;
                                                sswing++;
                                                if (pairs == 1) {
                                                    first = sds;
                                                }

                                                if (dezZufall == 1 && sds == 1) {
                                                    bonds.setCharAt(sds, '\u00a6');
                                                } else {
                                                    bonds.setCharAt(sds, '|');
                                                    r2.append(h.charAt(sds));
                                                }
                                                pos = sds;
                                            } else {
                                                bonds.setCharAt(sds, '\u00a6');
                                            }
                                        } else {

                                            if (sswing >= 3) {
                                                past = sds;
                                            }

                                            sswing = 0;
                                        }
                                    }

                                    if (pairs != 0) {
                                        // r2 is reversed into stem order before its pairing energy
                                        // is computed; a lower value updates crossEnergy and
                                        // crossLength, the hairpin tables that scoring reads.
                                        r2.reverse();
                                        String item2 = r2.toString();
                                        energy = pairingEnergy(r2.toString());

                                        if (crossEnergy[startIndex][candidateLength] > energy) {
                                            crossEnergy[startIndex][candidateLength] = energy;
                                            crossLength[startIndex][candidateLength] = r2.length();
                                        }

                                        // jhortHorpin is set when the last stem bond lies within
                                        // four columns of the end of r.
                                        jhortHorpin = bonds.toString().lastIndexOf('|') >= r.length() - 4;

                                        // Loop size from the first paired column: first 2 gives 4
                                        // when dezZufall is 1 and 5 when it is 0.
                                        int loopSize;
                                        if (dezZufall == 1)
                                            loopSize = 2 * (first + 1) - 2;
                                        else
                                            loopSize = 2 * (first + 1) + 1 - 2;

                                        String bondLine;
                                        if (loop.toString().equals(" "))
                                            bondLine = midBond + bonds;
                                        else
                                            bondLine = loop.toString() + bonds;

                                        try {
                                            outcome.add(new DimerHit(
                                                    upCorner + h.toString() + " 5'",
                                                    downCorner + r.toString() + " 3'",
                                                    bondLine,
                                                    loop.toString(),
                                                    scoreFormat.parse(scoreFormat.format(energy)).floatValue(),
                                                    jhortHorpin,
                                                    pairs,
                                                    loopSize,
                                                    item2));
                                            pairs = 0;
                                            k--;
                                            r2 = new StringBuffer(2 * section.length() + 1);
                                            continue;
                                        } catch (Exception e) {
                                            e.printStackTrace();
                                            continue;
                                        }
                                    }
                                    k--;
                                }
                            }
                        }
                    } else {
                        pairs = 0;
                    }
                }
                // Reset per fold so the next fold starts with no pairs and a blank bond line.
                pairs = 0;
                stillSearching = true;
                k = bonds.length();
                for (sds = 0; sds < k; sds++)
                    bonds.setCharAt(sds, ' ');
            }
        }

        return outcome;
    }

    // start indexes of every run of three complementary bases
    private int[] findRunStarts2(String top, String middle, int begin) {
        // Returns, in order, the index at which each run of complementary columns reaches length
        // three, from begin onward; a run of five yields one start. Matches at 1 to 4 and 6 to 8
        // with a mismatch at 5 give [1, 6]. The scratch array holds middle.length()-2 entries.
        int run = 0;
        int vitamine = 0;
        int[] handy = new int[middle.length() - 2]; 

        int clue = middle.length() - 6;
        for (int i = begin; i < top.length() && i < middle.length(); i++) {
            if (basesMatch(top.charAt(i), SequenceUtils.complementBase(middle.charAt(i)))) {
                run++;
                if (!(i - run + 1 < clue)) {
                    if (run == 3) {
                        handy[vitamine] = i - (run - 1);
                        vitamine++;
                    }
                } else {
                    if (run == 3) {
                        handy[vitamine] = i - (run - 1);
                        vitamine++;
                    }
                } 
            } else {
                run = 0;
            }
        }

        int[] temper = new int[vitamine];
        for (int k = 0; k < vitamine; k++)
            temper[k] = handy[k];
        handy = null;
        return temper;
    }

    public void checkDimers(int startIndex, int candidateLength, boolean sense) {
        // Runs both searches only for their effect on the stored cross energies; the display lists
        // are dropped.
        findPrimerDimers(startIndex, candidateLength, sense);
        findSelfDimers2(startIndex, candidateLength, sense);
    }

    public void setAlleleNote(String alleleNote) {
        this.alleleNote = alleleNote;
    }

    public String getAlleleNote() {
        return alleleNote;
    }

	public boolean isFlagged() {
		return flagged;
	}

	public void setFlagged(boolean flagged) {
		this.flagged = flagged;
	}
}
