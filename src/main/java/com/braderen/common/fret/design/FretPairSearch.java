/*
 * Finds one or two given oligos in a stored sequence, turns each hit into a scored Probe, and, for
 * two oligos, scores them as a FRET probe pair. The constructor fetches the sequence.
 * isInPrimerSpan checks that the oligos are present, runs searchOligo for each (locateOligo,
 * prepare, storeResult, computeProbeScore, fillProbeFields), and collects the first probe of each
 * into forwardHits and reverseHits. It then requires both to be on one strand and calls
 * loadSequence. scorePair and buildResult turn accepted pairs into FretProbePair results. Reject
 * counters are shared by every scoring method and are reported by getRejectSummary.
 */
package com.braderen.common.fret.design;

import com.braderen.common.fret.AbstractRBundle;
import com.braderen.common.fret.FRETProbeBundle;
import com.braderen.common.fret.data.EvaluateFRETSearchParameters;
import com.braderen.common.fret.data.FRETOptPrimerParameters;
import com.braderen.common.fret.data.FRETProbeParameters;
import com.braderen.common.fret.data.FretProbePair;
import com.braderen.common.fret.data.FretProbeRecord;
import com.braderen.common.general.data.SearchOptions;
import com.braderen.common.general.data.SequenceData;
import com.braderen.common.general.utility.GeneralUtility;
import com.braderen.common.oligo.constraint.DefaultEnergyModel;
import com.braderen.common.oligo.data.AlignmentScore;
import com.braderen.common.oligo.data.ReactionConditions;
import com.braderen.common.probe.data.Probe;
import com.braderen.common.snp.data.Snp;
import com.braderen.oligoproject.app.AppContext;

import java.text.DecimalFormat;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

public class FretPairSearch extends FRETProbeDesigner
{
  EvaluateFRETSearchParameters searchParams;
  FRETProbeParameters probeParams;
  FRETOptPrimerParameters primerParams;
  /**
   * Oligo sequences matched literally with indexOf, in the given orientation or as reverse
   * complement; a length of exactly 2 selects pair mode, and any other length selects single mode.
   */
  String[ ] primerNames;
  boolean inAmplicon;
  boolean isPair;
  /**
   * scorePair returns a pair whose energy is 99.9 to mean rejected, and callers compare against
   * the literal 99.9F.
   */
  public static final float INVALID_SCORE = 99.9F;
  /**
   * FretProbeRecords created by buildResult; each record's id is the list size plus one at
   * creation, so ids run 1, 2, 3 and so on.
   */
  List generatedProbes = new ArrayList( );
  /**
   * Each pair-mode search appends its first probe here and in reverseHits, but the strand check
   * and loadSequence read only element 0.
   */
  List forwardHits = new ArrayList( );
  List reverseHits = new ArrayList( );
  protected AbstractRBundle messageBundle;
  protected DecimalFormat decimalFormat;
  /**
   * The four reject counters are only ever incremented here, so totals grow across calls and
   * include earlier searches.
   */
  protected int tmRejects = 0;
  protected int dimerRejects = 0;
  protected int spacingRejects = 0;
  protected int gBaseRejects = 0;
  /**
   * Chosen so that a cross-dimer energy of exactly getMulMaxDG gives a squared term of about 0.998
   * and passes; for example, with -10, a duplex of -9 gives 0.81 and passes, while -11 gives 1.21
   * and is rejected.
   */
  protected float dgScale = 0.0F;
  /**
   * With this factor, the squared term stays below 1 only while the two probe energies differ by
   * less than about 2.002; for example, 2.0 gives 0.998 and passes, while 2.01 gives 1.004 and is
   * rejected.
   */
  protected float lengthFactor = 0.0F;
  /**
   * Denominator of the pair percentage in buildResult, set to 2 * maxScore + 2 before each scoring
   * run.
   */
  protected float energyBound;
  protected List results = new ArrayList( );
  /**
   * Pair index given to isInPrimerSpan, stamped on every pair built until the next call.
   */
  private int groupIdx;
  private String lastError = "";
  private String currentOligo;
  /**
   * 0-based index of the chosen hit; fillProbeFields turns it into the stored 1-based position.
   */
  private int foundPos = 0;
  private int strandOffset = 0;
  private Probe currentProbe;
  private boolean isAntiSense = false;
  private int resultCode;

