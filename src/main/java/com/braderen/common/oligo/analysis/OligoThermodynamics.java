/*
 * Estimates the stability of short nucleic-acid duplexes from paired lookup tables and reaction
 * conditions, and uses those estimates to score dimers, hairpins and LNA placements in primer-like
 * sequences. The constructor reads a concentration term, a log salt term and a working temperature
 * once, and the free-energy and melting-temperature methods combine these with sums of
 * neighbouring-pair and end entries from the tables. The sliding-alignment methods
 * (minDuplexEnergy, alignmentEnergy, scanSelfDimer, scanHairpin) look for runs of three or more
 * paired bases, score them with those methods and keep the lowest energy. Letter case carries
 * meaning: lowercase leading bases send meltingTemp and alignmentEnergy to the LNA tables, and the
 * pattern methods mark chosen positions by upper-casing them. alignmentEnergy leaves its best run
 * in fields that getBestMatchSequence reads later.
 */
package com.braderen.common.oligo.analysis;

import com.braderen.common.general.GeneralBundle;
import com.braderen.common.general.utility.GeneralUtility;
import com.braderen.common.oligo.data.AlignmentScore;
import com.braderen.common.oligo.data.Dimer;
import com.braderen.common.oligo.data.DimerHit;
import com.braderen.common.oligo.data.LNADesignParameters;
import com.braderen.common.oligo.data.ReactionConditions;
import com.braderen.common.oligo.data.SequenceUtils;

import java.text.DecimalFormat;
import java.text.ParseException;

public class OligoThermodynamics {
	protected LNADesignParameters designParameters;
	
	protected int minLength = 11;
	/**
	 * Set once by the constructor; dnaConcTerm and rnaConcTerm hold the same value, and
	 * dnaMeltingTemp and lnaMeltingTemp use them respectively.
	 */
	protected float rnaConcTerm = 0, dnaConcTerm = 0, logSaltEquiv = 0;
	/**
	 * Treated as Celsius: each free-energy method adds 273.15 before multiplying by the entropy
	 * sum; setTemperature replaces it.
	 */
	protected float temperature;
	/**
	 * Length of the lowest-energy run found by the latest alignmentEnergy call; reset to 0 at the
	 * start of each call.
	 */
	protected int bestMatchLength;
	protected int bestMatchOffset;
	/**
	 * Text of that run; unlike bestMatchLength it is not reset per call, so it keeps its earlier
	 * value when no run scores below zero.
	 */
	protected String bestMatchSequence = "";
	/**
	 * oneDecimalFormat rounds energies to one decimal through a format-then-parse round trip; the
	 * patterns have no grouping separators and a plain minus sign.
	 */
	protected DecimalFormat integerFormat, oneDecimalFormat, twoDecimalFormat;
	/**
	 * Indexed by "ACGTN".indexOf(base) + 1, so rows and columns 1..5 are A, C, G, T, N and entry
	 * [prev + 1][next + 1] is added for each neighbouring pair; row 0 holds the end terms added
	 * for the first and last base. A character outside "ACGTN", lowercase included, gives indexOf
	 * −1 and so lands on row or column 0.
	 */
	protected final float[][] dnaDeltaH = {{0,2.3f,0.1f,0.1f,2.3f,1.2f},{2.3f,-7.9f,-8.4f,-7.8f,-7.2f,-7.8f},{0.1f,-8.5f,-8.0f,-10.6f,-7.8f,-8.7f},{0.1f,-8.2f,-9.8f,-8.0f,-8.4f,-8.6f},{2.3f,-7.2f,-8.2f,-8.5f,-7.9f,-8},{1.2f,-8,-8.6f,-8.7f,-7.8f,0}};
	/**
	 * Same layout as dnaDeltaH, for the entropy sums.
	 */
	protected final float[][] dnaDeltaS = {{0,0.0041f,-0.0028f,-0.0028f,0.0041f,0.0006f},{0.0041f,-0.0222f,-0.0224f,-0.021f,-0.0204f,-0.0215f},{-0.0028f,-0.0227f,-0.0199f,-0.0272f,-0.021f,-0.0227f},{-0.0028f,-0.0222f,-0.0244f,-0.0199f,-0.0224f,-0.0222f},{0.0041f,-0.0213f,-0.0222f,-0.0227f,-0.0222f,-0.0221f},{0.0006f,-0.0221f,-0.0222f,-0.0227f,-0.0215f,0}};
	/**
	 * Indexed by "acgtNACGT".indexOf(base) + 1: 1..4 are lowercase a, c, g, t, 5 is N and 6..9 are
	 * uppercase A, C, G, T, with row 0 again holding end terms. The top-left 6×6 block repeats
	 * dnaDeltaH, and every entry pairing two uppercase bases is zero.
	 */
	protected final float[][] lnaDeltaH = {
			{0,2.3f,0.1f,0.1f,2.3f,1.2f,2.3f,0.1f,0.1f,2.3f},
			{2.3f,-7.9f,-8.4f,-7.8f,-7.2f,-7.8f,-6.775f,-7.275f,-6.675f,-6.075f},
			{0.1f,-8.5f,-8.0f,-10.6f,-7.8f,-8.7f,-8.132f,-7.632f,-10.232f,-7.432f},
			{0.1f,-8.2f,-9.8f,-8,-8.4f,-8.6f,-8.715f,-10.315f,-8.515f,-8.915f},
			{2.3f,-7.2f,-8.2f,-8.5f,-7.9f,-8,-5.527f,-6.527f,-6.827f,-6.227f},
			{1.2f,-8,-8.6f,-8.7f,-7.8f,0,-8,-8.6f,-8.7f,-7.8f},
			{2.3f,-6.682f,-7.21f,-8.634f,-6.123f,-7.8f,0,0,0,0},
			{0.1f,-7.282f,-6.81f,-11.434f,-6.723f,-8.7f,0,0,0,0},
			{0.1f,-6.982f,-8.61f,-8.834f,-7.323f,-8.6f,0,0,0,0},
			{2.3f,-5.982f,-7.01f,-9.334f,-6.823f,-8,0,0,0,0}
			};
	/**
	 * Entropy counterpart of lnaDeltaH, with the same indexing, the same copy of dnaDeltaS in its
	 * top-left block and the same zero block for uppercase pairs.
	 */
	protected final float[][] lnaDeltaS = {
			{0,0.0041f,-0.0028f,-0.0028f,0.0041f,0.0006f,0.0041f,-0.0028f,-0.0028f,0.0041f},
			{0.0041f,-0.0222f,-0.0224f,-0.021f,-0.0204f,-0.0215f,-0.01728f,-0.01748f,-0.01608f,-0.01548f},
			{-0.0028f,-0.0227f,-0.0199f,-0.0272f,-0.021f,-0.0227f,-0.020914f,-0.018114f,-0.025414f,-0.019214f},
			{-0.0028f,-0.0222f,-0.0244f,-0.0199f,-0.0224f,-0.0222f,-0.022072f,-0.024272f,-0.019772f,-0.022272f},
			{0.0041f,-0.0213f,-0.0222f,-0.0227f,-0.0222f,-0.0221f,-0.015384f,-0.016284f,-0.016784f,-0.016284f},
			{0.0006f,-0.0221f,-0.0222f,-0.0227f,-0.0215f,0,-0.0221f,-0.0222f,-0.0227f,-0.0215f},
			{0.0041f,-0.017474f,-0.017776f,-0.021851f,-0.016149f,-0.0215f,0,0,0,0},
			{-0.0028f,-0.017974f,-0.015276f,-0.028051f,-0.016749f,-0.0227f,0,0,0,0},
			{-0.0028f,-0.017474f,-0.019776f,-0.020751f,-0.018149f,-0.0222f,0,0,0,0},
			{0.0041f,-0.016574f,-0.017576f,-0.023551f,-0.017949f,-0.0221f,0,0,0,0}};
	protected ReactionConditions reactionConditions;
	
