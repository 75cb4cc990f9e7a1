package com.braderen.common.alphaprobe.mutant;

import com.braderen.common.alphaprobe.data.AlphaProbeParameters;
import com.braderen.common.alphaprobe.data.AlphaProbeTail;
import com.braderen.common.alphaprobe.data.AlphaProbeTailPhase;
import com.braderen.common.general.data.SearchOptions;
import com.braderen.common.general.data.SequenceData;
import com.braderen.common.general.utility.GeneralUtility;
import com.braderen.common.oligo.analysis.OligoThermodynamics;
import com.braderen.common.oligo.constraint.DefaultEnergyModel;
import com.braderen.common.oligo.constraint.OligoScorer;
import com.braderen.common.oligo.data.OligoCandidate;
import com.braderen.common.oligo.data.OligoParameters;
import com.braderen.common.oligo.data.ReactionConditions;
import com.braderen.common.oligo.data.ScoredPosition;
import com.braderen.common.probe.data.ProbeParameters;
import com.braderen.common.probe.design.AbstractProbeSearch;
import com.braderen.common.snp.data.Snp;

import java.text.ParseException;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

/**
 * Probe designer for AlphaProbe mutant discrimination. Candidates are scored
 * against the bead oligo repeat regions of the tails and checked for being
 * in phase with the tail repeat.
 */
public class AlphaProbeMutantDesigner extends AbstractProbeSearch {
    
    //parameters
    private OligoParameters oligoParameters;
    
    //dimer scoring variables
    protected int beadCrossDimers = 0;
    protected int tailPhaseCount = 0;
    protected float dimerScale = 0;
    
    //list of potential tails
    protected List tails;
    
    //constants
    private final int invalidValue = -1;
    
    //tail selection, probe type and dimer calculation
    protected int tailIndex;
    protected int probeType;
    protected OligoThermodynamics dimerCalculator;

    /**
     * Build a scorer for the conventional method.
     * @param seq the target to probe
     * @param currentSnp The snp we are interested in
     * @param resource the data about the sequence
     * @param parameters the oligo parameters to use (must be ProbeParameters)
     * @param reactionConds info about the conditions of the reaction
     * @param search info about what kind of search we want to do
     * @param tailList The tails of the sequence 
     * @param curTailIndex The current tail position we want use to score the mutants
     * @param type The type of the molecule we're designing
     */
    public AlphaProbeMutantDesigner(String seq, Snp currentSnp, SequenceData resource,
            OligoParameters parameters, ReactionConditions reactionConds, SearchOptions search,
            List tailList, int curTailIndex, int type) {
        super(seq, currentSnp, resource, parameters, reactionConds, search, new DefaultEnergyModel());
        
        //copy our data
        this.oligoParameters = parameters;
        this.tails = tailList;
        this.tailIndex = curTailIndex;
        this.probeType = type;
        // Scale factor so that a dimer energy equal to the configured bead cross-dimer dG maps to
        // 0.999. For example, a threshold of -10 gives -0.0999 per kcal, and a -10 dimer scales to
        // 0.999. The cast throws if the parameters are not AlphaProbeParameters, and a zero
        // threshold yields an infinite scale.
        this.dimerScale = 0.999f / ((AlphaProbeParameters) oligoParameters).getCDimerDG();
        this.errorMessage = "AlphaProbe";
        this.flagged = false;
        
        //set up data structures
        this.overlapProbes = new ArrayList();
        
        //the dimer calculator runs at a lower temperature to allow duplex
        ReactionConditions dimerCondition = new ReactionConditions(2);
        dimerCondition.setMgConc(reactionConds.getMgConc());
        dimerCondition.setMonovalentConc(reactionConds.getMonovalentConc());
        dimerCondition.setNucleicAcidConc(reactionConds.getNucleicAcidConc());
        dimerCondition.setTemperature(25.0f);
        this.dimerCalculator = new OligoThermodynamics(dimerCondition);
        
    }