  /**
   * The FRET and primer parameters are read from searchParams before the superclass runs. A null
   * primerNames array throws at the length check. The sequence argument is replaced by the one
   * loadSequence2 fetches at the end.
   */
  public FretPairSearch(String sequence, Snp snp, SequenceData sequenceData, EvaluateFRETSearchParameters searchParams, ReactionConditions conditions, SearchOptions searchOptions, int opCode, String[ ] primerNames, boolean inAmplicon)
  {
    super(sequence, snp, sequenceData, searchParams.getFRETParameters( ), conditions, searchOptions, searchParams.getFRETOptPrimerParameters( ), opCode, new DefaultEnergyModel( ), true);
    this.searchParams = searchParams;
    this.primerParams = searchParams.getFRETOptPrimerParameters( );
    this.probeParams = searchParams.getFRETParameters( );
    this.primerNames = primerNames;
    this.inAmplicon = inAmplicon;
    if (this.primerNames.length == 2)
      this.isPair = true;
    else
      this.isPair = false;
    // Depends on probeParams being set just above.
    this.dgScale = (0.999F / this.probeParams.getMulMaxDG( ));
    this.lengthFactor = 0.4995F;

    // Every format-then-parse pair in this class rounds a float to one decimal place; for example,
    // 12.34 becomes "12.3", which becomes 12.3. Parsing can throw, which is why those calls sit in
    // try blocks.
    this.decimalFormat = new DecimalFormat("###0.#;-##0.#");
    this.messageBundle = new FRETProbeBundle( );
    loadSequence2( );
  }

  /**
   * Returns 0 on success and -1 when an oligo is absent or the two hits lie on different strands.
   * Otherwise it returns searchOligo's code. In pair mode it returns loadSequence's total reject
   * count, which is nonzero once any counter has grown. The state field mirrors the last search
   * code.
   */
  public int isInPrimerSpan(int nPairIndex)
  {
    int retVal = 0;
    if (this.isPair) {
      this.groupIdx = nPairIndex;
      if (!oligosPresent( )) {
        this.state = -1;
        return -1;
      }
      retVal = searchOligo(this.primerNames[0]);
      // storeResult adds the new probe to sortedStrands[0] and aliases index 1 to that same
      // collection, so either strand index reads it.
      this.forwardHits.add(getFirstProbe( ));
      this.state = retVal;
      if (retVal != 0) return this.state;
      retVal = searchOligo(this.primerNames[1]);
      this.reverseHits.add(getFirstProbe( ));

      this.state = retVal;
      if (retVal != 0) return this.state;

      // both oligos of a pair must lie on the same strand
      if (((Probe)this.forwardHits.get(0)).getStrand() != ((Probe)this.reverseHits.get(0)).getStrand( )) {
        this.lastError = this.messageBundle.getValue("FRET_NOT_FOUND");

        if (this.inAmplicon)
          this.lastError = this.messageBundle.getValue("FRET_NOT_FOUND_IN_AMPL");

        this.state = -1;
        return -1;
      }

      // Strand 0 is set by fillProbeFields for a match in the given orientation. Unlike single
      // mode, this branch leaves the antisense output flag unchanged.
      if (((Probe)this.forwardHits.get(0)).getStrand() == 0)
        this.probeParams.setOutputSenseProbe(true);
      else {
        this.probeParams.setOutputSenseProbe(false);
      }
      // A zero count lets the minimum length shrink to the shorter of the two oligos.
      retVal = loadSequence( );
      if (retVal == 0) {
        Probe forwardProbe = (Probe)this.forwardHits.get(0);
        Probe reverseProbe = (Probe)this.reverseHits.get(0);
        this.probeParams.setMinLength(Math.min(forwardProbe.getLength( ), reverseProbe.getLength( )));
      }
    } else {
      this.groupIdx = nPairIndex;
      if (!oligosPresent( ))
      {
        this.state = -1;
        return -1;
      }
      retVal = searchOligo(this.primerNames[0]);
      this.state = retVal;

      if (retVal == 0) {
        if (getFirstProbe( ).getStrand( ) == 0) {
          this.probeParams.setOutputSenseProbe(true);
          this.probeParams.setOutputAntiSenseProbe(false);
        } else {
          this.probeParams.setOutputSenseProbe(false);
          this.probeParams.setOutputAntiSenseProbe(true);
        }
      }
    }
    return retVal;
  }

