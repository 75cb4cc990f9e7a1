/*
 * Searches lists of oligo sequences for index combinations, taking one index from each list, whose
 * pairwise duplex Tm and Tm differences stay under the configured limits, and keeps the
 * best-scored combinations. Each search first fills a duplex-Tm matrix and a Tm-difference matrix
 * for every pair of lists through OligoThermodynamics. It then walks every index combination and
 * normalises each duplex Tm to (Tm * scaleFactor)^2, so values below 1 pass. searchPairs scores
 * passing pairs directly. The triple, quadruple and quintuple searches sort each combination into
 * fullCombos, or into partialCombos with failing slots set to -1, and then score either the full
 * ones or a filtered set of partial ones. Scoring goes through scoreCombo, which uses the weights,
 * scale and weight fields that each search sets before its loops, and the results go into the
 * bounded results set.
 */
package com.braderen.common.taqman.design;

import com.braderen.common.general.data.SequenceData;
import com.braderen.common.oligo.analysis.OligoThermodynamics;
import com.braderen.common.oligo.data.ReactionConditions;
import com.braderen.common.probe.data.Probe;
import com.braderen.common.taqman.data.IndexCombo;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.TreeSet;

/**
 * Holds the search state shared by every search method, so one instance should run one search at a
 * time. The fields weights, scale, weight, current and pairSlots are overwritten by each search,
 * while fullCombos and partialCombos keep growing.
 */
public class TaqIndexBuilder {

    /**
     * Upper bound on the results set. addResult trims back to this size after every insert, so
     * results never holds more than 200 entries once addResult returns.
     */
    protected final int MAX_RESULTS = 200;

    /**
     * Replaced at the start of each search with a new IndexCombo built over that search's slots
     * array and INITIAL_SCORE. The constructors give it a single zero slot as a placeholder.
     */
    protected IndexCombo current;

    /**
     * The best scoring index combinations. Once more than
     * MAX_RESULTS are held, the last element of the set is dropped.
     */
    protected TreeSet results;

    /**
     * Initial score of a fresh combination.
     */
    public static final float INITIAL_SCORE = 100.0F;

    /**
     * Both constructors overwrite the default of -6 with the negated threshold. The only use of
     * the value is as the divisor of 0.999 in scaleFactor.
     */
    protected float tempFactor = -6.0F;

    /**
     * One entry per list, each 0.999 divided by that list's size, rebuilt by every search before
     * its loops. scoreCombo multiplies each slot index by its entry, so an index contributes its
     * fraction of the list length. For example, index 37 of 38 entries gives about 0.9727.
     */
    protected float[] weights;

    /**
     * Multiplier on the slot part in scoreCombo: 0.999 divided by the number of lists. This gives
     * 0.4995, 0.333, 0.24975 and 0.1998 for 2, 3, 4 and 5 lists.
     */
    protected float scale;

    /**
     * Multiplier applied to pairwise Tm values before they are squared;
     * set to 0.999F / tempFactor in the constructors.
     */
    protected float scaleFactor;

    /**
     * Multiplier on the summed Tm part in scoreCombo: 0.999 divided by the number of list pairs
     * whose terms are summed. That is 1, 3, 6 and 10 pairs for 2 to 5 lists, giving 0.999, 0.333,
     * 0.1665 and 0.0999.
     */
    protected float weight;

    protected float halfScale;

    /**
     * Built from the reaction conditions. It supplies the duplex Tm of a sequence pair for
     * pairwiseTm and the single-sequence Tm for pairwiseTmDelta.
     */
    protected OligoThermodynamics thermo;

    /**
     * Polled through isRunning in every search's outer loop and in the row loop of both matrix
     * builders. Once it reports false, those loops stop before their next row or outer index.
     */
    protected SequenceData monitor;

    /**
     * Combinations in which every pair passed both checks, stored with the raw sum of normalised
     * Tm terms as their score. Nothing in this class clears it, so each search appends to whatever
     * earlier searches left.
     */
    protected List fullCombos;

    /**
     * Combinations in which at least one pair failed, with the failing positions set to -1 and
     * only the passing groups' Tm terms summed. Like fullCombos, nothing in this class clears it
     * between searches.
     */
    protected List partialCombos;

    /**
     * Holds the two list positions of the pair being checked and is overwritten before each check.
     * searchPairs sets both entries to -1 when a pair passes.
     */
    private int[] pairSlots;

    /**
     * Largest allowed absolute difference between two sequences' single-strand Tm values. The
     * checks use >, so a difference exactly equal to this value passes.
     */
    protected int tDiffMax = 5;

    /**
     * Returns the set itself rather than a copy, so callers see later additions and trims, and any
     * change they make alters the held results.
     */
    public TreeSet getResults() {
        return results;
    }

    public IndexCombo getCurrent() {
        return current;
    }

    /**
     * Negating the threshold makes scaleFactor negative, but the later squaring removes the sign.
     * With a threshold of 40, scaleFactor is about -0.024975, and a duplex Tm of 30 becomes (30 *
     * -0.024975)^2 ≈ 0.561, which passes the check against 1. A Tm of 41 gives about 1.049, which
     * fails.
     */
    public TaqIndexBuilder(ReactionConditions c, float tThreshold, SequenceData mo) {
        fullCombos = new ArrayList();
        partialCombos = new ArrayList();
        pairSlots = new int[2];
        results = new TreeSet();
        thermo = new OligoThermodynamics(c);
        tempFactor = -tThreshold;
        monitor = mo;
        scaleFactor = 0.999F / tempFactor;
        halfScale = 0.4995F;
        int[] slots = new int[1];
        // This one-slot combo is only a starting value; every search replaces it with one sized to
        // its own lists.
        current = new IndexCombo(slots, INITIAL_SCORE);
    }

    /**
     * Same setup as the three-argument constructor, plus a limit on the Tm difference between the
     * sequences of a pair.
     */
    public TaqIndexBuilder(ReactionConditions c, float tThreshold, SequenceData mo, float tmMaxDiff) {
        fullCombos = new ArrayList();
        partialCombos = new ArrayList();
        pairSlots = new int[2];
        results = new TreeSet();
        thermo = new OligoThermodynamics(c);
        tempFactor = -tThreshold;
        monitor = mo;
        scaleFactor = 0.999F / tempFactor;
        halfScale = 0.4995F;
        int[] slots = new int[1];
        current = new IndexCombo(slots, INITIAL_SCORE);
        // The int cast truncates toward zero, so a limit of 5.9 becomes 5, and only differences up
        // to exactly 5 pass.
        tDiffMax = (int) tmMaxDiff;
    }

    // adds a result and drops the last one once more than MAX_RESULTS are held.
    public void addResult(int[] slots, float sc) {
        // TreeSet.add leaves the set unchanged when an element comparing equal under IndexCombo's
        // ordering is already held, so such duplicates never count toward the size.
        results.add(new IndexCombo(slots, sc));
        if (results.size() > MAX_RESULTS) {
            // last() is the greatest element under IndexCombo's ordering. Removing it after each
            // overflow keeps the 200 lowest-ordered combos seen so far.
            results.remove(results.last());
        }
    }

