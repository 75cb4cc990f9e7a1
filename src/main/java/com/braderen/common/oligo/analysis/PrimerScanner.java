package com.braderen.common.oligo.analysis;

import com.braderen.common.general.data.SearchOptions;
import com.braderen.common.general.data.SequenceData;
import com.braderen.common.general.utility.GeneralUtility;
import com.braderen.common.oligo.constraint.DefaultEnergyModel;
import com.braderen.common.oligo.constraint.OligoScorer;
import com.braderen.common.oligo.data.AlignmentScore;
import com.braderen.common.oligo.data.Dimer;
import com.braderen.common.oligo.data.OligoCandidate;
import com.braderen.common.oligo.data.OligoParameters;
import com.braderen.common.oligo.data.ReactionConditions;
import com.braderen.common.oligo.data.SequenceUtils;
import com.braderen.common.snp.data.Snp;

import java.text.DecimalFormat;
import java.text.ParseException;
import java.util.List;
import java.util.TreeSet;
import java.util.Vector;

/**
 * Base class for scanning a DNA sequence for primer or probe candidates. Builds
 * per-position tables for self-pairing, runs, ambiguous bases, GC clamps and
 * melting temperatures, and scores hairpins and dimers.
 */
public abstract class PrimerScanner extends OligoThermodynamics {

	protected OligoScorer thermoModel = new DefaultEnergyModel();

	// Thresholds used while searching for paired stems and repeats
	protected int minPairedBases;
	protected int minPairedBasesAlt;
	protected int minStemScore;
	protected int minRepeatCount;

	protected final int STRAND_TOP = 0;
	protected final int STRAND_BOTTOM = 1;

	protected final int MODE_NONE = 0;
	protected final int MODE_FIRST = 1;

	protected final int END_NONE = 0;
	protected final int END_FIVE = 1;
	protected final int END_THREE = 2;
	protected final int END_BOTH = 4;

	protected final float MAX_PERCENT = 99.9F;
	protected final float PENALTY_OFFSET = 4.0F;

	protected int minEndLength = 2;

	protected String errorMessage = "";

	protected int candidateCount;
	protected int candidateIndex;

	protected int leftMargin = 0;
	protected int searchStart = 0;

	protected int extraLength = 0;
	protected int extraOffset = 0;

	protected int hairpinCount;
	protected int dimerCount;
	protected int runCount;
	protected int mismatchCount;

	protected int lengthRange; // maxLength - minLength2 + 1

	protected int snpPosition = Integer.MAX_VALUE;

	protected int ambiguousCount;
	protected String sequence;

	protected int rawSequenceLength;
	protected String sequenceText;
	protected int sequenceLength;

	protected String sourceSequence;
	protected String complementSequence;

	protected int sequenceOffset;
	protected int offsetBias = 0;
	protected int baseOffset = 0;
	protected int tempOffset;

	protected int minLength2 = 0;
	protected int maxLength = 0;
	protected int unusedCounter;
	protected int state = 0;
	protected int totalProblems = 0;

	protected float idealTm = 0f;

	// Rejection reason counters
	protected int highTaCount;
	protected int lowTaCount;
	protected int positionCount;
	protected int runsCount;
	protected int ambiguousBaseCount;
	protected int hairpinProblemCount;
	protected int dimerProblemCount;
	protected int highTmCount;
	protected int lowTmCount;
	protected int spareCount;
	protected int avoidedRegionCount;

	protected float scoreLimitA = 0f;
	protected float scoreLimitB = 0f;

	protected float inverseMaxRunLen = 0f;
	protected float inverseHairpinDG = 0f;
	protected float inverseDimerDG = 0f;
	protected float inverseSelfDimerDG = 0f;
	protected float inverseAmbigDG = 0f;

	protected float tmFactor = 0f;
	protected float saltFactor = 0f;
	protected float mgFactor = 0f;

	protected float tmLow;

	protected float tmHigh;

	protected float taLow;

	protected float taHigh;

	protected SearchOptions runSettings = null;

	protected SequenceData resultStore;

	private StringBuffer annotation = new StringBuffer();

	protected float[][] tmMatrix;

	protected float[][] energyMatrixA;

	protected float[][] energyMatrixB;

	protected float[][] energyMatrixC;

	protected float[][] energyMatrixD;

	protected float[][] crossEnergy;

	protected float[][] crossEnergyAlt;

	protected int[][] crossLength;

	protected int[][] crossLengthAlt;

	protected float[][] selfEnergyA;

	protected float[][] selfEnergyB;

	protected float[][] selfEnergyC;

	protected float[][] selfEnergyD;

	protected float[][] selfEnergyE;

	protected float[][] selfEnergyF;

	protected float[][] selfEnergyG;

	protected float[][] selfEnergyH;

	protected byte[][] selfLengthA;

	protected byte[][] selfLengthB;

	protected byte[][] selfLengthC;

	protected byte[][] selfLengthD;

	protected byte[][] selfLengthE;

	protected byte[][] selfLengthF;

	protected byte[][] selfLengthG;

	protected byte[][] selfLengthH;

	protected int[] baseIndex;
	protected int[] ambiguousPositions;

	/* Per position and per length information */
	// True where a candidate starting at the position with the given length
	// index covers an ambiguous base.
	protected boolean[][] ambiguousMask;

	/* longest single-base or dinucleotide repeat for each start position and
	 * length index */
	protected int[][] bestRunScores;

	// Prefix sums of dnaDeltaH over neighbouring bases
	protected float[] cumulativeDG;

	// Prefix sums of dnaDeltaS over neighbouring bases
	protected float[] cumulativeDS;

	protected float[][] spareMatrix;

	// Number of CpG steps in the complement sequence per start and length
	protected int[][] gcStepCounts;

	// Number of mismatches between the sequence and its complement sequence
	protected int[][] mismatchCounts;

	// GC clamp scores counted back from each position
	protected byte[] gcClampFivePrime;

	// GC clamp scores counted forward from each position
	protected byte[] gcClampThreePrime;

	protected TreeSet[] sortedStrands = new TreeSet[2];

	// Possible base pairings
	protected final boolean[][] stackingAllowed = { { false, false, false, false, false, false }, // UNDEFINED
			{ false, false, false, false, true, false }, // A
			{ false, false, false, true, false, false }, // C
			{ false, false, true, false, false, false }, // G
			{ false, true, false, false, false, false }, // T
			{ false, false, false, false, false, false } // N
	};

	protected final float[] saltTable = { 0.0f, 0.0f, 0.0f, 5.2f, 4.5f, 4.4f, 4.3f, 4.1f,
			4.1f, 4.2f, 4.3f, 4.5f, 4.9f, 5.2f, 5.6f, 5.8f, 6.1f, 6.4f, 6.7f, 6.9f, 7.1f,
			7.3f, 7.5f, 7.7f, 7.9f, 8.1f, 8.3f, 8.4f, 8.6f, 8.8f, 8.9f, 9.1f, 9.2f, 9.3f,
			9.4f, 9.5f, 9.7f, 9.8f, 9.9f, 10.0f, 10.1f, 10.2f, 10.3f, 10.4f, 10.5f, 10.6f,
			10.6f, 10.7f, 10.8f, 10.9f, 11.0f, 11.0f, 11.1f, 11.1f, 11.2f, 11.2f, 11.3f,
			11.3f, 11.3f, 11.4f, 11.4f, 11.5f, 11.5f, 11.5f, 11.6f, 11.6f, 11.7f, 11.7f,
			11.7f, 11.8f, 11.8f, 11.9f, 11.9f, 11.9f, 11.9f, 11.9f, 12.0f, 12.0f, 12.0f,
			12.0f, 12.0f, 12.1f, 12.1f, 12.1f, 12.1f, 12.1f, 12.1f, 12.1f, 12.1f, 12.1f,
			12.1f, 12.2f, 12.2f, 12.2f, 12.2f, 12.2f, 12.2f, 12.2f, 12.2f, 12.2f, 12.2f,
			12.3f };
	protected com.braderen.common.oligo.data.OligoParameters parameters;
	protected com.braderen.common.snp.data.Snp snp;

