/*
 * Pairs up short oligo candidates that sit a few bases apart, scores each pair, and turns the best
 * pairs into probe report rows. collectPairs (one sequence) or collectCrossPairs (reference plus
 * alternate base at the SNP position) finds pairs separated by 1 to 5 bases. It rejects a pair on
 * Tm, cross-dimer energy or facing-end base codes, and insertCandidate keeps the best of each
 * group in pairs. buildProbes or selectProbes then convert pairs into ProbeReport rows whose probe
 * references point into the shared results list by 1-based id. The calculator is shared, mutable
 * state that scoring and building temporarily change, and finishPairs clears it, so it must come
 * after any build call.
 */
package com.braderen.common.fret.design;

import com.braderen.common.fret.AbstractRBundle;
import com.braderen.common.fret.FRETProbeBundle;
import com.braderen.common.fret.data.FRETOptPrimerParameters;
import com.braderen.common.fret.data.FRETProbeParameters;
import com.braderen.common.fret.data.ProbeReport;
import com.braderen.common.fret.data.ProbeResult;
import com.braderen.common.general.utility.SequenceUtil;
import com.braderen.common.oligo.data.DimerResult;
import com.braderen.common.oligo.data.OligoCandidate;
import com.braderen.common.oligo.data.OligoPair;
import com.braderen.common.oligo.data.ReactionConditions;

import java.text.DecimalFormat;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Iterator;
import java.util.List;
import java.util.TreeSet;

public class ProbePairBuilder {
	/**
	 * Set only by collectCrossPairs; the forward and reverse builders then use three probe
	 * references per report instead of two and create the alternate-base probe variants.
	 */
	protected boolean dualMode = false;
	/**
	 * In the list-based constructors this holds the reverses argument; collectCrossPairs takes
	 * probe1 from it and reads probeList at the same index, so probeList must be at least as long.
	 */
	protected List forwardList;
	protected List probeList;
	/**
	 * startPos, startY, endPos and length are set together by collectCrossPairs: length is the SNP
	 * position, startPos is its offset-adjusted index into the base codes, startY the base code
	 * found there and endPos the alternate base code.
	 */
	private int startPos;
	private int startY;
	private int endPos;
	private int length;

	protected DecimalFormat decimalFormat;
	/**
	 * ProbeResult entries created by the latest build call; each id equals its 1-based position in
	 * this list, which is why lookups use results.get(id - 1).
	 */
	protected List results;
	
	protected float tmRef;

	/**
	 * Divisor for the quality percentage 100*(1-sqrt(score/scale)); a pair score equal to scale
	 * gives quality 0.
	 */
	protected float scale;
	/**
	 * Both factors normalise a penalty so that it passes only when (factor*value)^2 < 1, i.e.
	 * |value| < 1/factor; with tmFactor 0.4995 a Tm difference must stay below about 2.002.
	 */
	protected float dgFactor = 0.0f;
	protected float tmFactor = 0.0f;

	/**
	 * Sentinel score for a rejected pair; callers compare against it with exact float equality, so
	 * rejected results must carry exactly this value.
	 */
	public static final float INVALID = 99.9f;
	/**
	 * Upper bound on the number of pairs kept per probe1 group in currentGroup.
	 */
	int maxCandidates = 25;
	protected FRETProbeDesigner calculator;
	
	protected List candidates;
	/**
	 * Best pairs for the current probe1; unordered until it reaches maxCandidates, then sorted
	 * once and kept in order by insertCandidate.
	 */
	protected List currentGroup;
	
	/**
	 * Accumulates every group's survivors and is re-sorted with PairScoreComparator after each
	 * group is added.
	 */
	protected List pairs = new ArrayList();
	protected FRETProbeParameters probeParams;
	protected int minLength;
	/**
	 * Reused result object of scorePair and scorePairWithThird; insertCandidate may store this
	 * very object in a full group and swap in the evicted pair as the new scratch, so a returned
	 * pair must not be kept by callers.
	 */
	private OligoPair scratch = new OligoPair();
	protected AbstractRBundle bundle;

	/**
	 * Counters reported by getRejectReport; they accumulate across every collect call on this
	 * builder.
	 */
	protected int tmRejects = 0;
	protected int dimerRejects = 0;
	protected int positionRejects = 0;
	protected int gBaseRejects = 0;

	/**
	 * Subtracted from candidate positions to index the calculator's base codes and dimer energies.
	 */
	protected int offset = 0;

	/**
	 * Delegates to the single-mode constructor, then replaces its default bundle with the given
	 * one.
	 */
	public ProbePairBuilder(TreeSet candidateSet, ReactionConditions reaction_conditions, FRETProbeParameters params,
			FRETOptPrimerParameters optPrimerParams, FRETProbeDesigner calculator, AbstractRBundle bundle) {
		this (candidateSet, reaction_conditions, params, optPrimerParams, calculator);
		this.bundle = bundle;
	}

	/**
	 * Single-mode setup: candidates come from the set in its iteration order, and collectPairs
	 * stops scanning at the first gap above 5, so that order must put positions in ascending
	 * order.
	 */
	public ProbePairBuilder(TreeSet candidateSet, ReactionConditions reaction_conditions, FRETProbeParameters params,
			FRETOptPrimerParameters optPrimerParams, FRETProbeDesigner calculator) {
		this.calculator = calculator;
		// For example a threshold of 1.0 gives scale 4.0, so a pair score of 1.0 maps to quality
		// 50.
		scale = (this.calculator.getThreshold() * 2.0f + 2.0f);
		candidates = new ArrayList(candidateSet);
		tmRef = this.calculator.getThreshold();
		probeParams = params;
		dgFactor = 0.999f / probeParams.getMulMaxDG();
		// Fixed factor: a Tm difference of 1.0 costs 0.4995^2, about 0.25, and differences from
		// about 2.002 upward are rejected.
		tmFactor = 0.4995f;
		minLength = probeParams.getMinLength();
		offset = calculator.getOffset();

		// Positive and negative patterns with one fractional digit; formatting and then parsing
		// with it rounds values to one decimal, e.g. 12.34 becomes 12.3.
		decimalFormat = new DecimalFormat("###0.#;-##0.#");
		bundle = new FRETProbeBundle();
	}
	
	public ProbePairBuilder(List forwards, List reverses, List extended, ReactionConditions reaction_conditions,
			FRETProbeParameters params, FRETOptPrimerParameters optPrimerParams, FRETProbeDesigner calculator, AbstractRBundle bundle) {
		this (forwards, reverses, extended, reaction_conditions, params, optPrimerParams, calculator);
		this.bundle = bundle;
	}

