package com.braderen.common.scorpion.design;

import com.braderen.common.beacon.data.BeaconOligoPair;
import com.braderen.common.beacon.data.BeaconProbe;
import com.braderen.common.beacon.design.BeaconResultReader;
import com.braderen.common.beacon.design.BeaconTmComparator;
import com.braderen.common.general.GeneralBundle;
import com.braderen.common.general.data.SearchOptions;
import com.braderen.common.general.data.SequenceData;
import com.braderen.common.general.exception.InvalidFileException;
import com.braderen.common.general.utility.GeneralUtility;
import com.braderen.common.general.utility.MessageDialog;
import com.braderen.common.oligo.constraint.OligoScorer;
import com.braderen.common.oligo.data.ReactionConditions;
import com.braderen.common.oligo.data.ScoredPosition;
import com.braderen.common.primer.data.PrimerPair;
import com.braderen.common.primer.data.PrimerStats;
import com.braderen.common.probe.data.Probe;
import com.braderen.common.probe.design.AbstractProbeSearch;
import com.braderen.common.scorpion.ScorpionBundle;
import com.braderen.common.scorpion.data.ScorpionData;
import com.braderen.common.scorpion.data.ScorpionProbeParameters;
import com.braderen.common.scorpion.data.ScorpionProbePair;
import com.braderen.common.scorpion.data.ScorpionProbeResult;
import com.braderen.common.snp.data.Snp;

import java.io.IOException;
import java.net.UnknownHostException;
import java.text.ParseException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Iterator;
import java.util.List;
import java.util.ListIterator;
import java.util.Set;

/**
 * Designs Scorpion beacon candidates for one SNP or probe range, then combines them with primer
 * pairs and submits each stage for structure prediction. Fields are filled in stages, so
 * countCandidates must run before designPairs, and designPairs before buildScorpionProbes.
 */
public class ScorpionProbeDesigner extends AbstractProbeSearch {
	protected ScorpionProbeParameters probeParameters5;
	protected List beaconOligos = new ArrayList();
	protected List candidates = new ArrayList();
	protected PrimerPair primerPair;
	private int designMode = 1;  // 1: single beacons, 2: MUT/WT beacon pairs.
	protected int primerOverlapRejects = 0, multiplexRejects = 0, beaconTmRejects = 0, structureRejects = 0;
	private float penaltyScale = 0;
	private int centerPosition = 0;
	private final int stemSeqLength = 3;
	/**
	 * Denominators for scaling primer scores in the ratings.
	 */
	private float antiPrimerScale = 0, sensePrimerScale = 0;
	public ReactionConditions reactionConditions2 = null;
	public List selectedPositions = new ArrayList();
	protected int maxBeacons = 16;

	/**
	 * Constructor
	@param probeParameters Parameters for the Scorpion search.
	@param rxnCond Reaction conditions used for the structure predictions.
	 */
	public ScorpionProbeDesigner(String id, Snp snp, SequenceData sequenceData, ScorpionProbeParameters probeParameters, 
			ReactionConditions rxnCond, SearchOptions searchOptions, OligoScorer scorer) {
		super(id, snp, sequenceData, probeParameters, rxnCond, searchOptions, scorer);

		reactionConditions2 = rxnCond;
		bestProbeSearch = false;
		probeParameters5 = probeParameters;
		// Reciprocal of the Tm tolerance. A tolerance of 2 gives a limit of about 0.4995, so a
		// deviation equal to the full tolerance scores just under 1. A zero tolerance gives an
		// infinite float here, not an exception.
		scoreLimitA = 0.999f / probeParameters5.getTmTolerance();
		avoidCHomology = false;
		maxResults = 50;
		errorMessage = ScorpionBundle.getValue("BEACON");
	}


	private boolean checkSnpPlacement() {
		int primerOverlap = 0, multiplexError = 0;
		int snpPos = snp.getSNPLocation();
		int leftPrimerStart = primerPair.getSensePrimer().getStart();
		int rightPrimerStart = primerPair.getAntisensePrimer().getStart();
		int leftPrimerLen = primerPair.getSensePrimer().getLength();
		int rightPrimerLen = primerPair.getAntisensePrimer().getLength();
		// Room needed on each side of the SNP: the 5' stem, 6 fixed bases and half the minimum
		// probe length. With a 5-base stem and minLength2 = 20 the room is 5 + 6 + 10 = 21.
		int beaconLen5 = probeParameters5.getStemSeq5().length() + 6 + minLength2 / 2;
		int minPosition = leftPrimerStart + leftPrimerLen + beaconLen5;
		int maxPosition = rightPrimerStart - rightPrimerLen - beaconLen5;

		// Both bounds are inclusive, so a SNP exactly minPosition or maxPosition bases in is
		// accepted.
		if ((snpPos >= minPosition) && (snpPos <= maxPosition)){
			return true;  // SNP placement is valid.
		} else {
			//SNP position is not valid. Determine reason for failure and notify user.
			if (snpPos < minPosition) {  // SNP is too close to the left primer.
				// The order of these tests matters. Each branch assumes the earlier bounds have
				// already failed, so the gap case, then inside the primer, then outside the
				// amplicon.
				if (snpPos >= leftPrimerStart + leftPrimerLen) {  // SNP lies behind the left primer, but too close to it.
					setAnnotation(ScorpionBundle.getValue("INSUFF_SENSE_DIFF"));
				} else if (snpPos >= leftPrimerStart) {  // SNP is inside left primer.
					setAnnotation(ScorpionBundle.getValue("SNP_IN_SENSE_PRIMER"));
				} else {  // SNP is out of amplicon region.
					setAnnotation(ScorpionBundle.getValue("SNP_OUT_OF_AMPLICON"));
				}
			} else if (snpPos > maxPosition) {  // SNP is too close to right primer.
				// The right bounds are measured downward from the antisense start, because that
				// primer's start is its 3'-most coordinate on the sense strand.
				if (snpPos <= rightPrimerStart - rightPrimerLen) {  // SNP lies before the right primer, but too close to it.
					setAnnotation(ScorpionBundle.getValue("INSUFF_ANTI_DIFF"));
				} else if (snpPos <= rightPrimerStart) {  // SNP is inside right primer.
					setAnnotation(ScorpionBundle.getValue("SNP_IN_ANTI_PRIMER"));
				} else {  // SNP is out of amplicon region.
					setAnnotation(ScorpionBundle.getValue("SNP_OUT_OF_AMPLICON"));
				}
			}
			return false;
		}
	}