	/**
	 * Initializes the primer scanner with sequence input, SNP data, result
	 * storage, oligo parameters, reaction conditions, and search options.
	 *
	 * @param sequence
	 *            sequence text
	 * @param snp
	 *            SNP information
	 * @param resultStore
	 *            destination for scan results
	 * @param oligoParameters
	 *            oligo constraints
	 * @param reactionConditions
	 *            reaction environment
	 * @param searchOptions
	 *            scanning options
	 * @param thermoModel
	 *            energy model implementation
	 */
	public PrimerScanner(String sequence, com.braderen.common.snp.data.Snp snp,
			SequenceData resultStore, com.braderen.common.oligo.data.OligoParameters oligoParameters,
			com.braderen.common.oligo.data.ReactionConditions reactionConditions,
			SearchOptions searchOptions, OligoScorer thermoModel) {
		super(reactionConditions);
		this.snp = new Snp();
		this.resultStore = resultStore;
		this.parameters = oligoParameters;
		this.runSettings = searchOptions;

		try {
			this.sequence = sequence;

			onInit();

			this.sequence = GeneralUtility.normalizeSequence(this.sequence);
			rawSequenceLength = this.sequence.length();
			com.braderen.common.snp.data.Snp currentSnp = new Snp();

			// The given SNP is used only in "Selected" mode. Otherwise an empty Snp supplies the
			// position.
			if (this.runSettings.getSnpMode().equals("Selected")) {
				currentSnp = snp;
			}

			this.snp = currentSnp;
			this.snpPosition = currentSnp.getSNPLocation();

		} catch (Exception exception) {
			// A failure here is only printed. initialize still runs with whatever sequence and SNP
			// were set.
			exception.printStackTrace();

		}

		initialize();
		this.thermoModel = thermoModel;
	}

	/**
	 * Initializes the primer scanner with explicit SNP data, result storage,
	 * oligo parameters, reaction conditions, search options, and an offset
	 * added to reported positions.
	 *
	 * @param sequence
	 *            raw sequence text
	 * @param snp
	 *            associated SNP information
	 * @param resultStore
	 *            destination for scan output
	 * @param oligoParameters
	 *            design constraints
	 * @param reactionConditions
	 *            thermodynamic conditions
	 * @param searchOptions
	 *            search behavior options
	 * @param thermoModel
	 *            thermodynamic model implementation
	 * @param offsetBias
	 *            offset added to reported positions
	 */
	public PrimerScanner(String sequence, com.braderen.common.snp.data.Snp snp,
			SequenceData resultStore,
			com.braderen.common.oligo.data.OligoParameters oligoParameters,
			com.braderen.common.oligo.data.ReactionConditions reactionConditions,
			SearchOptions searchOptions, OligoScorer thermoModel, int offsetBias) {
		super(reactionConditions);
		this.snp = new Snp();
		this.resultStore = resultStore;
		this.parameters = oligoParameters;
		this.runSettings = searchOptions;

		// Shift reported positions
		this.offsetBias = offsetBias;

		try {
			this.sequence = sequence;

			onInit();

			this.sequence = GeneralUtility.normalizeSequence(this.sequence);
			rawSequenceLength = this.sequence.length();

			com.braderen.common.snp.data.Snp currentSnp = new Snp();

			if (this.runSettings.getSnpMode().equals("Selected")) {
				currentSnp = snp;
			}

			this.snp = currentSnp;
			this.snpPosition = currentSnp.getSNPLocation();

		} catch (Exception exception) {
			exception.printStackTrace();

		}

		initialize();
		this.thermoModel = thermoModel;
	}

	/**
	 * Initializes the primer scanner for a raw sequence without explicit SNP
	 * handling.
	 *
	 * @param resultStore
	 *            destination for scan results
	 * @param oligoParameters
	 *            design constraints
	 * @param reactionConditions
	 *            thermodynamic conditions
	 * @param searchOptions
	 *            way to analyze
	 * @param sequence
	 *            target sequence
	 * @param thermoModel
	 *            thermodynamic model implementation
	 */
	public PrimerScanner(SequenceData resultStore,
			com.braderen.common.oligo.data.OligoParameters oligoParameters,
			com.braderen.common.oligo.data.ReactionConditions reactionConditions,
			SearchOptions searchOptions, String sequence, OligoScorer thermoModel) {
		super(reactionConditions);
		this.snp = new Snp();
		this.resultStore = resultStore;
		this.parameters = oligoParameters;
		this.runSettings = searchOptions;

		// This form skips onInit and normalization, so the sequence is used as given.
		this.sequence = sequence;
		rawSequenceLength = this.sequence.length();

		Snp currentSnp = new Snp();
		this.snp = currentSnp;
		this.snpPosition = currentSnp.getSNPLocation();

		initialize();
		this.thermoModel = thermoModel;
	}

	/**
	 * Creates a scanner from reaction conditions and a sequence only.
	 *
	 * @param reactionConditions
	 *            thermodynamic conditions
	 * @param sequence
	 *            sequence text
	 */
	public PrimerScanner(ReactionConditions reactionConditions, String sequence) {
		// This form sets no parameters, options or result store and does not call initialize.
		super(reactionConditions);
		this.snp = new Snp();
		this.sequence = sequence;
	}

	/**
	 * Configures internal scanning parameters from the current oligo design.
	 */
	private void initialize() {
		resultStore.setOptions(runSettings.getOptions());
		minPairedBases = 3;
		minPairedBasesAlt = 2;
		minStemScore = 3;
		minRepeatCount = 2;
		minLength2 = parameters.getMinLength();
		maxLength = parameters.getMaxLength();

		// Swapped bounds are accepted, so lengthRange is always at least 1. Example: 18 and 25
		// give 8 lengths.
		if (minLength2 > maxLength) {
			int tmp = minLength2;
			minLength2 = maxLength;
			maxLength = tmp;
		}

		lengthRange = maxLength - minLength2 + 1;
		state = 0;
		idealTm = parameters.getIdealTm();
		// The factors scale values into just below 1. A zero limit gives a float infinity, not an
		// exception.
		inverseMaxRunLen = .999f / parameters.getMaxRunLen();
		inverseHairpinDG = .999f / parameters.getHairpinInternalDG();
		inverseSelfDimerDG = .999f / parameters.getSelfDimerInternalDG();
		sortedStrands[0] = new TreeSet<>();
		sortedStrands[1] = new TreeSet<>();
	}

	/**
	 * Hook called before the sequence is normalized; does nothing by default.
	 */
	protected void onInit() {
	}

	/**
	 * Stores annotation text and sets the state to 1.
	 *
	 * @param annotation
	 *            annotation text
	 */
	public void setAnnotation(String annotation) {
		this.annotation = new StringBuffer(annotation);
		this.state = 1;
	}

	/**
	 * Returns annotation text.
	 *
	 * @return annotation text
	 */
	public String getAnnotation() {
		return annotation.toString();
	}

	/**
	 * Converts a sequence into index of the alphabet characters.
	 */
	protected void encodeSequence() {
		// Codes are A=1, C=2, G=3, T=4, N=5. Any other character becomes 0, which never pairs in
		// stackingAllowed.
		baseIndex = new int[sequenceLength];
		String alphab = new String("ACGTN");

		for (int a = 0; a < sequenceLength; a++)
			baseIndex[a] = alphab.indexOf(sequenceText.charAt(a)) + 1;
	}

	/**
	 * Returns alphabet string for the substring between two indexes.
	 *
	 * @param i1
	 *            start index
	 * @param i2
	 *            end index
	 * @return alphabet label of the subsequence
	 */
	protected String subsequenceString(int i1, int i2) {
		String alphabet = new String("ACGTN");
		StringBuffer s = new StringBuffer();

		for (int i = i1; i <= i2; i++)
			s.append(alphabet.charAt(baseIndex[i] - 1));

		return s.toString();
	}