	/**
	 * Cross-mode setup: forwards become candidates (probe2 in collectCrossPairs), reverses become
	 * forwardList (probe1) and extended becomes probeList (the third oligo and the alternate-base
	 * templates).
	 */
	public ProbePairBuilder(List forwards, List reverses, List extended, ReactionConditions reaction_conditions,
			FRETProbeParameters params, FRETOptPrimerParameters optPrimerParams, FRETProbeDesigner calculator) {
		this.calculator = calculator;
		candidates = forwards;
		forwardList = reverses;
		probeList = extended;
		// Equivalent to 3*threshold + 1; a threshold of 1.0 gives 4.0.
		scale = (this.calculator.getThreshold() * 3.0f - 1.0f + 2.0f);
		tmRef = this.calculator.getThreshold();
		probeParams = params;
		dgFactor = 0.999f / probeParams.getMulMaxDG();
		// Scaled so that a Tm difference exactly at the SNP maximum gives 0.999^2, just under the
		// pass limit of 1.
		tmFactor = 0.999f / probeParams.getFRETProbeTm_MaxLim_SNP();
		minLength = probeParams.getMinLength();
		offset = calculator.getOffset();

		decimalFormat = new DecimalFormat("###0.#;-##0.#");
		bundle = new FRETProbeBundle();
	}
	/**
	 * Groups the candidates by probe1: for each one it scans the following candidates, scores
	 * those with a gap of 1 to 5 bases and keeps the best maxCandidates of the group.
	 */
	public void collectPairs() {
		OligoPair candidate;
		int min_gap = 0;
		int max_gap = 6;
		OligoCandidate probe1, probe2;
		candidates.iterator();
		candidate = null;
		//jump over templates at same location
		int q=0;
		int size = candidates.size();
		// The last candidate never starts a group because it has no successor to pair with.
		for (int s=0; s<size-1; s++) {
			currentGroup = new ArrayList();
			probe1 = (OligoCandidate)candidates.get(s);
			int gap;
			for (q = s+1; q<size; q++) {
				probe2 = (OligoCandidate)candidates.get(q);
				if (probe1.position==probe2.position)
					continue;
				// Gap is the number of bases between probe1's end and probe2's start; probe1 at
				// 100 with extraLength 2 and minLength 20 ends at 122, so probe2 at 124 gives gap
				// 2.
				gap = probe2.position - (probe1.position + probe1.extraLength + minLength);
				// Later candidates lie further away in ascending order, so the inner scan can stop
				// here.
				if (gap>5)
					break;
				// Only gaps 1 to 5 are scored; gap 0 or negative (touching or overlapping) counts
				// as a position reject.
				if ((gap>min_gap)&&(gap<max_gap)) {
					if (probeParams.isAvoidGBase()) {
						if (hasGBase(probe1,probe2)) {
							gBaseRejects++;
							continue;
						}
					}
					// The returned object is the shared scratch; insertCandidate copies it or
					// takes ownership of it.
					candidate = scorePair(probe1, probe2);
					if (candidate.score != INVALID) {
						insertCandidate(candidate);
					}
				} else {
					positionRejects++;
				}
			}
			// The group is added even when it is empty, and pairs is re-sorted each time so it
			// stays ordered by score.
			pairs.addAll(currentGroup);
			Collections.sort(pairs,new PairScoreComparator(this));
		}
	} 



	/**
	 * Cross mode: every forwardList entry is tried against every candidate in either order, with
	 * the probeList entry at the same index as the alternate-base partner of probe1.
	 */
	public void collectCrossPairs() {
		dualMode = true;

		// These fields must be set before scoring, because crossDimerScore and the dual-mode
		// builders read them.
		length = calculator.getSnpPosition();
		startPos = length - 1 - offset;
		// Upper Tm bound: probe2 may not exceed it and probe1 may not exceed it minus the SNP
		// maximum limit.
		float f = probeParams.getIdealTm() + probeParams.getTmTolerance();
		startY = calculator.getBaseCodes()[startPos];
		endPos = calculator.getAlternateBase();
		
		OligoPair candidate;
		int min_gap = 0;

		int max_gap = 6;
		OligoCandidate probe1, probe2;
		boolean probe2_smaller = false;
		candidates.iterator();
		candidate = null;
		int q=0;

		for (int s=0; s<forwardList.size(); s++) {
			currentGroup = new ArrayList();
			probe1 = (OligoCandidate)forwardList.get(s);
			int gap;
			for (q = 0; q<candidates.size(); q++) {
				probe2 = (OligoCandidate)candidates.get(q);

				// The gap is measured from whichever oligo starts first; probe2_smaller records
				// that probe2 lies upstream so the base check inspects the right ends.
				if (probe1.position>probe2.position) {
					gap = probe1.position - (probe2.position + probe2.extraLength + minLength);
					probe2_smaller=true;
				} else {
					gap = probe2.position - (probe1.position + probe1.extraLength + minLength);
					probe2_smaller=false;
				}

				// Same 1 to 5 base gap window as collectPairs, but without an early break, so
				// every candidate is examined.
				if ((gap>min_gap)&&(gap<max_gap)){
					if (!(probe2.tm>f)&&!(probe1.tm>f-probeParams.getFRETProbeTm_MaxLim_SNP())) {
						tmRejects++;
						if (probeParams.isAvoidGBase()) {
							if (hasGBaseAt(probe1,probe2,probe2_smaller)) {
								gBaseRejects++;
								continue;
							}
						}
						// The third oligo is taken by index s, tying probeList positionally to
						// forwardList.
						candidate = scorePairWithThird(probe1, probe2, (OligoCandidate)probeList.get(s), probe2_smaller);
						if (candidate.score != INVALID) {
							insertCandidate(candidate);
						}
					}
				} else {
					positionRejects++;
				}
			}
			pairs.addAll(currentGroup);
			Collections.sort(pairs,new PairScoreComparator(this));
		}
	}



	public void consumeList(String prefix, List candidates) {
		for (Iterator I = candidates.iterator(); I.hasNext();) {
			I.next();
		}
	}
	
	/**
	 * Appends the pairs in consumed to target unless one overlaps a pair among the last total_len
	 * entries of target; on overlap the lower score wins, by copying into the old slot, and an
	 * equal score keeps the old pair. Returns the number appended.
	 */
	public int mergeInto(List target, List consumed, int total_len) {
		// With no window there is nothing to compare against, so every pair is appended.
		if (total_len==0) {
			target.addAll(consumed);
			return consumed.size();
		}
		OligoPair newCand;
		OligoPair oldCand = null;
		Iterator I = consumed.iterator();
		int t = target.size();
		// Window of existing entries checked: with target size 10 and total_len 3 only indices 7
		// to 9 are compared; newly appended pairs are not compared with each other.
		int t0 = t-total_len;
		boolean add;
		List report = new ArrayList();

		while (I.hasNext()) {
			newCand = (OligoPair)I.next();
			add = true;
			for (int r = t0; r<t; r++) {
				oldCand = (OligoPair)target.get(r);
				if (newCand.overlaps(oldCand)) {
					add = false;
					if (!(newCand.score<oldCand.score)) {
						break; // oldCand is Pareto dominant do ignore newCand
					} else {
						oldCand.copyFrom(newCand);
						break;
					}
				}
			}
			if (add)
				report.add(newCand);
		}
		int ret =  report.size();
		target.addAll(report);
		return ret;
	}
	
	
	