	public OligoThermodynamics(ReactionConditions rxnConds) {
		reactionConditions = rxnConds;
		// 0.001987 times the natural log of the nucleic-acid concentration scaled by 1e-9; a
		// concentration or salt value of zero gives negative infinity from Math.log.
		dnaConcTerm = (float)(0.001987 * Math.log(1E-9f * reactionConditions.getNucleicAcidConc()));
		rnaConcTerm = (float)(0.001987 * Math.log(1E-9f * reactionConditions.getNucleicAcidConc()));
		logSaltEquiv = (float) Math.log(reactionConditions.getSaltEquiv());
		integerFormat = new DecimalFormat("###0;-##0");
		oneDecimalFormat = new DecimalFormat("###0.#;-##0.#");
		twoDecimalFormat = new DecimalFormat("###0.##;-##0.##");
		temperature = reactionConditions.getTemperature();
	}
	/**
	 * Slides the reversed primer along the target and returns the lowest DNA free energy found for
	 * any run of at least three complementary bases, rounded to one decimal. dimerScore starts at
	 * 0, so the result is 0 when no run scores below zero. Unlike alignmentEnergy it compares
	 * case-sensitively, always uses the DNA tables and records no best match.
	 */
	public float minDuplexEnergy(String target, String primer) {
		final int BASES_TO_MATCH = 3;
		int seq1from = 0;
		int seq1end = target.length();
		int seq2from = 0;
		int seq2end = primer.length();
		
		//reverse primer; its bases are complemented when compared
		StringBuffer primerBuffer = new StringBuffer(primer);
		String primerRev = primerBuffer.reverse().toString();

		//possible matches have been reversed but 
		//positions are calculated as if they are forward; 
		int seq2from2 = primerRev.length() - seq2from - seq2end;

		String bases = new String("ACGTN");
		float Temp;
		float dimerScore = 0;

		int start1 = -1;
		int end1 = -1;

		int start2 = -1;
		int end2 = -1;
		int offSet = 0;
		// Offsets run from −(primer length − 3) to target length − 3, so every shift that overlaps
		// at least three positions is tried; lengths 10 and 8, for example, give offsets −5..7.
		int negOffSet = -1 * (seq2end - BASES_TO_MATCH);
		int posOffSet = seq1end - BASES_TO_MATCH;
		String hybridSequence;

		//Get the min dimer score for 
		//the alignment of two primers
		for (offSet = negOffSet; offSet <= posOffSet; offSet++) {

			start1 = -1;
			end1 = -1;           

			int startPos = 0;

			//offset ranges from -(seq2end - BASES_TO_MATCH) to
			// seq1end - BASES_TO_MATCH
			if (offSet < 0) {
				// Overlap length for this shift: target 10, primer 8 and offset −5 give min(10, 3)
				// = 3, pairing x = 0..2 with y = 5..7.
				startPos = Math.min(seq1end, (seq2end + offSet));
			} else {
				startPos = Math.min(seq2end, seq1end - offSet);
			}

			for (int i2 = 0; i2 < startPos; i2++) {
				int x = 0;
				int y = 0;
				if (offSet < 0) {
					x = seq1from + i2;
					y = seq2from2 + i2 - offSet;
				} else {
					x = seq1from + i2 + offSet;
					y = seq2from2 + i2;
				}
				char c1 = primerRev.charAt(y);
				// Reversing the primer and then complementing each base compares the target with
				// the primer's reverse complement.
				c1 = GeneralUtility.complementBase(c1);
				
				if (target.charAt(x) == c1) {
					// start1 marks the first base of the current run and end1 its last; a lone
					// match leaves end1 at −1, so one- and two-base runs never pass the length
					// checks.
					if (start1 < 0) {
						start1 = x;
					} else {
						end1 = x;
					}
					// A run still open at the last overlap position has no mismatch to close it,
					// so it is scored here; end1 − start1 >= 2 means three or more bases. Example:
					// target "ACGT", primer "ACGT", offset 0: "TGCA" complements to "ACGT", all
					// four positions match and "ACGT" is scored at i2 = 3.
					if (((i2 + 1) == startPos) && (end1 - start1 >= 2)) {
						hybridSequence = "";
						for (int i3 = start1; i3 <= end1; i3++) {
							hybridSequence += target.charAt(i3);
						}

						Temp = dnaFreeEnergy(hybridSequence);
						
						if (Temp < dimerScore) {
							dimerScore = Temp;
						}
					}
				} else {
					if (start1 >= 0) {
						if (end1 >= start1 + BASES_TO_MATCH - 1) {    //at least three base pairs match
							hybridSequence = "";
								
							for (int i3 = start1; i3 <= end1; i3++) {
								hybridSequence += target.charAt(i3);
							}
							Temp = dnaFreeEnergy(hybridSequence);
							if (Temp < dimerScore) {
								dimerScore = Temp;
							}
						}
					}
					// Any mismatch ends the run, whether or not it was long enough to score.
					end1 = -1;
					start1 = -1;
				}
			}
		}

		
		try {
			// Rounds to one decimal, so −1.62 becomes −1.6; on a ParseException the unrounded
			// value is returned.
			dimerScore = oneDecimalFormat.parse(oneDecimalFormat.format(dimerScore)).floatValue();
		} catch (ParseException e) {
			e.printStackTrace();
		}
		return dimerScore;
	}
	