  /**
   * In pair mode this succeeds when both oligos occur as given, or when both reverse complements
   * occur. A mixed case, with one oligo only direct and the other only reverse-complemented, fails
   * unless the first one's reverse complement also occurs. Single mode accepts either orientation.
   */
  private boolean oligosPresent( )
  {
    if (this.isPair) {
      if ((this.sequence.indexOf(this.primerNames[0]) == -1) || (this.sequence.indexOf(this.primerNames[1]) == -1))
      {
        if ((this.sequence.indexOf(GeneralUtility.reverseComplement(this.primerNames[0])) != -1) && (this.sequence.indexOf(GeneralUtility.reverseComplement(this.primerNames[1])) != -1))
        {
          return true;
        }

        this.lastError = this.messageBundle.getValue("FRET_NOT_FOUND");

        if (this.inAmplicon)
          this.lastError = this.messageBundle.getValue("FRET_NOT_FOUND_IN_AMPL");

        return false;
      }

    }
    else if ((this.sequence.indexOf(this.primerNames[0]) == -1) && (this.sequence.indexOf(GeneralUtility.reverseComplement(this.primerNames[0])) == -1))
    {
      this.lastError = this.messageBundle.getValue("FRET_NOT_FOUND");

      if (this.inAmplicon)
        this.lastError = this.messageBundle.getValue("FRET_NOT_FOUND_IN_AMPL");

      return false;
    }

    return true;
  }

  /**
   * Tries each candidate first as the upstream partner (first loop) and then as the downstream
   * partner (second loop). The gap between one probe's end and the other's start must be 1 to 5
   * bases. For example, on the sense strand, other at 100 with length 20 and probe at 123 gives a
   * gap of 3 and is kept, while probe at 120 gives 0 and is rejected. The two gaps for one
   * candidate always sum to minus both lengths, so at most one loop can accept it, and each
   * candidate adds at least one spacing reject.
   */
  public int scorePairs(Probe probe, List list)
  {
    int distance = 0;
    int MIN_DISTANCE = 0;
    int MAX_DISTANCE = 6;

    this.energyBound = (this.maxScore * 2.0F + 2.0F);

    for (int i = 0; i < list.size(); i++) {
      Probe other = (Probe)list.get(i);

      if (this.probeParams.isOutputSenseProbe( ))
        distance = probe.getPosition( ) - (other.getPosition( ) + other.getLength( ));
      else {
        distance = other.getPosition( ) - (probe.getPosition( ) + probe.getLength( ));
      }

      if ((distance > MIN_DISTANCE) && (distance < MAX_DISTANCE)) {
        if ((this.probeParams.isAvoidGBase( )) && (formsGBase(other, probe)))
          this.gBaseRejects += 1;
        else {
          FretProbePair pair = scorePair(other, probe);
          if (pair.getEnergy( ) != 99.9F)
            this.results.add(pair);
        }
      }
      else {
        this.spacingRejects += 1;
      }
    }
    for (int i = 0; i < list.size(); i++) {
      Probe other = (Probe)list.get(i);

      if (this.probeParams.isOutputSenseProbe( ))
        distance = other.getPosition( ) - (probe.getPosition( ) + probe.getLength( ));
      else {
        distance = probe.getPosition( ) - (other.getPosition( ) + other.getLength( ));
      }

      if ((distance > MIN_DISTANCE) && (distance < MAX_DISTANCE)) {
        if ((this.probeParams.isAvoidGBase( )) && (formsGBase(probe, other)))
          this.gBaseRejects += 1;
        else {
          FretProbePair pair = scorePair(probe, other);
          if (pair.getEnergy( ) != 99.9F)
            this.results.add(pair);
        }
      }
      else {
        this.spacingRejects += 1;
      }
    }
    if (this.results != null) {
      Collections.sort(this.results, new PairScoreComparator(this));
    }
    // Total of all counters, including earlier calls.
    return this.spacingRejects + this.dimerRejects + this.tmRejects + this.gBaseRejects;
  }