	/**
	 * Combined score = both candidate scores + squared normalised Tm difference + squared
	 * normalised cross-dimer energy; lower is better, and either penalty reaching 1 rejects the
	 * pair.
	 */
	private OligoPair scorePair(OligoCandidate probe1, OligoCandidate probe2) {
		// Reset first so that every reject path returns INVALID, even though scratch still holds
		// the previous pair's fields.
		scratch.score = INVALID;
		// Example with tmFactor 0.4995: Tm values of 60.0 and 61.5 give 0.749, squared 0.561,
		// which passes.
		float tmDiff = tmFactor * Math.abs(probe1.tm - probe2.tm);
		tmDiff *= tmDiff;
		if (tmDiff < 1.0f) {
			// Positions are offset-adjusted and lengths are the full oligo length (extraLength +
			// minLength).
			float[] dgs = calculator.crossDimerEnergies(probe1.position - offset, probe1.extraLength + minLength,
					probe2.position - offset, probe2.extraLength + minLength);
			float dg;
			// The lower of the two energies is used, and squaring makes the test depend only on
			// its magnitude relative to 1/dgFactor.
			dg = Math.min(dgs[0], dgs[1]);
			dg *= dgFactor;
			dg *= dg;
			if (dg < 1.0f) {
				float combined = probe1.score + probe2.score + tmDiff + dg; 
				scratch.set(probe1, probe2, combined);
			} else {
				dimerRejects++;
			}
		} else {
			tmRejects++;
		}
		return scratch;
	}

	
	/**
	 * Like scorePair, but the dimer penalty averages a probe1/probe2 check on the reference base
	 * with a probe3/probe2 check on the alternate base, and probe3's own score is added to the
	 * total.
	 */
	private OligoPair scorePairWithThird(OligoCandidate probe1, OligoCandidate probe2, OligoCandidate probe3, boolean probe2_smaller) {
		scratch.score = INVALID;
		float tmDiff = tmDiffScore(probe1, probe2, probe3);
		if (tmDiff < 1.0f) {
			float dimer = crossDimerScore(probe1, probe2, probe3);
			if (dimer < 1.0f) {
				float combined = probe1.score + probe3.score + probe2.score + tmDiff + dimer; 
				scratch.set(probe1, probe2, combined);
			} else {
				dimerRejects++;
			}
		} else {
			tmRejects++;
		}
		return scratch;
	}
	

	/**
	 * Uses the signed difference probe2.tm - probe1.tm, so the order matters; it must lie within
	 * the inclusive SNP limits before being normalised and squared.
	 */
	private float tmDiffScore(OligoCandidate probe1, OligoCandidate probe2, OligoCandidate probe3) {
		float tmDiff;
		// The Tm difference between probe 2 and probe 1 must lie within the SNP limits
		tmDiff= probe2.tm-probe1.tm;
		if (tmDiff>=probeParams.getFRETProbeTm_MinLim_SNP() && tmDiff<=probeParams.getFRETProbeTm_MaxLim_SNP()) {
			tmDiff *= tmFactor;
			return (tmDiff * tmDiff);
		} else {
			// INVALID exceeds 1, so the caller's < 1 test rejects the pair.
			return INVALID;
		}
	}

	/**
	 * Two dimer checks, each of which must stay below 1; the result is their mean, so it is also
	 * below 1 when both pass.
	 */
	private float crossDimerScore(OligoCandidate probe1, OligoCandidate probe2, OligoCandidate probe3) {
		float dimer1;
		// The reference base must be restored before the first energy call because a previous call
		// may have left the alternate base in place.
		calculator.setBaseAt(startPos, startY);
		float[] dgs = calculator.crossDimerEnergies(probe1.position - offset, probe1.extraLength + minLength,
				probe2.position - offset, probe2.extraLength + minLength);
		dimer1 = Math.min(dgs[0], dgs[1]);
		dimer1 *= dgFactor;
		dimer1 *= dimer1;
		if (dimer1<1.0f) {
			float dimer2;
			// Switch to the alternate base for the probe3 check; this state stays in the
			// calculator after return until the next call resets it.
			calculator.setBaseAt(startPos, endPos);

			dgs = calculator.crossDimerEnergies(probe3.position - offset, probe3.extraLength + minLength,
					probe2.position - offset, probe2.extraLength + minLength);
			dimer2 = Math.min(dgs[0], dgs[1]);
			dimer2 *= dgFactor;
			dimer2 *= dimer2;
			// Example: normalised dimers of 0.4 and 0.6 return 0.5.
			if (dimer2<1.0f) {
				// See if both dimers are OK
				return (dimer1 + dimer2) / 2.0f;
			}
		}
		return INVALID;
	}

	/**
	 * Keeps at most maxCandidates pairs in currentGroup. Below the cap it stores a copy of the
	 * shared scratch; once full it inserts the candidate before the first pair with a higher score
	 * and drops the last one. This relies on the comparator sorting by ascending score.
	 */
	private void insertCandidate(OligoPair candidate) {
		int i;
		boolean add;
		Iterator I;
		if (currentGroup.size()<maxCandidates) {
			i = -1;
			// Copy is needed because candidate is the scratch object that the next scoring call
			// overwrites.
			currentGroup.add(new OligoPair(candidate));
			if (currentGroup.size()==maxCandidates) {
				// Sorted once when the group fills, so that the ordered insertion below holds from
				// then on.
				Collections.sort(currentGroup,new PairScoreComparator(this));
			}
			return;
			
		} else {
			i=-1;
			add = false;
			// i ends at the first pair whose score is higher; if no pair has a higher score the
			// candidate is dropped.
			for (I = currentGroup.iterator(); I.hasNext();) {
				OligoPair old = (OligoPair)I.next();
				i++;
				if (candidate.score < old.score) {
					add = true;
					break;
				}
			}
			if (add) {
				currentGroup.add(i, candidate);
				// After the insert the list holds maxCandidates + 1 entries; the last is removed
				// and reused as scratch, while the inserted candidate object now belongs to the
				// group.
				scratch = (OligoPair)currentGroup.remove(maxCandidates);
				scratch.setScore(99.9f);
			}
		}
	}
	

	/**
	 * True when the base code at probe1's last base or at probe2's first base, the two ends facing
	 * each other across the gap, matches the code for the chosen output sense.
	 */
	private boolean hasGBase(OligoCandidate probe1, OligoCandidate probe2) {
		boolean ret = false;
		int [] w = calculator.getBaseCodes();

		// The sense setting picks which base code counts: 3 for sense output, 2 otherwise.
		if (probeParams.isOutputSenseProbe()) {
			if ((w[probe1.position+probe1.extraLength+minLength-1 - offset]==3) ||
				(w[probe2.position - offset]==3))
				ret=true;
		} else {
			if ((w[probe1.position+probe1.extraLength+minLength-1 - offset]==2) ||
				(w[probe2.position - offset]==2))
				ret=true;
		}
		return ret;
	}

