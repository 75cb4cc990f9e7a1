/*
 * Checks one user-supplied SNP primer pair against a template instead of searching for new
 * primers. The forward primer and the reverse complement of the reverse primer are located in the
 * sequence, the stretch between them becomes the amplicon window, and each primer is scored at
 * that single fixed position. runDesign sets the order: getSearchLimit fixes the window and length
 * fields, the inherited tables are built, the sense and antisense checks score one position each,
 * and isReady calls selectCandidates to build one pair result carrying wild, SNP and mutant
 * amplicon melting data. buildCandidates then turns that result into PrimerPair records, and
 * buildErrorMessage reads the per-criterion flags set during scoring.
 */
package com.braderen.common.hrm.mutant;

import com.braderen.common.general.data.SequenceData;
import com.braderen.common.general.data.SearchOptions;
import com.braderen.common.general.utility.GeneralUtility;
import com.braderen.common.hrm.data.HRMManualPrimerParams;
import com.braderen.common.hrm.data.MutantAmpliconInfo;
import com.braderen.common.oligo.constraint.OligoScorer;
import com.braderen.common.oligo.data.DimerResult;
import com.braderen.common.oligo.data.ReactionConditions;
import com.braderen.common.oligo.data.ScoredPosition;
import com.braderen.common.primer.PrimerBundle;
import com.braderen.common.primer.data.PrimerPair;
import com.braderen.common.snp.data.Snp;
import com.braderen.common.snp.data.SnpRange;
import com.braderen.common.tempstruct.data.TemplateStruct;

import java.text.ParseException;
import java.util.ArrayList;
import java.util.List;

/**
 * Scores live in inherited matrices indexed by [start within the window][length offset], where a
 * primer's length is MINLENGTH2 plus that offset.
 */
public class SnpPrimerPair extends HrmPrimerSearch {
	
	/**
	 * Set when snpMatcher reports a match for the scored sense start and length in computeDeltaG;
	 * read back through initialize and hasSnpBindingFound.
	 */
	boolean  	snpBindingFound 	= false;
	/**
	 * Set when a primer lies inside the template range but ScoredPosition.rangePenalty returns 1
	 * or more; this class never clears it.
	 */
	boolean   rangeViolated = false;
	private HRMManualPrimerParams primerParams2;
	
	/**
	 * The longer primer gets the number of bases it has beyond MINLENGTH2 as its length index, and
	 * the shorter primer keeps 0; with equal primer lengths getSearchLimit leaves both values as
	 * they were.
	 */
	protected int senseOffset = 0;
	protected int antisenseOffset = 0;
	
	/**
	 * Taken from the parameters in the constructor; [SENSE] is searched in the sequence as
	 * written, [ANTISENSE] as its reverse complement.
	 */
	protected String[] primers2;
	/**
	 * Set once any mutant amplicon melts within the allowed wild-versus-mutant Tm difference;
	 * buildErrorMessage then appends ampliconTmRejects.
	 */
	private boolean ampliconTmDiffFound;
	private List oligoList;

	private List forwardCandidates2;
	private List reverseCandidates2;

	public final int SENSE=0;
	public final int ANTISENSE=1;
	
	
	private boolean evaluated = false;

	/**
	 * Reset at the start of buildCandidates and set when a primer end comes too close to the SNP;
	 * it zeroes the scores and replaces the whole error message.
	 */
	private boolean snpCriteriaFailed;

	protected SnpRange snpData = new SnpRange();
	
	TemplateStruct template2;

	/**
	 * Each flag records that one squared penalty term went above 1 for that strand in some scoring
	 * call; nothing in this class resets them, so they accumulate.
	 */
	private boolean senseRunsError;
	private boolean senseGcClampError;
	private boolean senseHairpinError;
	private boolean senseHairpinDimerError;
	private boolean senseSelfDimerError;
	private boolean senseSelfDimerPairError;
	private boolean senseTmError;
	private boolean senseTaError;
	private boolean sense3EndDGError;
	private boolean senseGcPercentError;
	private boolean antisenseRunsError;
	private boolean antisenseGcClampError;
	private boolean antisenseHairpinError;
	private boolean antisenseHairpinDimerError;
	private boolean antisenseSelfDimerError;
	private boolean antisenseSelfDimerPairError;
	private boolean antisenseTmError;
	private boolean antisenseTaError;
	private boolean antisense3EndDGError;
	private boolean antisenseGcPercentError;
	private String productSequence;

	/**
	 * Total number of G or C among the last five bases from the most recent countGcClamp call.
	 */
	private int gcCountLast5;
	
	/**
	 * Returns the same flag as hasSnpBindingFound and performs no setup of its own.
	 */
	public boolean initialize(){
		return snpBindingFound;
	}
	
	public boolean getRangeViolated() {
		return rangeViolated;
	}

	public SnpPrimerPair(String seq, Snp target, SequenceData sequenceData,	 HRMManualPrimerParams queryOptions,
			ReactionConditions buffers, SearchOptions advancedSettings,
			OligoScorer addition, TemplateStruct enumNum){
		super(seq, target, sequenceData, queryOptions, buffers,
				advancedSettings, addition,enumNum);
		
		// Optional template range that both scorers test for range violations; it may be null,
		// which skips that test.
		this.template2  = enumNum;
				
		primerParams2     = queryOptions;
		primers2 = primerParams2.getPrimers();

		// A single slot, because this class evaluates exactly one pair; selectCandidates writes
		// index 0.
		pairCandidates  = new DimerResult [1];
		tempOffset    = primerParams2.getAlternateOligoCount()+ 1;


		// Set parameters for primer selection.
		unusedCounter    = primerParams2.getMaxBasesFromEnd();
		optimizeTm    = primerParams2.getOptimizeTm();
		idealTa     = primerParams2.getIdealTa();
		// onDesignStart overwrites this with the configured search location before any scoring.
		minEndLength    = 2;
		// Each limit is 0.999 divided by a tolerance, so a deviation equal to the tolerance gives
		// a squared term just under 1 and only a larger one passes 1; for example a Tm tolerance
		// of 5 gives scoreLimitA 0.1998.
		scoreLimitA    = (float) 0.999/primerParams2.getTmTolerance();
		scoreLimitB       = (float) 0.999/primerParams2.getTaTolrence();
		tmFactor    = (float) 0.999 / primerParams2.getCrossDimerInternalDG();
		saltFactor    = (float) 0.999/ primerParams2.getCrossDimer3EndDG();
		mgFactor    = (float) 0.;

		minProductLen    = primerParams2.getMinProductLen();
		maxProductLen        = primerParams2.getMaxProductLen();
		// Reversed bounds are swapped, so 200 and 100 become 100 and 200 with midProductLen 150;
		// getSearchLimit later sets all three to the actual amplicon length.
		if(minProductLen > maxProductLen) {
			int tempvar;
			tempvar = minProductLen;
			minProductLen = maxProductLen;
			maxProductLen = tempvar;
		}
		midProductLen = (minProductLen + maxProductLen) / 2;

		// These work as caps: a primer score reaching 8 is stored as 7.9, and selectCandidates
		// adds both into the pair energy budget.
		tmLow    = (float) 8;
		tmHigh    = (float) 8;
	}
	
	/**
	 * The inherited initialization hook does nothing here.
	 */
	@Override
	protected void onInit() {
	}


