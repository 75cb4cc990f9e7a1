/*
 * Searches a DNA sequence for PCR primer pairs. Each sense and antisense candidate, identified by
 * a start position and an extra length beyond the minimum, gets a penalty built by summing
 * squared, normalized terms; combinePairs then ranks compatible pairs by both primer scores plus
 * pair-level terms. countCandidates drives a run: getSearchLimit cuts the analysed window for the
 * search location, prepare sizes the score matrices, initialize and checkAntisensePrimers score
 * every candidate, and isReady calls findPairs, which fills sorted buckets and combines them into
 * bestPairs. buildCandidates turns bestPairs into PrimerPair records. Reject counters, score
 * matrices and window fields are shared state written during scoring and read by the reporting
 * methods, and setSinglePrimerMode must run before countCandidates for its range to take effect.
 */
package com.braderen.common.primer.search;

import com.braderen.common.exon.data.Exon;
import com.braderen.common.exon.splice.ExonJunctions;
import com.braderen.common.exon.splice.PermissiveJunctions;
import com.braderen.common.general.GeneralBundle;
import com.braderen.common.general.data.SearchOptions;
import com.braderen.common.general.data.SequenceData;
import com.braderen.common.general.utility.GeneralUtility;
import com.braderen.common.oligo.analysis.PrimerScanner;
import com.braderen.common.oligo.constraint.DefaultEnergyModel;
import com.braderen.common.oligo.constraint.EnergyTable;
import com.braderen.common.oligo.constraint.OligoScorer;
import com.braderen.common.oligo.data.DimerResult;
import com.braderen.common.oligo.data.OligoCandidate;
import com.braderen.common.oligo.data.ReactionConditions;
import com.braderen.common.oligo.data.ScoredPosition;
import com.braderen.common.primer.PrimerBundle;
import com.braderen.common.primer.data.PrimerPair;
import com.braderen.common.primer.data.PrimerParameters;
import com.braderen.common.primer.data.PrimerStats;
import com.braderen.common.snp.data.Snp;
import com.braderen.common.tempstruct.data.TemplateStruct;

import java.text.ParseException;
import java.util.ArrayList;
import java.util.List;
import java.util.StringTokenizer;

/**
 * Adds three things to the inherited scanner: range selection per search location, penalty scoring
 * of both primer strands, and pair ranking. Many of the index, matrix and counter fields used here
 * are inherited, and they are filled in the order countCandidates imposes.
 */
public class PrimerSearcher extends PrimerScanner {

	protected static final int UPDATE_STEP = 100;

	/**
	 * Returns the field itself, so changes a caller makes to the list are seen by this searcher.
	 */
	public List getPrimers2() {
		return primers;
	}
	
	public void setPrimers(List primers) {
		this.primers = primers;
	}
	
	// scores template secondary structure at primer positions
	protected EnergyTable templateScorer = new EnergyTable(
			new TemplateStruct(), 10);

	/**
	 * Incremented by computeDeltaG and estimateTm when the template window penalty reaches 1, and
	 * reported as "Sec Struct" by describeProblems.
	 */
	protected int scorerRejects; // count of positions rejected on template
									// scores on positions

	protected int dimerRejects = 0; // count of pairs rejected on the template
									// score of their region

	protected int snpRejects = 0; // count of pairs rejected based on location
									// in the SNP region

	protected String junctionSearchMode; // whether primer search was
											// constrained by a spliced exon
											// boundary search

	protected int[] exonMap; // exon index of each position, -1 where none
	
	/**
	 * Starts permissive. countCandidates or loadJunctionExons replace it, and combinePairs asks it
	 * whether each primer lies near a junction site.
	 */
	protected ExonJunctions exonSelection = new PermissiveJunctions();
	protected PrimerParameters primerParams; // primer parameters
	protected List primers = new ArrayList(); // primer candidates
	/**
	 * Integer mean of the ordered product length limits, for example (100 + 251) / 2 = 175.
	 */
	protected int midProductLen; // desired product length, defaulted to
									// average(inputMinLen,inputMaxLen)
	protected int minProductLen; // minimum product length
	protected int maxProductLen; // maximum product length
	/**
	 * combinePairs declares a loop variable with the same name, so that loop does not touch this
	 * field.
	 */
	protected int pairCounter = 1; // produce primer (and product) pair #
	protected boolean optimizeTm; // whether optimizing on Tm or on annealing
									// temperature
	protected float idealTa = 0; // ideal annealing temperature
	/**
	 * Overwritten by every candidate scored while optimizing annealing temperature, so it holds
	 * the value of the last candidate scored, not of a chosen pair.
	 */
	protected float lastTa = 0; // annealing temperature of current candidate
								// pair
	protected float maxScore; // maximum score used to scale pair ratings

	/**
	 * The capacity uses tempOffset as it stands when this initializer runs, which is after the
	 * superclass constructor and before initParameters. buildCandidates appends to this list on
	 * every call.
	 */
	protected List primerPairs = new ArrayList(tempOffset); // primer pair
															// candidates
	protected int dg3EndRejects = 0; // no. of primers rejected on 3' end
										// deltaG
	protected int tmMismatchRejects = 0; // count of primer pairs rejected by
											// tm mismatch parameter
	protected int crossDimerRejects = 0; // count of primer pairs rejected by
											// dimerDG
	protected int highTaRejects = 0; // count of primer pairs rejected by high
										// annealing temp
	protected int lowTaRejects = 0; // count of primer pairs rejected by low
									// annealing temp
	protected int prodLenRejects = 0; // count of primer pairs rejected by
										// product length parameter
	protected int ambiguousRejects = 0; // count of primer pairs rejected by
										// including ambiguous bases
										// within the product
	protected int junctionRejects = 0; // count of primer pairs rejected by
										// exon-exon Boundary
	protected int sameExonRejects = 0; // count of primer pairs with same tail
										// and head exons

	protected DimerResult[] bestPairs; // best primer pair candidates
	/**
	 * Sorted ascending by score and allocated in findPairs with one slot more than it uses; the
	 * extra last slot receives the entry pushed out by an insertion.
	 */
	protected ScoredPosition[] senseBuckets; // best sense primer candidates
	/**
	 * Same layout as senseBuckets, for antisense candidates scored by estimateTm.
	 */
	protected ScoredPosition[] antisenseBuckets; // best antisense primer
													// candidates

	protected boolean junctionSearch = false; // boolean indicating whether
												// junction search is true or
												// not
	protected boolean singlePrimerMode = false; // whether searching around a
												// single given primer

	protected String singlePrimer = "";
	/**
	 * Chooses which scorer restricts itself to the single primer: computeDeltaG when true,
	 * estimateTm when false.
	 */
	protected boolean senseSingle = true; // whether the single primer is
											// sense or antisense
	protected TemplateStruct templateStruct;
	/**
	 * Shift from analysed-window positions to template-structure positions. It is set only in
	 * single primer mode by setRangeFromTemplate and added to positions before template penalties
	 * are looked up.
	 */
	protected int rangeOffset = 0;
	/**
	 * Set by setRange to the length of the sense single primer; computeDeltaG compares len against
	 * this value minus minLength2.
	 */
	protected int singlePrimerStart;
	/**
	 * Set by setRange to the length of the antisense single primer; estimateTm derives both the
	 * position and the length it accepts from it.
	 */
	protected int singlePrimerLength;
	/**
	 * Constructor
	 * 
	 */
	public PrimerSearcher(String sequence, Snp snp, SequenceData sequenceData,
			PrimerParameters primerParams, ReactionConditions reactionParms,
			SearchOptions searchOptions, OligoScorer oligoScorer, TemplateStruct templateStruct) {

		// The superclass must set up the sequence and SNP data first, because initParameters reads
		// snp.
		super(sequence, snp, sequenceData, primerParams, reactionParms,
				searchOptions, oligoScorer);

		// Assigned before initParameters, which reads every limit from these parameters.
		this.primerParams = primerParams;
		initParameters();
		// Replaces the field-initializer scorer with one built on the given structure, using the
		// minimum primer length as window size.
		templateScorer = new EnergyTable(templateStruct,
				primerParams.getMinLength());
		this.templateStruct= templateStruct;
	}
	/**
	 * Constructor
	 * 
	 */
	public PrimerSearcher(String sequence, Snp snp, SequenceData sequenceData,
			PrimerParameters primerParams, ReactionConditions reactionParms,
			SearchOptions searchOptions, OligoScorer oligoScorer, TemplateStruct templateStruct, int historySize) {

		// Same as the first constructor, except that historySize is passed on to the superclass.
		super(sequence, snp, sequenceData, primerParams, reactionParms,
				searchOptions, oligoScorer, historySize);

		this.primerParams = primerParams;
		initParameters();
		templateScorer = new EnergyTable(templateStruct,
				primerParams.getMinLength());
		this.templateStruct= templateStruct;
	}

	/**
	 * Constructor - default energy model
	 * 
	 * @param sequence
	 * @param primerParams
	 * @param reactionParms
	 * @param searchOptions
	 */
	public PrimerSearcher(String sequence, Snp snp, SequenceData sequenceData,
			PrimerParameters primerParams, ReactionConditions reactionParms,
			SearchOptions searchOptions) {

		// Without a template structure, templateScorer keeps its field default (an empty
		// TemplateStruct with window 10) and templateStruct stays null. Single primer mode reads
		// templateStruct, so it needs one of the other constructors.
		super(sequence, snp, sequenceData, primerParams, reactionParms,
				searchOptions, new DefaultEnergyModel());

		this.primerParams = primerParams;
		initParameters();

	}

	/**
	 * Constructor
	 * 
	 * @param sequenceData
	 * @param primerParams
	 * @param reactionParms
	 * @param searchOptions
	 * @param name
	 * @param oligoScorer
	 * @param templateStruct
	 */

	public PrimerSearcher(SequenceData sequenceData,
			PrimerParameters primerParams, ReactionConditions reactionParms,
			SearchOptions searchOptions, String name, OligoScorer oligoScorer, TemplateStruct templateStruct) {

		// Builds from SequenceData and a name instead of a raw sequence and SNP. Here
		// templateScorer is replaced before initParameters runs; the other constructors do it
		// after.
		super(sequenceData, primerParams, reactionParms, searchOptions, name,
				oligoScorer);

		this.primerParams = primerParams;
		templateScorer = new EnergyTable(templateStruct,
				primerParams.getMinLength());

		initParameters();
		this.templateStruct= templateStruct;

	}
	/**
	 * Constructor
	 * 
	 * @param sequenceData
	 * @param primerParams
	 * @param reactionParms
	 * @param searchOptions
	 * @param oligoScorer
	 * @param templateStruct
	 * @param junctionSearch
	 */

	public PrimerSearcher(String sequence, Snp snp, 	SequenceData sequenceData,
			PrimerParameters primerParams, ReactionConditions reactionParms,
			SearchOptions searchOptions, OligoScorer oligoScorer, TemplateStruct templateStruct, String junctionSearch) {

		super(sequence, snp, sequenceData,primerParams, reactionParms, searchOptions, oligoScorer);

		this.primerParams = primerParams;
		// Stored before initParameters. countCandidates later loads junction exons only when this
		// equals "JUNCTION_PRIMER_SEARCH", and findPairs uses any non-null value to switch to the
		// junction search effort.
		junctionSearchMode = junctionSearch;
		initParameters();
		templateScorer = new EnergyTable(templateStruct,
				primerParams.getMinLength());
		this.templateStruct= templateStruct;

	}