	/**
	 * Computes self-complementary pairs.
	 */
	protected void computeSelfPairs() {
		int a, aEnd, bEnd, limit;
		int aFoot1;
		int i, j, len, len1, len2;
		boolean status;

		int n = maxLength + extraLength + 1;
		int n1 = sequenceLength - searchStart + 1;
		selfEnergyA = new float[n][lengthRange];
		selfEnergyC = new float[n][lengthRange];
		selfEnergyE = new float[n][lengthRange];
		selfEnergyG = new float[n][lengthRange];
		selfLengthA = new byte[n][lengthRange];
		selfLengthC = new byte[n][lengthRange];
		selfLengthE = new byte[n][lengthRange];
		selfLengthG = new byte[n][lengthRange];

		selfEnergyB = new float[n1][lengthRange];
		selfEnergyD = new float[n1][lengthRange];
		selfEnergyF = new float[n1][lengthRange];
		selfEnergyH = new float[n1][lengthRange];
		selfLengthB = new byte[n1][lengthRange];
		selfLengthD = new byte[n1][lengthRange];
		selfLengthF = new byte[n1][lengthRange];
		selfLengthH = new byte[n1][lengthRange];

		for (a = sequenceLength - 3; a >= searchStart; a--) {
			for (i = 0; i < 2; i++) {
				aFoot1 = len1 = len2 = 0;
				// limit keeps aEnd at most sequenceLength - 1 and bEnd at least 1, so baseIndex
				// stays in range for every j the loop can reach.
				limit = Math.min(sequenceLength - 1 - (a + i + 1), a - 1);
				len = Math.min(1 + (maxLength / 2), limit);
				status = false;

				// Past len the stem is only followed while the bases keep pairing
				for (j = 0; (j <= len) || ((status == true) && (j < limit)); j++) {
					aEnd = a + i + 1 + j;
					bEnd = a - j;
					// Rows and columns follow baseIndex codes: 0 for a character outside ACGTN,
					// then A=1, C=2, G=3, T=4, N=5. Only A-T and C-G pairs are true, so N and
					// unknown characters always break a stem.
					status = stackingAllowed[baseIndex[aEnd]][baseIndex[bEnd]];

					if (status == true) {
						// With i=0 the first two pairs are not counted in len1, and with i=1 only
						// the first. This keeps the pairs closest to the loop out of the
						// paired-base count.
						if (j > 1 - i)
							len1++;

						// A pair directly across a zero-width gap marks the whole stem so that
						// each of its pairs adds 2 to len2 instead of 1.
						if ((j == 0) && (i == 0))
							aFoot1 = 1;

						if (aFoot1 != 0)
							len2 += 2;
						else
							len2++;

						// A stem still pairing at the last forced offset is recorded here, because
						// the loop may end before a mismatch would flush it.
						if (j == len) {
							if (len1 >= minPairedBases)
								recordPairs(2, aEnd, bEnd, len1);

							if (len2 >= minStemScore)
								recordPairs(aFoot1 != 0 ? 1 : 0, aEnd, bEnd, len2);
						}
					} // end if (status == true)
					else {
						// A mismatch closes the stem one step back, which is why the ends are aEnd
						// - 1 and bEnd + 1.
						if (len1 >= minPairedBases)
							recordPairs(2, aEnd - 1, bEnd + 1, len1);

						len1 = 0;

						if (len2 >= minStemScore)
							recordPairs(aFoot1 != 0 ? 1 : 0, aEnd - 1, bEnd + 1, len2);

						len2 = 0;
						aFoot1 = 0;
					} // end else
				} // end for

			} // end for i = 0 to 1

		} // end for a = sequenceLength - 3 to searchStart

		// Same stem search, limited to positions up to maxLength + extraLength. Results go to the
		// A/C/E/G tables, which are indexed from 0 rather than from searchStart.
		for (a = maxLength + extraLength; a >= 2; a--) {
			for (i = 0; i < 2; i++) {
				aFoot1 = len1 = len2 = 0;
				// Unlike the first pass, bEnd may reach index 0 here.
				limit = Math.min(sequenceLength - 1 - (a + i + 1), a);
				len = Math.min(1 + (maxLength / 2), limit);
				status = false;

				for (j = 0; (j <= len) || ((status == true) && (j < limit)); j++) {
					aEnd = a + i + 1 + j;
					bEnd = a - j;
					status = stackingAllowed[baseIndex[aEnd]][baseIndex[bEnd]];

					if (status == true) {
						if (j > 1 - i)
							len1++;

						if ((j == 0) && (i == 0))
							aFoot1 = 1;

						if (aFoot1 != 0)
							len2 += 2;
						else
							len2++;

						if (j == len) {
							if (len1 >= minPairedBases)
								recordSelfPairs(2, aEnd, bEnd, len1);

							if (len2 >= minStemScore)
								recordSelfPairs(aFoot1 != 0 ? 1 : 0, aEnd, bEnd, len2);
						}
					} // end if (status == true)
					else {
						if (len1 >= minPairedBases)
							recordSelfPairs(2, aEnd - 1, bEnd + 1, len1);

						len1 = 0;

						if (len2 >= minStemScore)
							recordSelfPairs(aFoot1 != 0 ? 1 : 0, aEnd - 1, bEnd + 1, len2);

						len2 = 0;
						aFoot1 = 0;
					} // end else
				} // end for

			} // end for i = 0 to 1

		} // end for a = maxLength + extraLength to 2

	}

	/**
	 * Computes pair formation energies for cross-strand interactions.
	 */
	protected void computeCrossPairs() {
		int a, aEnd, bEnd, limit;
		int aFoot1;
		int i, j, len, len1, len2;
		boolean status;

		crossLength = new int[sequenceLength][lengthRange];
		crossLengthAlt = new int[sequenceLength][lengthRange];
		crossEnergy = new float[sequenceLength][lengthRange];
		crossEnergyAlt = new float[sequenceLength][lengthRange];

		// Stems are searched over the whole sequence. Each found stem is then spread into
		// crossEnergy/crossEnergyAlt for every window that overlaps it.
		for (a = sequenceLength - 3; a >= 2; a--) {
			for (i = 0; i < 2; i++) {
				aFoot1 = len1 = len2 = 0;
				limit = Math.min(sequenceLength - 1 - (a + i + 1), a);
				len = Math.min(1 + (maxLength / 2), limit);
				status = false;

				for (j = 0; (j <= len) || ((status == true) && (j < limit)); j++) {
					aEnd = a + i + 1 + j;
					bEnd = a - j;
					status = stackingAllowed[baseIndex[aEnd]][baseIndex[bEnd]];

					if (status == true) {
						if (j > 1 - i)
							len1++;

						if ((j == 0) && (i == 0))
							aFoot1 = 1;

						if (aFoot1 != 0)
							len2 += 2;
						else
							len2++;

						if (j == len) {
							if (len1 >= minPairedBases)
								recordCrossPairs(2, aEnd, bEnd, len1);

							if (len2 >= minStemScore)
								recordCrossPairs(aFoot1 != 0 ? 1 : 0, aEnd, bEnd, len2);
						}
					} // end if (status == true)
					else {
						if (len1 >= minPairedBases)
							recordCrossPairs(2, aEnd - 1, bEnd + 1, len1);

						len1 = 0;

						if (len2 >= minStemScore)
							recordCrossPairs(aFoot1 != 0 ? 1 : 0, aEnd - 1, bEnd + 1, len2);

						len2 = 0;
						aFoot1 = 0;
					} // end else
				} // end for

			} // end for i = 0 to 1

		} // end for a = sequenceLength - 3 to 2

	}

	/**
	 * Records a pair (stem) set and its free energy.
	 *
	 * @param type
	 *            type index
	 * @param a
	 *            end index of the stem on the upper side
	 * @param b
	 *            end index of the stem on the lower side
	 * @param c
	 *            stem length
	 */
	protected void recordPairs(int type, int a, int b, int c) {
		float stack;
		int ia, ib, i, min, penalty, start, stop, etart, etop, p1, p2, pos;

		// ia is the inner end of the upper arm and ib the inner end of the lower arm. The stem
		// spans ia..a and b..ib. Example: a=40, b=20, c=5 gives ia=36, ib=24.
		ia = a - (c - 1);
		ib = b + (c - 1);

		// Types 0 and 1 use the stem score threshold and type 2 the paired-base threshold. Any
		// other type falls back to 3 and records nothing.
		switch (type) {
			case 0:
			case 1:
				min = minStemScore;
				break;

			case 2:
				min = minPairedBases;
				break;

			default:
				min = 3;
				break;
		}

		for (i = 0; i < lengthRange; i++) {
			etart = minLength2 + i;
			// Window starts are limited to windows that can still contain at least min stem bases,
			// and never before searchStart.
			start = Math.max(searchStart, ia + min - etart);
			stop = ib - (min - 1);

			for (pos = start; pos <= stop; pos++) {
				etop = pos + etart - 1;
				// p1..p2 is the part of the lower arm that lies inside the window at pos with
				// length etart, taking into account that the upper arm must also fit inside it.
				p1 = Math.max(Math.max(b, pos), b + (a - etop));
				p2 = Math.min(ib, etop);

				// Type 1 stems are cut where the two arms would overlap inside the window.
				if (type == 1)
					p2 = Math.min(p2, ib - (pos - b));

				// Number of stem bases inside this window. It is stored as a byte, so it must stay
				// below 128.
				penalty = 1 + p2 - p1;
				stack = computeDuplexEnergy(p1, p2);

				switch (type) {
					case 0:
					case 1:
						// A stem whose covered arm begins within 4 bases of the window start goes
						// to the H/D tables, and all other stems go to F/B. Only energies below
						// the current entry replace it. Entries start at 0, so only negative
						// energies are ever recorded.
						if (pos + 4 > ib - penalty + 1) {
							if ((penalty >= minStemScore)
									&& (stack < selfEnergyH[pos - searchStart][i])) {
								// B, D, F and H have one row per position from searchStart, so
								// rows are offset by searchStart.
								selfEnergyH[pos - searchStart][i] = stack;
								selfLengthH[pos - searchStart][i] = (byte) penalty;
							}
						} else if ((penalty >= minStemScore)
								&& (stack < selfEnergyF[pos - searchStart][i])) {
							selfEnergyF[pos - searchStart][i] = stack;
							selfLengthF[pos - searchStart][i] = (byte) penalty;
						}
						break;

					case 2:
						if (pos + 4 > ib - penalty + 1) {
							if (stack < selfEnergyD[pos - searchStart][i]) {
								selfEnergyD[pos - searchStart][i] = stack;
								selfLengthD[pos - searchStart][i] = (byte) penalty;
							}
						} else if (stack < selfEnergyB[pos - searchStart][i]) {
							selfEnergyB[pos - searchStart][i] = stack;
							selfLengthB[pos - searchStart][i] = (byte) penalty;
						}
						break;

					default:
						break;

				} // end switch

			} // end for pos

		} // end for i

	}

