package com.braderen.common.beacon.data;

import com.braderen.common.primer.data.PrimerPair;
import com.braderen.common.probe.data.ProbeParameters;

import java.io.Serializable;

public class BeaconParameters extends ProbeParameters implements Serializable {
	
	static final long serialVersionUID = -4856723634651343688L;

	/**  MAX_LENGTH_DEFAULT
	*/
	public static final int     MAX_LENGTH_DEFAULT              =    30 ;


    /** default maximum oligo length for NASBA searches
     */
    public static final int      MAX_LENGTH_NASBADEFAULT                =    22;


    /**IDEAL_BEACONTM_PROBE default value
    */
    public final float IDEAL_TM_BEACON_PROBE_DEFAULT     





= 9.0F ;

    /**IDEAL_TM_BEACON_PROBE acceptable lower range value
    */
    public final float IDEAL_TM_BEACON_PROBE_LOWER_RANGE  = 7.0F ;

    /**IDEAL_TM_BEACON_PROBE acceptable upper range value
    */
    public final float IDEAL_TM_BEACON_PROBE_UPPER_RANGE  = 12.0F ;
    

    /**TMTOLERANCE_BEACON_PROBE default value
    */
    public final float TMTOLERANCE_BEACON_PROBE_DEFAULT   





= 5.0F ;
    
    /**TMTOLERANCE_BEACON_PROBE acceptable lower range value
    */
    public final float TMTOLERANCE_BEACON_PROBE_LOWER_RANGE  = 0.1F ;

    /**TMTOLERANCE_BEACON_PROBEup acceptable upper range value
    */
    public final float TMTOLERANCE_BEACON_PROBE_UPPER_RANGE  = 10.0F ;

    /**IDEAL_BEACONTM default value
    */
    public final float IDEAL_BEACON_TM_DEFAULT     







= 9.0F ;

    /**IDEAL_BEACONTM acceptable lower range value
    */
    public final float IDEAL_BEACON_TM_LOWER_RANGE  = 7.0F ;

    /**IDEAL_BEACONTM acceptable upper range value
    */
    public final float IDEAL_BEACON_TM_UPPER_RANGE  = 12.0F ;

    /**BEACON_TMTOLERANCE default value
    */
    public final float BEACON_TMTOLERANCE_DEFAULT   =    5.0F ;

	public final float BEACON_TMTOLERANCE_DEFAULT_STANDARD = 6.0F;

	public final float TMTOLERANCE_BEACON_PROBE_DEFAULT_STANDARD = 6.0F;

	public final float HAIRPIN_INT_DEFAULT_STANDARD = 4.0F;

	public final float SELF_DIMER_INT_DEFAULT_STANDARD = 7.0F;

	public final int MAX_RUNLEN_DEFAULT_STANDARD = 5;

	public final float CROSS_DIMERDG_DEFAULT_STANDARD = 7.0F;

    /**BEACON_TMTOLERANCE acceptable lower range value
    */
    public final float BEACON_TMTOLERANCE_LOWER_RANGE  = 0.1F ;

    /**BEACON_TMTOLERANCE acceptable upper range value
    */
    public final float BEACON_TMTOLERANCE_UPPER_RANGE  = 10.0F ;

	public final int ALTERNATE_OLIGO_DEFAULT_STANDARD = 5;

	/**
	 * These standard values are instance fields seeded from the final constants, so the int
	 * constructor reads them once field initializers have run.
	 */
	protected float itsBeaconTmToleranceDefault_StandardPrimer = BEACON_TMTOLERANCE_DEFAULT_STANDARD;

	protected float itsBeaconProbeTmToleranceDefault_StandardPrimer =  TMTOLERANCE_BEACON_PROBE_DEFAULT_STANDARD;

	protected float itsHaippinIntDefault_Standard = HAIRPIN_INT_DEFAULT_STANDARD;

	protected float itsSelfDimerIntDefault_Standard = SELF_DIMER_INT_DEFAULT_STANDARD;

	protected int itsMaxRunLengthDefault_Standard = MAX_RUNLEN_DEFAULT_STANDARD;

	protected float itsCrossDimerDefault_Standard = CROSS_DIMERDG_DEFAULT_STANDARD;

	protected int itsAlternateOligoDefault_Standard = ALTERNATE_OLIGO_DEFAULT_STANDARD;