    /**
     * Replaces the member current with a single zero slot
     * and a score of zero.
     * @param usedLists
     */
    public void resetCurrent(List usedLists) {

        // note: arg usedLists is not used.
        int[] slots = new int[1];
        current = new IndexCombo(slots, 0.0F);
    }

    /**
     * Scores each primer and probe pair whose duplex Tm normalises below 1 and whose Tm difference
     * is within tDiffMax. Each passing pair goes straight into results; unlike the larger
     * searches, this one keeps no full or partial lists and does no fallback filtering.
     */
    public void searchPairs(List primer, List probe) {

        float pScore;
        float pq;
        float qDiff;

        int i = 0;
        int j = 0;

        int primerListSize = primer.size();
        int probeListSize = probe.size();

        // set nominal 'base case,' ie 2 candidate motifs.
        weight = 0.999F;
        // For two lists, scale is 0.999/2, and weight stays at 0.999 because there is a single
        // pair term.
        scale = 0.4995F;

        weights = new float[2];
        // An empty list makes this a float division by zero, giving an infinite weight, but then
        // the matching loop never runs.
        weights[0] = 0.999F / primerListSize;
        weights[1] = 0.999F / probeListSize;

        int[] slots = new int[2];

        current = new IndexCombo(slots, INITIAL_SCORE);

        // Both matrices are filled once before looping, so each step below is only an array
        // lookup. pq0[i][j] is the duplex Tm of primer i with probe j, and pq1[i][j] is the gap
        // between their single-strand Tm values.
        final float[][] pq0 = pairwiseTm(primer, probe);
        final float[][] pq1 = pairwiseTmDelta(primer, probe);

// outer loop, set for primer list
        for (i = 0; i < primerListSize && monitor.isRunning(); i++) {
            // The same slots array is reused for every pair, so scoreCombo and addResult read the
            // indexes as they stand at the moment of each call.
            slots[0] = i;

// inner loop, set for probe list
            for (j = 0; j < probeListSize ; j++) {
                pairSlots[0] = 0;
                pairSlots[1] = 1;

                slots[1] = j;

                pq = pq0[i][j];
                // Multiplying by 0.999/(-threshold) and then squaring maps a Tm whose magnitude is
                // just under threshold/0.999 to just under 1. Larger magnitudes of either sign
                // give 1 or more.
                pq *= scaleFactor;
                pq *= pq;
                qDiff = pq1[i][j];

                // A pair is scored only if both tests pass: pq strictly below 1, and a Tm
                // difference no greater than tDiffMax.
                if (pq < 1.0F && qDiff <= tDiffMax) {

                    pairSlots[0] = -1;
                    pairSlots[1] = -1;

                    // score each
                    pScore = scoreCombo(pq, slots);

                    // add result and prune size if needed.
                    addResult(slots, pScore);
                }
            }   // end of inner loop
        }
    }

    /**
     * Does the temperature checks for all combinations first, so we
     * only have to score the selected results, later.
     * @param primerList
     * @param probeList
     * @param motifList
     */
    public void searchTriples(List primerList, List probeList,
                              List motifList) {

        float pq;
        float pm;
        float qm;

        float pqDiff;
        float pmDiff;
        float qmDiff;
        int i, j, k;

        int pSize = primerList.size();
        int qSize = probeList.size();
        int mSize = motifList.size();

        // set nominal 'base case,' ie 3 candidate motifs.
        weight = 0.333F;
        // weight is 0.999/3 for the three pair terms, and scale is 0.999/3 for the three lists.
        scale = 0.333F;

        weights = new float[3];
        weights[0] = 0.999F / pSize;
        weights[1] = 0.999F / qSize;
        weights[2] = 0.999F / mSize;

        boolean pFlag;
        boolean qFlag;
        boolean mFlag;

        IndexCombo combo;
        
        // slots holds the current index triple. slots2 holds the same indexes, with failing
        // positions replaced by -1, and is stored in partialCombos. The same two arrays are handed
        // to every IndexCombo built below and then overwritten, so distinct stored slots depend on
        // IndexCombo keeping its own values.
        int[] slots = new int[3];
        current = new IndexCombo(slots, INITIAL_SCORE);
        int[] slots2 = new int[3];

        final float[][] pq0 = pairwiseTm(primerList, probeList);
        final float[][] qm0 = pairwiseTm(probeList, motifList);
        // mp0 is indexed [motif][primer], so the inner loop reads mp0[k][i] and mp1[k][i].
        final float[][] mp0 = pairwiseTm(motifList, primerList);

        final float[][] pq1 = pairwiseTmDelta(primerList, probeList);
        final float[][] qm1 = pairwiseTmDelta(probeList, motifList);
        final float[][] mp1 = pairwiseTmDelta(motifList, primerList);

// outer loop (of middle loop), set for primer list
        for (i = 0; i < pSize && monitor.isRunning(); i++) {
            pFlag = false;
            slots[0] = i;
            slots2[0] = i;
// middle loop (of outer loop), set for probe list
            for (j = 0; j < qSize; j++) {
                qFlag = false;
                slots[1] = j;
                // Resetting slots2[1] here undoes any -1 left from the previous probe index.
                slots2[1] = j;

                pairSlots[0] = 0;
                pairSlots[1] = 1;

                pq = pq0[i][j];
                pq *= scaleFactor;
                pq *= pq; //(pq*scaleFactor)^2;

                pqDiff = pq1[i][j];
                // A failing primer-probe pair marks the probe: slot 1 of slots2 becomes -1, and
                // qFlag stays set for every motif index under this j.
                if (pq >= 1.0F || pqDiff > tDiffMax) {
                    slots2[1] = -1;
                    qFlag = true;
                }


// inner loop (of outer loop), set for motif list
                for (k = 0; k < mSize; k++) {
                    mFlag = false;
                    slots[2] = k;
                    slots2[2] = k;

                    pairSlots[0] = 1;
                    pairSlots[1] = 2;
                    qm = qm0[j][k];
                    qm *= scaleFactor;
                    qm *= qm;

                    qmDiff = qm1[j][k];
                    // A failure of either the probe-motif pair or the motif-primer pair marks slot
                    // 2. Slot 0 is never marked in this method, so a stored partial combo always
                    // keeps its primer index.
                    if (qm >= 1.0F || qmDiff > tDiffMax) {
                        mFlag = true;
                        slots2[2] = -1;

                    }

                    pm = mp0[k][i];
                    pm *= scaleFactor;
                    pm *= pm; //(pm*scaleFactor)^2;

                    pmDiff = mp1[k][i];

                    pairSlots[0] = 0;
                    pairSlots[1] = 2;
                    if (pm >= 1.0F || pmDiff > tDiffMax) {
                        mFlag = true;
                        slots2[2] = -1;
                    }

                    // A partial combo's score sums only the pair terms of unflagged groups. With
                    // only qFlag set, sc = qm + pm; with only mFlag set, sc = pq; with both set,
                    // sc = 0.
                    if (mFlag || qFlag || pFlag) {
                        float sc = 0.0F;

                        if (!qFlag) {
                            sc += pq;
                        }

                        if (!mFlag) {
                            sc += qm;
                            sc += pm;
                        }

                        combo = new IndexCombo(slots2, sc);
                        partialCombos.add(combo);

                        // continue skips the full-combo branch, so each index triple is stored in
                        // exactly one of the two lists.
                        continue;
                    }

                    // scoring here.
                    float sc = pq + qm + pm;

                    // Here all three terms are below 1 and every Tm difference is within tDiffMax,
                    // so the raw sum is under 3.
                    combo = new IndexCombo(slots, sc);
                    fullCombos.add(combo);

                }   // end of inner loop
            }   // end of middle loop
        }   // end of outer loop

        // With more than 50 full combos, only those are scored. Otherwise the filtered partial
        // combos are scored instead, so with 1 to 50 full combos, none of them reach results.
        if (fullCombos.size() > 50) {
            // enough complete combinations: score those.
            for (Iterator i1 = fullCombos.iterator(); i1.hasNext(); ) {

                // The raw Tm sum stored during the loop is passed to scoreCombo together with the
                // combo's slot indexes, and the resulting score is what ranks the combo in
                // results.
                IndexCombo combo1 = (IndexCombo)i1.next();
                //score each combination
                float score = scoreCombo(combo1.getScore(), combo1.getSlots());

                addResult(combo1.getSlots(), score);
            }
        } else {
            // filterCombos keeps only those partial combos, within one group of equal filled-slot
            // count, whose -1 pattern matches the first combo of that group.
            List partFilterCombos = filterCombos(partialCombos);

            for (Iterator i1 = partFilterCombos.iterator(); i1.hasNext(); ) {

                IndexCombo combo1 = (IndexCombo)i1.next();
                //score each combination
                float score = scoreCombo(combo1.getScore(), combo1.getSlots());

                addResult(combo1.getSlots(), score);
            }
        }

    }   // end of searchTriples

