/*
 * Designs methylation TaqMan probes inside a chosen 1-based amplicon of the sequence.
 * designInRange checks the lengths, cuts the amplicon from both strands, confirms the target or
 * its reverse complement lies in it, then passes the range to a MethylationProbeDesigner. Each
 * probe it returns is wrapped as a MethylTaqManProbe, given a penalty, rated from 0 to 100 and
 * appended to the inherited probe list. The shared state field carries the outcome, and
 * checkTargetPresent sets it to 1 when the target is absent.
 */
package com.braderen.common.methyltaqman.design;

import com.braderen.common.general.data.SearchOptions;
import com.braderen.common.general.data.SequenceData;
import com.braderen.common.general.utility.GeneralUtility;
import com.braderen.common.methyltaqman.MethylTaqManBundle;
import com.braderen.common.methyltaqman.data.MethylTaqManParameters;
import com.braderen.common.methyltaqman.data.MethylTaqManProbe;
import com.braderen.common.oligo.constraint.DefaultEnergyModel;
import com.braderen.common.oligo.data.ReactionConditions;
import com.braderen.common.probe.data.Probe;
import com.braderen.common.probe.design.MethylationProbeDesigner;
import com.braderen.common.snp.data.Snp;

import java.text.ParseException;
import java.util.Iterator;
import java.util.List;

/**
 * MethylTaqMan designer for a selected amplicon.
 */
public class MethylTaqManDesigner extends MethylTaqManSearchBase {
    private MethylTaqManParameters parameters;

    private String target;
    /**
     * Only picks which not-found message checkTargetPresent shows.
     */
    private boolean searchInAmplicon = false;

    public MethylTaqManDesigner(
        String sequence,
        String revComp,
        Snp snp,
        SequenceData sequenceData,
        MethylTaqManParameters methylTaqManParameters,
        ReactionConditions conditions,
        SearchOptions options,
        int index,
        String target,
        boolean searchInAmplicon) {
        super(sequence, revComp, snp, sequenceData,
            methylTaqManParameters, conditions, options, index, new DefaultEnergyModel());

        this.parameters = methylTaqManParameters;
        this.target = target;
        this.searchInAmplicon = searchInAmplicon;

        errorMessage = MethylTaqManBundle.getValue("METHYLTAQMAN");
    }

    public int designInRange(int start, int end) {
        prepare();
        // Raising maxScore keeps a demerit below the ceiling, which keeps ratings in computeScore
        // above zero.
        maxScore += 1;
        // Both strands need at least two minimum-length oligos, so the raw sequence must be at
        // least twice minLength2 long.
        if (rawSequenceLength < 2 * minLength2) {
            setAnnotation(MethylTaqManBundle.getValue("TAQMAN_ADD_ERR_SMLSEQ") +
                rawSequenceLength + ").");
            return state;
        }

        int startIndex = start;
        int endIndex = end;

        // An empty or inverted range only sets a message, and the current state is returned
        // unchanged.
        if (endIndex <= startIndex) {
            setAnnotation(MethylTaqManBundle.getValue("SMALL_MANUUAL_TAQMAN_AMPLICON"));

        } else {
            // (1) Extract the selected amplicon
            sequenceText = sequence.substring(startIndex - 1, endIndex);
            // start and end are 1-based and inclusive, so start 5 and end 10 give substring(4,
            // 10), six bases. sourceSequence is the revComp passed to the constructor, so both
            // strands are cut over the same range.
            complementSequence = sourceSequence.substring(startIndex - 1, endIndex);

            // (2) Check that the target is present in the amplicon
            int errorResult = checkTargetPresent(target);
            if (errorResult != 0) {
                return state;
            }

            // (3) Design
            List probes = null;

            MethylationProbeDesigner probeDesigner = new MethylationProbeDesigner(
                sequence,
                sourceSequence,
                snp,
                resultStore,
                parameters,
                reactionConditions,
                runSettings,
                target);

            // The designer's result replaces state, and probes are taken only when it reports 0.
            state = probeDesigner.redesignRange(start, end);
            if (state == 0) {
                addProbes(probeDesigner.getProbes());
            }

        }

        return state;
    }

    private int checkTargetPresent(String target) {

        // Matching is case-sensitive, so the target is upper-cased first.
        target = target.toUpperCase();

        int foundAt = sequenceText.indexOf(target);
        if (foundAt == -1) {
            foundAt = sequenceText.indexOf(GeneralUtility.reverseComplement(target));
        }

        if (foundAt == -1) {
            state = 1;
            String error = MethylTaqManBundle.getValue("TAQMAN_NOT_FOUND");
            if (searchInAmplicon) {
                error = MethylTaqManBundle.getValue("TAQMAN_NOT_FOUND_IN_AMPL");
            }
            setAnnotation(error);
        }

        return state;
    }

    /**
     * Each probe is wrapped, scored, then added to the list that getProbes returns.
     */
    public void addProbes(List addedProbes) {
        Iterator addedIterator = addedProbes.iterator();
        while (addedIterator.hasNext()) {
            Probe probe = (Probe) addedIterator.next();
            // Create a new MethylTaqManProbe rather than a MethylationProbe
            MethylTaqManProbe methylTaqManProbe = new MethylTaqManProbe(probe);
            scoreProbe(methylTaqManProbe);
            this.probes.add(methylTaqManProbe);

        }

    }

    private void scoreProbe(MethylTaqManProbe probe) {
        // Every probe gets at least 0.01 of demerit, and 1.0 if its bases start with G.
        float penalty = (float) .01;

        //  Give a big penalty if the probe starts with G
        if (probe.getBases().startsWith("G")) {
            penalty = (float) 1.0;
        }

        computeScore(probe, penalty);

    }

    private void computeScore(MethylTaqManProbe targetProbe, float penalty) {
        try {
            targetProbe.setDemerit(penalty + targetProbe.getDemerit());

            // Capping just below maxScore keeps the square-root ratio under 1, so the rating stays
            // above zero.
            if (targetProbe.getDemerit() >= maxScore) {
                targetProbe.setDemerit(maxScore - (float) 0.1);

            }

            // With maxScore 4 and demerit 1, sqrt(0.25) is 0.5, so the rating is 50.
            float rating =
                (float) (100 * (1 - Math.sqrt(targetProbe.getDemerit() / maxScore)));

            // Formatting and reparsing rounds the rating to scoreFormat's precision before the
            // identity label is built from it.
            float parsedRanking = scoreFormat.parse(scoreFormat.format(rating)).floatValue();
            targetProbe.setRating(parsedRanking);
            targetProbe.setIdentityLevel(GeneralUtility.identityLabel(parsedRanking));

        } catch (ParseException parseException) {
            // If parsing fails, the demerit is already raised but the rating and identity level
            // stay unchanged.
            parseException.printStackTrace();
        }
    }

    public void scoreAtHalfLimit(MethylTaqManProbe probe) {
        // Adds half of maxScore as demerit: from 0 with maxScore 4, the demerit becomes 2 and the
        // rating is about 29.3.
        computeScore(probe, maxScore / 2);
    }

}