	/**
	 * Initialize computation parameters
	 * 
	 */
	private void initParameters() {

		// Number of pairs kept in bestPairs. For example, an alternate count of 4 keeps 5 pairs,
		// and combinePairs allocates 6 slots.
		tempOffset = primerParams.getAlternateOligoCount() + 1;

		// Width of the end window used by the upstream, downstream and tail ranges; it is also the
		// divisor of mgFactor.
		unusedCounter = primerParams.getMaxBasesFromEnd();

		optimizeTm = primerParams.getOptimizeTm();

		idealTa = primerParams.getIdealTa();

		// Scales a Tm deviation so that one equal to the tolerance gives 0.999, still under 1
		// after squaring. With tolerance 5, a deviation of 5 gives about 0.998 and passes, while 6
		// gives 1.1988, about 1.437 squared, and is rejected.
		scoreLimitA = 0.999f / primerParams.getTmTolerance();

		// Same scaling for annealing temperature. computeDeltaG and estimateTm also halve the
		// deviation, so a single primer may be off by up to about twice the tolerance.
		scoreLimitB = 0.999f / primerParams.getTaTolrence();

		// Scales the internal cross-dimer energy from findBestPairing in combinePairs.
		tmFactor = 0.999f / primerParams.getCrossDimerInternalDG();

		// Scales the 3' end cross-dimer energy from findBestPairing in combinePairs.
		saltFactor = 0.999f / primerParams.getCrossDimer3EndDG();

		// One unit for each pair-level penalty that can reach 1 (Tm mismatch, product annealing
		// temperature, the two cross-dimer terms); combinePairs adds the primer limits later.
		maxScore = 4.0f;
		
		// The template range penalty is one more term, so the scale grows by one.
		if (primerParams.isAvoidTemplateStruct()) {
			maxScore += 1;
		}

		// Position penalty factor. A primer at distance d from its end of the sequence scores
		// (mgFactor * d)^2, so d = unusedCounter gives 0.998. Cases 2 and 5 below set it to zero.
		mgFactor = 0.999f / unusedCounter;

		minProductLen = primerParams.getMinProductLen();

		maxProductLen = primerParams.getMaxProductLen();

		// The limits are accepted in either order and swapped, so the rest of the code can rely on
		// minProductLen <= maxProductLen.
		if (minProductLen > maxProductLen) {

			int temp = minProductLen;

			minProductLen = maxProductLen;

			maxProductLen = temp;

		}

		// Integer division rounds down for odd sums.
		midProductLen = (minProductLen + maxProductLen) / 2;

		// Integer.MAX_VALUE means no SNP was given.
		snpPosition = snp.getSNPLocation();

		// Without a SNP, the configured search location chooses the range method; with a SNP, the
		// search is always centered around it (mode 2).
		if (snpPosition == Integer.MAX_VALUE) {

			minEndLength = primerParams.getSearchLocation();

			// Location 4 is handled the same as location 2.
			if (minEndLength == 4) {

				minEndLength = 2;

			}

		} else {

			// A SNP forces mode 2, and getSearchLimit then picks setRangeAroundSnp because
			// snpPosition is set.
			minEndLength = 2;
		}

		// score limits of sense and antisense primers per search location
		switch (minEndLength) {

		// Downstream mode: estimateTm adds a position penalty to antisense candidates, so their
		// limit tmHigh gets one extra unit.
		case 0:

			tmLow = 8.0f;

			tmHigh = 9.0f;

			break;

		// Upstream mode: computeDeltaG adds the position penalty to sense candidates, so tmLow is
		// the one raised.
		case 1:

			tmLow = 9.0f;

			tmHigh = 8.0f;

			break;

		// Head, SNP and template modes add no position penalty, so mgFactor is zeroed and both
		// limits stay at 8. Any value without a case leaves tmLow and tmHigh unchanged.
		case 2:
		case 5:

			tmLow = 8.0f;

			tmHigh = 8.0f;

			mgFactor = 0;

			break;

		// Tail mode penalizes position on both strands, so both limits are 9.
		case 6:

			tmLow = 9.0f;

			tmHigh = 9.0f;

			break;

		}

		// The template window penalty adds one term to each primer score, so both acceptance
		// limits grow by one.
		if (primerParams.isAvoidTemplateStruct()) {
			tmLow += 1;
			tmHigh += 1;
		}
	}

	/**
	 * Reset problem counters
	 */
	@Override
	protected void resetCounters() {

		// The superclass counters are cleared first; GC clamp, 3' end and SNP counts are specific
		// to this class.
		super.resetCounters();

		spareCount = 0;
		dg3EndRejects = 0;
		snpRejects = 0;

	}

	/**
	 * Carries out preparation before starting a candidate searching cycle
	 */
	@Override
	protected void prepare() {

		// Both factors depend only on parameters, but they are recomputed on every run so that
		// parameter changes take effect.
		inverseAmbigDG = 0.999f / primerParams.getSelfDimer3EndDG();

		inverseDimerDG = 0.999f / primerParams.getHairpin3EndDG();

		// The sense matrices have dimerCount rows and the antisense ones mismatchCount rows.
		// getSearchLimit sets both counts, so it must run before this.
		energyMatrixA = new float[dimerCount][lengthRange];

		energyMatrixC = new float[dimerCount][lengthRange];

		energyMatrixB = new float[mismatchCount][lengthRange];

		energyMatrixD = new float[mismatchCount][lengthRange];

		tmMatrix = new float[mismatchCount][lengthRange];

		// One row per sequence position, because both strands store their 3' end energy here by
		// start position.
		spareMatrix = new float[sequenceLength][lengthRange];

	}

	/**
	 * Initialize
	 * 
	 * @return true if sense primers were found otherwise false
	 */
	protected boolean initialize() {

		// The five-prime clamp computation runs before any sense candidate is scored.
		computeFivePrimeClamp();

		// computeDeltaG increments this once for each accepted sense candidate.
		candidateCount = 0; // no. of sense primers found so far

		int i = 0, len = 0;

		// Scores every sense start from leftMargin to extraLength at every extra length. Rejected
		// candidates keep the default score 99.9, which is above any acceptance limit.
		for (i = leftMargin; i <= extraLength; i++) {

			for (len = 0; len < lengthRange; len++) {

				energyMatrixC[i][len] = computeDeltaG(i, len);

			}
		}

		// if no sense primers return false to indicate problem
		if (candidateCount < 1) {

			// The message lists the reject counters gathered while scoring sense candidates.
			setAnnotation((formatSequence2(PrimerBundle.getValue("SENSE_PRIMERS"))));
			return false;
		}

		return true;

	}

	/**
	 * Check antisense primers
	 * 
	 * @return true if antisense primers were found otherwise false
	 */
	protected boolean checkAntisensePrimers() {

		// The three-prime clamp computation runs before the antisense candidates are scored.
		computeThreePrimeClamp();

		// estimateTm increments this once for each accepted antisense candidate.
		candidateIndex = 0; // no. of antisense primers found so far

		int i = 0, len = 0;

		// Antisense starts run from searchStart to extraOffset. estimateTm indexes its self-energy
		// tables by i - searchStart.
		for (i = searchStart; i <= extraOffset; i++) {

			for (len = 0; len < lengthRange; len++) {

				energyMatrixD[i][len] = estimateTm(i, len);

			}
		}

		// if no antisense primers found return false
		if (candidateIndex < 1) {

			setAnnotation((formatSequence2(PrimerBundle.getValue("ANTISENSE_PRIMERS"))));
			return false;
		}

		return true;
	}

	/**
	 * Main function for searching primer candidates
	 * 
	 * @return scan status
	 */
	@Override
	public int countCandidates() {

		int i = 0;

		// A quarter of the progress total is reported before scanning and the rest depends on the
		// multiplex setting below.
		int updateStep = runSettings.getProgressTotal() / 4;

		resultStore.updateCurrentValue(updateStep);

		// Sets the window and index ranges; the returned state is not used here, and its failure
		// paths only set an annotation.
		getSearchLimit();

		// Matrix allocation and scoring run only while state is 0.
		if (state == 0) {

			prepare();

			// The thermo model gets the window's absolute start and the length range, so
			// isExcluded can answer per (i, len).
			thermoModel.configure(sequenceLength, sequenceOffset + offsetBias,
					lengthRange, minLength2);

			// With no junction mode every position maps to exon -1 and the permissive selector
			// accepts any pair; any other non-null mode except the junction one leaves exonMap and
			// exonSelection as they were.
			if (junctionSearchMode == null) {

				exonMap = new int[sequenceLength];

				for (i = 0; i < sequenceLength; i++) {

					exonMap[i] = -1;

				}

				// Resets the selector as well, so a selector left from an earlier junction run is
				// not reused.
				exonSelection = new PermissiveJunctions();

			} else if (junctionSearchMode.equals("JUNCTION_PRIMER_SEARCH")) {

				// Runs after getSearchLimit, because exon marking is relative to sequenceOffset
				// and sized by sequenceLength.
				loadJunctionExons();

			}

			// These precomputations all run before any candidate is scored.
			encodeSequence();

			computeCumulativeEnergies();

			computeRuns();

			findAmbiguousPositions();

			computeSelfPairs();

			// Short-circuit evaluation: antisense candidates are scored only if sense candidates
			// were found, and pairing runs only if both were.
			if (initialize() && checkAntisensePrimers()) {

				isReady();

			}
		}
		
		// Multiplex runs report one more quarter of progress here; other runs report three
		// quarters.
		if(primerParams.isMultiplexing()){
			
			resultStore.updateCurrentValue(updateStep);
			
		}else{
			
			resultStore.updateCurrentValue(updateStep*3);
			
		}
		
		// Stage and state are published only while the store is still running.
		if (resultStore.isRunning()) {

			resultStore.setStage(1);

			resultStore.setState(state);
		}

		return state;

	}

	@Override
	protected int getSearchLimit() {

		// Reset before choosing a range; every range method below leaves it at 0.
		leftMargin = 0;

		// pick the search range for the search location
		switch (minEndLength) {
		// Mode 0 takes the downstream end of the sequence, mode 1 the upstream end, mode 5 the BP
		// range from the parameters, and mode 6 both ends (tail).
		case 0:
			setRangeDownstream();
			break;
		case 1:
			setRangeUpstream();
			break;
		case 2:
			// In mode 2, no SNP selects the head window; a SNP selects a window that puts the SNP
			// between the primers.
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
		case 6:
			setRangeTail();
			break;
		}

		// Keeps the last start index at least the first, so the loops in initialize and
		// checkAntisensePrimers have a valid bound.
		extraLength = Math.max(leftMargin, extraLength);

		extraOffset = Math.max(searchStart, extraOffset);

		// With a SNP, both minimum-length primers must fit on their own side of it within the
		// window.
		if (snpPosition != Integer.MAX_VALUE) {

			// For example, with snpPosition 30, sequenceOffset 0 and minLength2 18, 18 > 28 is
			// false and the sense side fits.
			if (minLength2 > (snpPosition - sequenceOffset - 2)) {

				setAnnotation((PrimerBundle.getValue("MIN_SENSE_PRIMER_EXCEEDS_SNP")));
				return state;

			}

			// With the same numbers and a window of 45 bases, 30 + 18 + 1 = 49 > 45, so the
			// antisense side does not fit and the run stops.
			if ((snpPosition - sequenceOffset + minLength2 + 1) > sequenceLength) {

				setAnnotation((PrimerBundle.getValue("MIN_ANTISENSE_PRIMER_EXCEEDS_SNP")));
				return state;

			}

		}

		// The window must hold two minimum primers side by side.
		if (sequenceLength < 2 * minLength2) {

			setAnnotation((PrimerBundle.getValue("SEQ_LEN_SMALL1") + sequenceLength + PrimerBundle
					.getValue("SEQ_LEN_SMALL2")));

			return state;

		} else if (sequenceLength < minProductLen) {

			// Location 5 reports a message about the chosen BP range rather than the whole
			// sequence.
			if (primerParams.getSearchLocation() == 5) {
				setAnnotation(PrimerBundle.getValue("MIN_PDT_LEN_RANGE"));

			} else {
				setAnnotation(PrimerBundle.getValue("MIN_PDT_LEN"));

			}
			return state;
		}

		// Number of sense start positions.
		hairpinCount = extraLength - leftMargin + 1;

		if (hairpinCount < 1) {

			setAnnotation(PrimerBundle.getValue("FAILED_LEN_CRITERIA_SENSE"));
			return state;
		}

		// Number of antisense start positions.
		runCount = extraOffset - searchStart + 1;

		if (runCount < 1) {

			setAnnotation(PrimerBundle.getValue("FAILED_LEN_CRITERIA_ANTI"));
			return state;
		}

		// Row counts for the matrices that prepare allocates, so that index extraLength (sense)
		// and extraOffset (antisense) are valid.
		dimerCount = extraLength + 1;

		mismatchCount = extraOffset + 1;

		return state;
	}