    /** CROSS_DIMERDG default value
    */
	public final float CROSS_DIMERDG_DEFAULT   =    6.0F ;

    /** CROSS_DIMERDG acceptable lower range value
    */
	public final float CROSS_DIMERDG_LOWER_RANGE  = 0.1F ;

    /**CROSS_DIMERDG acceptable upper range value
    */
	public final float CROSS_DIMERDG_UPPER_RANGE  = 99.9F ;

	/** BEACONDG_LOWER_RANGE_DEFAULT
	*/
	public final float BEACONDG_LOWER_RANGE_DEFAULT  = 2.5F ;

	/** BEACONDG_UPPER_RANGE_DEFAULT
	*/
	public final float BEACONDG_UPPER_RANGE_DEFAULT  = 3.5F ;

	/** BEACONDG_LOWER_RANGE
	*/
	public final float BEACONDG_LOWER_RANGE  = 2.5F ;

	/** BEACONDG_UPPER_RANGE
	*/
	public final float BEACONDG_UPPER_RANGE  = 3.5F ;

	/** BEACONDG_RANGE_MIN_VAL
	*/
	public final float BEACONDG_RANGE_MIN_VAL  = 0.0F ;

	/** BEACONDG_RANGE_MAX_VAL
	*/
	public final float BEACONDG_RANGE_MAX_VAL  = 99F ;


	/**
	 * The stems have lengths 5, 6 and 7, and each one extends the shorter by one base.
	 */
	public static final String  DEFAULT_STEM_5_SEQ = "CGCGA";
	public static final String  DEFAULT_STEM_6_SEQ = "CGCGAT";
	public static final String  DEFAULT_STEM_7_SEQ = "CGCGATC";
	public static       String  DEFAULT_EMAILADD 	= "";
	public final boolean 		OUTPUT_SENSE_BEACON = true;
	public static		boolean IS_DESIGN_PRIMRES 	= true;
	public static final int 	MAX_WILDMUTANT_PAIR = 8 ;
	public static final int MAXBEACONSFORMFOLD = 8;

	// search type 16 selects the standard primer defaults
	private int itsPrimerSearchType = 16;

    /** probe IDEAL_BEACONTM default value
    */
    protected float itsIdealTmBeaconProbeDefault  =  IDEAL_TM_BEACON_PROBE_DEFAULT ;
    protected float itsIdealTmBeaconProbeLR       =  IDEAL_TM_BEACON_PROBE_LOWER_RANGE;
    protected float itsIdealTmBeaconProbeUR       =  IDEAL_TM_BEACON_PROBE_UPPER_RANGE;
    /**
     * Copies the instance default, which is already set because field initializers run in textual
     * order; moving this line above its default would copy 0.0.
     */
    protected float itsIdealProbeTm 			  =  itsIdealTmBeaconProbeDefault;

    /**
    * probe Tm tolerance value.
    **/
    protected float itsProbeTmTolrenceDefault  =  TMTOLERANCE_BEACON_PROBE_DEFAULT;
    protected float itsProbeTmTolrenceLR       =  TMTOLERANCE_BEACON_PROBE_LOWER_RANGE;
    protected float itsProbeTmTolrenceUR       =  TMTOLERANCE_BEACON_PROBE_UPPER_RANGE;
    /**
     * Starts at the probe tolerance default of 5.0; only the int constructor overwrites it, with
     * 6.0 when the type is 16.
     */
    protected float itsProbeTmTolerance        =  itsProbeTmTolrenceDefault;


    /** beacon IDEAL_BEACONTM default value
    */
    protected float itsIdealTmDefault  =  IDEAL_BEACON_TM_DEFAULT;
    protected float itsIdealTmLR       =  IDEAL_BEACON_TM_LOWER_RANGE;
    protected float itsIdealTmUR       =  IDEAL_BEACON_TM_UPPER_RANGE;
    /**
     * Starts at the beacon Tm default of 9.0, inside the 7.0 to 12.0 range that the range getters
     * report.
     */
    protected float itsIdealBeaconTm 		  =  itsIdealTmDefault;

    /**
    * Tm tolerance value.
    **/
    protected float itsTmTolrenceDefault  =  BEACON_TMTOLERANCE_DEFAULT;
    protected float itsTmTolrenceLR       =  BEACON_TMTOLERANCE_LOWER_RANGE;
    protected float itsTmTolrenceUR       =  BEACON_TMTOLERANCE_UPPER_RANGE;
    /**
     * The no-arg constructor keeps 5.0 here, while the int constructor and the copy constructor
     * replace it.
     */
    protected float itsBeaconTmTolerance 		=  itsTmTolrenceDefault;

