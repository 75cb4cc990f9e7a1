/*
 * Splits a list of primer sites into clusters and hands them out one DataRow at a time through
 * isReady and getDataSet. Sites are taken in list order, so only sites next to each other in the
 * list can share a cluster. Each site's span is widened by its side size plus extension minus one:
 * to the right on the forward strand, to the left otherwise. A caller checks isReady before each
 * getDataSet call. The site that closes one cluster is kept in current and seeds the next cluster.
 */
package com.braderen.common.fret.cluster;

import com.braderen.common.general.data.DataRow;
import com.braderen.common.general.utility.DataSource;
import com.braderen.common.oligo.data.PrimerSite;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

public class ClusterIterator implements DataSource {
	int maxGap = 0;
	Iterator iterator;
	boolean more = false;
	PrimerSite current;
	boolean forward = true;
	int extension = 0;
	int clusterStart = 0;
	int clusterEnd = 0;
	public ClusterIterator(List primerSites, int maxGap, int extension, boolean useForwardStrand){
		this.maxGap = maxGap;
		this.forward = useForwardStrand;
		this.extension = extension;
		iterator = primerSites.iterator();
		if (iterator.hasNext()) {
			more = true;
			current = (PrimerSite) iterator.next();
			// Seeds the first cluster from the first site; with an empty list, more stays false.
			clusterStart = forward ? current.start : current.start - (current.leftSize + extension - 1);
			clusterEnd = forward ? current.end + (current.rightSize + extension - 1) : current.end;
		}
	}
	@Override
	public boolean isReady() {
		return more;
	}
	@Override
	public DataRow getDataSet()
	{
		int currentStart = 0;
		int currentEnd = 0;
		List primers = new ArrayList();
		primers.add(current);
		while (iterator.hasNext())
		{
			PrimerSite site = (PrimerSite) iterator.next();
			currentStart = forward ? site.start : site.start - (site.leftSize + extension - 1);
			currentEnd = forward ? site.end + (site.rightSize + extension - 1) : site.end;
			int start = Math.min(currentStart, clusterStart);
			int end = Math.max(currentEnd, clusterEnd);
			// Forward, extension 1, maxGap 100: a cluster [10,50] and a site widened to [60,90]
			// span 80, so the site joins. A later site widened to [120,140] would make the span
			// 130, so the cluster is returned and that site starts the next one.
			if (end - start > maxGap)
			{
				DataRow row = new DataRow(primers, clusterStart, clusterEnd);
				current = site;
				clusterStart = currentStart;
				clusterEnd = currentEnd;				
				return row;
			}
			else
			{
				clusterStart = start;
				clusterEnd = end;
				primers.add(site);
			}
		}
		DataRow row = new DataRow(primers, clusterStart, clusterEnd);
		more = false;
		return row;
	}
	
}