	public float dimerEnergy(String sequence1, String sequence2) {
		// Aligns sequence2, reversed and complemented, against sequence1 over their full lengths;
		// the best-match fields are updated as a side effect.
		String[] sequences = { sequence1, sequence2 };
		return alignmentEnergy(0,1,sequences,0,sequences[0].length(),0,sequences[1].length(),true);
	}
	//This is only intended for use with DNA (unmodified) NA
	public float dnaFreeEnergy(String nucsequence) {
		// Adds the pair entries for each neighbouring pair and the end entries of the first and
		// last base, adds 0.000368 × (length − 1) × ln(salt) to the entropy, and returns ΔH − (T +
		// 273.15)·ΔS. Example "ACG" with a zero log salt term: ΔH = −8.4 − 10.6 + 2.3 + 0.1 =
		// −16.6 and ΔS = −0.0224 − 0.0272 + 0.0041 − 0.0028 = −0.0483, so at 37 the result is
		// about −16.6 + 14.98 = −1.62. An empty string throws from charAt(0); a single base gets
		// only its end entry twice.
		int i, j, k, l;
		float deltaH = 0, deltaS = 0, temp;
		String bases = "ACGTN";

		int seqlength = nucsequence.length();
	
		k = bases.indexOf(nucsequence.charAt(0));
		
		for (i = 0; i <= seqlength - 2; i++) {
			l = bases.indexOf(nucsequence.charAt(i + 1));
			temp = dnaDeltaH[k + 1][l + 1];
			
			deltaH += temp;
			temp = dnaDeltaS[k + 1][l + 1];
			deltaS += temp;
			k = l;
		}

		deltaH += dnaDeltaH[0][bases.indexOf(nucsequence.charAt(0)) + 1] + dnaDeltaH[0][bases.indexOf(nucsequence.charAt(seqlength - 1)) + 1];
		deltaS += dnaDeltaS[0][bases.indexOf(nucsequence.charAt(0)) + 1] + dnaDeltaS[0][bases.indexOf(nucsequence.charAt(seqlength - 1)) + 1];
		deltaS += 0.000368 * (seqlength - 1) * logSaltEquiv;
		
		float deltaG = deltaH - ((temperature + 273.15f) * deltaS);
		
		//free Energy
		return deltaG;
	}
	
	public float dnaMeltingTemp(String nucsequence) {
		// Builds the same sums as dnaFreeEnergy but returns ΔH / (ΔS + dnaConcTerm) − 273.15,
		// which does not depend on the temperature field.
		int i, j, k, l;
		float deltaH = 0, deltaS = 0, temp;
		String bases = "ACGTN";

		int seqlength = nucsequence.length();
		k = bases.indexOf(nucsequence.charAt(0));
		
		
		for (i = 0; i <= seqlength - 2; i++) {
			l = bases.indexOf(nucsequence.charAt(i + 1));
			temp = dnaDeltaH[k + 1][l + 1];
			deltaH += temp;
			temp = dnaDeltaS[k + 1][l + 1];
			deltaS += temp;
			k = l;
		}

		int indexOfATGC = bases.indexOf(nucsequence.charAt(0));
		int lastIndexOfATGC = bases.indexOf(nucsequence.charAt(nucsequence.length() - 1));
		deltaH += dnaDeltaH[0][indexOfATGC + 1] + dnaDeltaH[0][lastIndexOfATGC + 1];
		
		deltaS += dnaDeltaS[0][indexOfATGC + 1] + dnaDeltaS[0][lastIndexOfATGC + 1];
		
		deltaS += 0.000368 * (nucsequence.length() - 1) * logSaltEquiv;
		
		float T = (float) ((deltaH / (deltaS + dnaConcTerm)) - 273.15f);
		
		return T;
	}

	/**
	 * Counts only uppercase C and G, so lowercase bases lower the percentage; an empty string
	 * gives 0/0, which is NaN in float arithmetic.
	 */
	protected float gcPercent(String sequence) {
		int index = 0;
		int GCcount = 0;

		while (index < sequence.length()) {
			char currentChar = sequence.charAt(index);

			if ((currentChar == 'C') || (currentChar == 'G')) {
				GCcount++;
			}

			index++;
		}

		return 100.0f * GCcount / sequence.length();
	}

