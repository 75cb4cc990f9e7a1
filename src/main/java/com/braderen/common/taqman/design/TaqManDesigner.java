/*
 * Designs probes over a 1-based, inclusive range of a sequence, using state the parent designer
 * sets up in prepare. designProbe takes the range from the sequence and from a copy that carries
 * the SNP base, then checks that the target string or its complement appears before any scoring.
 * checkTargetPresence sets resultCode and targetFound, and both then steer the scorer and
 * addProbes, so it must run first. Returned probes are wrapped as TaqManPrimer and appended to the
 * inherited probes list, and applyScore turns a raw score into a one-decimal percentage of
 * maxScore.
 */
package com.braderen.common.taqman.design;

import com.braderen.common.general.data.SequenceData;
import com.braderen.common.general.data.SearchOptions;
import com.braderen.common.general.utility.GeneralUtility;
import com.braderen.common.general.utility.MessageDialog;
import com.braderen.common.oligo.constraint.DefaultEnergyModel;
import com.braderen.common.oligo.data.ReactionConditions;
import com.braderen.common.probe.data.Probe;
import com.braderen.common.probe.design.ProbeScorer;
import com.braderen.common.probe.design.SnpProbeDesigner;
import com.braderen.common.snp.data.Snp;
import com.braderen.common.taqman.TaqManBundle;
import com.braderen.common.taqman.data.TaqManParameters;
import com.braderen.common.taqman.data.TaqManPrimer;
import com.braderen.oligoproject.MSGBundle;

import java.text.ParseException;
import java.util.Iterator;
import java.util.List;

public class TaqManDesigner extends TaqManDesigner2
{
    private TaqManParameters parameters;
    private String targetSequence;
    private boolean searchInAmplicon=false;
    private String snpSequence = "";
    private boolean targetFound = false;

    public TaqManDesigner(String seq2, Snp snp, SequenceData seqData, TaqManParameters parameter, ReactionConditions rc, SearchOptions opts, int numOfPrimersToReDesign, String targetSequence, boolean searchInAmplicon)
    {
        super(seq2, snp, seqData, parameter, rc, opts, numOfPrimersToReDesign, new DefaultEnergyModel());
        this.parameters = parameter;
        this.targetSequence = targetSequence;
        this.searchInAmplicon = searchInAmplicon;
    }

    // Returns the designer's result code, 0 on success
    public int designProbe(int start, int end)
    {
        int index;

        prepare();

        // Runs after prepare, so the cap that applyScore uses is one above the value prepare left.
        maxScore += 1;

        // The range must leave room for two pieces of minLength2 each; if it does not, the current
        // resultCode is returned without designing.
        if (rawSequenceLength < 2 * minLength2)
        {
            this.setAnnotation(TaqManBundle.getValue("TAQMAN_ADD_ERR_SMLSEQ") + rawSequenceLength + ").");
            return resultCode;
        }

        int s = start; // Starting sequence

        int e = end; // Ending sequence

        // An empty or reversed range only sets the annotation and falls through to return
        // resultCode.
        if (e <= s)
        {
            this.setAnnotation(TaqManBundle.getValue("SMALL_MANUUAL_TAQMAN_AMPLICON"));
        } else //l length OK
        {
            // Integer.MAX_VALUE marks "no SNP"; snpSequence is rebuilt only when an SNP exists.
            if (snp.getSNPLocation() != Integer.MAX_VALUE) //if SNP
            {
                int snpLocation = snp.getSNPLocation();
                String snpBase = snp.getBase();
                StringBuffer tmp_sb = new StringBuffer(sequence);
                // The SNP location is 1-based, so location 5 replaces the single character at
                // index 4.
                tmp_sb.replace(snpLocation - 1, snpLocation, snpBase);

                // Converts the 1-based, inclusive s..e to substring bounds: s=10, e=20 gives
                // indices 9 to 19, which is 11 bases. Bounds outside the sequence throw
                // StringIndexOutOfBoundsException.
                snpSequence = tmp_sb.toString().substring(s - 1, e);
            }

            sequenceText = sequence.substring(s - 1, e);

            // Must run before the scorer is built, because targetFound is passed to the scorer as
            // a value.
            index = checkTargetPresence(targetSequence); // Check if Target Sequence is present in the given DNA sequence

            if (index != 0)
                return resultCode;

            ProbeScorer taqPS;
            // Parameter type 11 selects the plain ProbeScorer; every other type uses
            // SnpProbeDesigner.
            if (parameters.getTaqManParamType() == 11)
            {
                taqPS = new ProbeScorer(this.sequence, snp, resultStore, parameters,
                        reactionConditions, runSettings, this.targetSequence, this.targetFound);
            }
            else
            {
                taqPS = new SnpProbeDesigner(this.sequence, snp, resultStore, parameters,
                        reactionConditions, runSettings, this.targetSequence, this.targetFound);
            }
            
            if (snp.getSNPLocation() != Integer.MAX_VALUE)
            {
                taqPS.setFlagged(true);
            }
            else {
                taqPS.setFlagged(false);
            }

            taqPS.setParamType(parameters.getTaqManParamType());
            taqPS.setLnaDesignParameter(parameters.getLNADesignParameter());

            // Probes are copied into this designer only when the scorer reports 0.
            resultCode = taqPS.redesignRange(s, e);
            if (resultCode == 0)
            {
                this.addProbes(taqPS.getProbes());
            }
        }

        return resultCode;
    }

