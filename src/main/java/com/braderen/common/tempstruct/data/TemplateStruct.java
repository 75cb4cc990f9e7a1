package com.braderen.common.tempstruct.data;

/**
 * The folded structure of a template range: the range (1-based, absolute), the sequence it belongs
 * to, and for each base of the range the index of the base it pairs with, or -1 when unpaired.
 * A TemplateStruct made with no structure has no paired bases.
 */
public class TemplateStruct {
	private int rangeFrom;
	private int rangeTo;
	private int sequenceId;
	private int[] partners = new int[0];

	public TemplateStruct() {
	}

	public TemplateStruct(int sequenceId, int rangeFrom, int rangeTo, int[] partners) {
		this.sequenceId = sequenceId;
		this.rangeFrom = rangeFrom;
		this.rangeTo = rangeTo;
		this.partners = partners;
	}

	public int getRangeFrom() {
		return rangeFrom;
	}

	public int getRangeTo() {
		return rangeTo;
	}

	public int getSequenceId() {
		return sequenceId;
	}

	/** Whether the base at an index of the range pairs in the structure. */
	public boolean isPaired(int index) {
		return index >= 0 && index < partners.length && partners[index] >= 0;
	}
}