	public float basicMeltingTemp(String sequence)
	{
		// Returns 81.5 + 0.41·GC% + 16.6·log10(monovalent / 1000) − 675 / length, reading the
		// monovalent concentration from reactionConditions on each call. Example: 20 bases, 50% GC
		// and monovalent 50 give 81.5 + 20.5 − 21.6 − 33.75 ≈ 46.7.
		int	n = sequence.length();
		float	p = gcPercent(sequence);
		double logval = Math.log(this.reactionConditions.getMonovalentConc()/1000.0f)/Math.log(10); 
		Float M = new Float(logval); //narrowing the base-10 logarithm to float
		return 81.5f + 0.41f * p + 16.6f * M.floatValue() - 675f / (n);
	}
	
	public void setTemperature(float temperature) {
		this.temperature = temperature;
	}

	public String getBestMatchSequence() {
		return bestMatchSequence;
	}

	public float lnaFreeEnergy(String nucsequence) {
		// Does the same as dnaFreeEnergy over the "acgtNACGT" tables: uppercase letters select the
		// LNA rows and lowercase letters the unmodified ones, so case must be set (by
		// applyLnaPattern, for example) before calling. Characters outside that string, lowercase
		// n included, index row or column 0.
		int i, j, k, l;
		float deltaH = 0, deltaS = 0, temp;
		String bases = "acgtNACGT";

		int seqlength = nucsequence.length();
	
		k = bases.indexOf(nucsequence.charAt(0));
		
		for (i = 0; i <= seqlength - 2; i++) {
			l = bases.indexOf(nucsequence.charAt(i + 1));
			temp = lnaDeltaH[k + 1][l + 1];
			
			deltaH += temp;
			temp = lnaDeltaS[k + 1][l + 1];
			deltaS += temp;
			k = l;
		}

		deltaH += lnaDeltaH[0][bases.indexOf(nucsequence.charAt(0)) + 1] + lnaDeltaH[0][bases.indexOf(nucsequence.charAt(seqlength - 1)) + 1];
		deltaS += lnaDeltaS[0][bases.indexOf(nucsequence.charAt(0)) + 1] + lnaDeltaS[0][bases.indexOf(nucsequence.charAt(seqlength - 1)) + 1];
		deltaS += 0.000368 * (seqlength - 1) * logSaltEquiv;
		
		float deltaG = deltaH - ((temperature + 273.15f) * deltaS);
		
		//free Energy
		return deltaG;
	}
	
	
	public float lnaMeltingTemp(String nucsequence) {
		// Builds the same sums as lnaFreeEnergy and returns ΔH / (ΔS + rnaConcTerm) − 273.15;
		// applyLnaPatternAt compares candidate placements with it.
		int i, j, k, l;
		float deltaH = 0, deltaS = 0, temp; 
		String bases = "acgtNACGT";
		int seqlength = nucsequence.length();
		k = bases.indexOf(nucsequence.charAt(0));
		
		
		for (i = 0; i <= seqlength - 2; i++) {
			l = bases.indexOf(nucsequence.charAt(i + 1));
			temp = lnaDeltaH[k + 1][l + 1];
			deltaH += temp;
			temp = lnaDeltaS[k + 1][l + 1];
			deltaS += temp;
			k = l;
		}

		int indexOfATGC = bases.indexOf(nucsequence.charAt(0));
		int lastIndexOfATGC = bases.indexOf(nucsequence.charAt(nucsequence.length() - 1));
		deltaH += lnaDeltaH[0][indexOfATGC + 1] + lnaDeltaH[0][lastIndexOfATGC + 1];
		
		deltaS += lnaDeltaS[0][indexOfATGC + 1] + lnaDeltaS[0][lastIndexOfATGC + 1];
		
		deltaS += 0.000368 * (nucsequence.length() - 1) * logSaltEquiv;
		float T = (deltaH / (deltaS + rnaConcTerm)) - 273.15f;
		
		return T;
	}
	
	public float meltingTemp(String seq) {
		// Picks the tables from the case of the first character alone; an empty string throws.
		if (Character.isLowerCase(seq.charAt(0))) {
			return lnaMeltingTemp(seq);
		} else {
			return dnaMeltingTemp(seq);
		}
		
	}
	
	public String formatSequence(String sequence) {
		// Returns any sequence that holds a lowercase a, c, g or t unchanged; otherwise lowercases
		// it and, from length 10 up, upper-cases positions 2, 5, 8, … below length − 2. For 12
		// bases that is positions 2, 5 and 8.
		int i;
		int seqlen = sequence.length();
		if (containsAtgc(sequence)) {
			return sequence;
		} else if (seqlen < 10) {
			return sequence.toLowerCase();
		} else {
			// capitalize every third base, skipping both two-base ends
			StringBuffer seqBuff = new StringBuffer(sequence.toLowerCase());
			for (i = 2; i < (seqlen - 2); i += 3) {
				seqBuff.setCharAt(i, Character.toUpperCase(sequence.charAt(i)));
			}
		
			return seqBuff.toString();
		}
	}

	public String capitalizeAt(String sequence, int position) {
		// Lowercases the whole sequence and upper-cases the base at position; a position outside
		// the string throws.
		StringBuffer sBuf = new StringBuffer(sequence.toLowerCase());
		sBuf.setCharAt(position, Character.toUpperCase(sequence.charAt(position)));
		return sBuf.toString();
	}
	
	public boolean containsAtgc(String seq) {
		// Looks for lowercase letters only, so an all-uppercase sequence, or one whose only
		// lowercase letter is n, returns false.
		if ((seq.indexOf('a')>-1) || (seq.indexOf('t')>-1) ||
			(seq.indexOf('g')>-1) || (seq.indexOf('c')>-1)) {
			return true;
		} else {
			return false;
		}
	}

	
	/**
	 * @return the minLength
	 */
	public int getMinLength() {
		return minLength;
	}

	/**
	 * @param minLength the minLength to set
	 */
	public void setMinLength(int minLength) {
		this.minLength = minLength;
	}

