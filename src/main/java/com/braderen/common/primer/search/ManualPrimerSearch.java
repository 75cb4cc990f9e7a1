/*
 * Scores one user-given primer pair, or a list of imported pairs, against a template, instead of
 * searching for new primers. runSearch trims the template to the span the primers cover, then
 * calls the inherited preparation steps. initialize then scores each forward primer into
 * energyMatrixC, and checkAntisensePrimers scores each reverse primer into energyMatrixD. isReady
 * then combines each forward/reverse score pair into a DimerResult in bestPairs. The offsets, the
 * trimmed sequence and the cost ceilings tmLow/tmHigh are shared fields, so these steps must run
 * in that order.
 */
package com.braderen.common.primer.search;

import com.braderen.common.general.utility.GeneralUtility;
import com.braderen.common.general.utility.MessageDialog;
import com.braderen.common.general.data.SequenceData;
import com.braderen.common.general.data.SearchOptions;
import com.braderen.common.oligo.constraint.OligoScorer;
import com.braderen.common.oligo.data.DimerResult;
import com.braderen.common.oligo.data.ReactionConditions;
import com.braderen.common.oligo.data.ScoredPosition;
import com.braderen.common.primer.PrimerBundle;
import com.braderen.common.primer.data.ManualPrimerParams;
import com.braderen.common.snp.data.Snp;
import com.braderen.common.tempstruct.data.TemplateStruct;

import java.util.ArrayList;
import java.util.List;

public class ManualPrimerSearch extends PrimerSearcher {
   protected ManualPrimerParams primerParams;
   /**
    * Length index of the forward primer: its length minus minLength2, so the longer primer of a
    * manual pair gets the length difference and the shorter gets 0.
    */
   protected int forwardOffset = 0;
   protected int reverseOffset = 0;
   /**
    * Manual primer pair: element 0 is the forward primer as it appears in the template, and
    * element 1 is the reverse primer, which is reverse-complemented before it is located.
    */
   protected String[] primers4;
   /**
    * Imported pairs as DimerResult, where startA/startB are absolute template positions and
    * endA/endB are primer lengths, as computeImportRange reads them.
    */
   private List importedPrimers;
   /**
    * Holds the scored positions built by initialize and checkAntisensePrimers in the same order as
    * importedPrimers; initParameters pairs them by index.
    */
   private List forwardImported;
   private List reverseImported;
   /**
    * Only the first constructor sets this; while it is null, templatePenalty returns 0.
    */
   private TemplateStruct templateStruct2;
   /**
    * Set to true while scoring and reported by isHomologyHit/isAvoidHit; nothing in this class
    * clears them.
    */
   protected boolean inHomologyRegion = false;
   protected boolean inAvoidRegion = false;
   /**
    * Only silences the not-found dialog in getSearchLimit; showErrorAndStop shows its dialog
    * regardless.
    */
   private boolean suppressDialog = false;

   /**
    * Sets the scoring scales from the parameters; the primer positions themselves are found later
    * by runSearch.
    */
   public ManualPrimerSearch(String sequence, Snp snp, SequenceData sequenceData, ManualPrimerParams primerParams, ReactionConditions conditions, SearchOptions searchOptions, OligoScorer scorer, TemplateStruct templateStruct) {
      super(sequence, snp, sequenceData, primerParams, conditions, searchOptions, scorer, templateStruct);
      this.primerParams = primerParams;
      this.primers4 = this.primerParams.getPrimers();
      // A manual search produces exactly one pair.
      this.bestPairs = new DimerResult[1];
      this.tempOffset = this.primerParams.getAlternateOligoCount() + 1;
      this.unusedCounter = this.primerParams.getMaxBasesFromEnd();
      this.optimizeTm = this.primerParams.getOptimizeTm();
      this.idealTa = this.primerParams.getIdealTa();
      this.minEndLength = 2;
      // Each scale maps a deviation equal to its tolerance or limit to 0.999; for example, a Tm
      // tolerance of 5 and a Tm 5 degrees off gives 0.999 before squaring.
      this.scoreLimitA = 0.999F / this.primerParams.getTmTolerance();
      this.scoreLimitB = 0.999F / this.primerParams.getTaTolrence();
      this.tmFactor = 0.999F / this.primerParams.getCrossDimerInternalDG();
      this.saltFactor = 0.999F / this.primerParams.getCrossDimer3EndDG();
      this.mgFactor = 0.0F;
      this.minProductLen = this.primerParams.getMinProductLen();
      this.maxProductLen = this.primerParams.getMaxProductLen();
      // Swaps a reversed range, so 300/100 becomes 100/300 with midProductLen 200.
      if (this.minProductLen > this.maxProductLen) {
         int unusedTemp = this.minProductLen;
         this.minProductLen = this.maxProductLen;
         this.maxProductLen = unusedTemp;
      }

      this.templateStruct2 = templateStruct;
      this.midProductLen = (this.minProductLen + this.maxProductLen) / 2;
      // Used as cost ceilings: a single primer's cost is capped at 7.9.
      this.tmLow = 8.0F;
      this.tmHigh = 8.0F;
   }

