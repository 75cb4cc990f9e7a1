/*
 * Scores forward and reverse primer candidates on top of BeaconPrimerDesign. Each candidate passes
 * a chain of squared penalty terms: any term reaching 1 rejects it with 99.9 and usually bumps a
 * reject counter, while a survivor scores the sum of the terms. Reverse candidates are judged as
 * the reverse complement carrying the T7RNAPOLYMERASE bundle value and an optional purine prefix.
 * estimateTm calls tcRichPenalty to choose the prefix length, stores it in purineLengths, and only
 * then calls collectHits, whose scans lower the selfEnergyB, D, F and H entries that estimateTm
 * reads next. findBestPairing and fillRecordReverse rebuild the same tailed primer from
 * purineLengths, so prepare must have allocated it and estimateTm must have run for that candidate
 * first.
 */
package com.braderen.common.primer.search;

import com.braderen.common.beacon.BeaconBundle;
import com.braderen.common.general.GeneralBundle;
import com.braderen.common.general.data.SequenceData;
import com.braderen.common.general.data.SearchOptions;
import com.braderen.common.general.utility.GeneralUtility;
import com.braderen.common.oligo.constraint.OligoScorer;
import com.braderen.common.oligo.data.AlignmentScore;
import com.braderen.common.oligo.data.Dimer;
import com.braderen.common.oligo.data.DimerHit;
import com.braderen.common.oligo.data.OligoCandidate;
import com.braderen.common.oligo.data.SequenceUtils;
import com.braderen.common.oligo.data.ReactionConditions;
import com.braderen.common.primer.data.BeaconPrimerParams;
import com.braderen.common.primer.data.PrimerStats;
import com.braderen.common.snp.data.Snp;
import com.braderen.common.tempstruct.data.TemplateStruct;

import java.text.DecimalFormat;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

/**
 * taLow, taHigh, lastTa and the reject counters are fields rather than locals: every scoring call
 * overwrites the first three and increments the counters, so they reflect the last candidate or
 * running totals.
 */
public class BeaconPrimerScorer extends BeaconPrimerDesign {

	/**
	 * Purine prefix length per reverse candidate, indexed like the other candidate tables by start
	 * position and length minus minLength2; 0 means no prefix. Only estimateTm writes it, and only
	 * when purine adding is on and tcRichPenalty returned a positive penalty, so otherwise an
	 * entry keeps its previous value.
	 */
	private int[][] purineLengths; //purine length added in front of each reverse primer

	private String templateSeq;

	/** purine length chosen by tcRichPenalty **/
	private int purineClamp = 0;

	/** Decimal formatter **/
	DecimalFormat decimalFormat = new DecimalFormat("###0.#;-##0.#");

	/**
	* Constructor to build the class
	* @param sequence sequence
	* @param snp snp info
	* @param options sequence options
	* @param oligoParams oligo settings
	* @param conditions reaction conditions
	* @param searchOptions search options
	* @param scorer oligo scorer
	* @param templateStruct template structure info
	*/
	public BeaconPrimerScorer(String sequence, Snp snp, SequenceData options,
		BeaconPrimerParams oligoParams, ReactionConditions conditions,
		SearchOptions searchOptions, OligoScorer scorer, TemplateStruct templateStruct) {
		super(sequence, snp, options, oligoParams, conditions, searchOptions, scorer, templateStruct);

		// Raises both Tm bounds after the base class has set them, tmLow by 0.5 and tmHigh by 1.5;
		// tmHigh is also the divisor of the rating in fillRecordReverse, so this shift changes
		// ratings too.
		tmLow += 0.5f;
		tmHigh += 1.5f;
	}

	/**
	* Constructor to build the class
	* @param sequenceOptions sequence options
	* @param oligoParams oligo settings
	* @param conditions reaction conditions
	* @param searchOptions search options
	* @param sequences sequence
	* @param scorer oligo scorer
	* @param templateStruct template structure info
	*/
	public BeaconPrimerScorer(SequenceData sequenceOptions, BeaconPrimerParams oligoParams,
		ReactionConditions conditions, SearchOptions searchOptions, String sequences,
		OligoScorer scorer, TemplateStruct templateStruct) {
		super(sequenceOptions, oligoParams, conditions, searchOptions, sequences, scorer, templateStruct);

		// Same bound shift as the other constructor, so both ways of building the scorer end with
		// the same window.
		tmLow += 0.5f;
		tmHigh += 1.5f;
	}

	@Override
	protected void prepare()
	{
		// Base setup runs first; a fresh purineLengths table then follows, so every entry starts
		// at 0 (no prefix) on each preparation.
		super.prepare();
		purineLengths = new int[mismatchCount][lengthRange];
	}

	/**
	 * Penalty for few T and C bases among the last ten bases of the primer;
	 * also chooses the purine length to add.
	 */
	private float tcRichPenalty(int i, int l, int lenOffset) {

		int count = 0;
		String str;
		float penalty = 0;

		// Takes the ten bases ending just before i + lenOffset; estimateTm passes the primer
		// length, so these are the last ten bases of the primer span. On the reverse primer they
		// become its first ten bases, with T and C read as A and G, next to where the purine
		// prefix goes. Only uppercase T and C count, and the span needs ten bases before i +
		// lenOffset or substring throws.
		str = sequenceText.substring(i + lenOffset -10, i + lenOffset);
		for (int j = 0; j < str.length(); j++)
			if (str.charAt(j) == 'T' || str.charAt(j) == 'C')
				count++;

		// Penalty falls linearly from 1 at zero T/C to 0.2 at four; exactly five gives 0.1 instead
		// of 0, and six or more give 0. E.g. count 2 gives (5 - 2) / 5 = 0.6.
		if (count <= 5)
		{
			penalty = ((float)5 - count)/5;
			if (count == 5)
				penalty = (float)0.1;
		}

		// Set on every call, even when the penalty is 0: count 2 picks a six base prefix, count 3
		// a three base one.
		if (count <= 2)
			purineClamp = 6;
		else
			purineClamp = 3;

		return penalty;
	}

