package com.braderen.common.oligo.data;

/**
 * A G-quadruplex motif of an oligo: where it starts and how many G runs it stacks.
 */
public class GQuadruplex {
	private int position;
	private int count;

	public GQuadruplex(int position, int count) {
		this.position = position;
		this.count = count;
	}

	public int getCount() {
		return count;
	}
}
