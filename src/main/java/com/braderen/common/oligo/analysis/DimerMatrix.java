package com.braderen.common.oligo.analysis;

/**
 * The pair-score matrices of every two primer sets; only set i before set j is held.
 */
public class DimerMatrix {
    private PairMatrix[][] matrices;

    public DimerMatrix(PairMatrix[][] matrices) {
        this.matrices = matrices;
    }

    public float getPairScore(int setI, int setJ, int indexI, int indexJ) {
        return matrices[setI][setJ].scores[indexI][indexJ];
    }
}
