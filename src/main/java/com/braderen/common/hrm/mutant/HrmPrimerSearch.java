/*
 * Finds primer pairs for a template sequence. It cuts a search window from the sequence according
 * to the search mode or the SNP, then scores every sense and antisense start and length as a sum
 * of squared penalty terms, where any single term of 1 or more rejects the candidate. It keeps the
 * best few candidates of each strand and pairs them under product length, Tm, template-structure,
 * ambiguity, Ta and cross-dimer limits. countCandidates drives getSearchLimit, prepare, the two
 * check methods and isReady in that order, and buildCandidates then turns the kept pairs into
 * PrimerPair records. All methods share [start][size] score matrices, the window fields and the
 * reject counters that feed the annotations.
 */
package com.braderen.common.hrm.mutant;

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

public class HrmPrimerSearch extends PrimerScanner {

    /**
     * Number of sense candidates handled between progress updates in combinePairs.
     */
    protected static final int progressInterval = 100;
    /**
     * Every constructor that takes a TemplateStruct replaces this table; the constructor without
     * one keeps this field default.
     */
    protected EnergyTable energyTable = new EnergyTable(new TemplateStruct(),10);
    /**
     * Reject counters: each counts candidates or pairs dropped for one reason, and
     * describeProblems or isReady prints them when nothing survives.
     */
    protected int secStructRejects;
    protected int hybridRejects = 0;
    protected int snpRejects = 0;

    protected int maxProductLen;
    protected PrimerParameters primerParams;
    protected List primers = new ArrayList();
    protected int midProductLen;
    protected int minProductLen;
    protected int activeCount = 1;
    protected boolean optimizeTm;
    protected float idealTa = 0.0F;
    protected int ampliconTmRejects;
    /**
     * Holds the computeClampScore result for the candidate scored last, which is compared with
     * idealTa.
     */
    protected float lastHybridDg = 0.0F;
    /**
     * Upper bound on a pair's demerit in combinePairs: 4, plus 1 when template structure is
     * avoided, later raised by tmLow + tmHigh; buildCandidates also uses it to turn pair scores
     * into ratings.
     */
    protected float pairDgThreshold;
    protected List pairResults = new ArrayList(tempOffset); 
    protected int endDgRejects = 0;
    protected int tmMismatchRejects = 0;
    protected int crossDimerRejects = 0;
    protected int highTaRejects = 0;
    protected int lowTaRejects = 0;
    protected int prodLenRejects = 0;
    protected int ambiguousRejects = 0;
    protected int gcPercentRejects;
    /**
     * Sorted best pairs and best candidates per strand, filled by combinePairs and the collect
     * methods; each array has one slot more than it keeps, which carries the entry pushed out.
     */
    protected DimerResult[] pairCandidates;
    protected ScoredPosition[] forwardCandidates;
    protected ScoredPosition[] reverseCandidates;
    protected boolean rangeSet = false;

    /**
     * True when the search is anchored on one given primer; setRangeMode sets it together with
     * singlePrimer and sense.
     */
    protected boolean rangeMode = false;
    protected String singlePrimer = "";
    protected boolean sense = true;
    protected TemplateStruct template;
    /**
     * Shift from window positions to positions in the template's range, so lookups in energyTable
     * line up with the window.
     */
    protected int rangeOffset = 0;
    /**
     * Lengths of the given sense or antisense primer in range mode; the scoring methods use them
     * to pick the one size they evaluate.
     */
    protected int senseSeqLen;
    protected int antiSeqLen;

	public List getPrimers() {
		return primers;
	}
	public void setPrimers(List primers) {
		this.primers = primers;
	}

	/**
	 * initialize runs first because it reads primerParams; the energy table is then built from the
	 * template at the minimum primer length.
	 */
	public HrmPrimerSearch(String seq, Snp s, SequenceData rd, PrimerParameters params, ReactionConditions rxn,
			SearchOptions inputs, OligoScorer sr, TemplateStruct _template) { 
		super(seq, s, rd, params, rxn, inputs, sr);
		this.primerParams = params;
		initialize();
		energyTable = new EnergyTable(_template, params.getMinLength());
		template = _template;

	}
	/**
	 * Same as the first constructor, but passes flag through to PrimerScanner.
	 */
	public HrmPrimerSearch(String seq, Snp s, SequenceData rd, PrimerParameters params, ReactionConditions rxn,
			SearchOptions inputs, OligoScorer sr, TemplateStruct _template, int flag) { 
		super(seq, s, rd, params, rxn, inputs, sr,flag);
		this.primerParams = params;
		initialize();
		energyTable = new EnergyTable(_template, params.getMinLength());
		template = _template;

	}

	/**
	 * Uses DefaultEnergyModel as scorer and takes no template, so template stays null and
	 * energyTable keeps its field default.
	 */
	public HrmPrimerSearch(String seq, Snp s, SequenceData rd, PrimerParameters params, ReactionConditions rxn,
			SearchOptions inputs) {
		super(seq, s, rd, params, rxn, inputs, new DefaultEnergyModel());
		this.primerParams = params;

		initialize();
	}

	/**
	 * Builds a search for a single given primer; here the energy table is created before
	 * initialize, which does not read it.
	 */
	public HrmPrimerSearch(SequenceData rd, PrimerParameters params,	
			ReactionConditions rxn, SearchOptions inputs, String singlePrimer, OligoScorer sr,TemplateStruct _template ) {
		super(rd, params, rxn, inputs, singlePrimer, sr);
		this.primerParams = params;
		energyTable = new EnergyTable(_template, params.getMinLength());
		initialize();
		template = _template;
	}

	private void initialize() {  // Initialize the search, based on the SNP location.
		tempOffset = primerParams.getAlternateOligoCount() + 1; // The number of pairs or oligos to retain.
		unusedCounter = primerParams.getMaxBasesFromEnd();
		optimizeTm = primerParams.getOptimizeTm();
		idealTa = primerParams.getIdealTa();
		// Each limit is 0.999 divided by a tolerance, so a deviation equal to the tolerance scores
		// 0.999 and its square stays just below the reject level of 1: with a Tm tolerance of 5,
		// scoreLimitA is 0.1998, a 5 degree miss gives 0.998 and a 5.1 degree miss gives about
		// 1.04.
		scoreLimitA = 0.999f / primerParams.getTmTolerance();
		scoreLimitB = 0.999f / primerParams.getTaTolrence();
		// Despite their names, tmFactor and saltFactor scale the internal and 3' end cross-dimer
		// energies in combinePairs.
		tmFactor = 0.999f / primerParams.getCrossDimerInternalDG();
		saltFactor = 0.999f / primerParams.getCrossDimer3EndDG();
		pairDgThreshold = 4.0f;
		if (primerParams.isAvoidTemplateStruct()) {
			pairDgThreshold++;
		}
		// Scales the distance used in the position penalty, so a candidate up to unusedCounter
		// bases away stays below 1: with 50, start 49 gives 0.958 after squaring and start 51
		// about 1.04, which rejects it.
		mgFactor = 0.999f / unusedCounter;

		minProductLen = primerParams.getMinProductLen();
		maxProductLen = primerParams.getMaxProductLen();

		// A reversed product range is swapped rather than rejected, so 300 and 100 become 100 and
		// 300; midProductLen is then their integer mean, 200.
		if (minProductLen > maxProductLen) {
			int tmpLen = minProductLen;
			minProductLen = maxProductLen;
			maxProductLen = tmpLen;
		}
		midProductLen = ((minProductLen + maxProductLen) / 2);

		// Integer.MAX_VALUE marks a sequence without a SNP, and only then does the configured
		// search location pick the mode, with location 4 handled as mode 2; any SNP forces mode 2.
		snpPosition = snp.getSNPLocation();
		if (snpPosition == Integer.MAX_VALUE) {
			minEndLength = primerParams.getSearchLocation();
			if (minEndLength == 4) {
				minEndLength = 2;
			}
		} else {
			minEndLength = 2;
		}

		// tmLow and tmHigh are the sense and antisense score cut-offs used when collecting
		// candidates; modes 2 and 5 also zero mgFactor, which turns off the position penalty. A
		// mode outside these cases leaves both cut-offs at their earlier values.
		switch (minEndLength) {
		case 0: // from end
			tmLow = 8.0f;
			tmHigh = 9.0f;
			break;
		case 1:
			tmLow = 9.0f;
			tmHigh = 8.0f;
			break;
		case 2: // around snp
		case 5: // range
			tmLow = 8.0f;
			tmHigh = 8.0f;
			mgFactor = 0.0f;
			break;
		case 6:
			tmLow = 9.0f;
			tmHigh = 9.0f;
			break;
		}
		// Avoiding template structure raises each cut-off by one, as it raised pairDgThreshold
		// above.
		if (primerParams.isAvoidTemplateStruct()) {
			tmLow++;
			tmHigh++;
		}
	}

