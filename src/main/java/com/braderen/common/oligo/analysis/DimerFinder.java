/*
 * Chooses one primer pair from each set in primerSets so that every two chosen pairs have
 * cross-dimer scores above a limit, preferring the choice whose worst score is highest. search
 * first calls buildMatrix, which has the PrimerScanner score each pair drawn from two different
 * sets into a DimerMatrix. It then walks index combinations from a PermutationGenerator and checks
 * each one against that matrix. isCombinationValid leaves the combination's worst score in the
 * minScore field, which search reads right after the call. The shared SequenceData gets about 20%
 * of its maximum during matrix building and 80% during the walk, and its isRunning flag is checked
 * before and throughout the walk.
 */
package com.braderen.common.oligo.analysis;

import com.braderen.common.beacon.BeaconBundle;
import com.braderen.common.general.data.SequenceData;
import com.braderen.common.general.utility.PermutationGenerator;
import com.braderen.common.oligo.data.AlignmentScore;
import com.braderen.common.primer.data.CombinationResult;
import com.braderen.common.primer.data.PrimerPair;
import com.braderen.common.primer.data.PrimerParameters;

public class DimerFinder {
    protected PrimerPair[][] primerSets;

    protected PrimerScanner aligner;

    /**
     * Limits are passed as positive magnitudes and stored negated so they compare directly with
     * the negative dimer scores; isCombinationValid uses the lower of the two, e.g. dimerLimits
     * {5, 8} gives -5 and -8 and a threshold of -8.
     */
    protected float secondLimit;

    protected float firstLimit;

    private int[] currentCombo = null;

    private int[] bestCombo = null;

    /**
     * Overwritten by each isCombinationValid call and read by search just after it, so the two
     * must stay in that order.
     */
    private float minScore = 0;

    private float bestScore = -100;

    private PermutationGenerator combinationIter;

    private CombinationResult bestResult = null;

    private int lastProgress = 0;

    private SequenceData progress;

    private PrimerParameters parameters;

    private DimerMatrix dimerMatrix;

    /**
     * Leaves parameters null, so buildMatrix uses the tagged scoring for every pair.
     */
    public DimerFinder(PrimerPair[][] primerSets, PrimerScanner aligner,
            float[] dimerLimits, SequenceData progress) {
        this.primerSets = primerSets;
        this.aligner = aligner;
        this.progress = progress;
        this.firstLimit = -dimerLimits[0];
        this.secondLimit = -dimerLimits[1];
    }

    public DimerFinder(PrimerPair[][] primerSets, PrimerParameters parameters,
            PrimerScanner aligner, float[] dimerLimits, SequenceData progress) {
        this.primerSets = primerSets;
        this.aligner = aligner;
        this.progress = progress;
        this.parameters = parameters;
        this.firstLimit = -dimerLimits[0];
        this.secondLimit = -dimerLimits[1];
    }