	/**
	 * Execute the Scorpion search described by this object.
	 * @return the search state (0 when no error occurred).
	 */
	@Override
	public int countCandidates() {
		List crossPairs, includedPairs;
		// Progress is reported in two steps, each one twentieth of the total increment. An
		// increment below 20 gives a chunk of 0 through integer division.
		int chunkSize = runSettings.getTotalSearchIncrement() / 20;

		// Integer.MAX_VALUE marks "no SNP". Any other location switches to the MUT/WT assay, and
		// minEndLength records that choice for the switch below and for getProbeArray.
		if (snp.getSNPLocation() != Integer.MAX_VALUE) {  // This is a MUT/WT SNP assay
			minEndLength = 4;
			int snpPos = snp.getSNPLocation();
			// The window reaches maxLength - 1 bases either side of the SNP, so every probe up to
			// maxLength long that covers the SNP fits. It is clamped to the 1-based sequence, so a
			// SNP at 5 with maxLength 20 gives startPos 1.
			int startPos = Math.max(1, snpPos - (maxLength - 1));
			int endPos = Math.min(sequence.length(), snpPos + maxLength - 1);
			// rangeStart is 0-based, one less than the 1-based startPos handed to redesignRange.
			rangeStart = startPos - 1;
			super.redesignRange(startPos, endPos);
		} else {  // No SNP: the probe range is taken from the parameters.
			minEndLength = 2;
			int startRange = probeParameters5.getProbeStartRange(),
			endRange = probeParameters5.getProbeEndRange();
			// If the parameter range is shorter than the minimum probe length, the range is not
			// redesigned and only an annotation is set; state itself is not changed here.
			if ((endRange - startRange) >= minLength2) {
				super.redesignRange(startRange, endRange);
			} else {
				setAnnotation(ScorpionBundle.getValue("SMALL_BEACON_AMPLICON"));
			}
		}

		resultStore.updateCurrentValue(chunkSize);

		if (state == 0) {  // No error so far.
			// Get the probes that are "visible" in the current sequence.
			Probe[] probeArray = getProbeArray();

			if (state == 0) {  // No error so far.
				// minEndLength was set to either 2 or 4 above, so exactly one case runs.
				switch (minEndLength) {

				case 2 : {  // Build beacons around each probe and filter them.

					beaconOligos = buildStemBeacons(probeArray);
					// checkCrossDimers can return null after aborting the search. In that case it
					// has also set state to 1, and the state test below keeps computeBeaconDg from
					// receiving null.
					beaconOligos = checkCrossDimers(beaconOligos);
					break;
				}

				case 4 : {  // MUT/WT assay: build beacon pairs and filter them.
					crossPairs = buildCrossPairs(probeArray);
					// filterCrossDimerPairs returns null after a lost connection, with state set
					// to 1. The state check that follows keeps the loop from iterating over null.
					includedPairs = filterCrossDimerPairs(crossPairs);

					if (state == 0) {  // No error so far.
						// Transfer the pairs to the tabulated beacon list.
						for (int i=0; i<includedPairs.size(); i++) {
							BeaconOligoPair pair = (BeaconOligoPair) includedPairs.get(i);
							beaconOligos.add(pair.getFirst());
							beaconOligos.add(pair.getSecond());
						}

						// designMode changes only when the pair branch finishes without error.
						// Otherwise it keeps its earlier value, which starts as 1.
						designMode = 2;
					}
					break;
				} // end of minEndLength = 4 case
				} // end of minEndLength switch
			}
		}

		if (state == 0) {  // No error so far.
			computeBeaconDg(beaconOligos);
		}

		resultStore.updateCurrentValue(chunkSize);

		// The return value is the base-class state, 0 when nothing failed. Annotations alone do
		// not make it nonzero.
		if (resultStore.isRunning()) {
		}

		return state;

	} // end of countCandidates()


	/** Return the candidate probes of the current search as an array.
	 */
	public Probe[] getProbeArray() {

		List probeList = new ArrayList();

		// The strategy follows the mode chosen in countCandidates, so this must be called after
		// minEndLength has been set.
		if (minEndLength == 4) {  // MUT/WT SNP assay.
			probeList = buildMutantProbes();
		} else {
			probeList = collectSenseProbes();
		}

		Probe[] probeArray = new Probe[probeList.size()];
		for (int i=0; i<probeList.size(); i++) {
			probeArray[i] = (Probe) probeList.get(i);
		}

		return probeArray;

	}  // end of getProbeArray() method

	/**
	 * Collects up to 100 probes from the strand the parameters select. The order of sortedStrands
	 * is kept, and excluded candidates are skipped instead of ending the loop.
	 */
	private List collectSenseProbes() {
		int maxCandidates = 100;
		List scoreList;
		int startIndex, endIndex, probeLength;
		int numScores;
		int probeIndex;
		String seq = "";

		if (probeParameters5.isOutputSenseProbe()) {
			// Copied so the base-class strand list is not changed through this reference.
			scoreList = new ArrayList(sortedStrands[0]);
		} else {  
			scoreList = new ArrayList(sortedStrands[1]);
		}

		numScores = scoreList.size();
		// Set up the data fields in a list of Probe objects.
		Probe probe;
		List probes = new ArrayList();

		if (numScores < 1) {
			// No probes!
			setAnnotation(ScorpionBundle.getValue("PROBES_NOT_FOUND"));
			return probes;
		} else {  // Proceed for non-zero size lists of scores.

			try {
				for (probeIndex = 0; ((probeIndex < numScores) && (probes.size() < maxCandidates)); probeIndex++) {
					startIndex = ((ScoredPosition)(scoreList.get(probeIndex))).startIndex;
					// The field named endIndex in ScoredPosition holds the length beyond
					// minLength2, not an end coordinate. The real probe length is minLength2 plus
					// this value.
					probeLength = ((ScoredPosition)(scoreList.get(probeIndex))).endIndex;
					endIndex = startIndex + minLength2 + probeLength;
					int length = minLength2 + probeLength;
					String probeSequence = "";
					int index5Prime = 0;
					if (probeParameters5.isOutputSenseProbe()) {
						seq = sequenceText.substring(startIndex, endIndex);
						probeSequence = seq;
						index5Prime = startIndex + sequenceOffset;
					} else {
						seq = sequenceText.substring(startIndex, endIndex);
						probeSequence = GeneralUtility.reverseComplement(seq);
						// Antisense probes take their 5' end at the last covered base. endIndex is
						// exclusive, so that base is endIndex - 1, shifted by sequenceOffset to
						// sequence coordinates.
						index5Prime = endIndex + sequenceOffset - 1;
					}

					if (!isExcluded(startIndex, probeLength)
							&& (!probeParameters5.isAvoidGBase() || (baseIndex[startIndex] != 3))) {
						probe = new Probe(index5Prime, length, probeSequence, 
								oneDecimalFormat.parse(oneDecimalFormat.format(crossEnergy[startIndex][probeLength])).floatValue(),
								oneDecimalFormat.parse(oneDecimalFormat.format(crossEnergyAlt[startIndex][probeLength])).floatValue(),
								bestRunScores[startIndex][probeLength], 
								((ScoredPosition)(scoreList.get(probeIndex))).score,
								oneDecimalFormat.parse(oneDecimalFormat.format(tmMatrix[startIndex][probeLength])).floatValue());
						probe.setStrand(probeParameters5.isOutputSenseProbe() ? 0 : 1);
						probes.add(probe);
					}
				}  // end of for probeIndex loop
			} catch (Throwable erx) {
				setAnnotation(erx.getMessage());
				erx.printStackTrace();
			}

			// An empty result after a non-empty score list means every candidate was excluded or
			// the loop failed on its first entry.
			if (probes.size() == 0) {
				setAnnotation(ScorpionBundle.getValue("CORNER_HAIRPIN_BOND_MSG"));
			}

			return probes;
		} // end of test for number of scores

	} // end of collectSenseProbes method


	/**
	Compile a list of probe candidates on the specified strand (0: "sense", 1: "antisense").

	@param strand 0 for sense probes, 1 for antisense probes.
	@return a list of probes.
	 */
	@Override
	protected ArrayList collectProbes(int strand) {
		Probe probe;
		ScoredPosition record;
		ArrayList probes = new ArrayList();

		// Unlike collectSenseProbes, this has no limit of 100. It also skips records scored 99.9,
		// which marks a rejected position.
		Iterator probeIt = sortedStrands[strand].iterator();
		while (probeIt.hasNext()) {
			record = (ScoredPosition) probeIt.next();

			if (!isExcluded(record.startIndex, record.endIndex)
					&& (!probeParameters5.isAvoidGBase() || (baseIndex[record.startIndex] != 3))
					&& (record.score != 99.9f)) {
				probe = new Probe();
				probe.setStrand(strand);
				if (strand == 0) {
					fillRecord(record.startIndex, record.endIndex, probe);
				} else {
					// Antisense records are filled in reverse, so the probe's position and
					// sequence are on the reverse strand.
					fillRecordReverse(record.startIndex, record.endIndex, probe);
				}
				probe.setLabel(GeneralUtility.identityLabel(probe.getRating()));
				probes.add(probe);
			}
		}  // end of probeIt loop
		return probes;
	}