  /**
   * Scores only the first forward and reverse hits. On the sense strand, stored positions are
   * 1-based starts. For example, forward at 101 with length 20 and reverse at 124 give 124 - 121 =
   * 3. On the antisense strand, positions are 1-based ends. For example, forward ending at 143
   * with length 20 and reverse ending at 120 give 143 - 20 - 120 = 3.
   */
  public int loadSequence( )
  {
    int distance = 0;
    int MIN_DISTANCE = 0;
    int MAX_DISTANCE = 6;

    this.energyBound = (this.maxScore * 2.0F + 2.0F);

    Probe prob1 = (Probe)this.forwardHits.get(0);
    Probe prob2 = (Probe)this.reverseHits.get(0);

    if (this.probeParams.isOutputSenseProbe( ))
      distance = prob2.getPosition( ) - (prob1.getPosition( ) + prob1.getLength( ));
    else {
      distance = prob1.getPosition( ) - prob1.getLength( ) - prob2.getPosition( );
    }

    if ((distance > MIN_DISTANCE) && (distance < MAX_DISTANCE)) {
      // This early return reports only the G-base count, not the full total returned at the end.
      if ((this.probeParams.isAvoidGBase( )) && (formsGBase(prob1, prob2))) {
        this.gBaseRejects += 1;
        return this.gBaseRejects;
      }
      FretProbePair pair = scorePair(prob1, prob2);
      if (pair.getEnergy( ) != 99.9F)
        this.results.add(pair);
    }
    else {
      this.spacingRejects += 1;
    }
    return this.gBaseRejects + this.dimerRejects + this.tmRejects + this.spacingRejects;
  }

  /**
   * On the sense strand it flags one ending in G while two starts with G; otherwise it flags one
   * starting with C while two ends with C.
   */
  private boolean formsGBase(Probe one, Probe two)
  {
    boolean formsGBase = false;
    if (this.probeParams.isOutputSenseProbe( )) {
      if ((one.getSequence( ).endsWith("G")) && (two.getSequence( ).startsWith("G")))
        formsGBase = true;
    }
    else if ((one.getSequence( ).startsWith("C")) && (two.getSequence( ).endsWith("C")))
    {
      formsGBase = true;
    }

    return formsGBase;
  }

  /**
   * Checks stop at the first failure. The squared, scaled difference of the two getEnergy values
   * must be below 1, and a failure is counted as a Tm reject. Next, the scaled minimum duplex
   * energy must square below 1. The surviving score is both getTm values plus both squared terms.
   */
  private FretProbePair scorePair(Probe first, Probe second)
  {
    FretProbePair result = new FretProbePair( );
    result.setEnergy(99.9F);

    float energyDelta = Math.abs(first.getEnergy( ) - second.getEnergy( ));
    float energyScore = energyDelta * this.lengthFactor;
    energyScore *= energyScore;

    if (!(energyScore < 1.0F)) {
      this.tmRejects += 1;
      return result;
    }

    super.scanCrossDimer(new StringBuffer(first.getSequence( )), new StringBuffer(second.getSequence( )));
    float crossDimer = super.minDuplexEnergy(first.getSequence( ), second.getSequence( ));
    float dimerScore = crossDimer * this.dgScale;
    dimerScore *= dimerScore;

    if (!(dimerScore < 1.0F)) {
      this.dimerRejects += 1;
      return result;
    }
    float energy = first.getTm( ) + second.getTm( ) + energyScore + dimerScore;

    return buildResult(first, second, energy);
  }