	/**
	 * Runs prepare() and then scores only one sense position: start leftMargin with length offset
	 * senseOffset, which is where getSearchLimit placed the forward primer. The score goes into
	 * energyMatrixC and sortedStrands[SENSE], so selectCandidates finds it as the first entry.
	 * Always returns true.
	 */
	@Override
	protected boolean checkSenseCandidates() {
		prepare(); 
		candidateCount = 0;
		int index = -1;
		int i, j;
		float deltaG;
		i = senseOffset;
		j=leftMargin;
		deltaG = computeDeltaG (j, i);
		energyMatrixC[j][i] = deltaG;
		sortedStrands[SENSE].add(new ScoredPosition(j,i,energyMatrixC[j][i]));
		
		
		return true;
	}

	/**
	 * computeThreePrimeClamp is called before estimateTm, which reads gcClampThreePrime. Only one
	 * antisense position is scored: searchStart, the reverse site's start within the window, with
	 * length offset antisenseOffset. Always returns true.
	 */
	@Override
	protected boolean checkAntisenseCandidates() { 
		computeThreePrimeClamp ();
		int i = antisenseOffset;
		int j = searchStart;
		energyMatrixD[j][i] = estimateTm(j,i);
		sortedStrands  [ANTISENSE].add (new ScoredPosition(j,i,energyMatrixD[j][i]));
		
		return true;
	}

	
	/**
	 * Scores the sense primer at baseIndex with length MINLENGTH2 plus seqLength as a sum of
	 * squared, normalized penalties: runs, GC clamp, three self-energy tables plus a fourth one,
	 * Tm or Ta deviation, and 3' end stability. Any term above 1 sets the matching sense error
	 * flag. The total is capped below tmLow and stored in energyMatrixC, and the call also updates
	 * the SNP binding and range flags.
	 */
	@Override
	protected float computeDeltaG (int baseIndex, int seqLength) {
		
		int compStartIndex;
		float  deltaG = 0.0f;
		float  tempTa = (float) 0.0;
		
		// Placeholder until the real sum is written further down.
		energyMatrixC[baseIndex][seqLength] = (float) 99.9;
		
		float basicTmValue=0.0f;
		// Ta mode needs a reference Tm: computeBasicTm over the window when minEndLength is 6,
		// otherwise basicMeltingTemp of up to midProductLen bases from baseIndex, shortened at the
		// window end.
		if (!optimizeTm) {
			if (minEndLength == 6) {
				basicTmValue = (float)computeBasicTm(baseIndex,sequenceLength-1);
			}
			else {
				int baseLen=Math.min(midProductLen,sequenceLength-baseIndex);
				basicTmValue = (float)basicMeltingTemp(sequenceText.substring(baseIndex,baseIndex+baseLen));
			}
		}
		
		
		
		// Because seqLength equals senseOffset in the only call, this is the full sense primer
		// length.
		compStartIndex  = MINLENGTH2 + senseOffset;
		taLow   = 0.0f;

		// Run length penalty
		int runValue = runMatrix[baseIndex][seqLength];
		// A run length between 1 and the allowed maximum is reduced by one before scaling; longer
		// runs are scaled as they are.
		float a;
		if(runValue > 0 && runValue <= primerParams2.getMaxRunLen())
			runValue = runValue- 1;
		a = inverseMaxRunLen * runValue;	
		a = a * a;
		
		float b = 0;
		float c = 0;
		float d = 0;
		float e = 0;
		float f = 0;
		float g = 0;
		float h = 0;
		
		
		// The clamp shortfall is the configured minimum minus the G/C count read at the primer's
		// last base, divided by the minimum; a surplus goes negative and is clamped to 0 below.
		if (primerParams2.getMinGCClamp() > 0)
					b = (float) ((primerParams2.getMinGCClamp() - gcClampFivePrime[compStartIndex+baseIndex-1])/ primerParams2.getMinGCClamp());
		
		if(b < 0f)
			b = 0;
		b = b * b; // GC Clamp
		c = inverseHairpinDG * selfEnergyA[baseIndex][seqLength];
		c = c * c; 
		d = inverseDimerDG * selfEnergyC[baseIndex][seqLength];
		d = d * d;
		e = inverseSelfDimerDG * selfEnergyE[baseIndex][seqLength];
		e = e * e;
		
		f = inverseAmbigDG* selfEnergyG[baseIndex][seqLength];
		f = f * f;
		
	    // Tm of the primer itself; it is compared with idealTm in Tm mode and combined with the
	    // reference Tm in Ta mode.
	    tmMatrix[baseIndex][seqLength] = (float)dnaMeltingTemp (sequenceText.substring(baseIndex,baseIndex+compStartIndex));
	    
	    // Tm mode example: scoreLimitA 0.1998, primer Tm 62 and idealTm 60 give tempTa 0.3996 and
	    // g about 0.16; highTmCount and lowTmCount count deviations of at least 1 either way
	    // before squaring.
	    if (optimizeTm) {
	        taHigh = (float) 0.0;
	        tempTa = (float)( scoreLimitA * (tmMatrix[baseIndex][seqLength] - idealTm));
	       
			if (tempTa >= 1.0){
				highTmCount++;
			}
			if(tempTa <= -1.0){
				lowTmCount++;
			}
				
	       
			g = (tempTa * tempTa);
			
	      }
	      else {
	        // In Ta mode the Tm term is zero and the Ta deviation is halved before squaring, so it
	        // has to be twice as large to reach 1; the squared value is also kept in
	        // energyMatrixA.
	        g = (float) 0.0;
	        computedTa = computeClampScore (tmMatrix[baseIndex][seqLength], basicTmValue);
	        taHigh = (float)(scoreLimitB * (computedTa - idealTa))/2;
	        if (taHigh >= 1.0){
				highTaCount++;
			}
			if(taHigh <= -1.0){
				lowTaCount++;
			}
	        taHigh = taHigh * taHigh;
	        energyMatrixA [baseIndex][seqLength] = taHigh;
	        
	      }
      
	    // 3' end stability of the last five bases
	    spareMatrix[baseIndex][seqLength] = computeDuplexEnergy(compStartIndex+baseIndex-5,compStartIndex+baseIndex-1);
	    
	   
	   
	    // The duplex energy covers the primer's last five bases. h is 1 when its magnitude exceeds
	    // the limit, 0 when the energy is -4 or higher, and otherwise 1 minus a squared ratio; for
	    // example limit 9 and energy -6 give 1 - ((6-9)/(9-4))² = 0.64.
	    float max3endDg = primerParams2.get3EndDGlimit();
	    float min3endDg = 0;
	    
	    if(Math.abs(spareMatrix[baseIndex][seqLength]) > max3endDg)
			h = 1;
		else if(4.0f + spareMatrix[baseIndex][seqLength] >= 0)
			h = 0;
		else 
			h = 1 - (float) Math.pow(((Math.abs(spareMatrix[baseIndex][seqLength]) - primerParams2.get3EndDGlimit()) / (primerParams2.get3EndDGlimit() - 4)), 2);
	
		// A term exactly equal to 1 does not set a flag.
		if(a > 1)
			senseRunsError = true;
		if(b > 1)
			senseGcClampError = true;
		if(c > 1)
			senseHairpinError = true;
		if(d> 1)
			senseHairpinDimerError = true;
		if(e > 1)
			senseSelfDimerError = true;
		if(f > 1)
			senseSelfDimerPairError = true;
		if(g > 1)
			senseTmError = true;
		if(taHigh > 1)
			senseTaError = true;
		if(h > 1)
			sense3EndDGError = true;
		
		// Checked only when GC% is enabled; a value outside the inclusive range sets the flag but
		// adds nothing to the score.
		if(primerParams2.isGCPerChecked()){
			float gcPercent = gcPercent(sequenceText.substring(baseIndex,baseIndex+compStartIndex));
			if(!(gcPercent >= primerParams2.getGCpercentageMin() && gcPercent <= primerParams2.getGCpercentageMax()))
				senseGcPercentError = true;
		}		

		// taLow is always 0 here, so the score is the sum of the penalty terms.
		energyMatrixC[baseIndex][seqLength] = taLow + a + b + c + d + e + f + g + taHigh+h ;
		candidateCount++;
		
	    	// With tmLow 8 a sum of 9.3 is stored as 7.9, so no single primer reaches the cap.
	    	if(energyMatrixC[baseIndex][seqLength] >= tmLow)
		      energyMatrixC[baseIndex][seqLength] = tmLow - (float)0.1;

		    
			if(snpMatcher.matches(baseIndex, seqLength))
				snpBindingFound = true;
			
			// Only a primer lying strictly inside the template range is tested; positions are in
			// full-sequence coordinates, hence sequenceOffset is added. The position passed on is
			// measured from the range start: sequenceOffset 120, from 100 and baseIndex 0 give 20.
			if(template2 != null){
				int from = template2.getRangeFrom();
				int to = template2.getRangeTo();
				
				if(baseIndex+sequenceOffset > from && baseIndex+sequenceOffset+seqLength+MINLENGTH2 < to){
					int tmpFrom =sequenceOffset -from;
					float rangePenalty = ScoredPosition.rangePenalty(baseIndex + tmpFrom, seqLength, true);
					if(!(rangePenalty < 1))
						rangeViolated = true;	
				}
			}
			
		    return energyMatrixC[baseIndex][seqLength];
	}
	
	
	/**
	 * Antisense counterpart of computeDeltaG: scores the reverse site at baseIndex with length
	 * MINLENGTH2 plus seqLength, writes energyMatrixD and the antisense flags, and caps the total
	 * below tmHigh. Despite its name it returns this penalty score, not a melting temperature.
	 */
	@Override
	protected float estimateTm (int baseIndex, int seqLength) {
		
		int compStartIndex;
		float  deltaG = 0;
		float  tempTa = 0f;
		
		energyMatrixD[baseIndex][seqLength] = 99.9f;

		float basicTmValue=0;
		// Outside search location 6, the reference Tm here is basicMeltingTemp of the whole
		// window, that is, the full amplicon.
		if (!optimizeTm) {
			if (minEndLength == 6) {
				basicTmValue = (float)computeBasicTm(baseIndex,sequenceLength-1);
			}
			else {
				int baseLen=sequenceText.length();
				basicTmValue = (float)basicMeltingTemp(sequenceText);
			}
		}
		
		
		
		compStartIndex  = MINLENGTH2 + seqLength;
		taLow   = 0.0f;
		// Run length penalty
		int runValue = runMatrix[baseIndex][seqLength];
		float a;
		if(runValue > 0 && runValue <= primerParams2.getMaxRunLen())
			runValue = runValue- 1;
		a = inverseMaxRunLen * runValue;	
		a = a * a;
		float b = 0;
		float c = 0;
		float d = 0;
		float e = 0;
		float f = 0;
		float g = 0;
		float h = 0;
		
		// The clamp count is read at baseIndex, the site's left end, which is the reverse primer's
		// 3' end on the other strand.
		if (primerParams2.getMinGCClamp() > 0)
					b = (float) ((primerParams2.getMinGCClamp() - gcClampThreePrime[baseIndex])/ primerParams2.getMinGCClamp());
		
		if(b < 0f)
			b = 0;
		b = b * b; // GC Clamp
		// Antisense self-energy tables are indexed from searchStart, so the row is baseIndex minus
		// searchStart; for the single scored position this is row 0.
		c = inverseHairpinDG * selfEnergyB[baseIndex-searchStart][seqLength];
		c = c * c; 
		d = inverseDimerDG * selfEnergyD[baseIndex-searchStart][seqLength];
		d = d * d;
		e = inverseSelfDimerDG * selfEnergyF[baseIndex-searchStart][seqLength];
		e = e * e;
		f = inverseAmbigDG* selfEnergyH[baseIndex-searchStart][seqLength];
		f = f * f;
		
		
			
		    // The site is reverse-complemented so that the Tm is computed for the reverse primer
		    // as it is written.
		    tmMatrix[baseIndex][seqLength] = (float)dnaMeltingTemp(GeneralUtility.reverseComplement(sequenceText.substring(baseIndex,baseIndex+compStartIndex)));
		    
		    if (optimizeTm) {
		        taHigh = (float) 0.;
		        tempTa = (float) (scoreLimitA * (tmMatrix[baseIndex][seqLength] - idealTm));
		       
				if (tempTa >= 1){
					highTmCount++;
				}
				if(tempTa <= -1.0){
					lowTmCount++;
				}
				g = (tempTa * tempTa);
					

				
		      }
		      else {
		        g = (float) 0.0;
		        computedTa = computeClampScore (tmMatrix[baseIndex][seqLength], basicTmValue);
		        taHigh = (float)(scoreLimitB * (computedTa - idealTa))/2;
		        if (taHigh >= 1){
					highTaCount++;
				}
				if(taHigh <= -1.0){
					lowTaCount++;
				}
		        taHigh = taHigh * taHigh;
		        energyMatrixB [baseIndex][seqLength] = taHigh;
		      }
		    
		    // 3' end stability of the first five bases
		    spareMatrix[baseIndex][seqLength] = computeDuplexEnergy(baseIndex, baseIndex+4);
		    
		    // Here the 3' end energy uses the site's first five bases, baseIndex to baseIndex+4,
		    // which pair with the reverse primer's 3' end; h follows the same three cases as the
		    // sense side.
		    float max3endDg = primerParams2.get3EndDGlimit();
		    float min3endDg = 0;
		    
		    if(Math.abs(spareMatrix[baseIndex][seqLength]) > max3endDg)
				h = 1; 
			else if(4.0f + spareMatrix[baseIndex][seqLength] >= 0)
				h = 0;
			else 
				h = 1 - (float) Math.pow(((Math.abs(spareMatrix[baseIndex][seqLength]) - primerParams2.get3EndDGlimit()) / (primerParams2.get3EndDGlimit() - 4)), 2);
			
			if(a > 1)
				antisenseRunsError = true;
			if(b > 1)
				antisenseGcClampError = true;
			if(c > 1)
				antisenseHairpinError = true;
			if(d> 1)
				antisenseHairpinDimerError = true;
			if(e > 1)
				antisenseSelfDimerError = true;
			if(f > 1)
				antisenseSelfDimerPairError = true;
			if(g > 1)
				antisenseTmError = true;
			if(taHigh > 1)
				antisenseTaError = true;
			if(h > 1)
				antisense3EndDGError = true;
			
			if(primerParams2.isGCPerChecked()){
				float gcPercent = gcPercent(sequenceText.substring(baseIndex,baseIndex+compStartIndex));
				if(!(gcPercent >= primerParams2.getGCpercentageMin() && gcPercent <= primerParams2.getGCpercentageMax()))
					antisenseGcPercentError = true;
			}
		// Same terms as the sense sum in a different order; candidateIndex, not candidateCount,
		// counts these calls.
		energyMatrixD[baseIndex][seqLength] = (taLow + a + c + d + e + f + g + taHigh + b + h );
		candidateIndex++;
	    if(energyMatrixD[baseIndex][seqLength] >= (tmHigh))
	      energyMatrixD[baseIndex][seqLength] = tmHigh - (float) 0.1;
		
	    // Same range test as the sense side; rangePenalty receives false to mark an antisense
	    // position.
	    if(template2 != null){
			int from = template2.getRangeFrom();
			int to = template2.getRangeTo();
			
			if(baseIndex+sequenceOffset > from && baseIndex+sequenceOffset+seqLength+MINLENGTH2 < to){
				int tmpFrom =sequenceOffset -from;
				float rangePenalty = ScoredPosition.rangePenalty(baseIndex + tmpFrom, seqLength, false);
				if(!(rangePenalty < 1))
					rangeViolated = true;	
			}
		}
	    
			
	    return energyMatrixD[baseIndex][seqLength];
	}
	
	
	/**
	 * Combines the one sense score and the one antisense score into a DimerResult in
	 * pairCandidates[0] and returns 1. The pair energy adds both primer scores, the squared Tm
	 * mismatch, an ambiguous-base term, the amplicon Ta term in Ta mode and squared cross-dimer
	 * terms, capped 0.2 below the budget. It also builds one mutant amplicon per allele, flags
	 * mutants melting too close to the wild amplicon, and stores the SNP-base amplicon with its
	 * Tm.
	 */
	@Override
	protected int selectCandidates(){
		DimerResult.setGlobalCount(MINLENGTH2);
		float [] rxValue = {(float) 0.0, (float) 0.0};
		float weighTaDiff = 0;
		// Set a constant limit for energy
		
		energyBudget = (float) 4.0;
		// In Ta mode the caps drop by one and the budget gains one: with caps of 8 the budget is 5
		// + 7 + 7 = 19, against 4 + 8 + 8 = 20 in Tm mode. The final block restores the caps and
		// takes one off the budget, so buildCandidates sees 18 in Ta mode.
		if (!optimizeTm) {
			tmLow -= 1.0f;
			tmHigh -= 1.0f;
			energyBudget += (float) 1.0;
		}
		// Range of energy and Tm values acceptable.
		energyBudget += tmLow + tmHigh;
		// Tm Difference Weight between primer pair members.
		float weighTmDiff = 0.999f / primerParams2.getMaxTmMismatch();				
		//Max N in Amplicon
		int maxAmpliconN = primerParams2.getMaxAmpliconN();
		// Declarations
		int overAllLen;
		baseOffset    = 0;
		// Initializations
		DimerResult dimerResult;
		ScoredPosition positionC = new ScoredPosition();
		ScoredPosition positionD = new ScoredPosition();

		// Each sorted set holds exactly the one position its check added.
		positionC = (ScoredPosition)sortedStrands [SENSE].first();
		positionD = (ScoredPosition)sortedStrands [ANTISENSE].first();
		
		int sS,eS,sA,eA;
		sS = positionC.startIndex;
		eS = positionC.endIndex;
		sA = positionD.startIndex;
		eA = positionD.endIndex;
		float largeFloatCap1 = Math.min (energyBudget, (float) 99.9);
		// Compute the energy combining sense and antisense primers
		float tempRx;

		tempRx=energyMatrixC[sS][eS] + energyMatrixD[sA][eA];
		
		// Squared Tm mismatch: a maximum mismatch of 5 gives weighTmDiff 0.1998, so a 2-degree gap
		// adds (0.1998 × 2)², about 0.16.
		tempRx +=(float)(weighTmDiff*(tmMatrix[sS][eS]-tmMatrix[sA][eA])*(weighTmDiff*(tmMatrix[sS][eS]-tmMatrix[sA][eA])));
		// Compute the amplicon length with or without overlap.
		overAllLen = eA+MINLENGTH2-sS+sA;
		// overAllLen runs from the sense start to the end of the reverse site (sA + MINLENGTH2 +
		// eA) minus sS. Ambiguous bases are counted from just after the sense primer to just
		// before the reverse site.
		float a = 0;
		int ambCount = countAmbiguousInRange(sS+MINLENGTH2+ eS, sA-1);
		
		// No ambiguous bases add 0 and more than the maximum add 99.9; otherwise 1 of a maximum of
		// 2 adds 0.4995², about 0.25.
		if(ambCount <= 0)
			a = 0;
		else if(ambCount > maxAmpliconN)
			a = (float)99.9;	
		else {
			a = (float)0.999 * ambCount/maxAmpliconN;
			a = a * a;
		}
		
		tempRx+=a;
		// Tm of the wild amplicon, later compared with each mutant.
		float min_tm = basicMeltingTemp(sequenceText.substring(sS,sS+overAllLen));
		
		
		float min_tm_first = Math.min(tmMatrix[sS][eS],tmMatrix[sA][eA]);
		// Amplicon Ta from the lower primer Tm and the amplicon Tm; in Ta mode a deviation of at
		// least 1 either way counts in highTaRejects or lowTaRejects and is added squared.
		float tempTa = computeClampScore (min_tm_first, min_tm);
		// Compute Ta stability of the amplicon.
		float b = 0;
		if(optimizeTm)
			b =   0;
		else{
			weighTaDiff = (float) (scoreLimitB * (tempTa - idealTa));
			
			
			
			if (weighTaDiff >= 1)
				highTaRejects++;
						
			if (weighTaDiff <= -1.0)
				lowTaRejects++;

			b = (weighTaDiff * weighTaDiff);
		}
		
		tempRx +=b;
		
		// Compute the overall stability of the amplicon.
		rxValue  = findBestPairing(sS,MINLENGTH2+eS,sA,MINLENGTH2+eA);
		// Cross-dimer energies between the two primers, scaled by the reciprocals of their limits
		// and added squared.
		float tmDimer = tmFactor * rxValue [0];
		float saltDimer = saltFactor * rxValue [1];
		
		tempRx = tempRx + tmDimer * tmDimer + saltDimer * saltDimer;
		
		// With a budget of 20, any total of 20 or more is stored as 19.8.
		if(tempRx >=largeFloatCap1)
			tempRx = largeFloatCap1-(float) 0.2;
		dimerResult = new DimerResult();
		
		
		// define modified (observed) and external unmodified (wild) alleles
		
		 String ampliconSeq  = sequence.substring(sS+sequenceOffset, sS+eA+sequenceOffset+overAllLen);
		 
		 
		
		// Compute amplicon Tm and Amplicon Tm Filter
		List modifiedAlleles = new ArrayList();
		
		 	// ampliconSeq is cut from the full sequence at the window start; refBase converts
		 	// snpPosition to an amplicon index by subtracting the amplicon start and 2.
		 	int refBase = snpPosition-(sS+sequenceOffset+2); //The position of Reference Base in amplicon
		 for(int i=0;i<snpData.getAlleles().size();i++){	
			 
			 String allele = (String)snpData.getAlleles().get(i);
			 String modifiedAllele = "";
			
			  
			  // For "Snp" (any case) or "MNP" the allele replaces as many bases as it has,
			  // starting at refBase+1; amplicon ACGTACGT, refBase 2 and allele A give ACGAACGT.
			  // Variant types not handled below leave modifiedAllele empty.
			  if(!(snpData.getVariantType().equalsIgnoreCase("Snp") || snpData.getVariantType().equals("MNP"))){
				  				 
				 if(snpData.getVariantType().equals("DIP")){
					 
					 // For "DIP": a reference containing '-' inserts the allele after refBase; a
					 // non-empty reference is replaced by the allele from refBase+1; an empty
					 // reference replaces the base at refBase.
					 String refAllele = snpData.getReferenceAllele();
					 
					 if(refAllele.indexOf('-') != -1){
						 modifiedAllele = ampliconSeq.substring(0, refBase+1)+allele+
						 ampliconSeq.substring(refBase+1);
					 }
					 else{
						 if(refAllele.length() > 0){
							 modifiedAllele = ampliconSeq.substring(0,refBase+1)+allele+
							 ampliconSeq.substring(refBase+refAllele.length()+1);
						 }
						 else{
							 modifiedAllele = ampliconSeq.substring(0, refBase)+allele+
							 ampliconSeq.substring(refBase+1);
						 }
						 
					 }
					 
				 }
				 else if(snpData.getVariantType().equals("Mixed")){
					 
					// "Mixed" inserts the allele after refBase; ACGTACGT with refBase 2 and allele
					// GG gives ACGGGTACGT.
					modifiedAllele = ampliconSeq.substring(0, refBase+1)+allele+
					 ampliconSeq.substring(refBase+1);
					 
				 }
				
			  }
			  else
				  modifiedAllele = ampliconSeq.substring(0, refBase+1)+allele+
			 ampliconSeq.substring(refBase+allele.length()+1);
		  
		
		  
		  		
		  float modifiedTm = basicMeltingTemp(modifiedAllele); 
		  
		  MutantAmpliconInfo infoBean = new MutantAmpliconInfo();
		  infoBean.setWildSequence(ampliconSeq);
		  infoBean.setMutantSequence(modifiedAllele);
		  infoBean.setMutantTm(modifiedTm);
		  modifiedAlleles.add(infoBean);
		  // A mutant whose Tm lies within getProdDiffWildMutant of the wild amplicon Tm sets
		  // ampliconTmDiffFound and adds a reject; the pair itself is still kept.
		  if(Math.abs(min_tm - modifiedTm) <= primerParams.getProdDiffWildMutant()){
		 	ampliconTmDiffFound = 	true;
		 	ampliconTmRejects++;
		  }
			
		}
		if(modifiedAlleles.size() > 0)
			dimerResult.setMembers(modifiedAlleles);
		
		// The SNP amplicon swaps the base at refBase for the SNP base; its Tm becomes the stored
		// result Tm, while the rating keeps using the wild amplicon Ta.
		String snpAmplicon = ampliconSeq.substring(0, refBase)+snp.getBase()+
		 ampliconSeq.substring(refBase+1);
		 
		min_tm = basicMeltingTemp(snpAmplicon);
		
		
		
		dimerResult.setBases(ampliconSeq);
		dimerResult.setLabel(snpAmplicon);
		dimerResult.setTm(min_tm);
	
		
		// Fill the dimerResult Class 
		dimerResult.setAll(sS,eS,sA,eA,tempRx,ambCount,tempTa,rxValue [0],rxValue [1], senseTag, antisenseTag);
		pairCandidates[0] = dimerResult;
		
		// Undoes the Ta-mode cap change, so repeated calls start again from caps of 8.
		if(!optimizeTm){
			tmLow += 1.0f;
			tmHigh += 1.0f;
			energyBudget -= (float) 1.0;
		}	
		
		return pairCandidates.length;
	}
	
	
	