	/**
	Generates a beacon candidate for each probe in probeArray and each stem sequence,
	keeping at most 80 candidates per stem.
	@param probeArray the probes to build beacons around.
	@return the beacon candidates. */
	private List buildStemBeacons(Probe[] probeArray) {
		String probeSequence;
		// The order of the stems decides the order of the output groups: each stem adds its own
		// sorted block of up to 80 beacons.
		String[] stemSequenceArray = {probeParameters5.getStemSeq6Add(), probeParameters5.getStemSeq5(), probeParameters5.getStemSeq6(), probeParameters5.getStemSeq7()};

		BeaconProbe beacon;
		ArrayList beacons;
		List stemBeacons;
		int numStems, p, m;

		numStems = stemSequenceArray.length;
		stemBeacons = new ArrayList();


		// Stopping the run ends the loop between stems. Blocks already built are still returned.
		for (int si = 0; ((si < numStems) && resultStore.isRunning()); si++) {
			beacons = new ArrayList();

			for (p = 0; p < probeArray.length; p++) {
				probeSequence = probeArray[p].getSequence();  // Correct orientation has already been set.

				beacon = new BeaconProbe(runSettings.getNextIndex(), probeArray[p]);
				// The beacon is stem + probe + reverse complement of the stem, so the two ends can
				// pair into a hairpin. A 5-base stem adds 10 bases to the probe length.
				beacon.setBeaconSeq(stemSequenceArray[si] + probeSequence + GeneralUtility.reverseComplement(stemSequenceArray[si]));
				beacon.setStem(stemSequenceArray[si]);
				beacon.setCrossDimerDg(0.0f);
				beacons.add(beacon);
			}   // end of "for p" probe loop

			// Sorting uses BeaconProbe's natural order. Only the first 80 are kept, so a larger
			// probe array loses its lowest-ordered beacons for each stem.
			m = Math.min(beacons.size(), 80);
			if (m > 0) {
				// There are beacon candidates with this stem.
				Collections.sort(beacons);
				stemBeacons.addAll(beacons.subList(0, m));
			}
		} // end of basic beacon stem loop

		return stemBeacons;
	}


	/**
	Submits the beacon candidates for structure prediction, stores the results in each beacon
	and filters the beacons by Tm and structure.
	@param beacons the beacon candidates.
	@return the remaining beacons, or null if the search had to be aborted.
	*/
	protected List checkCrossDimers(List beacons) {
		StringBuffer smBuf;
		List resultList = new ArrayList();
		BeaconProbe beacon;
		BeaconResultReader oligoReader;

		if (beacons.size() > 0) {  // There are beacons to test
			try {
				smBuf = new StringBuffer();
				for (int i = 0; i < beacons.size(); i++) {
					beacon = (BeaconProbe) beacons.get(i);
					// Every sequence ends with ';', the separator for a batch submission. Result
					// arrays are read back by the same index, so this order must match the loop
					// below.
					smBuf.append(beacon.getBeaconSeq() + ";");
				}

				oligoReader = new BeaconResultReader(resultStore, runSettings, 0, reactionConditions2);
				// A network call. The results are indexed in submission order, one entry for each
				// beacon.
				oligoReader.submit(smBuf.toString(), probeParameters5.getEMailAdd(), probeParameters5.getRegNo());

				for (int i = 0; i < beacons.size(); i++) {
					beacon = (BeaconProbe) beacons.get(i);
					beacon.setStructure(oligoReader.getStructures()[i]);
					beacon.setDescription(oligoReader.getMeltingTemps()[i]);
					beacon.setSequence(oligoReader.getAllStructures()[i]);
				}

				// filterCandidates removes entries from the list passed in, so the caller's list
				// is shortened in place as well.
				return filterCandidates(beacons);

			} catch (UnknownHostException uhx) {
				// Notify user and exit.
				state = 1;
				resultStore.setIntrupted();
				resultStore.setDone();
				resultStore.fireUpdate();
				MessageDialog.showDlg(ScorpionBundle.getValue("USER_OFFLINE"));
				return null;

			} catch (InvalidFileException ifx) {
				// Notify user and exit.
				state = 1;
				resultStore.setIntrupted();
				resultStore.setDone();
				resultStore.fireUpdate();
				MessageDialog.showDlg(GeneralBundle.getValue("INVALID_FILE_EXCEPTION"));
				return null;

			} catch (IOException iox) {
				// IO and other failures are not fatal. They fall through and return an empty list,
				// so no beacons remain.
				setAnnotation(ScorpionBundle.getValue("IO_EXCEPTION"));
			} catch (Exception ex) {
				ex.printStackTrace();
			}

		} else {
			// Reached only for an empty input. The "space" system property is used as the
			// separator in the message.
			setAnnotation(ScorpionBundle.getValue("BEACON_ERROR_CROSSDIMER") + System.getProperty("space")
					+ ScorpionBundle.getValue("BEACON_DG_LIM") + System.getProperty("space")
					+ ScorpionBundle.getValue("KCAL_LBL") + ").");
		}

		return resultList;
	}


	/**
	 * Rate the beacon candidates and remove those with an unsuitable beacon Tm or an invalid structure.
	@param beacons the beacon candidates.
	@return the remaining beacons, sorted.
	 */
	protected List filterCandidates(List beacons) throws ParseException {

		// The rating is 100 × (1 − sqrt(demerit / 5)). A demerit of 1.25 gives 100 × (1 − 0.5) =
		// 50, and a demerit above 5 gives a negative rating.
		float maxDemerit = 5.0f;
		float dgScale = 0.999f / probeParameters5.getCrossDimerDGlimit();
		float idealTmDemerit = 0.999f / probeParameters5.getProbeTmTolerance();
		float lowerMarginTm = probeParameters5.getIdealProbeTm() + probeParameters5.getIdealBeaconTmMin();
		float upperMarginTm = probeParameters5.getIdealProbeTm() + probeParameters5.getIdealBeaconTmMax();
		float minimumTm = probeParameters5.getIdealProbeTm() + probeParameters5.getIdealBeaconTmMin();

		BeaconProbe beacon;

		for (Iterator iterator = beacons.iterator(); iterator.hasNext();) {
			beacon = (BeaconProbe) iterator.next();

			float beaconTm = beacon.getBeaconTm();
			float meltTemp = beacon.getMeltTemp();
			beacon.getStemTm();
			// The Tm window is relative to this beacon's own melting temperature, not the ideal
			// probe Tm. With a melt of 60, min 7 and max 10, the beacon Tm must fall in 67..70
			// inclusive.
			float minTm = meltTemp + probeParameters5.getIdealBeaconTmMin();
			float maxTm = meltTemp + probeParameters5.getIdealBeaconTmMax();
			// The Tm test runs before the structure test, so a beacon that fails both is counted
			// only under beaconTmRejects.
			if (!((beaconTm >= minTm) && (beaconTm <= maxTm))) {
				beaconTmRejects++;
				iterator.remove();
				continue;
			}
			if (!BeaconResultReader.isValidBeaconData(beacon)) {
				structureRejects++;
				iterator.remove();
				continue;
			}
			float	scoreRating = (float) (100 * (1 - Math.sqrt(beacon.getDemerit() / maxDemerit)));
			float	rating = oneDecimalFormat.parse(oneDecimalFormat.format(scoreRating)).floatValue();
			beacon.setBeaconRating(rating);
			beacon.setDescription(GeneralUtility.identityLabel(rating));
		}

		if (beacons.size() > 0) {
			// Survivors are reordered by beacon Tm. The rating is stored but does not set this
			// order.
			Collections.sort(beacons, new BeaconTmComparator());
		} else {
			reportNoProbesFound();
		}

		return beacons;
	}

	/**
	 * Check whether the terminal bases of the specified candidate form an excluded combination.
	@param startIndex position in sequence array of first base in probe.
	@param probeLength
	@return whether the specified probe candidate is excluded.
	 */
	@Override
	protected boolean isExcluded(int startIndex, int probeLength) {
		// endIndex is exclusive, so endIndex - 1 is the last base. The lookup pairs the first and
		// last base indices, and a true entry excludes the candidate.
		int endIndex = startIndex + probeLength + minLength2;

		return stackingAllowed[baseIndex[startIndex]][baseIndex[endIndex - 1]];
	}