	public float alignmentEnergy(int firstIndex, int secondIndex, String[] sequences, int from1, int end1, int from2, int end2, boolean inverse) {
		
		float Temp;

		int seq1from = from1;
		int seq1end = end1;
		int seq2from = from2; 
		int seq2end = end2; 

		int seq2from2 = 0;

		String seq1 = sequences[firstIndex];
		String seq2 = sequences[secondIndex];

		if (inverse) {
			//reverse seq2 to create inverse
			StringBuffer seq2Buffer = new StringBuffer(seq2);
			seq2 = seq2Buffer.reverse().toString();
			
			//match has been reversed but 
			//positions are calculated as if seq2 is forward 
			seq2from2 = seq2.length() - seq2from - seq2end;
		} else {
			// Without inverse, bases are compared directly, so equal bases count as a match rather
			// than complementary ones.
			seq2from2 = seq2from;
		}
		
		float dimerScore = 0;
		bestMatchLength = 0;
		bestMatchOffset = 0;
		String hybridSequence = "";
		int start1 = -1;
		int end1Prime = -1;
		int start2 = -1;
		int end2Prime = -1;
		int offSet = 0;

		// Uses the same offset range as minDuplexEnergy, with the minimum run of three written
		// inline.
		int negOffSet = -1 * (seq2end - 3);
		int posOffSet = seq1end - 3;			
		int mltCount = 0;
		for (offSet = negOffSet; offSet <= posOffSet; offSet++) {
			start1 = -1;
			end1Prime = -1;
			int startPo = 0;

			//offset ranges from -(seq2end - 3) to seq1end - 3
			if (offSet < 0) {
				startPo = Math.min(seq1end, seq2end + offSet);
			} else {
				startPo = Math.min(seq2end, seq1end - offSet);
			}

			for (int i2 = 0; i2 < startPo; i2++) {
				int x = 0;
				int y = 0;
				
				if (offSet < 0) {
					x = seq1from + i2;
					y = seq2from2 + i2 - offSet;
				}else{
					x = seq1from + i2 + offSet;
					y = seq2from2 + i2;
				}
				char c1 = seq2.charAt(y);
				if(inverse){
					// complementBase turns any character it does not list into 'N', which then
					// matches only n or N in seq1.
					c1 = complementBase(c1);
				}
				
				if (basesMatch(seq1.charAt(x), c1)) {
					if (start1 < 0)
						start1 = x;
					else
						end1Prime = x;

					if (((i2 + 1) == startPo) && (end1Prime - start1 >= 2)) {
						hybridSequence = "";
						for (int i3 = start1; i3 <= end1Prime; i3++) {
							hybridSequence += seq1.charAt(i3);
						}
						
						// The run's text comes from seq1, so seq1's case decides: a lowercase
						// first or second base selects the LNA tables, otherwise the DNA tables.
						if (Character.isLowerCase(hybridSequence.charAt(0)) || Character.isLowerCase(hybridSequence.charAt(1))) {
							Temp = this.lnaFreeEnergy(hybridSequence);
						} else {
							Temp = this.dnaFreeEnergy(hybridSequence);
						}
						
						// Only a strictly lower energy replaces the best, so among equal energies
						// the first run found is kept.
						if (Temp < dimerScore) {
							dimerScore = Temp;
							bestMatchSequence = hybridSequence;
							bestMatchLength = end1Prime - start1 + 1;
						}
					}
				} else {
					if (start1 >= 0) { 
						if (end1Prime >= start1 + 3 - 1) {				
							//at least three base pairs match
							hybridSequence = "";
								
							for (int i3 = start1; i3 <= end1Prime; i3++) {
								hybridSequence += seq1.charAt(i3);
							}
							
							if (Character.isLowerCase(hybridSequence.charAt(0)) || Character.isLowerCase(hybridSequence.charAt(1))) {
								Temp = lnaFreeEnergy(hybridSequence);
							} else {
								Temp = dnaFreeEnergy(hybridSequence);
							}
							
							if (Temp < dimerScore) {
								dimerScore = Temp;
								bestMatchSequence = hybridSequence;
								bestMatchLength = (end1Prime - start1 + 1);
							}
						}
					}
					end1Prime = -1;
					start1 = -1;
				}
			}
		}
		
		try {
			dimerScore = oneDecimalFormat.parse(oneDecimalFormat.format(dimerScore)).floatValue();
		} catch (ParseException e) {
			e.printStackTrace();
		}
		return dimerScore;
	}	
	
	public static char complementBase(char base){
		// Keeps the case of a, c, g and t; N and every other character map to 'N'.
		if(base == 'A'){
			return 'T';
		}else if(base == 'T'){
			return 'A';
		}else if(base == 'C'){
			return 'G';
		}else if(base == 'G'){
			return 'C';
		}else if(base == 'a'){
			return 't';
		}else if(base == 't'){
			return 'a';
		}else if(base == 'c'){
			return 'g';
		}else if(base == 'g'){
			return 'c';
		}else if(base == 'N'){
			return 'N';
		}
		return 'N';
	}
	
	private boolean basesMatch(char base1, char base2) {
		// Compares without regard to case, so LNA-marked uppercase bases still pair with lowercase
		// ones.
		if (Character.toLowerCase(base1) == Character.toLowerCase(base2))
			return true;
		return false;
	}

	public String applyLnaPattern(String sequence, LNADesignParameters params) {
		
		// Returns sequences that already hold lowercase a, c, g or t unchanged and lowercases
		// anything shorter than 6. Otherwise it upper-cases up to numLNA positions, starting at
		// the phase offset and stepping by the frequency while below length − offset. Example:
		// length 15, phase 2, frequency 3 and three bases give positions 2, 5 and 8.
		int seqlen = sequence.length();
		int i = 0;
		int j = 0;
		
		if (containsAtgc(sequence)) {
			return sequence;
		} else if (seqlen < 6) {
			return sequence.toLowerCase();
		} else {
			// lowercase everything by default
			StringBuffer seqBuff = new StringBuffer(sequence.toLowerCase());
			int offSet = params.getLNAPhaseValue();
			int capFreq = params.getLNABaseFrequency();
			int numLNA = params.getNumberOfLNABases();
		
			// j counts placed bases, so a frequency of 0 stops after numLNA passes over the same
			// position rather than looping forever.
			for (i = offSet, j = 0; 
				 (i < (seqlen - offSet) && (j < numLNA)); 
				 i += capFreq) {
				j++;
				seqBuff.setCharAt(i, Character.toUpperCase(sequence.charAt(i)));
			}
		
			return seqBuff.toString();
		}
	}

