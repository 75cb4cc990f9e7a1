/*
 * Designs Scorpion-style probes for a SNP amplicon, placing them in a short window next to one
 * primer of a given pair: the antisense primer when sense is true, the sense primer otherwise.
 * countCandidates drives the run: getSearchLimit first sets sequenceOffset, leftMargin,
 * extraLength, sequenceText and sequenceLength, which prepare and the collect methods then read.
 * Each start and length in the window is scored by delta G, and those under maxScore go into a
 * per-strand sorted set. buildCandidates wraps each probe in three stem sequences, filters them
 * against the primer and the adjacent template base, and groups the resulting QuencherProbe
 * records into numbered sub-sequences. emailResults passes the records of one sub-sequence to
 * BeaconResultReader.
 */
package com.braderen.common.beacon.design;

import com.braderen.common.beacon.BeaconBundle;
import com.braderen.common.beacon.data.BeaconParameters;
import com.braderen.common.beacon.data.QuencherProbe;
import com.braderen.common.general.data.SearchOptions;
import com.braderen.common.general.data.SequenceData;
import com.braderen.common.general.utility.GeneralUtility;
import com.braderen.common.oligo.constraint.DefaultEnergyModel;
import com.braderen.common.oligo.constraint.OligoScorer;
import com.braderen.common.oligo.data.ReactionConditions;
import com.braderen.common.oligo.data.ScoredPosition;
import com.braderen.common.primer.data.PrimerPair;
import com.braderen.common.primer.data.PrimerStats;
import com.braderen.common.probe.data.Probe;
import com.braderen.common.probe.design.AbstractProbeSearch;
import com.braderen.common.snp.data.Snp;

import java.util.ArrayList;
import java.util.List;
import java.util.TreeSet;

public class ScorpionProbeDesigner extends AbstractProbeSearch
{
  /**
   * Holds the parameters with their concrete type so the stem sequences, Tm tolerance, cross-dimer
   * limit and e-mail address can be read.
   */
  private BeaconParameters parameters3;
  /**
   * Primer positions anchor the search window, and the primer sequence is tested against every
   * hairpin for cross-dimers.
   */
  protected PrimerPair primers;

  //initialize the sense at the time of new instance of this object
  boolean sense = true;

  int counter = 0;
  //scorpian assay settings
  static final int DEFAULT_MODE = 3;
  static final int DEFAULT_LENGTH = 11;

  /**
   * Same setup as the second constructor, but with a DefaultEnergyModel as the scorer.
   */
  public ScorpionProbeDesigner(String accession,Snp snpPos,SequenceData sequence,
                               BeaconParameters parameters,ReactionConditions
                               reactionConditions,
                               SearchOptions runSettings, PrimerPair primers)

  {
    super(accession,snpPos,sequence,parameters,reactionConditions,runSettings,
          new DefaultEnergyModel());
    sense = true;
    errorMessage = "ScorpionProbe";

    avoidCHomology = false;
    bestProbeSearch = false;
    parameters3 = parameters;
    // The limit is inversely proportional to the tolerance; a tolerance of 2.0 gives 0.4995.
    scoreLimitA = 0.999F / parameters3.getTmTolerance();
    this.primers = primers;
    maxResults = 2 * 4;

  }

  public ScorpionProbeDesigner(String accession, Snp snpPos,
                               SequenceData sequence,
                               BeaconParameters parameters,
                               ReactionConditions reactionConditions,
                               SearchOptions runSettings, PrimerPair primers,
                               OligoScorer scorer)
  {
    super(accession, snpPos, sequence, parameters, reactionConditions,
          runSettings, scorer);
    sense = true; //by default sense is true
    errorMessage = "ScorpionProbe";

    avoidCHomology = false;
    bestProbeSearch = false;
    parameters3 = parameters;
    scoreLimitA = 0.999F / parameters3.getTmTolerance();
    this.primers = primers;
    maxResults = 2 * 4;

  }

  //----------------------------------------------------------------
  @Override
  protected void prepare()
  {
    //candidates per strand: 0 -> sense 1 -> antisense
    sortedStrands[0] = new TreeSet();
    sortedStrands[1] = new TreeSet();
    // Both matrices are sized from sequenceLength, which getSearchLimit sets, so prepare must run
    // after it.
    tmMatrix = new float[sequenceLength][lengthRange];
    scores = new float[sequenceLength][lengthRange];

    bestProbeSearch = false;
    // Adds rather than assigns, so every prepare call on the same instance raises alternateCount
    // again.
    alternateCount += parameters3.getMultipleOligoCount();
    // Counter initializations
    resetCounters();
    state = 0; // reset search state
    mgFactor = 0.0f;
    //maximum score for valid oligos
    maxScore = 6.0f;
  }

