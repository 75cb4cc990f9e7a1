/*
 * Designs stem-loop probes inside the amplicon of a primer pair. Candidate probes from the
 * inherited search are wrapped as stem + probe + reverse complement of the stem and screened for
 * cross-dimer energy against the primer pairs. The survivors are sent to a BeaconResultReader for
 * structure and melting temperature, then scored and ranked. countCandidates drives the whole run:
 * it picks a search range from the primers or around a SNP, calls getProbes, and builds either
 * single beacons (no SNP) or adjacent probe pairs (SNP), which it flattens into the beacons list.
 * Rejection counters are shared by the build, check and score steps and feed the "No Beacon found"
 * messages.
 */
package com.braderen.common.beacon.design;

import com.braderen.common.beacon.BeaconBundle;
import com.braderen.common.beacon.data.BeaconOligoPair;
import com.braderen.common.beacon.data.BeaconParameters;
import com.braderen.common.beacon.data.BeaconProbe;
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
import com.braderen.common.snp.data.Snp;

import java.io.IOException;
import java.net.UnknownHostException;
import java.text.ParseException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Iterator;
import java.util.List;

/**
 * Search subclass whose results live in the beacons field; type must be set before
 * countCandidates, because both getProbes and the ΔG filter read it.
 */
public class BeaconDesigner extends AbstractProbeSearch {

    /**
     * The same object passed to the super constructor, kept with its BeaconParameters type so the
     * stem, Tm and dG settings can be read.
     */
    protected BeaconParameters parameters2;
    /**
     * Result list read through getBeacons; in SNP mode each chosen pair is appended as two
     * adjacent entries, first then second.
     */
    protected List beacons = new ArrayList();
    protected PrimerPair primerPair;
    /**
     * Starts at 1 and becomes 2 only after a SNP pair run finishes with status 0.
     */
    private int mode = 1;
    /**
     * overlapCount and multiplexCount are raised by buildStemPairs, the other three by the select,
     * score and ΔG filter steps; all feed the rejection summaries.
     */
    protected int overlapCount = 0;
    protected int multiplexCount = 0;
    protected int tmRejectCount = 0;
    protected int structureRejectCount = 0;
    protected int dgRejectCount = 0;
    /**
     * Both are set only by initScaling; beaconScore reads ratio.
     */
    private float ratio = 0;
    private int midpoint = 0;
    public ReactionConditions conditions;
    /**
     * The value 14 makes getProbes use the single-strand collector and lets countCandidates run
     * filterByDeltaG.
     */
    protected int type = 16;

    /**
     * Fixes the inherited search settings for this design: at most 8 results, no best-probe search
     * and no C-homology avoidance.
     */
    public BeaconDesigner(String sequence, Snp snp, SequenceData sequenceData,
                          BeaconParameters parameters, ReactionConditions conditions, SearchOptions options,
                          PrimerPair primerPair, OligoScorer scorer) {
        super(sequence, snp, sequenceData, parameters, conditions, options, scorer);
        this.conditions=conditions;
        bestProbeSearch = false;
        this.parameters2 = parameters;
        // A Tm deviation equal to the tolerance scales to just under 1, so its square stays below
        // 1.
        scaleFactor = .999f / parameters2.getTmTolerance();
        this.primerPair = primerPair;
        avoidCHomology = false;
        maxResults = 8;
        title = BeaconBundle.getValue("BEACON");
    }

    /**
     * Accepts the SNP only if it leaves room for a stem, 6 spacer bases and half the probe on each
     * side between the primers. Otherwise it records an error naming the first failing case.
     * Example: sense primer at 10 with length 20, stem of 5, probeLength 24 gives displacement 23
     * and lowerLimit 53; a SNP at 40 yields INSUFF_SENSE_DIFF, and one at 25 yields
     * SNP_IN_SENSE_PRIMER.
     */
    private boolean isSnpPositionValid() {
        int displacement = 0,
                redesignRange = 0;
        int snpLoc = snp.getSNPLocation();
        int fpFrom = primerPair.getSensePrimer().getPosition(),
                rpFrom = primerPair.getAntisensePrimer().getPosition();
        int fpLength = primerPair.getSensePrimer().getLength(),
                rpLength = primerPair.getAntisensePrimer().getLength();
        // Half the probe is used because the SNP is expected to sit near the probe's middle.
        displacement = parameters2.getStemSeq5().length() + 6 + probeLength / 2;
        int lowerLimit = fpFrom + fpLength + displacement,
                upperLimit = rpFrom - rpLength - displacement;
        if (snpLoc >= lowerLimit && snpLoc <= upperLimit) return true;
        else {
            if (snpLoc < lowerLimit) {
                if (snpLoc >= fpFrom + fpLength) {
                    setErrorMessage(BeaconBundle.getValue("INSUFF_SENSE_DIFF"));
                } else if (snpLoc >= fpFrom)
                    setErrorMessage(BeaconBundle.getValue("SNP_IN_SENSE_PRIMER"));
                else
                    setErrorMessage(BeaconBundle.getValue("SNP_OUT_OF_AMPLICON"));
            } else if (snpLoc > upperLimit) {

                // The antisense position is treated as the primer's rightmost base, so rpFrom -
                // rpLength is the first base to its left.
                if (snpLoc <= rpFrom - rpLength) {
                    setErrorMessage(BeaconBundle.getValue("INSUFF_ANTI_DIFF"));
                } else if (snpLoc <= rpFrom)
                    setErrorMessage(BeaconBundle.getValue("SNP_IN_ANTI_PRIMER"));
                else
                    setErrorMessage(BeaconBundle.getValue("SNP_OUT_OF_AMPLICON"));
            }
            return false;
        }
    }