	/**
	 * Same check as hasGBase, but it inspects the ends of whichever oligo comes first, using
	 * probe2_smaller from collectCrossPairs.
	 */
	private boolean hasGBaseAt(OligoCandidate probe1, OligoCandidate probe2, boolean probe2_smaller) {
		boolean ret = false;
		// to do: here the numbering of the probe is not the same as in the primer design. try to drop the offset, here and in many places...
		int [] w = calculator.getBaseCodes();
		if (probe2_smaller) {
			// probe2 lies before probe1: check the end of probe2 and the start of probe1
			if (probeParams.isOutputSenseProbe()) {
				if ((w[probe2.position+probe2.extraLength+minLength-1 - offset]==3) ||
					(w[probe1.position - offset]==3))
					ret=true;
			} else {
				if ((w[probe2.position+probe2.extraLength+minLength-1 - offset]==2) ||
					(w[probe1.position - offset]==2))
					ret=true;
			}
		} else {
			// here the normal check
			if (probeParams.isOutputSenseProbe()) {
				if ((w[probe1.position+probe1.extraLength+minLength-1 - offset]==3) ||
					(w[probe2.position - offset]==3))
					ret=true;
			} else {
				if ((w[probe1.position+probe1.extraLength+minLength-1 - offset]==2) ||
					(w[probe2.position - offset]==2))
					ret=true;
			}			
		}
		return ret;
			
	}
	
	private void addDominating(OligoPair insert) {
		OligoPair old;
		TreeSet deletions = new TreeSet();
		for (int i=0; i<currentGroup.size(); i++) {
			old = (OligoPair)currentGroup.get(i);
			if (old.overlaps(insert)) {
				if (old.score > insert.score) {
					deletions.add(old);
				}
			}
		}
		currentGroup.removeAll(deletions);
		currentGroup.add(insert);
	}

	/**
	 * Clears the candidate lists, forwardList and the calculator and returns pairs; build and
	 * select calls that create probes need the calculator, so they must run before this.
	 */
	public List finishPairs() {
		releaseWorkspace();
		return pairs;
	}

	public List getPairs() {
		return pairs;
	}

	/**
	 * probeList and the results list are kept; only the scanning inputs and the calculator are
	 * dropped.
	 */
	private void releaseWorkspace() {
		candidates = null;
		currentGroup = null;
		calculator = null;
		forwardList = null;
	}
	
	public float getScale() {
		return scale;
	}

	/**
	 * The total and the trigger count only dimer, Tm and position rejects; G base rejects are
	 * listed only when that total is positive, so with only G base rejects the result is empty.
	 */
	public String getRejectReport() {
		if ((dimerRejects+tmRejects+positionRejects)>0) {
			// Example: 2 dimer and 3 position rejects give the bundle text followed by "5 rejected
			// (Cross Dimer 2, Position 3)".
			StringBuffer report = new StringBuffer(bundle.getValue("NO_PROBE_GROUP_FOUND")+
					(dimerRejects+tmRejects+positionRejects)
					+" rejected (");
			if (dimerRejects>0) {
				report.append("Cross Dimer "+dimerRejects+", ");
			}
			if (tmRejects>0) {
				report.append("Tm "+tmRejects+", ");
			}
			if (positionRejects>0) {
				report.append("Position "+positionRejects+", ");
			}
			if (gBaseRejects>0) {
				report.append("Avoid G base "+gBaseRejects+", ");
			}
			// Replaces the trailing ", " left by the last appended item with the closing
			// parenthesis.
			report.replace(report.length()-2, report.length(), ")");
			return report.toString();
		} else {
			return "";
		}
	}

	/**
	 * finishPairs nulls the calculator; this setter is the way to give the builder a calculator
	 * again.
	 */
	public void setCalculator(FRETProbeDesigner calculator) {
		this.calculator = calculator;
	}

	/**
	 * forwards holds the OligoPairs and reverses holds, at the same index, the primer reference
	 * list whose first element is parsed as the primer id. forwards must not be empty, because the
	 * first report is marked best.
	 */
	public List selectProbes(List forwards, List reverses, int lengthCap, boolean reverse, int primerPairNbr) {
		results = new ArrayList();
		List retoer;
		// reverse true builds via buildForwardProbes and false via buildReverseProbes; both start
		// from an empty results list created just above.
		if (reverse) {
			retoer = buildForwardProbes(forwards, reverses, lengthCap, primerPairNbr);
		} else {
			retoer = buildReverseProbes(forwards, reverses, lengthCap, primerPairNbr);
		}
		
		// Mark first element as best option
		((ProbeReport)retoer.get(0)).setBest(1); 
		return retoer;
	}

	/**
	 * The results list from the latest select or build call; each call replaces it.
	 */
	public List getResults() {
		return results;
	}


	/**
	 * probeType -1 gives simple reports followed by chained ones, 0 simple only and 1 chained
	 * only; any other value returns an empty list. For the three types pairs must not be empty,
	 * because the first sorted report is marked best.
	 */
	public List buildProbes(int cap, int primerPairNbr, int probeType) {
		List finalReport = new ArrayList();
		results = new ArrayList();

		// PROBE TYPE -1: simple pairs followed by chained pairs
		// First order (but keeping references) by pair score
		if (probeType==-1) {
			Collections.sort(pairs,new PairScoreComparator(this));
			finalReport = buildSimpleProbes(cap, primerPairNbr);
			List tempResults = new ArrayList();
			// Chained report indexes start after the simple ones, and their new probes go into
			// tempResults with ids continuing from results.size(), so appending them afterwards
			// keeps id == 1-based position.
			finalReport.addAll(buildChainedProbes(tempResults, cap, primerPairNbr, finalReport.size()));
			results.addAll(tempResults);
						
			Collections.sort(finalReport,new ProbeResultComparator(this));
			((ProbeReport)finalReport.get(0)).setBest(1);
		}

		// PROBE TYPE 0: simple pairs only
		// first order by pair score
		if (probeType==0) {
			Collections.sort(pairs,new PairScoreComparator(this));
			finalReport = buildSimpleProbes(cap, primerPairNbr);
			Collections.sort(finalReport,new ProbeResultComparator(this));
			((ProbeReport)finalReport.get(0)).setBest(1);
		}
		// PROBE TYPE 1: chained pairs only
		if (probeType==1) {
			Collections.sort(pairs,new PairScoreComparator(this));
			List tempResults = new ArrayList();
			finalReport =	buildChainedProbes(tempResults, cap, primerPairNbr, 0);
			results.addAll(tempResults);
			Collections.sort(finalReport,new ProbeResultComparator(this));
			((ProbeReport)finalReport.get(0)).setBest(1);

		}
		return finalReport;
	}