	/**
	 * Records self-pair details for a specific window.
	 *
	 * @param type
	 *            type index
	 * @param a
	 *            end index of the stem on the upper side
	 * @param b
	 *            end index of the stem on the lower side
	 * @param c
	 *            pair count
	 */
	protected void recordSelfPairs(int type, int a, int b, int c) {
		float stack;
		int ia, ib, i, min, penalty, start, stop, etart, etop, p1, p2, pos;

		ia = a - (c - 1);
		ib = b + (c - 1);

		switch (type) {
			case 0:
			case 1:
				min = minStemScore;
				break;

			case 2:
				min = minPairedBases;
				break;

			default:
				min = 3;
				break;
		}

		for (i = 0; i < lengthRange; i++) {
			etart = minLength2 + i;
			start = Math.max(0, ia + min - etart);
			stop = ib - (min - 1);

			for (pos = start; pos <= stop; pos++) {
				etop = pos + etart - 1;
				p1 = Math.max(Math.max(b, pos), b + (a - etop));
				p2 = Math.min(ib, etop);

				if (type == 1)
					p2 = Math.min(p2, ib - (pos - b));

				penalty = 1 + p2 - p1;
				stack = computeDuplexEnergy(p1, p2);

				switch (type) {
					case 0:
					case 1:
						// Tested against the window's other end: a stem reaching within 4 bases of
						// etop goes to G/C, and other stems go to E/A.
						if (etop - 4 < ia + penalty - 1) {
							if ((penalty >= minStemScore) && (stack < selfEnergyG[pos][i])) {
								selfEnergyG[pos][i] = stack;
								selfLengthG[pos][i] = (byte) penalty;
							}
						} else if ((penalty >= minStemScore)
								&& (stack < selfEnergyE[pos][i])) {
							selfEnergyE[pos][i] = stack;
							selfLengthE[pos][i] = (byte) penalty;
						}
						break;

					case 2:
						if (etop - 4 < ia + penalty - 1) {
							if (stack < selfEnergyC[pos][i]) {
								selfEnergyC[pos][i] = stack;
								selfLengthC[pos][i] = (byte) penalty;
							}
						} else if (stack < selfEnergyA[pos][i]) {
							selfEnergyA[pos][i] = stack;
							selfLengthA[pos][i] = (byte) penalty;
						}
						break;

					default:
						break;

				} // end switch

			} // end for pos

		} // end for i

	}

	/**
	 * Records cross-pair details for a specific window.
	 *
	 * @param type
	 *            type index
	 * @param a
	 *            end index of the stem on the upper side
	 * @param b
	 *            end index of the stem on the lower side
	 * @param c
	 *            pair count
	 */
	protected void recordCrossPairs(int type, int a, int b, int c) {
		float stack;
		int ia, ib, i, min, penalty, start, stop, etart, etop, p1, p2, pos;

		ia = a - (c - 1);
		ib = b + (c - 1);

		switch (type) {
			case 0:
			case 1:
				min = minStemScore;
				break;

			case 2:
				min = minPairedBases;
				break;

			default:
				min = 3;
				break;
		}

		for (i = 0; i < lengthRange; i++) {
			etart = minLength2 + i;
			start = Math.max(0, (ia + min - etart));
			stop = ib - (min - 1);

			for (pos = start; pos <= stop; pos++) {
				etop = pos + etart - 1;
				p1 = Math.max(Math.max(b, pos), b + (a - etop));
				p2 = Math.min(ib, etop);

				if (type == 1)
					p2 = Math.min(p2, ib - (pos - b));

				penalty = 1 + p2 - p1;
				stack = computeDuplexEnergy(p1, p2);

				switch (type) {
					case 0:
					case 1:
						// Cross tables have no near-end split. One best energy and length per
						// window start and length index is kept for each stem type.
						if (penalty >= minStemScore && stack < crossEnergyAlt[pos][i]) {
							crossEnergyAlt[pos][i] = stack;
							crossLengthAlt[pos][i] = penalty;
						}
						break;

					case 2:
						if (stack < crossEnergy[pos][i]) {
							crossEnergy[pos][i] = stack;
							crossLength[pos][i] = penalty;
						}
						break;

					default:
						break;

				} // end switch

			} // end for pos

		} // end for i

	}

	/**
	 * Computes mismatch-related charts.
	 */
	protected void computeMismatchTables() {
		int i, j, a, a1, b1;

		gcStepCounts = new int[sequenceLength][lengthRange];
		mismatchCounts = new int[sequenceLength][lengthRange];

		for (i = 0; i < sequenceLength; i++) {
			for (j = 0; j < lengthRange; j++) {
				a1 = minLength2 + j;

				// Windows that would run past the sequence end keep 0 in both tables.
				if (i + a1 <= sequenceLength) {
					a = countCpGs(i, a1);
					gcStepCounts[i][j] = a;

					b1 = countMismatches(i, a1);
					mismatchCounts[i][j] = b1;

				} //  end if (i + a1 <= sequenceLength)

			} // end for j

		} // end for i

	}

	/**
	 * Counts mismatches between the sequence and its complement sequence within a window.
	 *
	 * @param start
	 *            start index
	 * @param len
	 *            window length
	 * @return mismatch count
	 */
	protected int countMismatches(int start, int len) {
		int i;
		int a = 0;
		int starting = 0;

		try {
			String aSequence = sequenceText.substring(start, start + len);
			String bSequence = complementSequence.substring(start, start + len);

			for (i = starting; i < aSequence.length(); i++)
				if (aSequence.charAt(i) != bSequence.charAt(i))
					a++;

			return a;
		} catch (Exception e) {
			e.printStackTrace();
		}

		return a;
	}

	/**
	 * Counts CpG steps of the complement sequence within a window.
	 *
	 * @param start
	 *            start index
	 * @param len
	 *            window length
	 * @return CpG count
	 */
	protected int countCpGs(int start, int len) {
		int c, g;
		int a = 0;
		int starting = 0;

		c = 0x43;
		g = 0x47;

		try {
			// Counts C followed by G on the complement strand within the window.
			String aSequence = complementSequence.substring(start, start + len);
			int seqLen = aSequence.length();

			for (int i = starting; i < seqLen - 1; i++)
				if (aSequence.charAt(i) == c && aSequence.charAt(i + 1) == g)
					a++;

			return a;
		} catch (Exception e) {
			e.printStackTrace();
		}

		return a;
	}

	/**
	 * Finds ambiguous bases and updates mask arrays.
	 */
	protected void findAmbiguousPositions() {
		int i, j;
		// Initial capacity and growth step of about a tenth of the sequence. This only sizes the
		// vector.
		int a = 2 + (sequenceLength / 10);

		Vector vec = new Vector(a, a);

		for (i = 0; i < sequenceLength; i++)
			if (sequenceText.charAt(i) == 0x4E)
				vec.add(new Integer(i));

		ambiguousCount = vec.size();
		ambiguousPositions = new int[ambiguousCount];
		ambiguousMask = new boolean[sequenceLength][lengthRange];

		for (i = 0; i < ambiguousCount; i++) {
			int n = ((Integer) vec.get(i)).intValue();
			ambiguousPositions[i] = n;

			for (j = 0; j < lengthRange; j++)
				for (int k = Math.max(0, n - (minLength2 + j - 1)); k <= n; k++)
					ambiguousMask[k][j] = true;

		} // end for i

	}

	/**
	 * Counts ambiguous bases in a range.
	 *
	 * @param a
	 *            start index
	 * @param c
	 *            end index
	 * @return ambiguous count
	 */
	protected int countAmbiguousInRange(int a, int c) {
		int i, b;

		b = 0;

		// Linear scan of the N positions. The range is inclusive at both ends.
		if (ambiguousCount > 0)
			for (i = 0; i < ambiguousCount; i++)
				if ((ambiguousPositions[i] >= a) && (ambiguousPositions[i] <= c))
					b++;

		return b;
	}