    /**
     * Returns resultCode, which becomes 1 when the target is missing from both the range text and
     * the SNP copy. targetFound is set only when the target is absent from the range text but
     * present in the SNP copy, and a hit in the range text leaves it false. With no SNP,
     * snpSequence keeps its initial empty value.
     */
    private int checkTargetPresence(String targetSeqStr)
    {
        targetSeqStr = targetSeqStr.toUpperCase();
        if (sequenceText.indexOf(targetSeqStr) == -1 && sequenceText.indexOf(GeneralUtility.complementString(targetSeqStr)) == -1)//Seq not found
        {
            if (snpSequence.indexOf(targetSeqStr) == -1 && snpSequence.indexOf(GeneralUtility.complementString(targetSeqStr)) == -1)//Seq not found
            {
                // Target sequence not found: suppress the end message and finish

                resultCode = 1;
                // The end message is suppressed and the store is marked done, so the only notice
                // is the dialog, whose text depends on searchInAmplicon.
                resultStore.setShowEndMsg(false);
                resultStore.setDone();
                String s = TaqManBundle.getValue("TAQMAN_NOT_FOUND");
                if (searchInAmplicon == true)
                {
                    s = TaqManBundle.getValue("TAQMAN_NOT_FOUND_IN_AMPL");
                }

                MessageDialog.showDlg(s);
            }
            else
            {
                targetFound = true;
            }
        }
        return resultCode;
    }

    public void addProbes(List probeList)
    {
        Iterator it = probeList.iterator();
        while (it.hasNext())
        {

            TaqManPrimer tp = new TaqManPrimer((Probe) it.next()); //Create Probe
            if (targetFound)
            {
                // swap the labelling pairs 2/3 and 4/5
                switch(tp.getLabelling())
                {
                    // Only labellings 2 to 5 are swapped, in pairs; any other value is left
                    // unchanged.
                    case 2:
                        tp.setLabelling(3);
                        break;
                    case 3:
                        tp.setLabelling(2);
                        break;
                    case 4:
                        tp.setLabelling(5);
                        break;
                    case 5:
                        tp.setLabelling(4);
                        break;
                    default:
                        break;
                }               
            }

            probes.add(tp);
        }

        if (targetFound) //Move present probe to the last
        {
            // Index 0 is the first entry of the whole probes list, which may be an earlier probe
            // rather than one added in this call.
            TaqManPrimer tp = (TaqManPrimer) probes.remove(0);
            probes.add(tp);
        }

    }