	/**
	 * Also clears the GC-clamp, 3' end and SNP reject counts before a new run.
	 */
	@Override
	protected void resetCounters() {
		super.resetCounters();
		spareCount = 0;
		endDgRejects = 0;
		snpRejects = 0;
	}

	/**
	 * Allocates the score matrices, so it must run after getSearchLimit has set dimerCount,
	 * mismatchCount, sequenceLength and lengthRange. Rows are plain window positions from 0 and
	 * columns are size indexes, the primer length minus minLength2. Both reciprocals use 0.999, so
	 * a value equal to its limit stays just under 1 after squaring.
	 */
	@Override
	protected void prepare() {
		inverseAmbigDG = 0.999f / primerParams.getSelfDimer3EndDG();
		inverseDimerDG = 0.999f / primerParams.getHairpin3EndDG();
		energyMatrixA = new float[mismatchCount][lengthRange];
		energyMatrixC = new float[dimerCount][lengthRange];
		energyMatrixB = new float[dimerCount][lengthRange]; 
		energyMatrixD = new float[mismatchCount][lengthRange];
		tmMatrix = new float[mismatchCount][lengthRange];
		spareMatrix = new float[sequenceLength][lengthRange];
	}

	/**
	 * Computes the 5' clamp data, then fills energyMatrixC for every sense start and size;
	 * computeDeltaG counts accepted candidates in candidateCount, and when none passes, the reject
	 * summary becomes the annotation and the method returns false.
	 */
	protected boolean checkSenseCandidates() {
		computeFivePrimeClamp();
		candidateCount = 0;
		int unusedCount = 0;
		int unusedCount2 = 0;

		// only candidates far enough from the SNP are scored
		for (int i = leftMargin; i <= extraLength; i++) {
			for (int j = 0; j < lengthRange; j++) {
				// The primer end must lie more than getMaxBasesFromSnp bases before the SNP: with
				// snpPosition 200, sequenceOffset 50, start 100, size 2 and minLength2 18 the gap
				// is 30, so a limit of 20 lets it be scored. Without a SNP, snpPosition is
				// Integer.MAX_VALUE and every candidate passes; skipped ones get the 99.9 reject
				// score.
				if (snpPosition - sequenceOffset - (i + j + minLength2) > primerParams.getMaxBasesFromSnp()) {
					energyMatrixC[i][j] = computeDeltaG(i, j);
				} else {
					energyMatrixC[i][j] = 99.9f;
				}
			}
		}

		if (candidateCount < 1) {
			setAnnotation(formatSequence2(PrimerBundle.getValue("SENSE_PRIMERS")));
			return false;
		}
		return true;
	}

	/**
	 * Antisense counterpart: computes the 3' clamp data and scores every start from searchStart to
	 * extraOffset into energyMatrixD, with no SNP distance test, counting accepted candidates in
	 * candidateIndex.
	 */
	protected boolean checkAntisenseCandidates() {
		computeThreePrimeClamp();
		candidateIndex = 0;
		for (int i = searchStart; i <= extraOffset; i++) {
			for (int j = 0; j < lengthRange; j++) {
				energyMatrixD[i][j] = estimateTm(i, j);
			}
		}

		if (candidateIndex < 1) {
			setAnnotation(formatSequence2(PrimerBundle.getValue("ANTISENSE_PRIMERS")));
			return false;
		}
		return true;
	}

	/**
	 * Reports a quarter of the progress total, sets the window through getSearchLimit and, when
	 * state is 0, precomputes masks, runs, self-structure energies and clamps before scoring both
	 * strands. Pairing through isReady runs only if both strands have candidates; its failure
	 * shows only as the annotation, and the returned value is state as it stands.
	 */
	@Override
	public int countCandidates() {
		int unusedCount = 0;
		int step = progressModel.d() / 4;
		resultStore.updateCurrentValue(step);
		getSearchLimit();
		if (state == 0) {
			prepare();

			thermoModel.setupBlocks(sequenceLength, (sequenceOffset + offsetBias), lengthRange, minLength2);
			prepareMasks();
			prepareRuns();
			prepareSenseStructures();
			prepareAntisenseStructures();
			prepareClamps();

			if (checkSenseCandidates() && checkAntisenseCandidates()) {
				this.isReady();
			}
		}
		// Single runs advance progress through all four quarters here, multiplexed runs through
		// only two.
		if (primerParams.isMultiplexing()) { 
			resultStore.updateCurrentValue(step);
		} else {
			resultStore.updateCurrentValue(step * 3);
		}
		if (resultStore.c()) {
			resultStore.e(1);
			resultStore.d(state);
		}
		return state;
	}

	/**
	 * Picks the window setup for the mode in minEndLength, then checks that the window can hold
	 * primers and products. Each failed check stores an annotation and returns state, leaving the
	 * counts at the end unset for that call.
	 */
	@Override
	protected int getSearchLimit() {
		leftMargin = 0;
		switch (minEndLength) {
		case 0:
			setupFromEnd();
			break;
		case 1:
			setupSenseRange();
			break;
		case 2:
			switch (snpPosition) {
			case Integer.MAX_VALUE:
				setupMaxLength();
				break;
			default:
				setupAroundSnp();
				break;
			}
			break;
		case 5:
			setupBpRange();
			break;
		case 6:
			setupWholeSequence();
			break;
		}

		// Keeps at least one start position per strand even when a setup produced an empty range.
		extraLength = Math.max(leftMargin, extraLength);
		extraOffset = Math.max(searchStart, extraOffset);

		if (snpPosition != Integer.MAX_VALUE) {
			// The shortest sense primer must fit before the SNP with two bases spare: with the SNP
			// 20 bases into the window, minLength2 18 passes and 19 fails. The second test asks
			// for the same room after the SNP for the antisense primer.
			if (minLength2 > (snpPosition - sequenceOffset - 2)) {
				setAnnotation(PrimerBundle.getValue("HRM_MIN_SENSE_PRIMER_EXCEEDS_SNP"));
				return state;
			}
			if ((snpPosition - sequenceOffset) + minLength2 + 1 > sequenceLength) { 
				setAnnotation(PrimerBundle.getValue("HRM_MIN_ANTISENSE_PRIMER_EXCEEDS_SNP"));
				return state;
			}
		}

		// The window must hold two shortest primers and, after that, the shortest product.
		if (sequenceLength < (2 * minLength2)) {
			setAnnotation(PrimerBundle.getValue("SEQ_LEN_SMALL1") + sequenceLength
					+ PrimerBundle.getValue("SEQ_LEN_SMALL2"));
			return state;
		}

		if (sequenceLength < minProductLen) {
			if (primerParams.getSearchLocation() == 5) {
				setAnnotation(PrimerBundle.getValue("MIN_PDT_LEN_RANGE"));
			} else {
				setAnnotation(PrimerBundle.getValue("MIN_PDT_LEN"));
			}
			return state;
		}

		// hairpinCount and runCount are the numbers of sense and antisense start positions;
		// dimerCount and mismatchCount are matrix row counts that start at window position 0.
		hairpinCount = 1 + extraLength - leftMargin;
		if (hairpinCount < 1) {
			setAnnotation(PrimerBundle.getValue("FAILED_LEN_CRITERIA_SENSE"));
			return state;
		}
		runCount = 1 + extraOffset - searchStart;
		if (runCount < 1) {
			setAnnotation(PrimerBundle.getValue("FAILED_LEN_CRITERIA_ANTI"));
			return state;
		}
		dimerCount = 1 + extraLength;
		mismatchCount = 1 + extraOffset;

		return state;
	}

	// Derives the bp search range from the position of the single primer in the sequence.
	protected void applySearchRange(String singlePrimer, boolean sense) { 
		int senseStartIndex = 0;
		String seqPiece = new String();
		int startValue = 0;
		int seqLength = 0;
		// Sense: the range starts at the primer's 1-based position and spans maxProductLen bases,
		// cut at the sequence end, so a primer at index 99 with a 150 maximum gives 100 to 250. If
		// the primer is not found, indexOf gives -1 and the start becomes 0.
		if (sense) {
			senseStartIndex = sequence.indexOf(singlePrimer) + 1;
			senseSeqLen = singlePrimer.length();
			primerParams.setBPStartRange(senseStartIndex);
			primerParams.setBPEndRange(Math.min(sequence.length(), (senseStartIndex + primerParams.getMaxProductLen())));
		} else {
			// Antisense: the primer's reverse complement is searched for and its end becomes the
			// range end, reaching back maxProductLen bases but not before 1; a 20-base match at
			// index 300 with a 150 maximum gives 171 to 320.
			seqPiece = GeneralUtility.reverseComplement(singlePrimer);
			startValue = sequence.indexOf(seqPiece);
			antiSeqLen = seqPiece.length();
			seqLength = startValue + seqPiece.length();
			startValue = seqLength - primerParams.getMaxProductLen() + 1;
			primerParams.setBPStartRange(Math.max(1, startValue));
			primerParams.setBPEndRange(seqLength);
		}
		// Restores the mode from the search location, so getSearchLimit uses the bp range set
		// above when that location is 5.
		minEndLength = primerParams.getSearchLocation();
	}