  /**
   * The second probe becomes the order-2 record and the first becomes order 1, with ids taken in
   * that sequence. For example, with no records yet, ids are 1 and 2 and the keys are [1, 2]. The
   * pair index is the results size at build time.
   */
  private FretProbePair buildResult(Probe one, Probe two, float score)
  {
    Integer[ ] keys = new Integer[2];
    FretProbePair pair = new FretProbePair( );
    pair.setIndex(this.results.size( ));

    pair.setGroupIndex(this.groupIdx);

    pair.setEnergy(score);
    pair.setStatus(0);
    FretProbeRecord upstreamProbe = null;
    FretProbeRecord downstreamProbe = new FretProbeRecord(two);
    downstreamProbe.setId(this.generatedProbes.size( ) + 1);
    downstreamProbe.setOrder(2);
    keys[0] = new Integer(downstreamProbe.getId( ));
    this.generatedProbes.add(downstreamProbe);

    upstreamProbe = new FretProbeRecord(one);
    upstreamProbe.setId(this.generatedProbes.size( ) + 1);
    keys[1] = new Integer(upstreamProbe.getId( ));
    upstreamProbe.setOrder(1);
    this.generatedProbes.add(upstreamProbe);
    try
    {
      AlignmentScore score1 = super.scanCrossDimer(new StringBuffer(downstreamProbe.getSequence( )), new StringBuffer(upstreamProbe.getSequence( )));

      pair.setDimerCode(score1.code);
      pair.setDimerMismatch(score1.mismatch);
      pair.setDimerDg(this.decimalFormat.parse(this.decimalFormat.format(score1.dg)).floatValue( ));

      pair.setDimerTm(this.decimalFormat.parse(this.decimalFormat.format(score1.tm)).floatValue( ));
      // For example, energyBound 22 and score 5.5 give sqrt(0.25) = 0.5, so the score is 50.
      float dpercent = (float)(100.0D * (1.0D - Math.sqrt(score / this.energyBound)));
      pair.setScore(this.decimalFormat.parse(this.decimalFormat.format(dpercent)).floatValue( ));
      pair.setIdentityLabel(GeneralUtility.identityLabel(pair.getIdentity( )));
    }
    catch (Exception ex) {
      ex.printStackTrace( );
    }

    List keyList = new ArrayList(keys.length);

    for (int i = 0; i < keys.length; i++) {
      keyList.add(keys[i]);
    }
    pair.setProbeKeys(keyList);
    return pair;
  }

  /**
   * Returns the live list, not a copy.
   */
  public List getResults( )
  {
    return this.results;
  }

  public List getGeneratedProbes( )
  {
    return this.generatedProbes;
  }

  @Override
  public String getMessage( ) {
    return this.lastError;
  }

  /**
   * Each nonzero counter appends "name count, ", then the final ", " is replaced by ")". For
   * example, 2 dimer and 1 Tm rejects end in "3 rejected (Cross Dimer 2, Tm 1)". With no rejects
   * it returns an empty string.
   */
  public String getRejectSummary( )
  {
    int totalRejects = this.dimerRejects + this.tmRejects + this.spacingRejects + this.gBaseRejects;
    if (totalRejects > 0) {
      StringBuffer sbfResult = new StringBuffer(this.messageBundle.getValue("NO_PROBE_GROUP_FOUND") + totalRejects + " rejected (");

      if (this.dimerRejects > 0)
        sbfResult.append("Cross Dimer " + this.dimerRejects + ", ");
      if (this.tmRejects > 0)
        sbfResult.append("Tm " + this.tmRejects + ", ");
      if (this.spacingRejects > 0)
        sbfResult.append("Primer/probe spacing: " + this.spacingRejects + ", ");
      if (this.gBaseRejects > 0) {
        sbfResult.append("Avoid G base " + this.gBaseRejects + ", ");
      }
      sbfResult.replace(sbfResult.length( ) - 2, sbfResult.length( ), ")");
      return sbfResult.toString( );
    }
    return "";
  }