    /**
     * Runs the full design. First it sets snpMode and the inherited redesign range, then it gets
     * probes, builds and checks beacons, annotates their dG values and, for type 14, filters by
     * ΔG. Each stage runs only while status is still 0. Returns that status.
     */
    @Override
    public int countCandidates() {
        int redesignFrom,
                redesignTo;
        int progVal = 0;

        progVal = sequenceData.getLength() / 5;
        // Integer.MAX_VALUE marks "no SNP"; any other location switches to the paired SNP design.
        if (snp.getSNPLocation() != Integer.MAX_VALUE) {
            snpMode = 4;
            int snpLoc = snp.getSNPLocation();
            int limit;
            limit = searchWindow - 1;

            // The window spans searchWindow - 1 bases on each side of the SNP, clipped to 1 and
            // the sequence length. For example, a SNP at 30 with searchWindow 40 gives 1..69.
            redesignFrom = Math.max(1, snpLoc - limit);
            redesignTo = Math.min(sequence.length(), snpLoc + searchWindow - 1);
            // Converts the 1-based range start into a 0-based offset into the sequence.
            sequenceOffset = redesignFrom - 1;
            // The range is set only when the SNP check passes; otherwise only the error message
            // from isSnpPositionValid is recorded.
            if (isSnpPositionValid()) super.redesignRange(redesignFrom, redesignTo);
        } else {
            snpMode = 2;
            // The range starts after the sense primer plus stem and 6 spacer bases, and ends the
            // same distance before the antisense primer. For example, primers at 10 (length 20)
            // and 200 (length 20) with a 5-base stem give 41..169.
            redesignFrom = primerPair.getSensePrimer().getPosition() +
                    primerPair.getSensePrimer().getLength() +
                    parameters2.getStemSeq5().length() + 6;
            redesignTo = primerPair.getAntisensePrimer().getPosition() -
                    (primerPair.getAntisensePrimer().getLength() +
                            parameters2.getStemSeq5().length() + 6);
            // The range must hold at least one whole probe.
            if (redesignTo - redesignFrom >= probeLength) {
                super.redesignRange(redesignFrom, redesignTo);
            } else {
                setErrorMessage(BeaconBundle.getValue("SMALL_BEACON_AMPLICON"));
            }
        }
        // The progress value is one fifth of the sequence length, reported here and again after
        // filtering.
        progress.updateCurrentValue(progVal);
        if (status == 0) {
            Probe[] probes = getProbes();
            if (status == 0) {
                List pairedBeacons;
                switch (snpMode) {
                    case 2:
                        beacons = runBeaconCheck(buildStemBeacons(probes));
                        break;
                    case 4:
                        pairedBeacons = runPairCheck(buildStemPairs(probes));
                        if (status == 0) {
                            // Flattens each kept pair into two consecutive entries, so index 2k
                            // and 2k+1 belong to the same pair.
                            for (int i = 0; i < pairedBeacons.size(); i++) {
                                BeaconOligoPair pair = (BeaconOligoPair) pairedBeacons.get(i);
                                beacons.add(pair.getFirst());
                                beacons.add(pair.getSecond());
                            }
                            mode = 2;
                        }
                        break;
                }
            }
        }
        // runBeaconCheck returns null only after setting status to 1, so this guard also keeps
        // null away from annotateScores.
        if (status == 0) annotateScores(beacons);
        // The ΔG filter needs the weights set by annotateScores just above.
        if (status == 0 && type == 14 && parameters2.isBeaconDgChkBxSelected())
            beacons = filterByDeltaG(beacons);
        progress.updateCurrentValue(progVal);
        // The result code is set only while progress is still running and a list exists.
        if (progress.isRunning() && beacons != null) {
            progress.setResultCode(1);
            progress.setStatusCode(status);
        }
        return status;
    }

    /**
     * Chooses the probe source by mode: mutant probes for a SNP, single-strand probes for type 14,
     * and probes from both strands otherwise. Returns them as an array.
     */
    public Probe[] getProbes() {
        Probe[] beacons;
        List probes = new ArrayList();
        if (snpMode == 4)
            probes = buildMutantProbes();
        else {
            if(type==14)
                probes=collectDgProbes();
            else
                probes = collectProbePairs();
        }
        beacons = new Probe[probes.size()];
        for (int i = 0; i < probes.size(); i++)
            beacons[i] = (Probe) probes.get(i);
        return beacons;
    }