	/**
	Generates stem-linked beacon pairs from consecutive probes in probeArray for each stem sequence,
	keeping at most 60 pairs per stem.
	@param probeArray the probes to build beacons around.
	@return the beacon pairs. */
	private List buildCrossPairs(Probe[] probeArray) {
		String probeSequence;
		String[] stemSequenceArray = {probeParameters5.getStemSeq6Add(), probeParameters5.getStemSeq5(), probeParameters5.getStemSeq6(), probeParameters5.getStemSeq7()};

		BeaconProbe[] pair;
		BeaconProbe beacon;
		ArrayList beacons;
		List pairs;
		int numStems, p, m;

		numStems = stemSequenceArray.length;
		float dgLimit = probeParameters5.getCrossDimerDGlimit();
		pairs = new ArrayList();


		for (int si = 0; ((si < numStems) && resultStore.isRunning()); si++) {
			beacons = new ArrayList();

			// The inner loop advances p twice and the outer update adds 2 more, so p rises by 4 on
			// each pass. Only probes 0,1 then 4,5 are paired, and an odd-length array overruns at
			// its last element.
			for (p = 0; p < probeArray.length; p = p+2) {
				pair = new BeaconProbe[2];
				for (int strand = 0; strand < 2; strand++, p++) {
					probeSequence = probeArray[p].getSequence();  // Correct orientation has already been set.

					beacon = new BeaconProbe(runSettings.getNextIndex(), probeArray[p]);
					beacon.setBeaconSeq(stemSequenceArray[si] + probeSequence + GeneralUtility.reverseComplement(stemSequenceArray[si]));
					beacon.setStem(stemSequenceArray[si]);
					beacon.setCrossDimerDg(0.0f);
					pair[strand] = beacon;  // For each iteration of innermost loop, fill one strand of the pair.
				}
				// BeaconOligoPair is sorted with its natural order, and only the first 60 are kept
				// for each stem.
				beacons.add(new BeaconOligoPair(pair[0], pair[1]));
			}   // end of "for p" probe loop

			m = Math.min(beacons.size(), 60);
			if (m > 0) {
				// There are beacon candidates with this stem.
				Collections.sort(beacons);
				pairs.addAll(beacons.subList(0, m));
			}
		} // end of beacon stem loop

		return pairs;

	} // end of buildCrossPairs




	/**
	Submits the beacon pairs for structure prediction, stores the results in each beacon
	and filters the pairs by Tm and structure.
	@param beacons the beacon pairs.
	@return the remaining pairs, or null if the search had to be aborted.
	*/
	protected List filterCrossDimerPairs(List beacons) {
		StringBuffer smBuf;
		List resultList = new ArrayList();
		BeaconProbe beacon = null;
		BeaconOligoPair beaconPair;
		BeaconResultReader oligoReader;

		if (beacons.size() > 0) {  // There are beacons to test
			try {
				smBuf = new StringBuffer();
				int len = beacons.size();

				// Build string for BeaconResultReader input.

				for (int i = 0; i < len; i++) {
					beaconPair = (BeaconOligoPair) beacons.get(i);
					// Both members are sent one after the other. beaconInstanceCount below relies
					// on this order of two entries for each pair.
					smBuf.append(beaconPair.getFirst().getBeaconSeq() + ";");
					smBuf.append(beaconPair.getSecond().getBeaconSeq() + ";");
				}   // end of buffer filling

				// Unlike the single-beacon path, maxBeacons is passed to the reader here.
				oligoReader = new BeaconResultReader(resultStore, runSettings, maxBeacons, reactionConditions2);		
				oligoReader.submit(smBuf.toString(), probeParameters5.getEMailAdd(), probeParameters5.getRegNo());

				int beaconInstanceCount = 0;

				for (int i = 0; i < len; i++) {
					beaconPair = (BeaconOligoPair) beacons.get(i);  // Next pair. Assign each structure to its constituent beacon.

					for (int j=0; j < 2; j++) {  // Do this for both strands in the pair.
						if (j==0) {
							beacon = beaconPair.getFirst();
						} else {
							beacon = beaconPair.getSecond();
						}

						beacon.setStructure(oligoReader.getStructures()[beaconInstanceCount]);  // For each strand.
						beacon.setDescription(oligoReader.getMeltingTemps()[beaconInstanceCount]);
						// The counter advances only on the last read, so structures, melting temps
						// and all structures for one beacon share a single index.
						beacon.setSequence(oligoReader.getAllStructures()[beaconInstanceCount++]);
					}

				}  // end of pair loop

				// filterPairCandidates can return a subList view of beacons, not a separate list.
				resultList = filterPairCandidates(beacons);

			} catch (UnknownHostException uhx) {
				// Notify user and exit.
				state = 1;
				resultStore.setIntrupted();
				resultStore.setDone();
				resultStore.fireUpdate();
				MessageDialog.showDlg(ScorpionBundle.getValue("USER_OFFLINE"));
				return null;

			} catch (IOException iox) {
				setAnnotation(ScorpionBundle.getValue("IO_EXCEPTION"));
			} catch (Exception ex) {
				// Every exception except a lost connection, including an invalid file, ends up as
				// the IO annotation and returns an empty list.
				setAnnotation(ScorpionBundle.getValue("IO_EXCEPTION"));
			}

		} else {  // No beacon pairs to test.
			StringBuffer dgMsgBuf = new StringBuffer(" No probe found: ");
			// This empty-input message counts only overlap and multiplex rejects, and it
			// overwrites the base-class totalProblems.
			totalProblems = multiplexRejects + primerOverlapRejects;
			if (totalProblems > 0) {
				dgMsgBuf.append(totalProblems);
				dgMsgBuf.append(" rejected ("); 
				if (primerOverlapRejects > 0) {
					dgMsgBuf.append("  Overlap with primer: " + primerOverlapRejects);
				}
				if (multiplexRejects > 0) {
					dgMsgBuf.append("  Multiplexing: " + multiplexRejects);
				}
				dgMsgBuf.append(" )");

			}
			setAnnotation(dgMsgBuf.toString());
		}

		return resultList;

	} // end of filterCrossDimerPairs method





	/**
	 * Rate the beacon pairs, remove pairs with an unsuitable beacon Tm or an invalid structure
	 * and keep the number of pairs requested by the user.
	@param beaconPairs
	 */

	protected List filterPairCandidates(List beaconPairs)  throws ParseException {

		// The demerit ceiling here depends on maxScore, unlike the fixed 5.0 for single beacons.
		// With maxScore 3, a demerit of 1 rates 100 × (1 − 0.5) = 50.
		float maxDemerit = maxScore + 1;
		float dgScale = 0.999f / probeParameters5.getCrossDimerDGlimit();
		float idealTmDemerit = 0.999f / probeParameters5.getProbeTmTolerance();
		float lowerMarginTm = probeParameters5.getIdealProbeTm() + probeParameters5.getIdealBeaconTmMin();
		float upperMarginTm = probeParameters5.getIdealProbeTm() + probeParameters5.getIdealBeaconTmMax();
		float minimumTm = probeParameters5.getIdealProbeTm() + probeParameters5.getIdealBeaconTmMin();

		BeaconOligoPair beaconPair;

		// Filtering for Tm and structure and
		// assigning ratings to each beacon in a pair candidate.
		for (Iterator iterator = beaconPairs.iterator(); iterator.hasNext();) {
			beaconPair = (BeaconOligoPair) iterator.next();  // Next pair.
			BeaconProbe mutWTpair[] = new BeaconProbe[2]; 
			mutWTpair[0] = beaconPair.getFirst();
			mutWTpair[1] = beaconPair.getSecond();

			float mutBeaconTm = mutWTpair[0].getBeaconTm();
			float wtBeaconTm = mutWTpair[1].getBeaconTm();
			// Both members are tested against the window built from the first member's melting
			// temperature.
			float meltTemp = mutWTpair[0].getMeltTemp();
			float minTm = meltTemp + probeParameters5.getIdealBeaconTmMin();	
			float maxTm = meltTemp + probeParameters5.getIdealBeaconTmMax();
			// If either member fails, the whole pair is removed and counted once.
			if (!((mutBeaconTm >= minTm) && (mutBeaconTm <= maxTm) && (wtBeaconTm >= minTm) && (wtBeaconTm <= maxTm))) {
				beaconTmRejects++;
				iterator.remove();
				continue;
			}
			// Check the structures of both beacons.
			if (!BeaconResultReader.isValidBeaconData(mutWTpair[0]) || !BeaconResultReader.isValidBeaconData(mutWTpair[1])){
				structureRejects++;
				iterator.remove();
				continue;
			}

			for (int i=0; i<2; i++) {
				float	scoreRating = (float) (100 * (1 - Math.sqrt(mutWTpair[i].getDemerit() / maxDemerit)));
				float	rating = oneDecimalFormat.parse(oneDecimalFormat.format(scoreRating)).floatValue();
				mutWTpair[i].setBeaconRating(rating);
				mutWTpair[i].setDescription(GeneralUtility.identityLabel(rating));
			}
		} // end of first beacon pair filtering loop

		// If list is not empty, sort the pairs.
		int beaconCount = beaconPairs.size();
		if (beaconCount > 0) {
			// Pairs are ordered by ScorpionOrderComparator before they are cut down.
			Collections.sort(beaconPairs, new ScorpionOrderComparator());

			// Return only the number of beacon pairs required by user-specified alternateOligoCount. 
			beaconPairs = beaconPairs.subList(0, Math.min(probeParameters5.getAlternateOligoCount() + 1, beaconCount));

		} else {
			reportNoProbesFound();
		}

		return beaconPairs;

	} // end of filterPairCandidates method