    /**
     * Does the temperature checks for all combinations first, so we
     * only have to score the selected results, later.
     * @param primerList
     * @param probeList
     * @param motifList
     * @param motifList2
     */
    public void searchQuadruples(List primerList, List probeList,
                                 List motifList, List motifList2) {

        float pq;
        float pm;
        float pn;
        float qm;
        float qn;
        float mn;

        float pmDiff;
        float pqDiff;
        float pnDiff;
        float qmDiff;
        float qnDiff;
        float mnDiff;
        int i, j, k, l;
        int pSize = primerList.size();
        int qSize = probeList.size();
        int mSize = motifList.size();
        int nSize = motifList2.size();

        // set nominal 'base case,' ie 4 candidate motifs.
        weight = 0.1665F;
        // weight is 0.999/6 for the six pair terms, and scale is 0.999/4 for the four lists.
        scale = 0.24975F;

        weights = new float[4];
        weights[0] = 0.999F / pSize;
        weights[1] = 0.999F / qSize;
        weights[2] = 0.999F / mSize;
        weights[3] = 0.999F / nSize;

        float sc = 0.0F;

        boolean pFlag = false;
        boolean qFlag = false;
        boolean mFlag = false;
        boolean nFlag = false;

        IndexCombo combo;
        
        // As in searchTriples, slots carries the live indexes, and slots2 carries the same indexes
        // with failing positions set to -1.
        int[] slots = new int[4];

        current = new IndexCombo(slots, INITIAL_SCORE);
        int[] slots2 = new int[4];

        final float[][] pq0 = pairwiseTm(primerList, probeList);
        final float[][] pm0 = pairwiseTm(primerList, motifList);
        final float[][] pn0 = pairwiseTm(primerList, motifList2);

        final float[][] qm0 = pairwiseTm(probeList, motifList);
        final float[][] qn0 = pairwiseTm(probeList, motifList2);
        final float[][] mn0 = pairwiseTm(motifList, motifList2);

        final float[][] pq1 = pairwiseTmDelta(primerList, probeList);
        final float[][] pm1 = pairwiseTmDelta(primerList, motifList);
        final float[][] pn1 = pairwiseTmDelta(primerList, motifList2);
        final float[][] qm1 = pairwiseTmDelta(probeList, motifList);
        final float[][] qn1 = pairwiseTmDelta(probeList, motifList2);
        final float[][] mn1 = pairwiseTmDelta(motifList, motifList2);

// outer loop (of middle loop), set for primer list
        for (i = 0; i < pSize && monitor.isRunning(); i++) {
            pFlag = false;

            slots[0] = i;
            slots2[0] = i;
// middle loop (of outer loop), set for probe list
            for (j = 0; j < qSize; j++) {
                qFlag = false;

                slots[1] = j;
                slots2[1] = j;


                pairSlots[0] = 0;
                pairSlots[1] = 1;

                pq = pq0[i][j];
                pq *= scaleFactor;
                pq *= pq;
                pqDiff = pq1[i][j];
                // These checks use > 1.0, so a normalised value of exactly 1.0 passes here. The
                // triple and quintuple searches reject that value.
                if (pq > 1.0F || pqDiff > tDiffMax) {
                    slots2[1] = -1;
                    qFlag = true;
                }

// inner loop (of middle loop), set for motifList
                for (k = 0; k < mSize; k++) {
                    mFlag = false;


                    slots2[2] = k;
                    slots[2] = k;


                    pairSlots[0] = 1;
                    pairSlots[1] = 2;
                    qm = qm0[j][k];
                    qm *= scaleFactor;
                    qm *= qm;

                    qmDiff = qm1[j][k];
                    if (qm > 1.0F || qmDiff > tDiffMax) {
                        mFlag = true;
                        slots2[2] = -1;

                    }

                    // pm0 is indexed [primer][motif] here, unlike the [motif][primer] matrix in
                    // searchTriples.
                    pm = pm0[i][k];
                    pm *= scaleFactor;
                    pm *= pm;

                    pmDiff = pm1[i][k];

                    pairSlots[0] = 0;
                    pairSlots[1] = 2;
                    // mFlag is set once per motif index k and stays fixed for every motifList2
                    // index l below it.
                    if (pm > 1.0F || pmDiff > tDiffMax) {
                        mFlag = true;
                        slots2[2] = -1;
                    }

                    // inner loop (ie 3rd nested loop), set for motifList2
                    for (l = 0; l < nSize; l++) {
                        // nFlag is reset for each l. A failure in any of the three pairs involving
                        // the fourth list marks slot 3.
                        nFlag = false;

                        slots2[3] = l;
                        slots[3] = l;

                        pairSlots[0] = 0;
                        pairSlots[1] = 3;
                        pn = pn0[i][l];
                        pn *= scaleFactor;
                        pn *= pn;
                        pnDiff = pn1[i][l];

                        if (pn > 1.0F || pnDiff > tDiffMax) {
                            nFlag = true;
                            slots2[3] = -1;
                        }

                        qn = qn0[j][l];
                        qn *= scaleFactor;
                        qn *= qn;
                        qnDiff = qn1[j][l];

                        pairSlots[0] = 1;
                        pairSlots[1] = 3;
                        if (qn > 1.0F || qnDiff > tDiffMax) {
                            nFlag = true;
                            slots2[3] = -1;
                        }

                        pairSlots[0] = 2;
                        pairSlots[1] = 3;
                        mn = mn0[k][l];
                        mn *= scaleFactor;
                        mn *= mn;
                        mnDiff = mn1[k][l];

                        if (mn > 1.0F || mnDiff > tDiffMax) {
                            nFlag = true;
                            slots2[3] = -1;
                        }


                        // Example of a partial score: with qFlag and nFlag set, sub = qm + pm
                        // only, because the pq term and all three terms involving the fourth list
                        // are left out.
                        if (mFlag || qFlag || pFlag || nFlag) {
                            float sub = 0.0F;

                            if (!qFlag) {
                                sub += pq;
                            }

                            if (!mFlag) {
                                sub += qm;
                                sub += pm;
                            }

                            if (!nFlag) {
                                sub = sub
                                        + pn
                                        + qn
                                        + mn;
                            }

                            combo = new IndexCombo(slots2, sub);
                            partialCombos.add(combo);

                            continue;
                        }

                        // This is the sum of all six pair terms, each below or equal to 1 on this
                        // path.
                        sc = pq + pm + qm + pn + qn + mn;

                        combo = new IndexCombo(slots, sc);
                        fullCombos.add(combo);

                    }   // end of inner loop
                }   // end of inner2 loop
            }   // end of middle loop
        }   // end of outer loop

        // Same choice as in searchTriples: score the full combos when there are more than 50,
        // otherwise score only the filtered partial combos.
        if (fullCombos.size() > 50) {
            // enough complete combinations: score those.
            for (Iterator i1 = fullCombos.iterator(); i1.hasNext(); ) {

                IndexCombo combo1 = (IndexCombo)i1.next();
                //score each combination
                float score = scoreCombo(combo1.getScore(), combo1.getSlots());

                addResult(combo1.getSlots(), score);
            }
        } else {
            List partFilterCombos = filterCombos(partialCombos);

            for (Iterator i1 = partFilterCombos.iterator(); i1.hasNext(); ) {

                IndexCombo combo1 = (IndexCombo)i1.next();
                //score each combination
                float score = scoreCombo(combo1.getScore(), combo1.getSlots());

                addResult(combo1.getSlots(), score);
            }
        }
    }
    
    
    /**
     * Groups combos by their number of non -1 slots and picks one group by priority: four filled
     * if that group has over 50 entries, else three filled if over 50, else two filled if it has
     * any. From that group, it keeps the first combo plus each one whose filled and -1 positions
     * match the first exactly. With every group empty, the returned list is empty.
     */
    public List filterCombos(List combos) {
    	
    	int keptResults = 0;
        int droppedResults = 0;
        int comparisons = 0;
        
        List kept = new ArrayList();
        
        List two = new ArrayList();
        
        List three = new ArrayList();
        
        List four = new ArrayList();
        
        // group the combinations by their number of filled slots
        for (int i = 0; i < combos.size(); i++) {
        	// Counts the filled slots of each combo. For example, {3,-1,7} has two.
        	int numSets = 0;
        	IndexCombo t = (IndexCombo)combos.get(i);
        	int[] t1 = t.getSlots();
            for (int k = 0; k < t1.length; k++) {
        		if (t1[k] != -1) numSets++;
        	}
        	// The switch has no default, so combos with 0, 1 or 5 filled slots fall into no group
        	// and never appear in the returned list.
        	switch (numSets) {
        	   case 4: 
        		   four.add(t);
        		   break;
        	   case 3: 
        		   three.add(t);
        		   break;
        	   case 2: 
        		   two.add(t);
        		   break;
        	}     	
        }
        
        // A four-filled partial combo can only come from the quintuple search, because any partial
        // combo has at least one -1 slot.
        if (four.size() > 50) {
            kept.addAll(four);
            
            // The first combo of the group, in list order, sets the reference pattern, and it is
            // always kept.
            IndexCombo t = (IndexCombo)(four.get(0));

            int[] t1 = t.getSlots();
            
            for (int i = 1; i < four.size(); i++) {
            	comparisons++;
            	IndexCombo t2 = (IndexCombo)four.get(i);
            	// keep only combos with the same filled slots as the first one.
            	boolean isOK = true;
            	
            	int[] t3 = t2.getSlots();
            
            	// Walks every position: a filled reference position needs a filled candidate, and
            	// a -1 reference position needs a -1 candidate. For example, against {3,-1,7}, the
            	// candidate {5,-1,2} is kept and {5,4,-1} is dropped.
            	for (int k = 0; k < t1.length; k++) {
            		if (t1[k] != -1 ) {
            			if (t3[k] == -1) {
            				isOK = false;
            				break;
            			}
            			
            			continue;
            		}
            		if (t1[k] == -1) {
            			if (t3[k] != -1) {
            				isOK = false;
            				break;
            			} 
            			continue;
            		}
            	}
            	
            	// kept.remove drops the first element equal to t2 under IndexCombo.equals.
            	if (!isOK) {
            		// drop it.
            		kept.remove(t2);
            		droppedResults++;
            	} else keptResults++;
            }
            return kept;
        } else if (three.size() > 50) {
            kept.addAll(three);
            
            IndexCombo t = (IndexCombo)(three.get(0));

            int[] t1 = t.getSlots();

            // Writes the size of the chosen group to standard output.
            System.out.println("aFourTaqIndexList == " + three.size());
            
            for (int i = 1; i < three.size(); i++) {
            	comparisons++;
            	IndexCombo t2 = (IndexCombo)three.get(i);
            	// keep only combos with the same filled slots as the first one.
            	boolean isOK = true;
            	
            	int[] t3 = t2.getSlots();
            
            	for (int k = 0; k < t1.length; k++) {
            		if (t1[k] != -1 ) {
            			if (t3[k] == -1) {
            				isOK = false;
            				break;
            			}
            			isOK = true;
            			continue;
            		}
            		if (t1[k] == -1) {
            			if (t3[k] != -1) {
            				isOK = false;
            				break;
            			} 
            			isOK = true;
            			continue;
            		}
            	}
            	
            	if (!isOK) {
            		// drop it.
            		kept.remove(t2);
            		droppedResults++;
            	} else keptResults++;
            }
            return kept;
        } else if (two.size() != 0) {
            kept.addAll(two);
            
                IndexCombo t = (IndexCombo)(two.get(0));

                int[] t1 = t.getSlots();

                System.out.println("aTwoTaqIndexList == " + two.size());
                
            for (int i = 1; i < two.size(); i++) {
            	comparisons++;
            	IndexCombo t2 = (IndexCombo)two.get(i);
            	// keep only combos with the same filled slots as the first one.
            	boolean isOK = true;
            	
            	int[] t3 = t2.getSlots();
            
            	for (int k = 0; k < t1.length; k++) {
            		if (t1[k] != -1 ) {
            			if (t3[k] == -1) {
            				isOK = false;
            				break;
            			}
            			
            			continue;
            		}
            		if (t1[k] == -1) {
            			if (t3[k] != -1) {
            				isOK = false;
            				break;
            			} 
            			continue;
            		}
            	}
            	
            	if (!isOK) {
            		// drop it.
            		kept.remove(t2);
            		droppedResults++;
            	} else keptResults++;
            }
            return kept;
        } else 
        return kept;
    }