    public void search() {

        // Returns before any work when progress is not running, leaving the result null.
        if (!progress.isRunning()) {
            return;
        }

        // Precompute all pairwise dimer scores
        buildMatrix();

        int setCount = primerSets.length;
        int[] setSizes = new int[setCount];
        for (int i = 0; i < setCount; i++) {
            setSizes[i] = primerSets[i].length;
        }
        combinationIter = new PermutationGenerator(setSizes);
        int iterCounter = 0;
        int lastIterIndex = -1;
        // tempCombo is refilled in place each step and currentCombo points at the same array, so
        // the best combination is copied out with arraycopy instead of being kept by reference.
        int[] tempCombo = new int[setCount];
        currentCombo = new int[setCount];
        bestCombo = new int[setCount];
        int maxProgress = progress.getMaxValue() * 80 / 100;

        while (combinationIter.advance() && progress.isRunning()) {
            // The 100L forces long arithmetic so count times 100 cannot overflow int. The change
            // in whole percent is scaled onto the 80% share: with maxProgress 800, going from 10%
            // to 12% adds 2 * 800 / 100 = 16.
            int currentProgress = (int) (combinationIter.count * 100L / combinationIter.total);
            int progressDelta = ((currentProgress - lastProgress) * maxProgress) / 100;
            progress.updateCurrentValue(progressDelta);
            lastProgress = currentProgress;

            int[] iterated = combinationIter.getCurrent();
            for (int j = 0; j < setCount; j++) {
                // Indices are read back to front: with three sets, generator values {2, 0, 1} give
                // the combination {1, 0, 2}.
                tempCombo[j] = iterated[setCount - j - 1];
            }
            currentCombo = tempCombo;

            // Stop once the generator moves past the level of the first valid combination
            if (iterCounter > 0 && lastIterIndex != combinationIter.getCount()) {
                break;
            }

            if (isCombinationValid(currentCombo)) {
                lastIterIndex = combinationIter.getCount();
                iterCounter++;
                // Strictly greater, so among equal worst scores the first combination found is
                // kept.
                if (minScore > bestScore) {
                    bestScore = minScore;
                    System.arraycopy(currentCombo, 0, bestCombo, 0,
                            currentCombo.length);
                }
            }
        }
        // Without a valid combination bestResult stays null, which getResult then returns.
        if (iterCounter > 0) {
            bestResult = new CombinationResult(bestCombo, bestScore);
        }

    }

    private void buildMatrix() {
        // The 20% share is split over the outer loop, which runs once per set except the last: a
        // maximum of 1000 and five sets give 200 / 4 = 50 per step, with integer division dropping
        // any remainder.
        int progressInc = ((this.progress.getMaxValue() * 20) / 100)
                / (primerSets.length - 1);
        int pairCount = 0;

        // Only cells with i < j are filled, which matches the order isCombinationValid uses when
        // it looks scores up.
        PairMatrix[][] pairMatrices = new PairMatrix[primerSets.length][primerSets.length];
        for (int i = 0; i < primerSets.length - 1; i++) {
            for (int j = i + 1; j < primerSets.length; j++) {
                float[][] scoreMatrix = new float[primerSets[i].length][primerSets[j].length];
                for (int k = 0; k < primerSets[i].length; k++) {
                    for (int l = 0; l < primerSets[j].length; l++) {
                        PrimerPair posPair = primerSets[i][k];
                        PrimerPair negPair = primerSets[j][l];
                        // Search type 16 scores the primers as they are; any other type, or null
                        // parameters, adds the tag.
                        if (parameters != null
                                && parameters.getPrimerSearchType() == 16) {
                            scoreMatrix[k][l] = scorePairPlain(posPair, negPair);
                        } else {
                            scoreMatrix[k][l] = scorePairWithTag(posPair,
                                    negPair);
                        }
                        pairCount++;
                    }
                }
                PairMatrix pm = new PairMatrix(scoreMatrix);
                pairMatrices[i][j] = pm;
            }
            progress.updateCurrentValue(progressInc);
        }
        dimerMatrix = new DimerMatrix(pairMatrices);
    }

