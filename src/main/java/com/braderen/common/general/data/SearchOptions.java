package com.braderen.common.general.data;

/**
 * Settings of one search run: the template's name, its range length, its SNP mode and the options
 * the run is made with.
 */
public class SearchOptions {
	private String name = "";
	private int rangeLength;
	/** "Selected" when the search uses the template's SNP. */
	private String snpMode = "";
	private Object options;
	/** The progress budget of the run, which the engine reports against. */
	private int progressTotal;
	/** Index the next result of the run gets. */
	private int nextIndex = 0;

	public SearchOptions(String name, int rangeLength, String snpMode, Object options, int progressTotal) {
		this.name = name;
		this.rangeLength = rangeLength;
		this.snpMode = snpMode;
		this.options = options;
		this.progressTotal = progressTotal;
	}

	public String getName() {
		return name;
	}

	public int getRangeLength() {
		return rangeLength;
	}

	public String getSnpMode() {
		return snpMode;
	}

	public Object getOptions() {
		return options;
	}

	public int getProgressTotal() {
		return progressTotal;
	}

	/** Gives the index for the next result and moves on. */
	public int getNextIndex() {
		return nextIndex++;
	}
}