  public int searchOligo(String target)
  {
    this.currentOligo = target;
    this.minEndLength = 2;
    this.sequenceText = this.sequence;
    this.sequenceLength = this.sequenceText.length( );

    // A result of 1 means neither orientation occurs, so no probe is built.
    if (locateOligo( ) == 1)
    {
      return this.resultCode;
    }

    prepare( );
    storeResult( );
    return this.resultCode;
  }

  /**
   * Only the not-found case writes resultCode. A hit in either orientation returns whatever value
   * resultCode already holds.
   */
  private int locateOligo( )
  {
    int sensePos = this.sequenceText.indexOf(this.currentOligo);

    if (sensePos <= -1)
    {
      int antiSensePos = this.sequenceText.indexOf(GeneralUtility.reverseComplement(this.currentOligo));

      if (antiSensePos < 0) {
        this.resultCode = 1;

        return 1;
      }

      // take the occurrence closest to the middle of the sequence
      int midpoint = this.sequenceText.length( ) / 2;
      int origin = antiSensePos;
      int proximity = Math.abs(midpoint - origin);

      // Visits every occurrence; a tie keeps the earlier one because the comparison is strict. For
      // example, in a 200-base sequence the midpoint is 100, and hits at 40 and 150 lie 60 and 50
      // away, so 150 is chosen.
      for (int i = origin; i != -1; i = this.sequenceText.indexOf(GeneralUtility.reverseComplement(this.currentOligo), i + 1))
      {
        int distance = Math.abs(midpoint - i);
        if (distance < proximity) {
          origin = i;
          proximity = distance;
        }
      }
      this.isAntiSense = true;
      this.foundPos = origin;
      this.snpMode = 1; this.currentOligo = this.currentOligo;
    }
    else
    {
      // take the occurrence closest to the middle of the sequence
      int midpoint = this.sequenceText.length( ) / 2;
      int origin = sensePos;
      int proximity = Math.abs(midpoint - origin);

      for (int i = origin; i != -1; i = this.sequenceText.indexOf(this.currentOligo, i + 1))
      {
        int distance = Math.abs(midpoint - i);
        if (distance < proximity) {
          origin = i;
          proximity = distance;
        }
      }
      this.snpMode = 0;
      this.foundPos = origin;
      this.strandOffset = 0;
    }
    return this.resultCode;
  }

  protected int storeResult( )
  {
    float result = computeProbeScore( );

    // Both strand slots then refer to one collection, which getFirstProbe relies on.
    this.sortedStrands[0].add(this.currentProbe);

    this.sortedStrands[1] = this.sortedStrands[0];
    return this.resultCode;
  }

  /**
   * Sums six squared terms, each scaled by an inverse factor from the superclass: repeat length,
   * Tm deviation from idealTm, the hairpin tm, the self-dimer tm, the hairpin dg and the
   * self-dimer dg.
   */
  protected float computeProbeScore( )
  {
    float f = 99.9F;
    StringBuffer seq = new StringBuffer(this.currentOligo);

    int runLen = super.longestRepeat(seq);

    // A run within the allowed maximum is counted one shorter, so a run of 1 adds nothing.
    if ((runLen > 0) && (runLen <= this.probeParams.getMaxRunLen( )))
      runLen--;
    float runLenTerm = this.inverseMaxRunLen * runLen;
    runLenTerm *= runLenTerm;

    AlignmentScore hpScore = super.scanHairpin(seq);
    AlignmentScore dhScore = super.scanSelfDimer(seq);

    int statBits = 0;
    int signalBits = 0;

    float hpTm = hpScore.tm;
    float dhAmbig = dhScore.tm;

    float dimerTerm = this.inverseDimerDG * hpScore.dg;
    dimerTerm *= dimerTerm;

    float ambigTerm = this.inverseAmbigDG * dhScore.dg;
    ambigTerm *= ambigTerm;

    float hpTerm = this.inverseHairpinDG * hpTm;
    hpTerm *= hpTerm;

    float dhTerm = this.inverseSelfDimerDG * dhAmbig;
    dhTerm *= dhTerm;

    float probeTm = super.dnaMeltingTemp(this.currentOligo);

    float tmTerm = this.scoreLimitA * (probeTm - this.idealTm);
    tmTerm *= tmTerm;

    float score = runLenTerm + tmTerm + hpTerm + dhTerm + dimerTerm + ambigTerm;

    // A fresh Probe is created on every call; fillProbeFields fills it from the found position and
    // these scores.
    this.currentProbe = new Probe( );

    fillProbeFields(probeTm, score, hpScore, dhScore);

    return score;
  }