	/**
	Compute the placement penalty for the specified beacon.
	@param beacon
	@return penalty for the specified beacon. */
	float computeBeaconPenalty(BeaconProbe beacon) {
		float x;
		int beaconLength = beacon.getLength();
		// centerIndex and the beacon length do not affect the result. The return is always
		// penaltyScale squared.
		int centerIndex = beacon.getPosition() + beaconLength / 2;
		x = penaltyScale * (float) 1;
		return x * x;
	} // end of computer beaconpenalty


	/** Compute geometric factors needed to assess each beacon candidate.
	 */
	private void computeGeometry() {
		int probeLength = 0;

		// The inner amplicon length, from the end of the sense primer to the antisense start.
		int ampLength = primerPair.getAntisensePrimer().getStart() - (primerPair.getSensePrimer().getStart() + primerPair.getSensePrimer().getLength() - 1);
		int centerOfFlexList = primerPair.getSensePrimer().getStart() + (primerPair.getAntisensePrimer().getStart() - primerPair.getSensePrimer().getStart() + 1) / 2;
		centerPosition = centerOfFlexList;
		// The denominator is half the amplicon, less the fixed room for beacon and stem. With
		// ampLength 100 and minLength2 20: 50 + 1 − 6 − (10 + 1 + 3 + 2) = 29, so the scale is
		// about 0.0344. A denominator of 0 gives an infinite float.
		penaltyScale = 0.999f / (ampLength / 2 + 1 - 6 - (minLength2 / 2 + 1 + stemSeqLength + 2));
	}

	/**
	@return the strand of the designed beacons: 0 for sense, 1 for antisense.
	 */
	@Override
	public int getStrand() {

		if (probeParameters5.isOutputSenseBeacon()) {
			return 0;
		} else {
			return 1;
		}
	}

	/**
	@return the search location code of this search.
	 */
	@Override
	public int getSearchLocation() {
		// Fixed location code for this search type.
		return 2;
	}

	/**
	 * @return a list of the beacon candidates last generated by this object.
	 */
	public List getBeaconOligos() {
		return beaconOligos;
	}

	/**
	 * @return the mode in which the current list of beacon oligos was designed: 
	 *  1 for single beacons, 2 for MUT/WT beacon pairs.
	 */
	public int getDesignMode() {
		return designMode;
	}


	public void setMaxBeacons(int maxTray) {
		this.maxBeacons = maxTray;
	}

	public int getMaxBeacons() {
		return this.maxBeacons;
	}

	/**
	Compile a list of sense-strand probe candidates, stopping at the first excluded candidate
	or after 100 probes.

	@return a list of probes.
	 */
	private List collectSingleProbes() {
		// Sense strand only. Unlike collectSenseProbes, the first excluded candidate ends the
		// whole loop, not just that candidate.
		int maxCandidates = 100;
		List probes, positions;
		int startIndex, endIndex, probeLength, strand = 0;
		int numScores;
		int probeIndex;
		String doubleSequence = "";

		positions = new ArrayList(sortedStrands[0]);

		numScores = positions.size();
		// Set up the data fields in a list of Probe objects.
		Probe probe;
		probes = new ArrayList();

		if (numScores < 1) {
			// No probes!
			setAnnotation(ScorpionBundle.getValue("PROBES_NOT_FOUND"));
			return probes;
		} else {  // Proceed for non-zero size lists of scores.

			try {
				for (probeIndex = 0; ((probeIndex < numScores) && (probes.size() < maxCandidates)); probeIndex++) {
					startIndex = ((ScoredPosition)(positions.get(probeIndex))).startIndex;
					probeLength = ((ScoredPosition)(positions.get(probeIndex))).endIndex;
					endIndex = startIndex + minLength2 + probeLength;
					int length = minLength2 + probeLength;
					String probeSequence = "";
					int index5Prime = 0;
					doubleSequence = sequenceText.substring(startIndex, endIndex);  // for strand 0
					probeSequence = doubleSequence;
					index5Prime = startIndex + sequenceOffset;

					if (isExcluded(startIndex, probeLength)) {
						break;
					}

					probe = new Probe(index5Prime, length, probeSequence, 
							oneDecimalFormat.parse(oneDecimalFormat.format(crossEnergy[startIndex][probeLength])).floatValue(),
							oneDecimalFormat.parse(oneDecimalFormat.format(crossEnergyAlt[startIndex][probeLength])).floatValue(),
							bestRunScores[startIndex][probeLength], 
							((ScoredPosition)(positions.get(probeIndex))).score, 
							oneDecimalFormat.parse(oneDecimalFormat.format(tmMatrix[startIndex][probeLength])).floatValue());
					probe.setStrand(strand);
					probes.add(probe);
				}  // end of for probeIndex loop
			} catch (Throwable erx) {
				setAnnotation(erx.getMessage());
				erx.printStackTrace();
			}

			if (probes.size() == 0) {
				setAnnotation(ScorpionBundle.getValue("CORNER_HAIRPIN_BOND_MSG"));
			}

			return probes;
		} // end of test for numScores > 0

	} // end of collectSingleProbes



	/**
	 * Store the selected primer pairs and scaling factors and design beacon-primer combinations.
	 */
	public List designWithSelection(List beacons, List primers, Set selection, float antiScale, float senseScale) {
		// Copied, because removeInvalid later looks up primer pairs by their index in this list.
		selectedPositions = new ArrayList(selection);
		// Both scales become divisors in the primer scoring, so a zero scale gives an infinite or
		// NaN rating.
		this.antiPrimerScale = antiScale;
		this.sensePrimerScale = senseScale;

		List pairList = designPairs(beacons, primers);

		return pairList;

	}