    /**
     * Build a scorer for the conventional method, with separate scoring model.
     * 
     * @param seq the target to probe
     * @param currentSnp The snp we are interested in
     * @param resource information about the sequence
     * @param ovp the oligo parameters to use (must be ProbeParameters)
     * @param reactionConds info about the conditions of the reaction
     * @param search info about what kind of search we want to do
     * @param tailList The tails of the sequence 
     * @param curTailIndex The current tail position we want use to score the mutants
     * @param type The type of the molecule we're designing
     * @param thermoModel a specific scorer to use
     */
    public AlphaProbeMutantDesigner(String seq, Snp currentSnp, SequenceData resource,
            OligoParameters ovp, ReactionConditions reactionConds, SearchOptions search,
            List tailList, int curTailIndex, int type, OligoScorer thermoModel) {
       
        this(seq, currentSnp, resource, ovp, reactionConds, search, 
              tailList, curTailIndex, type);
        // Replaces the scorer set by the delegated constructor; it must come after this(...)
        // because that call runs first.
        this.thermoModel = thermoModel;
        
    }

    @Override
    protected void prepare() {
        //standard preparation for the matrices
        super.initArrays();
        
        // A minimum end length of 4 marks mutant mode here, which both prepare and initialize
        // test. The mg factor is lowered, and the score ceiling is raised by one so that penalties
        // below 1.0 added in the dimer checks stay under the ceiling.
        if (this.minEndLength == 4)
            this.mgFactor = 0.333f;
        this.maxScore += 1.0f;
    }

    @Override
    public int countCandidates() {
        int count = 0;
        // Progress target is the search limit divided by 12. Integer division truncates, so limits
        // below 12 report 0.
        int target = runSettings.getSearchLimit() / 6 / 2;

        resultStore.updateCurrentValue(target);
        updateSearchMode();
        if (getSearchLimit() == 0) {
            prepare();

            thermoModel.score(sequenceLength, sequenceOffset, lengthRange, minLength2);
            
            encodeSequence();
            computeCumulativeEnergies();
            computeSelfDimers();
            findAmbiguousPositions();
            computeCrossPairs();
            computeHairpins();
            computeDuplexPairs();

            // In mutant mode the position count is cleared because candidates are rebuilt from the
            // mutated sequence rather than counted here.
            if (this.minEndLength == 4)
                this.positionCount = 0;

            isReady();
        }
        resultStore.updateCurrentValue(target);
        return state;
    }

    /**
     * Find candidate positions for discriminator probes
     * @param col Column to search for candidates in.
     * @return array of probe iformation
     */
    @Override
    protected ArrayList collectProbes(int col) {
        ArrayList tmpList = new ArrayList();
        
        for (Iterator iter = sortedStrands[col].iterator(); iter.hasNext();) {
            ScoredPosition scpos = (ScoredPosition) iter.next();

            // skip excluded and unscorable positions
            if (isExcluded(scpos.startIndex, scpos.endIndex)) {
                continue;
            } 
            // 99.9 is the rejection sentinel used throughout, so such positions are never turned
            // into records.
            if (scpos.score == 99.9f) continue;

            AlphaProbeTailPhase p = new AlphaProbeTailPhase();
            p.setMutantKind(col);
            if(this.probeType == 4){
                p.setTailMode(4);
            }
            else{
                p.setTailMode(3);
            }
            if (col == 0) {
                // 0 means sense
                fillRecord(scpos.startIndex, scpos.endIndex, p);
            } else {
                fillRecordReverse(scpos.startIndex, scpos.endIndex, p);
            }
            
            //label each probe from its rating
            p.setLabel( GeneralUtility.identityLabel( p.getRating()) );
            tmpList.add(p);
        }
        
        return tmpList;
    }

    @Override
    public List initialize() {
        //candidate list returned
       List results = new ArrayList();    // scored list

       if (this.minEndLength == 4){
          // Mutant mode returns both the original and the mutated variant of each candidate;
          // otherwise only the chosen strand's plain candidates are returned.
          results = buildMutantProbes();
       }else{
          results = collectProbes(getStrand());
       }
       
       return results;   // scored list
    }