  /**
   * A sense match at index 100 with length 20 is stored at 101, its 1-based start. An antisense
   * match there is stored at 120, its 1-based end. The setters receive values as mapped below; for
   * example, setDg gets the melting temperature and setTm gets the self-dimer tm.
   */
  public void fillProbeFields(float tm, float score, AlignmentScore hpAlign, AlignmentScore dhAlign)
  {
    try
    {
      if (!this.isAntiSense) {
        this.currentProbe.setPosition(this.foundPos + 1);
        this.currentProbe.setStrand(0);
      } else {
        this.currentProbe.setPosition(this.foundPos + this.currentOligo.length( ));
        this.currentProbe.setStrand(1);
      }

      this.currentProbe.setSequence(this.currentOligo);
      this.currentProbe.setLength(this.currentOligo.length( ));
      this.currentProbe.setRepeat(super.longestRepeat(new StringBuffer(this.currentOligo)));
      this.currentProbe.setDg(this.decimalFormat.parse(this.decimalFormat.format(tm)).floatValue( ));
      this.currentProbe.setGcPercent(this.decimalFormat.parse(this.decimalFormat.format(super.gcPercent(this.currentOligo))).floatValue( ));

      float dpercent = 0.0F;
      this.currentProbe.setEnergy(score);

      // This percentage is relative to maxScore, whereas pair percentages use energyBound.
      dpercent = (float)(100.0D * (1.0D - Math.sqrt(score / this.maxScore)));
      this.currentProbe.setScore(this.decimalFormat.parse(this.decimalFormat.format(dpercent)).floatValue( ));
      this.currentProbe.setIdentityLabel(GeneralUtility.identityLabel(this.currentProbe.getIdentity( )));
      this.currentProbe.setTm(this.decimalFormat.parse(this.decimalFormat.format(dhAlign.tm)).floatValue( ));
      this.currentProbe.setMismatch(dhAlign.mismatch);
      this.currentProbe.setSelfDimerDg(this.decimalFormat.parse(this.decimalFormat.format(dhAlign.dg)).floatValue( ));
      this.currentProbe.setCode(dhAlign.code);
      this.currentProbe.setLeftDg(this.decimalFormat.parse(this.decimalFormat.format(hpAlign.tm)).floatValue( ));
      this.currentProbe.setLeftCode(hpAlign.mismatch);
      this.currentProbe.setRightDg(this.decimalFormat.parse(this.decimalFormat.format(hpAlign.dg)).floatValue( ));
      this.currentProbe.setRightCode(hpAlign.code);
    }
    catch (Exception ex)
    {
      ex.printStackTrace( );
    }
  }

  public Probe getFirstProbe( )
  {
    return (Probe)this.sortedStrands[getStrand( )].first( );
  }

  @Override
  protected void onInit( )
  {
  }

  /**
   * Fetches the sequence by the run settings' id, normalizes it, and records its length. If the
   * fetch throws, the previous sequence value stays.
   */
  private void loadSequence2( )
  {
    try
    {
      this.sequence = AppContext.itsSeqModule.getSequence(this.runSettings.getSequenceId( ));
      this.sequence = GeneralUtility.normalizeSequence(this.sequence);
      this.rawSequenceLength = this.sequence.length( );
    }
    catch (Exception e)
    {
      e.printStackTrace( );
    }
  }
}
