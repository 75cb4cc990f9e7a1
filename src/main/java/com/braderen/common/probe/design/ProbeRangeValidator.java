/*
 * Fixes the part of the sequence a probe search may cover, chosen by minEndLength: 0 a window at
 * the end, 1 one from the start, 2 one from a given offset, 3 and 4 windows around the SNP.
 * getSearchLimit sets leftMargin and extraLength as a 1-based inclusive window, slices
 * sequenceText from it, and returns state, set to 1 with an annotation when the sequence, window
 * or SNP placement cannot hold a minimum-length probe. The third constructor presets
 * sequenceOffset, which only mode 2 keeps.
 */
package com.braderen.common.probe.design;

import com.braderen.common.general.GeneralBundle;
import com.braderen.common.general.data.SearchOptions;
import com.braderen.common.general.data.SequenceData;
import com.braderen.common.oligo.constraint.DefaultEnergyModel;
import com.braderen.common.oligo.constraint.OligoScorer;
import com.braderen.common.oligo.data.OligoParameters;
import com.braderen.common.oligo.data.ReactionConditions;
import com.braderen.common.probe.ProbeBundle;
import com.braderen.common.probe.data.ProbeParameters;
import com.braderen.common.snp.data.Snp;

public class ProbeRangeValidator extends AbstractProbeSearch {

  ProbeParameters parameters3;

  public ProbeRangeValidator(String key, Snp snp, SequenceData seqData,
   OligoParameters parameters, ReactionConditions reactionConditions,
    SearchOptions options) {
    super(key, snp, seqData, parameters, reactionConditions, options, new DefaultEnergyModel());
    parameters3 = (ProbeParameters)parameters;
  }

  public ProbeRangeValidator(String key, Snp snp, SequenceData seqData,
   OligoParameters parameters, ReactionConditions reactionConditions,
    SearchOptions options, OligoScorer oligoScorer) {
    super(key, snp, seqData, parameters, reactionConditions, options, oligoScorer);
    parameters3 = (ProbeParameters)parameters;
  }

  public ProbeRangeValidator(String key, Snp snp, SequenceData seqData,
   OligoParameters parameters, ReactionConditions reactionConditions,
    SearchOptions options, OligoScorer oligoScorer, int default_capacity, int sequenceOffset) {
    super(key, snp, seqData, parameters, reactionConditions, options, oligoScorer,
    		default_capacity);
    this.sequenceOffset = sequenceOffset;
    parameters3 = (ProbeParameters)parameters;
  }

  @Override
  protected int getSearchLimit() {
    int maxLengthRange = parameters3.getMaxBasesFromEnd();
    // Cap read from the general bundle; a non-numeric value makes parseInt throw
    // NumberFormatException.
    int maxLengthForDesign = Integer.parseInt(
      GeneralBundle.getValue("MAX_LENGTH_RANGE"));
    int seqLength = sequence.length();
    if (seqLength <= minLength2) {
      setAnnotation(ProbeBundle.getValue("SMALL_SEQ"));
      state = 1;
      return state;
    }
    // Only mode 2 keeps an offset passed in, e.g. through the third constructor.
    if (minEndLength != 2)
      sequenceOffset = 0;
    leftMargin = 1;
    switch (minEndLength) {
      case 0 :
        // Window ends at the sequence end: with 1000 bases, maxBasesFromEnd 200, cap 500 and
        // maxLength 30, leftMargin is 1000 - 229 = 771.
        leftMargin = Math.max(seqLength - (Math.min(
          maxLengthRange, maxLengthForDesign) + maxLength - 1), 1);
        extraLength = seqLength;
        sequenceOffset = leftMargin - 1;
        break;
      case 1 :
        // This slice only supplies sequenceLength; sequenceText is cut again after the switch.
        if (sequence.length() > maxLengthForDesign)
          sequenceText = sequence.substring(0, maxLengthForDesign);
        else
          sequenceText = sequence;
        sequenceLength = sequenceText.length();
        int left = Math.min(maxLengthForDesign - minLength2, maxLengthRange);
        extraLength = Math.min(sequenceLength, left + maxLength - 1);
        break;
      case 2 :
        if (sequence.substring(sequenceOffset).length() > maxLengthForDesign)
          sequenceText = sequence.substring(sequenceOffset, maxLengthForDesign);
        else
          sequenceText = sequence.substring(sequenceOffset);
        extraLength = sequenceText.length();
        break;
      case 4 :
        // Both arguments are the same, so this is the minimum length; a SNP must leave half of it
        // on each side, so for 20 and 500 bases positions below 10 or above 491 are rejected.
        int nearAllele = Math.min(parameters3.getMinLength(), parameters3.getMinLength());
        int SNPPos = snp.getSNPLocation();
        if (SNPPos < nearAllele / 2) {
          setAnnotation(ProbeBundle.getValue("SNP_AT_END_OF_SEQ"));
          state = 1;
          return state;
        }
        if (SNPPos > seqLength - (nearAllele / 2 - 1)) {
          setAnnotation(ProbeBundle.getValue("SNP_AT_END_OF_SEQ"));
          state = 1;
          return state;
        }
        leftMargin = Math.max(1, SNPPos - (maxLength - 1));
        extraLength = Math.min(seqLength, SNPPos + maxLength - 1);
        sequenceOffset = leftMargin - 1;
        break;
      case 3 :
        int tcnt1 = snp.getSNPLocation();
        // Window spans maxLength on each side of the SNP: for SNP 100 and maxLength 30, leftMargin
        // is 70, searchStart 31 (the SNP within the window) and extraOffset 31 - minLength2.
        leftMargin = Math.max(1, tcnt1 - maxLength);
        extraLength = Math.min(tcnt1 + maxLength, seqLength);
        sequenceOffset = leftMargin - 1;
        searchStart = tcnt1 - sequenceOffset;
        extraOffset = tcnt1 - minLength2 - sequenceOffset;
        break;
   }
   // Converts the 1-based inclusive window to a 0-based substring; a mode outside 0 to 4 uses
   // leftMargin 1 and whatever extraLength already holds.
   sequenceText = sequence.substring(leftMargin - 1, extraLength);
   sequenceLength = sequenceText.length();
   // The length checks do not return early; each failing one sets state 1.
   if (sequenceLength < minLength2) {
    setAnnotation(ProbeBundle.getValue("SMALL_SEQ"));
    state = 1;
  }
  if (extraLength - leftMargin + 1 < minLength2) {
    setAnnotation(ProbeBundle.getValue("SMALL_AMPLICON"));
    state = 1;
  }
  if (minEndLength == 3) {
     // Mode 3 needs room for a minimum-length sense probe before the SNP and an antisense probe
     // from it to the slice end.
     if (minLength2 > searchStart - 1) {
       setAnnotation(ProbeBundle.getValue(
         "MIN_SENSE_PROBE_EXCEEDS_SNP"));
       state = 1;
    }
     if (searchStart + minLength2 > sequenceLength) {
      setAnnotation(ProbeBundle.getValue(
        "MIN_ANTISENSE_PROBE_EXCEEDS_SNP"));
      state = 1;
    }
  }
  return state;
 }

}