    @Override
    protected float computeDeltaG(int start, int inc) {
        // The result stays at maxScore (rejected) unless a valid position is out of phase with the
        // tail and its dimer penalty is below 1.
        float mismatchDG = this.maxScore;
        float maxMultiDimer = 0;
        
        float score = super.computeDeltaG(start, inc);
        //make sure the position is valid
        if(score < this.maxScore && start >= 0 && (start + (this.minLength2) + inc <= this.sequenceLength) ){
            AlphaProbeTail tail = (AlphaProbeTail) this.tails.get(tailIndex);
            int mismatchIndex = -1;
            // -1 means the junction base matches every base of the tail repeat, meaning it is in
            // phase with the tail; such positions are counted and rejected.
            mismatchIndex = this.forwardTailMismatch(start, inc, tail);
            if(mismatchIndex != -1){
                maxMultiDimer = this.otherTailScore(this.subsequenceString(start, start + this.minLength2 + inc - 1));
                maxMultiDimer *= this.dimerScale;
                // Squaring after scaling by 0.999 / the bead cross-dimer dG makes the penalty grow
                // with the square of the dimer strength. A dimer exactly as strong as that
                // threshold gives (0.999)^2, just under 1, so it is still accepted; anything
                // stronger reaches 1 or more and is counted as a bead cross dimer instead of
                // scored.
                maxMultiDimer *= maxMultiDimer;
                if(maxMultiDimer < 1.0f){
                    mismatchDG = score + maxMultiDimer;
                }else{
                    this.beadCrossDimers++;
                }
            }else{
                //tail in phase
                this.tailPhaseCount++;
            }
        }
        
        return mismatchDG;
    }

    @Override
    protected float estimateTm(int start, int inc) {
        float mismatchDG = this.maxScore;
        float maxMultiDimer = 0;
        
        float score = super.estimateTm(start, inc);
        
        //make sure the position is valid
        if(score > this.maxScore && start >= 0 && (start + (this.minLength2) + inc <= this.sequenceLength) ){
            AlphaProbeTail tail = (AlphaProbeTail) this.tails.get(tailIndex);
            int mismatchIndex = -1;
            mismatchIndex = this.backTailMismatch(start, inc, tail);
            if(mismatchIndex != -1){
                maxMultiDimer = this.otherTailScore(GeneralUtility.reverseComplement(this.subsequenceString(start, start + this.minLength2 + inc - 1)));
                maxMultiDimer *= this.dimerScale;
                maxMultiDimer *= maxMultiDimer;
                if(maxMultiDimer < 1.0f){
                    mismatchDG = score + maxMultiDimer;
                }else{
                    this.beadCrossDimers++;
                }
            }else{
                //tail in phase
                this.tailPhaseCount++;
            }
        }
        
        return mismatchDG;
    }

    @Override
    protected void fillRecord(int startIndex, int inc, OligoCandidate probe) {
        try{
            super.fillRecord(startIndex, inc, probe);
            AlphaProbeTailPhase tailProbe = (AlphaProbeTailPhase) probe;
            int phase = this.forwardTailMismatch(startIndex, inc, (AlphaProbeTail) this.tails.get(this.tailIndex));
            tailProbe.setTailPhase(phase);
        }catch(Exception e){e.printStackTrace();}
    }

    @Override
    protected void fillRecordReverse(int startIndex, int inc, OligoCandidate probe) {
        try{
            super.fillRecordReverse(startIndex, inc, probe);
            AlphaProbeTailPhase tailProbe = (AlphaProbeTailPhase) probe;
            int phase = this.backTailMismatch(startIndex, inc, (AlphaProbeTail) this.tails.get(this.tailIndex));
            tailProbe.setTailPhase(phase);
        }catch(Exception e){e.printStackTrace();}
    }
    
    @Override
    public int getStrand() {
		if(((ProbeParameters)oligoParameters).isOutputSenseProbe()) {
			return 0;
		}
		else {
			return 1;
		}
	}
    
	@Override
	public boolean isBestProbeSearch2() {
		return false;
	}
	
	@Override
	public int getNumNonOverlapProbes2() {
		return ((ProbeParameters)oligoParameters).getNumNonOverlapProbes();
	}
	