    /**
     * Walks the two sorted strand lists rank by rank and builds a Probe for each strand at each
     * rank. Energies and Tm are rounded to one decimal. Errors during the walk become the error
     * message, and an empty result reports a hairpin-bond message.
     */
    private List collectProbePairs() {
        List[] finalStrands = new List[2];
        finalStrands[0] = new ArrayList(sortedStrands[0]);
        finalStrands[1] = new ArrayList(sortedStrands[1]);
        // n is the longer list's size; get(i) on the shorter list throws, and the catch below
        // turns that into an error message.
        int n = Math.max(finalStrands[0].size(), finalStrands[1].size());

        List probes = new ArrayList();
        if (n < 1) {
            setErrorMessage(BeaconBundle.getValue("PROBES_NOT_FOUND"));
            return probes;
        }
        int start, end;
        String probeBases;
        try {
            // The cap of 8 is checked once per rank, after both strands of the previous rank were
            // added.
            for (int i = 0; i < n && probes.size() < 8; i++) {
                for (int strand2 = 0; strand2 <= 1; strand2++) {
                    start = ((ScoredPosition) finalStrands[strand2].get(i)).startIndex;
                    end = ((ScoredPosition) finalStrands[strand2].get(i)).endIndex;
                    // end is an extra length beyond probeLength; for example, start 100,
                    // probeLength 24 and end 2 give length 26 and stop 126.
                    int stop = start + probeLength + end;
                    int length = probeLength + end;

                    probeBases = "";
                    int probePos = 0;
                    if (strand2 == 0) {
                        probeBases = sequenceText.substring(start, stop);
                        probePos = start + leftMargin;
                    } else {
                        probeBases = sequenceText.substring(start, stop);
                        probeBases = GeneralUtility.reverseComplement(probeBases);
                        // Antisense probes are reported at their rightmost sequence base, so the
                        // example above gives 125 + leftMargin.
                        probePos = stop + leftMargin - 1;
                    }
                    // break leaves only the strand loop, so an excluded sense candidate also skips
                    // the antisense one at that rank.
                    if (isExcluded(start, end))
                        break;

                    // format then parse rounds each value to one decimal place as a float.
                    Probe pr = new Probe(probePos, length, probeBases, oneDecimalFormat.parse(oneDecimalFormat.format(crossEnergy[start][end])).floatValue(),
                            oneDecimalFormat.parse(oneDecimalFormat.format(crossEnergyAlt[start][end])).floatValue(),
                            bestRunScores[start][end], ((ScoredPosition) finalStrands[strand2].get(i)).score,
                            oneDecimalFormat.parse(oneDecimalFormat.format(tmMatrix[start][end])).floatValue());
                    pr.setStrand(strand2);
                    probes.add(pr);
                }
            }
        } catch (Throwable ex) {
            setErrorMessage(ex.getMessage());
            ex.printStackTrace();
        }
        if (probes.size() == 0) setErrorMessage(BeaconBundle.getValue("CORNER_HAIRPIN_BOND_MSG"));
        return probes;
    }

    /**
     * For each of the three stems, wraps every probe as stem + probe + reverse complement of the
     * stem. It keeps those whose strongest cross-dimer dG with the configured primer pairs is
     * within the limit, then takes the best three per stem in the beacons' natural order. The
     * result holds at most 9 beacons.
     */
    private List buildStemBeacons(Probe[] probes) {
        String[] stems = {parameters2.getStemSeq5(), parameters2.getStemSeq6(), parameters2.getStemSeq7()};
        int nStems = stems.length;
        List beacons = new ArrayList();

        int fpFrom = 0, rpTo = 0;
        BeaconProbe oligo = null;
        PrimerStats primer;
        int cspLimit = 0, aspLimit = 0;
        int stemFootprint = 0,
                offset5 = 6;
        primer = primerPair.getSensePrimer();
        // cspLimit is the last base of the sense primer and aspLimit the first base of the
        // antisense primer.
        cspLimit = primer.getPosition() + primer.getLength() - 1;
        primer = primerPair.getAntisensePrimer();
        aspLimit = primer.getPosition() - primer.getLength() + 1;
        for (int i = 0; i < nStems && progress.isRunning(); i++) {
            List tmpList = new ArrayList();
            for (int j = 0; j < probes.length; j++) {
                stemFootprint = offset5 + stems[i].length();
                // Converts each probe to its left and right sequence bases; strand 1 positions
                // count from the right end.
                switch (probes[j].getStrand()) {
                    case 0:
                        fpFrom = probes[j].getPosition();
                        rpTo = fpFrom + probes[j].getLength() - 1;
                        break;
                    case 1:
                        fpFrom = probes[j].getPosition() - probes[j].getLength() + 1;
                        rpTo = probes[j].getPosition();
                        break;
                    default:
                }
                // Each gap to a primer must fit 6 spacer bases plus the stem. For example,
                // cspLimit 29 with a 5-base stem needs fpFrom of at least 41.
                if ((fpFrom - 1) - cspLimit < stemFootprint ||
                        (aspLimit - 1) - rpTo < stemFootprint) continue;
                String probeBases = probes[j].getBases();
                oligo = new BeaconProbe(sequenceData.getNextIndex(), probes[j]);

                String beaconBases = stems[i] + probeBases +
                        GeneralUtility.reverseComplement(stems[i]);
                oligo.setBeaconSeq(beaconBases);
                oligo.setStem(stems[i]);

                float dg = 0;
                // minCrossDimerDg never returns more than 0, so the absolute value compares its
                // strength to the limit.
                dg = minCrossDimerDg(parameters2.getPrimerPairs(),
                        beaconBases);
                oligo.setCrossDimerDg(dg);
                if (Math.abs(dg) <= parameters2.getCrossDimerDGlimit())
                    tmpList.add(oligo);
            }
            // Sorting happens only after the cut-off so each stem contributes its own top three.
            int listSize = Math.min(tmpList.size(), 3);
            if (listSize > 0) {
                Collections.sort(tmpList);
                beacons.addAll(tmpList.subList(0, listSize));
            }
        }
        return beacons;
    }