    /**
     * Does the temperature checks for all combinations first, so we
     * only have to score the selected results, later.
     * @param primerList
     * @param probeList
     * @param motifList
     * @param motifList2
     * @param motifList3
     */
    public void searchQuintuples(List primerList, List probeList,
                                 List motifList, List motifList2, List motifList3) {

        float pq;
        float pm;
        float pn;
        float qm;
        float pp2;

        float qn;
        float qp2;
        float mn;
        float mp2;
        float nn;

        float pmDiff;
        float pnDiff;
        float pp2Diff;
        float pqDiff;

        float qmDiff;

        float qnDiff;
        float qp2Diff;
        float mnDiff;
        float mp2Diff;

        float nnDiff;

        int i;
        int j;
        int k;
        int l;
        int m;

        int pSize = primerList.size();
        int qSize = probeList.size();
        int mSize = motifList.size();
        int nSize = motifList2.size();
        int m3Size = motifList3.size();

        // set nominal 'base case,' ie 5 candidate motifs.
        weight = 0.0999F;
        // weight is 0.999/10 for the ten pair terms, and scale is 0.999/5 for the five lists.
        scale = 0.1998F;

        weights = new float[5];
        weights[0] = 0.999F / pSize;
        weights[1] = 0.999F / qSize;
        weights[2] = 0.999F / mSize;
        weights[3] = 0.999F / nSize;
        weights[4] = 0.999F / m3Size;

        boolean pFlag;
        boolean qFlag;
        boolean mFlag;
        boolean nFlag;
        boolean m3Flag;

        IndexCombo combo;
        
        int[] slots = new int[5];
        current = new IndexCombo(slots, INITIAL_SCORE);
        int[] slots2 = new int[5];

        // Ten duplex-Tm matrices, one per list pair, each sized to the product of the two list
        // sizes. They are all filled before the search starts.
        final float[][] pq0 = pairwiseTm(primerList, probeList);
        final float[][] pm0 = pairwiseTm(primerList, motifList);
        final float[][] pn0 = pairwiseTm(primerList, motifList2);
        final float[][] pp20 = pairwiseTm(primerList, motifList3);

        final float[][] qm0 = pairwiseTm(probeList, motifList);
        final float[][] qn0 = pairwiseTm(probeList, motifList2);
        final float[][] qp20 = pairwiseTm(probeList, motifList3);
        final float[][] mn0 = pairwiseTm(motifList, motifList2);
        final float[][] mp20 = pairwiseTm(motifList, motifList3);
        final float[][] nn0 = pairwiseTm(motifList2, motifList3);


        // The ten matching Tm-difference matrices use the same row and column order as the
        // duplex-Tm matrices above.
        final float[][] pq1 = pairwiseTmDelta(primerList, probeList);
        final float[][] pm1 = pairwiseTmDelta(primerList, motifList);
        final float[][] pn1 = pairwiseTmDelta(primerList, motifList2);
        final float[][] pp21 = pairwiseTmDelta(primerList, motifList3);
        final float[][] qm1 = pairwiseTmDelta(probeList, motifList);
        final float[][] qn1 = pairwiseTmDelta(probeList, motifList2);

        final float[][] qp21 = pairwiseTmDelta(probeList, motifList3);
        final float[][] mn1 = pairwiseTmDelta(motifList, motifList2);
        final float[][] mp21 = pairwiseTmDelta(motifList, motifList3);
        final float[][] nn1 = pairwiseTmDelta(motifList2, motifList3);


// outer loop, set for primer list
        for (i = 0; i < pSize && monitor.isRunning(); i++) {
            pFlag = false;
            slots[0] = i;
            slots2[0] = i;

// 2nd loop, set for probe list
            for (j = 0; j < qSize; j++) {
                qFlag = false;
                slots[1] = j;
                slots2[1] = j;

                pairSlots[0] = 0;
                pairSlots[1] = 1;

                pq = pq0[i][j];
                pq *= scaleFactor;
                pq *= pq; //(pq*scaleFactor)^2;

                pqDiff = pq1[i][j];
                // Same test as searchTriples: a normalised value of 1.0 or more, or a Tm
                // difference over tDiffMax, marks the probe.
                if (pq >= 1.0F || pqDiff > tDiffMax) {
                    slots2[1] = -1;
                    qFlag = true;
                }

// 3rd loop, set for motifList
                for (k = 0; k < mSize; k++) {
                    mFlag = false;

                    slots[2] = k;
                    slots2[2] = k;

                    pairSlots[0] = 1;
                    pairSlots[1] = 2;

                    qm = qm0[j][k];
                    qm *= scaleFactor;
                    qm *= qm;

                    qmDiff = qm1[j][k];
                    if (qm >= 1.0F || qmDiff > tDiffMax) {
                        mFlag = true;
                        slots2[2] = -1;
                    }

                    pm = pm0[i][k];
                    pm *= scaleFactor;
                    pm *= pm;

                    pmDiff = pm1[i][k];

                    pairSlots[0] = 0;
                    pairSlots[1] = 2;

                    if (pm >= 1.0F || pmDiff > tDiffMax) {
                        mFlag = true;
                        slots2[2] = -1;
                    }

// 4th loop, set for motifList2
                    for (l = 0; l < nSize; l++) {
                        nFlag = false;
                        slots[3] = l;
                        slots2[3] = l;

                        pairSlots[0] = 0;
                        pairSlots[1] = 3;

                        pn = pn0[i][l];
                        pn *= scaleFactor;
                        pn *= pn;

                        pnDiff = pn1[i][l];

                        // nFlag covers the three pairs between the fourth list and each earlier
                        // list, and it stays fixed for every motifList3 index m below.
                        if (pn >= 1.0F || pnDiff > tDiffMax) {
                            nFlag = true;
                            slots2[3] = -1;
                        }

                        pairSlots[0] = 1;
                        pairSlots[1] = 3;

                        qn = qn0[j][l];
                        qn *= scaleFactor;
                        qn *= qn;

                        qnDiff = qn1[j][l];
                        if (qn >= 1.0F || qnDiff > tDiffMax) {
                            nFlag = true;
                            slots2[3] = -1;

                        }

                        pairSlots[0] = 2;
                        pairSlots[1] = 3;

                        mn = mn0[k][l];
                        mn *= scaleFactor;
                        mn *= mn;

                        mnDiff = mn1[k][l];
                        if (mn >= 1.0F || mnDiff > tDiffMax) {
                            nFlag = true;
                            slots2[3] = -1;
                        }

// innermost loop, set for motifList3
                        for (m = 0; m < m3Size; m++) {

                            // m3Flag is reset for each m. A failure in any of the four pairs
                            // involving the fifth list marks slot 4.
                            m3Flag = false;

                            slots[4] = m;
                            slots2[4] = m;
                            pairSlots[0] = 0;
                            pairSlots[1] = 4;
                            pp2 = pp20[i][m];
                            pp2 *= scaleFactor;
                            pp2 *= pp2;

                            pp2Diff = pp21[i][m];
                            if (pp2 >= 1.0F || pp2Diff > tDiffMax) {
                                m3Flag = true;
                                slots2[4] = -1;
                            }

                            pairSlots[0] = 1;
                            pairSlots[1] = 4;

                            qp2 = qp20[j][m];
                            qp2 *= scaleFactor;
                            qp2 *= qp2;

                            qp2Diff = qp21[j][m];
                            if (qp2 >= 1.0F || qp2Diff > tDiffMax) {
                                m3Flag = true;
                                slots2[4] = -1;
                            }

                            pairSlots[0] = 2;
                            pairSlots[1] = 4;

                            mp2 = mp20[k][m];
                            mp2 *= scaleFactor;
                            mp2 *= mp2;

                            mp2Diff = mp21[k][m];
                            if (mp2 >= 1.0F || mp2Diff > tDiffMax) {
                                m3Flag = true;
                                slots2[4] = -1;
                            }

                            pairSlots[0] = 3;
                            pairSlots[1] = 4;

                            nn = nn0[l][m];
                            nn *= scaleFactor;
                            nn *= nn;

                            nnDiff = nn1[l][m];
                            if (nn >= 1.0F || nnDiff > tDiffMax) {
                                m3Flag = true;
                                slots2[4] = -1;
                            }


                            // Example of a partial score: with only m3Flag set, the score is the
                            // six terms among the first four slots. With mFlag and m3Flag set,
                            // score = pq + pn + qn + mn, so mn is still counted even though slot 2
                            // holds -1.
                            if (mFlag || qFlag || pFlag || nFlag || m3Flag) {
                                float score = 0.0F;

                                if (!qFlag) {
                                    score = score + pq;
                                }

                                if (!mFlag) {
                                    score = score
                                            + qm
                                            + pm;
                                }

                                if (!nFlag) {
                                    score = score
                                            + pn
                                            + qn
                                            + mn;
                                }

                                if (!m3Flag) {
                                    score = score + pp2 + qp2 + mp2 + nn;
                                }

                                combo = new IndexCombo(slots2, score);
                                partialCombos.add(combo);

                                continue;

                            }

                            // This is the sum of all ten pair terms, each below 1 on this path, so
                            // the total is under 10.
                            float score = pq
                                    + pm
                                    + qm
                                    + pn
                                    + qn
                                    + mn
                                    + pp2
                                    + qp2
                                    + mp2
                                    + nn;

                            combo = new IndexCombo(slots, score);

                            fullCombos.add(combo);

                        }   // end of innermost loop
                    }   // end of 4th loop
                }   // end of 3rd loop
            }   // end of 2nd loop
        }   // end of outer loop

        // Same fallback as the other multi-list searches: more than 50 full combos are scored
        // directly, otherwise only the filtered partial combos are.
        if (fullCombos.size() > 50) {
            // enough complete combinations: score those.
            for (Iterator i1 = fullCombos.iterator(); i1.hasNext(); ) {

                IndexCombo combo1 = (IndexCombo)i1.next();
                //score each combination
                float score = scoreCombo(combo1.getScore(), combo1.getSlots());

                addResult(combo1.getSlots(), score);
            }
        } else {
            List partFilterCombos = filterCombos(partialCombos);

            for (Iterator i1 = partFilterCombos.iterator(); i1.hasNext(); ) {

                IndexCombo combo1 = (IndexCombo)i1.next();
                //score each combination
                float score = scoreCombo(combo1.getScore(), combo1.getSlots());

                addResult(combo1.getSlots(), score);
            }
        }
    }