    /**
    * Cross Dimer DG value.
    **/
    protected float itsCrossDimerDgDefault  =  CROSS_DIMERDG_DEFAULT;
    protected float itsCrossDimerDgLR       =  CROSS_DIMERDG_LOWER_RANGE;
    protected float itsCrossDimerDgUR       =  CROSS_DIMERDG_UPPER_RANGE;
    /**
     * Starts at 6.0, while search type 16 raises both the default and this limit to 7.0.
     */
    protected float itsCrossDimerDGlimit 	=  itsCrossDimerDgDefault;

	private String  itsStemSeq5 	= DEFAULT_STEM_5_SEQ;
	private String  itsStemSeq6 	= DEFAULT_STEM_6_SEQ;
	private String  itsStemSeq7		= DEFAULT_STEM_7_SEQ;

	private String  itsEmailAdd		= DEFAULT_EMAILADD;
	protected String itsRegNo       = "";

	private boolean isOutputSenseBeacon =  OUTPUT_SENSE_BEACON;
	private boolean isDesignOptPrimers  = IS_DESIGN_PRIMRES;

	 protected PrimerPair[] itsPrimers ;

	/**
	 * BeaconDg range values and checkbox state.
	 */
	protected float itsBeaconDgLRDefault  =  BEACONDG_LOWER_RANGE_DEFAULT ;
	protected float itsBeaconDgURDefault  =  BEACONDG_UPPER_RANGE_DEFAULT ;
	/**
	 * Lower and upper bounds start at 2.5 and 3.5; the setters do not check them against the 0 to
	 * 99 min and max.
	 */
	protected float itsBeaconDgLR         =  BEACONDG_LOWER_RANGE ;
	protected float itsBeaconDgUR         =  BEACONDG_UPPER_RANGE ;
	protected float itsBeaconDgMinValue	  =  BEACONDG_RANGE_MIN_VAL ;
	protected float itsBeaconDgMaxValue	  =  BEACONDG_RANGE_MAX_VAL ;
	protected boolean isBeaconDgChkBxSelected = true;

    /** initiate Beacon Parameters with the default maximum length
     */
    public BeaconParameters()
    {
            // The superclass sets the inherited defaults; the maximum length is then raised to 30
            // and the current value is reset from it.
            super();

            itsMaxLengthDefault = MAX_LENGTH_DEFAULT;
            itsMaxLength = itsMaxLengthDefault;

            isBestProbeSearch = false;

    }

	/**
	 * Search type 16 loads the standard defaults and a maximum length of 30; any other type keeps
	 * the inherited defaults and caps length at 22.
	 */
	public BeaconParameters(int inType)
	{
		itsPrimerSearchType = inType;
		if (inType == 16)
		{
			// Copies the standard beacon tolerance of 6.0 into the inherited default field, which
			// is not the itsTmTolrenceDefault field reported by getTmTolrenceDefault.
			itsTmToleranceDefault = itsBeaconTmToleranceDefault_StandardPrimer;
			itsProbeTmTolrenceDefault = itsBeaconProbeTmToleranceDefault_StandardPrimer;
			itsAltOligoCountDefault = itsAlternateOligoDefault_Standard;
			itsCrossDimerDgDefault = itsCrossDimerDefault_Standard;
			// The hairpin default of 4.0 is used for both the internal and the 3' end limits.
			itsHPDGIntrDefault = itsHaippinIntDefault_Standard;
			itsHPDG3EndDefault = itsHaippinIntDefault_Standard;
			// The self-dimer default of 7.0 is likewise used for both the 3' end and the internal
			// limits.
			itsDimerDG3EndDefault = itsSelfDimerIntDefault_Standard;
			itsDimerDGIntrDefault = itsSelfDimerIntDefault_Standard;
			itsMaxRunLenDefault = itsMaxRunLengthDefault_Standard;
			itsMaxLengthDefault = MAX_LENGTH_DEFAULT;
		}
		else
		{
			itsMaxLengthDefault = MAX_LENGTH_NASBADEFAULT;
		}
		// Current values are copied from the defaults only after the branch, so each one reflects
		// the default chosen for this search type.
		itsBeaconTmTolerance = itsTmToleranceDefault;
		itsProbeTmTolerance = itsProbeTmTolrenceDefault;
		itsAltOligoCount = itsAltOligoCountDefault;
		itsMaxLength = itsMaxLengthDefault;
		itsCrossDimerDGlimit = itsCrossDimerDgDefault;
		itsHPDGIntr = itsHPDGIntrDefault;
		itsHPDG3End = itsHPDG3EndDefault;
		itsDimerDG3End = itsDimerDG3EndDefault;
		itsDimerDGIntr = itsDimerDGIntrDefault;
		itsMaxRunLen = itsMaxRunLenDefault;
		isBestProbeSearch = false;
	}