  //-----------------------------------------------------------
  // countCandidates - return number of probe oligo candidates
  //-----------------------------------------------------------
  @Override
  public int countCandidates()
  {
    // Integer division, so a limit of 61 gives 30.
    int seconds = runSettings.getTimeLimit() / 2;
    resultStore.updateCurrentValue(seconds); // add search limit to count
    updateSearchMode();
    // A zero result means the window is large enough; the steps below must then run in this order,
    // since each fills data the next one reads.
    if (getSearchLimit() == 0)
    {
      prepare();
      // setup thermodynamic window parameters
      thermoModel.setWindow(sequenceLength,sequenceOffset,
                    lengthRange, minLength2);
      encodeSequence();
      computeCumulativeEnergies();
      calculateTm();
      findAmbiguousPositions();
      // An end length of exactly 3 selects self pairing; any other value selects cross pairing.
      if (minEndLength != 3)
      {
        computeCrossPairs();
      }
      else
      {
        computeSelfPairs();
      }
      if (this.sense)
        collectSenseCandidates();
      else
        collectAntisenseCandidates();
      // actions for end of search
      isReady();
    }
    resultStore.updateCurrentValue(seconds); // add search limit to count
    if (resultStore.isActive())
    {
      // Index 0 is the sense set and 1 the antisense set, matching the indices of sortedStrands.
      List list;
      if (this.sense)
        list = collectProbes(0);
      else
        list = collectProbes(1);
      buildCandidates(list);
      resultStore.setStage(1);
      resultStore.setState(state);
    }
    // 0 after a search, 1 when getSearchLimit found the amplicon or window too small.
    return state;
  }

  /**
   * Builds the message reported when no candidates were found.
   *
   * @param colonList String
   * @return String
   */
  @Override
  protected String formatSequence2(String colonList)
  {
    // Must run before totalProblems is read, because describeProblems adds the thermodynamic
    // rejections into it.
    String colonSuffix = describeProblems();
    StringBuffer newString = new StringBuffer(" No ");
    newString.append(colonList);
    newString.append(" found: ");
    // With 12 rejections the message reads " No probes found: 12 rejected (... )"; with none, only
    // the first part is shown.
    if (totalProblems > 0)
    {
      // indicate when no candidates possible
      newString.append(numberFormat.format(totalProblems));
      newString.append(" rejected (");
      newString.append(colonSuffix);
      newString.append(" )");
    }
    return newString.toString();
  }

  @Override
  protected String describeProblems()
  {
    StringBuffer optsBuf = new StringBuffer(super.describeProblems());
    int count = thermoModel.getRejectedCount();
    if (count > 0)
    {
      // The count is added on every call, so calling this twice counts the same rejections twice.
      totalProblems += count;
      optsBuf.append(thermoModel.describeRejections());
    }
    return optsBuf.toString();
  }

  //-----------------------------------------------------------
  // collectSenseCandidates - collect probe oligos for strand 0
  //-----------------------------------------------------------
  @Override
  protected int collectSenseCandidates()
  {
    // Number of start positions where a minimum-length probe fits; a 30-base window with
    // minLength2 18 gives 13.
    int statesRemaining = sequenceLength - (minLength2 - 1);
    float dg = 0.0f;
    int probes = 0;
    for (int s = 0; s < statesRemaining; s++ )
    {
      for (int l = 0; l < lengthRange; l++ )
      {
        // 1-based position of the probe's last base in the full sequence; only probes ending
        // between leftMargin and extraLength, inclusive, are scored.
        int o = s + l + minLength2 + sequenceOffset;
        if (o < leftMargin || o > extraLength)
        {
          continue;
        }
        //compute the delta G for each probe
        dg = computeDeltaG(s, (int) l);
        // The matrix records every scored delta G, including rejected ones.
        scores[s][l] = dg;
        if (dg < maxScore)
        {
          probes++;
          sortedStrands[0].add(new ScoredPosition(s, l, dg));
        }
      }
    }
    System.out.println("Number of Probe passed" + probes);
    return state;
  }