    /**
     * Scores the combination of slots for index lists.
     * @param sc float
     * @param slots int[]
     * @return float
     */
    private float scoreCombo(float sc, int[] slots) {
        // Computes (scale * sum of (weights[i]*slots[i])^2)^2 + (weight * sc)^2, so lower indexes
        // and lower Tm sums give smaller values. Example for three lists of 10 with slots {2,5,0}
        // and sc 0.3: each weight is 0.0999, the slot sum is 0.03992 + 0.2495 + 0 ≈ 0.2894, the
        // slot part is 0.333 * 0.2894 ≈ 0.0964, and the Tm part is 0.0999. The result is about
        // 0.0093 + 0.0100 ≈ 0.0193.
        float sc0 = 0.0F;

        // This has to take into account the weighting of the
        // different size lists.
        for (int i = 0; i < slots.length; i++) {
            // A -1 slot gives -weights[i], whose square equals that of index 1. weights must
            // already hold at least slots.length entries from the current search.
            float w = weights[i] * slots[i];
            sc0 += w * w;
        }

        float slotPart = scale * sc0;
        float tmPart = weight * sc;
        return slotPart * slotPart + tmPart * tmPart;
    }

    /**
     * Fills a matrix of size pList.size() by qList.size() with calcDuplexTm of each pair's
     * sequences; both lists' elements are cast to Probe. Rows not reached when the monitor stops
     * stay at 0.
     */
    private float[][] pairwiseTm(List pList,
                                 List qList) {

        int base = pList.size();
        int motif = qList.size();

        float[][] tm = new float[base][motif];
        String p;
        String q;

        int i;
        int j;

        for (i = 0; i < base && monitor.isRunning(); i++) {
            p = ( (Probe) pList.get(i)).getSequence();
            for (j = 0; j < motif; j++) {
                q = ( (Probe) qList.get(j)).getSequence();
                tm[i][j] = thermo.calcDuplexTm(p, q);
            }
        }
        return tm;
    }

