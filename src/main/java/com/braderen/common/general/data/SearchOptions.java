package com.braderen.common.general.data;

/**
 * Settings of one search run: the template's name, its range length and its SNP mode.
 */
public class SearchOptions {
	private String name = "";
	private int rangeLength;
	/** "Selected" when the search uses the template's SNP. */
	private String snpMode = "";

	public String getName() {
		return name;
	}

	public int getRangeLength() {
		return rangeLength;
	}

	public String getSnpMode() {
		return snpMode;
	}
}