	// Sets the base pair range from the position of the single primer
	protected void setRange(String sequenceString, boolean senseSingle) {
		// Writes the BP start and end range into primerParams for setRangeFromTemplate to read
		// back.
		int indexPosition = 0;
		String reverseComplementString = new String();
		int sCol = 0;
		int eCol = 0;

		// A sense primer opens the range at its own position; an antisense primer closes it at its
		// end.
		if (senseSingle) {
			// Converts to a 1-based position. If the primer is not found, indexOf gives -1 and the
			// position becomes 0.
			indexPosition = sequence.indexOf(sequenceString) + 1;
			// Holds the sense primer length despite the name; computeDeltaG expects the sense
			// primer at window start 0 with this length.
			singlePrimerStart = sequenceString.length();
			sCol = indexPosition;
			primerParams.setBPStartRange(sCol);
			// The range extends by at most the maximum product length. For example, a primer at
			// 101 with maximum product 300 in a 350-base sequence gives 101..350.
			eCol = Math.min(sequence.length(), sCol
					+ primerParams.getMaxProductLen());
			primerParams.setBPEndRange(eCol);
		} else {
			// The antisense primer is given as written, so its reverse complement is what appears
			// in the stored strand.
			reverseComplementString = GeneralUtility
					.reverseComplement(sequenceString);
			// 0-based start of the complement in the sequence.
			indexPosition = sequence.indexOf(reverseComplementString);
			singlePrimerLength = reverseComplementString.length();
			// 0-based start plus length is the 1-based inclusive end. For example, start 100 and
			// length 20 give end 120.
			eCol = indexPosition + reverseComplementString.length();
			// Range start is one maximum product before the end, but not below 1. With end 120 and
			// maximum 300 it is clamped to 1.
			sCol = Math.max(1, eCol - primerParams.getMaxProductLen() + 1);
			primerParams.setBPStartRange(sCol);
			primerParams.setBPEndRange(eCol);
		}
		// Restores the configured search location, which getSearchLimit switches on.
		minEndLength = primerParams.getSearchLocation();
	}

	protected void setRangeTail() {

		// Tail mode analyses the whole sequence.
		sequenceText = sequence;

		if (sourceSequence != null) {

			complementSequence = sourceSequence;

		}

		// Positions in this mode are absolute because there is no offset.
		sequenceOffset = 0;

		sequenceLength = sequenceText.length();

		// Sense starts are limited to the first unusedCounter positions and leave room for one
		// maximum-length primer plus a base. For example, length 500, unusedCounter 50 and
		// maxLength 25 give min(50, 474) = 50.
		extraLength = Math.min(unusedCounter, sequenceLength
				- (1 + maxLength));

		extraLength = Math.max(0, extraLength);

		// Antisense starts lie in the last unusedCounter + maxLength bases: 500 - 76 = 424 in the
		// same example.
		searchStart = Math.max(0, sequenceLength
				- (1 + unusedCounter + maxLength));
		// Last start at which a minimum primer still fits, leaving one base: 500 - 19 = 481 with
		// minLength2 18.
		extraOffset = Math.max(0, sequenceLength - (1 + minLength2));

		// Tail mode replaces the configured product limits. Any product between two maximum
		// primers and the whole sequence is accepted.
		minProductLen = 2 * maxLength;
		maxProductLen = sequenceLength;
	}

	protected void setRangeHead() {

		// The maximum window length comes from the bundle as a decimal integer; a value that does
		// not parse throws NumberFormatException.
		int allowedLength = Integer.parseInt(GeneralBundle
				.getValue("MAX_LENGTH_RANGE"));

		// Longer sequences are cut to their first allowedLength bases, and the complement strand
		// is cut the same way when present.
		if (sequence.length() > allowedLength) {

			sequenceText = sequence.substring(0, allowedLength);

			if (sourceSequence != null) {

				complementSequence = sourceSequence.substring(0,
						allowedLength);
			}

		} else {

			sequenceText = sequence;

			if (sourceSequence != null) {

				complementSequence = sourceSequence;
			}

		}

		sequenceOffset = 0;

		sequenceLength = sequenceText.length();

		// A sense start must leave room for a minimum product plus one base.
		extraLength = Math.max(0, sequenceLength - (1 + minProductLen));
		// Antisense starts begin where a product of minimum length could end with a maximum
		// primer, and not before minLength2.
		searchStart = Math.max(minLength2, minProductLen - maxLength);
		// Unlike the tail range, this bound does not subtract one more base.
		extraOffset = Math.max(0, sequenceLength - (minLength2));
	}

	protected void setRangeAroundSnp() {

		// i is a 1-based window start chosen so that the longest product can still reach across
		// the SNP with a maximum sense primer.
		int i = 0;

		// For example, snpPosition 500, maxProductLen 300, maxLength 25 and minLength2 18 give i =
		// 500 - 299 - 24 + 19 = 196.
		i = Math.max((snpPosition - (maxProductLen - 1)
				- (maxLength - 1) + (minLength2 + 1)), 1);

		// The window end is clipped to the sequence. In a 1000-base sequence the end is min(780,
		// 1000) = 780, so sequenceLength = 585.
		sequenceLength = Math.min((snpPosition + (maxProductLen - 1) - (minLength2 + 1)),
				sequence.length())
				- i + 1;

		// A window shorter than the sequence is cut out, and offsets become relative to its start.
		if (sequenceLength < sequence.length()) {

			// substring takes 0-based indices, hence i - 1. In the example this gives bases 195 to
			// 779 and offset 195.
			sequenceText = sequence.substring(i - 1, i - 1 + sequenceLength);
			sequenceOffset = i - 1;

		} else {

			sequenceText = sequence;

			sequenceLength = sequence.length();

			sequenceOffset = 0;
		}

		leftMargin = 0;

		// Last sense start whose minimum primer ends before the SNP: 500 - 1 - 195 - 18 - 1 = 285
		// in the example.
		extraLength = snpPosition - 1 - sequenceOffset - minLength2
				- 1;
		// Antisense starts begin just past the SNP: 500 - 195 + 1 = 306 in the example.
		searchStart = snpPosition - sequenceOffset
				+ 1;
		// Last antisense start that fits a minimum primer: 585 - 17 - 1 = 567 in the example.
		extraOffset = sequenceLength - (minLength2 - 1)
				- 1;

	}

	protected void setRangeUpstream() {

		// Same bundle limit as setRangeHead; parse failures propagate.
		int allowedLength = Integer.parseInt(GeneralBundle
				.getValue("MAX_LENGTH_RANGE"));

		// The cap changes the field itself, so it also applies to later runs on this instance.
		if (unusedCounter > allowedLength) {
			unusedCounter = allowedLength;
		}

		sequenceOffset = 0;

		// Window long enough for the start window, a maximum product and a minimum primer.
		sequenceLength = unusedCounter + maxProductLen + minLength2;

		if (sequenceLength < sequence.length()) {

			// Takes sequenceLength + 1 bases; sequenceLength is recomputed from the text
			// afterwards.
			sequenceText = sequence.substring(0, sequenceLength
					+ 1);

			if (sourceSequence != null) {

				complementSequence = sourceSequence.substring(0,
						sequenceLength
								+ 1);
			}
		} else {

			sequenceText = sequence;

			if (sourceSequence != null) {

				complementSequence = sourceSequence;
			}
		}

		sequenceLength = sequenceText.length();

		// Sense starts are limited to the first unusedCounter positions and must leave room for a
		// minimum product.
		extraLength = Math.max(
				0,
				Math.min(unusedCounter - 1, sequenceLength
						- (1 + minProductLen)));
		// Antisense starts begin where a minimum product could end with a maximum primer. The next
		// line keeps one maximum primer plus a base before the window end.
		searchStart = Math.max(0, minProductLen - maxLength);
		searchStart = Math.min(searchStart, sequenceLength
				- (1 + maxLength));
		// Last antisense start is bounded by the start window plus a maximum product, and by the
		// window end.
		extraOffset = unusedCounter + maxProductLen - (1 + minLength2);
		extraOffset = Math.min(extraOffset, sequenceLength
				- (1 + minLength2));
	}

	protected void setRangeDownstream() {

		// Same bundle limit and cap as setRangeUpstream; the cap also persists in the field.
		int allowedLength = Integer.parseInt(GeneralBundle
				.getValue("MAX_LENGTH_RANGE"));

		if (unusedCounter > allowedLength) {
			unusedCounter = allowedLength;
		}

		// Keeps the last minLength2 + unusedCounter + maxProductLen bases. For example, a
		// 1000-base sequence with 18, 50 and 300 gives offset 632 and a 368-base window.
		sequenceOffset = sequence.length()
				- (minLength2 + unusedCounter + maxProductLen);

		// A negative offset means the sequence is shorter than that span, so the whole sequence is
		// used from offset 0.
		if (sequenceOffset >= 0) {

			sequenceText = sequence.substring(sequenceOffset);

			if (sourceSequence != null) {

				complementSequence = sourceSequence.substring(sequenceOffset);
			}
		} else {

			sequenceText = sequence;
			sequenceOffset = 0;
			if (sourceSequence != null) {

				complementSequence = sourceSequence;
			}
		}

		sequenceLength = sequenceText.length();

		// With a minimum product of 100 the last sense start is 368 - 101 = 267 in the example.
		extraLength = Math.max(0, sequenceLength - (1 + minProductLen));
		// Antisense starts lie in the last unusedCounter + maxLength bases: 368 - 76 = 292 with
		// maxLength 25.
		searchStart = Math.max(0, sequenceLength
				- (1 + unusedCounter + maxLength));
		// Last antisense start for a minimum primer: 368 - 19 = 349.
		extraOffset = Math.max(0, sequenceLength - (1 + minLength2));
	}