	/**
	 * Applies the selectCandidates pair energy to the i-th entries of forwardCandidates2 and
	 * reverseCandidates2 together, without mutant or SNP amplicons, and writes result i into
	 * pairCandidates[i]. reverseCandidates2 must be at least as long as forwardCandidates2 and
	 * pairCandidates must have a slot per pair, or get or the array store throws.
	 */
	protected int buildAmplicons(){
		
		DimerResult.setGlobalCount(MINLENGTH2);
		float [] rxValue = {(float) 0.0, (float) 0.0};
		float weighTaDiff = 0;
		// Set a constant limit for energy
		
		energyBudget = (float) 4.0;
		if (!optimizeTm) {
			tmLow -= 1.0f;
			tmHigh -= 1.0f;
			energyBudget += (float) 1.0;
		}
		// Range of energy and Tm values acceptable.
		energyBudget += tmLow + tmHigh;
		// Tm Difference Weight between primer pair members.
		float weighTmDiff = 0.999f / primerParams2.getMaxTmMismatch();				
		//Max N in Amplicon
		int maxAmpliconN = primerParams2.getMaxAmpliconN();
		// Declarations
		int overAllLen;        // Length of amplicon
		baseOffset    = 0;
		// Initializations
		DimerResult dimerResult;
		ScoredPosition positionC = new ScoredPosition();
		ScoredPosition positionD = new ScoredPosition();
		
		for (int i = 0; i < forwardCandidates2.size(); i++) {
			positionC = (ScoredPosition)forwardCandidates2.get(i);
			positionD = (ScoredPosition)reverseCandidates2.get(i);
		
		
		int sS,eS,sA,eA;
		sS = positionC.startIndex;
		eS = positionC.endIndex;
		sA = positionD.startIndex;
		eA = positionD.endIndex;
		float largeFloatCap1 = Math.min (energyBudget, (float) 99.9);
		// Compute the energy combining sense and antisense primers
		float tempRx;

		tempRx=energyMatrixC[sS][eS] + energyMatrixD[sA][eA];
		
		tempRx +=(weighTmDiff*(tmMatrix[sS][eS]-tmMatrix[sA][eA])*(weighTmDiff*(tmMatrix[sS][eS]-tmMatrix[sA][eA])));
		// Compute the amplicon length with or without overlap.
		overAllLen = eA+MINLENGTH2-sS+sA;
		float a = 0;
		int ambCount = countAmbiguousInRange(sS+ eS, sA-1);
		
		if(ambCount <= 0)
			a = 0;
		else if(ambCount > maxAmpliconN)
			a = (float)99.9;	
		else {
			a = (float)0.999 * (float)ambCount/(float)maxAmpliconN;
			a = a * a;
		}
		
		tempRx+=a;
		float min_tm = basicMeltingTemp(sequenceText.substring(sS,sS+overAllLen));
					
		float min_tm_first = Math.min(tmMatrix[sS][eS],tmMatrix[sA][eA]);
		float tempTa = computeClampScore (min_tm_first, min_tm);
		// Compute Ta stability of the amplicon.
		float b = 0;
		if(optimizeTm)
			b =   0;
		else{
			weighTaDiff = (float) (scoreLimitB * (tempTa - idealTa));
			
			
			
			if (weighTaDiff >= 1)
				highTaRejects++;
						
			if (weighTaDiff <= -1.0)
				lowTaRejects++;

			b = (weighTaDiff * weighTaDiff);
		}
		
		tempRx +=b;
		
		// Compute the overall stability of the amplicon.
		rxValue  = findBestPairing(sS,MINLENGTH2+eS,sA,MINLENGTH2+eA);
		float tmDimer = tmFactor * rxValue [0];
		float saltDimer = saltFactor * rxValue [1];
		
		tempRx = tempRx + tmDimer * tmDimer + saltDimer * saltDimer;
		
		if(tempRx >=largeFloatCap1)
			tempRx = largeFloatCap1-(float) 0.2;
		dimerResult = new DimerResult();
		
		dimerResult.setAll(sS,eS,sA,eA,tempRx,ambCount,tempTa,rxValue [0],rxValue [1], senseTag, antisenseTag);
		pairCandidates[i] = dimerResult;
		
		}
		
		
		if(!optimizeTm){
			tmLow += 1.0f;
			tmHigh += 1.0f;
			energyBudget -= (float) 1.0;
		}	
		
		return pairCandidates.length;
	}
	
	
	/**
	 * Returns state: 1 when either primer site is missing, otherwise whatever value the steps
	 * leave. getSearchLimit has to run first because snpMatcher.setup and the precomputations use
	 * the window, offset and lengths it sets. Any exception is printed and the current state is
	 * returned.
	 */
	public int runDesign() {
		state = 0;
		try {
			onDesignStart();
			
			getSearchLimit();
			if (state != 0)
				return state;

			initializeSearch();
			
			snpMatcher.setup(sequenceLength, sequenceOffset+ offsetBias, lengthRange,
					MINLENGTH2);

			// The candidate checks read the run, self-energy and clamp tables, so these calls come
			// first; the antisense check runs only if the sense check returns true.
			encodeSequence();
			computeCumulativeEnergies();
			computeRunLengths();
			findAmbiguousPositions();
			computeSelfPairs();
			
			// Choose the candidates suitable for amplification.
			if (checkSenseCandidates() && checkAntisenseCandidates())
				isReady();

		} catch (Exception e) {
			e.printStackTrace();
		}
		return state;
	}
	
