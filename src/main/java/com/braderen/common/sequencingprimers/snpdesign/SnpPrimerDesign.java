package com.braderen.common.sequencingprimers.snpdesign;

import com.braderen.common.general.data.SearchOptions;
import com.braderen.common.general.data.SequenceData;
import com.braderen.common.oligo.data.ReactionConditions;
import com.braderen.common.primer.data.PrimerParameters;
import com.braderen.common.primer.search.PrimerSearcher;
import com.braderen.common.snp.data.Snp;

/**
 * <p>
 * Title: SnpPrimerDesign
 * 
 * <p>
 * Description: Holds all the necessary data to find and instantiate SNP
 * primers.
 * 
 * 
 */
public class SnpPrimerDesign extends PrimerSearcher {
  /**
   * Field primerParameters.
   */
  private PrimerParameters primerParameters;

  /**
   * Creates a new SnpPrimerDesign object.
   *
   * @param sequenceRecord    SequenceData
   * @param primerParameters1 PrimerParameters
   * @param reactionConditions           ReactionConditions
   * @param searchOptions     SearchOptions
   * @param AmbRegSeq         String
   */
  public SnpPrimerDesign(SequenceData sequenceRecord, PrimerParameters primerParameters1, ReactionConditions reactionConditions, SearchOptions searchOptions, String AmbRegSeq) {
    // The sequence passed to the superclass is AmbRegSeq, not sequenceRecord; a fresh Snp is
    // created per design.
    super(AmbRegSeq, new Snp(), sequenceRecord, primerParameters1, reactionConditions, searchOptions);
    primerParameters = primerParameters1;
  }

  /**
   * Method countCandidates.
   *
   * @return int - number of Candidate Primers
   */
  @Override
  public int countCandidates() {
    int candidPrNr = 0;
    getSearchLimit();
    // The search pipeline runs only while candidateCount is zero, so a second call returns the
    // cached count without searching again.
    if (candidateCount == 0) {
      prepare();
      searchSensePrimers();
      searchAntisensePrimers();
      filterSensePrimers();
      filterAntisensePrimers();
      sortPrimers();
      // Antisense primers are checked only after initialize succeeds, and isReady only after that
      // check passes.
      if (initialize()) {
        if (checkAntisensePrimers()) {
          isReady();
        }
      }
    }
    // Whatever the pipeline left in candidateCount is returned, including zero when no pair
    // survived filtering.
    return candidateCount;
  }

  /**
   * Method initParameters.
   *
   * @return String - information about parameters
   */
  public String initParameters() {
    return getParameterInfo();
  }
}
