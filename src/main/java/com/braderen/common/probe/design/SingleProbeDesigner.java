/*
 * Places one given oligo inside a 1-based range of the sequence and scores it from its own bases.
 * designWithin slices the range, locateTarget picks the forward or reverse-complement occurrence
 * nearest the slice middle, and recordCandidate scores it through computeDeltaG, which also builds
 * the Probe record via recordProbe. copyCandidates makes both strand slots share that single
 * entry, which getProbes returns as a one-element list.
 */
package com.braderen.common.probe.design;

import com.braderen.common.general.data.SearchOptions;
import com.braderen.common.general.data.SequenceData;
import com.braderen.common.general.utility.GeneralUtility;
import com.braderen.common.oligo.constraint.DefaultEnergyModel;
import com.braderen.common.oligo.data.AlignmentScore;
import com.braderen.common.oligo.data.ReactionConditions;
import com.braderen.common.probe.ProbeBundle;
import com.braderen.common.probe.data.Probe;
import com.braderen.common.probe.data.ProbeParameters;
import com.braderen.common.snp.data.Snp;

import java.util.ArrayList;
import java.util.List;

public class SingleProbeDesigner extends AbstractProbeSearch {
  private int matchIndex;
  private int matchPosition = 0;
  /**
   * Stays 0, so the probe length is always the oligo's length.
   */
  private int offset = 0;
  private boolean reversed = false;
  private ProbeParameters parameters2;
  private String targetSequence;
  /**
   * Built by computeDeltaG and added to the strand list by recordCandidate.
   */
  private Probe probe;

  public SingleProbeDesigner(String key, Snp snp, SequenceData seqData,
   ProbeParameters parameters, ReactionConditions reactionConditions,
    SearchOptions options, String targetSeq) {
    super(key, snp, seqData, parameters, reactionConditions, options, new DefaultEnergyModel());
    parameters2 = (ProbeParameters)parameters;
    targetSequence = targetSeq;
    minLength2 = targetSequence.length();
    tmLow = 4.0f;
    tmHigh = 4.0f;
  }

    public int designWithin(int sourceStart, int sourceEnd) {
    // A start at or past the search limit, or an empty range, only sets the annotation and returns
    // state unchanged.
    if (runSettings.getSearchLimit() <= sourceStart || sourceEnd <= sourceStart) {
      setAnnotation(ProbeBundle.getValue("SMALL_AMPLICON"));
      return state;
    }
    minEndLength = 2;
    // sourceStart is 1-based: 11 gives sequenceOffset 10 and slice indices 10 to sourceEnd - 1.
    sequenceOffset = sourceStart - 1;
    leftMargin = sourceStart;
    extraLength = sourceEnd;
    sequenceText = sequence.substring(sourceStart - 1, sourceEnd);
    sequenceLength = sequenceText.length();
    if (locateTarget() == 1)
        return state;
    // prepare runs before recordCandidate, which writes into the strand lists.
    prepare();
    recordCandidate();
    copyCandidates();
    isReady();
    return state;
  }

    // Picks the occurrence of the target (or its reverse complement) closest to the middle of the range
    private int locateTarget() {
       matchIndex = sequenceText.indexOf(targetSequence);
       if (matchIndex > -1) {
          // Example: a 100-base slice gives optimum 50; matches at 10, 45 and 58 are 40, 5 and 8
          // away, so 45 wins, and the strict comparison keeps the earlier of tied matches.
          int optimum = sequenceText.length() / 2;
          int currentIndex = matchIndex;
          int distance = Math.abs(optimum - currentIndex);
          while(true) {
            // Restarting one past the last hit also finds overlapping occurrences.
            currentIndex = sequenceText.indexOf(targetSequence, currentIndex + 1);
            if (currentIndex == -1)
              break;
            int newDistance = Math.abs(optimum - currentIndex);
            if (newDistance < distance) {
              distance = newDistance;
              matchIndex = currentIndex;
            }
          }
        snpMode = 0;
        matchPosition = matchIndex;
        offset = 0;
       } else {
         // Searched only when no forward occurrence exists, even if a reverse one would lie nearer
         // the middle; none in either orientation sets state 1.
         matchIndex = sequenceText.indexOf(GeneralUtility.reverseComplement(targetSequence));
         if (matchIndex < 0) {
           state = 1;
           return state;
         }
         else {
           int optimum = sequenceText.length() / 2;
           int currentIndex = matchIndex;
           int distance = Math.abs(optimum - currentIndex);
           while(true) {
             currentIndex = sequenceText.indexOf(GeneralUtility.reverseComplement(targetSequence),
               currentIndex + 1);
             if (currentIndex == -1)
               break;
             int newDistance = Math.abs(optimum - currentIndex);
             if (newDistance < distance) {
               distance = newDistance;
               matchIndex = currentIndex;
             }
           }
          reversed = true;
          matchPosition = matchIndex;
          snpMode = 1;
          targetSequence = GeneralUtility.reverseComplement(targetSequence);
       }
      }
      return state;
  }

