package com.braderen.common.oligo.data;

/**
 * A paired stretch of an oligo drawn on a structure chart: its position, length and free energy.
 * Structures sort by position.
 */
public class SecondaryStructure implements Comparable {
	private int position;
	private int length;
	private float deltaG;

	public SecondaryStructure(int position, int length, float deltaG) {
		this.position = position;
		this.length = length;
		this.deltaG = deltaG;
	}

	public int getPosition() {
		return position;
	}

	public void setPosition(int position) {
		this.position = position;
	}

	public int compareTo(Object o) {
		return Integer.compare(position, ((SecondaryStructure) o).position);
	}
}