	/**
	 * The search location becomes minEndLength; a value of 6 makes both scorers use computeBasicTm
	 * for the reference Tm.
	 */
	@Override
	protected void onDesignStart() {  
		minEndLength = primerParams2.getSearchLocation();
	}

	/**
	 * Derives a search window from the DimerResults in oligoList. The window runs from the
	 * smallest startA to the largest startB+endB, and MINLENGTH2 and maxLength become the smallest
	 * and largest of all endA and endB values (dRight ends as the minimum, dLeft as the maximum).
	 * The remaining counts follow from the window length, minProductLen and searchStart.
	 */
	protected int computeBounds() {
		int from = 0;
		int to = 0;
		int exceptionCount = 0;

		int min=0, max=0;
		int left=Integer.MAX_VALUE;
		int right = 0;
		int dLeft = 0;
		int dRight = Integer.MAX_VALUE;
		
		DimerResult currentDimerList;
		// Compute bounds values
		for (int i = 0; i < oligoList.size(); i++) {
			currentDimerList = (DimerResult) oligoList.get(i);
			
			if(left> currentDimerList.startA){
				left= currentDimerList.startA;
				
			}
			
			if(right < currentDimerList.startB+currentDimerList.endB){
				right = currentDimerList.startB+currentDimerList.endB;
			}
			if(dRight > currentDimerList.endA){
				dRight = currentDimerList.endA;
			}
			if(dRight > currentDimerList.endB){
				dRight = currentDimerList.endB;
			}
			if(dLeft < currentDimerList.endA){
				dLeft = currentDimerList.endA;
				
			}
			if(dLeft < currentDimerList.endB){
				dLeft = currentDimerList.endB;
				
			}
		}
		// One is added because substring excludes its end index, so the base at startB+endB stays
		// in the window.
		right = right+1;
		min = dRight;
		max = dLeft;
		
		MINLENGTH2   = min;
		maxLength = max;
		lengthRange=Math.abs(dRight-dLeft)+1;
		
		sequenceOffset=left;
		sequenceText=sequence.substring(left,right);
		sequenceLength=sequenceText.length();
		
		leftMargin=0;
		// Example: window length 300 and minProductLen 150 give extraLength 149; with MINLENGTH2
		// 18 and maxLength 25, searchStart is max(18, 125) = 125.
		extraLength=Math.max(0,(sequenceLength-(minProductLen+1)));
		searchStart=Math.max(MINLENGTH2,(minProductLen-maxLength));
		
		extraOffset=Math.max(0,sequenceLength-MINLENGTH2);
	      hairpinCount = 1+extraLength - leftMargin;
	      runCount=1+extraOffset-searchStart;
	      dimerCount=1+extraLength;
	      mismatchCount=1+extraOffset;
		
		return state;
	}

	
	