	public String applyLnaPatternAt(String sequence, int position, LNADesignParameters params) {
		
		// Upper-cases the base at position and counts it as the first, then adds bases at
		// distances capFreq, 2·capFreq, … on the left (distance at most position − offset) and on
		// the right (distance below length − offset − position). Returns "" if fewer than numLNA
		// bases fit.
		StringBuffer seqBuff = new StringBuffer(sequence.toLowerCase());
		seqBuff.setCharAt(position, Character.toUpperCase(sequence.charAt(position)));
		
		int offSet = params.getLNAPhaseValue();
		int capFreq = params.getLNABaseFrequency();
		int numLNA = params.getNumberOfLNABases();
		int i = capFreq;
		int j = 1;
		boolean evenNumberLNA = false;
		
		if (numLNA % 2 == 0) {
			evenNumberLNA = true;
		}

		int maxLeftCount = position - offSet; // calculated from the end of offset
		int maxRightCount = sequence.length() - offSet - position;
		 
		while ((i < maxLeftCount || i<maxRightCount) && (j < numLNA)){
			if (i <= maxLeftCount) {
				seqBuff.setCharAt(position - i, Character.toUpperCase(sequence.charAt(position - i)));
				j++;
			}
			
			if (j < numLNA && i<maxRightCount) {
				seqBuff.setCharAt(position + i, Character.toUpperCase(sequence.charAt(position + i)));
				j++;
			}
			
			// Once an even count is reached with room left on the right, it builds a copy with the
			// base at position − i lowered and the one at position + i raised. It returns
			// whichever has the higher LNA melting temperature, the current one on a tie. Example:
			// numLNA 2, position 10, step 3, offset 2 and length 20: position 7 is placed first,
			// then the copy with 13 instead of 7 is compared with it.
			if(j==numLNA && evenNumberLNA && i<maxRightCount){
				// With an even count, keep either the left or the right outermost base, whichever gives the greater Tm
				StringBuffer newSeqBuff = new StringBuffer(seqBuff.toString());
				newSeqBuff.setCharAt(position - i, Character.toLowerCase(sequence.charAt(position - i)));
				newSeqBuff.setCharAt(position + i, Character.toUpperCase(sequence.charAt(position + i)));
				
				if(evenNumberLNA){
					float preMelt, postMelt;
					preMelt = lnaMeltingTemp(seqBuff.toString());
					postMelt = lnaMeltingTemp(newSeqBuff.toString());
					if(postMelt>preMelt){
						return newSeqBuff.toString();
					}else{
						return seqBuff.toString();
					}
				}
			}
			
			i += capFreq; 
		}

		// Reached when the loop runs out of room or meets the count without taking the even-count
		// return.
		if (j < numLNA) {
			return "";
		} else {
			return seqBuff.toString();
		}
	}
	
	/**
	 * @param designParameters the designParameters to set
	 */
	public void setDesignParameters(LNADesignParameters designParameters) {
		this.designParameters = designParameters;
	}

	/**
	 * @return the designParameters
	 */
	public LNADesignParameters getDesignParameters() {
		return designParameters;
	}