   /**
    * Same setup as the first constructor but leaves templateStruct2 null, so no template penalty
    * applies.
    */
   public ManualPrimerSearch(String sequence, Snp snp, SequenceData sequenceData, ManualPrimerParams primerParams, ReactionConditions conditions, SearchOptions searchOptions) {
      super(sequence, snp, sequenceData, primerParams, conditions, searchOptions);
      this.primerParams = primerParams;
      this.primers4 = this.primerParams.getPrimers();
      this.bestPairs = new DimerResult[1];
      this.tempOffset = this.primerParams.getAlternateOligoCount() + 1;
      this.unusedCounter = this.primerParams.getMaxBasesFromEnd();
      this.optimizeTm = this.primerParams.getOptimizeTm();
      this.idealTa = this.primerParams.getIdealTa();
      this.minEndLength = 2;
      this.scoreLimitA = 0.999F / this.primerParams.getTmTolerance();
      this.scoreLimitB = 0.999F / this.primerParams.getTaTolrence();
      this.tmFactor = 0.999F / this.primerParams.getCrossDimerInternalDG();
      this.saltFactor = 0.999F / this.primerParams.getCrossDimer3EndDG();
      this.mgFactor = 0.0F;
      this.minProductLen = this.primerParams.getMinProductLen();
      this.maxProductLen = this.primerParams.getMaxProductLen();
      if (this.minProductLen > this.maxProductLen) {
         int unusedTemp = this.minProductLen;
         this.minProductLen = this.maxProductLen;
         this.maxProductLen = unusedTemp;
      }

      this.midProductLen = (this.minProductLen + this.maxProductLen) / 2;
      this.tmLow = 8.0F;
      this.tmHigh = 8.0F;
   }

   /**
    * Import mode: leaves primers4 unset and sizes bestPairs to one entry per imported pair.
    */
   public ManualPrimerSearch(String sequence, Snp snp, SequenceData sequenceData, ManualPrimerParams primerParams, ReactionConditions conditions, SearchOptions searchOptions, List importedPrimers) {
      super(sequence, snp, sequenceData, primerParams, conditions, searchOptions);
      this.primerParams = primerParams;
      this.importedPrimers = importedPrimers;
      this.bestPairs = new DimerResult[importedPrimers.size()];
      this.tempOffset = primerParams.getAlternateOligoCount() + 1;
      this.unusedCounter = primerParams.getMaxBasesFromEnd();
      this.optimizeTm = primerParams.getOptimizeTm();
      this.idealTa = primerParams.getIdealTa();
      this.minEndLength = 2;
      this.scoreLimitA = 0.999F / primerParams.getTmTolerance();
      this.scoreLimitB = 0.999F / primerParams.getTaTolrence();
      this.tmFactor = 0.999F / primerParams.getCrossDimerInternalDG();
      this.saltFactor = 0.999F / primerParams.getCrossDimer3EndDG();
      this.mgFactor = 0.0F;
      this.minProductLen = primerParams.getMinProductLen();
      this.maxProductLen = primerParams.getMaxProductLen();
      if (this.minProductLen > this.maxProductLen) {
         int temp = this.minProductLen;
         this.minProductLen = this.maxProductLen;
         this.maxProductLen = temp;
      }

      this.midProductLen = (this.minProductLen + this.maxProductLen) / 2;
      this.tmLow = 8.0F;
      this.tmHigh = 8.0F;
   }

   @Override
   protected void onInit() {
   }

   @Override
   protected boolean initialize() {
      // The forward GC clamp table must exist before computeDeltaG reads gcClampFivePrime.
      this.computeFivePrimeClamp();
      this.candidateCount = 0;
      int beginRow;
      int beginRow2;
      DimerResult candidate;
      if (this.primerParams.isImportPrimers()) {
         this.forwardImported = new ArrayList();

         for(int i = 0; i < this.importedPrimers.size(); ++i) {
            candidate = (DimerResult)this.importedPrimers.get(i);
            // Converts the pair to a length index and a start relative to the trimmed sequence
            // whose origin is sequenceOffset.
            beginRow2 = candidate.endA - this.minLength2;
            beginRow = candidate.startA - this.sequenceOffset;
            // computeDeltaG derives the primer length from forwardOffset rather than from its
            // argument, so this must be set for each pair before scoring it.
            this.forwardOffset = beginRow2;
            this.leftMargin = beginRow;
            this.energyMatrixC[beginRow][beginRow2] = this.computeDeltaG(beginRow, beginRow2);
            this.forwardImported.add(new ScoredPosition(beginRow, beginRow2, this.energyMatrixC[beginRow][beginRow2]));
         }

         return true;
      } else {
         // Manual mode scores the single forward site at the start of the trimmed sequence, which
         // getSearchLimit sets up.
         beginRow2 = this.forwardOffset;
         beginRow = this.leftMargin;
         this.energyMatrixC[beginRow][beginRow2] = this.computeDeltaG(beginRow, beginRow2);
         // findPairs later reads this as the best forward entry.
         this.sortedStrands[0].add(new ScoredPosition(beginRow, beginRow2, this.energyMatrixC[beginRow][beginRow2]));
         return true;
      }
   }