	/**
	 * Mode 6 uses the whole sequence. Sense starts run up to unusedCounter, or up to the last
	 * start that leaves maxLength plus one bases. Antisense starts begin unusedCounter plus
	 * maxLength plus one bases from the end: 500 bases with unusedCounter 50 and maxLength 25 give
	 * sense starts 0 to 50 and antisense starts from 424. The product limits are replaced by twice
	 * maxLength and the full length.
	 */
	protected void setupWholeSequence() {
		sequenceText = sequence;
		if (sourceSequence != null) {
			complementSequence = sourceSequence;
		}

		sequenceOffset = 0;
		sequenceLength = sequenceText.length();

		extraLength = Math.min(unusedCounter, sequenceLength - (1 + maxLength));
		extraLength = Math.max(0, extraLength);
		searchStart = Math.max(0, sequenceLength - (1 + unusedCounter + maxLength));

		extraOffset = Math.max(0, sequenceLength - (1 + minLength2));

		minProductLen = 2 * maxLength;
		maxProductLen = sequenceLength;
	}

	/**
	 * Mode 2 without a SNP uses the start of the sequence, cut to MAX_LENGTH_RANGE from
	 * GeneralBundle, which must parse as an integer. Sense starts leave room for the shortest
	 * product, and antisense starts begin at minProductLen minus maxLength, but never before
	 * minLength2.
	 */
	protected void setupMaxLength() {
		int MAX_LENGTH_RANGE = Integer.parseInt(GeneralBundle.getValue("MAX_LENGTH_RANGE"));
		if (sequence.length() > MAX_LENGTH_RANGE) {
			sequenceText = sequence.substring(0, MAX_LENGTH_RANGE);
			if (sourceSequence != null) {
				complementSequence = sourceSequence.substring(0, MAX_LENGTH_RANGE);
			}
		} else {
			sequenceText = sequence;
			if (sourceSequence != null) {
				complementSequence = sourceSequence;
			}
		}

		sequenceOffset = 0;
		sequenceLength = sequenceText.length();
		extraLength = Math.max(0, sequenceLength - (1 + minProductLen));
		searchStart = Math.max(minLength2, minProductLen - maxLength);
		extraOffset = Math.max(0, sequenceLength - minLength2);
	}

	/**
	 * The window reaches about maxProductLen bases on either side of the SNP, in 1-based
	 * coordinates clamped to the sequence. With snpPosition 500, maxProductLen 200, maxLength 25
	 * and minLength2 18 it runs from 296 to 680, so sequenceLength is 385 and sequenceOffset 295;
	 * sense starts then end at 185 and antisense starts begin at 206.
	 */
	protected void setupAroundSnp() {
		// Should work for both sense and antisense.
		int startValue = 0;
		int endValue = 0;

		startValue = Math.max(snpPosition - (maxProductLen - 1) - (maxLength - 1) + (minLength2 + 1), 1);
		endValue = Math.min(snpPosition + (maxProductLen - 1) - (minLength2 + 1), sequence.length());
		sequenceLength = endValue - startValue + 1;

		// A window as long as the sequence means nothing was cut, so the whole sequence is used at
		// offset 0.
		if (sequenceLength < sequence.length()) {
			sequenceText = sequence.substring(startValue - 1, startValue - 1 + sequenceLength);
			sequenceOffset = startValue - 1;
		} else {
			sequenceText = sequence;
			sequenceLength = sequence.length();
			sequenceOffset = 0;
		}

		leftMargin = 0;
		extraLength = snpPosition - 1 - sequenceOffset - minLength2 - 1;
		searchStart = snpPosition - sequenceOffset + 1;
		extraOffset = sequenceLength - (minLength2 - 1) - 1;
	}

	/**
	 * Mode 1 uses the start of the sequence, long enough for unusedCounter sense starts plus the
	 * longest product; unusedCounter is capped at MAX_LENGTH_RANGE and keeps that cap. With
	 * unusedCounter 50, maxProductLen 200 and minLength2 18 the cut is 269 bases, one more than
	 * the computed 268.
	 */
	protected void setupSenseRange() { 
		int MAX_LENGTH_RANGE = Integer.parseInt(GeneralBundle.getValue("MAX_LENGTH_RANGE"));
		if (unusedCounter > MAX_LENGTH_RANGE) {
			unusedCounter = MAX_LENGTH_RANGE;
		}
		sequenceOffset = 0;
		sequenceLength = (unusedCounter + maxProductLen) + minLength2;

		if (sequenceLength < sequence.length()) {
			sequenceText = sequence.substring(0, sequenceLength + 1);
			if (sourceSequence != null) {
				complementSequence = sourceSequence.substring(0, sequenceLength + 1);
			}
		} else {
			sequenceText = sequence;
			if (sourceSequence != null) {
				complementSequence = sourceSequence;
			}
		}

		sequenceLength = sequenceText.length();

		// Sense starts are the first unusedCounter positions, or fewer if the shortest product
		// would not fit after them; antisense starts lie between the shortest and longest product
		// reach, each limited to the window.
		extraLength = Math.min(unusedCounter - 1, sequenceLength - (1 + minProductLen));
		extraLength = Math.max(0, extraLength);
		searchStart = Math.max(0, minProductLen - maxLength);
		searchStart = Math.min(searchStart, sequenceLength - (1 + maxLength));

		extraOffset = (unusedCounter + maxProductLen) - (1 + minLength2);
		extraOffset = Math.min(extraOffset, sequenceLength - (1 + minLength2));
	}

	/**
	 * Mode 0 uses the end of the sequence, minLength2 plus unusedCounter plus maxProductLen bases
	 * long, or the whole sequence when it is shorter; 1000 bases with 18, 50 and 200 give offset
	 * 732. Antisense starts are kept within unusedCounter plus maxLength bases of the end.
	 */
	protected void setupFromEnd() {
		// Should work for both sense and antisense.
		int MAX_LENGTH_RANGE = Integer.parseInt(GeneralBundle.getValue("MAX_LENGTH_RANGE"));
		if (unusedCounter > MAX_LENGTH_RANGE) {
			unusedCounter = MAX_LENGTH_RANGE;
		}
		sequenceOffset = sequence.length() - (minLength2 + unusedCounter + maxProductLen);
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

		extraLength = Math.max(0, sequenceLength - (1 + minProductLen));
		searchStart = Math.max(0, sequenceLength - (1 + unusedCounter + maxLength));
		extraOffset = Math.max(0, sequenceLength - (1 + minLength2));
	}

	/**
	 * Mode 5 uses the configured 1-based inclusive range, so 101 to 400 gives 300 bases at offset
	 * 100. When the start is not below the end, no field is set and the earlier window stays. Each
	 * branch switches the mode to 2, so a later getSearchLimit call takes the SNP or
	 * maximum-length path.
	 */
	protected void setupBpRange() {
		int startRange = primerParams.getBPStartRange();
		int endRange = primerParams.getBPEndRange();
		if (!rangeMode) {
			if (startRange < endRange) {
				sequenceText = sequence.substring(startRange - 1, endRange);
				if (sourceSequence != null) {
					complementSequence = sourceSequence.substring(startRange - 1, endRange);
				}
				sequenceOffset = startRange - 1;
				sequenceLength = sequenceText.length();
				extraLength = Math.max(0, sequenceLength - (1 + minProductLen));
				searchStart = Math.max(minLength2, minProductLen - maxLength);
				extraOffset = Math.max(0, sequenceLength - minLength2);
				minEndLength = 2;
			}
		} else {
			// In range mode, positions are also shifted into template-range coordinates.
			rangeOffset = startRange - template.getRangeFrom();
			// Antisense starts are pinned to the given primer at the window end: with range 101 to
			// 400, a 20-base primer, minProductLen 100 and maxLength 25, searchStart is 280,
			// extraOffset 300 and sense starts reach 225.
			if (!primerParams.isSense()) { // antisense single primer
				if (startRange < endRange) {
					sequenceText = sequence.substring(startRange - 1, endRange);
					if (sourceSequence != null) {
						complementSequence = sourceSequence.substring(startRange - 1, endRange);
					}
					sequenceOffset = startRange - 1;
					sequenceLength = sequenceText.length();
					leftMargin = 0;
					searchStart = endRange - sequenceOffset - primerParams.getSinglePrimer().length();
					extraOffset = endRange - sequenceOffset;
					extraLength = Math.max(0, searchStart - (minProductLen - (primerParams.getSinglePrimer().length() + maxLength)));
					minEndLength = 2;
				}
			} else { // sense single primer
				if (startRange < endRange) {
					sequenceText = sequence.substring(startRange - 1, endRange);
					if (sourceSequence != null) {
						complementSequence = sourceSequence.substring(startRange - 1, endRange);
					}
					sequenceOffset = startRange - 1;
					sequenceLength = sequenceText.length();

					extraLength = Math.max(0, sequenceLength - (1 + minProductLen));
					searchStart = Math.max(minLength2, minProductLen - maxLength);
					extraOffset = Math.max(0, sequenceLength - minLength2);
					minEndLength = 2;
				}
			}
		}
	}