	public int getPrimerSearchType()
	{
		return itsPrimerSearchType;
	}
	public void setPrimerSearchType(int inPrimerSearchType)
	{
		itsPrimerSearchType = inPrimerSearchType;
	}



    /** initiate Beacon Parameters as a copy of the given ones
     * @param parameters
     */
    public BeaconParameters(BeaconParameters parameters)
    {
        // Stem sequences, strings and the primer array are shared by reference with the source,
        // not copied.
        super(parameters);
        itsIdealProbeTm = parameters.itsIdealProbeTm;
        itsProbeTmTolerance = parameters.itsProbeTmTolerance;
        itsIdealBeaconTm = parameters.itsIdealBeaconTm;
        itsBeaconTmTolerance = parameters.itsBeaconTmTolerance;
        itsCrossDimerDGlimit = parameters.itsCrossDimerDGlimit;
        isDesignOptPrimers = parameters.isDesignOptPrimers;
        itsEmailAdd = parameters.itsEmailAdd;
        itsRegNo = parameters.itsRegNo;
        isOutputSenseBeacon = parameters.isOutputSenseBeacon;
        // Both objects hold the same array, so a change to an element is seen through either of
        // them.
        itsPrimers = parameters.itsPrimers;

        itsStemSeq5 = parameters.itsStemSeq5;
        itsStemSeq6 = parameters.itsStemSeq6;
        itsStemSeq7 = parameters.itsStemSeq7;
        // This overwrites the tolerance copied from the source four lines above, so the copy
        // always ends with the standard 6.0.
        itsBeaconTmTolerance =itsBeaconTmToleranceDefault_StandardPrimer;
    }

    /** returns MAX_LENGTH_NASBADEFAULT of a oligo to search
    * @return int MAX_LENGTH_NASBADEFAULT
    */
    public int getMax_Length_NabsbaDefault()
    {
            // Returns the static 22, whatever search type was set.
            return 	MAX_LENGTH_NASBADEFAULT;
    }



    /** set ideal probe Tm
    *
    * @param inIdealProbeTm ideal probe Tm
     */
    public void setIdealProbeTm(float inIdealProbeTm)
    {
        itsIdealProbeTm = inIdealProbeTm;
    }
    /**
    * gets the ideal probe Tm.
    * @return ideal probe Tm
    */
    public float getIdealProbeTm()
    {
        return itsIdealProbeTm ;
    }
    /**
    * gets the default ideal probe Tm.
    * @return default ideal probe Tm
    */
    public float getIdealTmBeaconProbeDefault()
    {
        return itsIdealTmBeaconProbeDefault ;
    }
    /**
    * gets the lower range ideal probe Tm.
    * @return lower range ideal probe Tm
    */
    public float getIdealTmBeaconProbeLR()
    {
        return itsIdealTmBeaconProbeLR ;
    }
    /**
    * gets the upper range ideal probe Tm.
    * @return upper range ideal probe Tm
    */
    public float getIdealTmBeaconProbeUR()
    {
        return itsIdealTmBeaconProbeUR ;
    }
    /** set probe Tm tolerance
    * @param inProbeTmTolerance probe Tm tolerance
     */
    public void setProbeTmTolerance(float inProbeTmTolerance)
    {
        itsProbeTmTolerance = inProbeTmTolerance;
    }
    /**
    * gets the Tm tolerance value.
    * @return Tm tolerance value.
    */
    public float getProbeTmTolerance()
    {
        return itsProbeTmTolerance ;
    }
    /**
    * gets the default Tm tolerance value.
    * @return default Tm tolerance value.
    */
    public float getProbeTmTolrenceDefault()
    {
        return itsProbeTmTolrenceDefault ;
    }
    /**
    * gets the lower range Tm tolerance value.
    * @return lower range Tm tolerance value.
    */
    public float getProbeTmTolrenceLR()
    {
        return itsProbeTmTolrenceLR ;
    }
    /**
    * gets the upper range Tm tolerance value.
    * @return upper range Tm tolerance value.
    */
    public float getProbeTmTolrenceUR()
    {
        return itsProbeTmTolrenceUR ;
    }