   @Override
   protected boolean checkAntisensePrimers() {
      // Builds gcClampThreePrime, which estimateTm reads.
      this.computeThreePrimeClamp();
      int beginRow;
      int beginRow2;
      DimerResult candidate;
      if (this.primerParams.isImportPrimers()) {
         this.reverseImported = new ArrayList();

         for(int i = 0; i < this.importedPrimers.size(); ++i) {
            candidate = (DimerResult)this.importedPrimers.get(i);
            // Unlike the forward side, estimateTm takes the length index from its argument, so
            // reverseOffset here only records the last pair's value.
            beginRow2 = candidate.endB - this.minLength2;
            beginRow = candidate.startB - this.sequenceOffset;
            this.reverseOffset = beginRow2;
            this.energyMatrixD[beginRow][beginRow2] = this.estimateTm(beginRow, beginRow2);
            this.reverseImported.add(new ScoredPosition(beginRow, beginRow2, this.energyMatrixD[beginRow][beginRow2]));
         }

         return true;
      } else {
         beginRow2 = this.reverseOffset;
         // searchStart is where the reverse primer's site begins in the trimmed sequence.
         beginRow = this.searchStart;
         this.energyMatrixD[beginRow][beginRow2] = this.estimateTm(beginRow, beginRow2);
         this.sortedStrands[1].add(new ScoredPosition(beginRow, beginRow2, this.energyMatrixD[beginRow][beginRow2]));
         return true;
      }
   }

   // Scores the forward primer starting at i1 with length index i2; the result is capped just below tmLow.
   @Override
   protected float computeDeltaG(int i1, int i2) {
      float F = 0.0F;
      float mgScaleTm = 0.0F;
      // Placeholder cost that stays in place only if scoring throws before the final store.
      this.energyMatrixC[i1][i2] = 99.9F;
      if (!this.optimizeTm) {
         // The annealing-temperature path needs a product Tm: search location 6 uses
         // computeBasicTm to the sequence end, while other locations use the Tm of up to
         // midProductLen bases from the primer start.
         mgScaleTm = this.minEndLength == 6 ? this.computeBasicTm(i1, this.sequenceLength - 1) : this.basicMeltingTemp(this.sequenceText.substring(i1, i1 + Math.min(this.midProductLen, this.sequenceLength - i1)));
      }

      // Primer length in bases.
      int i = this.minLength2 + this.forwardOffset;
      this.taLow = 0.0F;
      // A run length within the allowed maximum counts one less; it is then scaled and squared
      // like the other penalties.
      int runLen = this.bestRunScores[i1][i2];
      if (runLen > 0 && runLen <= this.primerParams.getMaxRunLen()) {
         --runLen;
      }

      float runPenalty = this.inverseMaxRunLen * runLen;
      runPenalty *= runPenalty;
      float minGCClamp = this.primerParams.getMinGCClamp();
      float gcPenalty = 0.0F;
      if (minGCClamp > 0.0F) {
         // Reads the clamp value at the primer's last (3') base; for example, a minimum of 2 and a
         // value of 1 gives 0.5, squared to 0.25, and a value of 2 or more gives 0.
         gcPenalty = (minGCClamp - this.gcClampFivePrime[i1 + i - 1]) / minGCClamp;
         if (gcPenalty < 0.0F) {
            gcPenalty = 0.0F;
         } else {
            gcPenalty *= gcPenalty;
         }
      }

      float hairpinPenalty = this.inverseHairpinDG * this.selfEnergyA[i1][i2];
      hairpinPenalty *= hairpinPenalty;
      float dimerPenalty = this.inverseDimerDG * this.selfEnergyC[i1][i2];
      dimerPenalty *= dimerPenalty;
      float selfDimerPenalty = this.inverseSelfDimerDG * this.selfEnergyE[i1][i2];
      selfDimerPenalty *= selfDimerPenalty;
      float ambigPenalty = this.inverseAmbigDG * this.selfEnergyG[i1][i2];
      ambigPenalty *= ambigPenalty;
      // Caches the primer's Tm for the Tm-mismatch and annealing terms in findPairs.
      this.tmMatrix[i1][i2] = this.meltingTemp(this.sequenceText.substring(i1, i1 + i));
      float tmPenalty;
      if (this.optimizeTm) {
         this.taHigh = 0.0F;
         // Deviations beyond the tolerance, 1 or more in either direction, are tallied before
         // squaring.
         tmPenalty = this.scoreLimitA * (this.tmMatrix[i1][i2] - this.idealTm);
         if (tmPenalty >= 1.0F) {
            ++this.highTmCount;
         }

         if (tmPenalty <= -1.0F) {
            ++this.lowTmCount;
         }

         tmPenalty *= tmPenalty;
      } else {
         tmPenalty = 0.0F;
         // Without Tm optimisation the annealing temperature is scored instead, at half weight,
         // and also stored in energyMatrixA.
         this.lastTa = this.computeClampScore(this.tmMatrix[i1][i2], mgScaleTm);
         this.taHigh = this.scoreLimitB * (this.lastTa - this.idealTa) / 2.0F;
         if (this.taHigh >= 1.0F) {
            ++this.highTaCount;
         }

         if (this.taHigh <= -1.0F) {
            ++this.lowTaCount;
         }

         this.taHigh *= this.taHigh;
         this.energyMatrixA[i1][i2] = this.taHigh;
      }

      // Duplex energy of the last five bases, the 3' end.
      this.spareMatrix[i1][i2] = this.computeDuplexEnergy(i1 + i - 5, i1 + i - 1);
      float endDGLimit = this.primerParams.get3EndDGlimit();
      float endPenalty = 0.0F;
      // Above the limit the penalty is 1; between -4 and the limit it falls smoothly, so with a
      // limit of 9 and -6.5 it is 1-((6.5-9)/(9-4))^2 = 0.75; at -4 or above it is 0.
      if (Math.abs(this.spareMatrix[i1][i2]) > endDGLimit) {
         endPenalty = 1.0F;
      } else if (4.0F + this.spareMatrix[i1][i2] < 0.0F) {
         endPenalty = 1.0F - (float)Math.pow((Math.abs(this.spareMatrix[i1][i2]) - this.primerParams.get3EndDGlimit()) / (this.primerParams.get3EndDGlimit() - 4.0F), 2.0);
      }

      // Only raises a flag; the cost is unaffected.
      if (this.thermoModel.isInHomology(i1, i2)) {
         String message = "Primer pair lie in the homology region";
         this.inHomologyRegion = true;
      }

      // templatePenalty locates the primer in the full sequence, not from i1/i2.
      float templatePenalty = this.templatePenalty(true);
      if (templatePenalty >= 1.0F) {
         String message = "Primer pair lie in the avoid template region.";
         this.inAvoidRegion = true;
      }

      // Sum of squared terms; taLow is reset to 0 above, so it adds nothing here.
      this.energyMatrixC[i1][i2] = this.taLow + runPenalty + gcPenalty + hairpinPenalty + dimerPenalty + selfDimerPenalty + ambigPenalty + tmPenalty + this.taHigh + endPenalty + templatePenalty;
      ++this.candidateCount;
      // Keeps one bad term from dominating the pair total.
      if (this.energyMatrixC[i1][i2] >= this.tmLow) {
         this.energyMatrixC[i1][i2] = this.tmLow - 0.1F;
      }

      return this.energyMatrixC[i1][i2];
   }