	@Override
	public void setNumNonOverlapProbes2(int numNonOverlapProbes2) {
		((ProbeParameters)oligoParameters).setNumNonOverlapProbes(numNonOverlapProbes2);
	}
    
    @Override
    protected String describeProblems() {
        StringBuffer buf = new StringBuffer(super.describeProblems());

        // Both counters add to the total problem count but are listed separately; a label is
        // appended only when its count is nonzero.
        int dimers = this.beadCrossDimers + this.tailPhaseCount;
        if (dimers > 0) {
            this.totalProblems += dimers;
            if (this.beadCrossDimers > 0) {
                buf.append("  Bead Cross Dimer: ");
                buf.append(this.beadCrossDimers);
            }
            if (this.tailPhaseCount > 0) {
                buf.append("  Phase with tail: ");
                buf.append(this.tailPhaseCount);
            }
        }

        return buf.toString();
    }
    
    @Override
    protected void resetCounters() {
        // The tail counters are cleared together with the base counters so that mutant rescoring
        // does not add to the counts from the first pass.
        super.resetCounters();
        
        this.beadCrossDimers = 0;
        this.tailPhaseCount = 0;
    }
        
    
    /**
     * Find the phase of the tail in relation to the tail of the mutant
     * @param start
     * @param inc
     * @param tail
     * @return Returns the phase of the tail
     */
    private int forwardTailMismatch(int start, int inc, AlphaProbeTail tail){
        int iMismatch = -1;
        String compTailRepeat;
        
        //adjust for phase
        start += this.minLength2 + inc;
        if(start < this.sequenceLength){
            //get character at tail-target junction
            char mismatchChar = this.sequenceText.charAt(start);
            
            //run through the reverse complement repeat region 
            //of the tail and see if we mismatch
            compTailRepeat = tail.getCompTailRptRegion();
            for(int i = 0; i < tail.getTailRepeatLength(); i++){
                if(mismatchChar != compTailRepeat.charAt(i)){
                    iMismatch = i;
                    break;
                }
            }
        }
        
        return iMismatch;
    }

    /**
     * Find the phase of the tail in relation to the tail of the mutant
     * (backwards)
     * @param start
     * @param inc
     * @param tail
     * @return the Tail's mutant's backward tail position
     */
    private int backTailMismatch(int start, int inc, AlphaProbeTail tail){
        int iMismatch = -1;
        String compTailRepeat;
        
        //adjust for phase
        start--;
        if(start > 0){
            //get character at tail-target junction
            char mismatchChar = this.sequenceText.charAt(start);
            
            //run through the reverse complement repeat region 
            //of the tail and see if we mismatch
            compTailRepeat = tail.getCompTailRptRegion();
            for(int i = 0; i < tail.getTailRepeatLength(); i++){
                if(mismatchChar != compTailRepeat.charAt(i)){
                    iMismatch = i;
                    break;
                }
            }
        }
        
        return iMismatch;
    }
    
