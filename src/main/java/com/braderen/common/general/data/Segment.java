/*
 * Represents an integer range from to to, together with its length diff, and merges overlapping
 * ranges in a list sorted by start. The setters keep diff equal to to minus from, but setDiff can
 * break that until the next setFrom or setTo. Each constructor call takes the next number from a
 * shared static counter, and toString shows that number.
 */
package com.braderen.common.general.data;

import java.util.ArrayList;
import java.util.Iterator;

public class Segment implements Comparable
{
	
	private int from = 0;
	private int to = 0;
	private int diff = 0;
	static int instanceCount = 0;
	private int instanceNumber = 0;
	public Segment()
	{
        instanceCount++;
		this.instanceNumber = instanceCount;
	}
	
	public void setFrom(int from)
	{
		this.from = from;
		this.diff = to-this.from;
	}
	
	public int getFrom()
	{
		return from;
	}
	
	public void setTo(int to)
	{
		this.to = to;
		this.diff = this.to - from;
	}
	
	public int getTo()
	{
		return to;
	}
	
	public void setDiff(int diff)
	{
		this.diff = diff;
	}
	
	public int getDiff()
	{
		return diff;
	}
	
	/**
	 * Never returns 0, since an equal start gives 1 in both directions. A non-Segment argument
	 * gives -2.
	 */
	@Override
	public int compareTo(Object seg)
	{
		if(seg instanceof Segment)
		{
			Segment obj = (Segment)seg;
            return (from < obj.getFrom()) ? -1 : 1;
		}
		return -2;
	}
	
	@Override
	public String toString()
	{
		StringBuilder strBuilder = new StringBuilder();
		strBuilder.append("From : ").append(from).append("   To : ").append(to).append("   Diff: ").append(diff);
		strBuilder.append("    Instance no.: ").append(instanceNumber).append("\n");
		return strBuilder.toString();
	}

	/**
	 * Expects segList sorted by from and changes the kept segments in place. For
	 * [1,5],[3,8],[4,6],[10,12], [3,8] extends the first segment to [1,8]. [4,6] gives 8-4=4,
	 * which is at least its diff of 2, so it lies inside and is dropped. [10,12] starts after 8
	 * and becomes the current segment, giving [1,8],[10,12].
	 */
	public ArrayList mergeOverlaps(ArrayList segList)  //merges each segment overlapping the current one into it and removes it from the list
	{
        int counter ;
        counter = 1;
        Segment segTmp;
        Segment segAnother;
        segTmp = new Segment();
        segAnother = new Segment();
        for (Iterator iterator = segList.iterator(); iterator.hasNext(); counter = 0)
        {
            // counter is 1 only on the first pass, so the first segment is fetched just then.
            // Later passes keep segTmp and compare it with the next segment.
            if(counter == 1)
            {
                segTmp = (Segment)iterator.next();
            }
            // A list with one segment stops here unchanged, and an empty list never enters the
            // loop.
            if(!iterator.hasNext())
            {
                break;
            }
            segAnother = (Segment)iterator.next();
            if(segTmp.getTo() >= segAnother.getFrom())
            {
                if(segTmp.getTo() - segAnother.getFrom() >= segAnother.getDiff())
                {
                    iterator.remove();
                } else
                {
                    segTmp.setTo(segAnother.getTo());
                    iterator.remove();
                }
            } else
            {
                segTmp = segAnother;
            }
        }

        return segList;
	}
}