    /**
     * Sends all beacon sequences in one submission, each followed by ';'. It copies structure, Tm
     * and the structure entry back by index, then ranks them with selectBeacons. An offline host
     * or an invalid file sets status 1, stops progress, shows a dialog and returns null. Other
     * failures leave an empty list.
     */
    protected List runBeaconCheck(List beacons) {
        List structureBeacons = new ArrayList();
        if (beacons.size() > 0) {
            try {
                BeaconProbe p;
                StringBuffer beaconBases = new StringBuffer();
                for (int i = 0; i < beacons.size(); i++) {
                    p = (BeaconProbe) beacons.get(i);
                    beaconBases.append(p.getBeaconSeq() + ";");
                }
                BeaconResultReader resultReader = new BeaconResultReader(progress, sequenceData,
                        type,this.conditions);
                resultReader.submit(beaconBases.toString(),
                        parameters2.getEMailAdd(), parameters2.getRegNo());

                // The reader's arrays are indexed in submission order, so position i belongs to
                // beacons.get(i).
                for (int i = 0; i < beacons.size(); i++) {
                    p = (BeaconProbe) beacons.get(i);
                    p.setStructure(resultReader.getStructures()[i]);
                    p.setBeaconTm(resultReader.getMeltingTemps()[i]);
                    // selectBeacons later replaces this value with a computed rating for every
                    // beacon it keeps.
                    p.setSelRating(resultReader.getAllStructures()[i]);
                }
                return selectBeacons(beacons, primerPair.getDimerDg());
            } catch (UnknownHostException e) {
                status = 1;
                progress.setIntrupted();
                progress.setDone();
                progress.finish();
                MessageDialog.showDlg(BeaconBundle.getValue("USER_OFFLINE"));
                return null;
            }
            catch (InvalidFileException e) {
                status = 1;
                progress.setIntrupted();
                progress.setDone();
                progress.finish();
                MessageDialog.showDlg(GeneralBundle.getValue("INVALID_FILE_EXCEPTION"));
                return null;
            }
            catch (IOException ioe) {
                // After an I/O error only the message is set; status is unchanged and the empty
                // list below is returned.
                setErrorMessage(BeaconBundle.getValue("IO_EXCEPTION"));
            }
            catch (Exception e) {
                e.printStackTrace();
            }
        } else {
            // An empty input here means every candidate failed the cross-dimer limit in
            // buildStemBeacons.
            setErrorMessage(BeaconBundle.getValue("BEACON_ERROR_CROSSDIMER") +
                    System.getProperty("space") +
                    BeaconBundle.getValue("BEACON_DG_LIM") + System.getProperty("space") +
                    BeaconBundle.getValue("KCAL_LBL") + ").");
        }
        return structureBeacons;
    }

    /**
     * Drops beacons whose Tm is outside the window, or whose structure data is invalid, and counts
     * each drop. It rates and scores the rest and returns the first alternateOligoCount + 1 by
     * BeaconTmComparator as a subList view. If none remain, it reports the rejection counts.
     */
    protected List selectBeacons(List tmList, float primerDimerDg) throws ParseException {
        float scoreFactor = 7.0f;
        float dgFactor = .999f / parameters2.getCrossDimerDGlimit();
        // This local variable shadows the inherited scaleFactor and uses the beacon Tm tolerance
        // instead.
        float scaleFactor = .999f / parameters2.getBeaconTmTolerance();
        // The window is centred on primerDimerDg + idealBeaconTm. For example, -2 and 60 with
        // tolerance 5 give 53..63 inclusive.
        float expBeaconTmLR = primerDimerDg + parameters2.getIdealBeaconTm() - parameters2.getBeaconTmTolerance();
        float expBeaconTmUR = primerDimerDg + parameters2.getIdealBeaconTm() + parameters2.getBeaconTmTolerance();
        float beaconTmDiff, idealTm = primerDimerDg + parameters2.getIdealBeaconTm();
        BeaconProbe p;
        float score;
        Iterator i = tmList.iterator();
        while (i.hasNext()) {
            p = (BeaconProbe) i.next();
            float beaconTm = p.getBeaconTm();
            if (!(beaconTm >= expBeaconTmLR && beaconTm <= expBeaconTmUR)) {
                tmRejectCount++;
                i.remove();
            } else if (BeaconResultReader.isValidBeaconData(p)) {
                float crossDimerDg = p.getCrossDimerDg();
                // Both terms are normalised by their limits and squared. For example, a
                // cross-dimer of -5 with limit 10 gives about 0.2495, and Tm 60 against ideal 58
                // with tolerance 5 gives about 0.1597; the demerit is added to the sum.
                crossDimerDg *= dgFactor;
                crossDimerDg *= crossDimerDg;
                beaconTmDiff = scaleFactor * (beaconTm - idealTm);
                beaconTmDiff *= beaconTmDiff;
                p.setSelRating(crossDimerDg + beaconTmDiff + p.getDemerit());
                p.setBeaconRating(crossDimerDg + p.getDemerit() + beaconTmDiff);
                // The score falls with the square root of the demerit over 7: a demerit of 1.75
                // gives 50.0, and any demerit above 7 gives a negative score.
                score = (float) (100 * (1 - Math.sqrt(p.getDemerit() / scoreFactor)));
                score = oneDecimalFormat.parse(oneDecimalFormat.format(score)).floatValue();
                p.setBeaconScore(score);
                p.setRatingLabel(GeneralUtility.identityLabel(score));
            } else {
                structureRejectCount++;
                i.remove();
            }
        }
        int n = tmList.size();
        if (n > 0) {
            Collections.sort(tmList, new BeaconTmComparator());
            tmList = tmList.subList(0,
                    Math.min(parameters2.getAlternateOligoCount() + 1, n));
        } else {
            reportNoBeacon();
        }
        return tmList;
    }