    /**
     * Fills a matrix with the absolute gap between the single-strand Tm values of each row and
     * column sequence. Swapping the two lists transposes the result, so entry [i][j] for (p,q)
     * equals entry [j][i] for (q,p).
     */
    private float[][] pairwiseTmDelta(List pList,
                                      List qList) {

        int base = pList.size();
        int motif = qList.size();

        float[][] tm = new float[base][motif];
        String p;
        String q;

        int i;
        int j;

        for (i = 0; i < base && monitor.isRunning(); i++) {
            p = ( (Probe) pList.get(i)).getSequence();
            for (j = 0; j < motif; j++) {
                q = ( (Probe) qList.get(j)).getSequence();
                tm[i][j] = Math.abs(thermo.calcTm(p) -
                                    thermo.calcTm(q));
            }
        }
        return tm;
    }

    private static void debugPrint(int[] slots, float score) {
        String result = "";

        for (int l = 0; l < slots.length; l++) {
            result += slots[l] + " ";

        }
        result += score;
    }

    private static void scanMatrix(float[][] aMatrix) {
        int rows = aMatrix.length;

        for (int i = 0; i < rows; i++) {
            int cols = aMatrix[0].length;

            for (int j = 0; j < cols; j++) {
            }

        }
    }

    /**
     * Returns the field itself, so the caller sees every later overwrite made by a running search.
     */
    public int[] getPairSlots() {
        return pairSlots;
    }

