package com.braderen.common.oligo.data;

/**
 * One drawn hairpin: a fold of an oligo onto itself. Beside the Dimer fields it keeps the loop,
 * the number of paired bases and the loop size.
 */
public class DimerHit extends Dimer {
	private String loop;
	private int pairs;
	private int loopSize;

	public DimerHit(String top, String bottom, String bonds, String loop, float deltaG, boolean nearEnd, int pairs,
			int loopSize, String sequence) {
		super(top, bottom, bonds, deltaG, nearEnd, sequence);
		this.loop = loop;
		this.pairs = pairs;
		this.loopSize = loopSize;
	}
}
