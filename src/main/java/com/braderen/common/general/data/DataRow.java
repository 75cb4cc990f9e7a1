package com.braderen.common.general.data;

import java.util.List;

/**
 * One row handed out by a DataSource: a list of primers and the cluster bounds they came from.
 */
public class DataRow {
	private List primers;
	private int clusterStart;
	private int clusterEnd;

	public DataRow(List primers, int clusterStart, int clusterEnd) {
		this.primers = primers;
		this.clusterStart = clusterStart;
		this.clusterEnd = clusterEnd;
	}
}