	protected void setRangeFromTemplate() {

		// The BP range is 1-based and inclusive; setRange or the caller provides it.
		int startRange = primerParams.getBPStartRange();
		int endRange = primerParams.getBPEndRange();
		// Only single primer mode needs template coordinates, which are measured from
		// templateStruct.getRangeFrom().
		if (singlePrimerMode) {

			// For example, startRange 150 with a template range starting at 100 gives offset 50,
			// so window position 0 reads template position 50.
			rangeOffset = startRange - templateStruct.getRangeFrom();

		}
		// An empty or reversed range sets nothing, leaving the window fields and minEndLength as
		// they were.
		if (startRange < endRange) {

			// startRange - 1 converts to 0-based, and endRange is inclusive because substring's
			// end is exclusive.
			sequenceText = sequence.substring(startRange - 1, endRange);

			if (sourceSequence != null) {

				complementSequence = sourceSequence.substring(startRange - 1,
						endRange);
			}

			sequenceOffset = startRange - 1;

			sequenceLength = sequenceText.length();
			// Same bounds as setRangeHead, applied to the selected range.
			extraLength = Math.max(0, sequenceLength - (1 + minProductLen));
			searchStart = Math.max(minLength2, minProductLen - maxLength);
			extraOffset = Math.max(0, sequenceLength - minLength2);

			// Scoring then treats this range like mode 2. With no SNP, the SNP test in
			// computeDeltaG does not reject anything.
			minEndLength = 2;

		}
	}

	/**
	 * Compute score of given sense primer candidate
	 * 
	 * @param i
	 *            offset position
	 * @param len
	 *            excess length
	 * @return score
	 */
	@Override
	protected float computeDeltaG(int i, int len) {

		// Sums squared, normalized penalties, each of which must stay below 1 in turn. The first
		// term at 1 or more stops the checks, counts the reason, and leaves the result at 99.9.
		// Accepted candidates get the sum of all terms, so lower is better.
		int primerLength = 0;
		float result, productTm = 0, score, dg3Score, e2, e4, runScore, e7, e8, e9, templateScore = 0;

		// Default score for any rejected or skipped candidate; it is above every acceptance limit
		// used in fillSenseBuckets.
		result = 99.9f;

		// In single sense mode, setRange placed the primer at window start 0. Only that start with
		// the primer's own length is scored, and everything else returns 99.9 at once.
		if (singlePrimerMode && senseSingle) {
			if (i != 0 || len != singlePrimerStart - minLength2) {

				return result;

			}
			// Counters are cleared so that describeProblems reports only the single primer's
			// rejections.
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

		}
		// Any exception during scoring is printed and the candidate gets 100, which is treated
		// like a rejection.
		try {

			// Candidates running past the window end are skipped without being counted.
			if (i + minLength2 + len <= sequenceLength) {

				// The product Tm is needed only when the annealing temperature is optimized
				// instead of the primer Tm.
				if (!optimizeTm) {

					// Tail mode uses everything from the primer start to the window end as the
					// product; other modes use a minimum-length product starting at the primer.
					if (minEndLength == 6) {
						productTm = computeBasicTm(i, sequenceLength - 1);

					} else {

						int endPosition = Math.min(minProductLen,
								sequenceLength - 1);

						productTm = basicMeltingTemp(sequenceText.substring(i,
								i + endPosition));

					}

				}

				// Positions excluded by the thermo model are counted by the model itself, and
				// describeProblems reports that count.
				if (!thermoModel.isExcluded(i, len)) {

					// At ambiguous base position
					if (ambiguousMask[i][len]) {

						// Primers covering an ambiguous base are rejected before any scoring.
						ambiguousBaseCount++;

						// Using Ambiguous Character
					} else {

						primerLength = minLength2 + len;

						// Except in upstream and tail modes, taLow is a hard 0/1 test. It is 1
						// when the primer end passes two bases before the SNP, and with no SNP the
						// MAX_VALUE position keeps it 0.
						if (minEndLength != 6 && minEndLength != 1) {

							taLow = i + primerLength > snpPosition
									- sequenceOffset - 2 ? 1.0f : 0.0f;

						} else {

							// Quadratic position penalty. For example, with unusedCounter 50, a
							// start at 25 gives (0.999 / 50 * 25)^2, about 0.25.
							taLow = mgFactor * i;

							taLow *= taLow;

						}

						// A taLow of 1 rejects the candidate as a position problem.
						if (taLow < 1.0f) {

							// Runs within the configured maximum are reduced by one before
							// scaling, so a run at the maximum scores as one base shorter; longer
							// runs keep their full length.
							int bRS = bestRunScores[i][len];

							if (bRS > 0
									&& bRS <= primerParams.getMaxRunLen()) {

								bRS--;

							}

							runScore = inverseMaxRunLen * bRS;

							runScore *= runScore;

							if (runScore < 1.0f) {

								// A positive minimum GC clamp makes a weak 5' clamp penalized;
								// zero disables that term.
								float minGcClamp = primerParams.getMinGCClamp();

								// find 5' clamp score
								if (minGcClamp > 0) {

									// A GC run longer than 3 bases ending before the primer end
									// forces a score of 1.1, which rejects the candidate in either
									// branch.
									if (longestGcRunBefore(i + primerLength - 1) > 3) {

										score = 1.1f;

									} else {

										// Fraction of the clamp shortfall. For example, minimum 2
										// and a clamp of 1 give 0.5, squared 0.25; a clamp at or
										// above the minimum gives 0.
										score = ((minGcClamp - gcClampFivePrime[i
												+ primerLength - 1])
												/ minGcClamp);

										score = score < 0 ? 0 : score * score;// for
																				// quadratic
																				// rejection
									}

								} else {

									if (longestGcRunBefore(i + primerLength - 1) > 3) {

										score = 1.1f;

									} else {

										score = 0;
									}

								}

								// Hairpin and dimer energies are checked only after the cheaper
								// run and clamp tests pass.
								if (score < 1.0f) {

									// otherwise check possible couplings with
									// secondary structure
									e7 = inverseHairpinDG * selfEnergyA[i][len];

									// e7 scales selfEnergyA and e8 scales selfEnergyC. fillRecord
									// reports these tables as hairpin and self-dimer energy.
									e7 *= e7;

									e8 = inverseDimerDG * selfEnergyC[i][len];
									e8 *= e8;

									// Both structure terms must be under 1 before the other two
									// self-energy tables are checked.
									if (e7 < 1.0f && e8 < 1.0f) {

										// check self-dimer
										e9 = inverseSelfDimerDG
												* selfEnergyE[i][len];

										e9 *= e9;

										// e9 and e4 scale selfEnergyE and selfEnergyG, which
										// fillRecord reports as DIntDG and stability.
										e4 = inverseAmbigDG
												* selfEnergyG[i][len];

										e4 *= e4;

										// Tm is computed only for candidates that passed every
										// structure check.
										if (e9 < 1.0f && e4 < 1.0f) {

											// Tm Constraint
											tmMatrix[i][len] = calculateTm(i, i
													+ primerLength - 1);

											// In Tm mode the annealing term is zero and the primer
											// Tm deviation from idealTm is scored instead.
											if (optimizeTm) {

												taHigh = 0;

												e2 = scoreLimitA
														* (tmMatrix[i][len] - idealTm);

												// These counters record how many candidates fell
												// outside the tolerance on each side, but the
												// squared value decides rejection below.
												if (e2 >= 1.0f) {

													highTmCount++;

												}

												if (e2 <= -1.0f) {

													lowTmCount++;

												}

												e2 *= e2;

											} else {

												e2 = 0;

												// Annealing temperature from the primer Tm and the
												// product Tm computed above.
												lastTa = computeClampScore(
														tmMatrix[i][len], productTm);

												// Halved deviation: with tolerance 5, an 8-degree
												// deviation gives 0.999 * 8 / 5 / 2 = 0.799, squared
												// 0.639, which passes.
												taHigh = scoreLimitB
														* (lastTa - idealTa) / 2.0f;

												if (taHigh >= 1.0f) {

													highTaCount++;

												}

												if (taHigh <= -1.0f) {

													lowTaCount++;

												}

												taHigh *= taHigh;

												// Stored so that fillSenseBuckets can subtract this
												// per-primer term again; combinePairs scores the
												// pair's annealing temperature instead.
												energyMatrixA[i][len] = taHigh;

											}

											// Duplex energy of the last five bases, the sense
											// primer's 3' end.
											spareMatrix[i][len] = this.computeDuplexEnergy(i + primerLength - 5,i + primerLength - 1);

											float end3Dg = primerParams.get3EndDGlimit();

											// An energy beyond the limit rejects the candidate.
											// Energies of -4 or higher score 0, and between the
											// two the penalty rises quadratically to 1 at the
											// limit.
											if (Math.abs(spareMatrix[i][len]) > end3Dg) {

												dg3Score = 1.0f;

											} else {

												// For example, limit 9 and energy -6 give 1 - ((6 -
												// 9) / 5)^2 = 0.64, and -4.5 gives 1 - 0.81 = 0.19.
												dg3Score = (4 + spareMatrix[i][len]) >= 0 ? 0.0f
														: 1.0f
																- (float)Math
																		.pow(
																				((Math
																						.abs(spareMatrix[i][len]) - primerParams
																						.get3EndDGlimit()) / (primerParams
																						.get3EndDGlimit() - 4.0f)),
																				2);

											}

											// A dg3Score of 1 or more counts as a 3' end
											// rejection.
											if (dg3Score < 1.0f) {

												// Tm is at acceptable level

												if (e2 < 1.0f && taHigh < 1.0f) {

													// In single primer mode, window positions are
													// shifted by rangeOffset into template coordinates.
													// The branches narrow the window (length 0, or start
													// 0) when it would run past the template range; if
													// none matches, templateScore stays 0.
													if (singlePrimerMode) {

														if ((rangeOffset + i) >= 0
																&& rangeOffset
																		+ i
																		+ len
																		+ minLength2 < templateStruct
																		.getRangeTo()
																		- templateStruct
																				.getRangeFrom()) {
															// The whole primer window falls inside the template
															// range.
															templateScore = templateScorer
																	.windowPenalty(i
																			+ rangeOffset,
																			len,
																			true);
														} else if ((rangeOffset + i) >= 0
																&& rangeOffset
																		+ i
																		+ minLength2 < templateStruct
																		.getRangeTo()
																		- templateStruct
																				.getRangeFrom()) {
															// Only the minimum-length part fits, so the extra
															// length is dropped.
															templateScore = templateScorer
																	.windowPenalty(i
																			+ rangeOffset,
																			0,
																			true);
														} else if ((rangeOffset + i
																+ minLength2 + len) >= 0
																&& rangeOffset
																		+ i
																		+ len
																		+ minLength2 < templateStruct
																		.getRangeTo()
																&& rangeOffset
																		+ i
																		+ len
																		+ minLength2
																		+ 1 < templateStruct
																		.getRangeTo()
																		- templateStruct
																				.getRangeFrom()) {
															// The shifted start is negative, so the window
															// starts at template position 0 with the primer's
															// extra length.
															templateScore = templateScorer
																	.windowPenalty(
																			0,
																			len,
																			true);
														} else if ((i + len + minLength2) <= (templateStruct
																.getRangeTo() - templateStruct
																.getRangeFrom())) {
															// Fallback that uses the unshifted position when it
															// fits in the template range.
															templateScore = templateScorer
																	.windowPenalty(i,
																			len,
																			true);
														}
													} else
														templateScore = templateScorer
																.windowPenalty(i, len, true);
													// A template penalty of 1 or more counts as a
													// secondary-structure rejection.
													if (templateScore < 1.0f) {
														// Final score of up to eleven terms. Each term was
														// required to be under 1 except runScore, which was
														// checked only against 1, so scores above the
														// acceptance limit are still possible.
														result = taLow + runScore
																+ score + e7
																+ e8 + e9 + e4
																+ e2 + taHigh
																+ dg3Score
																+ templateScore;

														candidateCount++;
													} else {

														scorerRejects++;

													}

												}

											} else {

												// rejected primer due to 3'
												// delta g

												dg3EndRejects++;

											}

										} else {

											// rejected primer due to
											// primer-dimer compatibility
											dimerProblemCount++;

										}

									} else {

										// rejected sense primer due to
										// secondary structure
										hairpinProblemCount++;

									}

								} else {

									// rejected primer due to GC clamp
									spareCount++;

								}

							} else {

								// rejected primer because max run len is
								// exceeded
								runsCount++;
							}

						} else {

							// rejected primer because the minimum end length
							// condition could not be satisfied
							positionCount++;
						}
					}
				}

			}

		} catch (Exception e) {
			e.printStackTrace();
			return 100.0f;
		}
		return result;
	}