    public static void main(String[] args) {
        List aPrimerList = new ArrayList();
        List aProbeList = new ArrayList();

        List aMotifList = new ArrayList();
        List aMotifList2 = new ArrayList();

        String[] iList = {"AGCTTGCAAATGATGTAGTCAC","AGCTTGCAAATTATGTAGTCAC","CAGCTTGCAAATGATGTAGTCA","CAGCTTGCAAATTATGTAGTCA","GCTTGCAAATGATGTAGTCACT","GCTTGCAAATTATGTAGTCACT","CAGCTTGCAAATGATGTAGTCACT","CAGCTTGCAAATTATGTAGTCACT","GCTTGCAAATGATGTAGTCACTG","GCTTGCAAATTATGTAGTCACTG","CAGCTTGCAAATGATGTAGTCAC","CAGCTTGCAAATTATGTAGTCAC","AGCTTGCAAATGATGTAGTCA","AGCTTGCAAATTATGTAGTCA","AGCTTGCAAATGATGTAGTCACTG","AGCTTGCAAATTATGTAGTCACTG","ACAGCTTGCAAATGATGTAGTCAC","ACAGCTTGCAAATTATGTAGTCAC","AGCTTGCAAATGATGTAGTCACTGA","AGCTTGCAAATTATGTAGTCACTGA","CTTGCAAATGATGTAGTCACTGA","CTTGCAAATTATGTAGTCACTGA","ACAGCTTGCAAATGATGTAGTC","ACAGCTTGCAAATTATGTAGTC","ACAGCTTGCAAATGATGTAGTCA","ACAGCTTGCAAATTATGTAGTCA","CAGCTTGCAAATGATGTAGTC","CAGCTTGCAAATTATGTAGTC","AACAGCTTGCAAATGATGTAGTCA","AACAGCTTGCAAATTATGTAGTCA","GCTTGCAAATGATGTAGTCACTGA","GCTTGCAAATTATGTAGTCACTGA","GCTTGCAAATGATGTAGTCACTGAA","GCTTGCAAATTATGTAGTCACTGAA","AACAGCTTGCAAATGATGTAGTCAC","AACAGCTTGCAAATTATGTAGTCAC","AGCTTGCAAATGATGTAGTCACTGAA","AGCTTGCAAATTATGTAGTCACTGAA"};
        String[] fList = {"GCATTAGCTAGTTGGTGAGGTAATGG","GCATTAGCTAGTTGGTGAGGTAATGG","GCGCATTAGCTAGTTGGTGAGGTAAT","GCGCATTAGCTAGTTGGTGAGGTAAT","GCGCATTAGCTAGTTGGTGAGGTAATGG","GCGCATTAGCTAGTTGGTGAGGTAATGG","GCGCATTAGCTAGTTGGTGAGGTAATG","GCGCATTAGCTAGTTGGTGAGGTAATG","CGCATTAGCTAGTTGGTGAGGTAATGGC","CGCATTAGCTAGTTGGTGAGGTAATGGC","CGCATTAGCTAGTTGGTGAGGTAAT","CGCATTAGCTAGTTGGTGAGGTAAT","GCATTAGCTAGTTGGTGAGGTAATG","GCATTAGCTAGTTGGTGAGGTAATG","CGCATTAGCTAGTTGGTGAGGTAA","CGCATTAGCTAGTTGGTGAGGTAA","GGCGCATTAGCTAGTTGGTGAGGTAATG","GGCGCATTAGCTAGTTGGTGAGGTAATG","CGCATTAGCTAGTTGGTGAGGTAATGGCT","CGCATTAGCTAGTTGGTGAGGTAATGGCT","CATTAGCTAGTTGGTGAGGTAATGGCT","CATTAGCTAGTTGGTGAGGTAATGGCT","GGCGCATTAGCTAGTTGGTGAGGTAATGG","GGCGCATTAGCTAGTTGGTGAGGTAATGG","GCATTAGCTAGTTGGTGAGGTAATGGCT","GCATTAGCTAGTTGGTGAGGTAATGGCT","CATTAGCTAGTTGGTGAGGTAATGGC","CATTAGCTAGTTGGTGAGGTAATGGC","GCGCATTAGCTAGTTGGTGAGGTAA","GCGCATTAGCTAGTTGGTGAGGTAA","GCGCATTAGCTAGTTGGTGAGGTA","GCGCATTAGCTAGTTGGTGAGGTA","GGCGCATTAGCTAGTTGGTGAGGTAA","GGCGCATTAGCTAGTTGGTGAGGTAA","GGCGCATTAGCTAGTTGGTGAGGTAAT","GGCGCATTAGCTAGTTGGTGAGGTAAT","ATTAGCTAGTTGGTGAGGTAATGGC","ATTAGCTAGTTGGTGAGGTAATGGC","CGCATTAGCTAGTTGGTGAGGT","CGCATTAGCTAGTTGGTGAGGT","CGCATTAGCTAGTTGGTGAGGTA","CGCATTAGCTAGTTGGTGAGGTA","CGGCGCATTAGCTAGTTGGTGAGGTAAT","CGGCGCATTAGCTAGTTGGTGAGGTAAT","CGCATTAGCTAGTTGGTGAGGTAATGGCTC","CGCATTAGCTAGTTGGTGAGGTAATGGCTC"};
        String[] iQuincher = {"CCGCCCGCCGCTTCTGTCCGAG",
                              "AGCATCTCTCGGGAGCCGCAAGGC",
                              "AATGCACCCTCCTTCCACCTGGCC",
                              "AGCGTCGGGTCCCAGAGCCGGG",
                              "AGCGTGCATCCCTGTGCCCCAGTG",
                              "TGAGTGGAGAAGCACACACGAGGC",
                              "CCCGCGAGGCGCATCCTGACCG",
                              "AGTCGTCCTGCCTAAGCTTCCCCA ",
                              "ACGCACAGGAGAAGCCGCACAGCC",
                              "GAGCCTGGACAGCGGTGGACACGG",
                              "TCGCAGGTGAGGCAGCCAGCAGTG",
                              "CTCCTCCTTCCAGCTCCGCCGCAG",
                              "AAGAGGGAGTGGGCAGGCGGAGGG",
                              "GGGAAGAGGGCAGCACGCAGCAGG",
                              "CTAAGCGGCGGGAGGGCAAGCAGC",
                              "GGGTGACGAGGGAGGCAGGGAGGC",
                              "GCTCGCCCGCCTCGTCTCCCAC",
                              "GGTCCAGCCATCCCAGGTCGGTGC",
                              "AGTGGGCAAAGGGAGGCAGCGGG",
                              "TGCTCACCGCCTCGCTCACCATCT",
                              "TGATTGCCGCCGTGGACACAGACT",
                              "CGGGAGCGGCTGTTGGGCTGGAT",
                              "AGGGTGGTTGGGACGGCCTCCTCT",
                              "AAACTGGTGCTCAAGGCCCTGTGC",
                              "TGGACGGGTCCGGGGAGCAGCC",
                              "TCTGACGGCAACTTCAACTGGGGC",
                              "GGCCCACCAGCTCTGAGCAGATCA",
                              "GACCGTGACCATCTTTGTGGCGGG",
                              "GCACTTTGGGAGGCTGAGGCGGGT",
                              "TGAGGAGGTCTGGTGAGGCAGCGG",
                              "TGGTGGAGGGTCGCAGGAGCAGC",
                              "AGCCCGTCTAGCCGCACCCTCCAG",
                              "CTCTGCCCACGCCCTCCGCCCG",
                              "CCCGCCCACCTGGATGTCCTGCTT",
                              "CCCGCCAAGTAGCCCGAGAGAGCA",
                              "GCTGTGTGAGGCGGGTGAGGAGGA",
                              "GAGGCGGAGGTTGCAGTGACAGCG",
                              "CCCAACAGCCCTCCCAGCCGTG",
                              "GCTCACCATCAACGAGGCTGCTGC",
                              "GGGCAGAGGCACAGACAGAGGCG",
                              "GAGGAGAAGAGGAGGCTGGCTCGC",
                              "CAGAAGTGCGGACAGAGAGGCGGG",
                              "CGGTGGTGGGTTGCAGAGGCGGG",
                              "CCCAAGCCCGCCCTGCACAGCC",
                              "GACTCTCCTGGCTGCCCTCCCTCC",
                              "CCTGAGTATGGGCAACGGGCGTCC",
                              "CCCGTCTCGCCTCTCCCAGTCTCT",
                              "CGGCTCGACAGGAACCTCTGGGGC",
                              "GGCGGGCTTGAATTCCTGTCCTGT",
                              "TGTCCCTTCCTGGCTCTTGGCAGT",
                              "TGGGAGAGCAGCAACCGACGACTT",
                              "TGGGTTTGCGGCTGCTGAGCGAAA"};

        String[] mSequences = {"TGGTGGTAGCAGCGGCGGCAGC",
                               "GTTAGGAGCGAGCGGCGGCGGTG",
                               "GGTGGCGGTGGCGGTGGCAGAT",
                               "CCGAACGCTGGAGCCGCTGAGGT",
                               "ACCACGGATCGCCTCTCGGATGCC",
                               "CCCACGACCCAGCCTCATACCGCA",
                               "CCCAGGGAGCACAGCAGCCGCC",
                               "CCCATGCTCCCGCCCTCTCCTCCC",
                               "CCGCCTCCCTGGGTGACGCTACA",
                               "GCTCACACCGCCGCCCACGCCC",
                               "GTGGGTTCGGCGTCCTCCTTCTGG",
                               "CCTCCACCACAACGTGCAGCTCGG",
                               "AGGCTGGTGGAGTTCCCTGGCTGG",
                               "CCGAAGCTCGCTGGTTGCCGCC",
                               "CCCAGGCAGGAACCCGTGGAGACC",
                               "CGCAGCAGGAAGCACTCTGGAGGG",
                               "GGGGAGGGGAGGGGAGCGAGGTTG",
                               "ACCCCACCGCCCACCTCTCCCC",
                               "AGGGGCAGGGGCGGCGAATCAGA",
                               "CGGCGGCGGCAGCTCGGGAGTG",
                               "TGCTCCGAATCTCCTCGCCACTGC",
                               "CGGCAGGCAGCAATGGGGACAGC",
                               "GGAAGCAACAAGTCCAGCGTGCCG",
                               "CCTTCGCAGGCAGCAGTAGACAGC",
                               "GCAACGCACGCCTTCCGGGTTCCC",
                               "GGAGTGGGGAGCCTGGCGGGAGAG",
                               "CCTGCCACACACGAGAGGGAAGGG",
                               "AGGAGGGGACGAGGGATTCACCGC",
                               "GCTTCCACTGCCTCTGCCTTTCCC",
                               "CCTTCGGCTGGGCTTTGTCTGTCC",
                               "TGCCTTCACAGCCAGCTCCACGAA",
                               "AGCGGTGTAGAAGCGGCACTGAGT",
                               "TCGGCCATGACTGCGGAGCTGC",
                               "GGTTCCTGGCTGCCTGCCTCTTGC",
                               "GGTGATGCTGAGCCCTGCCATGC",
                               "ACCGAGATGGGTCTGAAGCAGGGC",
                               "GCGGCAGACGGCCACGGCTCGA",
                               "GCGATCCTCTCCTTCGTCAGGTGC",
                               "AGAGGGGAGTGCTGCCAACAAGGA",
                               "TCAGTCCCTTGGGCAGCCAGAGAA",
                               "TGCCTACCAGAGCAATGCTGCCCT",
                               "GCCTCTTCTCATGGGGTTCGCTGC",
                               "CCGATCAGACCCCAACCATGCTGC",
                               "AACCCCGACAGAGCTGGCTCAAGT",
                               "GCAGAGGCAGCCCCAACTGAATCA",
                               "GCTCCTGGATTGGCTAGAGGACGC",
                               "TGCAAACACAGCCCGTGCCTATGA",
                               "CCCGCTCCCGGACATGCTGAAAT",
                               "AAATATGGCTCAGGCCCAGCTCGG",
                               "CCGGCAACTTTGTCCACGGACACA",
                               "GCTTACGAAGGCGGCTTTGGCAAG",
                               "CGGTGGTCGGTTCATCTCGAAGCG"};

        // mult sets how many copies of each sequence array are appended to its list; at 1, each
        // list receives its array once.
        int mult = 1;

        for (int z = 0; z < mult; z++) {
            for (int i = 0; i < iList.length; i++) {
                aPrimerList.add(iList[i]);
            }
        }

        for (int z = 0; z < mult; z++) {
            for (int i = 0; i < fList.length; i++) {
                aProbeList.add(fList[i]);
            }
        }

        for (int z = 0; z < mult; z++) {
            for (int i = 0; i < iQuincher.length; i++) {
                aMotifList.add(iQuincher[i]);
            }
        }

        for (int z = 0; z < mult; z++) {
            for (int i = 0; i < mSequences.length; i++) {
                aMotifList2.add(mSequences[i]);
            }
        }
    }


}
