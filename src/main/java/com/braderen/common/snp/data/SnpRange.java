/*
 * Feature subtype that adds a SNP position and a text comment to a sequence range. The SNP
 * position starts at Integer.MAX_VALUE for a bare range, and the copy constructor and setStartPos
 * both move it to the start position. setFeatureKey resizes the range so it covers one base per
 * key character from the start.
 */
package com.braderen.common.snp.data;

import com.braderen.common.sequence.data.Feature;

public class SnpRange extends Feature
{
 
    protected int snpPosition = Integer.MAX_VALUE;
    protected String comment = "";
    
    public SnpRange()
	{
        super();
    }
    
    /**
     * Copies each listed field from the given feature, sets snpPosition to its start, then runs
     * parseQualifiers on the copied qualifiers.
     */
    public SnpRange(Feature feature)
    { 
        blastQryNo = feature.getBlastQryNo();
        featureNo = feature.getFeatureNo();
        seqNo = feature.getSeqNo();
        startPos = feature.getStartPos();
        endPos = feature.getEndPos();
        snpPosition = startPos;
        baseSequence = feature.getBaseSequence();
        featureKey = feature.getFeatureKey();
        featureName = feature.getFeatureName(); 
        featureType = feature.getFeatureType();
        locationDescription = feature.getLocationDescription();
        qualifiers = feature.getQualifiers();
        parseQualifiers();
    }
    
    public void setSnpPosition(int position)
    {
        this.snpPosition = position;
    }

    public int getSnpPosition()
    {
        return snpPosition;
    }
    
/**
 * Sets the start position and moves the SNP position to it.
 * @param position
 *        The startPos in SnpRange
 */
    @Override
	public void setStartPos(int position)
    {
        super.setStartPos(position);
        snpPosition = startPos;
    }
    
    public String getComment()
    {
        return comment;
    }

    public void setComment(String comment)
    {
        this.comment = comment;
    }

    @Override
	public void setFeatureKey(String key)
    {
        super.setFeatureKey(key);
        // A start of -1 leaves endPos unchanged; otherwise a key of length 4 starting at 10 gives
        // end 10 + 3 = 13.
        if (startPos != -1)
        {
            this.endPos = startPos + (featureKey.length() - 1);
        }
    }

	public int getMidpoint()
    {
        // Integer division truncates, so start 10 and end 13 give 11.
        return (startPos + endPos)/2;
    }

	/**
	 * Returns the starting position of the snp range
	 * @return the start position
	 */
	public int getStartPosition()
	{
		return startPos;
	}

}