	/**
	 * Records a run of len repeats of a unit of dim bases beginning at start,
	 * raising bestRunScores of every candidate window that overlaps it to the
	 * number of whole units the window covers.
	 *
	 * @param start
	 *            start position
	 * @param len
	 *            number of repeated units
	 * @param dim
	 *            bases per unit
	 */
	protected void recordRun(int start, int len, int dim) {
		int a, b, c, d, i, j;

		a = len * dim;
		b = minRepeatCount * dim;
		c = start + a - 1;

		for (i = 0; i < lengthRange; i++) {
			j = minLength2 + i;
			// Earliest window start that still holds minRepeatCount units at the head of the run.
			// Windows starting earlier cannot reach that far into the run.
			int start1 = start + ((minRepeatCount * dim) - j);
			// Latest window start that still leaves minRepeatCount whole units before the run ends
			// at c.
			int min = c - ((minRepeatCount * dim) - 1);

			for (int n = Math.max(0, start1); n <= min; n++) {
				// Units of the run that fall inside the window: the run's span minus the part past
				// the window end and the part before the window start. Example: run at 10 with 4
				// units of 2 bases (a=8, c=17), window start 12 and length 20: 8 - 0 - 2 = 6
				// bases, which is 3 whole units.
				int max = (a - Math.max(0, c - (n + (j - 1))) - Math.max(0, n - start));
				d = bestRunScores[n][i];
				// Keeps the maximum, because several runs can overlap the same window and only the
				// longest one counts.
				bestRunScores[n][i] = Math.max(d, (max / dim));

			} // end for each position

		} // end for each length

	}

	/**
	 * Computes best run scores for each position and length.
	 */
	protected void computeRuns() {
		int i, j, first, len;
		char nbDigit1, nbDigit2;

		bestRunScores = new int[sequenceLength][lengthRange];

		/* look for dinucleotide repeats in both phases */
		for (i = 0; i <= 1; i++) {
			len = 1;
			first = i;
			nbDigit1 = sequenceText.charAt(i);
			nbDigit2 = sequenceText.charAt(i + 1);

			// The bound keeps j + 1 inside the sequence.
			for (j = i + 2; j < sequenceLength - 1; j += 2) {
				if (sequenceText.charAt(j) == nbDigit1
						&& sequenceText.charAt(j + 1) == nbDigit2)
					len++;
				else {
					if (len >= minRepeatCount)
						recordRun(first, len, 2);

					first = j;
					len = 1;
					nbDigit1 = sequenceText.charAt(j);
					nbDigit2 = sequenceText.charAt(j + 1);

				} // end else

			} // end for j

			// Flushes the repeat still open when the scan ends.
			if (len >= minRepeatCount)
				recordRun(first, len, 2);

		} // end for each phase

		/* look for runs of same letter */
		len = 1;
		first = 0;
		// Single-base runs use dim 1, so bestRunScores holds bases for these and units for
		// dinucleotides, whichever count is larger.
		nbDigit1 = sequenceText.charAt(0);

		for (i = 1; i < sequenceLength; i++)
			if (sequenceText.charAt(i) == nbDigit1)
				len++;
			else {
				if (len >= minRepeatCount)
					recordRun(first, len, 1);

				len = 1;
				first = i;
				nbDigit1 = sequenceText.charAt(i);

			} // end else

		if (len >= minRepeatCount)
			recordRun(first, len, 1);

	}

	/**
	 * Builds cumulative energy and entropy arrays.
	 */
	protected void computeCumulativeEnergies() {
		cumulativeDG = new float[sequenceLength];
		cumulativeDS = new float[sequenceLength];
		cumulativeDG[0] = 0f;
		cumulativeDS[0] = 0f;

		for (int i = 1; i < sequenceLength; i++) {
			// Entry i sums the stacks (0,1) through (i-1,i). The stacks between start and end are
			// cumulative[end] - cumulative[start]. Example: index 3 minus index 1 gives stacks
			// (1,2) and (2,3).
			cumulativeDG[i] = cumulativeDG[i - 1] + dnaDeltaH[baseIndex[i - 1]][baseIndex[i]];
			cumulativeDS[i] = cumulativeDS[i - 1] + dnaDeltaS[baseIndex[i - 1]][baseIndex[i]];
		} // end for i
	}

	/**
	 * Weighted score of two values, or 0 when either is below 1.
	 *
	 * @param counts
	 *            first value
	 * @param bigN
	 *            second value
	 * @return score
	 */
	protected float computeClampScore(float counts, float bigN) {
		// Example: counts 20 and bigN 60 give 6 + 42 - 14.9 = 33.1. Either input below 1 gives 0.
		if ((bigN < 1) || (counts < 1))
			return 0f;
		else
			return 0.3f * counts + 0.7f * bigN - 14.9f;
	}

	/**
	 * Computes melting temperature for a given span.
	 *
	 * @param start
	 *            start index
	 * @param end
	 *            end index
	 * @return melting temperature
	 */
	protected float calculateTm(int start, int end) {
		String segment;
		float dH, dS;
		int lnaOpt;
		int tmp;

		if (end < start) {
			tmp = start;
			start = end;
			end = tmp;

		} // end if (end < start)

		// minLength 11 selects the nearest-neighbour sum below. 14 scores the segment with an LNA
		// pattern placed relative to the SNP, and every other value uses the plain LNA pattern.
		if (minLength != 11) {
			lnaOpt = 0;

			if (minLength == 14) {
				// SNP location relative to the segment start
				lnaOpt = snp.getSNPLocation() - (sequenceOffset + start + 1);
			}

			segment = sequenceText.substring(start, end + 1);

			if (minLength == 14) {
				segment = applyLnaPatternAt(segment, lnaOpt, getDesignParameters());

				if (segment == "") {
					return 0f;
				}
			} else {
				segment = applyLnaPattern(segment, getDesignParameters());
			}

			return lnaMeltingTemp(segment);
		}

		// Stacks inside the span plus the two end terms from row 0 of the table.
		dH = cumulativeDG[end] - cumulativeDG[start];
		dH += (dnaDeltaH[0][baseIndex[start]] + dnaDeltaH[0][baseIndex[end]]);

		dS = cumulativeDS[end] - cumulativeDS[start];
		// Salt correction grows with the number of stacks, end - start.
		dS = (float) (dS + (dnaDeltaS[0][baseIndex[start]] + dnaDeltaS[0][baseIndex[end]])
				+ 0.000368 * (end - start) * logSaltEquiv);

		// Enthalpy over entropy plus the concentration term gives kelvin. 273.15 converts to
		// Celsius.
		return dH / (dS + dnaConcTerm) - 273.15f;
	}

	/**
	 * Computes a simple basic melting temperature from base composition.
	 *
	 * @param start
	 *            start index
	 * @param end
	 *            end index
	 * @return basic melting temperature
	 */
	protected float computeBasicTm(int start, int end) {
		int len;
		float gcPct;
		String dSequence;
		float temp;
		int tmp;

		if (end < start) {
			tmp = start;
			start = end;
			end = tmp;

		} // end if (end < start)

		dSequence = sequenceText.substring(start, end + 1);
		len = dSequence.length();
		gcPct = gcPercent(dSequence);
		// Monovalent concentration divided by 1000 before log10. Example: 50 gives log10(0.05) =
		// -1.301.
		Double logValue = new Double(Math.log(reactionConditions.getMonovalentConc() / 1000f) / Math.log(10.0));
		// Example: 20 bases, 50% GC, 50 from the line above gives 81.5 + 20.5 - 21.6 - 33.75 =
		// 46.65.
		temp = (float) (81.5f + 0.41f * gcPct + 16.6f * logValue.floatValue() - (675f / len));

		return temp;
	}

	/**
	 * Free energy of the duplex between two positions.
	 *
	 * @param start
	 *            start index
	 * @param end
	 *            end index
	 * @return duplex free energy
	 */
	protected float computeDuplexEnergy(int start, int end) {
		String dSequence;
		float dG, dH, dS;

		if (start < end)
			dSequence = sequenceText.substring(start, end + 1);
		else
			dSequence = sequenceText.substring(end, start + 1);

		// Uses the same prefix-sum terms as calculateTm. The energy is evaluated at the reaction
		// temperature converted to kelvin.
		dH = cumulativeDG[end] - cumulativeDG[start];
		dH += (dnaDeltaH[0][baseIndex[start]] + dnaDeltaH[0][baseIndex[end]]);

		dS = cumulativeDS[end] - cumulativeDS[start];
		dS = (float) (dS + (dnaDeltaS[0][baseIndex[start]] + dnaDeltaS[0][baseIndex[end]])
				+ 0.000368 * (end - start) * logSaltEquiv);

		dG = dH - (temperature + 273.15f) * dS;

		return dG;
	}