    /**
     * Adds 0.01 to the score, or 1 when the sequence begins with G, and then rescores through
     * applyScore.
     */
    private void applyGuaninePenalty(TaqManPrimer tp)
    {
        float gLoc = 0.01f;

        if (tp.getSequence().startsWith("G")) // heavier penalty when the 5' base is G
        {
            gLoc = 1f;
        }

        applyScore(tp, gLoc);
    }

    private void applyScore(TaqManPrimer tp, float gLoc)
    {
        try
        {
            tp.setScore(gLoc + tp.getScore());
            // Capping at maxScore - 0.1 keeps the ratio below 1, so the percentage stays above
            // zero: with maxScore 10, a score of 12 becomes 9.9 and scores 0.5.
            if(tp.getScore() >= maxScore)
            {
                // cap the score just below the maximum
                tp.setScore(maxScore - 0.1f);
            }
            // With maxScore 10 and score 2.5, sqrt(0.25) is 0.5, which gives 50.0. Formatting and
            // then parsing rounds the value to one decimal place.
            float pct = (float) (100.0 * (1.0 - Math.sqrt(tp.getScore()/maxScore)));
            float rounded = oneDecimalFormat.parse(oneDecimalFormat.format(pct)).floatValue();
            tp.setScorePercent(rounded);
            tp.setScoreLabel(GeneralUtility.identityLabel(rounded));
        }
        catch (ParseException ex)
        {
            // On a parse failure, the score has already changed but the percent and label keep
            // their old values.
            ex.printStackTrace();
        }
    }
    
    public void applyDefaultScore(TaqManPrimer tp)
    {
        // Adds half of maxScore: with maxScore 10 and score 0, the score becomes 5, and 100 * (1 -
        // sqrt(0.5)) scores 29.3.
        applyScore(tp, maxScore/2);
    }

    /**
     * Checks only the first primer in the list, so an empty list throws IndexOutOfBoundsException.
     * Returns an empty string when no check fails.
     */
    public String buildErrorMessage(java.util.List primerList, TaqManParameters p)
    {
        String errorMessage = "";
        String errorNotes = "";
        String title = "";
        TaqManPrimer tp = (TaqManPrimer) primerList.get(0);

        tp.getSequence();

        // RunsOfSameBase
        if (tp.getLongestRun() > p.getMaxRunLen())
        {
            errorNotes += "runs, ";
        }

        // 3'Hairpin
        // get min of 3' hairpins
        float dG3Hairpin = Math.min(tp.getFirstHairpinDG(), tp.getSecondHairpinDG());
        // A minimum ΔG of exactly 0 is treated as no hairpin and skips the check; otherwise the
        // magnitude is compared with the limit.
        if (dG3Hairpin != 0)
        {
            if (java.lang.Math.abs(dG3Hairpin) > p.getHairpin3EndDG())
            {
                errorNotes += "hairpin, ";
            }
        }

        // 3'SelfDimer
        float dGSelfDimer = Math.min(tp.getFirstSelfDimerDG(), tp.getSecondSelfDimerDG());
        // Follows the same rule as the hairpin check: zero skips the check, and the magnitude is
        // compared with the self-dimer limit.
        if (dGSelfDimer != 0)
        {
            if (java.lang.Math.abs(dGSelfDimer) > p.getSelfDimer3EndDG())
            {
                errorNotes += "self dimer, ";
            }
        }

        if (errorNotes.length() > 0)
        {
            errorMessage += MSGBundle.getValue("TAQMAN_PARAM_ERROR_MSG") + errorNotes;
            // Removes the trailing ", " from the notes, so "runs, hairpin, " ends the title as
            // "runs, hairpin criteria. ".
            title = errorMessage.substring(0, errorMessage.length() - 2) + " criteria. ";
        }
        return title;
    }
}