   // Scores the reverse primer starting at i1 with length index i2; the result is capped just below tmHigh.
   @Override
   protected float estimateTm(int i1, int i2) {
      float F = 0.0F;
      float mgScaleTm = 0.0F;
      // Swapped names: i1x is the length index and i2x is the start of the reverse site.
      int i1x = i2;
      int i2x = i1;
      this.energyMatrixD[i2x][i1x] = 99.9F;
      if (!this.optimizeTm) {
         if (this.minEndLength == 6) {
            mgScaleTm = this.computeBasicTm(i2x, this.sequenceLength - 1);
         } else {
            this.sequenceText.length();
            // Outside search location 6, the whole trimmed sequence serves as the product for the
            // annealing estimate.
            mgScaleTm = this.basicMeltingTemp(this.sequenceText);
         }
      }

      // Reverse primer length in bases.
      int i = this.minLength2 + i1x;
      this.taLow = 0.0F;
      int runLen = this.bestRunScores[i2x][i1x];
      if (runLen > 0 && runLen <= this.primerParams.getMaxRunLen()) {
         --runLen;
      }

      float runPenalty = this.inverseMaxRunLen * runLen;
      runPenalty *= runPenalty;
      float minGCClamp = this.primerParams.getMinGCClamp();
      float gcPenalty = 0.0F;
      if (minGCClamp > 0.0F) {
         // The reverse primer's 3' end pairs with the leftmost base of its site, so the clamp is
         // read at the site start.
         gcPenalty = (minGCClamp - this.gcClampThreePrime[i2x]) / minGCClamp;
         if (gcPenalty < 0.0F) {
            gcPenalty = 0.0F;
         } else {
            gcPenalty *= gcPenalty;
         }
      }

      // The reverse self-energy tables start at searchStart, so rows are offset by it.
      float hairpinPenalty = this.inverseHairpinDG * this.selfEnergyB[i2x - this.searchStart][i1x];
      hairpinPenalty *= hairpinPenalty;
      float dimerPenalty = this.inverseDimerDG * this.selfEnergyD[i2x - this.searchStart][i1x];
      dimerPenalty *= dimerPenalty;
      float selfDimerPenalty = this.inverseSelfDimerDG * this.selfEnergyF[i2x - this.searchStart][i1x];
      selfDimerPenalty *= selfDimerPenalty;
      float ambigPenalty = this.inverseAmbigDG * this.selfEnergyH[i2x - this.searchStart][i1x];
      ambigPenalty *= ambigPenalty;
      // The reverse primer is the reverse complement of its site, so its Tm is taken on that.
      this.tmMatrix[i2x][i1x] = this.meltingTemp(GeneralUtility.reverseComplement(this.sequenceText.substring(i2x, i2x + i)));
      float tmPenalty;
      if (this.optimizeTm) {
         this.taHigh = 0.0F;
         tmPenalty = this.scoreLimitA * (this.tmMatrix[i2x][i1x] - this.idealTm);
         if (tmPenalty >= 1.0F) {
            ++this.highTmCount;
         }

         if (tmPenalty <= -1.0F) {
            ++this.lowTmCount;
         }

         tmPenalty *= tmPenalty;
      } else {
         tmPenalty = 0.0F;
         this.lastTa = this.computeClampScore(this.tmMatrix[i2x][i1x], mgScaleTm);
         this.taHigh = this.scoreLimitB * (this.lastTa - this.idealTa) / 2.0F;
         if (this.taHigh >= 1.0F) {
            ++this.highTaCount;
         }

         if (this.taHigh <= -1.0F) {
            ++this.lowTaCount;
         }

         this.taHigh *= this.taHigh;
         this.energyMatrixB[i2x][i1x] = this.taHigh;
      }

      // The first five bases of the site, which face the reverse primer's 3' end.
      this.spareMatrix[i2x][i1x] = this.computeDuplexEnergy(i2x, i2x + 4);
      float endDGLimit = this.primerParams.get3EndDGlimit();
      float endPenalty = 0.0F;
      if (Math.abs(this.spareMatrix[i2x][i1x]) > endDGLimit) {
         endPenalty = 1.0F;
      } else if (4.0F + this.spareMatrix[i2x][i1x] < 0.0F) {
         endPenalty = 1.0F - (float)Math.pow((Math.abs(this.spareMatrix[i2x][i1x]) - this.primerParams.get3EndDGlimit()) / (this.primerParams.get3EndDGlimit() - 4.0F), 2.0);
      }

      if (this.thermoModel.isInHomology(i1, i2)) {
         String message = "Primer pair lie in the homology region";
         this.inHomologyRegion = true;
      }

      float templatePenalty = this.templatePenalty(false);
      if (templatePenalty >= 1.0F) {
         String message = "Primer pair lie in the void template region";
         this.inAvoidRegion = true;
      }

      this.energyMatrixD[i2x][i1x] = this.taLow + runPenalty + hairpinPenalty + dimerPenalty + selfDimerPenalty + ambigPenalty + tmPenalty + this.taHigh + gcPenalty + endPenalty + templatePenalty;
      // Counts reverse candidates separately from candidateCount.
      ++this.candidateIndex;
      if (this.energyMatrixD[i2x][i1x] >= this.tmHigh) {
         this.energyMatrixD[i2x][i1x] = this.tmHigh - 0.1F;
      }

      // Same cell as written above, since i1 equals i2x and i2 equals i1x.
      return this.energyMatrixD[i1][i2];
   }