	// Scores a sense candidate; 99.9 means rejected.
	@Override
	protected float computeDeltaG(int start, int size) {
		float orientDist = 0.0f;
		float compValue = 0.0f;
		float weight = 99.9f;
		// In range mode only the given sense primer is scored: start 0 with the size that matches
		// its length, so 22 bases with minLength2 18 mean size 4. The reject counters are cleared
		// so the report describes that one primer, and every other start and size returns 99.9.
		if (rangeMode && sense) {
			if (start == 0 && size == senseSeqLen - minLength2) {
				endDgRejects = 0;
				dimerFailCount = 0;
				hairpinFailCount = 0;
				spareCount = 0;
				runsCount = 0;
				positionCount = 0;
				ambiguousBaseCount = 0;
				secStructRejects = 0;
				lowTmCount = 0;
				highTmCount = 0;
				highTaCount = 0;
				lowTaCount = 0;
			} else {
				return weight;
			}
		}
		try{
		// Candidates that run past the window end keep the 99.9 reject score.
		if (start + minLength2 + size <= sequenceLength) {
			// Without Tm optimisation, a reference melting temperature is taken from the start to
			// the window end in mode 6, or over minProductLen bases otherwise, cut at the window
			// end.
			if (!optimizeTm) {
				if (minEndLength == 6) {
					compValue = computeBasicTm(start, sequenceLength - 1);
				} else {
					int arrayLen = Math.min(minProductLen, sequenceLength - start);
					compValue = meltingTempOf(sequenceText.substring(start, (start + arrayLen)));
				}
			}
			if (!thermoModel.isBlocked(start, size)) {

				if (!ambiguousMask[start][size]) {
					int oligoLength = minLength2 + size;

					// Position penalty for modes 6 and 1 grows with the start, keeping sense
					// primers within unusedCounter bases of the window start; other modes use 0.
					// Each test below adds a squared term that must stay below 1, and a failure
					// increments the counter in its else branch.
					if ((minEndLength == 6) || (minEndLength == 1)) {
						taLow = mgFactor * start;
						taLow *= taLow;
					} else {
						taLow = 0;
					}

					if (taLow < 1.0f) {
						if (primerParams.isGCPerChecked()) {
							// A GC percent outside the configured range is the one test that
							// returns at once.
							float _percentGC = gcPercentOf(sequenceText.substring(start, start + oligoLength));
							if (!(_percentGC >= primerParams.getGCpercentageMin()) || !(_percentGC <= primerParams.getGCpercentageMax())) {
								gcPercentRejects++;
								return 99.9f;
							}
						}				

						int badLen = bestRunScores[start][size];
						if ((badLen > 0) && (badLen <= primerParams.getMaxRunLen())) {
							badLen--;
						}
						float runLen = inverseMaxRunLen * badLen;
						runLen *= runLen;
						if (runLen < 1.0f) {
							float clampScore; 
							float minGCClamp = primerParams.getMinGCClamp();
							// GC clamp: a longest GC run over 3 from longestGcRunBefore at the
							// primer's last base gives 1.1 and rejects; otherwise the shortfall
							// from minGCClamp is squared, so with a minimum of 2 one clamp base
							// gives 0.25 and none gives 1, a reject counted in spareCount.
							if(minGCClamp >0){
								if (longestGcRunBefore(oligoLength + start - 1) > 3) {
									clampScore = 1.1f;
								} else {
									clampScore = (minGCClamp - gcClampFivePrime[oligoLength + start -1])
											/ minGCClamp;
									if (clampScore < 0.0f) clampScore = 0.0f;
									clampScore = clampScore * clampScore;
								}
							}else {
								if (longestGcRunBefore(oligoLength + start - 1) > 3) {
									clampScore = 1.1f;
								} else {
									clampScore = 0.0f;
								}
								
							}
							if (clampScore < 1.0f) {

								// Hairpin and self-dimer terms come from energies precomputed per
								// start and size; each squared term must be below 1.
								float weightB = inverseHairpinDG * (selfEnergyA[start][size]);
								weightB = (weightB * weightB) ; 
								float weightD = inverseDimerDG * (selfEnergyC[start][size]);
								weightD = (weightD * weightD);
								if ((weightB < 1.0f) && (weightD < 1.0f)) {
									float dimerScore = inverseSelfDimerDG * (selfEnergyE[start][size]);
									dimerScore = (dimerScore * dimerScore);
									float orientNonDist = inverseAmbigDG * (selfEnergyG[start][size]);  
									orientNonDist = (orientNonDist * orientNonDist);
									if ((dimerScore < 1.0f) && (orientNonDist < 1.0f)) {
										// The primer Tm is stored for pairing, where combinePairs
										// compares sense and antisense values from this matrix.
										tmMatrix[start][size] = calculateTm(start, (start + oligoLength - 1));

										float tmScore;
										// With Tm optimisation the term is the distance from
										// optimalTm; the high and low counters only record
										// deviations, and the rejection itself happens in the
										// later tmScore test.
										if (optimizeTm) {
											taHigh = 0.0f;
											float tmDev = scoreLimitA * (tmMatrix[start][size] - optimalTm);
											if (tmDev >= 1.0f) {
												highTmCount++;
											}
											if (tmDev <= -1.0f) {
												lowTmCount++;
											}
											tmScore = tmDev * tmDev;
										} else {
											tmScore = 0.0f;
											// Otherwise the Ta term is half the gap between the
											// computeClampScore result and idealTa, scaled by
											// scoreLimitB, so with a tolerance of 5 a gap of 10
											// still gives 0.998. The squared term is kept in
											// energyMatrixB so collectSenseCandidates can take it
											// back out after ranking.
											lastHybridDg = computeClampScore(tmMatrix[start][size], compValue);
											taHigh = scoreLimitB * ( 
													(lastHybridDg - idealTa) / 2 );									
											if (taHigh >= 1.0f) {
												highTaCount++;
											}
											if (taHigh <= -1.0f) {
												lowTaCount++;
											}
											taHigh *= taHigh;
											energyMatrixB[start][size] = taHigh;
										}
										// 3' end stability over the last five bases
										spareMatrix[start][size] = computeDuplexEnergy(start + minLength2
												+ size - 5, start + minLength2 + size - 1);
										// 3' end term: 1 when the energy is beyond the limit, 0
										// when it is -4 or higher, and in between 1 minus the
										// squared ratio, so with a limit of 9 an energy of -6.5
										// gives 0.75 and -4.5 gives 0.19; the term rises as the
										// end gets more stable.
										float threeEndLimit = primerParams.get3EndDGlimit();
										float lastVal = 0.0f;
										if (Math.abs(spareMatrix[start][size]) > threeEndLimit) {
											lastVal = 1;
										} else if ((spareMatrix[start][size] + 4) >= 0.0f) { 
											lastVal = 0.0f;
										} else {
											lastVal = (1.0f - ((float) Math.pow(((Math.abs(spareMatrix[start][size]) - primerParams.get3EndDGlimit()) / (primerParams.get3EndDGlimit() - 4)), 2)));  
										}

										if (lastVal < 1.0f) {
											// A Tm or Ta term of 1 or more rejects here, with no
											// counter beyond the high and low counts.
											if (tmScore < 1.0f && taHigh < 1.0f) {
												// Without range mode or a SNP, the structure penalty
												// is looked up at the window position. Otherwise the
												// position is moved by rangeOffset and kept inside
												// the template range, trying in order: the whole
												// candidate inside, the shortest length inside, a
												// start shifted back by the overhang, a lookup at 0,
												// then the unshifted position. When no case matches,
												// the penalty stays 0.
												if (!rangeMode && (snpPosition == Integer.MAX_VALUE)) {
													orientDist = energyTable
															.energyAt(start, size, true);
												} else {
													int toPos = template.getRangeTo() - template.getRangeFrom();
													if ((rangeOffset + start >= 0)
															&& ((rangeOffset + start + size + minLength2 <= toPos))) {
														orientDist = energyTable.energyAt(
																rangeOffset + start, size, true);
													}
													else if ((rangeOffset + start >= 0)
															&& (rangeOffset + start + minLength2) <= toPos) {
														orientDist = energyTable.energyAt(
																rangeOffset + start, 0, true);
													} else if (rangeOffset + start >= 0
															&& rangeOffset + start <= toPos
															&& rangeOffset + start + minLength2 > toPos) {
														// shift the window back so it ends inside the template range
														int rangeEndRemain = toPos
																- (rangeOffset + start);
														// With toPos 300, a shifted start of 290 and
														// minLength2 18, 10 bases remain, so the lookup
														// starts 8 bases earlier, at 282.
														int senseTail = minLength2 - rangeEndRemain;
														orientDist = energyTable.energyAt(
																(rangeOffset + start) - senseTail, 0,
																true);

													} else if ((rangeOffset + start + minLength2 + size >= 0)
															&& (rangeOffset + start + size + minLength2 + 1 < toPos)) {
														orientDist = energyTable.energyAt(0, size, true);	                                    
													} else if (start + size + minLength2 <= toPos) {
														orientDist = energyTable.energyAt(start,
																size, true);
													}
												}
												// The score is the sum of all terms, each below 1
												// here, so an accepted candidate scores under 11;
												// collectSenseCandidates then applies the tmLow
												// cut-off.
												if (orientDist < 1.0f) {
													weight = taLow + runLen + clampScore
															+ weightB + weightD + dimerScore
															+ orientNonDist + tmScore + taHigh
															+ lastVal + orientDist;
													candidateCount++;
													return weight;
												}
												else{
													secStructRejects++;
												}
											}
										} else {
											endDgRejects++;
										}

									} else {
										dimerFailCount++;
									}

								} else {
									hairpinFailCount++;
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
		}
		catch(Exception ex){
			// Any exception while scoring returns 100, above every cut-off, so the candidate is
			// dropped.
			ex.printStackTrace();
			return 100.0f;
		}
		return weight;
	}

	// Scores an antisense candidate; 99.9 means rejected.
	@Override
	protected float estimateTm(int start, int size) {
		float orientDist = 0.0f;
		float compValue = 0.0f;
		float weight = 99.9f;
		int oligoLength;
		int pos = start;    
		int len = size;
		// In range mode only the given antisense primer is scored: at searchStart, where
		// setupBpRange placed it, with the size that matches its length.
		if(rangeMode && !sense ){
			if(start == searchStart && size == antiSeqLen - minLength2){
				endDgRejects = 0;
				dimerFailCount = 0;
				hairpinFailCount = 0;
				spareCount = 0;
				runsCount = 0;
				positionCount = 0;
				ambiguousBaseCount = 0;
				secStructRejects = 0;
				lowTmCount = 0;
				highTmCount = 0;
				highTaCount = 0;
				lowTaCount = 0;
			}else{
				return weight;
			}
		}
		// The reference Tm covers the minProductLen bases that end at the primer's end, clamped to
		// the window: pos 300, minLength2 18, size 2 and minProductLen 100 span 220 to 320.
		if (!optimizeTm) {
			if (minEndLength == 6) {
				compValue = computeBasicTm(pos, sequenceLength -1);
			} else {
				int leftPos = Math.max(0, (pos + minLength2 + len - minProductLen)); 
				int rightPos = Math.min((pos + minLength2 + len), sequenceLength - 1); 
				compValue = computeBasicTm(leftPos, rightPos);
				int compSize = rightPos - leftPos;
			}
		}
		// Unlike the sense method, the blocked and ambiguous checks run before the fit test.
		if (!thermoModel.isBlocked(pos, len)) {
			if ((!ambiguousMask[pos][len])) {
				oligoLength = minLength2 + len;
				if (pos + oligoLength <= sequenceLength) {					
					// Position penalty for modes 6 and 0 grows with the distance from the window
					// end, keeping antisense primers near that end.
					if ((minEndLength == 6) || (minEndLength == 0)) {
						taLow = mgFactor * (sequenceLength - (pos + oligoLength));
						taLow *= taLow;
					} else {
						taLow = 0.0f;
					}
					if (taLow < 1.0f) {
						if (primerParams.isGCPerChecked()) {
							float _percentGC = gcPercentOf(sequenceText.substring(start, start + oligoLength));
							if (!(_percentGC >= primerParams.getGCpercentageMin()) || !(_percentGC <= primerParams.getGCpercentageMax())) {
								gcPercentRejects++;
								return 99.9f;
							}					
						} 
						
						int badLen = bestRunScores[pos][len];
						if ((badLen > 0) && (badLen <= primerParams.getMaxRunLen())) {
							badLen--;
						}
						float runLen = inverseMaxRunLen * badLen;
						runLen *= runLen;
						if (runLen < 1.0f) {
							float clampScore;
							float minGCClamp = primerParams.getMinGCClamp();
							if(minGCClamp >0){
								// The clamp data is read at pos, the primer's left window
								// position; the thresholds match the sense method.
								if (longestGcRunAfter(pos) > 3) {
									clampScore = 1.1f;
								} else {
									clampScore = (minGCClamp - gcClampThreePrime[pos]) / minGCClamp; 
									if (clampScore < 0.0f) clampScore = 0.0f;
									clampScore = clampScore * clampScore;
								}
							}else {
								if (longestGcRunAfter(pos) > 3) {
									clampScore = 1.1f;
								} else {
									clampScore = 0.0f;
								}
								
							}
							if (clampScore < 1.0f) {

								// The antisense self-structure arrays begin at searchStart, so
								// their row is pos minus searchStart, while the Tm, score and 3'
								// end matrices use pos directly.
								float weightB = inverseHairpinDG * (selfEnergyB[pos - searchStart][len]); 
								weightB = (weightB * weightB); 
								float weightD = inverseDimerDG * (selfEnergyD[pos - searchStart][len]);
								weightD = (weightD * weightD);
								if ((weightB < 1.0f) && (weightD < 1.0f)) {
									float dimerScore = inverseSelfDimerDG * (selfEnergyF[pos - searchStart][len]);
									dimerScore = (dimerScore * dimerScore);
									float orientNonDist = inverseAmbigDG * (selfEnergyH[pos - searchStart][len]);  
									orientNonDist = (orientNonDist * orientNonDist);
									if ((dimerScore < 1.0f) && (orientNonDist < 1.0f)) {
										tmMatrix[pos][len] = calculateTm(pos, (pos + oligoLength - 1));
										float tmScore;
										if (optimizeTm) {
											taHigh = 0.0f;
											float tmDev = scoreLimitA * (tmMatrix[pos][len] - optimalTm);

											if (tmDev >= 1.0f) {
												highTmCount++;
											}
											if (tmDev <= -1.0f) {
												lowTmCount++;
											}
											tmScore = tmDev * tmDev;
										} else {
											tmScore = 0.0f;
											lastHybridDg = computeClampScore(tmMatrix[pos][len], compValue);
											taHigh = scoreLimitB * ( 
													(lastHybridDg - idealTa) / 2 );

											if (taHigh >= 1.0f) {
												highTaCount++;
											}
											if (taHigh <= -1.0f) {
												lowTaCount++;
											}
											taHigh *= taHigh;
											// energyMatrixA holds the Ta term so
											// collectAntisenseCandidates can remove it after
											// ranking.
											energyMatrixA[pos][len] = taHigh;
										}

										// 3' end stability over the first five bases
										spareMatrix[pos][len] = computeDuplexEnergy(pos, (pos + 4));
										float threeEndLimit = primerParams.get3EndDGlimit();
										float lastVal = 0.0f;
										if (Math.abs(spareMatrix[pos][len]) > threeEndLimit) {
											lastVal = 1;
										}else{
											if ((spareMatrix[pos][len] + 4) >= 0.0f) {
												lastVal = 0.0f;
											} else {
												lastVal = (1.0f - ((float) Math.pow(((Math.abs(spareMatrix[pos][len]) - primerParams.get3EndDGlimit()) / (primerParams.get3EndDGlimit() - 4)), 2)));
											}
										}
										if (lastVal < 1.0f) {
											if (tmScore < 1.0f && taHigh < 1.0f) {
												// Same template-structure lookup as the sense
												// method, with false passed for this strand.
												if (!rangeMode && (snpPosition == Integer.MAX_VALUE)) {
													orientDist = energyTable.energyAt(pos, len, false);
												}else{
													int rangeTo = template.getRangeTo() - template.getRangeFrom();
													if ((rangeOffset + pos >= 0) && ((rangeOffset + pos + len + minLength2 <= rangeTo))) {
														orientDist = energyTable.energyAt(rangeOffset + pos, len, false);
													}
													else if ((rangeOffset + pos >= 0) && (rangeOffset + pos + minLength2) <= rangeTo) {
														orientDist = energyTable.energyAt(rangeOffset + pos, 0, false);
													} else if(rangeOffset + pos >= 0 && rangeOffset + pos <= rangeTo && rangeOffset + pos + minLength2 > rangeTo){
														// shift the window back so it ends inside the template range
														int rangeEndRemain = rangeTo - (rangeOffset + pos);
														int senseTail = minLength2 - rangeEndRemain;
														orientDist = energyTable.energyAt((rangeOffset + pos) - senseTail, 0, false);                                  

													} else if ((rangeOffset + pos + minLength2 + len >= 0)	&& (rangeOffset + pos + len+ minLength2 + 1 < rangeTo)) {
														orientDist = energyTable.energyAt(0, len, false);
													} else if (pos + len+ minLength2 <= rangeTo) {
														orientDist = energyTable.energyAt(pos, len, false); 
													}
												}
												if (orientDist < 1.0f) {
													// Unlike the sense method, success does not return
													// here; weight falls through to the final return.
													weight = taLow + runLen + weightB + weightD + dimerScore + orientNonDist + tmScore + taHigh + clampScore + lastVal + orientDist;
													candidateIndex++;
												}
												else{
													secStructRejects++;
												}
											}
										} else {
											endDgRejects++;
										}

									} else {
										dimerFailCount++;
									}

								} else {
									hairpinFailCount++;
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
		return weight;
	}

	/**
	 * Appends this class's strand-level reject counts to PrimerScanner's message, with spareCount
	 * reported as the GC clamp count, and adds their sum to totalProblems. Each call adds to
	 * totalProblems again.
	 */
	@Override
	protected String describeProblems() {
		StringBuffer message = new StringBuffer(super.describeProblems());
		int rejected = spareCount + endDgRejects + thermoModel.countBlocked() + secStructRejects + gcPercentRejects;
		totalProblems += rejected;
		if (rejected > 0) {
			if (spareCount > 0) {
				message.append("  GC Clamp: ");
				message.append(integerFormat.format(spareCount));
			}
			if (endDgRejects > 0) {
				message.append("  3EndDG: ");
				message.append(integerFormat.format(endDgRejects));
			}

			if (thermoModel.countBlocked() > 0) {
				message.append(thermoModel.describeBlocked());
			}
			if (secStructRejects > 0) {
				message.append(" Sec Struct: ");
				message.append(integerFormat.format(secStructRejects));
			}
			if (gcPercentRejects > 0) {
				message.append("  GC%: ");
				message.append(integerFormat.format(gcPercentRejects));
			}
		}
		return (message.toString());
	}

	/**
	 * Builds the no-candidates message for one strand; describeProblems runs first, so
	 * totalProblems already includes this class's rejects when it is tested.
	 */
	@Override
	protected String formatSequence2(String sense) {
		String report = describeProblems();
		StringBuffer message = new StringBuffer(" No ");
		message.append(sense);
		message.append(" found:  ");
		if (totalProblems > 0) {
			message.append(integerFormat.format(totalProblems));
			message.append(" rejected (");
			message.append(report);
			message.append(" )");
		}

		return message.toString();
	}

	// Generates the pair records from the chosen candidates.
	@Override
	public List buildCandidates() {
		// Turns the first baseOffset entries of pairCandidates into PrimerPair records numbered
		// from 1, filling each primer from the score matrices through fillRecord and
		// fillRecordReverse. Each record also goes into pairResults, which grows across calls. A
		// ParseException skips that pair, but its number is still used up.
		int active = 1;
		float rating = 0.0f;
		final List results = new ArrayList();
		for (int j = 0; (j < baseOffset); j++) {
			try {
				DimerResult tmpPair = pairCandidates[j];
				PrimerPair record = new PrimerPair();
				record.setPairNumber(active);

				active++;

				int senseStart = tmpPair.startA;
				int senseSize = tmpPair.endA;
				int antiStart = tmpPair.startB;
				int antiSize = tmpPair.endB;
				
				fillRecord(senseStart, senseSize, record.getSensePrimer());
				fillRecordReverse(antiStart, antiSize, record.getAntisensePrimer());			
				
				int totalLength = tmpPair.getSpan();
				record.setProductLength(totalLength);
				record.setScore(tmpPair.rating);
				// The product Tm field holds a 0 to 100 rating from the pair score: with
				// pairDgThreshold 20, a score of 5 gives 100 times (1 minus the square root of
				// 0.25), which is 50.0. Values go through oneDecimalFormat to round them to one
				// decimal.
				rating = (float) (100.0 * (1.0 - Math.sqrt(tmpPair.rating / pairDgThreshold)));				
				record.setProductTm(oneDecimalFormat.parse(oneDecimalFormat.format(rating)).floatValue());	
				
				String idString = GeneralUtility.identityLabel(record.getProductTm());
				record.setProbeSeq(idString);
				
				rating = oneDecimalFormat.parse(oneDecimalFormat.format(tmpPair.energy)).floatValue();
				
				record.setDimerDg(rating);	
				// The product Ta field gets the basic Tm from the sense start to the antisense
				// end.
				rating = computeBasicTm(senseStart, antiStart + minLength2 + antiSize - 1);  

				record.setProductTa(oneDecimalFormat.parse(oneDecimalFormat.format(rating)).floatValue());
				setPrimerStats(record, tmpPair);
				record.setTmDiff((float) tmpPair.cycles);

				pairResults.add(record);
				results.add(record);

			} catch (ParseException parseE) {
				parseE.printStackTrace();
			}
		}

		return results;
	}

	/**
	 * Copies maxScore, minScore, offset and size from the pair result into the record's hairpin,
	 * cross-dimer, ambiguous-base and CpG fields, with the energies rounded to one decimal.
	 */
	protected void setPrimerStats(PrimerPair record, DimerResult tmpPair) throws ParseException {
		record.setHairpinDg(oneDecimalFormat.parse(oneDecimalFormat
				.format(tmpPair.maxScore)).floatValue());
		record.setCrossDimerDg(oneDecimalFormat.parse(oneDecimalFormat
				.format(tmpPair.minScore)).floatValue());
		record.setAmbiguousBases(tmpPair.offset);
		record.setCpgCount(tmpPair.size);

	}

	/**
	 * After the base fill, adds the sense primer's score and its self-structure energies and
	 * lengths from the matrices at [start][size]. The rating is 100 times (1 minus the square root
	 * of score over tmLow), so score 2 with tmLow 8 gives 50.0; both values are as left after
	 * collectSenseCandidates and combinePairs adjusted them. A failed cast to PrimerStats or a
	 * parse error is printed, and the remaining fields stay unset.
	 */
	@Override
	protected void fillRecord(int start, int size, OligoCandidate element) { // sense
		super.fillRecord(start, size, element);
		float rating = 0.0f;
		try{
			PrimerStats mPrimer = (PrimerStats) element;

			mPrimer.setDemerit(energyMatrixC[start][size]);
			rating = (float) (100.0 * (1.0 - Math.sqrt(energyMatrixC[start][size] / tmLow)));

			mPrimer.setRating(oneDecimalFormat.parse(oneDecimalFormat.format(rating)).floatValue());

			mPrimer.setDIntDG(oneDecimalFormat.parse(oneDecimalFormat.format(selfEnergyE[start][size])).floatValue());

			mPrimer.setSpanLength(selfLengthE[start][size]);
			mPrimer.setStability(oneDecimalFormat.parse(oneDecimalFormat.format(selfEnergyG[start][size])).floatValue());
			mPrimer.setPairCount(selfLengthG[start][size]);

			mPrimer.setHairpinEnergy(oneDecimalFormat.parse(oneDecimalFormat.format(selfEnergyA[start][size])).floatValue());
			mPrimer.setGcCount(selfLengthA[start][size]);

			mPrimer.setSelfDimerEnergy(oneDecimalFormat.parse(oneDecimalFormat.format(selfEnergyC[start][size])).floatValue());
			mPrimer.setRunCount(selfLengthB[start][size]);

			mPrimer.setGcClamp(gcClampFivePrime[start+ minLength2 + size - 1]);
			mPrimer.setEndDg3(oneDecimalFormat.parse(oneDecimalFormat.format(spareMatrix[start][size])).floatValue());
		}catch(Exception ex){
			ex.printStackTrace();
		}

	}

	/**
	 * Antisense counterpart using tmHigh; offset is rebased by searchStart for the self-structure
	 * arrays and added back for the clamp and 3' end arrays, which use window positions.
	 */
	@Override
	protected void fillRecordReverse(int offset, int size, OligoCandidate element) { // antisense
		super.fillRecordReverse(offset, size, element);
		float rating = 0.0f;
		try{
			PrimerStats mPrimer = (PrimerStats) element;

			float _demerit = energyMatrixD[offset][size];
			mPrimer.setDemerit(_demerit);
			rating = (float) (100.0 * (1.0 - Math.sqrt(_demerit / tmHigh)));

			mPrimer.setRating(oneDecimalFormat.parse(oneDecimalFormat.format(rating)).floatValue() );

			offset = offset - searchStart;
			mPrimer.setDIntDG(oneDecimalFormat.parse(oneDecimalFormat.format(selfEnergyF[offset][size])).floatValue());
			mPrimer.setSpanLength(selfLengthF[offset][size]);
			mPrimer.setStability(oneDecimalFormat.parse(oneDecimalFormat.format(selfEnergyH[offset][size])).floatValue());
			mPrimer.setPairCount(selfLengthH[offset][size]);

			mPrimer.setHairpinEnergy(oneDecimalFormat.parse(oneDecimalFormat.format(selfEnergyB[offset][size])).floatValue());
			mPrimer.setGcCount(selfLengthC[offset][size]);

			mPrimer.setSelfDimerEnergy(oneDecimalFormat.parse(oneDecimalFormat.format(selfEnergyD[offset][size])).floatValue());
			mPrimer.setRunCount(selfLengthD[offset][size]);
			mPrimer.setGcClamp(gcClampThreePrime[offset + searchStart]);
			mPrimer.setEndDg3(oneDecimalFormat.parse(oneDecimalFormat.format(spareMatrix[offset + searchStart][size])).floatValue());
		}catch(Exception ex){
			ex.printStackTrace();
		}

	}

	/**
	 * Runs the whole selection and pairing; when no pair is kept, it stores an annotation listing
	 * the pair-level reject counts and returns false.
	 */
	@Override
	protected boolean isReady() {
		baseOffset = selectCandidates();
		if (baseOffset < 1) {
			StringBuffer pairAnnotation = new StringBuffer(" No primer pairs found:  ");
			int sumRejected = tmMismatchRejects
					+ prodLenRejects + highTaRejects + lowTaRejects
					+ ambiguousRejects + crossDimerRejects
					+ avoidedRegionCount + snpRejects + ampliconTmRejects;
			if (sumRejected > 0) {
				pairAnnotation.append(integerFormat
						.format(sumRejected));
				pairAnnotation.append(" rejected (");
				if (prodLenRejects > 0) {
					pairAnnotation.append("  ProdLen: ");
					pairAnnotation.append(integerFormat.format(prodLenRejects));
				}
				if (tmMismatchRejects > 0) {
					pairAnnotation.append("  TmMismatch: ");
					pairAnnotation.append(integerFormat.format(tmMismatchRejects));
				}
				if (ambiguousRejects > 0) {
					pairAnnotation.append("  Ambiguous Bases: ");
					pairAnnotation.append(integerFormat.format(ambiguousRejects));
				}
				if (highTaRejects > 0) {
					pairAnnotation.append("  High TaOpt: ");
					pairAnnotation.append(integerFormat.format(highTaRejects));
				}
				if (lowTaRejects > 0) {
					pairAnnotation.append("  Low TaOpt: ");
					pairAnnotation.append(integerFormat.format(lowTaRejects));
				}
				if (crossDimerRejects > 0) {
					pairAnnotation.append("  Cross Dimer: ");
					pairAnnotation.append(integerFormat.format(crossDimerRejects));
				}
				if (avoidedRegionCount > 0.0f) {
					pairAnnotation.append("  Beacon Avoided Region: ");
					pairAnnotation.append(oneDecimalFormat.format(avoidedRegionCount));
				}
				if (snpRejects > 0.0f) {
					pairAnnotation.append("  SNP Region: ");
					pairAnnotation.append(oneDecimalFormat.format(snpRejects));
				}
				if (ampliconTmRejects > 0) {
					pairAnnotation.append(" Amplicon Tm Diff.: ");
					pairAnnotation.append(oneDecimalFormat
							.format(ampliconTmRejects));
				}
				pairAnnotation.append(" )");
			}
			setAnnotation(pairAnnotation.toString());
			return false;
		} else {
			return true;
		}
	}

	// Keeps the best sense candidates sorted by score.
	protected int collectSenseCandidates() {
		// The last slot only carries the entry pushed out of the kept slots, so at most outermost
		// candidates are kept.
		int outermost = forwardCandidates.length - 1;
		int active = 0;
		ScoredPosition work = new ScoredPosition();
		ScoredPosition tmp = new ScoredPosition();
		for (int j = leftMargin; j <= extraLength; j++) {
			for (int size = 0; size < lengthRange; size++) {
				float energy = energyMatrixC[j][size];				
				// Rejected candidates score 99.9 or 100 and never pass tmLow. A candidate goes
				// before the first worse entry and the rest shift down one slot; equal scores keep
				// the earlier candidate first.
				if (energy < tmLow) {
					boolean moving = false;
					for (int k = 0; (k < outermost); k++) {
						if ((!moving) && (energy < forwardCandidates[k].score)) {         
							moving = true;						
							active++;
							work.copyFrom(forwardCandidates[k]);
							forwardCandidates[k].setAll(j, size, energy);
						}
						if (moving) {
							tmp.copyFrom(forwardCandidates[k + 1]);
							forwardCandidates[k + 1].copyFrom(work);
							work.copyFrom(tmp);
						}
					}
				}
				active = Math.min(active, outermost);
				// The Ta term is removed only after ranking, so pair demerits leave Ta to the
				// amplicon test in combinePairs; running this twice would remove it twice.
				if (!optimizeTm) {
					energyMatrixC[j][size] = energyMatrixC[j][size]
							- energyMatrixB[j][size];
				}
			}
		}
		return (active);
	}

	// Keeps the best antisense candidates sorted by score.
	protected int collectAntisenseCandidates() {

		ScoredPosition work = new ScoredPosition();
		ScoredPosition tmp = new ScoredPosition();
		int outermost = reverseCandidates.length - 1;
		int active = 0;
		for (int j = searchStart; j <= extraOffset; j++) {
			for (int size = 0; size < lengthRange; size++) {
				float energy = energyMatrixD[j][size];
				// Same sorted insertion as the sense method, with tmHigh as the cut-off and
				// energyMatrixA holding the Ta term removed after ranking.
				if (energy < tmHigh) {
					boolean moving = false;
					for (int k = 0; (k < outermost); k++) {
						if ((!moving)
								&& (energy < reverseCandidates[k].score)) {
							moving = true;
							active++;
							work.copyFrom(reverseCandidates[k]);
							reverseCandidates[k].setAll(j, size, energy);
						}
						if (moving) {
							tmp.copyFrom(reverseCandidates[k + 1]);
							reverseCandidates[k + 1].copyFrom(work);
							work.copyFrom(tmp);
						}
					}
				}
				active = Math.min(active, outermost);
				if (!optimizeTm) {
					energyMatrixD[j][size] = energyMatrixD[j][size]
							- energyMatrixA[j][size];
				}
			}
		}
		return (active);
	}

	/**
	 * Keeps (searchEffort + 1) times the integer square root of 1 + candidates / lengthRange,
	 * using integer division, but never more than the candidates found: 400 candidates,
	 * lengthRange 10 and effort 4 give 5 times 6, so 30 are kept. Each array gets one extra slot,
	 * and every slot starts at 99.9 so any real candidate displaces it.
	 */
	protected int selectCandidates() {
		int concentration = primerParams.getSearchEffort() + 1;
		// This gives the best sense candidates, not all the valid candidates.
		int forwardOffset = Math.min(candidateCount, concentration
				* (int) Math.sqrt(1 + (candidateCount / lengthRange)));
		forwardCandidates = new ScoredPosition[forwardOffset + 1];
		for (int j = 0; (j <= forwardOffset); j++) {
			float score = 99.9f;
			forwardCandidates[j] = new ScoredPosition(score);
		}
		collectSenseCandidates();

		// Same for anti-sense candidates.
		int reverseOffset = Math.min(candidateIndex, concentration
				* (int) Math.sqrt(1 + (candidateIndex / lengthRange)));
		reverseCandidates = new ScoredPosition[reverseOffset + 1];
		for (int j = 0; (j <= reverseOffset); j++) {
			float score = 99.9f;
			reverseCandidates[j] = new ScoredPosition(score);
		}						
		collectAntisenseCandidates();
		return combinePairs();
	}

	// Combines sense and antisense candidates into the best scoring pairs.
	protected int combinePairs() {
		int outermost = 0;
		DimerResult.setGlobalCount(minLength2);
		// Set up the best pair data structures.
		pairCandidates = new DimerResult[tempOffset + 1];
		for (int k = 0; (k <= tempOffset); k++) {
			float score = 99.9f;
			pairCandidates[k] = new DimerResult(score);
		}
		DimerResult work = new DimerResult();
		DimerResult tmp = new DimerResult();
		DimerResult test = new DimerResult();

		float[] pairCounts = { 0.0f, 0.0f };
		// Without Tm optimisation, each strand cut-off drops by one and the pair threshold grows
		// by one. The fields keep these changes for fillRecord, fillRecordReverse and
		// buildCandidates, and a second call would change them again. The threshold then grows by
		// both cut-offs: mode 2 with optimisation and no structure avoidance gives 4 + 8 + 8 = 20.
		if (!optimizeTm) {
			tmHigh--;
			tmLow--;
			pairDgThreshold++;
		}
		pairDgThreshold += tmLow + tmHigh;
		// A Tm gap equal to getMaxTmMismatch scores 0.998; with a maximum of 2, a gap of 2.1 gives
		// about 1.1 and is counted in tmMismatchRejects.
		float weight = 0.999f / primerParams.getMaxTmMismatch();
		int maxAmpliconN = primerParams.getMaxAmpliconN();
		baseOffset = 0;
		int singleMaxCount = forwardCandidates.length -1;
		int totalMaxCount = reverseCandidates.length -1;
		// progressUnits returns 0 in this class, so the update every progressInterval sense
		// candidates passes 0.
		int interval = progressUnits(singleMaxCount);
		// Only kept slots are paired; the overflow slot of each array is skipped.
		for (int i = 0; (i < singleMaxCount) && resultStore.c(); i++) {
			if ((i + 1) % progressInterval == 0) {
				resultStore.updateCurrentValue(interval);
			}
			int alpha = forwardCandidates[i].startIndex;
			int beta = forwardCandidates[i].endIndex;
			for (int j = 0; (j < totalMaxCount); j++) {
				int teta = reverseCandidates[j].startIndex;
				int delta = reverseCandidates[j].endIndex;
				// The antisense primer must start at least two bases after the sense primer's last
				// base: a sense primer at 10 with size 2 and minLength2 18 covers 10 to 29, so
				// teta must be 31 or more.
				if (alpha + beta + minLength2 + 1 > teta) {
					// the primers overlap
					prodLenRejects++;
				} else {
					// The bar is the threshold or, once the list has filled, the score of the
					// worst kept pair, so later pairs must beat it; each step below adds a term
					// and re-checks the bar to stop early.
					float constraint = Math.min(pairDgThreshold, pairCandidates[tempOffset - 1].rating);
					float tmDiff = weight * (tmMatrix[alpha][beta] - tmMatrix[teta][delta]);
					float tmPenalty = tmDiff * tmDiff;
					float demerit = energyMatrixC[alpha][beta] + energyMatrixD[teta][delta];
					demerit = demerit + tmPenalty;

					if (tmPenalty > 1.0f) {
						tmMismatchRejects++;
					} else if (demerit < constraint) {
						int toStart, toEnd;
						float prodRangeVal;
						// In range mode the product span is moved into template-range coordinates
						// and clamped to 0 and the range size before the structure lookup; a value
						// of 1 or more skips the pair.
						if(rangeMode){
							if(rangeOffset + alpha >= 0){
								toStart = alpha + rangeOffset;
							}else{
								toStart = 0;
							}
							int rangeSize = template.getRangeTo() - template.getRangeFrom();
							if((teta + minLength2 + delta + rangeOffset) < rangeSize){
								toEnd = teta + minLength2 + delta + rangeOffset;
							}else{
								toEnd = rangeSize;
							}
							prodRangeVal = energyTable.energyRange(toStart, toEnd);
						}else{
							prodRangeVal = energyTable.energyRange(alpha, teta + minLength2 + delta);
						}
						demerit += prodRangeVal; 
						if (prodRangeVal >= 1) { 
							hybridRejects++;
							continue;
						}
						if (demerit < constraint) {
							// Product length runs from the sense start to the antisense end: sense
							// at 10 and antisense at 150, with minLength2 18 and size 2, give 160.
							int prodSize = teta + minLength2 + delta - alpha;
							// beaconPenalty returns 0 in this class, so this step never rejects
							// here.
							float prodPenaltyB = beaconPenalty(prodSize);
							demerit += prodPenaltyB;
							if (prodPenaltyB > 1) {
								avoidedRegionCount++;
								continue;
							}
							if (demerit < constraint) {

								if ((prodSize < minProductLen) || (prodSize > maxProductLen)) {
									prodLenRejects++;
									continue;
								}

								// Ambiguous bases between the primers cost the squared share of
								// getMaxAmpliconN, so 2 of 4 gives about 0.25; more than the
								// maximum, or any at all when the maximum is 0, gives 99.9 and
								// skips the pair.
								int prodDiffA = countAmbiguousInRange(alpha + beta, teta - 1);
								float prodDiffB;
								if (prodDiffA > 0) {
									if (prodDiffA <= maxAmpliconN) {
										prodDiffB = 0.999f * prodDiffA / maxAmpliconN;
										prodDiffB *= prodDiffB;
									} else {	
										prodDiffB = 99.9f;
									}
								} else {
									prodDiffB = 0.0f;
								}
								demerit += prodDiffB;

								if (prodDiffB > 1) {
									ambiguousRejects++;
									continue;
								}
								if (demerit < constraint) {
									// Pair Ta comes from computeClampScore on the lower primer Tm
									// and the amplicon Tm; unlike the per-primer term, it is not
									// halved before scaling by scoreLimitB.
									float ampliconTm = computeBasicTm(alpha, alpha + prodSize - 1);  
									float rating = computeClampScore(Math.min(tmMatrix[alpha][beta],
											tmMatrix[teta][delta]), ampliconTm);
									float prodDiffC;
									if (optimizeTm) {
										prodDiffC = 0.0f;
									} else {
										prodDiffC = scoreLimitB * (rating - idealTa);

										if (prodDiffC >= 1.0f) {
											highTaRejects++;
										}
										if (prodDiffC <= -1.0f) {
											lowTaRejects++;
										}
										prodDiffC *= prodDiffC;
									}
									demerit += prodDiffC;
									if ((prodDiffC < 1.0f) && (demerit < constraint)) {
										// Cross-dimer energies come back as two values, scaled by
										// tmFactor and saltFactor from the internal and 3' end
										// limits; either squared term above 1 skips the pair.
										float[] dimerMatp = computeDimerEnergies(alpha, minLength2 + beta, teta, minLength2 + delta);
										float prodDiffD = tmFactor * dimerMatp[0];
										prodDiffD = (prodDiffD*prodDiffD);

										float prodDiffE = saltFactor * dimerMatp[1];
										prodDiffE = (prodDiffE*prodDiffE);
										demerit = demerit + prodDiffD + prodDiffE;
										if ((prodDiffD > 1) || (prodDiffE > 1)) {
											crossDimerRejects++;
											continue;
										}
										if (demerit < constraint) {
											test.setAll(alpha, beta, teta, delta, demerit, prodDiffA, rating, dimerMatp[0], dimerMatp[1], bestMatchLength, bestMatchOffset); 
																
											// With a single kept slot, a better pair simply
											// replaces the one held.
											if (tempOffset == 1) {
												if (test.rating < pairCandidates[0].rating) {
													pairCandidates[0].copyFrom(test);
													baseOffset = 1;
												}
											} else {
												// insert into the sorted list, skipping overlapping pairs
												boolean moving = false;
												// Scans the kept pairs plus one slot. If
												// test.overlaps a better kept pair, it is not
												// inserted. After insertion, if it overlaps an entry
												// being pushed down, that entry is dropped instead
												// of shifted and the count is restored.
												for (int k = 0; ((k < tempOffset) && (k < (baseOffset +1))); k++) {
													if (!moving) {
														if (test.rating < pairCandidates[k].rating) {
															moving = true;
															baseOffset++;
															work.copyFrom(pairCandidates[k]);
															pairCandidates[k].copyFrom(test);
														} else if (test.overlaps(pairCandidates[k])) {
															break;
														}
													}
													if (moving) {
														if (test.overlaps(work)) {
															baseOffset--;
															break;
														}
														tmp.copyFrom(pairCandidates[k + 1]);														
														pairCandidates[k + 1].copyFrom(work);
														work.copyFrom(tmp);
													}
												}												
											}
											// Insertions past the kept slots push entries into the
											// overflow slot, so the count is capped at tempOffset.
											if(baseOffset > tempOffset){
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
		return baseOffset;
	}

	protected float beaconPenalty(int prodLength) {
		return 0.0f;
	}

	protected void onDesignStart() {
	}

	/**
	 * Reads the single primer and its strand from primerParams and, in range mode, rewrites the bp
	 * range from where that primer sits; call it before countCandidates so the window setup sees
	 * the range.
	 */
	public void setRangeMode(boolean rangeMode) {
		this.rangeMode = rangeMode;
		singlePrimer = primerParams.getSinglePrimer();
		sense = primerParams.isSense();
		if (rangeMode) {
			applySearchRange(singlePrimer, sense);
		}
	}
	public boolean isRangeMode() {
		return rangeMode;
	}
	protected int progressUnits(int maxCountA) {
		return 0;
	}
	public void setRangeSet(boolean rangeSet) {
		this.rangeSet = rangeSet;
	}

}