    /** set ideal beacon Tm
    *
    * @param inIdealBeaconTm ideal beacon Tm
    */
    public void setIdealBeaconTm(float inIdealBeaconTm)
    {
        itsIdealBeaconTm = inIdealBeaconTm;
    }
    /**
    * gets the ideal Tm value.
    * @return ideal Tm value.
    */
    public float getIdealBeaconTm()
    {
        return itsIdealBeaconTm ;
    }
    /**
    * gets the default ideal Tm value.
    * @return default ideal Tm value.
    */
    @Override
    public float getIdealTmDefault()
    {
        return itsIdealTmDefault ;
    }
    /**
    * gets the lower range  ideal Tm value.
    * @return lower range ideal Tm value.
    */
    @Override
    public float getIdealTmLR()
    {
        return itsIdealTmLR ;
    }
    /**
    * gets the upper range  ideal Tm value.
    * @return upper range ideal Tm value.
    */
    @Override
    public float getIdealTmUR()
    {
        return itsIdealTmUR ;
    }

    /** set beacon Tm tolerance
    *
    * @param inBeaconTmTolerance beacon Tm tolerance
     */

    public void setBeaconTmTolerance(float inBeaconTmTolerance)
    {
        itsBeaconTmTolerance = inBeaconTmTolerance;
    }

    /**
    * gets the Tm tolerance value.
    * @return Tm tolerance value.
    */
    public float getBeaconTmTolerance()
    {
        return itsBeaconTmTolerance ;
    }
    /**
    * gets the default Tm tolerance value.
    * @return default Tm tolerance value.
    */
    public float getTmTolrenceDefault()
    {
        return itsTmTolrenceDefault ;
    }
    /**
    * gets the lower range Tm tolerance value.
    * @return lower range Tm tolerance value.
    */
    public float getTmTolrenceLR()
    {
        return itsTmTolrenceLR ;
    }
    /**
    * gets the upper range Tm tolerance value.
    * @return upper range Tm tolerance value.
    */
    public float getTmTolrenceUR()
    {
        return itsTmTolrenceUR ;
    }

    /** set cross dimer DG limit
    *
    * @param inCrossDimerDGlimit cross dimer DG limit
     */

    public void setCrossDimerDGlimit(float inCrossDimerDGlimit)
    {
        itsCrossDimerDGlimit = inCrossDimerDGlimit;
    }
    /**
    * gets the cross dimer DG limit.
    * @return cross dimer DG limit.
    */
    public float getCrossDimerDGlimit()
    {
        return itsCrossDimerDGlimit ;
    }
    /**
    * gets the default cross dimer DG value.
    * @return default cross dimer DG value.
    */
    public float getCrossDimerDgDefault()
    {
        return itsCrossDimerDgDefault ;
    }
    /**
    * gets the lower range cross dimer DG value.
    * @return lower range cross dimer DG value.
    */
    public float getCrossDimerDgLR()
    {
        return itsCrossDimerDgLR ;
    }
    /**
    * gets the upper range cross dimer DG value.
    * @return upper range cross dimer DG value.
    */
    public float getCrossDimerDgUR()
    {
        return itsCrossDimerDgUR ;
    }
    /**
    *
    * @return stem seq 5
    */
   public String getStemSeq5()
   {
       return itsStemSeq5;
   }
   public void setStemSeq5(String inStemSeq5)
   {
       itsStemSeq5 = inStemSeq5;
   }
   /**
    *
    * @return stem seq 6
    */
   public String getStemSeq6()
   {
       return itsStemSeq6;
   }
   public void setStemSeq6(String inStemSeq6)
   {
       itsStemSeq6 = inStemSeq6;
   }
   /**
    *
    * @return stem seq 7
    */
   public String getStemSeq7()
   {
       return itsStemSeq7;
   }
   public void setStemSeq7(String inStemSeq7)
   {
       itsStemSeq7 = inStemSeq7;
   }
   /**
    *
    * @return email addr
    */
   public String getEMailAdd()
   {
       return itsEmailAdd;
   }
   public void setEMailAdd(String inEmailAdd)
   {
       itsEmailAdd = inEmailAdd;
   }
   /**
    * @return the regestration number
    */
	public String getRegNo() {
		return itsRegNo;
	}
	public void setRegNo(String inRegNo)
	{
		itsRegNo = inRegNo;
	}