	/**
	 * One report per pair: the second oligo becomes a type 2 result and the first a type 1 result,
	 * reusing an existing result with the same position, length and type. References are stored as
	 * [second id, first id].
	 */
	private List buildSimpleProbes(int cap, int primerPairNbr) {
		List finalReport = new ArrayList();
		ProbeReport retoer;
		OligoPair pair;
		for (int s=0; s<pairs.size();s++) {
			Integer [] referenceArray;
			referenceArray = new Integer[2];
			pair = (OligoPair)pairs.get(s);
			retoer = new ProbeReport();
			retoer.setPrimerPairNumber(primerPairNbr);
			retoer.setPairScore(pair.score);
			retoer.setOrientation(0); // 0 = simple pair

			// Template 1
			Integer index1;
			ProbeResult res1;
			// The lookup key position + 1 + cap must equal the position that fillProbe records for
			// the same oligo, otherwise every pair creates new results.
			index1 = new Integer (findProbeIndexByType(pair.secondPosition+1+cap,pair.secondExtraLength+minLength,2));
			if (index1==-1) {
				// It could be that the new probe is already in results, but to speed up we will not check
				res1 = new ProbeResult ();
				res1.setId(results.size()+1);
				OligoCandidate temp = new OligoCandidate(pair.secondPosition, pair.secondExtraLength, pair.secondTm, pair.secondScore);
				// The new result's id is set before it is added, so it equals its 1-based index in
				// results.
				calculator.fillProbe(res1, temp, cap,tmRef);
				
				// No dual prone here (one probe type, one probe sense)
				referenceArray[0] = new Integer(res1.getId());
				results.add(res1);
				res1.setType(2);
			} else {
				referenceArray[0] = index1;
				res1 = (ProbeResult)results.get(index1 - 1);
			}
			
			// Template 2
			ProbeResult res2;
			Integer index2;
			index2 = new Integer (findProbeIndexByType(pair.firstPosition+1+cap,pair.firstExtraLength+minLength,1));
		
			if (index2 ==-1) {
				// It could be that the new probe is already in results, but to speed up we will not check
				res2 = new ProbeResult ();
				res2.setId(results.size()+1);
				OligoCandidate temp = new OligoCandidate(pair.firstPosition, pair.firstExtraLength, pair.firstTm, pair.firstScore);
				calculator.fillProbe(res2, temp, cap, tmRef);
				referenceArray[1] = new Integer(res2.getId());

				// No dual prone here (one probe type, one probe sense)
				res2.setType(1);
				results.add(res2);
			} else {
				referenceArray[1] = index2;
				res2 = (ProbeResult)results.get(index2 - 1);
			}

			// Format and parse errors are printed and the report is still added with whatever
			// fields were set before the failure.
			try {
				//Compute dimers and binding energy
				StringBuffer s1 = new StringBuffer(res1.getSequence());
				StringBuffer s2 = new StringBuffer(res2.getSequence());
				DimerResult mRec = calculator.computeDimers(s1, s2);
	
				// Fill dimer values
				retoer.setEndDimerLength(mRec.endDimerLength);
				retoer.setDimerLength(mRec.dimerLength);
				retoer.setEndDimerDg(decimalFormat.parse(decimalFormat.format(mRec.endDimerDg)).floatValue());
				retoer.setDimerDg(decimalFormat.parse(decimalFormat.format(mRec.dimerDg)).floatValue());
	
				// Take score
				float prob = (float)(100.0*(1.0-Math.sqrt(pair.score/scale)));
				// Example: score 0.25 and scale 4.0 give sqrt(0.0625) = 0.25, so quality 75.0,
				// then rounded to one decimal by the format/parse round trip.
				float calc = (float)(decimalFormat.parse(decimalFormat.format(prob)).floatValue());
				retoer.setQuality(calc);
				ProbeReport newProbe = retoer;
				newProbe.setQualityLabel(SequenceUtil.qualityLabel(newProbe.getQuality()));
			} catch (Exception e) {
				e.printStackTrace();
			}
			List refs = new ArrayList();
			for (int g=0; g<referenceArray.length; g++) {
				refs.add(referenceArray[g]);
			}
			retoer.setProbeReferences(refs);
			finalReport.add(retoer);
		}
		return finalReport;
	}

