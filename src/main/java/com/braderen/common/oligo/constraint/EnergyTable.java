package com.braderen.common.oligo.constraint;

import com.braderen.common.tempstruct.data.TemplateStruct;

/**
 * Template-structure penalty of a candidate: the share of its bases that pair within the folded
 * template. Indexes count from the start of the structure's range. A window whose bases all pair
 * scores 1 and is rejected; with no structure every penalty is 0.
 */
public class EnergyTable {
	private TemplateStruct structure;
	private int minLength;

	public EnergyTable(TemplateStruct structure, int minLength) {
		this.structure = structure;
		this.minLength = minLength;
	}

	/**
	 * Penalty of the primer window at start with length minLength + lengthIndex. The folded strand
	 * blocks a primer on either strand alike, so sense does not change the score.
	 */
	public float windowPenalty(int start, int lengthIndex, boolean sense) {
		return rangePenalty(start, start + minLength + lengthIndex);
	}

	/** Penalty of the stretch from one index up to, not including, another (a product span). */
	public float rangePenalty(int from, int to) {
		int paired = 0;
		for (int i = from; i < to; i++) {
			if (structure.isPaired(i)) {
				paired++;
			}
		}
		return (float) paired / (to - from);
	}
}
