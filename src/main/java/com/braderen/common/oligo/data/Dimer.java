package com.braderen.common.oligo.data;

/**
 * One drawn dimer alignment: the two strands, the bond line between them, its free energy, whether
 * it lies at a 3' end, and the run of paired bases. Dimers sort by free energy, strongest first.
 */
public class Dimer implements Comparable {
	private String topLine;
	private String bottomLine;
	private String bondLine;
	private float deltaG;
	private boolean nearEnd;
	private String sequence;

	public Dimer(String topLine, String bottomLine, String bondLine, float deltaG, boolean nearEnd, String sequence) {
		this.topLine = topLine;
		this.bottomLine = bottomLine;
		this.bondLine = bondLine;
		this.deltaG = deltaG;
		this.nearEnd = nearEnd;
		this.sequence = sequence;
	}

	public float getDeltaG() {
		return deltaG;
	}

	/** The run of paired bases. */
	public String getSequence() {
		return sequence;
	}

	public int compareTo(Object o) {
		return Float.compare(deltaG, ((Dimer) o).deltaG);
	}

	public String toString() {
		return topLine + "\n" + bondLine + "\n" + bottomLine + "\ndG = " + deltaG + (nearEnd ? " (3' end)" : "");
	}
}