    protected int recordCandidate() {
    // The returned score is dropped; the result reaches the list through the probe field that
    // computeDeltaG fills.
    computeDeltaG(matchPosition, offset);
    if (reversed)
      snpMode = 1;
    sortedStrands[0].add(probe);
    return state;
  }

    protected int copyCandidates() {
    sortedStrands[1] = sortedStrands[0];
    return state;
  }

    @Override
    protected float computeDeltaG(int pos, int offs) {
    float designScore = 99.9f;
    StringBuffer strandSeq = new StringBuffer(targetSequence);
    float hairpinDeltaG;
    float selfDimerDeltaG;
    if (pos < 0 || pos + minLength2 + offs > sequenceLength)
      return designScore;
    int probeLen = minLength2 + offs;
    // Repeat, hairpin, self-dimer and Tm come from the oligo's own bases, not from sequence
    // tables, so pos and offs serve only the range check.
    int runLen = super.longestRepeat(strandSeq);
    if (runLen > 0 && runLen <= parameters2.getMaxRunLen())
      runLen--;
    float  f = inverseMaxRunLen * runLen;
    float runScore = f * f;
    AlignmentScore hairpinData = super.scanHairpin(strandSeq);
    AlignmentScore selfDimerData = super.scanSelfDimer(strandSeq);
    hairpinDeltaG = hairpinData.deltaG;
    selfDimerDeltaG = selfDimerData.deltaG;
    f = inverseHairpinDG * hairpinDeltaG;
    float hairpinScore = f * f;
    f = inverseSelfDimerDG * selfDimerDeltaG;
    float selfDimerScore = f * f;
    float tmSubject = dnaMeltingTemp(targetSequence);
    f = scoreLimitA * (tmSubject - idealTm);
    designScore = runScore + f * f + hairpinScore + selfDimerScore;
    // Capped below tmLow: a raw 5.2 becomes 3.9.
    if (designScore >= tmLow)
      designScore = tmLow - 0.1f;
    probe = new Probe();
    recordProbe(tmSubject, designScore, hairpinData, selfDimerData);
    return designScore;
  }

    public void recordProbe(float Tm, float designScore, AlignmentScore hairpinData,
      AlignmentScore selfDimerData) {
      try {
      // Converts to a 1-based position in the whole sequence: matchPosition 5 with sequenceOffset
      // 10 gives 16.
      probe.setPosition(matchPosition + sequenceOffset + 1);
      probe.setBases(targetSequence);
      probe.setLength(minLength2 + offset);
      probe.setRunLength(longestRepeat(new StringBuffer(targetSequence)));
      // Formatting and parsing back rounds to one decimal; a ParseException lands in the catch
      // below.
      probe.setTm(oneDecimalFormat.parse(oneDecimalFormat.format(Tm)).floatValue());
      probe.setMinTm(oneDecimalFormat.parse(oneDecimalFormat.format(
        gcPercent(targetSequence))).floatValue());
      // Rating falls from 100 as the demerit nears maxScore: demerit 1.5 with maxScore 6.0 gives
      // 100 * (1 - 0.5) = 50.0.
      float rating = (float) (100.0 * (1.0 - Math.sqrt(designScore / maxScore)));
      probe.setDemerit(designScore);
      probe.setRating(oneDecimalFormat.parse(oneDecimalFormat.format(rating)).floatValue());
      // Mode 3 stores every alignment field of both results; other modes store only the span
      // length, the dimer and hairpin energies and the hairpin span.
      if (minEndLength == 3) {
        probe.setDIntDG(oneDecimalFormat.parse(oneDecimalFormat.format(selfDimerData.deltaG)).floatValue());
        probe.setSpanLength(selfDimerData.spanLength);
        probe.setStability(oneDecimalFormat.parse(
          oneDecimalFormat.format(selfDimerData.stability)).floatValue());
        probe.setPairCount(selfDimerData.pairCount);
        probe.setHairpinEnergy(oneDecimalFormat.parse(oneDecimalFormat.format(hairpinData.deltaG)).floatValue());
        probe.setGcCount(hairpinData.spanLength);
        probe.setSelfDimerEnergy(oneDecimalFormat.parse(oneDecimalFormat.format(hairpinData.stability)).floatValue());
        probe.setRunCount(hairpinData.pairCount);
      } else {
        probe.setSpanLength((byte)selfDimerData.spanLength);
        probe.setDIntDG(oneDecimalFormat.parse(oneDecimalFormat.format(selfDimerData.deltaG)).floatValue());
        probe.setGcCount(hairpinData.spanLength);
        probe.setHairpinEnergy(oneDecimalFormat.parse(oneDecimalFormat.format(hairpinData.deltaG)).floatValue());
      }
    }
      catch (Exception e) {
        e.printStackTrace();
    }
  }

   @Override
   protected void prepare() {
    super.initArrays();
  }


   public List getProbes() {
    ArrayList allProbes = new ArrayList();
    // Both slots hold the same collection, so either strand yields the single recorded probe.
    Probe p = (Probe)sortedStrands[getStrand()].first();
    allProbes.add(p);
    return allProbes;
  }

    @Override
    public int getStrand() {
    if (!reversed)
      return 0;
    else
      return 1;
  }
}