    /**
     * Applies the SNP base to the sequence and rescores the candidates as mutant probes.
     * @return the original and the mutant candidates
     */
    @Override
    protected ArrayList buildMutantProbes() {
        ArrayList results = new ArrayList();
        String compClampRegion = "";

        // return value
        List candidates;  // candidate generator
        AlphaProbeTailPhase p, pNew;

        // get the correct set of probes, candidates for discriminator
        // probes
		int col = getStrand();
		// Candidates are collected from the unmutated arrays before the sequence is altered below,
		// so the originals keep their wild-type scores.
		candidates = collectProbes(col);    // got the candidates

		Iterator it = candidates.iterator();

		// now start mutating each one of the new ones.
		String baseMut = snp.getBase();   // mutate to
		StringBuffer buf = new StringBuffer(this.sequenceText);
		int temp = snpPosition - sequenceOffset; // mutate here
		// snpPosition is treated as 1-based relative to sequenceOffset, so the base at index temp
		// - 1 is replaced. This changes sequenceText for every later call on this object.
		buf.replace(temp - 1, temp, baseMut);
		this.sequenceText = buf.toString();

		// arrays needed for mutant mode
		this.resetCounters();
		this.encodeSequence();
		this.computeCumulativeEnergies();
		this.computeSelfDimers();
		this.findAmbiguousPositions();
		this.computeCrossPairs();    // no hairpins

        int offset;
        float score;
		int totalProbes = 0;
		
		// walk over probes, each one of them mutate and find perfect candidate
        while (it.hasNext()) {
			totalProbes++;
            p = (AlphaProbeTailPhase) it.next();
			// mark the originals which go to the main list
            if (col == 0 ){
                p.setMutantKind(2);
            }else{
                p.setMutantKind(4);
            }

            // This first value is discarded on both branches; the sense start is the position
            // minus the offset minus 1. For the antisense strand, the probe length is subtracted
            // because the position marks the other end.
            offset = p.getLength() - this.minLength2;
            if (getStrand() == 0) {
                 offset = p.getPosition() - sequenceOffset - 1;
            } else {
                 offset = p.getPosition() - sequenceOffset - offset - this.minLength2;
            }


            score = this.scoreSequence(offset, p.getLength() - this.minLength2, p.getBases());
            if (score == 99.9f) continue;

            // Each surviving candidate yields two records: a copy with tail mode 1 as the
            // original, and a rescored copy with tail mode 2 as the mutant. The mutant kinds set
            // on p and pNew are replaced by col before they are added.
            pNew = new AlphaProbeTailPhase(p);
            pNew.setTailMode(1);
            pNew.setMutantKind(col);
            results.add(pNew);
            pNew = null;

            pNew = new AlphaProbeTailPhase(p);
            pNew.setDemerit(score);

            // convert the demerit into a percentage rating
            float rating = (float) (100.0 * (1.0 - Math.sqrt(score / maxScore)));
            float temp2;
            try{
                temp2 = this.formatter1.parse(this.formatter1.format(rating)).floatValue();
                pNew.setRating(temp2);
                pNew.setLabel(GeneralUtility.identityLabel(temp2));
                pNew.setRunLength(bestRunScores[offset][p.getLength() - this.minLength2]);
                pNew.setTm(this.formatter1.parse(this.formatter1.format(tmMatrix[offset][p.getLength() - this.minLength2])).floatValue());
                pNew.setMinTm(this.formatter1.parse(this.formatter1.format(computeGcPercent(offset, p.getLength() - this.minLength2))).floatValue());
                pNew.setSpanLength((byte) crossLengthAlt[offset][p.getLength() - this.minLength2]);
                pNew.setDIntDG(this.formatter1.parse(this.formatter1.format(crossEnergyAlt[offset][p.getLength() - this.minLength2])).floatValue());
                pNew.setGcCount(crossLength[offset][p.getLength() - this.minLength2]);
                pNew.setHairpinEnergy(this.formatter1.parse(this.formatter1.format(crossEnergy[offset][p.getLength() - this.minLength2])).floatValue());
            }catch(ParseException e){e.printStackTrace();}

            if (col == 0 ){  // sense ?
                pNew.setBases(this.sequenceText.substring(offset,  offset + this.minLength2 + p.getLength() - this.minLength2));
                pNew.setMutantKind(3);
                // The mutant is phased against the next tail, tailIndex + 1, so that index must
                // exist in the list.
                pNew.setTailPhase(this.forwardTailMismatch(offset, p.getLength() - this.minLength2, (AlphaProbeTail) this.tails.get(this.tailIndex + 1)));
            }

            if (col == 1 ) { // antisense ?
                pNew.setBases( GeneralUtility.reverseComplement(
                     this.sequenceText.substring(offset,  offset + this.minLength2 + p.getLength() - this.minLength2))
                );  // in reverse complement
                pNew.setMutantKind(5);
                pNew.setTailPhase(this.backTailMismatch(offset, p.getLength() - this.minLength2, (AlphaProbeTail) this.tails.get(this.tailIndex + 1)));
            }
            pNew.setTailMode(2);
            pNew.setMutantKind(col);
            results.add(pNew);
            pNew = null;
        }
        if (results.isEmpty()){
            String annotationReturn = "Mutant " + this.errorMessage;
            this.setAnnotation(formatSequence2(annotationReturn));
        }
        
        return results;
    }