	@Override
	protected int getSearchLimit(){
		
		int errorCode =0;
		
		int snp_loc = snp.getSNPLocation();
		
		String fP = primers2[SENSE];
	    String rPr = GeneralUtility.reverseComplement (primers2[ANTISENSE]);
		
		int iP = sequence.indexOf (primers2[SENSE]);
		int jP = -1;

		
		if (iP != -1) {
	      if (sequence.indexOf (rPr, iP+fP.length()) != -1) {
	    	  jP = sequence.indexOf (rPr, iP+fP.length());
	      }
	      if (jP != -1) {
	        errorCode = 1;
	      }
	    }

		// errorCode is 1 only when both sites were found.
		if(errorCode == 0){
			state = 1; 
			return state; 
			}
		
		if(!isSnpInRange(iP, primers2[SENSE].length(), jP)){
			setErrorMessage("Primer pair "+PrimerBundle.getValue("SNP_BINDING_ERR_MSG"));
			return state;
		}
      else{
    	  
    	// MINLENGTH2 and maxLength are the shorter and longer primer lengths, and the longer
    	// primer's offset gets the difference; forward 22 and reverse 20 give MINLENGTH2 20,
    	// senseOffset 2, antisenseOffset 0 and lengthRange 3.
    	MINLENGTH2 = Math.min(primers2[SENSE].length(),primers2[ANTISENSE].length());
  		maxLength = Math.max(primers2[SENSE].length(), primers2[ANTISENSE].length());
  		  
  		if(fP.length() > rPr.length()){
  			senseOffset = maxLength-MINLENGTH2;
  			antisenseOffset = 0;
  		}
  		
  		if(fP.length() < rPr.length()){
  			senseOffset=0;
  			antisenseOffset = maxLength-MINLENGTH2;
  		}
  		
  		lengthRange = maxLength-MINLENGTH2+1;
  		
  		int left=0;
  		int right = 0;
  		left = iP;
    		
  			sequenceOffset =left;
  		 // With the offsets set as above, MINLENGTH2 plus antisenseOffset is the reverse primer
  		 // length, so right is the end of the reverse site, limited to the sequence length.
  		 right=  Math.min(jP+MINLENGTH2+antisenseOffset,sequence.length());
  			sequenceText=sequence.substring(left,right);
  			
  			leftMargin=0;
  			extraLength=0;
  			int modLen =snpData.getReferenceAllele().length(),max_len=-1,mut_len1 =-1;
  			
  			if(snpData.getAlleles().size() > 0)
  				max_len = ((String)snpData.getAlleles().get(0)).length();
  			
  			if(snpData.getAlleles().size() > 1){
	  			for(int i=1;i<snpData.getAlleles().size();i++){
	  				String modAllele = (String)snpData.getAlleles().get(i);
	  				
	  				if(modAllele.length() > max_len)
	  					max_len = modAllele.length();
	  				
	  			}
			}
			
  			max_len = (modLen >= max_len ? modLen: max_len);
  			
  			// Example: forward site at 10, reverse site at 80 and a reverse primer of 20 give a
  			// window from 10 to 100, searchStart and extraOffset 70 and a product length of 90;
  			// hairpinCount, runCount and dimerCount each come out as 1, and mismatchCount as 71.
  			searchStart=extraOffset=jP-iP;
  		sequenceLength=sequenceText.length();
  		hairpinCount = 1+extraLength - leftMargin;
  	      runCount=1+extraOffset-searchStart;
  	      dimerCount=1+extraLength;
  	      mismatchCount=1+extraOffset;
  	      
  	   //Set Snp Specific Min/Max Prod Len here
	  		  minProductLen=maxProductLen=searchStart+(MINLENGTH2+antisenseOffset)-leftMargin;
	      	  midProductLen=minProductLen;
		    return state;
      
      }
		
	}
	