   @Override
   protected int findPairs() {
      DimerResult.setGlobalCount(this.minLength2);
      float[] ADG = new float[]{0.0F, 0.0F};
      // Pair ceiling: 4 plus both primer ceilings, 20 with Tm optimisation; otherwise the primer
      // ceilings drop by one and the base rises by one, giving 19.
      this.maxScore = 4.0F;
      if (!this.optimizeTm) {
         // Restored at the end of this method.
         --this.tmLow;
         --this.tmHigh;
         ++this.maxScore;
      }

      this.maxScore += this.tmLow + this.tmHigh;
      float tmMismatchScale = 0.999F / this.primerParams.getMaxTmMismatch();
      int maxAmpliconN = this.primerParams.getMaxAmpliconN();
      this.baseOffset = 0;
      new ScoredPosition();
      new ScoredPosition();
      // Each strand holds a single entry in manual mode.
      ScoredPosition forwardBest = (ScoredPosition)this.sortedStrands[0].first();
      ScoredPosition reverseBest = (ScoredPosition)this.sortedStrands[1].first();
      int startA = forwardBest.startIndex;
      int endA = forwardBest.endIndex;
      int startB = reverseBest.startIndex;
      int endB = reverseBest.endIndex;
      // Product length from forward start to reverse end; for example, start 0, reverse start 180,
      // minLength2 20 and index 2 gives 202.
      int insertSize = startB + this.minLength2 + endB - startA;
      // Tm difference scaled so a gap equal to the allowed mismatch is about 1 before squaring.
      float mismatch = tmMismatchScale * (this.tmMatrix[startA][endA] - this.tmMatrix[startB][endB]);
      float score = Math.min(this.maxScore, 99.9F);
      float total = this.energyMatrixC[startA][endA] + this.energyMatrixD[startB][endB] + mismatch * mismatch;
      int n = 0;
      // Ambiguous bases counted from startA+endA up to just before the reverse site.
      n = this.countAmbiguousInRange(startA + endA, startB - 1);
      float ambiguityPenalty;
      // None gives 0, more than the allowed count gives 99.9, and otherwise the value is squared,
      // so 2 of 4 gives about 0.25.
      if (n <= 0) {
         ambiguityPenalty = 0.0F;
      } else if (n > maxAmpliconN) {
         ambiguityPenalty = 99.9F;
      } else {
         ambiguityPenalty = 0.999F * n / maxAmpliconN;
         ambiguityPenalty *= ambiguityPenalty;
      }

      total += ambiguityPenalty;
      float productTm = this.basicMeltingTemp(this.sequenceText.substring(startA, startA + insertSize));
      // The annealing estimate uses the lower of the two primer Tms and the product Tm.
      float ta = this.computeClampScore(Math.min(this.tmMatrix[startA][endA], this.tmMatrix[startB][endB]), productTm);
      if (!this.optimizeTm) {
         // Unlike the per-primer term, this is not halved.
         float taPenalty = this.scoreLimitB * (ta - this.idealTa);
         if (taPenalty >= 1.0F) {
            ++this.highTaRejects;
         }

         if (taPenalty <= -1.0F) {
            ++this.lowTaRejects;
         }

         taPenalty *= taPenalty;
         total += taPenalty;
      }

      // Passes full primer lengths and returns internal and 3' cross-dimer energies, each scaled
      // to its limit and squared.
      float[] dimerEnergy = this.findBestPairing(startA, endA + this.minLength2, startB, endB + this.minLength2);
      float internalPenalty = this.tmFactor * dimerEnergy[0];
      float endPenalty = this.saltFactor * dimerEnergy[1];
      total = total + internalPenalty * internalPenalty + endPenalty * endPenalty;
      // Keeps the total 0.2 below the pair ceiling.
      if (total >= score) {
         total = score - 0.2F;
      }

      DimerResult candidate = new DimerResult();
      candidate.setAll(startA, endA, startB, endB, total, n, ta, dimerEnergy[0], dimerEnergy[1], this.matchLength, this.matchOffset);
      this.bestPairs[0] = candidate;
      if (!this.optimizeTm) {
         ++this.tmLow;
         ++this.tmHigh;
      }

      // Always 1 here; isReady stores it in baseOffset.
      return this.bestPairs.length;
   }