	/**
	 * Scans for self-dimer formation.
	 *
	 * @param primer
	 *            primer sequence
	 * @return lowest free energies and their stem lengths
	 */
	public AlignmentScore scanSelfDimer(StringBuffer primer) {
		// Tests the primer against itself in two families of shifts and records each qualifying
		// run of complementary bases as a Dimer with a printable alignment. The lowest rounded
		// energies go to AlignmentScore, as primary when the run is away from both 3' labels and
		// as secondary when it is near one. primer2 is the complement, primer4 the reverse
		// complement, and primer5 the reversed primer, which is printed as the lower strand.
		AlignmentScore scores = new AlignmentScore();
		StringBuffer primer2 = new StringBuffer(SequenceUtils.complement(primer).toString());
		StringBuffer primer4 = SequenceUtils.reverse(primer2);
		StringBuffer primer5 = new StringBuffer(SequenceUtils.reverse(primer).toString());
		int n = primer.length();
		int matchLength;
		int nearBottom, nearTop;
		boolean nearEnd;
		float tempScore;
		String cond;
		String tempStr1;
		StringBuffer a, b, line1;
		Dimer tempDimer;
		DecimalFormat df = new DecimalFormat("###0.#;-##0.#");

		// k is the shift: the first block (1 ≤ k ≤ n − 3) moves the lower strand right by k, and
		// the second (3 ≤ k ≤ n − 1) covers overlaps at the other end through primer4.
		for (int k = 0; k < n; k++) {
			if (k <= n - 3) {
				line1 = new StringBuffer(2 * n + 10);
				matchLength = 0;

				if (k != 0) {
					tempDimer = null;

					for (int i = k; i <= n; i++) {
						// primer2[n − i + k − 1] is the partner of position i under shift k; i
						// reaching n closes a run that touches the end.
						if ((i == n) || (primer.charAt(i) != primer2.charAt(n - i + k - 1))) {
							// The whole test holds exactly when matchLength is at least 3, since
							// the other two clauses also need it to equal 3.
							if ((matchLength >= 3) || (matchLength == 3) && (i >= n - 3) || (matchLength == 3)
									&& ((-k + i) > 5)) {
								// The run is the matchLength bases ending just before i; i = 9
								// with matchLength 4 gives primer positions 5..8.
								cond = primer.toString().substring(0, i);
								cond = cond.substring(cond.length() - matchLength);

								tempScore = dnaFreeEnergy(cond);

								try {
									tempScore = oneDecimalFormat.parse(oneDecimalFormat.format(tempScore)).floatValue();

								} catch (Exception exception) {
									exception.printStackTrace();

								}

								// Within one shift, a later run is kept only if it is strictly
								// lower than the last Dimer kept for that shift.
								if (tempDimer != null && tempScore >= tempDimer.getDeltaG()) {
									matchLength = 0;
									continue;
								}

								a = new StringBuffer("5' " + primer.toString() + " 3'");
								tempStr1 = "";

								// Indents the lower strand by k columns so its bases sit under
								// their partners.
								for (int j = 0; j < k; j++) {
									tempStr1 = tempStr1 + " ";
								}

								tempStr1 = tempStr1 + "3' " + primer5.toString() + " 5'";
								b = new StringBuffer(tempStr1);

								for (int j = 0; j <= Math.max(a.length(), b.length()); j++) {
									line1.append(' ');
								}

								// '¦' marks every complementary position of this shift and '|'
								// then overwrites those of the scored run; the +3 skips the "5' "
								// label.
								for (int j = k; j < n; j++) {
									if (primer.charAt(j) == primer2.charAt(n - j + k - 1)) {
										line1.setCharAt(j + 3, '\u00a6');
									}
								}

								// The lower strand's "3'" label sits at column k, so the run
								// counts as near the bottom end when it starts within six columns
								// of it. The upper strand's "3'" is at column n + 4, so it is near
								// the top when its last bar is at column n − 1 or later.
								if (i + 3 - matchLength <= b.toString().lastIndexOf("3") + 6) {
									nearBottom = matchLength;
								} else {
									nearBottom = 0;
								}

								for (int j = 0; j < matchLength; j++) {
									line1.setCharAt(j + i + 3 - matchLength, '|');
								}

								if (line1.toString().lastIndexOf("|") >= a.toString().lastIndexOf("3") - 5) {
									nearTop = matchLength;
								} else {
									nearTop = 0;
								}

								if (nearTop == 0 && nearBottom == 0) {
									nearEnd = false;

									if (scores.primaryScore > tempScore) {
										scores.primaryScore = tempScore;
										scores.primaryLength = matchLength;
									}

								} else {
									nearEnd = true;

									if (scores.secondaryScore > tempScore) {
										scores.secondaryScore = tempScore;
										scores.secondaryLength = matchLength;
									}

								}

								tempDimer = new Dimer(a.toString(), b.toString(), line1
										.toString(), tempScore, nearEnd, cond);
								scores.alignments.add(tempDimer);
								matchLength = 0;

							} else
								matchLength = 0;
						} else
							matchLength++;

					}
				}
			} // end if (k <= n - 3)

			matchLength = 0;

			// Second family: primer[0..k] against primer4 from index n − k − 1, printed with the
			// upper strand indented by n − k − 1 columns.
			if ((k > 2) && (k <= n - 1)) {
				line1 = new StringBuffer(2 * n + 10);
				tempDimer = null;

				for (int i = 0; i <= k; i++) {
					if (primer.charAt(i) == primer4.charAt(n - k - 1 + i)) {
						matchLength++;
					}

					if (((i == k) && (primer.charAt(i) == primer4.charAt(n - k - 1 + i)))
							|| (primer.charAt(i) != primer4.charAt(n - k - 1 + i))) {
						if ((i == k) && (primer.charAt(i) == primer4.charAt(n - k - 1 + i))) {
							// Steps past a match at the last position so that substring(0, i)
							// below includes it; the loop's own increment then ends the pass.
							i++;
						}

						// Holds exactly when matchLength is below 3, so shorter runs are dropped
						// and the counter reset.
						if ((matchLength < 3
								&& (n - (k) - 1 >= 0 && (n - k - 1) + i - 4 <= 2 || -matchLength != -3))) {
							matchLength = 0;

						} else {
							cond = primer.toString().substring(0, i);
							cond = cond.substring(cond.length() - matchLength);

							tempScore = dnaFreeEnergy(cond);

							try {
								// df has the same pattern as oneDecimalFormat.
								tempScore = df.parse(df.format(tempScore)).floatValue();

							} catch (Exception exception) {
								exception.printStackTrace();

							}

							if (tempDimer == null || !(tempScore >= tempDimer.getDeltaG())) {
								tempStr1 = "";

								for (int h = 0; h < n - (k) - 1; h++) {
									tempStr1 = tempStr1 + " ";
								}

								tempStr1 = tempStr1 + "5' " + primer.toString() + " 3'";

								a = new StringBuffer(tempStr1);

								tempStr1 = "3' " + primer5.toString() + " 5'";
								b = new StringBuffer(tempStr1);

								for (int h = 0; h <= Math.max(a.length(), b.length()); h++) {
									line1.append(' ');
								}

								for (int h = 0; h <= k; h++) {
									if (primer.charAt(h) == primer4.charAt(n - (k) - 1 + h)) {
										line1.setCharAt((n - (k) - 1 + h) + 3, '\u00a6');
									}

								}

								// Applies the same near-end tests as the first family, with the
								// columns shifted by the upper strand's indent.
								if (n - k - 1 + i + 3 - matchLength <= b.toString().lastIndexOf("3") + 6) {
									nearBottom = matchLength;
								} else {
									nearBottom = 0;
								}

								for (int h = 0; h < matchLength; h++) {
									line1.setCharAt(h + n - k - 1 + i + 3 - matchLength, '|');
								}

								if (line1.toString().lastIndexOf("|") >= a.toString().lastIndexOf("3") - 5) {
									nearTop = matchLength;
								} else {
									nearTop = 0;
								}

								if (nearBottom == 0 && nearTop == 0) {
									if (scores.primaryScore > tempScore) {
										scores.primaryScore = tempScore;
										scores.primaryLength = matchLength;
									}
								} else {
									if (scores.secondaryScore > tempScore) {
										scores.secondaryScore = tempScore;
										scores.secondaryLength = matchLength;
									}
								}
								scores.alignments.add(new Dimer(a.toString(), b.toString(), line1.toString(), tempScore,
										nearBottom != 0 || nearTop != 0, cond));

								matchLength = 0;
								continue;
							}

							matchLength = 0;
						}
					}
				} // end for i = 0 to k
			}
		} // end for k

		return scores;
	}