	/**
	 * Builds one report per pair in forwards, linked to the primer list at the same index in
	 * reverses. In dual mode the second oligo yields one result (type 5, Tm reference lowered by
	 * 1) and the first oligo yields two consecutive results: type 3 on the current sequence and
	 * type 4 with the SNP base swapped to the alternate.
	 */
	private List buildForwardProbes(List forwards, List reverses, int cap, int primerPairNbr) {
		ProbeReport retoer;
		OligoPair pair;
		StringBuffer shadow = new StringBuffer();
		char srcBase=' ';
		char dstBase = ' ';
		// shadow is a mutable copy of the calculator's sequence; srcBase and dstBase are the
		// reference and alternate bases as characters, used to swap the SNP position and then
		// restore it.
		if (dualMode) {
			shadow = new StringBuffer(calculator.getSequence());
			srcBase = SequenceUtil.toBaseChar(startY);
			dstBase = SequenceUtil.toBaseChar(endPos);
		}

		List finalReport = new ArrayList();
		for (int s=0; s<forwards.size(); s++) {
			Integer [] referenceArray;
			// Dual slots are [type 3, type 4, type 5]; otherwise [second oligo, first oligo].
			if (dualMode) referenceArray = new Integer[3]; else referenceArray = new Integer[2];
			pair = (OligoPair)forwards.get(s);
			retoer = new ProbeReport();
			retoer.setIndex(s);
			retoer.setPrimerPairNumber(primerPairNbr);
			retoer.setPairScore(pair.score);
			retoer.setPrimerReferences((List)reverses.get(s));
			retoer.setPrimerId(Integer.parseInt(((List)reverses.get(s)).get(0).toString()));
			retoer.setOrientation(0); // 0 = Forward

			// Template 1
			Integer index1;
			ProbeResult res1 = null;
			// findProbeIndex matches position and length only, not type.
			index1 = new Integer (findProbeIndex(pair.secondPosition+1+cap,pair.secondExtraLength+minLength));
			if (index1==-1) {
				if (dualMode) {
					// Dual prone
					res1 = new ProbeResult ();
					res1.setId(results.size()+1);
					
					OligoCandidate temp = new OligoCandidate(pair.secondPosition, pair.secondExtraLength, pair.secondTm, pair.secondScore);
					calculator.fillProbe(res1, temp, cap, tmRef-1.0f);
					
					
					referenceArray[2] = new Integer(res1.getId());
					res1.setType(5);
					results.add(res1);
				} else {
					// One probe type, one probe sense
					res1 = new ProbeResult ();
					res1.setId(results.size()+1);
					OligoCandidate temp = new OligoCandidate(pair.secondPosition, pair.secondExtraLength, pair.secondTm, pair.secondScore);
					calculator.fillProbe(res1, temp, cap, tmRef);
					
					// No dual prone here (one probe type, one probe sense)
					referenceArray[0] = new Integer(res1.getId());
					results.add(res1);
					res1.setType(2);
				}						
			} else {
				if (dualMode) {
					referenceArray[2] = index1;
				} else {
					referenceArray[0] = index1;
				}
				res1 = (ProbeResult)results.get(index1 - 1);
			}
			
			// Template 2
			ProbeResult res2 = null;
			Integer index2;
			ProbeResult res3 = null;
			index2 = new Integer (findProbeIndex(pair.firstPosition+1+cap,pair.firstExtraLength+minLength));
		
			if (index2 ==-1) {
				if (dualMode) {
					// Dual prone
					res2 = new ProbeResult ();
					res2.setId(results.size()+1);
					
					OligoCandidate temp = new OligoCandidate(pair.firstPosition, pair.firstExtraLength, pair.firstTm, pair.firstScore);
					calculator.fillProbe(res2, temp, cap, tmRef);
						
					referenceArray[0] = new Integer(res2.getId());
					res2.setType(3);
					results.add(res2);
					
					// This is not the same res2, it's a second in the pair
					shadow.setCharAt(length-1, dstBase);
					// The calculator sees the alternate base only while the type 4 result is
					// filled; the original base is written back right after.
					calculator.setSequence(shadow.toString());
					
					res3 = new ProbeResult();
					res3.setId(results.size()+1);
					
					// The alternate-base variant takes its template from probeList by exact
					// position and extraLength.
					temp = findTemplate(temp.position,temp.extraLength);
					calculator.fillProbe(res3, temp, cap, tmRef);
						
					referenceArray[1] = new Integer(res3.getId());
					res3.setType(4);
					results.add(res3);
					shadow.setCharAt(length-1, srcBase);
					calculator.setSequence(shadow.toString());
					
				} else {
					// One probe type, one probe sense
					res2 = new ProbeResult ();
					res2.setId(results.size()+1);
					OligoCandidate temp = new OligoCandidate(pair.firstPosition, pair.firstExtraLength, pair.firstTm, pair.firstScore);
					calculator.fillProbe(res2, temp, cap, tmRef);
						
					referenceArray[1] = new Integer(res2.getId());
					res2.setType(1);
					results.add(res2);
				}
			} else {
				if (dualMode) {
					referenceArray[0] = index2;
					// Reuse relies on the type 3 and type 4 results having been added
					// consecutively, so the type 4 id is the type 3 id plus one.
					referenceArray[1] = index2+1;
					res2 = (ProbeResult)results.get(index2 - 1);
					res3 = (ProbeResult)results.get(index2);
				} else {
					referenceArray[1] = index2;
					res2 = (ProbeResult)results.get(index2 - 1);
				}
			}
			try {
				//Compute dimers and binding energy
				if (dualMode) {
					StringBuffer s1 = new StringBuffer(res1.getSequence());
					StringBuffer s2 = new StringBuffer(res2.getSequence());
					DimerResult mRec = calculator.computeDimers(s1, s2);
					
					StringBuffer s3 = new StringBuffer(res3.getSequence());
					DimerResult mRec2 = calculator.computeDimers(s3, s2);
					
					float d1, d2;
					int t1, t2;
					// From the two dimer checks (second oligo and alternate variant, each against
					// the first oligo) the lower energy of each kind is reported with its own
					// length, chosen independently: end dimers of -3.2 and -4.1 report -4.1.
					if (mRec.endDimerDg < mRec2.endDimerDg) {
						d1 = mRec.endDimerDg;
						t1 = mRec.endDimerLength; } else { d1 = mRec2.endDimerDg; t1 = mRec2.endDimerLength;}
					if (mRec.dimerDg < mRec2.dimerDg) {
						d2 = mRec.dimerDg;
						t2 = mRec.dimerLength; } else { d2 = mRec2.dimerDg; t2 = mRec2.dimerLength;}
					d1 = decimalFormat.parse(decimalFormat.format(d1)).floatValue();
					d2 = decimalFormat.parse(decimalFormat.format(d2)).floatValue();

					retoer.setEndDimerLength(t1);
					retoer.setDimerLength(t2);
					retoer.setEndDimerDg(d1);
					retoer.setDimerDg(d2);
					
				} else {
					StringBuffer s1 = new StringBuffer(res1.getSequence());
					StringBuffer s2 = new StringBuffer(res2.getSequence());
					DimerResult mRec = calculator.computeDimers(s1, s2);
		
					// Fill dimer values
					retoer.setEndDimerLength(mRec.endDimerLength);
					retoer.setDimerLength(mRec.dimerLength);
					retoer.setEndDimerDg(decimalFormat.parse(decimalFormat.format(mRec.endDimerDg)).floatValue());
					retoer.setDimerDg(decimalFormat.parse(decimalFormat.format(mRec.dimerDg)).floatValue());
				}
				// Take score
				float prob = (float)(100.0*(1.0-Math.sqrt(pair.score/scale)));
				float calc = (float)(decimalFormat.parse(decimalFormat.format(prob)).floatValue());
				
				retoer.setQuality(calc);
				ProbeReport newProbe = retoer;
				newProbe.setQualityLabel(SequenceUtil.qualityLabel(newProbe.getQuality()));
			} catch (Exception e) {
				e.printStackTrace();
			}
			List refs = new ArrayList();
			for (int g=0; g<referenceArray.length; g++) {
				refs.add(referenceArray[g]);
			}
			retoer.setProbeReferences(refs);
			finalReport.add(retoer);
		}
		return finalReport;
	}