	/**
	Build beacon-primer combinations, rate them, predict their structures and keep the number
	of combinations requested by the user.

	@param beacons
	@param listOfPrimers one list of primer pairs per beacon (or beacon pair).
	@return a list of ScorpionData objects representing combinations of beacons and primer pairs.
	 */
	public List designPairs(List beacons, List listOfPrimers) {
		List allCombinations = new ArrayList();
		List primerPairs;
		ScorpionData data;
		StringBuffer smBuf;
		String primerSequence = "";
		boolean complementary = false;
		float selfDemerit = 0;
		Iterator beaconIterator = beacons.iterator();
		Iterator primerIterator = listOfPrimers.iterator();
		smBuf = new StringBuffer();


		try {

			BeaconProbe mutBeacon, wtBeacon;
			while (beaconIterator.hasNext()) {
				mutBeacon = (BeaconProbe)  beaconIterator.next();    
				// The placeholder is replaced only for paired types. It is used only when the
				// first beacon is paired.
				wtBeacon = new BeaconProbe();
				if (mutBeacon.getType() == 2 || mutBeacon.getType() == 4) {  // MUTant/WildType beacon pair
					// Pick up the complementary beacon from the list and advance the iterator.
					complementary = true;
					// This assumes the partner follows at once, as countCandidates arranges. A
					// missing partner throws NoSuchElementException, which is caught by the
					// generic handler.
					wtBeacon = (BeaconProbe)  beaconIterator.next(); 
					primerIterator.next();   // Skip the primer list of the complementary beacon.
				}
				primerSequence = "";
				primerPairs = (ArrayList) primerIterator.next();   // Advance the primer iterator.

				for (int i=0; i<primerPairs.size(); i++) {
					// Types 0, 2 and 3 join the antisense primer and types 1, 4 and 5 the sense
					// primer. Any other type leaves primerSequence empty.
					switch (mutBeacon.getType()) {
					case 0:
						primerSequence = ((PrimerPair) (primerPairs.get(i))).getAntisensePrimer().getSequence();
						break;
					case 1:
						primerSequence = ((PrimerPair) (primerPairs.get(i))).getSensePrimer().getSequence();
						break;
					case 2:
						primerSequence = ((PrimerPair) (primerPairs.get(i))).getAntisensePrimer().getSequence();
						break;
					case 3:
						primerSequence = ((PrimerPair) (primerPairs.get(i))).getAntisensePrimer().getSequence();
						break;
					case 4:
						primerSequence = ((PrimerPair) (primerPairs.get(i))).getSensePrimer().getSequence();
						break;
					case 5:
						primerSequence = ((PrimerPair) (primerPairs.get(i))).getSensePrimer().getSequence();
						break;					
					}  // end of switch on mutBeacon type
					data = new ScorpionData(mutBeacon, (PrimerPair) (primerPairs.get(i)));
					data.setStructureSeq(mutBeacon.getBeaconSeq() + primerSequence);
					data.setLength(data.getStructure().length());
					selfDemerit = 0;

					// Determine Dg of primer-pair combination respective to beacon sequence
					data.setBindingDg(scorePrimerPairBinding(data.getPrimerPair(), data.getStructure()));
					allCombinations.add(data);
					// The partner combination is added straight after its mate. scorePairs and
					// removeUnpairedBeacons read the list two at a time and rely on that.
					if (((mutBeacon.getType() == 2) || (mutBeacon.getType() == 4))) {
						// Build the same combination for the paired beacon.
						ScorpionData wtData = new ScorpionData(wtBeacon, (PrimerPair) (primerPairs.get(i)));
						wtData.setStructureSeq(wtBeacon.getBeaconSeq() + primerSequence);
						wtData.setLength(wtData.getStructure().length());
						wtData.setBindingDg(scorePrimerPairBinding(wtData.getPrimerPair(), wtData.getStructure()));
						allCombinations.add(wtData);
					}

				}  // end of pair loop
			} // end of beacon loop


			// complementary stays true once any paired beacon was seen, so the whole list is then
			// scored as pairs.
			if (complementary) {  // Paired beacons were used to build combinations.
				scorePairs(allCombinations);
			} else {
				scoreSingles(allCombinations);
			}
			// Assign structures and descriptions to at most 70 combinations.
			allCombinations = allCombinations.subList(0, Math.min(70, allCombinations.size()));

			Iterator itr = allCombinations.iterator();
			int ri = 0;
			while (itr.hasNext()) {
				data = (ScorpionData) itr.next();
				smBuf.append(data.getStructure() + ";");
				ri++;
			}

			// The final 2 selects a different reader mode from the beacon-only submissions.
			BeaconResultReader reader = new BeaconResultReader(resultStore, runSettings, 0, reactionConditions2, 2);
			reader.submit(smBuf.toString(), probeParameters5.getEMailAdd(), probeParameters5.getRegNo());

			// Tabulate the structure data.
			for (int i=0; i<allCombinations.size(); i++) {
				data = (ScorpionData) allCombinations.get(i);
				data.setStructure(reader.getStructures()[i]);
				String s = reader.getStructures()[i];
				data.setLabel(reader.getMeltingTemps()[i]);
				data.setAllStructures(reader.getAllStructures()[i]);
				data.setStructureNumber(reader.getStructureNumbers()[i]);

			} // end of beacon-primer combination loop

			int totalCount = allCombinations.size();

			if (complementary) {
				removeUnpairedBeacons(allCombinations);
				// A pair list holds two entries for each result. With AlternateOligoCount 2 up to
				// 6 entries, or 3 pairs, are kept.
				totalCount = Math.min(2 * (probeParameters5.getAlternateOligoCount() + 1), allCombinations.size());
				// Multiply by 2 because this is a list of beacon pairs.
			} else {
				removeInvalid(allCombinations);
				totalCount = Math.min(probeParameters5.getAlternateOligoCount() + 1, allCombinations.size());

			}
			// Store only the number of combinations requested by the user.
			allCombinations = allCombinations.subList(0, totalCount);

			// Any non-empty result sets state to 1, so assignStructureDg below runs only when the
			// list is already empty.
			if (!allCombinations.isEmpty()) {
				state = 1;
			}

			if (state == 0) {
				assignStructureDg(allCombinations);
			}

			return allCombinations;

		} catch (UnknownHostException uhx) {
			// Notify user and exit.
			state = 1;
			resultStore.setIntrupted();
			resultStore.setDone();
			resultStore.fireUpdate();
			MessageDialog.showDlg(ScorpionBundle.getValue("USER_OFFLINE"));

		} catch (InvalidFileException ifx) {
			// Notify user and exit.
			state = 1;
			resultStore.setIntrupted();
			resultStore.setDone();
			resultStore.fireUpdate();
			MessageDialog.showDlg(GeneralBundle.getValue("INVALID_FILE_EXCEPTION"));

		} catch (IOException iox) {
			setAnnotation(ScorpionBundle.getValue("IO_EXCEPTION"));
		} catch (Exception ex) {
			ex.printStackTrace();
		}

		// After an exception this returns whatever allCombinations held at the time, which may be
		// partly built.
		return allCombinations;
	}


	/**
	Remove invalid combinations from the entire list and drop their primer index from the beacon.
	*/
	public void removeInvalid(List combis) {
		Iterator itr = combis.iterator();
		while (itr.hasNext()) {
			ScorpionData data = (ScorpionData) itr.next();
			if (!BeaconResultReader.isValidScorpionData(data)) {
				BeaconProbe beacon = data.getBeaconProbe();
				// The primer's position in selectedPositions is the key in the beacon's primer
				// index set. A pair not in the selection gives -1, and removing -1 has no effect.
				int index = selectedPositions.indexOf(data.getPrimerPair());
				beacon.getPrimerIndexSet().remove(new Integer(index));
				itr.remove();
			}
		}
	}

	/**
	Rate each beacon-primer combination from the beacon demerit and the scaled primer score, then sort.
	@param combis
	 */
	private void scoreSingles(List combis) throws ParseException {
		float beaconScore, primerScore = 0;
		float scoreRating = 0;
		ScorpionData data;
		float rating = 0;
		for (Iterator ite = combis.iterator(); ite.hasNext();) {
			data = (ScorpionData) ite.next();
			// beaconScore and primerScore are averaged. Both at 0.25 give 100 × (1 − 0.5) = 50.
			beaconScore = data.getBeaconProbe().getDemerit() / maxScore;
			primerScore = 0;
			// These types rate with the antisense primer Tm and all others with the sense primer
			// Tm, matching the primer chosen in designPairs.
			if ((data.getType() == 0) || (data.getType() == 3) || (data.getType() == 2)) {
				primerScore = data.getPrimerPair().getAntisensePrimer().getTm() / antiPrimerScale;
			} else {
				primerScore = data.getPrimerPair().getSensePrimer().getTm() / sensePrimerScale;
			}
			scoreRating = (float) (100 * (1 - Math.sqrt((beaconScore + primerScore) / 2)));
			rating = oneDecimalFormat.parse(oneDecimalFormat.format(scoreRating)).floatValue();
			data.setRating(rating);
			data.setLabel(GeneralUtility.identityLabel(rating));
		}  // end of data for each combination
		Collections.sort(combis);
	}

