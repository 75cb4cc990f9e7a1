package com.braderen.common.primer.data;

/**
 * The chosen multiplex combination: one pair index per primer set, and its worst cross-set dimer
 * score.
 */
public class CombinationResult {
	private int[] combination;
	private float score;

	public CombinationResult(int[] combination, float score) {
		this.combination = combination;
		this.score = score;
	}

	public int[] getCombination() {
		return combination;
	}

	public float getScore() {
		return score;
	}
}