   /**
    * Import-mode counterpart of findPairs: scores pair j from forwardImported[j] and
    * reverseImported[j], so both lists need the same length and order.
    */
   protected int initParameters() {
      DimerResult.setGlobalCount(this.minLength2);
      float[] ADG = new float[]{0.0F, 0.0F};
      this.maxScore = 4.0F;
      if (!this.optimizeTm) {
         --this.tmLow;
         --this.tmHigh;
         ++this.maxScore;
      }

      this.maxScore += this.tmLow + this.tmHigh;
      float tmMismatchScale = 0.999F / this.primerParams.getMaxTmMismatch();
      int maxAmpliconN = this.primerParams.getMaxAmpliconN();
      this.baseOffset = 0;
      new ScoredPosition();
      new ScoredPosition();

      for(int j = 0; j < this.forwardImported.size(); ++j) {
         ScoredPosition forwardPos = (ScoredPosition)this.forwardImported.get(j);
         ScoredPosition reversePos = (ScoredPosition)this.reverseImported.get(j);
         int startA = forwardPos.startIndex;
         int endA = forwardPos.endIndex;
         int startB = reversePos.startIndex;
         int endB = reversePos.endIndex;
         // Product length: reverse start plus reverse length minus forward start.
         int insertSize = startB + this.minLength2 + endB - startA;
         float mismatch = tmMismatchScale * (this.tmMatrix[startA][endA] - this.tmMatrix[startB][endB]);
         float score = Math.min(this.maxScore, 99.9F);
         float total = this.energyMatrixC[startA][endA] + this.energyMatrixD[startB][endB] + mismatch * mismatch;
         int n = 0;
         n = this.countAmbiguousInRange(startA + endA, startB - 1);
         float ambiguityPenalty;
         if (n <= 0) {
            ambiguityPenalty = 0.0F;
         } else if (n > maxAmpliconN) {
            ambiguityPenalty = 99.9F;
         } else {
            ambiguityPenalty = 0.999F * n / maxAmpliconN;
            ambiguityPenalty *= ambiguityPenalty;
         }

         total += ambiguityPenalty;
         float productTm = this.basicMeltingTemp(this.sequenceText.substring(startA, startA + insertSize));
         float ta = this.computeClampScore(Math.min(this.tmMatrix[startA][endA], this.tmMatrix[startB][endB]), productTm);
         if (!this.optimizeTm) {
            float taPenalty = this.scoreLimitB * (ta - this.idealTa);
            if (taPenalty >= 1.0F) {
               ++this.highTaRejects;
            }

            if (taPenalty <= -1.0F) {
               ++this.lowTaRejects;
            }

            taPenalty *= taPenalty;
            total += taPenalty;
         }

         float[] dimerEnergy = this.findBestPairing(startA, endA + this.minLength2, startB, endB + this.minLength2);
         float internalPenalty = this.tmFactor * dimerEnergy[0];
         float endPenalty = this.saltFactor * dimerEnergy[1];
         total = total + internalPenalty * internalPenalty + endPenalty * endPenalty;
         if (total >= score) {
            total = score - 0.2F;
         }

         DimerResult candidate = new DimerResult();
         candidate.setAll(startA, endA, startB, endB, total, n, ta, dimerEnergy[0], dimerEnergy[1], this.matchLength, this.matchOffset);
         // Results keep the order of the imported list.
         this.bestPairs[j] = candidate;
      }

      return this.bestPairs.length;
   }