    /**
     * Removes beacons whose absolute weight (the first dG set by annotateScores) is not strictly
     * inside the configured range. It counts each removal, sorts the rest by BeaconTmComparator or
     * reports that none remain, and returns the same list. For example, a range of 2 to 6 keeps -4
     * but drops -6.
     */
    protected List filterByDeltaG(List tmList) {
        Iterator i = tmList.iterator();
        BeaconProbe p;
        float underRun = parameters2.getBeaconDgLR();
        float overRun = parameters2.getBeaconDgUR();
        while (i.hasNext()) {
            p = (BeaconProbe) i.next();
            float beaconDg = Math.abs(p.getWeight());
            if (!(beaconDg > underRun && beaconDg < overRun)) {
                dgRejectCount++;
                i.remove();
            }
        }
        if (tmList.size() > 0) {
            Collections.sort(tmList, new BeaconTmComparator());
        } else {
            reportNoBeacon();
        }
        return tmList;
    }

    //annotate all structures with Dg
    protected void annotateScores(List list) {
        // Sets the second dG before the first, both parsed from the probe's sequence text.
        Iterator i = list.iterator();
        BeaconProbe p;
        while (i.hasNext()) {
            p = (BeaconProbe) i.next();
            p.setSecondDg(getSecondDg(p.getSequence()));
            p.setWeight(getFirstDg(p.getSequence()));
        }
    }

    /**
     * Returns the value on the first line containing "dG =", or 0 if there is no such line.
     */
    private float getFirstDg(String status) {
        List secStructs = splitLines(status);
        Iterator i = secStructs.iterator();
        int n = 0;
        while (i.hasNext()) {
            String sStr = (String) i.next();
            if (sStr.indexOf("dG =") > -1) {
                if (++n == 1) {
                    return parseDg(sStr);
                }
            }
        }
        return 0;
    }

    /**
     * Returns the value on the second line containing "dG =", or 0 if there are fewer than two.
     */
    private float getSecondDg(String status) {
        List secStructs = splitLines(status);
        Iterator i = secStructs.iterator();
        int n = 0;
        while (i.hasNext()) {
            String sStr = (String) i.next();
            if (sStr.indexOf("dG =") > -1) {
                // The post-increment skips the first match only.
                if (n++ == 0) {
                    continue;
                }
                return parseDg(sStr);
            }
        }
        return 0;
    }

    /**
     * Splits on the platform line separator, searching from offset + 1. Every piece after the
     * first keeps its leading separator, and text after the last separator is dropped. With "\n",
     * "a\nb\nc" gives "a" and "\nb"; text with no separator gives an empty list.
     */
    private List splitLines(String status) {
        List lineList = new ArrayList();
        StringBuffer statSer = new StringBuffer(status);
        int slen = status.length();
        int k = 0;
        int j = 0;
        int offset = 0;
        for (int i = 0; i < slen; i = j) {
            // Starting one past offset stops the search from finding the separator that ended the
            // previous piece.
            j = status.indexOf(System.getProperty("line.separator"), offset + 1);
            if (j < slen && j != -1) {
                lineList.add(status.substring(offset, j));
                offset = j;
            } else {
                break;
            }
        }
        return lineList;
    }

    private float parseDg(String orgStr) {
        // The line must contain "&nbsp" after "dG =". The four characters of "dG =" are then
        // dropped, leaving the number.
        String tmp = orgStr.substring(orgStr.indexOf("dG ="), orgStr.indexOf("&nbsp"));
        tmp = tmp.substring(4);
        float dg = 0;
        try {
            // Float.parseFloat ignores surrounding whitespace, so "dG = -3.2&nbsp" yields -3.2;
            // any parse failure leaves 0.
            dg = Float.parseFloat(tmp);
        } catch (NumberFormatException nfe) {
        } catch (Exception e) {
        }
        return dg;
    }

    /**
     * Stores the sum of the three reject counters in totalProblems and lists each non-zero one.
     * For example, 2 Tm and 1 structure rejects give " No Beacon found: 3 rejected (  Beacon Tm: 2
     * Structure: 1 )".
     */
    protected void reportNoBeacon() {
        StringBuffer buf = new StringBuffer(" No Beacon found: ");
        totalProblems = tmRejectCount + structureRejectCount +
                dgRejectCount;
        if (totalProblems > 0) {
            buf.append(totalProblems);
            buf.append(" rejected (");
            if (tmRejectCount > 0)
                buf.append("  Beacon Tm: " + tmRejectCount);
            if (structureRejectCount > 0)
                buf.append("  Structure: " + structureRejectCount);
            if (dgRejectCount > 0)
                buf.append("  Beacon \u0394G: " + dgRejectCount);
            buf.append(" )");
        }
        setErrorMessage(buf.toString());
    }