	/**
	Remove both members of every pair of combinations in which either member is invalid.

	@param membersList list holding the two members of each pair one after the other.
	 */
	public void removeUnpairedBeacons(List membersList) {
		ScorpionData mutData, wtData;
		List memberList = new ArrayList();
		List mutList = new ArrayList();
		List wtList = new ArrayList();
		ListIterator iterator = membersList.listIterator();

		while (iterator.hasNext()) {
			mutData = (ScorpionData) iterator.next();
			wtData = (ScorpionData) iterator.next();
			if (!BeaconResultReader.isValidScorpionData(mutData) || !BeaconResultReader.isValidScorpionData(wtData)) {
				// Remove both members of the pair.
				iterator.remove();
				iterator.previous();
				iterator.remove();
				continue;
			}
		} // end of integrated list-parsing loop
		return;
	} // end of removeUnpairedBeacons() method



	/**
	Rate both members of each pair of combinations and sort the pairs.
	@param membersList list holding the two members of each pair one after the other.
	 */
	private void scorePairs(List membersList) throws ParseException {
		float beaconScore1, beaconScore2, dimerEfficiency1 = 0, dimerEfficiency2 = 0;
		float primerTm1, primerTm2;
		ScorpionData capturePrimerMutWT, mutPrimerWT;
		List pairList = new ArrayList();
		List mutList = new ArrayList();
		List wtList = new ArrayList();
		ListIterator iterator = membersList.listIterator();

		while (iterator.hasNext()) {
			capturePrimerMutWT = (ScorpionData) iterator.next();
			mutPrimerWT = (ScorpionData) iterator.next();
			beaconScore1 = capturePrimerMutWT.getBeaconProbe().getDemerit() / maxScore;
			beaconScore2 = mutPrimerWT.getBeaconProbe().getDemerit() / maxScore;
			dimerEfficiency1 = 0;
			dimerEfficiency2 = 0;
			// The first member's type decides which primer scale both members use.
			if ((capturePrimerMutWT.getType() == 2)) {
				primerTm1 = capturePrimerMutWT.getPrimerPair().getAntisensePrimer().getTm() / antiPrimerScale;
				primerTm2 = mutPrimerWT.getPrimerPair().getAntisensePrimer().getTm() / antiPrimerScale;
			} else {
				primerTm1 = capturePrimerMutWT.getPrimerPair().getSensePrimer().getTm() / sensePrimerScale;
				primerTm2 = mutPrimerWT.getPrimerPair().getSensePrimer().getTm() / sensePrimerScale;
			}
			float scoreRating1 = (float) (100 * (1 - Math.sqrt((beaconScore1 + primerTm1) / 2)));  
			float scoreRating2 = (float) (100 * (1 - Math.sqrt((beaconScore2 + primerTm2) / 2)));  
			float rating1 = oneDecimalFormat.parse(oneDecimalFormat.format(scoreRating1)).floatValue();
			capturePrimerMutWT.setRating(rating1);
			capturePrimerMutWT.setLabel(GeneralUtility.identityLabel(rating1));
			float rating2 = oneDecimalFormat.parse(oneDecimalFormat.format(scoreRating2)).floatValue();
			mutPrimerWT.setRating(rating2);
			mutPrimerWT.setLabel(GeneralUtility.identityLabel(rating2));

			pairList.add(new ScorpionProbePair(capturePrimerMutWT, mutPrimerWT));
		}  // end of data for each combination
		Collections.sort(pairList);
		// The caller's list is cleared and refilled, so the caller keeps the same list object.
		membersList.clear();
		for (int i=0; i < pairList.size(); i++) {
			ScorpionProbePair pairRecord = (ScorpionProbePair) pairList.get(i);
			membersList.add(pairRecord.getFirst());
			membersList.add(pairRecord.getSecond());
		}
		return;
	}  // end of scorePairs()


	protected void computeBeaconDg(List beaconList) {

		BeaconProbe beacon;
		// Evaluate Dg of beacon structure.
		for (Iterator iterator = beaconList.iterator(); iterator.hasNext();) {
			beacon = (BeaconProbe) iterator.next();
			// Each beacon's Dg comes from the second "dG =" line of its structure listing.
			beacon.setStructureDg(parseFirstDg(beacon.getSequence()));
		}
	}

	/**
	Add the final structure Dg values to the ScorpionData.
	 */
	protected void assignStructureDg(List combis) {

		ScorpionData data;
		for (Iterator iterator = combis.iterator(); iterator.hasNext();) {
			data = (ScorpionData) iterator.next();
			data.setStructureDg(parseDgForStructure(data.getStructureSeq(), data.getStructureNumber()));
		}
	}

	/** Parse Dg out of the second "dG =" line of a structure listing.
	@param sequenceString
	@return the parsed Dg, or 0 if there is no second "dG =" line.
	 */
	private float parseFirstDg(String sequenceString) {
		int hairpinCount = 0;
		float dGvalue = 0;
		List lines = splitLines(sequenceString);
		for (Iterator july = lines.iterator(); july.hasNext();) {
			String sLine = (String) july.next();
			// The first "dG =" line is skipped.
			if ((sLine.indexOf("dG =") > -1) && (hairpinCount++ != 0)) {
				dGvalue = parseDgValue(sLine);
				break;
			}
		}  // end of search for Dg result
		return dGvalue;
	}


	/** Parse Dg out of the first "dG =" line whose count of preceding "STRUCTURE" lines differs from index.
	@param sequenceString
	@param index structure count to skip.
	@return the parsed Dg, or 0 if no such line exists.
	 */
	private float parseDgForStructure(String sequenceString, int index) {
		int hairpinCount = 0;
		float dGvalue = 0;
		List lines = splitLines(sequenceString);
		for (Iterator juli = lines.iterator(); juli.hasNext();) {
			String sLine = (String) juli.next();
			if (sLine.indexOf("STRUCTURE") != -1) {
				hairpinCount ++;
			}
			// This takes the first "dG =" line whose STRUCTURE count differs from index. An index
			// of -1 therefore accepts the first dG line that follows any count.
			if ((sLine.indexOf("dG =") > -1) && (hairpinCount != index)) {
				dGvalue = parseDgValue(sLine);
				break;
			}  // end of dG result search
		}
		return dGvalue;
	}

	/** Split the text at the line separators; text after the last separator is not included.
	 */
	private List splitLines(String structureText) {
		List lines = new ArrayList();
		StringBuffer bufferData = new StringBuffer(structureText);
		int pos = 0, position;
		int len;

		len = structureText.length();

		position = 0;
		pos = 0; 
		while (pos < len) {
			// The search starts at pos + 1, so each line after the first begins with the separator
			// character. Text after the last separator is dropped, and text with no separator
			// gives an empty list.
			position = structureText.indexOf(System.getProperty("line.separator"), pos + 1);
			if ((position >= len) || (position == -1)) {
				break;
			}
			lines.add(structureText.substring(pos, position));
			pos = position;
		}

		return lines;
	}

	/** Parse the Dg value between "dG =" and the following "&nbsp" of a structure listing line.
	@param dgString
	@return Dg value parsed from the line, or 0 if it is not a number.
	 */
	private float parseDgValue(String dgString) {
		// substring(4) removes the "dG =" label. If "&nbsp" is missing the substring throws. Only
		// the parse is inside the try, so the exception reaches the caller.
		String dGvalueString = dgString.substring(dgString.indexOf("dG ="), dgString.indexOf("&nbsp")).substring(4);
		try {
			return Float.parseFloat(dGvalueString);
		} catch (NumberFormatException nfxe) {
		} catch (Exception ex) {
		}
		return 0.0f;
	}