   /**
    * Returns 0 on success and 1 when the manual pair is not found in the template.
    */
   public int runSearch() {
      this.state = 0;

      try {
         // Must come first: the search location selects the Tm path used during scoring.
         this.noop();
         if (this.primerParams.isImportPrimers()) {
            this.computeImportRange();
         } else {
            this.getSearchLimit();
         }

         // A failed lookup skips all preparation and scoring.
         if (this.state != 0) {
            return this.state;
         }

         this.prepare();
         this.thermoModel.configure(this.sequenceLength, this.sequenceOffset + this.offsetBias, this.lengthRange, this.minLength2);
         this.encodeSequence();
         this.computeCumulativeEnergies();
         this.computeEnergyLimits();
         this.findAmbiguousPositions();
         this.computeSelfPairs();
         // Reverse scoring runs only if forward scoring returned true; pairing runs only if both
         // did.
         if (this.initialize() && this.checkAntisensePrimers()) {
            this.isReady();
         }

         this.resultStore.finish();
      } catch (Exception ex) {
         ex.printStackTrace();
      }

      return this.state;
   }

   @Override
   protected void noop() {
      // Replaces the constructor's minEndLength of 2 with the search location; 6 selects
      // computeBasicTm in scoring.
      this.minEndLength = this.primerParams.getSearchLocation();
   }

   // Restricts the working sequence to the span covered by all imported primer pairs.
   protected int computeImportRange() {
      int startA = 0;
      int startB = 0;
      int min = Integer.MAX_VALUE;
      int rightBase = 0;
      int leftBase = 0;
      int maxWindow = 0;
      int minWindow = Integer.MAX_VALUE;

      int i;
      DimerResult candidate;
      int endB;
      // Collects the leftmost forward start, the rightmost reverse end, and the shortest and
      // longest primer length over all pairs; an empty list leaves min at Integer.MAX_VALUE, so
      // the substring call below throws and runSearch catches it.
      for(i = 0; i < this.importedPrimers.size(); ++i) {
         candidate = (DimerResult)this.importedPrimers.get(i);
         if (min > candidate.startA) {
            min = candidate.startA;
         }

         endB = candidate.startB + candidate.endB;
         if (rightBase < endB) {
            rightBase = endB;
         }

         if (minWindow > candidate.endA) {
            minWindow = candidate.endA;
         }

         if (minWindow > candidate.endB) {
            minWindow = candidate.endB;
         }

         if (maxWindow < candidate.endA) {
            maxWindow = candidate.endA;
         }

         if (maxWindow < candidate.endB) {
            maxWindow = candidate.endB;
         }
      }

      // Makes the substring end inclusive of the rightmost position; for example, pairs at 100/len
      // 20/280/len 22 and 120/18/300/20 give the text [100, 321) and lengths 18 to 22, so
      // lengthRange is 5.
      ++rightBase;
      i = rightBase;
      int windowSize = minWindow;
      this.minLength2 = minWindow;
      this.maxLength = maxWindow;
      this.lengthRange = Math.abs(maxWindow - minWindow) + 1;
      this.sequenceOffset = min;
      this.sequenceText = this.sequence.substring(min, i);
      this.sequenceLength = this.sequenceText.length();
      this.leftMargin = 0;
      // Sizes the search tables from the trimmed length and the product range; the counts below
      // follow from these bounds.
      this.extraLength = Math.max(0, this.sequenceLength - (this.minProductLen + 1));
      // Reverse sites start no earlier than the shortest primer length.
      this.searchStart = Math.max(windowSize, this.minProductLen - this.maxLength);
      this.extraOffset = Math.max(0, this.sequenceLength - windowSize);
      this.hairpinCount = 1 + this.extraLength - this.leftMargin;
      this.runCount = 1 + this.extraOffset - this.searchStart;
      this.dimerCount = 1 + this.extraLength;
      this.mismatchCount = 1 + this.extraOffset;
      return this.state;
   }