    /**
     * Only the inherited arrays need preparing before the search.
     */
    @Override
    protected void prepare() {
        super.initArrays();
    }

    /**
     * Aligns the beacon against the sense and antisense primer of every pair and returns the most
     * negative energy found. It starts from 0, so positive energies never win and an empty array
     * yields 0.
     */
    private float minCrossDimerDg(PrimerPair[] primerPairs, String beaconBases) {
        String[] sequences = new String[2];
        float dg1 = 0, dg2 = 0, dg3 = 0;
        for (int i = 0; i < primerPairs.length; i++) {
            sequences[0] = beaconBases;
            sequences[1] = primerPairs[i].getSensePrimer().getBases();
            dg1 = alignmentEnergy(0, 1, sequences, 0, sequences[0].length(),
                    0, sequences[1].length(), true);
            if (dg1 <= dg2) dg2 = dg1;
            sequences[1] = primerPairs[i].getAntisensePrimer().getBases();
            dg3 = alignmentEnergy(0, 1, sequences, 0, sequences[0].length(),
                    0, sequences[1].length(), true);
            if (dg3 <= dg2) dg2 = dg3;
        }
        return dg2;
    }

    /**
     * Writes each probe's string form to standard output, one line per index.
     */
    private void printProbes(Probe[] probes) {
        for (int i = 0; i < probes.length; i++) {
            System.out.println("Probe " + i + ": " + probes[i]);
        }
    }

    /**
     * The candidate is excluded when the stackingAllowed entry for its first and last base is
     * true; j - 1 is the last base of a span of probeLength + n bases from i.
     */
    @Override
    protected boolean isExcluded(int i, int n) {
        int j = i + n + probeLength;
        return stackingAllowed[baseIndex[i]][baseIndex[j - 1]];
    }

    /**
     * SNP counterpart of buildStemBeacons. It reads probes two at a time as adjacent pairs and
     * checks that each pair lies between the primer footprints. Both members are wrapped with the
     * same stem, and a pair is kept only if both cross-dimer dGs are within the limit. Up to three
     * pairs per stem are taken in their natural order. Overlap and multiplex rejects are counted
     * once per pair for each stem.
     */
    private List buildStemPairs(Probe[] probes) {
        String[] stems = {parameters2.getStemSeq5(), parameters2.getStemSeq6(), parameters2.getStemSeq7()};
        int nStems = stems.length;
        float crossDimerLimit = parameters2.getCrossDimerDGlimit();

        List beacons = new ArrayList();

        int cspLimit, aspLimit;
        int stemLen = 2;
        BeaconProbe[] oligo = null;
        // The footprint is taken from stemSeq7 for all three stems.
        int stemFootprint = parameters2.getStemSeq7().length() + 6;
        PrimerStats fp = primerPair.getSensePrimer();
        PrimerStats rp = primerPair.getAntisensePrimer();
        // cspLimit and aspLimit here already include the footprint, unlike in buildStemBeacons.
        cspLimit = fp.getPosition() + fp.getLength() + stemFootprint;
        aspLimit = rp.getPosition() - rp.getLength() - stemFootprint;
        for (int i = 0; i < nStems && progress.isRunning(); i++) {
            List tmpList = new ArrayList();
            int j = 0;
            while (j < probes.length) {
                boolean inRange = false;
                oligo = new BeaconProbe[stemLen];
                switch (probes[j].getStrand()) {
                    // Strands 2 and 3 must start at or after cspLimit and end by aspLimit; any
                    // strand code other than 2 to 5 leaves inRange false.
                    case 2:
                    case 3:
                        inRange = probes[j].getPosition() >= cspLimit &&
                                probes[j].getPosition() + probes[j].getLength() <= aspLimit;
                        break;
                    case 4:
                    case 5:
                        inRange = probes[j].getPosition() <= aspLimit &&
                                probes[j].getPosition() + probes[j].getLength() >= cspLimit;
                        break;
                }
                if (!inRange) {
                    overlapCount++;
                    // Skipping 2 drops both members of the pair together.
                    j += 2;
                    continue;
                }
                // This loop advances j past both members, so the next pass starts at the following
                // pair.
                for (int k = 0; k < stemLen; k++, j++) {
                    String probeBases = probes[j].getBases();

                    oligo[k] = new BeaconProbe(sequenceData.getNextIndex(), probes[j]);

                    String beaconBases = stems[i] + probeBases +
                            GeneralUtility.reverseComplement(stems[i]);
                    oligo[k].setBeaconSeq(beaconBases);
                    oligo[k].setStem(stems[i]);

                    float dg = 0;
                    dg = minCrossDimerDg(parameters2.getPrimerPairs(),
                            beaconBases);
                    oligo[k].setCrossDimerDg(dg);
                }
                if (Math.abs(oligo[0].getCrossDimerDg()) <= crossDimerLimit &&
                        Math.abs(oligo[1].getCrossDimerDg()) <= crossDimerLimit) {
                    tmpList.add(new BeaconOligoPair(oligo[0], oligo[1]));
                    // continue skips the multiplex count, which is raised only when either member
                    // fails the limit.
                    continue;
                }
                multiplexCount++;
            }
            int listSize = Math.min(tmpList.size(), 3);
            if (listSize > 0) {
                Collections.sort(tmpList);
                beacons.addAll(tmpList.subList(0, listSize));
            }
        }
        return beacons;
    }

