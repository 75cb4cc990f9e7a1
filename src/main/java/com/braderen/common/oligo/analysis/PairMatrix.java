package com.braderen.common.oligo.analysis;

/**
 * Dimer scores between the pairs of two primer sets: scores[i][j] for pair i of the first set and
 * pair j of the second.
 */
public class PairMatrix {
    float[][] scores;

    public PairMatrix(float[][] scores) {
        this.scores = scores;
    }
}