	/**
	 * Mirror of buildForwardProbes for reverse orientation: here the first oligo gives the type 3
	 * and type 4 results through fillReverseProbe and the second oligo gives type 5, with the same
	 * three-slot layout and dimer selection.
	 */
	private List buildReverseProbes(List forwards, List reverses, int cap, int primerPairNbr) {
		ProbeReport retoer;
		OligoPair pair;
		StringBuffer shadow = new StringBuffer();
		char srcBase=' ';
		char dstBase = ' ';
		if (dualMode) {
			shadow = new StringBuffer(calculator.getSequence());
			srcBase = SequenceUtil.toBaseChar(startY);
			dstBase = SequenceUtil.toBaseChar(endPos);
		}

		List finalReport = new ArrayList();
		for (int s=0; s<forwards.size(); s++) {
			Integer [] referenceArray;
			if (dualMode) referenceArray = new Integer[3]; else referenceArray = new Integer[2];
			pair = (OligoPair)forwards.get(s);
			retoer = new ProbeReport();
			retoer.setIndex(s);
			retoer.setPrimerPairNumber(primerPairNbr);
			retoer.setPairScore(pair.score);
			retoer.setPrimerReferences((List)reverses.get(s));
			retoer.setPrimerId(Integer.parseInt(((List)reverses.get(s)).get(0).toString()));
			retoer.setOrientation(1); // 1 = Reverse

			// Template 1
			Integer index1;
			ProbeResult res1 = null;
			ProbeResult res2 = null;
			// The key is the oligo's end (position + full length) plus cap, matching the
			// reverse-strand positions used with fillReverseProbe.
			index1 = new Integer (findProbeIndex(pair.firstPosition+minLength+pair.firstExtraLength+cap,pair.firstExtraLength+minLength));
			if (index1==-1) {
				if (dualMode) {
					// Dual prone
					res1 = new ProbeResult ();
					res1.setId(results.size()+1);
					
					OligoCandidate temp = new OligoCandidate(pair.firstPosition, pair.firstExtraLength, pair.firstTm, pair.firstScore);
					calculator.fillReverseProbe(res1, temp, cap, tmRef);
						
					referenceArray[0] = new Integer(res1.getId());
					res1.setType(3);
					results.add(res1);
					
					// This is not the same res1, it's a second in the pair
					shadow.setCharAt(length-1, dstBase);
					// Temporarily place the alternate base for the type 4 variant; it is restored
					// after that result is filled.
					calculator.setSequence(shadow.toString());
					
					res2 = new ProbeResult();
					res2.setId(results.size()+1);
					
					temp = findTemplate(temp.position,temp.extraLength);
					calculator.fillReverseProbe(res2, temp, cap, tmRef);
						
					referenceArray[1] = new Integer(res2.getId());
					res2.setType(4);
					results.add(res2);
					shadow.setCharAt(length-1, srcBase);
					calculator.setSequence(shadow.toString());
					
				} else {
					// One probe type, one probe sense
					res1 = new ProbeResult ();
					res1.setId(results.size()+1);
					OligoCandidate temp = new OligoCandidate(pair.firstPosition, pair.firstExtraLength, pair.firstTm, pair.firstScore);
					calculator.fillReverseProbe(res1, temp, cap, tmRef);
					
					// No dual prone here (one probe type, one probe sense)
					referenceArray[0] = new Integer(res1.getId());
					res1.setType(2);
					results.add(res1);
				}
			} else {
				if (dualMode) {
					referenceArray[0] = index1;
					// Again relies on the pair of alternate-base results having consecutive ids.
					referenceArray[1] = index1+1;
					res1 = (ProbeResult)results.get(index1 - 1);
					res2 = (ProbeResult)results.get(index1);
				} else {
					referenceArray[0] = index1;
					res1 = (ProbeResult)results.get(index1 - 1);
				}
			}
			
			// Template 2
			ProbeResult res3 = null;
			Integer index2;
			// Second oligo lookup uses the same end-based key as the first.
			index2 = new Integer (findProbeIndex(pair.secondPosition+minLength+pair.secondExtraLength+cap,pair.secondExtraLength+minLength));
			if (index2 ==-1) {
				if (dualMode) {
					// Dual prone
					res3 = new ProbeResult ();
					res3.setId(results.size()+1);
					OligoCandidate temp = new OligoCandidate(pair.secondPosition, pair.secondExtraLength, pair.secondTm, pair.secondScore);
					calculator.fillReverseProbe(res3, temp, cap, tmRef-1.0f);
						
					referenceArray[2] = new Integer(res3.getId());
					res3.setType(5);
					results.add(res3);
				} else {
					// One probe type, one probe sense
					res3 = new ProbeResult ();
					res3.setId(results.size()+1);
					OligoCandidate temp = new OligoCandidate(pair.secondPosition, pair.secondExtraLength, pair.secondTm, pair.secondScore);
					calculator.fillReverseProbe(res3, temp, cap, tmRef);
						
					referenceArray[1] = new Integer(res3.getId());
					res3.setType(1);
					results.add(res3);
				}						
			} else {
				if (dualMode) {
					referenceArray[2] = index2;
					res3 = (ProbeResult)results.get(index2 - 1);
				} else {
					referenceArray[1] = index2;
					res3 = (ProbeResult)results.get(index2 - 1);
				}
			}
			try {
				//Compute dimers and binding energy
				if (dualMode) {
					StringBuffer s1 = new StringBuffer(res1.getSequence());
					StringBuffer s2 = new StringBuffer(res3.getSequence());
					DimerResult mRec = calculator.computeDimers(s1, s2);
					StringBuffer s3 = new StringBuffer(res2.getSequence());
					DimerResult mRec2 = calculator.computeDimers(s3, s2);
					
					float d1, d2;
					int t1, t2;
					if (mRec.endDimerDg < mRec2.endDimerDg) {
						d1 = mRec.endDimerDg;
						t1 = mRec.endDimerLength; } else { d1 = mRec2.endDimerDg; t1 = mRec2.endDimerLength;}
					if (mRec.dimerDg < mRec2.dimerDg) {
						d2 = mRec.dimerDg;
						t2 = mRec.dimerLength; } else { d2 = mRec2.dimerDg; t2 = mRec2.dimerLength;}
					d1 = decimalFormat.parse(decimalFormat.format(d1)).floatValue();
					d2 = decimalFormat.parse(decimalFormat.format(d2)).floatValue();

					retoer.setEndDimerLength(t1);
					retoer.setDimerLength(t2);
					retoer.setEndDimerDg(d1);
					retoer.setDimerDg(d2);
					
				} else {				
					StringBuffer s1 = new StringBuffer(res1.getSequence());
					StringBuffer s2 = new StringBuffer(res3.getSequence());
					DimerResult mRec = calculator.computeDimers(s1, s2);
					
					// Fill dimer values
					retoer.setEndDimerLength(mRec.endDimerLength);
					retoer.setDimerLength(mRec.dimerLength);
					retoer.setEndDimerDg(decimalFormat.parse(decimalFormat.format(mRec.endDimerDg)).floatValue());
					retoer.setDimerDg(decimalFormat.parse(decimalFormat.format(mRec.dimerDg)).floatValue());					
				}
				// Take score
				float prob = (float)(100.0*(1.0-Math.sqrt(pair.score/scale)));
				float calc = (float)(decimalFormat.parse(decimalFormat.format(prob)).floatValue());
				
				retoer.setQuality(calc);
				ProbeReport newProbe = retoer;
				newProbe.setQualityLabel(SequenceUtil.qualityLabel(newProbe.getQuality()));
			} catch (Exception e) {
				e.printStackTrace();
			}
			List refs = new ArrayList();
			for (int g=0; g<referenceArray.length; g++) {
				refs.add(referenceArray[g]);
			}
			retoer.setProbeReferences(refs);
			finalReport.add(retoer);
		}
		return finalReport;
	}