	protected void reportNoProbesFound() {
		StringBuffer dgMsgBuf = new StringBuffer(" No probe found: ");
		// Used after filtering. It reports the Tm and structure rejects collected so far, not the
		// overlap or multiplex ones.
		totalProblems = beaconTmRejects + structureRejects;
		if (totalProblems > 0) {
			dgMsgBuf.append(totalProblems);
			dgMsgBuf.append(" rejected (");
			if (beaconTmRejects > 0) {
				dgMsgBuf.append("  Beacon Tm: " + beaconTmRejects);
			}
			if (structureRejects > 0) {
				dgMsgBuf.append("  Structure: " + structureRejects);
			}
			dgMsgBuf.append(" )");

		}
		setAnnotation(dgMsgBuf.toString());
	}

	/* Prepare the search arrays.
	 */
	@Override
	protected void prepare() {
		super.initArrays();
	}

	/**
	Return the lowest alignment Dg between the sequence and the primers of the given pairs.
	 */
	private float scorePrimerBinding(PrimerPair[] pairs, String primerSeq) {
		float dG, minDG;
		float minimumDG = 0.0f;
		String[] sequence = new String[2];

		for (int i=0; i < pairs.length; i++) {
			sequence[0] = primerSeq;
			sequence[1] = pairs[i].getSensePrimer().getSequence();
			dG = alignmentEnergy(0, 1, sequence, 0, sequence[0].length(), 0, sequence[1].length(), true);
			// Only values at or below 0 are kept, starting from 0. The result is the most negative
			// Dg, or 0 if none is negative.
			if (dG <= minimumDG) {
				minimumDG = dG;
			}
			sequence[1] = pairs[i].getAntisensePrimer().getSequence();
			dG = alignmentEnergy(0, 1, sequence, 0, sequence[0].length(), 0, sequence[1].length(), true);
			if (dG <= minimumDG) {
				minimumDG = dG;
			}
		}
		return minimumDG;
	}

	private void adjustBeacons(Probe[] probeArray) {
		return;
	}


	/**
	Return the lowest alignment Dg between the sequence and the two primers of the pair.
	 */
	private float scorePrimerPairBinding(PrimerPair pair, String primerSeq) {
		float dG, minDG;
		float minimumDG = 0.0f;
		String[] sequence = new String[2];

		sequence[0] = primerSeq;
		sequence[1] = pair.getSensePrimer().getSequence();
		dG = alignmentEnergy(0, 1, sequence, 0, sequence[0].length(), 0, sequence[1].length(), true);
		if (dG <= minimumDG) {
			minimumDG = dG;
		}
		sequence[1] = pair.getAntisensePrimer().getSequence();
		dG = alignmentEnergy(0, 1, sequence, 0, sequence[0].length(), 0, sequence[1].length(), true);
		if (dG <= minimumDG) {
			minimumDG = dG;
		}
		return minimumDG;
	}

	/** 
	Generate the Scorpion oligos for the selected beacon-primer combinations and predict their structures.
	 */
	public List buildScorpionProbes(List selection, int designMode) {
		ScorpionData data = null;
		ScorpionProbeResult record;
		List<ScorpionProbeResult> records = new ArrayList();
		StringBuffer smBuf = new StringBuffer();
		BeaconProbe beacon;
		PrimerStats primer;
		Iterator iterator = selection.iterator();
		String primerSeq = "";
		String scoreStructure = "";
		int nextPosition = -1, previousPosition = -1;
		boolean ok = false;


		try {
			while (iterator.hasNext()) {
				data = (ScorpionData) iterator.next();
				beacon = data.getBeaconProbe();
				ScorpionData pairedData = new ScorpionData();
				// Paired beacons take the next selected item as their partner. Both records below
				// share the primer and the score sequence built for the first member.
				if ((beacon.getType() == 2) || (beacon.getType() == 4)) {  // Paired
					ok = true;
					pairedData = (ScorpionData) iterator.next();
				}
				switch (beacon.getType()) {
				case 0:
				case 2:
				case 3:
					primer = data.getPrimerPair().getAntisensePrimer();
					// For the antisense-primer types, the joining stretch runs from the probe's
					// last base to just before the antisense primer. It is reverse complemented so
					// it reads along the beacon strand.
					nextPosition = beacon.getProbe().getPosition() + beacon.getProbe().getLength() - 1;
					previousPosition = primer.getStart() - primer.getLength() - 1;
					primerSeq = GeneralUtility.reverseComplement(sequence.substring(nextPosition, previousPosition + 1));
					scoreStructure = GeneralUtility.reverseComplement(data.getBeaconProbe().getProbe().getSequence());
					break;
				case 1:
				case 4:
				case 5:
					primer = data.getPrimerPair().getSensePrimer();
					// For the sense-primer types, the stretch runs from the end of the sense
					// primer to the probe. A substring range that is negative or reversed throws,
					// and the generic handler catches it.
					nextPosition = beacon.getProbe().getPosition() - beacon.getProbe().getLength() - 1;
					previousPosition = primer.getStart() + primer.getLength() - 1;
					primerSeq = sequence.substring(previousPosition, nextPosition + 1);
					scoreStructure = GeneralUtility.reverseComplement(data.getBeaconProbe().getProbe().getSequence());
					break;
				}  // end of switch on beacon type

				record = new ScorpionProbeResult();
				record.setSequence(data.getStructure() + primerSeq + scoreStructure);
				record.setLength(record.getSequence().length());
				record.setScore(data.getScore());
				record.setPenalty(data.getDimerPenalty());
				record.setCrossDimerDg(data.getCrossDimerDg());
				record.setProbeSeq(primerSeq);
				records.add(record);

				if (ok) {  // Add the record of the paired combination.
					ScorpionProbeResult pairedRecord = new ScorpionProbeResult();
					pairedRecord.setSequence(pairedData.getStructure() + primerSeq + scoreStructure);
					pairedRecord.setLength(pairedRecord.getSequence().length());
					pairedRecord.setScore(pairedData.getScore());
					pairedRecord.setPenalty(pairedData.getDimerPenalty());
					pairedRecord.setCrossDimerDg(pairedData.getCrossDimerDg());
					pairedRecord.setProbeSeq(primerSeq);
					records.add(pairedRecord);
				}
			}

			// Capped at 70 results. A paired selection near the cap can lose the second member of
			// its last pair.
			records = records.subList(0, Math.min(70, records.size()));
			// Build seq buffer for the structure prediction input
			for (ScorpionProbeResult r : records) {
				smBuf.append(r.getSequence() + ";");
			}

			BeaconResultReader reader = new BeaconResultReader(resultStore, runSettings, 0, reactionConditions2, 2);
			reader.submit(smBuf.toString(), probeParameters5.getEMailAdd(), probeParameters5.getRegNo());

			// Tabulate the structure data.
			for (int i=0; i < records.size(); i++) {
				record = records.get(i);
				record.setStructure(reader.getStructures()[i]);
				record.setDescription(reader.getMeltingTemps()[i]);
				record.setDimerSeq(reader.getAllStructures()[i]);				
				// Each record's Dg is taken from the first "dG =" line that follows a STRUCTURE
				// line in its listing.
				float structureDg = parseDgForStructure(record.getStructureSeq(), -1);
				record.setStructureDg(structureDg);
				record.setStructureNumber(reader.getStructureNumbers()[i]);
			}  // end of record loop		

			return records;

		} catch (UnknownHostException uhx) {
			// Notify user and exit.
			state = 1;
			resultStore.setIntrupted();
			resultStore.setDone();
			resultStore.fireUpdate();
			MessageDialog.showDlg(ScorpionBundle.getValue("USER_OFFLINE"));

		} catch (InvalidFileException ifx) {
			// Notify user and exit.
			state = 1;
			resultStore.setIntrupted();
			resultStore.setDone();
			resultStore.fireUpdate();
			MessageDialog.showDlg(GeneralBundle.getValue("INVALID_FILE_EXCEPTION"));

		} catch (IOException iox) {
			setAnnotation(ScorpionBundle.getValue("IO_EXCEPTION"));
		} catch (Exception ex) {
			ex.printStackTrace();
		}

		return records;
	}
}  // end of ScorpionProbeDesigner class