    /**
     * Submits both sequences of every pair in one request and reads the results back with a
     * running index. An offline host sets status 1 and returns null; other failures set the I/O
     * message and return an empty list. An empty input reports the overlap and multiplex counts
     * instead.
     */
    protected List runPairCheck(List beacons) {
        List structureBeacons = new ArrayList();
        if (beacons.size() > 0) {
            try {
                BeaconProbe p;
                StringBuffer beaconBases = new StringBuffer();
                int pCount = beacons.size();
                for (int i = 0; i < pCount; i++) {
                    BeaconOligoPair pair = (BeaconOligoPair) beacons.get(i);
                    beaconBases.append(pair.getFirst().getBeaconSeq() + ";");
                    beaconBases.append(pair.getSecond().getBeaconSeq() + ";");
                }

                BeaconResultReader resultReader = new BeaconResultReader(progress, sequenceData,
                        type,this.conditions);
                resultReader.submit(beaconBases.toString(),
                        parameters2.getEMailAdd(),
                        parameters2.getRegNo());

                // cnt runs over both members, so results 2k and 2k+1 go to the first and second
                // beacon of pair k.
                int cnt = 0;
                for (int i = 0; i < pCount; i++) {
                    BeaconOligoPair pair = (BeaconOligoPair) beacons.get(i);
                    for (int j = 0; j < 2; j++) {
                        if (j == 0) {
                            p = pair.getFirst();
                        } else {
                            p = pair.getSecond();
                        }
                        p.setStructure(resultReader.getStructures()[cnt]);
                        p.setBeaconTm(resultReader.getMeltingTemps()[cnt]);
                        p.setSelRating(resultReader.getAllStructures()[cnt++]);
                    }
                }
                return scorePairs(beacons, primerPair.getDimerDg());
            } catch (UnknownHostException e) {
                status = 1;
                progress.setIntrupted();
                progress.setDone();
                progress.finish();
                MessageDialog.showDlg(BeaconBundle.getValue("USER_OFFLINE"));
                return null;
            } catch (IOException ioe) {
                setErrorMessage(BeaconBundle.getValue("IO_EXCEPTION"));
            } catch (Exception e) {
                setErrorMessage(BeaconBundle.getValue("IO_EXCEPTION"));
            }
        } else {
            StringBuffer buf = new StringBuffer(" No Beacon found: ");
            totalProblems = multiplexCount + overlapCount;
            if (totalProblems > 0) {
                buf.append(totalProblems);
                buf.append(" rejected (");
                if (overlapCount > 0)
                    buf.append("  Overlap with primer: " + overlapCount);
                if (multiplexCount > 0)
                    buf.append("  Multiplexing: " + multiplexCount);
                buf.append(" )");
            }
            setErrorMessage(buf.toString());
        }
        return structureBeacons;
    }

    /**
     * Pair version of selectBeacons: a pair is dropped, counted once, if either member is outside
     * the Tm window or has invalid structure data. Each kept member is rated and scored as in
     * selectBeacons. The first alternateOligoCount + 1 pairs by BeaconPairComparator are returned
     * as a subList view.
     */
    protected List scorePairs(List pairList, float primerDimerDg) throws ParseException {
        // The score scale is MAX_SCORE + 3 here, where selectBeacons uses 7.
        float scoreFactor = ((float) MAX_SCORE + 3);
        float dgFactor = .999f / parameters2.getCrossDimerDGlimit();
        float scaleFactor = .999f / parameters2.getBeaconTmTolerance();
        float expBeaconTmLR = primerDimerDg + parameters2.getIdealBeaconTm() - parameters2.getBeaconTmTolerance();
        float expBeaconTmUR = primerDimerDg + parameters2.getIdealBeaconTm() + parameters2.getBeaconTmTolerance();
        float beaconTmDiff, idealTm = primerDimerDg + parameters2.getIdealBeaconTm();
        BeaconProbe p1, p2, p[];
        Iterator i = pairList.iterator();
        while (i.hasNext()) {
            BeaconOligoPair pair = (BeaconOligoPair) i.next();
            p = new BeaconProbe[2];
            p[0] = p1 = pair.getFirst();
            p[1] = p2 = pair.getSecond();
            float tm0 = p1.getBeaconTm();
            float tm1 = p2.getBeaconTm();
            if (!(tm0 >= expBeaconTmLR && tm0 <= expBeaconTmUR &&
                    tm1 >= expBeaconTmLR && tm1 <= expBeaconTmUR)) {
                tmRejectCount++;
                i.remove();
            } else if (BeaconResultReader.isValidBeaconData(p1) &&
                    BeaconResultReader.isValidBeaconData(p2)) {
                for (int j = 0; j < 2; j++) {
                    float dg = p[j].getCrossDimerDg();
                    dg *= dgFactor;
                    dg *= dg;
                    beaconTmDiff = scaleFactor * (p[j].getBeaconTm() - idealTm);
                    beaconTmDiff *= beaconTmDiff;
                    p[j].setSelRating(dg + beaconTmDiff + p[j].getDemerit());
                    p[j].setBeaconRating(dg + p[j].getDemerit() + beaconTmDiff);
                    float sc = (float) (100 * (1 - Math.sqrt(p[j].getDemerit() / scoreFactor)));
                    sc = oneDecimalFormat.parse(oneDecimalFormat.format(sc)).floatValue();
                    p[j].setBeaconScore(sc);
                    p[j].setRatingLabel(GeneralUtility.identityLabel(sc));
                }
            } else {
                structureRejectCount++;
                i.remove();
            }
        }
        int n = pairList.size();
        if (n > 0) {
            Collections.sort(pairList, new BeaconPairComparator());
            pairList = pairList.subList(0,
                    Math.min(parameters2.getAlternateOligoCount() + 1, n));
        } else {
            reportNoBeacon();
        }
        return pairList;
    }