	/**
	 * Builds reverse-oriented reports for every pair, putting newly created probes into
	 * tempResults rather than results; ids continue from results.size() so they line up once the
	 * caller appends tempResults. The first oligo is type 2 and the second type 1.
	 */
	private List buildChainedProbes(List tempResults, int cap, int primerPairNbr, int groupId) {

		ProbeReport retoer;
		OligoPair pair;
		List finalReport = new ArrayList();
		List auxResults = tempResults;
		int s=0;
		for (s=0; s<pairs.size();s++) {
			Integer [] referenceArray;
			referenceArray = new Integer[2];
			pair = (OligoPair)pairs.get(s);
			retoer = new ProbeReport();
			// groupId offsets the index when these reports follow earlier ones
			retoer.setIndex(groupId+s);
			retoer.setPrimerPairNumber(primerPairNbr);
			retoer.setPairScore(pair.score);

			retoer.setOrientation(1); // 1 = reverse linear pair

			// Template 2
			Integer index2;
			ProbeResult res2 = null;
			// Only the given list is searched by position, length and type, so probes already in
			// results are not reused here.
			index2 = new Integer (findProbeIndexIn(pair.firstPosition+minLength+pair.firstExtraLength+cap,pair.firstExtraLength+minLength, auxResults,2));
		
			if (index2 ==-1) {
				// It could be that the new probe is already in results, but to speed up we will not check
				res2 = new ProbeResult ();
				// Example: with 10 entries in results and 1 in auxResults the new id is 12.
				res2.setId(results.size()+auxResults.size()+1);
				OligoCandidate temp = new OligoCandidate(pair.firstPosition, pair.firstExtraLength, pair.firstTm, pair.firstScore);
				calculator.fillReverseProbe(res2, temp, cap, tmRef);
				referenceArray[0] = new Integer(res2.getId());

				// No dual prone here (one probe type, one probe sense)
				res2.setType(2);
				auxResults.add(res2);
			} else {
				referenceArray[0] = index2;
				// Converts the id back to an index in auxResults: with results size 10, id 12 maps
				// to index 1.
				res2 = (ProbeResult)auxResults.get(index2 - results.size()-1 );
			}

			// Template 1
			ProbeResult res1;
			Integer index1;
			index1 = new Integer (findProbeIndexIn(pair.secondPosition+minLength+pair.secondExtraLength+cap,pair.secondExtraLength+minLength, auxResults,1));
			if (index1 ==-1) {
				// It could be that the new probe is already in results, but to speed up we will not check
				res1 = new ProbeResult ();
				res1.setId(results.size()+auxResults.size()+1);
				OligoCandidate temp = new OligoCandidate(pair.secondPosition, pair.secondExtraLength, pair.secondTm, pair.secondScore);
				calculator.fillReverseProbe(res1, temp, cap, tmRef);
				referenceArray[1] = new Integer(res1.getId());

				// No dual prone here (one probe type, one probe sense)
				res1.setType(1);
				auxResults.add(res1);
			} else {
				referenceArray[1] = index1;
				res1 = (ProbeResult)auxResults.get(index1 - results.size()-1 );
			}					


			try {
				//Compute dimers and binding energy
				StringBuffer s1 = new StringBuffer(res2.getSequence());
				StringBuffer s2 = new StringBuffer(res1.getSequence());
				DimerResult mRec = calculator.computeDimers(s1, s2);
	
				// Fill dimer values
				retoer.setEndDimerLength(mRec.endDimerLength);
				retoer.setDimerLength(mRec.dimerLength);
				retoer.setEndDimerDg(decimalFormat.parse(decimalFormat.format(mRec.endDimerDg)).floatValue());
				retoer.setDimerDg(decimalFormat.parse(decimalFormat.format(mRec.dimerDg)).floatValue());

				// Take score
				float prob = (float)(100.0*(1.0-Math.sqrt(pair.score/scale)));
				float calc = (float)(decimalFormat.parse(decimalFormat.format(prob)).floatValue());
				retoer.setQuality(calc);
				ProbeReport newProbe = retoer;
				newProbe.setQualityLabel(SequenceUtil.qualityLabel(newProbe.getQuality()));
			} catch (Exception e) {
				e.printStackTrace();
			}
			List refs = new ArrayList();
			for (int g=0; g<referenceArray.length; g++) {
				refs.add(referenceArray[g]);
			}
			retoer.setProbeReferences(refs);
			finalReport.add(retoer);
		}
		return finalReport;
	}

	
	/**
	 * Returns the id (1-based position) of the first result with this position and length, or -1
	 * if none matches.
	 */
	private int findProbeIndex(int position_in_probeset, int length) {
		ProbeResult res;
		if (results.isEmpty()) {
			return -1;
		}
		for (int r=0; r<results.size(); r++) {
			res = (ProbeResult)results.get(r);
			int pos = res.getPosition();
			int len = res.getLength();
			if (position_in_probeset==pos) {
				if (length==len)
					return res.getId();
			}
		}
		return -1;
	}
	
	/**
	 * Like findProbeIndex, but the type must match too, so both oligos of a pair can share a
	 * position and length yet stay separate results.
	 */
	private int findProbeIndexByType(int position_in_probeset, int length, int type) {
		ProbeResult res;
		if (results.isEmpty()) {
			return -1;
		}
		for (int r=0; r<results.size(); r++) {
			res = (ProbeResult)results.get(r);
			int pos = res.getPosition();
			int len = res.getLength();
			if (position_in_probeset==pos) {
				if (length==len)
					if (type==res.getType())
						return res.getId();
			}
		}
		return -1;
	}

	/**
	 * Same match as findProbeIndexByType, but over the given list; the returned id is not an index
	 * into that list.
	 */
	private int findProbeIndexIn(int position_in_probeset, int length, List someResults, int type) {
		ProbeResult res;
		if (someResults.isEmpty()) {
			return -1;
		}
		for (int r=0; r<someResults.size(); r++) {
			res = (ProbeResult)someResults.get(r);
			int pos = res.getPosition();
			int len = res.getLength();
			if (position_in_probeset==pos) {
				if (length==len)
					if (type==res.getType())
						return res.getId();
			}
		}
		return -1;
	}

	/**
	 * The probeList templates; null for the TreeSet constructors, which never set it.
	 */
	public List getTemplates() {
		return probeList;
	}
	
	/**
	 * Exact match on position and extraLength in probeList; the first match wins.
	 */
	private OligoCandidate findTemplate(int position, int extraLength) {
		for (int i=0; i<probeList.size(); i++) {
			OligoCandidate temp = (OligoCandidate)probeList.get(i);
			if (temp.position==position)	
				if (temp.extraLength==extraLength)
					return temp;
			
		}
		// With no match a default candidate is returned and passed on to the probe fill call
		// unchanged.
		return new OligoCandidate();
	}
	

	
	
}