	/**
	 * Computes hairpin energy
	 *
	 * @param primer
	 *            primer sequence
	 * @return lowest free energies and their stem lengths
	 */
	public AlignmentScore scanHairpin(StringBuffer primer) {
		// For each fold point k from 3 to n − 4 and two arm variants, compares the reversed left
		// arm with the right arm. At the first run of three complementary positions it records one
		// hairpin with its stem bases, display lines and DNA free energy, keeping the lowest
		// energies as primary, or as secondary when the stem reaches the end of the right arm.
		// Only MID_BOND1's value is used; the two lookups before it discard their results.
		GeneralBundle.getValue("UP_CORNER1");
		GeneralBundle.getValue("DOWN_CORNER1");
		String mid = GeneralBundle.getValue("MID_BOND1");
		int n = primer.length();
		int matchSubBackward = 0;
		int mid2 = 0;
		boolean alt = false;
		AlignmentScore scoreAlt = new AlignmentScore();
		String temp;

		SequenceUtils.complement(primer);
		// lineLower is shared across passes and blanked after each one.
		StringBuffer lineLower = new StringBuffer(2 * primer.length() + 1);
		StringBuffer line2 = new StringBuffer(" ");

		for (int k = 0; k < primer.length(); k++) {
			lineLower.append(' ');
		}

		for (int k = 3; k < n - 3; k++) {
			for (int direction = 0; direction <= 1; direction++) {
				// Direction 0 takes bases 0..k−1 as the left arm and shows base k in line2;
				// direction 1 adds base k to the left arm as its first reversed position and
				// starts the scan at index 2 instead of 1.
				StringBuffer primer3 = new StringBuffer(primer.toString().substring(0, k - 1 + direction + 1));
				primer3.reverse();

				StringBuffer primer6 = new StringBuffer(primer.toString().substring(k + 1, primer.length()));

				StringBuffer line = new StringBuffer(2 * primer.length() + 1);

				if (direction == 1) {
					line2.setCharAt(0, ' ');
				} else {
					line2.setCharAt(0, primer.charAt(k));
				}

				// alt turns true at the first run of three and ends this scan, so each k and
				// direction adds one hit at most.
				for (int i = direction == 1 ? 2 : 1; (i < primer3.length()) && (i < primer6.length()) && (alt == false); i++) {
					if (primer3.charAt(i) == SequenceUtils.complementBase(primer6.charAt(i))) {
						if (++matchSubBackward >= 3) {
							if (matchSubBackward == 3 && i >= primer6.length() - 1 - 7 + 3) {
								alt = true;
								mid2 = 4;
							}

							if (matchSubBackward >= 3) {
								alt = true;
								mid2 = 4;
							}

							if (alt == true) {
								int last = 0;
								int minScoreLen = 0;

								// Rescans the whole arm. Complementary positions from i − 3 on
								// that start or continue an unbroken chain form the stem: '|' in
								// lineLower, the base appended to line, and a count in
								// minScoreLen. Other matches get '¦'. In direction 1, position 1
								// is counted but shown as '¦' and left out of line.
								for (int w = 1; (w < primer3.length()) && (w < primer6.length()); w++) {
									if (primer3.charAt(w) == SequenceUtils.complementBase(primer6.charAt(w))) {
										if (w > i - mid2) {
											if ((w - last == 1) || (last == 0)) {
												minScoreLen++;

												if ((direction == 1) && (w == 1)) {
													lineLower.setCharAt(w, '\u00a6');
												} else {
													lineLower.setCharAt(w, '|');

													line.append(primer3.charAt(w));
												}

												last = w;
											} else
												lineLower.setCharAt(w, '\u00a6');

										} else
											lineLower.setCharAt(w, '\u00a6');

									} // end if primer3.charAt(w) == SequenceUtils.complementBase(primer6.charAt(w))
								} // end for w

								// Bases were appended in reversed-arm order, so reversing restores
								// left-to-right order before scoring.
								line.reverse();
								line.toString();

								float tempScore = dnaFreeEnergy(line.toString());

								// 124 is '|'; a stem whose last bar falls in the final four
								// columns of the right arm is scored as secondary.
								if (lineLower.toString().lastIndexOf(124) >= primer6.length() - 4) {
									if (scoreAlt.secondaryScore > tempScore) {
										scoreAlt.secondaryScore = tempScore;
										scoreAlt.secondaryLength = minScoreLen;
									}

								} else {
									if (scoreAlt.primaryScore > tempScore) {
										scoreAlt.primaryScore = tempScore;
										scoreAlt.primaryLength = minScoreLen;
									}

								}

								// line2 is " " in direction 1, and then the MID_BOND1 text
								// prefixes the display line in place of the loop base.
								if (line2.toString().equals(" ")) {
									temp = mid + lineLower;

								} else {
									temp = line2.toString() + lineLower;
								}
								scoreAlt.alignments.add(new DimerHit(primer.substring(0, k + direction), primer.substring(k + 1),
										temp, line2.toString().trim(), tempScore, lineLower.toString().lastIndexOf(124) >= primer6.length() - 4,
										minScoreLen, line2.toString().trim().length(), line.toString()));

								matchSubBackward = 0;
							}
						}
					} else {
						matchSubBackward = 0;
					}
				}

				// Resets the counter, the flag and lineLower so the next k and direction start
				// blank.
				matchSubBackward = 0;
				alt = false;

				for (int i = 0; i < lineLower.length(); i++) {
					lineLower.setCharAt(i, ' ');
				}
			}
		}

		return scoreAlt;

	}
}
