package com.braderen.common.exon.data;

/**
 * One exon of a template: its number, its 1-based first and last base, and its feature type.
 */
public class Exon {
	private int index;
	private int startPos;
	private int endPos;
	private String type;

	public Exon(int index, int startPos, int endPos, String type) {
		this.index = index;
		this.startPos = startPos;
		this.endPos = endPos;
		this.type = type;
	}

	public int getStartPos() {
		return startPos;
	}

	public int getEndPos() {
		return endPos;
	}
}