	/**
	 * Compute score of given antisense primer candidate
	 * 
	 * @param i
	 *            offset position
	 * @param len
	 *            excess length
	 * @return score
	 */
	@Override
	protected float estimateTm(int i, int len) {

		// Mirror of computeDeltaG for the antisense strand. Here i is the start in the stored
		// strand, so the primer's 3' end lies at i and its self-energy tables are indexed from
		// searchStart.
		int primerLength;

		float tempScore;

		float dg3Score;

		float e1;

		float tempScore2;

		float e3;

		float e5;

		// Declared with 0 because they are assigned only on some paths.
		float e10 = 0;
		float templateScore = 0;
		float scorerScore;
		float productTm = 0;

		// Default rejected score, as in computeDeltaG.
		float result = 99.9f;

		// In single antisense mode, setRange ended the window at the primer end. The primer
		// therefore starts at maxProductLen - length unless the range start was clipped to 1, and
		// only that start and length are scored.
		if (singlePrimerMode && !senseSingle) {
			// For example, maxProductLen 300 and a 20-base primer accept only i = 280 with len =
			// 20 - minLength2.
			if (i != maxProductLen - singlePrimerLength
					|| len != singlePrimerLength - minLength2) {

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
		}

		// Product Tm is needed only when optimizing annealing temperature.
		if (!optimizeTm) {

			// Tail mode uses the span from the primer start to the window end.
			if (minEndLength == 6) {

				productTm = computeBasicTm(i, sequenceLength - 1);

			} else {

				// Otherwise the product is a minimum-length one ending at the primer end, with the
				// start clipped to 0.
				int start = Math.max(0, i + minLength2 + len - minProductLen);
				int end = Math.min(i + minLength2 + len, sequenceLength - 1);

				productTm = computeBasicTm(start, end);

				int primerLen = end - start;

			}

		}

		// Excluded positions are counted by the thermo model.
		if (!thermoModel.isExcluded(i, len)) {// update basic fields of matrix

			// rejected at ambiguous base position
			if (ambiguousMask[i][len]) {

				// Any ambiguous base in the primer rejects it.
				ambiguousBaseCount++;

				// no ambiguous character
			} else {

				primerLength = minLength2 + len;

				// keep clear of end
				if (i + primerLength <= sequenceLength) {

					// Only downstream and tail modes penalize antisense position. The penalty
					// grows with the distance from the primer end to the window end.
					if (minEndLength != 6 && minEndLength != 0) {

						taLow = 0;

					} else {

						// For example, with unusedCounter 50 and primer end 25 bases before the
						// window end, the penalty is (0.999 / 50 * 25)^2, about 0.25.
						taLow = mgFactor * (sequenceLength - (i + primerLength));

						taLow *= taLow;

					}

					if (taLow < 1.0f) {

						// Same run reduction as the sense side: runs within the maximum count as
						// one base shorter.
						int bRS = bestRunScores[i][len];

						if (bRS > 0
								&& bRS <= primerParams.getMaxRunLen()) {

							bRS--;

						}

						tempScore = inverseMaxRunLen * bRS;

						tempScore *= tempScore;

						if (tempScore < 1.0f) {

							float minGcClamp = primerParams.getMinGCClamp();

							// find 3' clamp score
							if (minGcClamp > 0) {

								// The 3' clamp of an antisense primer is checked at its start in
								// the stored strand, using gcClampThreePrime[i].
								if (longestGcRunAfter(i) > 3) {

									scorerScore = 1.1f;

								} else {

									// For example, minimum clamp 2 with a clamp of 1 gives 0.25;
									// at or above the minimum the term is 0.
									scorerScore = ((minGcClamp - gcClampThreePrime[i]) / minGcClamp);

									scorerScore = scorerScore < 0 ? 0 : scorerScore
											* scorerScore;

								}

							} else {

								if (longestGcRunAfter(i) > 3) {

									scorerScore = 1.1f;

								} else {

									scorerScore = 0;

								}

							}

							
							// A clamp score of 1 or more counts as a GC clamp rejection.
							if (scorerScore < 1.0f) {

								// otherwise check possible couplings with
								// secondary structure
								e10 = inverseHairpinDG
										* selfEnergyB[i - searchStart][len];

								// Antisense self-energy tables start at row 0 for searchStart,
								// hence the i - searchStart index.
								e10 *= e10;

								e5 = inverseDimerDG
										* selfEnergyD[i - searchStart][len];

								e5 *= e5;

								// Both structure terms must be under 1 before the dimer tables are
								// read.
								if (e10 < 1.0f && e5 < 1.0f) {

									// check self-dimer
									e3 = inverseSelfDimerDG
											* selfEnergyF[i - searchStart][len];

									e3 *= e3;

									e1 = inverseAmbigDG
											* selfEnergyH[i - searchStart][len];

									e1 *= e1;

									// Tm is computed only for candidates that passed every
									// structure check.
									if (e3 < 1.0f && e1 < 1.0f) {

										// tm constraint

										tmMatrix[i][len] = calculateTm(i, i
												+ primerLength - 1);

										// In Tm mode only the primer Tm deviation counts;
										// otherwise only the halved annealing deviation counts.
										if (optimizeTm) {

											taHigh = 0;

											tempScore2 = scoreLimitA
													* (tmMatrix[i][len] - idealTm);

											if (tempScore2 >= 1.0f) {

												highTmCount++;

											}

											if (tempScore2 <= -1.0f) {

												lowTmCount++;

											}

											tempScore2 *= tempScore2;

										} else {

											tempScore2 = 0;

											lastTa = computeClampScore(
													tmMatrix[i][len], productTm);

											taHigh = scoreLimitB
													* (lastTa - idealTa) / 2.0f;

											if (taHigh >= 1.0f) {

												highTaCount++;

											}

											if (taHigh <= -1.0f) {

												lowTaCount++;

											}

											taHigh *= taHigh;

											// Stored so that fillAntisenseBuckets can replace this
											// per-primer term by the pair term in combinePairs.
											energyMatrixB[i][len] = taHigh;
										}

										// First five bases in the stored strand, which are the
										// antisense primer's 3' end.
										spareMatrix[i][len] = this.computeDuplexEnergy(i, i + 5 - 1);

										float end3Dg = primerParams
												.get3EndDGlimit();

										// Same 3' end curve as the sense side: 0 at -4 or above, 1
										// at the limit or beyond.
										if (Math.abs(spareMatrix[i][len]) > end3Dg) {

											dg3Score = 1.0f;

										} else {

											dg3Score = (4 + spareMatrix[i][len]) >= 0 ? 0.0f
													: 1.0f
															- (float)Math
																	.pow(
																			((Math
																					.abs(spareMatrix[i][len]) - primerParams
																					.get3EndDGlimit()) / (primerParams
																					.get3EndDGlimit() - 4.0f)),
																			2);

										}

										// A dg3Score of 1 or more counts as a 3' end rejection.
										if (dg3Score < 1.0f) {

											// Tm is at acceptable level

											if (tempScore2 < 1.0f
													&& taHigh < 1.0f) {

												// Maps the window into template coordinates as in
												// computeDeltaG. One extra case shifts the window
												// left so a minimum-length window ends exactly at
												// the template range end.
												if (singlePrimerMode) {

													// Length of the template range in bases.
													int range = templateStruct
															.getRangeTo()
															- templateStruct
																	.getRangeFrom();
													if ((rangeOffset + i) >= 0
															&& rangeOffset + i
																	+ len
																	+ minLength2 <= range) {
														templateScore = templateScorer
																.windowPenalty(
																		i
																				+ rangeOffset,
																		len,
																		false);
													} else if ((rangeOffset + i) >= 0
															&& rangeOffset + i
																	+ minLength2 <= range) {
														// Only the minimum-length part fits, so the extra
														// length is dropped.
														templateScore = templateScorer
																.windowPenalty(
																		i
																				+ rangeOffset,
																		0,
																		false);
													} else if ((rangeOffset + i) >= 0
															&& rangeOffset + i <= range
															&& rangeOffset + i
																	+ minLength2 > range) {
														// Part of the primer lies past the range. For
														// example, range 200, shifted start 190 and
														// minLength2 18 give desiredLen 10 and newLen 8, so
														// the window starts at 182 and ends at 200.
														int desiredLen = range
																- (rangeOffset + i);
														int newLen = minLength2
																- desiredLen;
														templateScore = templateScorer
																.windowPenalty(
																		i
																				+ rangeOffset
																				- newLen,
																		0, false);
													} else if ((rangeOffset + i
															+ minLength2 + len) >= 0
															&& rangeOffset + i
																	+ len
																	+ minLength2
																	+ 1 < range) {
														// Negative shifted start: the window is anchored at
														// template position 0.
														templateScore = templateScorer
																.windowPenalty(
																		0,
																		len,
																		false);
													} else if ((i + len + minLength2) <= range) {
														// Fallback that uses the unshifted position if it
														// fits.
														templateScore = templateScorer
																.windowPenalty(i, len, false);
													}

												} else
													templateScore = templateScorer
															.windowPenalty(i, len, false);
												// A template penalty of 1 or more counts as a
												// secondary-structure rejection.
												if (templateScore < 1.0f) {

													// Sum of the antisense terms, in the same way as the
													// sense score.
													result = taLow
															+ tempScore
															+ e10
															+ e5
															+ e3
															+ e1
															+ tempScore2
															+ taHigh
															+ scorerScore
															+ dg3Score
															+ templateScore;

													candidateIndex++;

												} else {

													scorerRejects++;

												}

											}

										} else {

											// rejected primer due to 3' delta
											// g
											dg3EndRejects++;

										}

									} else {

										// rejected primer due to
										// primer-dimer compatibility
										dimerProblemCount++;

									}

								} else {

									// rejected antisense primer due to secondary
									// structure
									hairpinProblemCount++;

								}

							} else {

								// rejected antisense primer because of 3' GC clamp
								spareCount++;

							}

						} else {

							// rejected primer max run len is exceeded
							runsCount++;

						}

					} else {

						// rejected antisense primer because it is not the search
						// location
						positionCount++;

					}

				}
			}
		}

		return result;

	}

	/**
	 * Describe problems in human-readable form (insert default PCR parameters)
	 * 
	 * @return message describing the various problems found (most serious first)
	 */
	@Override
	protected String describeProblems() {

		// Starts from the superclass summary and appends the counts this class keeps.
		StringBuffer s = new StringBuffer(super.describeProblems());

		// Counts these rejections once and adds them to totalProblems, which formatSequence2 reads
		// after calling this method.
		int problems = spareCount + dg3EndRejects + thermoModel.getRejectCount() + scorerRejects;

		totalProblems += problems;

		if (problems > 0) {

			if (spareCount > 0) {
				s.append("  GC Clamp: ");

				s.append(integerFormat.format(spareCount));

			}

			if (dg3EndRejects > 0) {
				s.append("  3EndDG: ");

				s.append(integerFormat.format(dg3EndRejects));

			}

			if (thermoModel.getRejectCount() > 0) {
				// The thermo model formats its own exclusion summary.
				s.append(thermoModel.getRejectSummary());

			}

			if (scorerRejects > 0) {
				s.append(" Sec Struct: ");

				s.append(integerFormat.format(scorerRejects));

			}

		}
		return s.toString();

	}

	/**
	 * Provide human-readable explanation of how a sequence has been processed
	 * 
	 * @return status message or error description
	 */
	@Override
	protected String formatSequence2(String target) {

		// Called first, because it also adds to totalProblems.
		String problems = describeProblems();

		// The result reads " No <target> found:  ", followed by the reject total and details only
		// when totalProblems is positive.
		StringBuffer s = new StringBuffer(" No ");

		s.append(target);

		s.append(" found:  ");

		if (totalProblems > 0) {

			s.append(integerFormat.format(totalProblems));

			s.append(" rejected (");

			s.append(problems);

			s.append(" )");

		}
		return s.toString();

	}

	/**
	 * Build candidates from bestpairs
	 * 
	 * @return candidates list produced
	 */
	@Override
	public List buildCandidates() {

		// Pair numbers start at 1 and increase in bestPairs order, which is best rating first.
		int counter = 1;
		DimerResult primerPair;
		PrimerPair candidate;
		float a = 0;

		List selectedCandidatesAdvanced = new ArrayList();
		// Only the first baseOffset slots of bestPairs hold kept pairs.
		for (int pairIndex = 0; pairIndex < baseOffset; pairIndex++) {

			try {

				primerPair = bestPairs[pairIndex];

				candidate = new PrimerPair();

				candidate.setPairNumber(counter++);

				// startA and startB are start positions; endA and endB are extra lengths, which
				// fillRecord and fillRecordReverse expect as len.
				int senseStart = primerPair.startA;
				int senseEnd = primerPair.endA;
				int antisenseStart = primerPair.startB;
				int antisenseEnd = primerPair.endB;

				fillRecord(senseStart, senseEnd, candidate.getSensePrimer());
				fillRecordReverse(antisenseStart, antisenseEnd, candidate.getAntisensePrimer());

				candidate.setProductLength(primerPair.getSpan());

				candidate.setScore(primerPair.rating);

				// Turns the rating into a percentage. For example, rating 1.0 and maxScore 16 give
				// 100 * (1 - 0.25) = 75, and rating 0 gives 100.
				a = (float)(100 * (1 - Math.sqrt(primerPair.rating / maxScore)));

				// Formatting and parsing back rounds the value to the oneDecimalFormat precision.
				candidate.setProductTm(oneDecimalFormat.parse(
						oneDecimalFormat.format(a)).floatValue());

				// Label derived from the percentage stored just above.
				candidate.setProbeSeq(GeneralUtility.identityLabel(candidate.getProductTm()));
				
				candidate.setDimerDg(oneDecimalFormat.parse(
						oneDecimalFormat.format(primerPair.energy)).floatValue());

				// Tm of the whole product, from the sense start to the last base of the antisense
				// primer (start + minLength2 + extra length - 1).
				a = computeBasicTm(senseStart, antisenseStart + minLength2
						+ antisenseEnd - 1);

				candidate.setProductTa(oneDecimalFormat.parse(
						oneDecimalFormat.format(a)).floatValue());

				copyPairFields(candidate, primerPair);

				// The pair's cycles value is stored as the Tm difference field.
				candidate.setTmDiff((float) primerPair.cycles);

				// The field list collects pairs from every call, while the returned list holds
				// only this call's pairs.
				primerPairs.add(candidate);

				selectedCandidatesAdvanced.add(candidate);

			} catch (ParseException pe) {

				// A parse failure skips the rest of this pair. Its number has already been taken,
				// so numbering shows a gap.
				pe.printStackTrace();
			}

		}
		return selectedCandidatesAdvanced;

	}

	/**
	 * Copies the pair's remaining scores, rounded to one decimal by formatting and parsing back; a
	 * ParseException goes to buildCandidates.
	 */
	protected void copyPairFields(PrimerPair candidate, DimerResult primerPair)
			throws ParseException {

		candidate.setHairpinDg(oneDecimalFormat.parse(
				oneDecimalFormat.format(primerPair.maxScore)).floatValue());

		candidate.setCrossDimerDg(oneDecimalFormat.parse(
				oneDecimalFormat.format(primerPair.minScore)).floatValue());

		candidate.setAmbiguousBases(primerPair.offset);

		candidate.setCpgCount(primerPair.size);
	}

	/**
	 * Transfer sense primer candidate scores to a sense primer
	 * 
	 * @param i
	 *            sense primer start
	 * @param len
	 *            sense primer offset from starting position
	 * @param record
	 *            primer candidate object
	 */
	@Override
	protected void fillRecord(int i, int len, OligoCandidate record) {

		// The superclass fills the common fields first; this adds the scores kept in the sense
		// matrices.
		super.fillRecord(i, len, record);

		float tempScore = 0;

		PrimerStats stats;

		try {
			// The record must be a PrimerStats. A ClassCastException or parse failure is printed,
			// and the fields not yet set are left as they were.
			stats = (PrimerStats) record;
			// When not optimizing Tm, fillSenseBuckets has already subtracted the per-primer
			// annealing term from this value.
			stats.setDemerit(energyMatrixC[i][len]);
			// Rating against the current tmLow. For example, a score of 2.25 with tmLow 9 gives
			// 100 * (1 - 0.5) = 50.
			tempScore = (float)(100 * (1 - Math.sqrt(energyMatrixC[i][len]
					/ tmLow)));

			stats.setRating(oneDecimalFormat.parse(oneDecimalFormat.format(tempScore))
					.floatValue());
			stats.setDIntDG(oneDecimalFormat.parse(
					oneDecimalFormat.format(selfEnergyE[i][len])).floatValue());
			stats.setSpanLength(selfLengthE[i][len]);

			stats.setStability(oneDecimalFormat.parse(
					oneDecimalFormat.format(selfEnergyG[i][len])).floatValue());
			stats.setPairCount(selfLengthG[i][len]);

			stats.setHairpinEnergy(oneDecimalFormat.parse(
					oneDecimalFormat.format(selfEnergyA[i][len])).floatValue());
			stats.setGcCount(selfLengthA[i][len]);

			stats.setSelfDimerEnergy(oneDecimalFormat.parse(
					oneDecimalFormat.format(selfEnergyC[i][len])).floatValue());
			stats.setRunCount(selfLengthC[i][len]);

			// Clamp value at the primer's last base, the 3' end.
			stats.setGcClamp(gcClampFivePrime[i + minLength2 + len - 1]);

			stats.setEndDg3(oneDecimalFormat.parse(
					oneDecimalFormat.format(spareMatrix[i][len])).floatValue());
		} catch (Exception e) {
			e.printStackTrace();
		}

	}

	/**
	 * Transfer antisense primer candidate scores to an antisense primer
	 * 
	 * @param i
	 *            antisense primer start
	 * @param len
	 *            antisense primer offset from starting position
	 * @param record
	 *            primer candidate object
	 */
	@Override
	protected void fillRecordReverse(int i, int len, OligoCandidate record) {

		// Antisense counterpart of fillRecord, rating against tmHigh.
		super.fillRecordReverse(i, len, record);

		float tempScore = 0;

		PrimerStats stats;

		try {

			stats = (PrimerStats) record;

			stats.setDemerit(energyMatrixD[i][len]);

			tempScore = (float)(100 * (1 - Math.sqrt(energyMatrixD[i][len]
					/ tmHigh)));

			stats.setRating(oneDecimalFormat.parse(oneDecimalFormat.format(tempScore))
					.floatValue());
			// Antisense self-energy tables are indexed from searchStart.
			int start = i - searchStart;
			stats.setDIntDG(oneDecimalFormat.parse(
					oneDecimalFormat.format(selfEnergyF[start][len])).floatValue());
			stats.setSpanLength(selfLengthF[start][len]);

			stats.setStability(oneDecimalFormat.parse(
					oneDecimalFormat.format(selfEnergyH[start][len])).floatValue());
			stats.setPairCount(selfLengthH[start][len]);

			stats.setHairpinEnergy(oneDecimalFormat.parse(
					oneDecimalFormat.format(selfEnergyB[start][len])).floatValue());
			stats.setGcCount(selfLengthB[start][len]);

			stats.setSelfDimerEnergy(oneDecimalFormat.parse(
					oneDecimalFormat.format(selfEnergyD[start][len])).floatValue());
			stats.setRunCount(selfLengthD[start][len]);

			// The 3' clamp of an antisense primer is stored at its start position.
			stats.setGcClamp(gcClampThreePrime[i]);

			stats.setEndDg3(oneDecimalFormat.parse(
					oneDecimalFormat.format(spareMatrix[i][len])).floatValue());
		} catch (Exception e) {
			e.printStackTrace();
		}

	}

	/**
	 * Check if any primer pairs were found
	 * 
	 * @return true if primer pairs were found otherwise false
	 */
	@Override
	protected boolean isReady() {

		// The number of kept pairs, stored in baseOffset for buildCandidates.
		baseOffset = findPairs();

		if (baseOffset < 1) {

			StringBuffer s = new StringBuffer(" No primer pairs found:  ");

			// Total of the pair-level reject counters. The two double-typed counts are cast to int
			// before adding.
			int sumErrors = tmMismatchRejects + prodLenRejects + highTaRejects
					+ lowTaRejects + ambiguousRejects + crossDimerRejects
					+ ((int) (avoidedRegionCount)) + junctionRejects
					+ sameExonRejects + ((int) (snpRejects));

			if (sumErrors > 0) {

				s.append(integerFormat.format(sumErrors));
				s.append(" rejected (");

				if (prodLenRejects > 0) {
					s.append("  ProdLen: ");
					s.append(integerFormat.format(prodLenRejects));
				}

				if (tmMismatchRejects > 0) {
					s.append("  TmMismatch: ");
					s.append(integerFormat.format(tmMismatchRejects));
				}

				if (ambiguousRejects > 0) {
					s.append("  Ambiguous Bases: ");
					s.append(integerFormat.format(ambiguousRejects));
				}

				if (highTaRejects > 0) {
					s.append("  High TaOpt: ");
					s.append(integerFormat.format(highTaRejects));
				}

				if (lowTaRejects > 0) {
					s.append("  Low TaOpt: ");
					s.append(integerFormat.format(lowTaRejects));
				}

				if (crossDimerRejects > 0) {
					s.append("  Cross Dimer: ");
					s.append(integerFormat.format(crossDimerRejects));
				}

				if (junctionRejects > 0) {

					// The junction label depends on whether exon-intron or exon-exon junctions
					// were searched.
					if (primerParams.isExonIntronJunctionSearch()) {
						s.append("  Exon-Intron Junction: ");
					} else {
						s.append("  Exon-Exon Junction: ");
					}

					s.append(oneDecimalFormat.format(junctionRejects));

				}

				if (sameExonRejects > 0) {

					s.append("  Same Exon: ");
					s.append(oneDecimalFormat.format(sameExonRejects));
				}

				if (avoidedRegionCount > 0) {

					s.append("  Beacon Avoided Region: ");
					s.append(oneDecimalFormat.format(avoidedRegionCount));
				}

				if (snpRejects > 0) {

					s.append("  SNP Region: ");
					s.append(oneDecimalFormat.format(snpRejects));
				}

				s.append(" )");

			}

			// The message is set as annotation in place of any earlier one from this stage.
			setAnnotation(s.toString());

			return false;
		}
		return true;
	}

	/**
	 * Insert scored primer candidates into sorted collections for subsequent
	 * search for pairs
	 * 
	 * @return number of good sense primers found
	 */
	protected int fillSenseBuckets() {

		// Only slots 0 to maximum - 1 are ranked; the last slot receives whatever an insertion
		// pushes out.
		int maximum = senseBuckets.length - 1;
		// point1 carries the entry being pushed down, and point2 holds the next one while it is
		// overwritten.
		ScoredPosition point1 = new ScoredPosition();
		ScoredPosition point2 = new ScoredPosition();
		boolean chosen;
		int count = 0;

		// Visits sense candidates in the same order as initialize, so equal scores keep the
		// earlier candidate first.
		for (int index = leftMargin; index <= extraLength; index++) {

			for (int cycle = 0; cycle < lengthRange; cycle++) {

				// Read before the annealing term is subtracted below, so bucket ranking still
				// includes it.
				float energy = energyMatrixC[index][cycle];

				// Only scores under tmLow are accepted; rejected candidates hold 99.9 and are
				// skipped.
				if (energy < tmLow) {

					chosen = false;

					// Insertion sort by shifting. For example, buckets 1, 2, 3 with sentinel 99.9
					// and a new 1.5 give 1, 1.5, 2, 3.
					for (int target = 0; target < maximum; target++) {

						if (!chosen) {

							// Strict comparison, so a new score equal to a bucketed one goes after
							// it.
							if (energy < senseBuckets[target].score) {

								chosen = true;

								count++;

								point1.copyFrom(senseBuckets[target]);

								senseBuckets[target].setAll(index, cycle,
										energy);
							}
						}

						if (chosen) {

							point2.copyFrom(senseBuckets[target + 1]);

							senseBuckets[target + 1].copyFrom(point1);

							point1.copyFrom(point2);
						}

					}
				}

				// Counts insertions and caps the total at the number of ranked slots.
				count = Math.min(count, maximum);

				// Subtract A (if Necessary)
				if (!optimizeTm) {

					// When optimizing annealing temperature, the per-primer term leaves the stored
					// score; combinePairs adds a pair-level term instead.
					energyMatrixC[index][cycle] -= energyMatrixA[index][cycle];

				}

			}

		}

		return count;

	}

	/**
	 * Insert scored primer candidates into sorted collections for subsequent
	 * search for pairs
	 * 
	 * @return number of good antisense primers found
	 */
	protected int fillAntisenseBuckets() {

		// Antisense counterpart of fillSenseBuckets, accepting scores under tmHigh and subtracting
		// energyMatrixB.
		ScoredPosition position2 = new ScoredPosition();

		ScoredPosition position = new ScoredPosition();

		boolean isMatched;

		float energy;

		int count = 0;

		int target;

		int maximum = antisenseBuckets.length - 1;

		for (int index = searchStart; index <= extraOffset; index++) {

			for (int cycle = 0; cycle < lengthRange; cycle++) {

				energy = energyMatrixD[index][cycle];

				if (energy < tmHigh) {

					isMatched = false;

					for (target = 0; target < maximum; target++) {

						if (!isMatched) {

							if (energy < antisenseBuckets[target].score) {

								isMatched = true;

								count++;

								position.copyFrom(antisenseBuckets[target]);

								antisenseBuckets[target].setAll(index, cycle,
										energy);
							}
						}

						if (isMatched) {

							position2.copyFrom(antisenseBuckets[target + 1]);

							antisenseBuckets[target + 1].copyFrom(position);

							position.copyFrom(position2);
						}
					}
				}

				count = Math.min(count, maximum);

				// Subtract A (if Necessary)
				if (!optimizeTm) {

					energyMatrixD[index][cycle] -= energyMatrixB[index][cycle];
				}
			}

		}

		return count;
	}

	/**
	 * Main function for finding the best pairs - store up to required number of
	 * pairs in the bestPairs array
	 * 
	 * @return number of pairs found
	 */
	protected int findPairs() {

		int maximum;

		int i=0;

		// One more than the configured effort, so effort 0 still allows a factor of 1.
		int searchEffort = primerParams.getSearchEffort() + 1;

		// Junction searches use the configured junction effort when present, otherwise the fixed
		// default.
		String searchEffortStr = GeneralUtility
				.getConfigValue("JUNCTION_PRIMER_SEARCH_EFFORT");

		if (searchEffortStr != null && junctionSearchMode != null) {

			searchEffort = Integer.parseInt(searchEffortStr);

		} else if (junctionSearchMode != null) {

			searchEffort = PrimerParameters.JUNCTION_PRIMER_SEARCH_EFFORT_DEFAULT;
		}

		// Bucket size grows with the square root of candidates per length. For example, 900
		// candidates, lengthRange 10 and effort 6 give 6 * floor(sqrt(91)) = 54, capped by the 900
		// candidates.
		maximum = Math.min(candidateCount, searchEffort
				* (int)Math.sqrt(1 + (candidateCount / lengthRange)));

		// One slot more than the ranked count, for the entry pushed out by each insertion.
		senseBuckets = new ScoredPosition[maximum + 1];

		for (i = 0; i <= maximum; i++) {

			// 99.9 sentinels let any accepted score, which is under the limit, take an empty slot.
			senseBuckets[i] = new ScoredPosition(99.9f);

		}

		fillSenseBuckets();

		// Same sizing for the antisense buckets, using candidateIndex.
		maximum = Math.min(candidateIndex, searchEffort
				* (int)Math.sqrt(1 + (candidateIndex / lengthRange)));

		antisenseBuckets = new ScoredPosition[maximum + 1];

		for (i = 0; i <= maximum; i++) {

			antisenseBuckets[i] = new ScoredPosition(99.9f);

		}

		fillAntisenseBuckets();

		// Pairs can only be formed after both bucket arrays are filled.
		return combinePairs();

	}

	/**
	 * Combine sense and antisense search results to produce the desired number
	 * of good pairs (if found)
	 * 
	 * @return number of pairs produced
	 */
	protected int combinePairs() {

		// Tries every ranked sense bucket against every ranked antisense bucket. Penalty terms are
		// added one at a time, and the pair is dropped once it reaches the current cutoff.
		// Survivors are inserted into bestPairs by rating, with overlapping pairs kept apart.
		float i1;
		float e1;
		int index;
		int sCol;
		int sRow;
		int eCol;
		int amplen;
		boolean isMatched;
		int ambiguousCount = 0;
		float extra;
		float score;
		float totalEnergy;
		float annealTemp;
		int trigger;
		float dg;
		int productLen;
		float taScore;
		float doubleAmpScale2;
		float score3;
		float advanced = 0.0f;
		float templateScore = 0;

		// Passed to DimerResult before any pairs are built.
		DimerResult.setGlobalCount(minLength2);

		// One slot more than kept pairs, for the entry pushed out by insertion.
		bestPairs = new DimerResult[tempOffset + 1];

		for (int pairCounter = 0; pairCounter <= tempOffset; pairCounter++) {

			bestPairs[pairCounter] = new DimerResult(99.9f);

		}

		DimerResult temp1 = new DimerResult();

		DimerResult temp2 = new DimerResult();

		DimerResult tempPrimerPair = new DimerResult();

		float[] dimerScores = new float[2];

		// Deduct B
		if (!optimizeTm) {

			// The per-primer annealing terms were subtracted in the bucket fill, so each primer
			// limit drops by one and the pair annealing term adds one to maxScore.
			tmLow--;

			tmHigh--;

			maxScore++;

		}

		// maxScore then covers both primer limits as well. For example, limits 9 and 9 with
		// template avoidance and annealing optimization give 5 + 1 + 16 = 22.
		extra = tmLow + tmHigh;

		maxScore += extra;

		// Scales the Tm mismatch so that a difference equal to the maximum mismatch gives 0.999.
		doubleAmpScale2 = 0.999f / primerParams.getMaxTmMismatch();

		// Maximum number of ambiguous bases allowed inside the product.
		amplen = primerParams.getMaxAmpliconN();

		baseOffset = 0;

		int maximum = senseBuckets.length - 1;
		int maximum2 = antisenseBuckets.length - 1;

		// Trigger Value For Assessing whether Percentage Complete needs to be
		// updated
		trigger = progressOffset(maximum);

		// A new int array is all zeros, so without an exon map every position counts as exon 0 for
		// the junction checks.
		if (exonMap == null) {

			exonMap = new int[sequenceLength];

		}

		// cycle through sense primer candidates looking for stable dimer
		// formation each good-scoring pair is inserted into a list

		for (int target = 0; target < maximum && resultStore.isRunning(); target++) {

			// Update Percentage Complete

			if ((target + 1) % 100 == 0) {

				// Progress is reported once every 100 sense buckets. The reported value is 0 here
				// because progressOffset returns 0.
				resultStore.updateCurrentValue(trigger);

			}

			// Get Bucket Index
			index = senseBuckets[target].startIndex;
			// endIndex holds the extra length, so the primer spans minLength2 + endIndex bases.
			sCol = senseBuckets[target].endIndex;

			for (int target2 = 0; target2 < maximum2; target2++) {

				sRow = antisenseBuckets[target2].startIndex;
				eCol = antisenseBuckets[target2].endIndex;

				// The sense end must lie before the antisense start; overlapping primers count as
				// a product length rejection.
				if ((index + sCol + minLength2 + 1) > sRow) {

					prodLenRejects++;

				} else {

					// Get Cutoff Score
					score = Math.min(maxScore, bestPairs[tempOffset - 1].rating);

					// Check If SenseCriterion Is Satisfied

					totalEnergy = energyMatrixC[index][sCol]
							+ energyMatrixD[sRow][eCol];

					// For example, maximum mismatch 2 and a Tm difference of 1.5 give 0.749, about
					// 0.561 squared.
					i1 = doubleAmpScale2
							* (tmMatrix[index][sCol] - tmMatrix[sRow][eCol]);

					i1 *= i1;

					// The cutoff is the rating of the worst kept pair, capped at maxScore. Each
					// later term is compared against it so hopeless pairs stop early.
					dg = totalEnergy + i1;
					if (i1 > 1.0f) {
						// Tm mismatch outside tolerance
						tmMismatchRejects++;
					} else {
						if (dg < score) {
							
							// In single primer mode the product span is shifted into template
							// coordinates and clipped to the template range.
							if(singlePrimerMode){
								int startValue;
								if((rangeOffset + index)>=0)
									startValue = index+rangeOffset;
								else startValue =0;
								int endValue;
								if(sRow + minLength2+ eCol+ rangeOffset< (templateStruct.getRangeTo()-templateStruct.getRangeFrom()) )
									endValue = sRow + minLength2+ eCol+ rangeOffset;
								else endValue = templateStruct.getRangeTo()-templateStruct.getRangeFrom();
								templateScore = templateScorer.rangePenalty(startValue,endValue);
							}else
								templateScore = templateScorer.rangePenalty(index,
										sRow + minLength2 + eCol);
							
							dg = dg + templateScore;
							// A template range penalty of 1 or more rejects the pair.
							if(templateScore>=1){
								
								dimerRejects++;
							}else{
							if (dg < score) {

								// Product runs from the sense start to the last antisense base.
								// For example, index 10, sRow 200, eCol 2 and minLength2 18 give
								// 210.
								productLen = sRow + minLength2 + eCol - index;

								// The SNP penalty is 0 in this class, so this check does not
								// reject here.
								score3 = snpPositionPenalty(productLen);

								dg += score3;
								//Check If Available, Select Between SNP Constraint
								if (score3 > 1) {

									avoidedRegionCount++;

								} else if (dg < score) {

									// Check If Available, Select Within Desired
									// Length
									if (productLen < minProductLen
											|| productLen > maxProductLen) {

										// Product length outside the ordered limits.
										prodLenRejects++;

									} else {

										// Count Number of Ambiguous Bases
										ambiguousCount = this.countAmbiguousInRange((index + sCol), (sRow - 1));

										// Counts ambiguous bases from index + sCol up to sRow - 1.
										if (ambiguousCount <= 0) {

											advanced = 0f;

										} else if (ambiguousCount > amplen) {

											// More ambiguous bases than allowed gives a penalty
											// far above 1. This also covers amplen 0, so there is
											// no division by zero.
											advanced = 99.9f;

										} else {

											// For example, amplen 4 and two ambiguous bases give
											// 0.4995^2, about 0.25.
											score3 = 0.999f
													* ambiguousCount
													/ amplen;

											advanced = score3 * score3;

										}

										dg += advanced;

										if (advanced > 1.0f) {

											// Too many ambiguous bases
											ambiguousRejects++;

										} else if (dg < score) {

											// Annealing temperature of the pair
											extra = computeBasicTm(index,
													index + productLen - 1);
											// Annealing temperature from the lower of the two
											// primer Tms and the Tm of the whole product.
											annealTemp = computeClampScore(
													Math
															.min(
																	tmMatrix[index][sCol],
																	tmMatrix[sRow][eCol]),
													extra);

											// In Tm mode the Tm mismatch has already scored the
											// pair, so there is no annealing term.
											if (optimizeTm) {

												taScore = 0;

											} else {

												// Unlike the per-primer term this is not halved, so
												// the pair must stay within one tolerance of
												// idealTa.
												taScore = scoreLimitB
														* (annealTemp - idealTa);

												if (taScore >= 1.0f) {

													highTaRejects++;

												}

												if (taScore <= -1.0f) {

													lowTaRejects++;

												}

												// The counters above record out-of-tolerance cases;
												// the squared value decides rejection.
												taScore *= taScore;

											}

											dg += taScore;

											if ((taScore < 1) && dg < score) {

												// Check Available, Select
												// Within Primer DIMER
												// Constraint

												// Find Highest Dimerization
												// Between Sense And
												// Antisense Primers
												dimerScores = this
														.findBestPairing(
																index, sCol
																		+ minLength2,
																sRow, eCol
																		+ minLength2);

												// Achieve Score With Cross
												// Dimer

												i1 = tmFactor * dimerScores[0];

												// dimerScores[0] is scaled by the internal
												// cross-dimer limit and dimerScores[1] by the 3' end
												// limit.
												i1 *= i1;

												e1 = saltFactor
														* dimerScores[1];

												e1 *= e1;

												dg = dg + i1 + e1;

												// Either cross-dimer term above 1 rejects the pair.
												if (i1 > 1 || e1 > 1f) {

													crossDimerRejects++;

												} else if (dg < score) {

													// Check If Available,
													// Select Between Exon
													// Boundary

													if (!exonSelection
															.hasNearbySite(
																	sequenceOffset
																			+ index,
																	sCol
																			+ minLength2,
																	true,
																	exonMap[index])
															&& !exonSelection
																	.hasNearbySite(
																			sequenceOffset
																					+ sRow,
																			eCol
																					+ minLength2,
																			false,
																			exonMap[sRow])) {

														// The pair is dropped when neither primer has a
														// junction site nearby, according to exonSelection.
														junctionRejects++;

														continue;

													}

													// Pairs for which the selector reports a contained
													// region are also rejected.
													if (exonSelection
															.containsRegion(
																	sequenceOffset
																			+ index,
																	sCol
																			+ minLength2,
																	sequenceOffset
																			+ sRow,
																	eCol
																			+ minLength2)) {

														junctionRejects++;

														continue;

													}

													// Records both primers, the total rating, ambiguous
													// count, annealing temperature, the two dimer
													// energies and the best match from findBestPairing.
													temp1.setAll(index, sCol,
															sRow, eCol, dg,
															ambiguousCount,
															annealTemp,
															dimerScores[0],
															dimerScores[1],
															bestMatchLength,
															bestMatchOffset);

													// When only one pair is kept, a strictly better
													// rating simply replaces it and no overlap check is
													// made.
													if (tempOffset == 1) {

														if (temp1.rating < bestPairs[0].rating) {

															bestPairs[0]
																	.copyFrom(temp1);

															this.baseOffset = 1;

														}

													} else {

														isMatched = false;

														// The walk goes through the kept slots plus the
														// first empty one. Because baseOffset rises on
														// insertion, the shifting continues one slot further
														// each time.
														for (int pairIndex = 0; pairIndex < tempOffset
																&& pairIndex < baseOffset + 1; pairIndex++) {

															if (!isMatched) {

																// Strictly better pairs are inserted here, and the
																// previous occupant is carried in temp2.
																if (temp1.rating < bestPairs[pairIndex].rating) {

																	isMatched = true;

																	this.baseOffset++;

																	temp2
																			.copyFrom(bestPairs[pairIndex]);

																	bestPairs[pairIndex]
																			.copyFrom(temp1);

																} else {

																	// check for
																	// overlap
																	if (temp1
																			.overlaps(bestPairs[pairIndex]))

																		break;

																}

															}

															// After insertion the displaced pairs shift down one
															// slot. If a displaced pair overlaps the new one,
															// the shift stops and that pair is dropped, so a
															// better pair replaces its first overlapping rival
															// instead of keeping both.
															if (isMatched) {

																// For example, kept A, B, C with new X between A and
																// B give A, X, C when X overlaps B.
																if (temp1
																		.overlaps(temp2)) {

																	this.baseOffset--;

																	break;

																}

																tempPrimerPair
																		.copyFrom(bestPairs[pairIndex + 1]);

																bestPairs[pairIndex + 1]
																		.copyFrom(temp2);

																temp2
																		.copyFrom(tempPrimerPair);

															}

														}

													}

													// Insertions can push the count past the number of
													// kept slots, so it is capped here.
													if (this.baseOffset > tempOffset) {

														this.baseOffset = tempOffset;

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

			}

		}

		return baseOffset;

	}

	/**
	 * Returns no penalty, so SNP-region rejections do not occur in this class.
	 */
	protected float snpPositionPenalty(int productLen) {

		return 0.0f;
	}

	protected void noop() {

	}

	/**
	 * Sets single primer mode and, when enabled, the search range around the
	 * single primer
	 */
	public void setSinglePrimerMode(boolean isSinglePrimerMode) {
		// Must be called before countCandidates. When enabled, setRange writes the BP range into
		// primerParams, which changes the shared parameters.
		this.singlePrimerMode = isSinglePrimerMode;
		singlePrimer = primerParams.getSinglePrimer();
		senseSingle = primerParams.isSense();
		if (this.singlePrimerMode) {
			setRange(singlePrimer, senseSingle);
		}
	}
	/**
	 * @return whether single primer mode is set
	 */
	public boolean isSinglePrimerMode() {
		return singlePrimerMode;
	}
	/**
	 * Progress step used while combining pairs
	 * 
	 * @param maximum
	 * @return
	 */
	protected int progressOffset(int maximum) {

		// Step passed to updateCurrentValue during combinePairs; here it is 0.
		return 0;
	}

	/**
	 * @param junctionSearch the junctionSearch to set
	 */
	public void setJunctionSearch(boolean junctionSearch) {

		this.junctionSearch = junctionSearch;
	}

	/**
	 * Load Exon-Intron or Exon-Exon junctions
	 * 
	 */
	protected void loadJunctionExons() {

		// Builds exonSelection from the selected exon list and marks exonMap with the index of the
		// splice site each position precedes; positions after the last marked site stay -1.
		int sPos = 0;
		int exonIndex = 0;
		String exonString = null;
		StringTokenizer tokenizer;
		List exons = new ArrayList();
		Exon exonObj;
		Exon prevExon;
		
		String token = null;
		int[] spliceSites;
		// Sized by the current window, so getSearchLimit must have run first.
		exonMap = new int[sequenceLength];

		// Assign -1 to all locations indicating no junction in this offset
		for (exonIndex = 0; exonIndex < sequenceLength; exonIndex++) {

			exonMap[exonIndex] = -1;

		}

		try {

			// The return value is not used; only the call is needed.
			runSettings.getNextIndex();

			// Local counter of tokens within one entry. It hides the field of the same name, so
			// the kept-pair count is not changed here.
			int tempOffset = 0;

			List keyList = primerParams.getSelectedExonsList();

			// An empty selection accepts every pair through the permissive selector.
			if (keyList.size() == 0) {

				exonSelection = new PermissiveJunctions();

			} else {

				exonSelection = new ExonJunctions();

			}

			// One splice site per selected entry.
			spliceSites = new int[keyList.size()];


			for (int keyListIndex = 0; keyListIndex < keyList.size(); keyListIndex++) {

				exonString = (String) keyList.get(keyListIndex);

				// StringTokenizer treats each character of the delimiter string separately, so
				// brackets, spaces and the letters a, n and d all split tokens.
				tokenizer = new StringTokenizer(exonString, "[ ] and");

				tempOffset = 0;

				// Each token is read as a start before the first dot and an end after the last
				// dot.
				while (tokenizer.hasMoreTokens()) {

					// Get Token

					token = tokenizer.nextToken();

					// Assign Exon Start Position
					exonIndex = Integer.parseInt(token.substring(0, token
							.indexOf(".")));

					// Assign Exon End Position
					sPos = Integer.parseInt(token.substring(token
							.lastIndexOf(".") + 1));

					tempOffset++;

					// The exon list is shared across entries, so these checks also see exons added
					// for earlier entries.
					if (exons.size() > 1) {

						exonObj = (Exon) exons.get(tempOffset);

						prevExon = (Exon) exons.get(tempOffset - 1);

						if (exonObj.getStartPos() != prevExon.getStartPos()) {

							exons.add(new Exon(tempOffset, exonIndex, sPos,
									"exon"));
						}

					} else {

						exons.add(new Exon(tempOffset, exonIndex, sPos,
								"exon"));
					}

				}

				// The splice site is the number between the entry's first ".." and its first
				// space.
				spliceSites[keyListIndex] = Integer.parseInt(exonString
						.substring(exonString.indexOf("..") + 2, exonString
								.indexOf(" ")));

				// Regions are passed again after every entry, each time with the full list built
				// so far.
				exonSelection.setRegions(exons);

			}

		} catch (Exception ex) {

			// Any parse or index failure falls back to the permissive selector and leaves every
			// exonMap position at -1.
			ex.printStackTrace();

			exonSelection = new PermissiveJunctions();

			return;

		}

		exonSelection.setSitePositions(spliceSites);

		// With no sites there is nothing to mark and the map stays at -1.
		if (spliceSites.length == 0) {

			return;
		}

		int start = 0;

		int zExonPos = 0;

		for (exonIndex = 0; exonIndex < spliceSites.length; exonIndex++) {

			// Mark the positions up to this splice site with the exon index
			start = zExonPos;

			// Sites are absolute positions, so they are shifted into window coordinates.
			zExonPos = spliceSites[exonIndex] - sequenceOffset;

			// Boundary Check - if sequenceOffset is >0, the junction may lie
			// beyond the analysed region; stop marking in that case.
			if (zExonPos > exonMap.length) {

				// A site beyond the window ends the marking, so positions after the previous site
				// stay -1.
				break;

			}

			// Positions from the previous site up to this one get this index. For example, sites
			// 120 and 300 at offset 0 mark 0–119 as 0 and 120–299 as 1.
			for (sPos = start; sPos < zExonPos; sPos++) {

				exonMap[sPos] = exonIndex;

			}

		}

	}

}