    /**
     * The result is ratio squared, with ratio set by initScaling.
     */
    float beaconScore(BeaconProbe probe) {
        int probePos = probe.getPosition();
        int probeLen = probe.getLength();
        int probeCenter = probePos + probeLen / 2;
        float score = 1 * ratio;
        return score * score;
    }

    /**
     * Sets midpoint and ratio from the primer pair. For example, a sense primer at 10 with length
     * 20 and an antisense primer at 200 give a distance of 171 and a midpoint of 105. With
     * probeLength 24, the divisor is 86 - 6 - 18 = 62, so ratio is about 0.0161.
     */
    private void initScaling() {
        int sidePrimerDistance = 0;
        int fpFrom = primerPair.getSensePrimer().getPosition();
        int rpFrom = primerPair.getAntisensePrimer().getPosition();
        int fpLength = primerPair.getSensePrimer().getLength();
        int csp = fpFrom + fpLength - 1;
        int asp = rpFrom;
        sidePrimerDistance = asp - csp;
        /**
         * get midpoint between primers
         */
        midpoint = primerPair.getSensePrimer().getPosition() + (asp - primerPair.getSensePrimer().getPosition() + 1) / 2;
        // All terms use integer division; a divisor of 0 makes ratio infinite.
        ratio = 0.999f / ((sidePrimerDistance / 2 + 1) - 6 - ((probeLength / 2 + 1) + 5));
    }

    /**
     * Returns 0 when sense beacons are requested in the parameters, else 1.
     */
    @Override
    public int getStrand() {
        return parameters2.isOutputSenseBeacon() ? 0 : 1;
    }

    @Override
    public int getSearchLocation() {
        return 2;
    }

    /**
     * Holds single beacons without a SNP, or flattened pairs with one; it can be null after a
     * failed submission.
     */
    public List getBeacons() {
        return beacons;
    }

    /**
     * A value of 2 tells callers that getBeacons holds flattened pairs.
     */
    public int getMode() {
        return mode;
    }

    /**
     * Takes effect only if called before countCandidates.
     */
    public void setType(int type){
        this.type=type;
    }
    public int getType() {
        return type;
    }

    /**
     * Sense-strand version of collectProbePairs, used for type 14. It walks the first sorted list
     * in rank order until 8 probes are built, stopping at the first excluded candidate.
     */
    private List collectDgProbes() { //single strand
        List finalstrands = new ArrayList(sortedStrands[0]);
        int maxLen = finalstrands.size();
        List probes = new ArrayList();
        if (maxLen < 1) {
            setErrorMessage(BeaconBundle.getValue("PROBES_NOT_FOUND"));
            return probes;
        }
        int start, end;
        String probeBases;
        try {
            for (int i = 0; i < maxLen && probes.size() < 8;
                 i++) {
                int strand = 0;
                start = ((ScoredPosition) finalstrands.get(i)).startIndex;
                end = ((ScoredPosition) finalstrands.get(i)).endIndex;
                int stop = start + probeLength + end;
                int length = probeLength + end;
                probeBases = "";
                int probePos = 0;

                probeBases = sequenceText.substring(start, stop);
                probePos = start + leftMargin;

                // Stopping rather than skipping means candidates ranked after an excluded one are
                // never built.
                if (isExcluded(start, end))
                    break;
                Probe pr = new Probe(probePos, length, probeBases,
                        oneDecimalFormat.parse(oneDecimalFormat.format(crossEnergy[start][end])).floatValue(),
                        oneDecimalFormat.parse(oneDecimalFormat.format(crossEnergyAlt[start][end])).floatValue(),
                        bestRunScores[start][end],
                        ((ScoredPosition) finalstrands.get(i)).score,
                        oneDecimalFormat.parse(oneDecimalFormat.format(
                                tmMatrix[start][end])).floatValue());
                pr.setStrand(strand);
                probes.add(pr);
            }
        } catch (Throwable ex) {
            setErrorMessage(ex.getMessage());
            ex.printStackTrace();
        }
        if (probes.size() == 0) setErrorMessage(BeaconBundle.getValue("CORNER_HAIRPIN_BOND_MSG"));
        return probes;
    }
}
