package com.braderen.common.alphaprobe.data;

import com.braderen.common.general.utility.GeneralUtility;

import java.io.Serializable;

/**
 * <p>Title: Alphaprobe Tail </p>
 * <p>Description: This class defines the low level data structure used for AlphaProbe Tail design.</p>
 *
 */

public class AlphaProbeTail implements Serializable {

    /**
     * Tail Repeat Region
     */
    protected String itsTailRepeatRegion = "";
    /**
     * Tail Repeat Counts
     */
    protected int itsTailRepeateCount = 0;
    /**
     * Tail Repeat Length
     */
    protected int itsTailRepeatLength = 0;
    /**
     * Complement Tail Repeat Region
     */
    protected String itsCompTailRptRegion = "";
    /**
     * Bead Oligo Tail Repeat Region
     */
    protected String itsBeadOligoRptRegion = "";
    /**
     * Tail
     */
    protected String itsTail = "";
    /**
     * Tail Probe Type
     */
    protected int itsTailProbeType =0;


    // PUBLIC INTERFACE
    /**
     * Constructor
     * @param aRepeatRegion Tail Repeat Region
     * @param aRepeatCount Repeat Counts
     * @param aProbeType Tail Probe Type
     */
    public AlphaProbeTail(String aRepeatRegion, int aRepeatCount,int aProbeType) 
    {
        // All derived fields are computed once here from the repeat region; nothing recomputes
        // them, so there are no setters and the object stays consistent. A null region fails at
        // the length call.
        this.itsTailRepeatRegion = aRepeatRegion;
        this.itsTailRepeateCount = aRepeatCount;
        this.itsTailProbeType = aProbeType;
        // Length of one repeat unit, not of the whole tail; for region "AC" and count 3 this is 2
        // while the tail has length 6.
        this.itsTailRepeatLength = this.itsTailRepeatRegion.length();
        // Complement without reversal, so it reads in the same direction as the repeat region.
        this.itsCompTailRptRegion = GeneralUtility.complementString(this.itsTailRepeatRegion);
        // Reverse complement, so it reads in the opposite direction, as the opposite strand would.
        this.itsBeadOligoRptRegion = GeneralUtility.reverseComplement(this.itsTailRepeatRegion);
        StringBuffer lTailbuf = new StringBuffer();
        // A count of zero or less leaves the tail empty; for region "AC" and count 3 the tail is
        // "ACACAC".
        for (int i = 0; i < aRepeatCount; i++) 
        {
            lTailbuf.append(this.itsTailRepeatRegion);
        }
        this.itsTail = lTailbuf.toString();
    }
    /**
    * AlphaProbeTail.getTailRepeatRegion
    * @returns an String value of tail repeat region
    */
    public String getTailRepeatRegion(){
        return this.itsTailRepeatRegion;
    }
    /**
    * AlphaProbeTail.getTailRepeateCount
    * @returns an int value of repeat counts
    */
    public int getTailRepeateCount(){
        return this.itsTailRepeateCount;
    }
    /**
    * AlphaProbeTail.getTailRepeatLength
    * @returns an int value of tail repeat region length
    */
    public int getTailRepeatLength(){
        return this.itsTailRepeatLength;
    }
    /**
    * AlphaProbeTail.getCompTailRptRegion
    * @returns an String value of complement tail region
    */
    public String getCompTailRptRegion(){
        return this.itsCompTailRptRegion;
    }
    /**
    * AlphaProbeTail.getBeadOligoRptRegion
    * @returns an String value of bead Oligo repeat region
    */
    public String getBeadOligoRptRegion(){
        return this.itsBeadOligoRptRegion;
    }
    /**
    * AlphaProbeTail.getTail
    * @returns an String value of tail
    */    
    public String getTail(){
        return this.itsTail;
    }
    /**
    * AlphaProbeTail.getTailProbeType
    * @returns an Integer value of Tail Probe Type
    */
    public int getTailProbeType(){
        return this.itsTailProbeType;
    }

    /**
    * AlphaProbeTail.toString
    * @returns an String 
    */
    public String toString() 
    {
		   // Fields are printed one per line, with the full tail last so a long tail does not push
		   // the other values out of view.
		   StringBuilder buffer = new StringBuilder();

		   buffer.append("TailRepeatRegion ").append(this.itsTailRepeatRegion).append("\n");
		   buffer.append("TailRepeateCount ").append(this.itsTailRepeateCount).append("\n");
		   buffer.append("TailRepeatLength ").append(this.itsTailRepeatLength).append("\n");
		   buffer.append("CompTailRptRegion ").append(this.itsCompTailRptRegion).append("\n");
		   buffer.append("BeadOligoRptRegion ").append(this.itsBeadOligoRptRegion).append("\n");
		   buffer.append("TailProbeType ").append(this.itsTailProbeType).append("\n");
		   buffer.append("Tail ").append(this.itsTail);

           return buffer.toString();
       }

}