    /**
     * Scores a mutant candidate, adding the dimer penalty against the probe and the bead repeats.
     * @param i The start position
     * @param inc The length increment
     * @param probeString the probe bases
     * @return the penalized score, or 99.9 when the position is rejected
     **/
    protected float scoreSequence(int i, int inc, String probeString) {
        float mismatchDG = 99.9f;
        float maxMultiDimer = 0;
        
        float score = super.scoreMutant(i, inc);
        if (score == 99.9f) return mismatchDG;

        int mismatchIndex = -1;
        String tmp = "";
        if (getStrand() == 0) {
            //adjust for phase
            mismatchIndex = this.forwardTailMismatch(i, inc, (AlphaProbeTail) 
                    this.tails.get(this.tailIndex + 1));
            tmp = this.sequenceText.substring(i,  i + this.minLength2 + inc);
        } else {
            mismatchIndex = this.backTailMismatch(i, inc, (AlphaProbeTail)
                    this.tails.get(this.tailIndex + 1));
            tmp = GeneralUtility.reverseComplement(this.sequenceText.substring(i,   i + this.minLength2 + inc));
        }

        if(mismatchIndex != -1){
            maxMultiDimer = this.dimerCalculator.minDuplexEnergy(probeString, tmp);

            float tmpPairScore = this.beadRepeatScore(tmp);
            
            // The stronger (more negative) of the probe/target duplex and the bead repeat dimer is
            // used for the penalty.
            maxMultiDimer = (tmpPairScore < maxMultiDimer) ? tmpPairScore : maxMultiDimer;
            
            maxMultiDimer *= (float) this.dimerScale;
            maxMultiDimer *= maxMultiDimer;
            if(maxMultiDimer < 1.0f){
                mismatchDG = score + maxMultiDimer;
            }else{
                this.beadCrossDimers++;
            }
        }else{
            //tail in phase
            this.tailPhaseCount++;
        }
        
        return mismatchDG;
    }
    

    
    /**
     * Get the dimer, hairpin, etc. for the whole repeat region
     * @param ampSequence amplicon target DNA
     * @return minimum dimer, hairpin folding energy for the sequence
     */
    private float beadRepeatScore(String ampSequence) {
        float minEnergy = 0;
        float tmpEnergy;
        
        AlphaProbeTail tail = (AlphaProbeTail) this.tails.get(0);
        AlphaProbeTail compTail = (AlphaProbeTail) this.tails.get(1);
        // Only tails 0 and 1 are used here, whatever tailIndex is. Each bead repeat is doubled so
        // that duplexes spanning the repeat boundary are also found.
        String[] repArray = {
                compTail.getBeadOligoRptRegion() +
                compTail.getBeadOligoRptRegion(),
                tail.getBeadOligoRptRegion() +
                tail.getBeadOligoRptRegion()
        };
        
        for(int i = 0; i < repArray.length; i++){
            tmpEnergy = this.dimerCalculator.minDuplexEnergy(
                    ampSequence, repArray[i]);
            minEnergy = (tmpEnergy < minEnergy) ? tmpEnergy : minEnergy;
        }
        
        return minEnergy;
    }
    
    /**
     * Get the dimer, hairpin, etc. for this tail and the other tails
     * @param targetDNA DNA of 1st tail
     * @return minimum dimer, hairpin folding energy for the sequence
     */
    private float otherTailScore(String targetDNA) {
        // Starting at 0 means only negative (favourable) duplex energies count. With no other
        // tails, the score is 0 and no penalty is added.
        float minEnergy = 0;
        float tmpEnergy;
        
        for(int i = 0; i < this.tails.size(); i++){
            if(i != this.tailIndex){
                AlphaProbeTail tmpTail = (AlphaProbeTail) this.tails.get(i);
                String repeatDNA = tmpTail.getBeadOligoRptRegion() +
                        tmpTail.getBeadOligoRptRegion();
                tmpEnergy = this.dimerCalculator.minDuplexEnergy(targetDNA, repeatDNA);
                minEnergy = (tmpEnergy < minEnergy) ? tmpEnergy : minEnergy;
            }
        }
        
        return minEnergy;
    }
    
}