    /**
     * Runs the four sense and antisense pairings, takes the lower of primary and secondary score
     * from each scan and returns the lowest; since score starts at 0 the result is never positive,
     * e.g. scans giving -3, -7, 1 and -2 return -7.
     */
    private float scorePairPlain(PrimerPair posPair, PrimerPair negPair) {
        float score = 0;

        AlignmentScore dimer = this.aligner.scanCrossDimer(new StringBuffer(
                posPair.getSensePrimer().getBases()), new StringBuffer(negPair
                .getSensePrimer().getBases()));
        float act = Math.min(dimer.primaryScore, dimer.secondaryScore);
        if (act < score) {
            score = act;
        }

        dimer = this.aligner.scanCrossDimer(new StringBuffer(posPair
                .getSensePrimer().getBases()), new StringBuffer(negPair
                .getAntisensePrimer().getBases()));
        act = Math.min(dimer.primaryScore, dimer.secondaryScore);
        if (act < score) {
            score = act;
        }

        dimer = this.aligner.scanCrossDimer(new StringBuffer(posPair
                .getAntisensePrimer().getBases()), new StringBuffer(negPair
                .getSensePrimer().getBases()));
        act = Math.min(dimer.primaryScore, dimer.secondaryScore);
        if (act < score) {
            score = act;
        }

        dimer = this.aligner.scanCrossDimer(new StringBuffer(posPair
                .getAntisensePrimer().getBases()), new StringBuffer(negPair
                .getAntisensePrimer().getBases()));
        act = Math.min(dimer.primaryScore, dimer.secondaryScore);
        if (act < score) {
            score = act;
        }
        return score;
    }

    // Antisense primers are scored with the T7 polymerase sequence in front
    private float scorePairWithTag(PrimerPair posPair, PrimerPair negPair) {
        // Same four pairings as scorePairPlain, except that each antisense primer is preceded by
        // the T7RNAPOLYMERASE value and then its own getSequence() text.
        float score = 0;

        AlignmentScore dimer = this.aligner.scanCrossDimer(new StringBuffer(
                posPair.getSensePrimer().getBases()), new StringBuffer(negPair
                .getSensePrimer().getBases()));
        float act = Math.min(dimer.primaryScore, dimer.secondaryScore);
        if (act < score) {
            score = act;
        }

        dimer = this.aligner.scanCrossDimer(new StringBuffer(posPair
                .getSensePrimer().getBases()), new StringBuffer(BeaconBundle
                .getValue("T7RNAPOLYMERASE")
                + negPair.getAntisensePrimer().getSequence()
                + negPair.getAntisensePrimer().getBases()));
        act = Math.min(dimer.primaryScore, dimer.secondaryScore);
        if (act < score) {
            score = act;
        }

        dimer = this.aligner.scanCrossDimer(new StringBuffer(BeaconBundle
                .getValue("T7RNAPOLYMERASE")
                + posPair.getAntisensePrimer().getSequence()
                + posPair.getAntisensePrimer().getBases()), new StringBuffer(
                negPair.getSensePrimer().getBases()));
        act = Math.min(dimer.primaryScore, dimer.secondaryScore);
        if (act < score) {
            score = act;
        }

        dimer = this.aligner.scanCrossDimer(new StringBuffer(BeaconBundle
                .getValue("T7RNAPOLYMERASE")
                + posPair.getAntisensePrimer().getSequence()
                + posPair.getAntisensePrimer().getBases()), new StringBuffer(
                BeaconBundle.getValue("T7RNAPOLYMERASE")
                        + negPair.getAntisensePrimer().getSequence()
                        + negPair.getAntisensePrimer().getBases()));
        act = Math.min(dimer.primaryScore, dimer.secondaryScore);
        if (act < score) {
            score = act;
        }
        return score;
    }

    /**
     * Looks up every pair of positions i < j and does not stop at a failure, so minScore ends as
     * the lowest score over all pairs, or 0 when none is negative. A combination fails when any
     * score is below the lower limit; with a threshold of -8, a pair at -7.5 lowers minScore but
     * keeps the combination valid, while -9 rejects it.
     */
    private boolean isCombinationValid(int[] combo) {
        boolean result = true;
        minScore = 0;
        for (int i = 0; i < combo.length - 1; i++) {
            for (int j = i + 1; j < combo.length; j++) {
                float pairScore = dimerMatrix.getPairScore(i, j, combo[i],
                        combo[j]);
                if (pairScore < minScore) {
                    minScore = pairScore;
                }
                if (pairScore < Math.min(secondLimit, firstLimit)) {
                    result = false;
                }
            }
        }
        return result;
    }

    public CombinationResult getResult() {
        return bestResult;
    }
}