	/**
	 * Compute the score of a forward primer candidate
	 * @param i mismatch index
	 * @param l primer length-minLength2
	 * @return computed score
	 */
	@Override
	protected float computeDeltaG(int i, int l) {

		// 99.9 is the reject value; each rejecting branch leaves it and increments the counter for
		// that reason, while excluded candidates and those ending too close to the SNP return it
		// with no counter.
		float deltaG, //total score
		spareScore4 = 0.0f,
		HTMscore = 0.0f;   //basic Tm

		deltaG = 99.9f;

		try {

			// The primer end i + len - 1 must lie more than endReserve bases before the SNP in
			// coordinates shifted by sequenceOffset; e.g. snpPosition 120, sequenceOffset 20 and
			// endReserve 5 allow ends up to index 93.
			if (i + minLength2 + l <= snpPosition - sequenceOffset - endReserve - 1)
			{
				// The basic Tm only feeds computeClampScore in the Ta branch, so it is skipped
				// when Tm itself is optimised. With minEndLength 6 it spans from i to the sequence
				// end, otherwise a window of up to windowLength bases clipped at the end.
				if (!optimizeTm) {
					if (minEndLength == 6)
					{
						HTMscore = computeBasicTm(i, sequenceLength - 1);     // set actual HTMscore
					} else {
						int endOffset = Math.min(windowLength, sequenceLength - i);

						String substr = sequenceText.substring(i, i + endOffset);  //primer sequence
						HTMscore = basicMeltingTemp(substr);      //set basicTm
					}
				}

				// Candidates the thermo model excludes keep 99.9 with no counter; ambiguous ones
				// count in ambiguousCount.
				if (!thermoModel.isExcluded(i, l)) {
					if (!ambiguousMask[i][l]) {
						int len = minLength2 + l;

						/***** Position score *****/
						if (minEndLength != 6 && minEndLength != 1) {
							// Position term: for minEndLength other than 6 and 1 it is a hard 0 or
							// 1 on the end position; for 6 or 1 it grows with the square of the
							// distance from the sequence start, e.g. mgFactor 0.02 and i = 25 give
							// 0.5 squared = 0.25, and i = 50 reaches 1 and rejects.
							taLow = i + len > snpPosition - sequenceOffset - endReserve - 1 ? 1.0f : 0.0f;
						} else {
							taLow = mgFactor * i;
							taLow = taLow * taLow;
						}

						if (taLow < 1.0f) {
							/***** Run score *****/
							int runLen = bestRunScores[i][l];

							// Extra GC runs are OK in tail
							if (runLen > 0 && runLen <= params.getMaxRunLen()) {
								// One base of a run within the allowed maximum is forgiven before
								// squaring; e.g. inverseMaxRunLen 0.25 and a stored run of 4
								// within the maximum become 3, giving 0.75 squared = 0.5625. Runs
								// above the maximum are scored whole.
								runLen--;
							}

							float runTemp = inverseMaxRunLen * runLen;
							float runScore = runTemp * runTemp;

							if (runScore < 1.0f) {
								/***** 3' end score *****/
								// Get the min GC clamp value.
								float minGCClamp = params.getMinGCClamp();
								// GC clamp term at the 3' end, index i + len - 1: a GC run longer
								// than 3 before it rejects outright (1.0, or 1.1 with no minimum
								// set); otherwise, with a minimum set, the shortfall ratio is
								// squared and clamped at 0, e.g. minimum 2 and clamp 1 give ((2 -
								// 1) / 2) squared = 0.25.
								float spareScore3;
								// If MIN GC CLAMP > 0, calculate a natural 3' end score.
								if (minGCClamp > 0.0f) {
									if (longestGcRunBefore(i + len - 1) > 3)
										spareScore3 = 1.0f;
									else {
										float clampTemp = (minGCClamp - gcClampFivePrime[i + len - 1]) / minGCClamp;
										spareScore3 = clampTemp < 0.0f ? 0.0f : clampTemp * clampTemp;
									}
								} else if (longestGcRunBefore(i + len - 1) > 3)
									spareScore3 = 1.1f;
								else
									spareScore3 = 0.0f;

								// Hairpin and dimer terms square the stored energies scaled by
								// inverse limits; the forward tables A and C are read at row i
								// directly, unlike the reverse tables, which are offset by
								// searchStart.
								if (spareScore3 < 1.0f) {
									/***** Hairpin and self dimer scores *****/
									float hairpinTemp = inverseHairpinDG * selfEnergyA[i][l];
									float hairpinScore = hairpinTemp * hairpinTemp;
									float dimerTemp = inverseDimerDG * selfEnergyC[i][l];
									float dimerScore = dimerTemp * dimerTemp;

									if (hairpinScore < 1.0f && dimerScore < 1.0f) {
										/***** Self dimer3 and other dimer scores *****/
										float selfDimerTemp = inverseSelfDimerDG * selfEnergyE[i][l];
										float selfDimerScore = selfDimerTemp * selfDimerTemp;
										float otherDimerTemp = inverseAmbigDG * selfEnergyG[i][l];
										float otherDimerScore = otherDimerTemp * otherDimerTemp;

										// selfEnergyE and G give the self dimer and other dimer
										// terms; either reaching 1 counts as a dimer problem.
										if (selfDimerScore < 1.0f && otherDimerScore < 1.0f) {
											/***** Tm / Ta score *****/
											tmMatrix[i][l] = calculateTm(i, i + len - 1);
											// tmMatrix keeps the full Tm. In Tm mode taHigh is
											// forced to 0 so the Ta gate and sum ignore it; in Ta
											// mode tmScore is 0 instead. High and low counters
											// record deviations beyond one scaled unit before
											// squaring, e.g. scoreLimitA 0.2 and Tm 66 against
											// ideal 60 give 1.2, counted high and then rejected as
											// 1.44.
											float tmScore;
											if (optimizeTm) {
												taHigh = 0.0f;
												float tmTemp = scoreLimitA * (tmMatrix[i][l] - idealTm);
												if (tmTemp >= 1.0f) {
													highTmCount ++;
												}

												if (tmTemp <= -1.0f) {
													lowTmCount++;
												}
												tmScore = tmTemp * tmTemp;
											} else {
												tmScore = 0.0f;
												lastTa = computeClampScore(tmMatrix[i][l], HTMscore);
												// The Ta deviation is halved before scaling and
												// squaring, e.g. scoreLimitB 0.5 with Ta 4 degrees
												// above ideal gives 1.0, counted high and rejected;
												// energyMatrixB keeps the squared value.
												taHigh = scoreLimitB * (lastTa - idealTa) / 2.0f;

												if (taHigh >= 1.0f)
												{
													highTaCount ++;
												}

												if (taHigh <= -1.0f) {
													lowTaCount ++;
												}
												taHigh = taHigh * taHigh;
												energyMatrixB[i][l] = taHigh;
											}

											/***** 3' end deltaG score *****/
											spareMatrix[i][l] = computeDuplexEnergy(i + len - 5, i + len - 1);

											// spareMatrix now holds the duplex energy of the last
											// five bases. Magnitudes above the limit reject;
											// energies of -4 or higher score 0 because the ternary
											// tests 4 + dG >= 0; between, the score is 1 - ((abs
											// dG - limit) / (limit - 4)) squared, e.g. limit 9 and
											// dG -6.5 give 1 - (-2.5 / 5) squared = 0.75, rising
											// to 1 at the limit.
											float dG3EndLimit = params.get3EndDGlimit();
											float spareScore1;
											if (Math.abs(spareMatrix[i][l]) > dG3EndLimit) {
												spareScore1 = 1.0f;
											} else {
												spareScore1 = 4.0f + spareMatrix[i][l] >= 0.0f ? 0.0f
													: 1.0f - (float) Math.pow((Math.abs(spareMatrix[i][l]) -
														params.get3EndDGlimit()) /
														(params.get3EndDGlimit() - 4.0f), 2.0);
											}

											if (spareScore1 < 1.0f) {
												// A Tm or Ta term of 1 or more ends here with no
												// reject counter beyond the high and low counts
												// above.
												if (tmScore < 1.0f && taHigh < 1.0f) {
													// true selects the forward orientation in the
													// template structure scorer; a score of 1 or more
													// counts in scorerRejects.
													float templateScore = templateScorer.computeScore(i, l, true); // template structure score

													if (templateScore < 1.0f) {
														// Penalize a 3' end other than A.
														if (sequenceText.charAt(i + len - 1) != 'A') {
															spareScore4 = 0.5f;
														}
														// Every term here is below 1 except the fixed 0.5
														// end penalty, so lower is better and an accepted
														// total stays under 11.5, well apart from the 99.9
														// reject value.
														deltaG = taLow + runScore + spareScore3 + hairpinScore + dimerScore
															+ selfDimerScore + otherDimerScore + tmScore + taHigh + spareScore1
															+ templateScore + spareScore4;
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
									spareCount ++;
								}
							} else {
								runsCount ++;
							}
						} else {
							positionCount ++;
						}
					} else {
						ambiguousCount++;
					}
				}
			}
			return deltaG;
		} catch (Exception e) {
			// Any exception is printed and reported as 100, distinct from the 99.9 reject value.
			e.printStackTrace();
			return 100.0f;
		}
	}

	/**
	 * Compute the score of a reverse primer candidate
	 * @param i mismatch index
	 * @param l primer length-minLength2
	 * @return computed score
	 */
	@Override
	protected float estimateTm(int i, int l) {
		// Same gate order and 99.9 reject value as computeDeltaG, but the reverse primer's 3' end
		// sits at i, a T/C penalty joins the sum and no exception is caught here.
		float spareScore4 = 0.0f;
		float score = 99.9f, basicTm = 0.0f;

		// Unlike the forward path, the windowed basic Tm also goes through computeBasicTm, ending
		// at i + min(windowLength, sequenceLength - i) - 1.
		if (!optimizeTm) {
			if (minEndLength == 6)
				basicTm = computeBasicTm(i, sequenceLength - 1);
			else
				basicTm = computeBasicTm(i, i + Math.min(windowLength, sequenceLength - i) - 1);
		}

		if (!thermoModel.isExcluded(i, l)) {
			if (!ambiguousMask[i][l]) {
				int len = minLength2 + l;
				// A candidate running past the sequence end returns 99.9 with no counter.
				if (i + len <= sequenceLength) {
					// Position term: 0 for minEndLength other than 6 and 0; otherwise it squares
					// the scaled distance from the primer end to the sequence end, e.g. mgFactor
					// 0.05 and 10 bases left give 0.25.
					if (minEndLength != 6 && minEndLength != 0) {
						taLow = 0.0f;
					} else {
						taLow = mgFactor * (sequenceLength - (i + len));
						taLow = taLow * taLow;
					}
					if (taLow < 1.0f) {
						// Same forgiven-base run rule as the forward path.
						int tx = bestRunScores[i][l];
						// Extra GC runs are OK in tail
						if (tx > 0 && tx <= params.getMaxRunLen())
							tx--;
						float runTemp = inverseMaxRunLen * tx;
						float runScore = runTemp * runTemp;
						if (runScore < 1.0f) {
							// Get the min GC clamp value.
							float minGCClamp = params.getMinGCClamp();
							// The clamp is read at i through gcClampThreePrime and
							// longestGcRunAfter, since the reverse primer's 3' end is the start of
							// its span.
							float spareScore3;
							// If MIN GC CLAMP > 0, calculate a natural 3' end score.
							if (minGCClamp > 0.0f) {
								if (longestGcRunAfter(i) > 3)
									spareScore3 = 1.0f;
								else {
									float clampTemp = (minGCClamp - gcClampThreePrime[i]) / minGCClamp;
									spareScore3 = clampTemp < 0.0f ? 0.0f : clampTemp * clampTemp;
								}
							} else if (longestGcRunAfter(i) > 3)
								spareScore3 = 1.1f;
							else
								spareScore3 = 0.0f;

							if (spareScore3 < 1.0f) {
								//Insert purine before this primer.
								float tcPenalty = tcRichPenalty(i, l, len);
								// tcRichPenalty must run before this line because it sets
								// purineClamp; its penalty joins the sum whether or not a prefix
								// is added.
								if (params.getIsPurineAdded() && tcPenalty > 0.0f)
									purineLengths[i][l] = purineClamp;

								// Find hairpins and self dimers, keeping the lowest dG of each kind
								collectHits(i, l);

								// collectHits has just scanned the tailed primer built from the
								// prefix stored above, so the purine length must be set first. The
								// hairpin term reads selfEnergyB and the dimer term selfEnergyD,
								// which findDimerPrimers lowers for inner and edge folds, at row i
								// - searchStart.
								float hairpinTemp = inverseHairpinDG * selfEnergyB[i - searchStart][l];
								float hairpinScore = hairpinTemp * hairpinTemp;
								float dimerTemp = inverseDimerDG * selfEnergyD[i - searchStart][l];
								float dimerScore = dimerTemp * dimerTemp;
								if (hairpinScore < 1.0f && dimerScore < 1.0f) {
									// F and H come from findHairpinPrimers, holding its inner and
									// close pairings.
									float selfDimerTemp = inverseSelfDimerDG * selfEnergyF[i - searchStart][l];
									float selfDimerScore = selfDimerTemp * selfDimerTemp;
									float otherDimerTemp = inverseAmbigDG * selfEnergyH[i - searchStart][l];
									float otherDimerScore = otherDimerTemp * otherDimerTemp;
									if (selfDimerScore < 1.0f && otherDimerScore < 1.0f) {
										// Primer Tm
										tmMatrix[i][l] = calculateTm(i, i + len - 1);
										// Tm and Ta terms follow the forward rules; the squared Ta
										// term is kept in energyMatrixC for reverse candidates.
										float tmScore;
										if (optimizeTm) {
											taHigh = 0.0f;
											float tmTemp = scoreLimitA * (tmMatrix[i][l] - idealTm);

											if (tmTemp >= 1.0f) {
												highTmCount++;
											}

											if (tmTemp <= -1.0f) {
												lowTmCount++;
											}
											tmScore = tmTemp * tmTemp;
										} else {
											tmScore = 0.0f;
											lastTa = computeClampScore(tmMatrix[i][l], basicTm);

											taHigh = scoreLimitB * (lastTa - idealTa) / 2.0f;

											if (taHigh >= 1.0f) {
												highTaCount++;
											}

											if (taHigh <= -1.0f) {
												lowTaCount++;
											}
											taHigh = taHigh * taHigh;
											energyMatrixC[i][l] = taHigh;
										}

										// Calculate 3' end dG
										spareMatrix[i][l] = computeDuplexEnergy(i, i + 4);

										// spareMatrix here holds the duplex energy of bases i to i
										// + 4, the reverse primer's 3' five bases, scored by the
										// same piecewise rule as the forward path.
										float dG3EndLimit = params.get3EndDGlimit();
										float spareScore1;
										if (Math.abs(spareMatrix[i][l]) > dG3EndLimit) {
											spareScore1 = 1.0f;
										} else {
											spareScore1 = 4.0f + spareMatrix[i][l] >= 0.0f ? 0.0f
												: 1.0f - (float) Math.pow((Math.abs(spareMatrix[i][l]) -
													params.get3EndDGlimit()) /
													(params.get3EndDGlimit() - 4.0f), 2.0);
										}

										if (spareScore1 < 1.0f) {
											if (tmScore < 1.0f && taHigh < 1.0f) {
												// false selects the reverse orientation in the
												// template scorer.
												float templateScore = templateScorer.computeScore(i, l, false);

												if (templateScore < 1.0f) {
													// Penalize a terminal base other than A
													if (sequenceText.charAt(i) != 'A')
														spareScore4 = 0.5f;

													// tcPenalty lies between 0 and 1, so two otherwise
													// equal reverse candidates can differ by up to 1
													// from T/C content alone.
													score = taLow + runScore + hairpinScore + dimerScore + selfDimerScore
														+ otherDimerScore + tmScore + taHigh + spareScore3 + spareScore1
														+ templateScore + spareScore4 + tcPenalty;
													reverseCandidateCount++;
												} else {
													scorerRejects++;
												}
											}
										} else {
											dg3EndRejects ++;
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
						positionCount ++;
					}
				}
			} else {
				ambiguousCount++;
			}
		}
		return score;
	}

	/**
	 * Completes a reverse record after the base class: demerit comes from energyMatrixD, score is
	 * the melting temperature of the full tailed primer (T7RNAPOLYMERASE value, prefix sequence
	 * and bases), and the other figures come from the reverse self pairing tables. Values are
	 * rounded to one decimal by a format and parse round trip. Any exception, such as a record
	 * that is not a PrimerStats, is printed and leaves the later fields unset.
	 */
	@Override
	protected void fillRecordReverse(int i, int l, OligoCandidate opp) {

		super.fillRecordReverse(i, l, opp);

		try {
			PrimerStats bpc = (PrimerStats) opp;

			float demerit = energyMatrixD[i][l];
			bpc.setDemerit(demerit);

			// With a prefix the sequence field becomes the first purineLengths[i][l] characters of
			// the purine sequence; without one it keeps whatever the base class set.
			if (purineLengths[i][l] > 0) {
				bpc.setSequence(params.getPurineSeq().substring(0, purineLengths[i][l]));
			}
			String tPrimer = BeaconBundle.getValue("T7RNAPOLYMERASE") + bpc.getSequence() +
				bpc.getBases();

			bpc.setScore(oneDecimalFormat.parse(oneDecimalFormat.format(dnaMeltingTemp(tPrimer))).floatValue());

			// Maps demerit to a 0 to 100 rating against tmHigh: e.g. demerit 0.25 with tmHigh 4
			// gives 100 * (1 - sqrt(0.0625)) = 75, and demerit equal to tmHigh gives 0.
			float rate = (float)(100 * (1 - Math.sqrt(demerit / tmHigh)));
			bpc.setRating(oneDecimalFormat.parse(oneDecimalFormat.format(rate)).floatValue());

			// j turns the sequence index into a row of the reverse tables; each energy is paired
			// with its stored length from the matching selfLength table.
			int j = i - searchStart;
			bpc.setDIntDG(oneDecimalFormat.parse(oneDecimalFormat.format(selfEnergyF[j][l])).floatValue());
			bpc.setSpanLength(selfLengthF[j][l]);
			bpc.setStability(oneDecimalFormat.parse(oneDecimalFormat.format(selfEnergyH[j][l])).floatValue());
			bpc.setPairCount(selfLengthH[j][l]);
			bpc.setHairpinEnergy(oneDecimalFormat.parse(oneDecimalFormat.format(selfEnergyB[j][l])).floatValue());
			bpc.setGcCount(selfLengthB[j][l]);
			bpc.setSelfDimerEnergy(oneDecimalFormat.parse(oneDecimalFormat.format(selfEnergyD[j][l])).floatValue());
			bpc.setRunCount(selfLengthD[j][l]);

			bpc.setGcClamp(gcClampThreePrime[i]);
			bpc.setEndDg3(oneDecimalFormat.parse(oneDecimalFormat.format(spareMatrix[i][l])).floatValue());

		}  catch (Exception e) {
			e.printStackTrace();
			}
	}

	/**
		* Score the best pairing between a forward candidate and a reverse candidate
		* carrying the T7 promoter and its purine prefix.
		*
		* @param j1 start of the forward candidate
		* @param n1 length of the forward candidate
		* @param j2 start of the reverse candidate
		* @param n2 length of the reverse candidate
		* @return the two values of the alignment result
		*/
	@Override
	protected float[] findBestPairing(int j1, int n1,
																		int j2, int n2) {
			// Builds the same tailed reverse primer as collectHits, T7RNAPOLYMERASE value,
			// optional purine prefix and reverse complement of the span, and aligns it with the
			// plain forward span. n2 is a full length, so the purine table is indexed with n2 -
			// minLength2.
			String seq1 = sequenceText.substring(j1, j1 + n1), seq2;
			int plen = purineLengths[j2][n2 - minLength2];
			if (purineLengths[j2][n2 - minLength2] > 0) {
					seq2 = BeaconBundle.getValue("T7RNAPOLYMERASE") + params.getPurineSeq().substring(0, plen) + GeneralUtility.reverseComplement(sequenceText.substring(
							j2, j2 + n2));
			}
			else {
					seq2 = BeaconBundle.getValue("T7RNAPOLYMERASE") + GeneralUtility.reverseComplement(
										 sequenceText.substring(j2, j2 + n2));
			}
			// scanCrossDimer's score and deltaG are returned in that order.
			AlignmentScore result = scanCrossDimer(new StringBuffer(seq1), new StringBuffer(seq2));

			float[] tem = {0.0f, 0.0f};

			tem[0] = result.score;
			tem[1] = result.deltaG;

			return tem;
	}

	/**
	 * Allocate the self pairing tables and record the self pairs
	 * of the sequence.
	 */
	@Override
	protected void computeSelfPairs() {

		// Forward tables (A, C, E, G) get maxLength + extraLength + 1 rows indexed by start
		// position; reverse tables (B, D, F, H) get sequenceLength - searchStart + 1 rows indexed
		// by start minus searchStart. New arrays start at 0, so until recordSelfPairs or the scans
		// change an entry, only a negative energy replaces it.
		int sizeA, sizeB;

		// Size of the forward tables (A, C, E, G).
		sizeA = maxLength + extraLength + 1;
		// Size of the reverse tables (B, D, F, H).
		sizeB = sequenceLength - searchStart + 1;
		selfEnergyA = new float[sizeA][lengthRange];
		selfEnergyC = new float[sizeA][lengthRange];
		selfEnergyE = new float[sizeA][lengthRange];
		selfEnergyG = new float[sizeA][lengthRange];
		selfLengthA = new byte[sizeA][lengthRange];
		selfLengthC = new byte[sizeA][lengthRange];
		selfLengthE = new byte[sizeA][lengthRange];
		selfLengthG = new byte[sizeA][lengthRange];
		selfEnergyB = new float[sizeB][lengthRange];
		selfEnergyD = new float[sizeB][lengthRange];
		selfEnergyF = new float[sizeB][lengthRange];
		selfEnergyH = new float[sizeB][lengthRange];
		selfLengthB = new byte[sizeB][lengthRange];
		selfLengthD = new byte[sizeB][lengthRange];
		selfLengthF = new byte[sizeB][lengthRange];
		selfLengthH = new byte[sizeB][lengthRange];

		// Loop from the biggest centre position to the smallest.
		for (int length = maxLength + extraLength; length >= 2; length--) {

			// dir 0: odd loop, dir 1: even loop
			for (int dir = 0; dir < 2; dir++) {
				// At step l the base at length + dir + 1 + l is tested against the base at length
				// - l, so dir 0 starts from adjacent bases and dir 1 from bases with one between.
				// k keeps both indices inside the sequence, and limit caps the walk at 1 +
				// maxLength / 2 steps unless pairs keep going, in which case it runs on up to k.
				int scoreA = 0;
				int scoreB = 0;
				int k = Math.min(sequenceLength - 1 - (length + dir + 1), length);
				boolean limitSearch = false;
				int limit = Math.min(1 + maxLength / 2, k);
				boolean isFound = false;

				// Walk outwards from the centre; keep going past the limit while pairs continue
				for (int l = 0; l <= limit || isFound && l < k; l++) {

					int tempStart1 = length + dir + 1 + l;
					int tempEnd1 = length - l;

					// Check if nucleotides pair up.
					isFound = basePairs[baseIndex[tempStart1]][baseIndex[tempEnd1]];

					// scoreA skips the innermost two pairs for dir 0 and one pair for dir 1;
					// scoreB counts every pair, two each while the run began at the centre in dir
					// 0. E.g. dir 0 with pairs at l = 0, 1 and 2 gives scoreA 1 and scoreB 6.
					if (isFound) {
						if (l > 1 - dir) {
							scoreA++;
						}

						if (l == 0 && dir == 0) {
							// pairs connected to the centre count double
							limitSearch = true;
						}

						if (limitSearch) {
							scoreB += 2;
						} else {
							scoreB++;
						}

						// At the limit the run so far is recorded although the walk may go on;
						// kind 2 takes scoreA, kind 1 a centre-linked scoreB and kind 0 any other
						// scoreB.
						if (l == limit) {
							if (scoreA >= minVertical) {
								recordSelfPairs(2, tempStart1, tempEnd1, scoreA);
							}
							if (scoreB >= minStemScore) {
								recordSelfPairs(limitSearch ? 1 : 0, tempStart1, tempEnd1, scoreB);
							}
						}
					} else { // If no match.

						// A mismatch closes the run: it is recorded at the previous step's
						// positions, the last paired ones, then both scores and the centre flag
						// reset.
						if (scoreA >= minVertical) {
							recordSelfPairs(2, tempStart1 - 1, tempEnd1 + 1, scoreA);
						}

						scoreA = 0;

						if (scoreB >= minStemScore) {
							recordSelfPairs(limitSearch ? 1 : 0, tempStart1 - 1, tempEnd1 + 1, scoreB);
						}
						scoreB = 0;
						limitSearch = false;
					}
				}
			}
		}
	}

	/**
	 * Scan one reverse primer for hairpins and self dimers.
	 *
	 * @param primerStart index of primer
	 * @param primerLength length of primer - minLength2
	 */
	public void collectHits(int primerStart, int primerLength) {

		// Runs both scans for their effect on the reverse tables: findHairpinPrimers lowers
		// selfEnergyF and H, findDimerPrimers lowers selfEnergyB and D, and the returned lists are
		// dropped. Both read purineLengths, so estimateTm stores the prefix length before calling
		// this.
		findHairpinPrimers(primerStart,
		 primerLength);

		findDimerPrimers(primerStart,
		 primerLength);
		}

	/**
	 * Scan the T7 promoter tailed primer against its shifted reverse complement
	 * and keep the lowest dG pairing of each shift.
	 *
	 * @param primerStart index of primer
	 * @param primerLength length of primer - minLength2
	 * @return List of Dimer
	 */
	public List findHairpinPrimers(int primerStart,
		int primerLength) {

		// Rebuilds the tailed primer and slides it against itself in two passes per shift. Each
		// run of at least three matches is rated with dnaFreeEnergy when energyModel is 11 and
		// lnaFreeEnergy otherwise, rounded to one decimal; a run that beats the best so far for
		// its shift becomes a Dimer with a text picture and may lower selfEnergyF or, for close
		// pairings, selfEnergyH.
		String primer2 = GeneralUtility.reverseComplement(sequenceText.substring(primerStart, primerStart + minLength2 + primerLength));

		int purineLen2 = purineLengths[primerStart][primerLength];
		String primerPurine2;
		if (purineLengths[primerStart][primerLength] > 0)
			primerPurine2 = BeaconBundle.getValue("T7RNAPOLYMERASE") + params.getPurineSeq().substring(0, purineLen2) + primer2;
		else
			primerPurine2 = BeaconBundle.getValue("T7RNAPOLYMERASE") + primer2;

		StringBuffer primerText1 = new StringBuffer(primerPurine2);
		// Gathers the best Dimer per shift and pass; collectHits ignores it.
		List unusedList = new ArrayList();

		// reverse complement, its reverse (the complement) and the plain reverse of the primer
		StringBuffer primerText2 = new StringBuffer(SequenceUtils.reverseComplement(primerText1).toString());
		StringBuffer Text3 = SequenceUtils.reverse(primerText2);
		StringBuffer reverseText = new StringBuffer(SequenceUtils.reverse(primerText1).toString());

		int seqlen = primerText1.length();
		DecimalFormat format = new DecimalFormat("###0.#;-##0.#");

		for (int shift = 0; shift < seqlen; shift++) {

			// First pass, shifts 1 to seqlen - 3: primer position j is compared with position
			// seqlen - j + shift - 1 of its reverse complement, and j runs one past the end so a
			// run reaching the last base is still flushed through the else branches.
			if (shift <= seqlen - 3) {
				StringBuffer spaceBuffer = new StringBuffer(2 * seqlen + 10);
				int matchcounter = 0;
				if (shift != 0) {
					Dimer minHairpin = null;
					for (int j = shift; j <= seqlen; j++) {
						if (j != seqlen &&
							basesMatch(primerText1.charAt(j), primerText2.charAt(seqlen - j + shift - 1))) {
							matchcounter++;
						} else if (matchcounter < 3 && (matchcounter != 3 || j < seqlen - 3)
							&& (matchcounter != 3 || -shift + j > 5)) {
							// Below three matches the other two clauses are always true, so
							// shorter runs are dropped here and runs of three or more fall through
							// to scoring.
							matchcounter = 0;
						} else {
							// complementarySequence is the matched run: the matchcounter primer
							// bases ending just before j.
							String complementarySequence0 = primerText1.toString().substring(0, j);
							String complementarySequence =
								complementarySequence0.substring(complementarySequence0.length() - matchcounter);

							float deltaG;
							if (energyModel == 11)
								deltaG = dnaFreeEnergy(complementarySequence);
							else
								deltaG = lnaFreeEnergy(complementarySequence);

							try {
								deltaG = decimalFormat.parse(decimalFormat.format(deltaG)).floatValue();
							} catch (Exception e) {
								e.printStackTrace();
							}

							// If best hairpin is null OR current dG value < current min
							if (minHairpin == null || !(deltaG >= minHairpin.getDeltaG())) {
								// Picture: the upper line is the primer between 5' and 3' labels,
								// the lower line its reverse pushed right by shift spaces; in
								// spaceBuffer, offset 3 for the 5' label, every matching position
								// gets a broken bar and the scored run gets solid bars.
								StringBuffer upperText = new StringBuffer("5' " + primerText1.toString() + " 3'");
								String padding = "";
								for (int jj = 0; jj < shift; jj++) {
									padding = padding + " ";
								}
								StringBuffer lowerText = new StringBuffer(padding + "3' " + reverseText.toString() + " 5'");

								for (int jj = 0; jj <= Math.max(upperText.length(), lowerText.length()); jj++) {
									spaceBuffer.append(' ');
								}
								for (int k = shift; k < seqlen; k++) {
									if (basesMatch(primerText1.charAt(k), primerText2.charAt(seqlen - k + shift - 1))) {
										spaceBuffer.setCharAt(k + 3, '\u00a6');
									}
								}

								// counterC is nonzero when the run starts at most three positions
								// past shift, where the lower 3' label sits; counterB when the
								// last solid bar reaches the upper 3' label minus 5, e.g. seqlen
								// 30 puts that label at 34, so a run ending at base 28 (bar 31)
								// qualifies. Either makes the pairing close.
								int counterC;
								if (0 + j + 3 - matchcounter <= lowerText.toString().lastIndexOf("3") + 6) {
									counterC = matchcounter;
								} else {
									counterC = 0;
								}
								for (int jj = 0; jj < matchcounter; jj++) {
									spaceBuffer.setCharAt(jj + j + 3 - matchcounter, '|');
								}
								int counterB;
								if (spaceBuffer.toString().lastIndexOf("|") >= upperText.toString().lastIndexOf("3") - 5) {
									counterB = matchcounter;
								} else {
									counterB = 0;
								}

								boolean close = counterB != 0 || counterC != 0;

								minHairpin = new Dimer(upperText.toString(), lowerText.toString(),
									spaceBuffer.toString(), deltaG, close, complementarySequence);

								// Close pairings compete for selfEnergyH, others for selfEnergyF;
								// each table only takes an energy lower than it holds, with the
								// run length stored as a byte.
								if (close) { // it is an edge pairing.
									if (selfEnergyH[primerStart - searchStart][primerLength] > deltaG) {
										selfEnergyH[primerStart - searchStart][primerLength] = deltaG;
										selfLengthH[primerStart - searchStart][primerLength] = (byte) complementarySequence.length();
									}
								} else if (selfEnergyF[primerStart - searchStart][primerLength] > deltaG) {
									selfEnergyF[primerStart - searchStart][primerLength] = deltaG;
									selfLengthF[primerStart - searchStart][primerLength] = (byte) complementarySequence.length();
								}
								matchcounter = 0;
								continue;
							}
							matchcounter = 0;
						}
					}
					if (minHairpin != null) {
						unusedList.add(minHairpin);
					}
				}
			}

			// Second pass, shifts 3 to seqlen - 1: the first shift + 1 primer bases are compared
			// with Text3 from offset seqlen - shift - 1, so the overlap grows in from the other
			// end.
			int matchcounter = 0;
			if (shift > 2 && shift <= seqlen - 1) {
				StringBuffer spaceBuffer = new StringBuffer(2 * seqlen + 10);
				Dimer minHairpin = null;
				int offset = seqlen - shift - 1;
				for (int j = 0; j <= shift; j++) {
					if (basesMatch(primerText1.charAt(j), Text3.charAt(offset + j))) {
						matchcounter++;
					}
					// A run ends on a mismatch or at the last compared position; in the second
					// case j is advanced so the substring below includes the last matching base,
					// and the loop then ends.
					if (j == shift && basesMatch(primerText1.charAt(j), Text3.charAt(offset + j))
						|| !basesMatch(primerText1.charAt(j), Text3.charAt(offset + j))) {
						// a run reaching the end counts up to its last base
						if (j == shift && basesMatch(primerText1.charAt(j), Text3.charAt(offset + j))) {
							j++;
						}
						// As in the first pass, the extra clauses are always true below three
						// matches, so only runs of three or more are scored.
						if (matchcounter < 3 && (offset < 0 || offset + j - 4 > 2 || matchcounter != 3)) {
							matchcounter = 0;
						} else {
							String complementarySequence0 = primerText1.toString().substring(0, j);
							String complementarySequence =
								complementarySequence0.substring(complementarySequence0.length() - matchcounter);

							float deltaG;
							if (energyModel == 11)
								deltaG = dnaFreeEnergy(complementarySequence);
							else
								deltaG = lnaFreeEnergy(complementarySequence);

							try {
								deltaG = format.parse(format.format(deltaG)).floatValue();
							} catch (Exception e) {
								e.printStackTrace();
							}

							if (minHairpin == null || !(deltaG >= minHairpin.getDeltaG())) {
								// Picture and close test mirror the first pass, but here the upper
								// line is padded by offset and every column moves right by offset.
								String padding = "";
								for (int jj = 0; jj < offset; jj++) {
									padding = padding + " ";
								}
								StringBuffer upperText = new StringBuffer(padding + "5' " + primerText1.toString() + " 3'");
								StringBuffer lowerText = new StringBuffer("3' " + reverseText.toString() + " 5'");

								for (int jj = 0; jj <= Math.max(upperText.length(), lowerText.length()); jj++) {
									spaceBuffer.append(' ');
								}
								for (int k = 0; k <= shift; k++) {
									if (basesMatch(primerText1.charAt(k), Text3.charAt(offset + k))) {
										spaceBuffer.setCharAt(offset + k + 3, '\u00a6');
									}
								}

								int counterC;
								if (0 + offset + j + 3 - matchcounter <= lowerText.toString().lastIndexOf("3") + 6) {
									counterC = matchcounter;
								} else {
									counterC = 0;
								}
								for (int jj = 0; jj < matchcounter; jj++) {
									spaceBuffer.setCharAt(jj + offset + j + 3 - matchcounter, '|');
								}
								int counterB;
								if (spaceBuffer.toString().lastIndexOf("|") >= upperText.toString().lastIndexOf("3") - 5) {
									counterB = matchcounter;
								} else {
									counterB = 0;
								}

								boolean close = counterC != 0 || counterB != 0;

								minHairpin = new Dimer(upperText.toString(), lowerText.toString(),
									spaceBuffer.toString(), deltaG, close, complementarySequence);

								if (close) {
									if (selfEnergyH[primerStart - searchStart][primerLength] > deltaG) {
										selfEnergyH[primerStart - searchStart][primerLength] = deltaG;
										selfLengthH[primerStart - searchStart][primerLength] = (byte) complementarySequence.length();
									}
								} else if (selfEnergyF[primerStart - searchStart][primerLength] > deltaG) {
									selfEnergyF[primerStart - searchStart][primerLength] = deltaG;
									selfLengthF[primerStart - searchStart][primerLength] = (byte) complementarySequence.length();
								}
								matchcounter = 0;
								continue;
							}
							matchcounter = 0;
						}
					}
				}
				if (minHairpin != null) {
					unusedList.add(minHairpin);
				}
			}
		}

		return unusedList;
	}

	/**
	 * <p>Title: findDimerPrimers</p>
	 * <p>Description: scan the T7 promoter tailed primer for folded
	 * pairings around each position.</p>
	 * @param primerStart index of primer
	 * @param primerLength length of primer - minLength2
	 * @return List of DimerHit
	 */
	public List findDimerPrimers(int primerStart,
		int primerLength) {

		// Builds the same tailed primer and looks for fold-back pairings: for each fold position
		// end1 from 3 to length - 4 and two directions, the characters before the fold, reversed,
		// are tested against the complement of those after it. Each accepted run of pairs becomes
		// a DimerHit rated by dnaFreeEnergy or lnaFreeEnergy and may lower selfEnergyD for edge
		// hits or selfEnergyB for inner ones.
		String primer2 = GeneralUtility.reverseComplement(sequenceText.substring(primerStart, primerStart + minLength2 + primerLength));

		int plen = purineLengths[primerStart][primerLength];
		String primerPurine2;
		if (purineLengths[primerStart][primerLength] > 0)
			primerPurine2 = BeaconBundle.getValue("T7RNAPOLYMERASE") + params.getPurineSeq().substring(0, plen) + primer2;
		else
			primerPurine2 = BeaconBundle.getValue("T7RNAPOLYMERASE") + primer2;

		StringBuffer primerText1 = new StringBuffer(primerPurine2);

		// The operating system decides which corner and bond symbols are used.
		String osName = System.getProperty("os.name");
		int os = 1; //default os , non-mac
		if (osName.toLowerCase(Locale.ENGLISH).startsWith("mac")) {
			os = 2; //mac os
		}

		if (osName.toLowerCase(Locale.ENGLISH).startsWith("linux")) {
			os = 3; //linux os
		}

		String upCorner = GeneralBundle.getValue("UP_CORNER1");
		String downCorner = GeneralBundle.getValue("DOWN_CORNER1");
		String midBar = GeneralBundle.getValue("MID_BOND1");

		// Mac, Linux and the Windows 98 or ME names take the second set of corner and bond
		// symbols; any other name keeps the first.
		switch (os) {
			case 1: {
				if (!osName.toLowerCase(Locale.ENGLISH).equals("windows 98")
					&& !osName.toLowerCase(Locale.ENGLISH).equals("windows me")) {
					break;
				}
				upCorner = GeneralBundle.getValue("UP_CORNER2");
				downCorner = GeneralBundle.getValue("DOWN_CORNER2");
				midBar = GeneralBundle.getValue("MID_BOND2");
				break;
			}
			case 2:
			case 3: {
				upCorner = GeneralBundle.getValue("UP_CORNER2");
				downCorner = GeneralBundle.getValue("DOWN_CORNER2");
				midBar = GeneralBundle.getValue("MID_BOND2");
				break;
			}
			default:
				break;
		}

		// Collects every DimerHit; collectHits ignores it.
		List unusedList = new ArrayList();

		int templen = primerText1.length();
		int matchcount = 0;
		int indicator = 0;
		int firstMatchPos = 0;
		boolean flagwindowfull = false;

		SequenceUtils.reverseComplement(primerText1);

		// spaceBuffer holds the bond marks under the front arm and is cleared only after each fold
		// and direction, so marks from earlier runs of the same fold stay and take part in the
		// edge test.
		StringBuffer spaceBuffer = new StringBuffer(2 * primerText1.length() + 1);
		StringBuffer dimerFore = new StringBuffer(" ");

		for (int k = 0; k < primerText1.length(); k++) {
			spaceBuffer.append(' ');
		}
		for (int end1 = 3; end1 < templen - 3; end1++) {// fold position

			for (int end2 = 0; end2 <= 1; end2++) { //direction

				// For direction 0, backCheck[m] is position end1 - 1 - m and frontCheck[m]
				// position end1 + 1 + m, a fold around the single character end1 shown in
				// dimerFore; for direction 1, backCheck[m] is position end1 - m, a fold between
				// end1 and end1 + 1 with no centre.
				StringBuffer backCheck = new StringBuffer(primerText1.toString().substring(0, end1 - 1 + end2 + 1));
				backCheck.reverse();
				StringBuffer frontCheck = new StringBuffer(primerText1.toString().substring(end1 + 1, primerText1.length()));
				StringBuffer middleText = new StringBuffer(2 * primerText1.length() + 1);

				if (end2 == 1) {
					dimerFore.setCharAt(0, ' ');
				} else {
					dimerFore.setCharAt(0, primerText1.charAt(end1));
				}
				// startPos skips the innermost comparisons: m = 0 for direction 0, and m = 0 and 1
				// for direction 1, whose first pair would be the adjacent positions end1 and end1
				// + 1.
				int startPos;
				if (end2 == 1) {
					startPos = 2;
				} else {
					startPos = 1;
				}

				for (int m = startPos; m < backCheck.length() && m < frontCheck.length() && !flagwindowfull; m++) {

					if (basesMatch(backCheck.charAt(m), SequenceUtils.complement(frontCheck.charAt(m)))) {
						// Once three consecutive pairs are seen, flagwindowfull stops the m loop
						// after this step and every run is reprocessed from the start; indicator 4
						// makes the rescan accept pairs only beyond m - 4.
						if (++matchcount >= 3) {
							if (matchcount == 3 && m >= frontCheck.length() - 1 - 7 + 3) {
								flagwindowfull = true;
								indicator = 4;
							}
							if (matchcount >= 3) {
								flagwindowfull = true;
								indicator = 4;
							}
							if (flagwindowfull) {
								// one pass per run of at least three pairs
								int[] runStarts = findRunStarts(backCheck.toString(), frontCheck.toString(), startPos);
								// One rescan per run start: a pair joins when it lies past m -
								// indicator, directly follows the last accepted pair or is the
								// first, and is at or after both lastRunEnd and the start of the
								// run being handled. Accepted pairs get solid bars and their back
								// arm character goes into middleText; other pairs get broken bars.
								int remaining = runStarts.length;
								int lastRunEnd = 0;
								while (remaining > 0) {
									matchcount = 0;
									int lastMatch = 0;
									int runLength = 0;
									for (int n = 1; n < backCheck.length() && n < frontCheck.length(); n++) {
										if (basesMatch(backCheck.charAt(n),
											SequenceUtils.complement(frontCheck.charAt(n)))) {
											if (n > m - indicator && (n - lastMatch == 1 || lastMatch == 0) && n >= lastRunEnd
												&& n >= runStarts[runStarts.length - remaining]) {
												matchcount++;
												runLength++;
												if (matchcount == 1) {
													firstMatchPos = n;
												}
												if (end2 == 1 && n == 1) {
													spaceBuffer.setCharAt(n, '\u00a6');
												} else {
													spaceBuffer.setCharAt(n, '|');
													middleText.append(backCheck.charAt(n));
												}
												lastMatch = n;
											} else {
												spaceBuffer.setCharAt(n, '\u00a6');
											}
										} else {
											if (runLength >= 3) {
												lastRunEnd = n;
											}
											runLength = 0;
										}
									}
									// middleText was filled from the reversed arm, so reversing it
									// restores the order of primerText1 before rating. isEdge
									// holds when the last solid bar lies within the last four
									// positions of the front arm.
									if (matchcount != 0) {
										middleText.reverse();
										String complementarySequence = middleText.toString();
										float deltaG;
										if (energyModel == 11) {
											deltaG = dnaFreeEnergy(middleText.toString());
										} else {
											deltaG = lnaFreeEnergy(middleText.toString());
										}
										boolean isEdge = spaceBuffer.toString().lastIndexOf('|') >= frontCheck.length() - 4;

										// position doubles firstMatchPos, plus 1 for the centred
										// direction; e.g. firstMatchPos 3 gives 6 for direction 1
										// and 7 for direction 0.
										int position;
										if (end2 == 1) {
											position = 2 * (firstMatchPos + 1) - 2;
										} else {
											position = 2 * (firstMatchPos + 1) + 1 - 2;
										}
										// With no centre character the bond line starts with the
										// middle bond symbol instead of the blank.
										String bondText;
										if (dimerFore.toString().equals(" ")) {
											bondText = midBar + spaceBuffer;
										} else {
											bondText = dimerFore.toString() + spaceBuffer;
										}
										try {
											DimerHit hit = new DimerHit(upCorner + backCheck.toString() + " 5'",
												downCorner + frontCheck.toString() + " 3'", bondText, dimerFore.toString(),
												decimalFormat.parse(decimalFormat.format(deltaG)).floatValue(), isEdge,
												matchcount, position, complementarySequence);
											// Every hit is listed, but only an energy below the
											// stored one replaces the table entry: edge hits go to
											// selfEnergyD, others to selfEnergyB.
											if (isEdge) {
												if (selfEnergyD[primerStart - searchStart][primerLength] > deltaG) {
													selfEnergyD[primerStart - searchStart][primerLength] = deltaG;
													selfLengthD[primerStart - searchStart][primerLength] = (byte) middleText.length();
												}
											} else if (selfEnergyB[primerStart - searchStart][primerLength] > deltaG) {
												selfEnergyB[primerStart - searchStart][primerLength] = deltaG;
												selfLengthB[primerStart - searchStart][primerLength] = (byte) middleText.length();
											}
											unusedList.add(hit);
											matchcount = 0;
											remaining--;
											middleText = new StringBuffer(2 * primerText1.length() + 1);
											continue;
										} catch (Exception e) {
											e.printStackTrace();
											continue;
										}
									}
									remaining--;
								}
							}
						}
					} else {
						matchcount = 0;
					}
				}
				// Resets per fold and direction, so the next fold starts a fresh count and a clear
				// bond line.
				matchcount = 0;
				flagwindowfull = false;
				int bufferLength = spaceBuffer.length();
				for (int k = 0; k < bufferLength; k++) {
					spaceBuffer.setCharAt(k, ' ');
				}
			} //for2
		} //for1

		return unusedList;
	}

	/**
	 * Case-insensitive character equality; callers pass a complemented base, so equality means the
	 * two bases pair.
	 */
	private boolean basesMatch(char base1, char base2) {
		if (Character.toLowerCase(base1) == Character.toLowerCase(base2)) {
			return true;
		}
		return false;
	}

	/**
	 * Find where runs of three complementary bases start.
	 *
	 * @param backText the folded back part
	 * @param frontText the front part
	 * @param startPos first position to compare
	 * @return start positions of the runs
	 */
	private int[] findRunStarts(String backText, String frontText, int startPos) {

		// Records the start of each run of pairs once, when the run reaches three, so longer runs
		// add no extra entry; e.g. pairs at 1 to 5, a mismatch at 6 and pairs at 7 to 9 give {1,
		// 7}. starts is sized frontText.length() - 2 as an upper bound and only the used part is
		// copied out.
		int run = 0;
		int count = 0;
		int[] starts = new int[frontText.length() - 2];
		int limit = frontText.length() - 6;

		for (int i = startPos; i < backText.length() && i < frontText.length(); i++) {

			if (basesMatch(backText.charAt(i), SequenceUtils.complement(frontText.charAt(i)))) {
				run++;
				if (i - run + 1 >= limit) {
					if (run == 3) {
						starts[count] = i - (run - 1);
						count++;
					}
				} else if (run == 3) {
					starts[count] = i - (run - 1);
					count++;
				}
			} else {
				run = 0;
			}
		}

		int[] candid = new int[count];
		for (int i = 0; i < count; i++) {
			candid[i] = starts[i];
		}
		return candid;
	}

	/**
	 * After the base class fill, a forward record's score becomes the melting temperature of the
	 * bare primer bases, with no promoter tail, rounded to one decimal; an exception is printed
	 * and leaves the base class values.
	 */
	@Override
	protected void fillRecord(int i, int l, OligoCandidate opp) {

		super.fillRecord( i, l, opp);

		PrimerStats oli = (PrimerStats) opp;
		try {

			oli.setScore(oneDecimalFormat.parse(oneDecimalFormat.format(dnaMeltingTemp(oli.getBases()))).floatValue());

		} catch (Exception e) {
			e.printStackTrace();
		}
	}

};