	/**
	 * Find best pairings between two sequence regions.
	 *
	 * @param start1
	 *            low end of segment 1
	 * @param len1
	 *            length of segment 1
	 * @param start2
	 *            low end of segment 2
	 * @param len2
	 *            length of segment 2
	 * @return lowest free energy of a pairing away from the ends and of a pairing near them; 0 where none is found
	 */
	protected float[] findBestPairing(int start1, int len1, int start2, int len2) {
		float[] best;
		float dg;
		int p1, p2, offset, shift, found, min, start, tstart, end;

		best = new float[2];
		best[0] = 0f;
		best[1] = 0f;
		bestMatchOffset = 0;
		bestMatchLength = 0;
		min = 3; // min nt pairing
		found = -1;
		end = -1;
		start = -1;
		tstart = -1;

		// Offsets run from -(len2 - 3) to len1 - 3, so every alignment overlaps by at least 3
		// bases. Example: two 20-base segments try offsets -17 to 17.
		shift = -(len2 - min);

		offset = len1 - min;

		dg = 0;

		for (int i = shift; i <= offset; i++) {
			end = -1;
			start = -1;
			found = -1;
			tstart = -1;

			if (i < 0)
				p1 = Math.min(len1, len2 + i);
			else
				p1 = Math.min(len2, len1 - i);

			for (int j = 0; j < p1; j++) {
				if (i < 0) {
					p2 = start1 + j;
					found = start2 + j - i;
				} else {
					p2 = start1 + j + i;
					found = start2 + j;
				}

				// Compares identical base codes, not complementary ones. findBestPairingAlt is the
				// complementary variant.
				if (baseIndex[p2] == baseIndex[found]) {
					if (start < 0) {
						start = p2;
						tstart = found;
					} else
						end = p2;

					// A run still open at the last overlapping base is scored here if it spans at
					// least 3 bases.
					if ((j + 1) == p1 && (end - start) >= 2) {
						dg = computeDuplexEnergy(start, end);
						// A run counts as internal only if it ends more than 4 bases before
						// segment 1 ends and starts at least 4 bases into segment 2. Internal runs
						// update best[0] and bestMatchLength; the rest update best[1] and
						// bestMatchOffset.
						if ((end + 4) < (start1 + len1) && (tstart - 4) >= start2) {
							if (dg < best[0]) {
								best[0] = dg;
								bestMatchLength = 1 + end - start;
							}
						} else if (dg < best[1]) {
							best[1] = dg;
							bestMatchOffset = 1 + end - start;
						}
					}
				} else {
					// A mismatch ends the run
					if ((start >= 0) && (end >= (start + min - 1))) {
						dg = computeDuplexEnergy(start, end);

						if (end + 4 < start1 + len1 && (tstart - 4) >= start2) {
							if (dg < best[0]) {
								best[0] = dg;
								bestMatchLength = 1 + end - start;
							} // end
						} // end outer if
						else {
							if (dg < best[1]) {
								best[1] = dg;
								bestMatchOffset = 1 + end - start;
							}
						} // end else
					} // end outer if

					start = -1;
					end = -1;
					found = -1;
					tstart = -1;
				} // end else
			} // end for j

		} // end for i

		return best;
	}

	/**
	 * Reset rejection counters.
	 */
	protected void resetCounters() {
		ambiguousBaseCount = 0;
		runsCount = 0;
		positionCount = 0;
		lowTaCount = 0;
		highTaCount = 0;
		lowTmCount = 0;
		highTmCount = 0;
		dimerProblemCount = 0;
		hairpinProblemCount = 0;
		avoidedRegionCount = 0;

	}