   // Locates the forward primer and, after it, the reverse complement of the reverse primer.
   @Override
   protected int getSearchLimit() {
      boolean isOk = true;
      // The reverse primer is searched as its reverse complement on the given strand, after the
      // forward match.
      String primerSequence1 = GeneralUtility.reverseComplement(this.primers4[1]);
      int location0 = this.sequence.indexOf(this.primers4[0]);
      int location1 = 0;
      if (location0 != -1) {
         // Only the first forward occurrence is used; the reverse must start after it.
         location1 = this.sequence.indexOf(primerSequence1, location0 + 1);
         if (location1 == -1) {
            isOk = false;
         }
      } else {
         isOk = false;
      }

      // Marks the result store done without an end message and sets state 1, which stops
      // runSearch.
      if (!isOk) {
         this.resultStore.setShowEndMsg(false);
         this.resultStore.setDone();
         if (!this.suppressDialog) {
            MessageDialog.showDlg(PrimerBundle.getValue("BEACON_PAIR_NOT_FOUND"));
         }

         this.state = 1;
         return this.state;
      } else {
         this.minLength2 = Math.min(this.primers4[0].length(), this.primers4[1].length());
         this.maxLength = Math.max(this.primers4[0].length(), this.primers4[1].length());
         int xd = Math.abs(this.primers4[0].length() - this.primers4[1].length());
         // The longer primer gets the length difference as its index; equal lengths keep the
         // current offsets.
         if (this.primers4[0].length() > this.primers4[1].length()) {
            this.forwardOffset = xd;
            this.reverseOffset = 0;
         }

         if (this.primers4[0].length() < this.primers4[1].length()) {
            this.forwardOffset = 0;
            this.reverseOffset = xd;
         }

         this.lengthRange = xd + 1;
         this.sequenceOffset = location0;
         // Trims from the forward site to past the reverse site, clipped to the sequence end; for
         // example, forward 20 nt at 100 and reverse 22 nt at 300 give [100, 324).
         this.sequenceText = this.sequence.substring(location0, Math.min(location1 + this.maxLength + this.reverseOffset, this.sequence.length()));
         this.leftMargin = 0;
         this.extraLength = 0;
         // Reverse site position within the trimmed text, 200 in the example above.
         this.searchStart = location1 - location0;
         this.extraOffset = this.searchStart;
         this.sequenceLength = this.sequenceText.length();
         this.hairpinCount = 1 + this.extraLength - this.leftMargin;
         this.runCount = 1 + this.extraOffset - this.searchStart;
         this.dimerCount = 1 + this.extraLength;
         this.mismatchCount = 1 + this.extraOffset;
         // Both product bounds equal the exact amplicon length: reverse start plus reverse length,
         // 222 in the example.
         this.minProductLen = this.searchStart + (this.minLength2 + this.reverseOffset) - this.leftMargin;
         this.maxProductLen = this.searchStart + (this.minLength2 + this.reverseOffset) - this.leftMargin;
         this.midProductLen = this.minProductLen;
         return this.state;
      }
   }

   @Override
   protected boolean isReady() {
      // Chooses the single-pair or imported-list pairing; either way it always returns true.
      if (!this.primerParams.isImportPrimers()) {
         this.baseOffset = this.findPairs();
      } else {
         this.baseOffset = this.initParameters();
      }

      return true;
   }

   /**
    * Returns 0 when there are no primer strings or no template structure, or when the primer lies
    * outside the template range; otherwise it returns the template scorer's value for the primer's
    * offset within that range.
    */
   public float templatePenalty(boolean pairA) {
      String[] primerStrings = ((ManualPrimerParams)this.parameters).getPrimers();
      if (primerStrings == null || this.templateStruct2 == null) {
         return 0.0F;
      } else {
         // Locates the primer the same way getSearchLimit does, ignoring the positions passed to
         // the scoring methods.
         int startIndex = pairA ? this.sequence.indexOf(primerStrings[0]) : this.sequence.indexOf(GeneralUtility.reverseComplement(primerStrings[1]), this.sequence.indexOf(primerStrings[0]) + 1);
         // Passed as a length beyond the minimum; endIndex adds the minimum back to get the full
         // end.
         int primerlength = primerStrings[pairA ? 0 : 1].length() - this.parameters.getMinLength();
         int endIndex = startIndex + primerlength + this.parameters.getMinLength();
         if (startIndex < this.templateStruct2.getRangeFrom() || endIndex > this.templateStruct2.getRangeTo()) {
            return 0.0F;
         } else {
            return this.templateScorer.score(startIndex - this.templateStruct2.getRangeFrom(), primerlength, pairA);
         }
      }
   }

   /**
    * Acts only while state is 0, so a second error keeps the first message.
    */
   private void showErrorAndStop(String errorMsg) {
      if (this.state == 0) {
         this.resultStore.setShowEndMsg(false);
         this.resultStore.setDone();
         MessageDialog.showDlg(errorMsg);
         this.state = 1;
      }

   }

   public boolean isHomologyHit() {
      return this.inHomologyRegion;
   }

   public boolean isAvoidHit() {
      return this.inAvoidRegion;
   }

   /**
    * Cost cap applied to forward primers; getCostCeilingReverse is the reverse one.
    */
   public float getCostCeiling() {
      return this.tmLow;
   }

   public float getCostCeilingReverse() {
      return this.tmHigh;
   }

   /**
    * Call before runSearch so the not-found case returns 1 without a dialog.
    */
   public void setSuppressDialog(boolean suppressDialog) {
      this.suppressDialog = suppressDialog;
   }
}
