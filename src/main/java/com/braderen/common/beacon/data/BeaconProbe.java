/*
 * Holds one molecular beacon candidate built on a probe: the full beacon sequence, its stem and
 * folded structure, beacon Tm, cross dimer DG, weight, ratings, a mismatch limit and the set of
 * linked primer indexes. The index constructor hands the probe to the Probe superclass and also
 * keeps that reference for getProbe. compareTo ranks beacons by cross dimer DG and then score.
 * equals and hashCode both rest only on the beacon sequence, so setBeaconSeq must run before a
 * beacon is hashed or tested for equality.
 */
package com.braderen.common.beacon.data;

import com.braderen.common.general.utility.GeneralUtility;
import com.braderen.common.probe.data.Probe;

import java.util.TreeSet;

public class BeaconProbe extends Probe implements Comparable
{

    private String description;
	@Override
	public String getDescription() {
		return description;
	}
	@Override
	public void setDescription(String description) {
		this.description = description;
	}

    /**
     * Own index field, read and written by the overriding getIndex and setIndex in place of the
     * superclass versions.
     */
    private int     index;
    private String  beaconSeq;
    private String  stem;
    private String  structure;
    private float   beaconTm;
    private float   crossDimerDg;
    /**
     * Until a caller sets them, weight starts at 1, both ratings start at 0 and mismatchLimit
     * starts at 3.
     */
    private float   weight         = 1.0f;
    private float   beaconRating   = 0.0f;
    private float   selRating	   = 0.0f;
    private String  sequence;
    private int 	mismatchLimit = 3;
    private Probe   probe;

    /**
     * Raw TreeSet, so primer indexes iterate in natural order; setPrimerIndexSet swaps in the
     * caller's set and getPrimerIndexSet returns the same object, so changes made through either
     * side show in the other.
     */
    private TreeSet  primerIndexSet = new TreeSet();

    /**
     * Leaves every string null, so hashCode, equals and getReverseComplement throw
     * NullPointerException until beaconSeq and stem are set.
     */
    public BeaconProbe()
    {
        //default Constructor
    }

    public BeaconProbe(int inIndex, Probe inProbe)
    {
        super(inProbe);
        this.probe = inProbe;
        this.index = inIndex;
    }

    /**
     * Compare this <code>BeaconProbe</code> object with
     * another: higher cross dimer DG sorts first; on equal values
     * the probe score decides in ascending order.
     *
     * @param aCompare  the <code>BeaconProbe</code> object to which
     *                  to compare this object.
     * @return a negative, zero or positive integer.
     * @throws ClassCastException if the specified object is not a
     *                            <code>BeaconProbe</code> object.
     */
    @Override
    public int compareTo(Object aCompare)
    {
        int result;
        BeaconProbe  tmpBeacon;

        tmpBeacon = (BeaconProbe) aCompare;
        // Higher DG sorts first, then lower score: DG 5.0 against 3.0 gives -1, and with equal DG,
        // this score 2 against 4 also gives -1.
        if (this.crossDimerDg   == tmpBeacon.crossDimerDg)
        {
			if(tmpBeacon.getScore() < this.getScore())
			{
				result = 1;
			}
			else if(tmpBeacon.getScore() > this.getScore())
			{
				result = -1;
			}
			else
			{
				result = 0;
			}
        }
        else if (this.crossDimerDg   > tmpBeacon.crossDimerDg)
        {
            result = -1;
        }
        else if (this.crossDimerDg    < tmpBeacon.crossDimerDg)
        {
            result = 1;
        }
        else
        {
            result = 0;
        }
        return result;
    }

    public void setBeaconSeq(String inBeaconSeq)
    {
        beaconSeq   = inBeaconSeq;
    }
    public void setStructure(String inStructure)
    {
        structure   = inStructure;
    }
    public void setStem(String inStem)
    {
        stem   = inStem;
    }
    /** get mismatch limit value */
	public int getMismatchLimit()
	{
		return mismatchLimit;
	}
	public void setMismatchLimit(int inMismatchLimit)
	{
		mismatchLimit = inMismatchLimit;
	}