	/**
	 * Compute primer/probe properties and fill the corresponding information in an oligo candidate.
	 *
	 * @param start
	 *            fill in values for start base
	 * @param len
	 *            length index (length = minLength2 + len)
	 * @param oligoCandidate
	 *            fill in candidate
	 */
	protected void fillRecord(int start, int len, OligoCandidate oligoCandidate) {
		float temp;

		try {
			// Reported position is 1-based, shifted by the sequence offset and by offsetBias.
			oligoCandidate.setPosition(start + sequenceOffset + 1 + offsetBias);
			oligoCandidate.setBases(sequenceText.substring(start,
					start + minLength2 + len));
			oligoCandidate.setLength(minLength2 + len);
			oligoCandidate.setRunLength(bestRunScores[start][len]);

			temp = tmMatrix[start][len];
			// Format and parse round the value to one decimal. A parse failure leaves the field
			// unset.
			oligoCandidate.setTm(oneDecimalFormat.parse(oneDecimalFormat.format(temp))
					.floatValue());

			temp = computeGcPercent(start, len);
			oligoCandidate.setMinTm(oneDecimalFormat.parse(
					oneDecimalFormat.format(temp)).floatValue());

		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	/**
	 * Compute primer/probe properties and fill the corresponding information in an oligo candidate. Fill complemented
	 * positions for the reverse strand.
	 *
	 * @param start
	 *            start base
	 * @param len
	 *            length index (length = minLength2 + len)
	 * @param oligoCandidate
	 *            fill in candidate
	 */
	protected void fillRecordReverse(int start, int len, OligoCandidate oligoCandidate) {
		float temp;

		try {
			// The reverse-strand position is the 1-based index of the window's last base. Example:
			// start 10, length 20, no offsets gives 30.
			oligoCandidate.setPosition(start + sequenceOffset + len + minLength2 + offsetBias);
			oligoCandidate.setLength(minLength2 + len);
			oligoCandidate.setBases(GeneralUtility.reverseComplement(sequenceText.substring(start, start + minLength2 + len)));
			oligoCandidate.setRunLength(bestRunScores[start][len]);

			temp = tmMatrix[start][len];
			oligoCandidate.setTm(oneDecimalFormat.parse(oneDecimalFormat.format(temp))
					.floatValue());

			temp = computeGcPercent(start, len);
			oligoCandidate.setMinTm(oneDecimalFormat.parse(
					oneDecimalFormat.format(temp)).floatValue());

		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	/**
	 * Returns current scanner state.
	 *
	 * @return state
	 */
	public int getState() {
		return state;
	}

	/**
	 * Compute GC percentage.
	 *
	 * @param start
	 *            first index
	 * @param len
	 *            length index (length = minLength2 + len)
	 * @return GC percentage
	 */
	protected float computeGcPercent(int start, int len) {
		int g = 0;

		for (int i = start; i < start + minLength2 + len; i++) {
			char ch = sequenceText.charAt(i);

			if (ch == 0x43 || ch == 0x47)
				g++;

		}

		// Divides by the window length, so a non-empty window is assumed. Example: 9 G/C in 20
		// bases gives 45.
		return (100f * g / (minLength2 + len));
	}

	/**
	 * Compute GC clamping information counted back from each position.
	 */
	protected void computeFivePrimeClamp() {
		int found = 32;
		int min = 3;
		char c = 0;

		gcClampFivePrime = new byte[sequenceLength];
		// The first four positions count consecutive G/C from the sequence start. A non-G/C base
		// resets the count to 0.
		gcClampFivePrime[0] = gcClampFivePrime[1] = gcClampFivePrime[2] = gcClampFivePrime[3] = 0;

		c = sequenceText.charAt(0);

		if (c == 0x43 || c == 0x47)
			gcClampFivePrime[0] = 1;

		c = sequenceText.charAt(1);

		if (c == 0x43 || c == 0x47)
			gcClampFivePrime[1] = (byte) (gcClampFivePrime[0] + 1);

		c = sequenceText.charAt(2);

		if (c == 0x43 || c == 0x47)
			gcClampFivePrime[2] = (byte) (gcClampFivePrime[1] + 1);

		c = sequenceText.charAt(3);

		if (c == 0x43 || c == 0x47)
			gcClampFivePrime[3] = (byte) (gcClampFivePrime[2] + 1);

		int a = 0;

		for (int i = 4; i < sequenceLength; i++) {
			// From index 4 on, the value is the longest G/C run in the 5 bases ending at i. Runs
			// longer than 3 are stored as 0.
			found = longestGcRunBefore(i);

			if (found > min)
				found = 0;

			gcClampFivePrime[i] = (byte) found;

		}

	}

	/**
	 * Compute GC clamping information counted forward from each position.
	 */
	protected void computeThreePrimeClamp() {
		int found = 32;
		int min = 3;
		char c = 0;

		gcClampThreePrime = new byte[sequenceLength];
		// The sequence must have at least 4 bases, or these indexes fall below 0.
		gcClampThreePrime[sequenceLength - 1] = gcClampThreePrime[sequenceLength - 2] = gcClampThreePrime[sequenceLength
				- 3] = gcClampThreePrime[sequenceLength - 4] = 0;

		c = sequenceText.charAt(sequenceLength - 1);

		if (c == 0x43 || c == 0x47)
			gcClampThreePrime[sequenceLength - 1] = 1;

		c = sequenceText.charAt(sequenceLength - 2);

		if (c == 0x43 || c == 0x47)
			gcClampThreePrime[sequenceLength - 2] = (byte) (gcClampThreePrime[sequenceLength - 1] + 1);

		c = sequenceText.charAt(sequenceLength - 3);

		if (c == 0x43 || c == 0x47)
			gcClampThreePrime[sequenceLength - 3] = (byte) (gcClampThreePrime[sequenceLength - 2] + 1);

		c = sequenceText.charAt(sequenceLength - 4);

		if (c == 0x43 || c == 0x47)
			gcClampThreePrime[sequenceLength - 4] = (byte) (gcClampThreePrime[sequenceLength - 3] + 1);

		int a = 0;

		// The mirror of the five-prime pass: the longest G/C run in the 5 bases starting at i.
		// Runs over 3 become 0.
		for (int i = 0; i < sequenceLength - 4; i++) {
			found = longestGcRunAfter(i);

			if (found > min)
				found = 0;

			gcClampThreePrime[i] = (byte) found;

		}

	}

	/**
	 * Longest G/C run among the five bases ending at a position.
	 *
	 * @param start
	 *            start index
	 * @return longest G/C run
	 */
	public int longestGcRunBefore(int start) {
		int min = 3;
		int range = 5;
		int found = 0;
		int run = 0;
		char c = 0;

		for (int i = 0; i < range; i++) {
			// Reads start-4..start. start must be at least 4.
			c = sequenceText.charAt(start - i);

			if (c == 0x43 || c == 0x47)
				run++;
			else {
				if (run > found)
					found = run;

				run = 0;
			}
		}

		if (run > found)
			found = run;

		return found;
	}

	/**
	 * Longest G/C run among the five bases starting at a position.
	 *
	 * @param start
	 *            start index
	 * @return longest G/C run
	 */
	public int longestGcRunAfter(int start) {
		int min = 3;
		int range = 5;
		int found = 0;
		int run = 0;
		char c = 0;

		for (int i = 0; i < range; i++) {
			// Reads start..start+4. start must be at most length-5.
			c = sequenceText.charAt(start + i);

			if (c == 0x43 || c == 0x47)
				run++;
			else {
				if (run > found)
					found = run;

				run = 0;
			}
		}

		if (run > found)
			found = run;

		return found;
	}

	/**
	 * Describe the problems found during the run.
	 *
	 * @return run stats summary
	 */
	protected String describeProblems() {
		StringBuffer sb = new StringBuffer();

		// spareCount is not part of the total.
		totalProblems = positionCount + hairpinProblemCount + dimerProblemCount
				+ runsCount + ambiguousBaseCount + highTmCount + lowTmCount
				+ highTaCount + lowTaCount + avoidedRegionCount;

		if (totalProblems > 0) {
			if (ambiguousBaseCount > 0) {
				sb.append("  AmbiguousBase: ");
				sb.append(integerFormat.format(ambiguousBaseCount));
			}

			if (positionCount > 0) {
				sb.append("  Position: ");
				sb.append(integerFormat.format(positionCount));
			}

			if (runsCount > 0) {
				sb.append("  Runs: ");
				sb.append(integerFormat.format(runsCount));
			}

			if (hairpinProblemCount > 0) {
				sb.append("  Hairpin: ");
				sb.append(integerFormat.format(hairpinProblemCount));
			}

			if (dimerProblemCount > 0) {
				sb.append("  Dimer: ");
				sb.append(integerFormat.format(dimerProblemCount));
			}

			if (highTmCount > 0) {
				sb.append("  High Tm: ");
				sb.append(integerFormat.format(highTmCount));
			}

			if (lowTmCount > 0) {
				sb.append("  Low Tm: ");
				sb.append(integerFormat.format(lowTmCount));
			}

			if (highTaCount > 0) {
				sb.append("  High Ta Estimated: ");
				sb.append(integerFormat.format(highTaCount));
			}

			if (avoidedRegionCount > 0) {
				sb.append("  Primer Falls in the Avoided region: ");
				sb.append(integerFormat.format(avoidedRegionCount));
			}

			if (lowTaCount > 0) {
				sb.append("  Low Ta Estimated: ");
				sb.append(integerFormat.format(lowTaCount));
			}

		}

		return sb.toString();
	}

	protected abstract int getSearchLimit();

	public abstract int countCandidates();

	protected abstract float computeDeltaG(int start, int len);

	protected abstract float estimateTm(int start, int len);

	protected abstract void prepare();

	protected abstract List buildCandidates();

	protected abstract String formatSequence2(String startoffset);

	protected abstract boolean isReady();

	/**
	 * Returns base index codes of the sequence.
	 *
	 * @return baseIndex array
	 */
	public int[] getBaseIndex() {
		return baseIndex;
	}

	/**
	 * Returns cumulative delta G values.
	 *
	 * @return cumulative deltaG array
	 */
	public float[] getCumulativeDG() {
		return cumulativeDG;
	}

	/**
	 * Returns cumulative delta S values.
	 *
	 * @return cumulative deltaS array
	 */
	public float[] getCumulativeDS() {
		return cumulativeDS;
	}

	/**
	 * Returns best run scores.
	 *
	 * @return bestRunScores matrix
	 */
	public int[][] getBestRunScores() {
		return bestRunScores;
	}

	/**
	 * Returns ambiguous base positions.
	 *
	 * @return ambiguousPositions array
	 */
	public int[] getAmbiguousPositions() {
		return ambiguousPositions;
	}

	/**
	 * Returns ambiguous mask matrix.
	 *
	 * @return ambiguousMask matrix
	 */
	public boolean[][] getAmbiguousMask() {
		return ambiguousMask;
	}

	/**
	 * Returns stored sequence text.
	 *
	 * @return sequence text
	 */
	public String getSequence() {
		return sequence;
	}

	/**
	 * Stores sequence text.
	 *
	 * @param sbSequence
	 *            sequence text
	 */
	public void setSequence(String sbSequence) {
		this.sequence = sbSequence;
	}

	/**
	 * Returns current sequence offset.
	 *
	 * @return sequenceOffset
	 */
	public int getSequenceOffset() {
		return sequenceOffset;
	}

	/**
	 * Returns SNP location.
	 *
	 * @return snpPosition
	 */
	public int getSnpPosition() {
		return snpPosition;
	}

	/**
	 * Updates base index at a specific position.
	 *
	 * @param index
	 *            position
	 * @param baseVal
	 *            base value
	 */
	public void setBaseIndex(int index, int baseVal) {
		baseIndex[index] = baseVal;
	}

	/**
	 * Returns the sequence in lines of 80 bases, grouped by 10 and prefixed with the line's start position.
	 *
	 * @return formatted sequence string
	 */
	public String getFormattedSequence() {
		int i, j;
		int a, b;
		int stepC = 80;
		int lineLen = 10;
		int otherLength = 7;

		a = sequenceText.length();
		// Example: 85 bases give two lines starting "1\t" and "81\t", each with groups of 10 bases
		// separated by spaces.
		StringBuffer sb = new StringBuffer(a + (a % stepC) + 1);
		String tmp;

		for (i = 0; i < a; i += stepC) {
			b = Math.min(i + stepC, a);
			tmp = sequenceText.substring(i, b);
			StringBuffer sb1 = new StringBuffer(tmp.length() + otherLength);

			for (j = 0; j < tmp.length(); j += lineLen) {
				b = Math.min(j + lineLen, tmp.length());
				sb1.append(tmp.substring(j, b) + ' ');

			} // end for each substring

			sb.append((i + 1) + "\t" + sb1.toString() + "\n");

		} // end for each line

		return sb.toString();
	}

	/**
	 * Returns the configured SNP.
	 *
	 * @return SNP object
	 */
	public Snp getSnp() {
		return snp;
	}

	/**
	 * Finds longest repeat length
	 *
	 * @param primer
	 *            primer sequence
	 * @return longest run of the same base
	 */
	public int longestRepeat(StringBuffer primer) {
		int max = 0;
		int k = 0;
		int stringLength = primer.length();

		// Returns the longest run of one repeated base, despite the dinucleotide names. Example:
		// AAAT gives 3, and a sequence with no run of 2 gives 0.
		while (k < stringLength - 1) {
			StringBuffer dinucleotideBuilder = new StringBuffer(2);
			StringBuffer repeatingDinucleotideBuilder = new StringBuffer(stringLength + 1);
			int matched = 0;

			dinucleotideBuilder.append(primer.charAt(k));
			matched = 1;
			repeatingDinucleotideBuilder.append(primer.charAt(k));

			for (int j = k + 1; j <= stringLength - 1; j++) {
				StringBuffer targetBuilder = new StringBuffer(2);
				targetBuilder.append(primer.charAt(j));

				if (new String(dinucleotideBuilder.toString()).compareTo(targetBuilder.toString()) == 0) {
					matched++;
					repeatingDinucleotideBuilder.append(targetBuilder);

					if ((matched >= 2) && (j == stringLength - 1)) {
						if (matched > max) {
							max = matched;
						}

						k = stringLength - 1;
					}
				} else {
					if (matched >= 2) {
						if (matched > max) {
							max = matched;
						}

						// Skips past the run, so its inner bases do not start runs of their own.
						k += repeatingDinucleotideBuilder.length() - 1;
					}

					break;
				}
			}

			k++;
		}

		return max;
	}

	/**
	 * Finds best cross-dimer scores
	 *
	 * @param primer
	 *            primer sequence
	 * @param probe
	 *            probe sequence
	 * @return lowest free energies and their stem lengths
	 */
	public AlignmentScore scanCrossDimer(StringBuffer primer, StringBuffer probe) {
		AlignmentScore cansc = new AlignmentScore();
		StringBuffer a = new StringBuffer(primer.toString());
		StringBuffer b = new StringBuffer(probe.toString());
		// The probe is reversed so that pairing is antiparallel. Offsets run so that at least 3
		// bases overlap.
		b.reverse();

		int i, j, k;
		int start, end;
		int matchN = 0;
		int n1 = a.length();
		int n2 = b.length();
		int min = 3;
		int overlap = Math.max(n1, n2) + 6;
		int trim, pos, lowerInc;

		StringBuffer line0 = new StringBuffer(2 * overlap);
		StringBuffer line2 = new StringBuffer(2 * overlap);
		StringBuffer line1 = new StringBuffer(2 * overlap);

		for (i = 0; i < 2 * overlap; i++) {
			line0.append(' ');
			line2.append(' ');
			line1.append(' ');
		}

		lowerInc = -n2 + (min);

		for (i = lowerInc; i <= n1 - min; i++) {
			Dimer tempDimer = null;

			trim = Math.min(n1, n2 + i);

			// j goes one past trim so a run reaching the overlap end is flushed.
			for (j = Math.max(0, i); j < trim + 1; j++) {
				if ((j < trim) && (a.charAt(j) == SequenceUtils.complementBase(b.charAt(-i + j)))) {
					matchN++;
				} else {
					if (matchN >= min) {
						float tempScore = dnaFreeEnergy(primer.substring(j - matchN, j));

						try {
							tempScore = oneDecimalFormat.parse(oneDecimalFormat.format(tempScore)).floatValue();
						} catch (ParseException exception) {
							exception.printStackTrace();
						}

						// Ties replace the kept dimer. Only strictly weaker runs are skipped.
						if ((tempDimer == null) || !(tempDimer.getDeltaG() < tempScore)) {
							// Column shift between the primer index and the drawn lines, which
							// begin with the 3-character end labels.
							int d0 = Math.max(min, -i + (min));
							start = j - matchN + (d0);
							end = j + (d0);

							line0.setCharAt(Math.max(0, -i), '5');
							line0.setCharAt(Math.max(1, -i + 1), '\'');
							line0.setCharAt(Math.max(2, -i + 2), ' ');
							pos = Math.max(3, -i + (3));
							for (k = 0; k < n1; k++, pos++) {
								line0.setCharAt(pos, a.charAt(k));
							}

							line0.setCharAt(pos, ' ');
							line0.setCharAt(pos + 1, '3');
							line0.setCharAt(pos + 2, '\'');

							line2.setCharAt(Math.max(0, i), '3');
							line2.setCharAt(Math.max(1, i + 1), '\'');
							line2.setCharAt(Math.max(2, i + 2), ' ');
							pos = Math.max(3, i + (3));
							for (k = 0; k < n2; k++, pos++) {
								line2.setCharAt(pos, b.charAt(k));
							}

							line2.setCharAt(pos, ' ');
							line2.setCharAt(pos + 1, '5');
							line2.setCharAt(pos + 2, '\'');

							for (k = 0; k < Math.min(line0.length(), line2.length()); k++) {
								if (("ACGT".indexOf(line0.charAt(k)) != -1)
										&& ("ACGT".indexOf(line2.charAt(k)) != -1)
										&& (line0.charAt(k) == SequenceUtils.complementBase(line2.charAt(k)))) {
									if ((k >= start) && (k < end)) {
										line1.setCharAt(k, '|');
									} else {
										line1.setCharAt(k, '\u00a6');
									}

								} // end if "ACGT".indexOf(line0.charAt(k)) != -1)
								else {
									line1.setCharAt(k, ' ');
								}

							} // end for k

							String tmp0 = line0.substring(0, line0.toString().lastIndexOf("'") + 1);

							String tmp2 = line2.substring(0, line2.toString().lastIndexOf("'") + 1);

							String tmp1 = line1.substring(0, 1 + Math.max(line1.toString().lastIndexOf("|"), line1.toString().lastIndexOf("\u00a6")));

							// Primary only if the run lies at least 7 columns from both strands'
							// ends on the drawn lines. Otherwise the run is scored as secondary.
							if ((start + matchN + 7 <= tmp0.length())
									&& (start >= tmp2.indexOf("3'") + 7)) {
								if (cansc.primaryScore > tempScore) {
									cansc.primaryScore = tempScore;
									cansc.primaryLength = matchN;
								}

							} else {
								if (cansc.secondaryScore > tempScore) {
									cansc.secondaryScore = tempScore;
									cansc.secondaryLength = matchN;
								}

							}

							matchN = 0;

						} // end if tempDimer == null || !(tempDimer.getDeltaG() < tempScore)
						else {
							matchN = 0;
						} // end else

					} // end if matchN >= min
					else {
						matchN = 0;
					} // end else

				} // end else

			} // end for j

			matchN = 0;

			// Clears the drawing for the next offset.
			for (j = 0; j < 2 * overlap; j++) {
				line0.setCharAt(j, ' ');
				line2.setCharAt(j, ' ');
				line1.setCharAt(j, ' ');
			}

		} // end for i

		return cansc;

	}

	/**
	 * Similar to findBestPairing(), but looks for complementary base pairs.
	 *
	 * @param start1
	 *            low end of range for segment 1
	 * @param len1
	 *            length for segment 1
	 * @param start2
	 *            low end of range for segment 2
	 * @param len2
	 *            length for segment 2
	 * @return lowest free energy of a pairing away from the ends and of a pairing near them; 0 where none is found
	 */
	public float[] findBestPairingAlt(int start1, int len1, int start2, int len2) {
		float[] best;
		float dg;
		int i, j, count, offset, shift, found, min, start, tstart, end;
		int s2;

		best = new float[2];
		best[0] = 0f;
		best[1] = 0f;
		bestMatchOffset = 0;
		bestMatchLength = 0;
		min = 3; // min nt pairing
		found = -1;
		end = -1;
		start = -1;
		tstart = -1;

		shift = -(len2 - min);
		offset = len1 - min;
		dg = 0;
		// s2 is the last index of segment 2. Positions in it are mirrored so that segment 2 is
		// read from its other end.
		s2 = start2 + len2 - 1;

		for (i = shift; i <= offset; i++) {
			end = -1;
			start = -1;
			found = -1;
			tstart = -1;

			if (i < 0) {
				count = Math.min(len1, len2 + i);
			} else {
				count = Math.min(len2, len1 - i);
			}

			for (int k = 0; k < count; k++) {
				if (i < 0) {
					j = start1 + k;
					found = start2 + k - i;
				} else {
					j = start1 + k + i;
					found = start2 + k;
				}

				// Segment 2 is read from its other end
				found = s2 - found + start2;

				// Base codes summing to 5 are A-T (1+4) and C-G (2+3).
				if ((baseIndex[j] + baseIndex[found]) == 5) {
					if (start < 0) {
						start = j;
						tstart = found;
					} else {
						end = j;
					}

					// The end and near-end rules match findBestPairing.
					if ((k + 1) == count && (end - start) >= 2) {
						dg = computeDuplexEnergy(start, end);

						if (end + 4 < start1 + len1 && (tstart - 4) >= start2) {
							if (dg < best[0]) {
								best[0] = dg;
								bestMatchLength = 1 + end - start;
							}
						} else if (dg < best[1]) {
							best[1] = dg;
							bestMatchOffset = 1 + end - start;
						}
					}
				} // end if
				else {
					if ((start >= 0) && (end >= (start + min - 1))) {
						dg = computeDuplexEnergy(start, end);

						if (end + 4 < start1 + len1 && (tstart - 4) >= start2) {
							if (dg < best[0]) {
								best[0] = dg;
								bestMatchLength = 1 + end - start;
							}
						} else if (dg < best[1]) {
							best[1] = dg;
							bestMatchOffset = 1 + end - start;
						}
					}

					start = -1;
					end = -1;
					found = -1;
					tstart = -1;
				}

			} // end for k

		} // end for i

		return best;
	}

}