	/**
    *
    * @return whether sense beacons are output
    */
   public boolean isOutputSenseBeacon()
   {
       return isOutputSenseBeacon;
   }
   public void setOutputSenseBeacon(boolean inOutSense)
   {
       isOutputSenseBeacon = inOutSense;
   }
	/**
	 *
	 * @return whether optimal primers are designed
	 */
	public boolean isDesignOptPrimers()
	{
		return isDesignOptPrimers;
	}
	public void setDesignOptPrimers(boolean inDesignOptPrimers)
	{
	    isDesignOptPrimers = inDesignOptPrimers;
	}
	/**
	* get the array of primer pairs.
	* @return array of PrimerPairs.
	*/
	public PrimerPair[] getPrimerPairs()
	{
	    return itsPrimers;
	}
	 /**
	 * set an array of primer pairs
	 * @param inPrmers array of primers
	 */
	 public void setPrimerPairs(PrimerPair[] inPrmers)
	 {
		itsPrimers = inPrmers;
	 }

    /**
     * Returns a String representation of this object.
     */
    @Override
    public String toString()
    {
        // The beacon fields are appended after the superclass text, on a new line.
        StringBuffer buffer = new StringBuffer(super.toString());

        buffer.append("\n");
        buffer.append("  IdealProbeTm ").append(itsIdealProbeTm);
        buffer.append(", ProbeTmTolerance ").append(itsProbeTmTolerance);
        buffer.append(", IdealBeaconTm ").append(itsIdealBeaconTm);
        buffer.append(", BeaconTmTolerance ").append(itsBeaconTmTolerance);
        buffer.append(", CrossDimerDGlimit ").append(itsCrossDimerDGlimit );

        return buffer.toString();
    }

    public boolean isBeaconDgChkBxSelected()
    {
    	return isBeaconDgChkBxSelected;
    }
    public void setBeaconDgChkBxSelected(boolean inBeaconDgChkBxSelected)
    {
        isBeaconDgChkBxSelected = inBeaconDgChkBxSelected;
    }
 public float getBeaconDgLR()
 {
	 return itsBeaconDgLR;
 }
 public void setBeaconDgLR(float inBeaconDgLR)
 {
	 itsBeaconDgLR	=	inBeaconDgLR;
 }
 public float getBeaconDgUR()
 {
	 return itsBeaconDgUR;
 }
 public void setBeaconDgUR(float inBeaconDgUR)
 {
	 itsBeaconDgUR = inBeaconDgUR;
 }
 public float getBeaconDgLRDefault()
 {
	 return itsBeaconDgLRDefault;
 }
 public float getBeaconDgURDefault()
 {
	 return itsBeaconDgURDefault;
 }
 public float getBeaconDgMaxValue()
 {
	 return itsBeaconDgMaxValue;
 }
 public float getBeaconDgMinValue()
 {
	 return itsBeaconDgMinValue;
 }

		public float getBeaconTmToleranceDefault_StandardPrimer()
	{
		return itsBeaconTmToleranceDefault_StandardPrimer;
	}

		public float getBeaconProbeTmToleranceDefault_StandardPrimer()
		{
			return itsBeaconProbeTmToleranceDefault_StandardPrimer;
		}


		public float getHaippinIntDefault_Standard()
	{
		return itsHaippinIntDefault_Standard;
	}
	public float getSelfDimerIntDefault_Standard()
	{
		return itsSelfDimerIntDefault_Standard;
	}

	public int getMaxRunLengthDefault_Standard()
	{
		return itsMaxRunLengthDefault_Standard;
	}
	public float getCrossDimerDefault_Standard()
	{
		return itsCrossDimerDefault_Standard;
	}
	public int getAlternateOligoDeafault_Standard()
	{
		return itsAlternateOligoDefault_Standard;
	}
    
 
}