  //-----------------------------------------------------------
  // collectAntisenseCandidates - collect probe oligos for strand 1
  //-----------------------------------------------------------
  @Override
  protected int collectAntisenseCandidates()
  {
    // Uses maxLength, so only starts where the longest probe fits are tried; there is no margin
    // check, because the window itself is bounded by leftMargin and extraLength.
    int statesRemaining = sequenceLength - (maxLength - 1);
    float dg = 0.0f;
    int probes = 0;
    for (int s = 0; s < statesRemaining; s++ )
    {
      for (int l = 0; l < lengthRange; l++ )
      {
        // Skips lengths whose end would run past the window.
        if ( (s + minLength2 + l) > sequenceLength || s < 0)
        {
          continue;
        }
        //compute the delta G for each probe
        dg = computeDeltaG(s, (int) l);
        scores[s][l] = dg;
        if (dg < maxScore)
        {
          probes++;
          sortedStrands[1].add(new ScoredPosition(s, l, dg));
        }
      }
    }
    System.out.println("Number of Probe passed" + probes);
    return state;
  }

  //-----------------------------------------------------------
  // getSearchLimit - set the search window next to the primer;
  // answer 1 when the sequence is too small
  //-----------------------------------------------------------
  @Override
  protected int getSearchLimit()
  {
    state = 0;
    // answer if the amplicon size excludes searching for probes
    if (sequence.length() <= minLength2)
    {
      setAnnotation(BeaconBundle.getValue("SMALL_AMPLICON"));
      state = 1;
      return state;
    }

    sequenceOffset = 0;
    leftMargin = 1;
    System.out.println("");
    System.out.println("                                  Accession number ----> " +
                       resultStore.getAccession());
    int endPos,startPos;
    if (sense)
    {
      System.out.println(
          "                              Sense Scorpian (Probe-->Sense, Primer-->AntiSense)----->");
      // Takes the antisense primer's start as its highest coordinate; a start of 200 and length 20
      // give 181.
      startPos = primers.getAntisensePrimer().getStartPos() -
          (primers.getAntisensePrimer().getLength() - 1);
      // Probe ends must stop 4 bases before the primer, at 177 in the example above.
      extraLength = startPos - 4;
      endPos = extraLength;

      // Probe ends may start 12 bases before the primer, at 169, and the window begins early
      // enough for a maximum-length probe ending there; with maxLength 30 it starts at 140.
      leftMargin = startPos - 12;

      startPos = leftMargin - (maxLength - 1);
    }
    else
    {
      System.out.println(
          "   Anti-Sense Scorpian (Probe-->AntiSense, Primer-->Sense)-----------> ");
      int primerEnd = primers.getSensePrimer().getStartPos() +
          primers.getSensePrimer().getLength() - 1;
      // For a sense primer at 50 with length 20, primerEnd is 69, so probes may end from 73 to 81.
      leftMargin = primerEnd + 4;
      startPos = leftMargin;
      extraLength = primerEnd + 12;
      endPos = extraLength + (maxLength - 1);
    }
    // now determine the sequence window to search
    sequenceOffset = startPos - 1;
    // substring throws if startPos - 1 is negative or endPos exceeds the sequence length, as when
    // the primer lies near an end.
    sequenceText = sequence.substring(startPos - 1, endPos);
    sequenceLength = sequenceText.length();
    // The window can still be too short even when the whole sequence passed the earlier test.
    if (sequenceLength < minLength2)
    {
      setAnnotation(BeaconBundle.getValue("SMALL_SEQ"));
      state = 1;
    }
    return state;
  }

  @Override
  protected void resetCounters()
  {
    super.resetCounters();
  }