	/**
	 * baseOffset receives the number of pair slots, 1, which bounds the loop in buildCandidates.
	 */
	@Override
	protected boolean isReady() {
		baseOffset = selectCandidates();
		return true;
	}
	
	/**
	 * Lists failing criteria for each strand after a bundle prefix, building letter codes A to H;
	 * the two hairpin flags share C and the two self-dimer flags share D. The trailing ", " is cut
	 * before " criteria." When both strands fail the same non-empty set, one pair message replaces
	 * both. The amplicon Tm reject count is appended, a failed SNP distance check replaces
	 * everything, and the result is "" when nothing failed.
	 */
	public String buildErrorMessage(){
		String msg="";
		StringBuffer senseCode = new StringBuffer("");
		StringBuffer antisenseCode = new StringBuffer("");
		
		if(senseRunsError || senseGcClampError || senseHairpinError || senseHairpinDimerError || senseSelfDimerError || senseSelfDimerPairError || senseTmError || senseTaError || sense3EndDGError || senseGcPercentError){
			msg = msg + PrimerBundle.getValue("SENSE_PRIMER_PARAM_ERROR_MSG");
			if(senseRunsError){
				msg = msg+"runs, ";
				senseCode.append("A");
			}
			if(senseGcClampError){
				msg = msg+"GC clamp, ";
				senseCode.append("B");
			}
			if(senseHairpinError || senseHairpinDimerError){
				msg = msg+"hairpin, ";
				senseCode.append("C");
			}
			if(senseSelfDimerError || senseSelfDimerPairError){
				msg = msg+"self dimer, ";
				senseCode.append("D");
			}
			if(senseTmError){
				msg = msg+"Tm, ";
				senseCode.append("E");
			}
			if(senseTaError){
				msg = msg+"Ta, ";
				senseCode.append("F");
			}
			if(sense3EndDGError){
				msg = msg+"3'end dG, ";
				senseCode.append("G");
			}
			if(senseGcPercentError){
				msg = msg+"GC%, ";
				senseCode.append("H");
			}
			// The block is entered only when some flag is set, so at least one ", " is there to
			// cut.
			msg = msg.substring(0,msg.length()-2);
			msg = msg +" criteria. ";
		}
		
	
		if(antisenseRunsError || antisenseGcClampError || antisenseHairpinError || antisenseHairpinDimerError || antisenseSelfDimerError || antisenseSelfDimerPairError || antisenseTmError || antisenseTaError || antisense3EndDGError || antisenseGcPercentError){
			msg = msg + PrimerBundle.getValue("ANTISENSE_PRIMER_PARAM_ERROR_MSG");
			if(antisenseRunsError){
				msg = msg+"runs, ";
				antisenseCode.append("A");
			}
			if(antisenseGcClampError){
				msg = msg+"GC clamp, ";
				antisenseCode.append("B");
			}
			if(antisenseHairpinError || antisenseHairpinDimerError){
				msg = msg+"hairpin, ";
				antisenseCode.append("C");
			}
			if(antisenseSelfDimerError || antisenseSelfDimerPairError){
				msg = msg+"self dimer, ";
				antisenseCode.append("D");
			}
			if(antisenseTmError){
				msg = msg+"Tm, ";
				antisenseCode.append("E");
			}
			if(antisenseTaError){
				msg = msg+"Ta, ";
				antisenseCode.append("F");
			}
			if(antisense3EndDGError){
				msg = msg+"3'end dG, ";
				antisenseCode.append("G");
			}
			if(antisenseGcPercentError){
				msg = msg+"GC%, ";
				antisenseCode.append("H");
			}
			msg = msg.substring(0,msg.length()-2);
			msg = msg +" criteria.";
		}
		
		// Identical non-empty codes mean both strands failed the same criteria, so the message is
		// rebuilt once for the pair.
		if((senseCode.toString().equals(antisenseCode.toString())) && senseCode.toString().length() != 0){
			msg = "";
			msg = msg + PrimerBundle.getValue("PRIMERPAIR_PARAM_ERROR_MSG");
			if(senseRunsError){
				msg = msg+"runs, ";
				
			}
			if(senseGcClampError){
				msg = msg+"GC clamp, ";
				
			}
			if(senseHairpinError || senseHairpinDimerError){
				msg = msg+"hairpin, ";
				
			}
			if(senseSelfDimerError || senseSelfDimerPairError){
				msg = msg+"self dimer, ";
				
			}
			if(senseTmError){
				msg = msg+"Tm, ";
				
			}
			if(senseTaError){
				msg = msg+"Ta, ";
				
			}
			if(sense3EndDGError){
				msg = msg+"3'end dG, ";
				
			}
			if(senseGcPercentError){
				msg = msg+"GC%, ";
				
			}
			msg = msg.substring(0,msg.length()-2);
			msg = msg +" criteria. ";
			
		}
		

		if(ampliconTmDiffFound){
			msg = msg +" Amplicon Tm Diff. : "+ ampliconTmRejects;
		}
		
		if(snpCriteriaFailed)
			msg = PrimerBundle.getValue("SNP_EVAL_CRITERIA_FAILED_ERR_MSG");
		
		return msg;	
		
	}
	
	
	/**
	 * Converts each pair result below baseOffset into a PrimerPair numbered from 1 and returns
	 * them in senseChain. Ratings map to 0 to 100 as 100(1 - sqrt(rating/energyBudget)), so rating
	 * 2 with budget 20 gives 68.4. With SNP evaluation on, each mutant amplicon gets a rounded Tm,
	 * a Ta and a score, and the SNP amplicon's Tm, Ta and score go into the pair. A ParseException
	 * during rounding drops that pair.
	 */
	@Override
	public List buildCandidates() {
		int pairCount = 1;
	
		float dg = 0.0f;
		PrimerPair dimers;
		
		snpCriteriaFailed = false;
		List senseChain = new ArrayList();
		boolean addsnp = true;
		
		boolean evalsnpFlag = GeneralUtility.formatValue(runSettings);
		
		// A SNP location of Integer.MAX_VALUE turns SNP evaluation off whatever runSettings says.
		if(snp.getSNPLocation() == Integer.MAX_VALUE)
			evalsnpFlag = false;
		
		for (int i = 0; i < baseOffset; i++) {
			try{
				DimerResult dimerCandidate = pairCandidates[i];
			
				dimers = new PrimerPair();
				dimers.setPairNumber(pairCount++);
				int fA = dimerCandidate.startA;
				int fB = dimerCandidate.endA;
				int fC = dimerCandidate.startB;
				int fD = dimerCandidate.endB;
	 
				fillRecord(fA, fB, dimers.getSensePrimer());		// Forward Primer
				fillRecordReverse(fC, fD, dimers.getAntisensePrimer());// Reverse Primer
				
				dimers.setProductLength(dimerCandidate.getSpan());
				dimers.setScore(dimerCandidate.rating);
			
				// Amplicon text from the sense position up to the antisense position, both shifted
				// into window coordinates.
				productSequence = sequenceText.substring(dimers.getSensePrimer().getPosition() - sequenceOffset, dimers.getAntisensePrimer().getPosition() - sequenceOffset);
				
				int primer1_end = dimers.getSensePrimer().getPosition()+dimers.getSensePrimer().getLength();
				int primer2_start = dimers.getAntisensePrimer().getPosition()-dimers.getAntisensePrimer().getLength();
				
				
				// With snpPosition 60 and a maximum of 5, the check fails when the sense end is
				// above 55 or the antisense start is below 65. The flag is reset only before the
				// loop, so once set it stays set for later pairs.
				if(primer1_end > (snpPosition - primerParams2.getMaxBasesFromSnp()) || primer2_start < (snpPosition + primerParams2.getMaxBasesFromSnp())){
					snpCriteriaFailed =  true;
					dimers.getSensePrimer().setScore(0.0f);
					dimers.getAntisensePrimer().setScore(0.0f);
				}
				
				dimers.setSenseSeq(productSequence);
				senseCounter = 0;
				antisenseCounter = 0;
			
				dimers.setScore(dimerCandidate.rating);

				float cC;
				cC = (float) (100*(1-Math.sqrt(dimerCandidate.rating/energyBudget)));
				
				//Primer Pair Score
				
				if(snpCriteriaFailed)
					dimers.setProductTm((float) 0);
				else
					dimers.setProductTm((oneDecimalFormat.parse(oneDecimalFormat.format(cC)))
						.floatValue());
				
				dimers.setProductTm(GeneralUtility.identityLabel(dimers.getProductTm()));
				
				dimers.setDimerDg(oneDecimalFormat.parse(oneDecimalFormat.format(dimerCandidate.energy))
						.floatValue());
				float mD=dimerCandidate.energy;
			
				// The Ta field receives computeBasicTm from the forward start to the last base of
				// the reverse site.
				float deltaT5 = computeBasicTm(fA,fC+MINLENGTH2+fD-1);  
				 
				dimers.setProductTa(oneDecimalFormat.parse(oneDecimalFormat.format(deltaT5))
						.floatValue());
			
		
				fillPrimerDetails(dimers, dimerCandidate);
			
				//add Amplicon Modifications
				
				if(evalsnpFlag){
				
				// Each mutant score takes the pair rating, removes the squared Ta term built from
				// the pair energy, adds the mutant's own squared Ta deviation, and maps the result
				// to 0 to 100 with the same formula as cC.
				List modifiedAlleles = dimerCandidate.getMembers();
				List diffAmpliconSet = new ArrayList();
				for(int j=0;j<modifiedAlleles.size();j++){
				
					 dg = mD;
					
					MutantAmpliconInfo info = (MutantAmpliconInfo)modifiedAlleles.get(j);
					
				info.setMutantTm(oneDecimalFormat.parse(oneDecimalFormat.format(info.getMutantTm())).floatValue());
				float tempTa = (float) (scoreLimitB * (dg - idealTa));
				
				
				float ta5end =      tempTa*tempTa;
				
				float mutantTa = computeClampScore(Math.min(dimers.getSensePrimer().getTm(), dimers.getAntisensePrimer().getTm()), info.getMutantTm());
				info.setMutantTa(oneDecimalFormat.parse(oneDecimalFormat.format(mutantTa)).floatValue());
				
				float mutantTaDiff = scoreLimitB * (mutantTa - idealTa);
				
				float temp = (float) (100*(1-Math.sqrt(((dimerCandidate.rating-ta5end+mutantTaDiff*mutantTaDiff)/energyBudget))));
				info.setScore(oneDecimalFormat.parse(oneDecimalFormat.format(temp)).floatValue());
				
					diffAmpliconSet.add(info);
				}
				
				dimers.setWarnings(diffAmpliconSet);
				
				int location = snpPosition - dimers.getSensePrimer().getPosition();
				
				// The SNP amplicon text goes into the antisense sequence, its rounded Tm into the
				// penalty, its Ta into the antisense Tm and its score into the sense Tm, which is
				// 0 when the SNP distance check failed.
				dimers.setAntisenseSeq(dimerCandidate.getLabel().toString());
				
				float templateTm = (float) dimerCandidate.getTm();
				
				templateTm = oneDecimalFormat.parse(oneDecimalFormat.format(templateTm)).floatValue();
				
				dimers.setPenalty((float)templateTm);
				
				
				float tempTa = (float) (scoreLimitB * (mD - idealTa));
				
				
				float ta5end =      tempTa*tempTa;
				
				float templateTa = computeClampScore(Math.min(dimers.getSensePrimer().getTm(), dimers.getAntisensePrimer().getTm()), templateTm);
				
				dimers.setAntisenseTm(oneDecimalFormat.parse(oneDecimalFormat.format(templateTa)).floatValue());
		
				float templateTaDiff = scoreLimitB * (templateTa - idealTa);
				
				float temp = (float) (100*(1-Math.sqrt(((dimerCandidate.rating-ta5end+templateTaDiff*templateTaDiff)/energyBudget)))); 
				
				temp = oneDecimalFormat.parse(oneDecimalFormat.format(temp)).floatValue();
				
				if(snpCriteriaFailed)
					dimers.setSenseTm((float) 0.0);
				else
					dimers.setSenseTm(temp);
				
				}
				
				// The ParseException handler sits after these adds, so a pair that fails rounding
				// is never added.
				dimers.setTmDiff((float)dimerCandidate.cycles);
				
				pairResults.add(dimers);
				if(addsnp){
					pairResults.add(dimers);
					senseChain.add(dimers);
				}
				
				
				}
				 catch (ParseException pe) {
						pe.printStackTrace(); 
				 }
				
			}
		
	    return senseChain;

		
	}
	
	
	/**
	 * Returns how many consecutive G or C bases end the sequence, looking back over at most five
	 * characters, while gcCountLast5 receives every G or C among those five; "AAGCATGC" returns 2
	 * and sets it to 3. Only uppercase G and C count, and a sequence shorter than five makes
	 * charAt throw.
	 */
	public int countGcClamp (String primerSenseSeq) {
	    // Declartions
	    int   rightMargin;
	    int   gc = 0;                           // #G+C 
	    boolean active = true;         // Increment gc when active.
	    // Count G or C in 5 terminal bases.
	    rightMargin = primerSenseSeq.length()-1;
	    gcCountLast5 = 0;
	    for (int l=rightMargin; l>rightMargin-5; l--) {
	      char ch = primerSenseSeq.charAt(l);
	      if (ch=='C' || ch=='G') {
	        if (active) gc++;
	        gcCountLast5++;
	      }
	      else {
	        active = false;
	      }
	    }
	    
	    return gc;
	  }
	
	
	public boolean hasSnpBindingFound() {
		return snpBindingFound;
	}

	
	public boolean hasRangeViolated() {
		return rangeViolated;
	}

	
	/**
	 * Always passes when SNP-specific evaluation is off. Otherwise the forward primer end
	 * (start+len) must lie below snpLoc minus getMaxBasesFromSnp, and end+1 above snpLoc plus it;
	 * start 10, length 20, SNP 50 and a maximum of 5 need 30 < 45 and end of at least 55.
	 */
	private  boolean isSnpInRange(int start, int len, int end){
		boolean snpBinding = false;
		int snpLoc = snp.getSNPLocation();
		
		if(!primerParams2.isSnpSpecificEvaluate())
			return true;
		
		if(!(((start+len)<(snpLoc-primerParams2.getMaxBasesFromSnp())  && (end+1)>(snpLoc+primerParams2.getMaxBasesFromSnp())))){
			return snpBinding;
		}
		return true;	
		
		
	}
	
	
	/**
	 * getSearchLimit and selectCandidates both read this allele data during runDesign, so it has
	 * to be set before that call.
	 */
	public void setSnpData(SnpRange snpData2) {
		this.snpData = snpData2;		
	}

	
}