    public void setBeaconTm(float inBeaconTm)
    {
        beaconTm   = inBeaconTm;
    }
    public void setCrossDimerDg(float inCrossDimerDg)
    {
        crossDimerDg   = inCrossDimerDg;
    }
    public void setWeight(float inWeight)
    {
        weight   = inWeight;
    }
    public void setBeaconRating(float inRating)
    {
        beaconRating   = inRating;
    }

    @Override
    public void setIndex(int inIndex)
    {
        index = inIndex;
    }
    public void setSequence(String inSequence)
    {
        sequence = inSequence;
    }
    @Override
    public int getIndex()
    {
        return index;
    }
    public String getBeaconSeq()
    {
        return beaconSeq;
    }
    public String getStructure()
    {
        return structure;
    }
    public String getStem()
    {
        return stem;
    }
    public float getBeaconTm()
    {
        return beaconTm;
    }
    public float getCrossDimerDg()
    {
        return crossDimerDg;
    }
    public float getWeight()
    {
        return weight;
    }
    public float getBeaconRating()
    {
        return beaconRating;
    }
    public String getSequence()
    {
        return sequence;
    }
    public float getSelRating()
    {
        return selRating;
    }
    public void setSelRating(float inSelRating)
    {
        selRating=inSelRating;
    }
    /**
     * reverse complement of the beacon sequence without its stems
     * @return reverse complement sequence
     */
    public String getReverseComplement()
    {
           // Trims one stem length from each end: a 30-base beacon with a 5-base stem keeps
           // indexes 5 to 24, twenty bases. A beacon shorter than twice its stem makes substring
           // throw StringIndexOutOfBoundsException.
           int stemLen = stem.length();
           String tempBeaconSeq = beaconSeq.substring(stemLen,(beaconSeq.length() - stemLen));
           return  GeneralUtility.reverseComplement(tempBeaconSeq);
    }
    public Probe getProbe()
    {
        return  probe;
    }
    public void setPrimerIndexSet(TreeSet inPrimerIndexSet)
    {
       primerIndexSet = inPrimerIndexSet;
    }

    public TreeSet getPrimerIndexSet()
    {
       return primerIndexSet;
    }
    /**
     * Tests equality of this object with another.
     * @param aObject  the <code>BeaconProbe</code> object to which this
     *                 object should be compared
     * @return <code>true</code> if both have the same beacon
     *         sequence; <code>false</code> otherwise.
     */

    @Override
    public boolean equals(Object aObject)
    {
    	return ((BeaconProbe) aObject).getBeaconSeq().equals(this.beaconSeq);
    }


    @Override
    public int hashCode()
    {
        int ret_hashCode = 0;
        // Doubling the sequence hash still gives beacons with the same sequence, which equals
        // treats as equal, the same hash code.
        ret_hashCode = 2 * beaconSeq.hashCode();
       
        return ret_hashCode;
    }

    @Override
    public String toString()
    {
        StringBuffer buffer = new StringBuffer("PROBE:\n");

        buffer.append(super.toString());
        buffer.append("\n");
        buffer.append("BEACON:\n");
     	buffer.append("BeaconSeq ").append(beaconSeq);
        buffer.append(" Stem ").append(stem);
        // Calls getReverseComplement, so stem and beaconSeq must both be set before a beacon is
        // printed.
        buffer.append(" Revese Complementry Beacon Sequence:").append(getReverseComplement());
        buffer.append(" CrossDimerDg ").append(crossDimerDg);
        buffer.append(" BeaconTm ").append(beaconTm);
        buffer.append(" BeaconDG ").append(crossDimerDg);
        buffer.append(" BeaconSelRating ").append(selRating);
     	buffer.append(" BeaconRating ").append(beaconRating);
        buffer.append(" itsType ").append(getType());
        buffer.append(" itsStructure ").append(structure);
        buffer.append("\n");

        buffer.append(" itsPrimerIndexSet ").append(primerIndexSet).append("\n");

        return buffer.toString();
    }

}