  //create probe sequences and append them to the list
  public List buildCandidates(List probelist)
  {
    PrimerStats primer;
    if (sense)
    {
      primer = primers.getAntisensePrimer();
      System.out.println("Anti Sense Primer's start pos--> " + primer.getStartPos() +
                         " length--> " + primer.getLength() + " Sequence -->" +
                         primer.getSequence());
    }
    else
    {
      primer = primers.getSensePrimer();
      System.out.println("Sense Primer's start pos--> " + primer.getStartPos() +
                         " length--> " + primer.getLength() + " Sequence -->" +
                         primer.getSequence());
    }

    String fullseq;
    //initialize to 0
    int selseqLen = 0;
    int sequenceNum = 1;
    List checkList = new ArrayList();
    //foreach set of stem
    String stemseq[] =
        {
        parameters3.getStemSeq5(), parameters3.getStemSeq6(),
        parameters3.getStemSeq7()};
    // The outer loop runs over stems, so all probes for the first stem are emitted before any for
    // the second, and sub-sequence numbers follow that order.
    for (int i = 0; i < stemseq.length; i++ )
    {
      for (int k = 0; k < probelist.size(); k++ )
      { //an each stem sequence may have many probes
        Probe probe = (Probe) probelist.get(k);
        //create sequence of stem seq + probe + rev complement of stem seq
        String probeSeq = probe.getSequence();
        // Builds the hairpin; a stem "AGC" gives "AGC" + probe + "GCT".
        String prbseq = stemseq[i] + probeSeq +
            GeneralUtility.reverseComplement(stemseq[i]);
        //check for crossdimer of the primer and probe sequence
        String pdseq = primer.getSequence();
        // The absolute value is used, so a delta G of -5 or +5 is compared against the limit in
        // the same way.
        if (Math.abs(computeCrossDimerDG(pdseq, prbseq)) <=
            parameters3.getCrossDimerDGlimit())
        {
          //cross dimer of probe and primer is ok
          int start, end;
          String primerTemplateQuencherGap = null;
          String quencherSeq =
              GeneralUtility.reverseComplement(stemseq[i]);
          boolean canExtend = false;
          if (sense)
          {
            // charAt is 0-based, so the 1-based last-base position indexes the template base just
            // after the probe.
            end = probe.getStartPos() + probe.getLength() - 1;
            // skip when the quencher's first base matches the template
            // next to the probe
            if (quencherSeq.charAt(0) == sequence.charAt(end))
            {
              continue;
            }
            else
            {
              canExtend = true;
            }
            // Gap runs from the probe's 0-based start up to the primer start, exclusive, and is
            // reverse complemented to follow the quencher.
            start = probe.getStartPos() - 1;
            end = primer.getStartPos();
            primerTemplateQuencherGap = GeneralUtility.
                reverseComplement(
                    sequence.substring(start, end));
          }
          else
          {
            // A start of 100 and length 20 give index 79, which is the base adjacent to the
            // probe's low end.
            start = probe.getStartPos() - (probe.getLength() - 1) - 2;
            // skip when the quencher's first base pairs with the template
            // next to the probe
            if (quencherSeq.charAt(0) ==
                GeneralUtility.complementBase(sequence.charAt(start)))
            {
              continue;
            }
            else
            {
              canExtend = true;
            }
            end = primer.getStartPos() - 1;
            // substring throws if the primer index exceeds the probe-side index.
            primerTemplateQuencherGap = sequence.substring(end, start);
          }
          QuencherProbe qp;
          // Reached only when the adjacent-base test did not skip the probe.
          if (canExtend)
          {
            fullseq = probeSeq + quencherSeq + primerTemplateQuencherGap;
            // k, the probe's index in the input list, is stored with the record.
            qp = new QuencherProbe(prbseq, fullseq, k);
            // group probes into sub sequences below 600
            if ( (selseqLen + qp.getLength()) < 600)
            {
              qp.setSubSequence(sequenceNum);
              selseqLen += qp.getLength();
            }
            else
            {
              sequenceNum++;
              qp.setSubSequence(sequenceNum);
              selseqLen = qp.getLength();
            }
            checkList.add(qp);
            System.out.println("");
            if (sense)
            {
              System.out.println("Sense Probe's Start Pos--> " +
                                 probe.getStartPos() +
                                 " length-->  " + probe.getLength() +
                                 " Probe Sequence--> " + probeSeq +
                                 " Quencher Seq--> " + quencherSeq);
            }
            else
            {
              System.out.println("Anti Sense Probe's Start Pos--> " +
                                 probe.getStartPos() +
                                 " length-->  " + probe.getLength() +
                                 " Probe Sequence--> " + probeSeq +
                                 " Quencher Seq--> " + quencherSeq);

            }
            System.out.println("SQObject:-  "+qp );
          }
        }
      }
    }
    return checkList;
  }

  public void emailResults(List probeList, int subSeqNum)
  {
    // An empty list sends nothing.
    if (probeList.size() > 0)
    {
      try
      {
        StringBuffer probeRecord = new StringBuffer();
        for (int i = 0; i < probeList.size(); i++ )
        {
          QuencherProbe qp = (QuencherProbe) probeList.get(i);
          // Numbers rise monotonically in lists from buildCandidates, so the loop can stop at the
          // first higher group.
          if (qp.getSubSequence() == subSeqNum)
          {
            probeRecord.append(qp.getRecord());
          }
          else if (qp.getSubSequence() > subSeqNum)
          {
            break;
          }
        }
        //intialize the reader object
        BeaconResultReader reader = new
            BeaconResultReader(resultStore, runSettings, 16);
        reader.downloadResult(probeRecord.toString(),parameters3.getEMailAdd());
      }
      catch (Exception e)
      {
        e.printStackTrace();
      }
    }
  }
}
