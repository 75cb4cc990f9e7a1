package com.braderen.common.blast.data;

import com.braderen.common.general.GeneralBundle;

import java.io.Serializable;
import java.util.Observable;
import java.util.Observer;

/**
 * This class handles all the parameters that are related to the BLAST search.
 */
public abstract class BlastParameter
        implements
        Serializable,
        Observer {

    /** Serial version ID */
    static final long serialVersionUID = -1541015222995810871L;

    /** BLAST program name */
    public static final String PROGRAM = "blastn";

    /** Advanced search command */
    protected String itsAdvCmd = "";

    /** Default description value */
    protected String itsDescription = BlastConstants.DESCRIPTIONS[2];

    /** Default alignment value */
    protected String itsAlignment = itsDescription;

    /** Expect value choices */
    protected String[] itsExpectArr = BlastConstants.EXPECT_VALUES;

    /** Default expect value */
    protected String itsDefaultExpect = "10";

    /** Selected expect value */
    protected String itsExpect = itsDefaultExpect;

    /** Database selection menu */
    protected String[] itsDatabaseArr = { "genome", "mrna" };

    /** Default database */
    protected String itsDefaultDatabase = "mrna";

    /** Selected database */
    private String itsDatabase = itsDefaultDatabase;

    /**  Database selection index */
    private int itsSelDatabaseIndex = 1;

    /** Default NCBI-gi value */
    private boolean isNCBIGi = true;

    /** Default filter value  */
    private boolean hasFilter = false;

    /** Default server name */
    private String itsServerName = "";

    /** Default search type */
    protected int itsSearchType = 0;

    /** Default search type string */
    protected String itsSearchTypeString = "";

    /** Genome type */
    protected int itsGenomeType = 1;

    /** Default seq length from */
    protected int itsSeqLengthFrom = -1;

    /** Default seq length to */
    protected int itsSeqLengthTo = -1;

    /** Genome name */
    protected String itsGenome = "";

    /** default indicating to launch result or not */
    protected boolean isResultLaunch = true;

    /**
     * This defaults to false.
     */
    private boolean isFormatTypeHTML = false;

    /**
     * The word size is held as a string, defaulting to "11".
     */
    private String itsWordSize = "11";

    /* This flag indicates the option human repeat selected */
    protected boolean isHumanRepeat = false;

    // Decide on which strand the search should be made
    private int itsStrandType = -1;

    // Decide the inclusion threshold Value
    private double itsThrshldEVal;

    // Decide the identity threshold Value
    private float itsThrshldIdenVal;

    // Decide the threshold Condition Value

    private int itsThrshldCondVal;

    // Decide if the E value or the identity
    // or homology is selected.

    private boolean isEValCondSelected;

    /**
     * This is selected independently of the E-value flag; nothing here keeps the three condition
     * flags mutually exclusive.
     */
    private boolean isIValCondSelected;

    /**
     * This defaults to false, like the other two condition flags.
     */
    private boolean isHomologyCondSelected;

    /**
     * Default blast parameter constructor
     */
    public BlastParameter() {
    }

    /**
     * Gets the advanced search command.
     * @return Advanced search command
     */
    public String getAdvCmd() {
        // Spaces become '+' so the command can be appended to a form-encoded query string; the
        // trim runs first, so leading or trailing spaces never turn into '+'. For example " -q 2 "
        // becomes "-q+2". A null command would throw here, because the setter stores whatever it
        // is given.
        return itsAdvCmd.trim().replace(
                ' ', '+');
    }

    /**
     * Sets the advanced search command.
     * @param value advanced search command
     */
    public void setAdvCmd(String value) {
        // The value is stored raw; the reformatting happens only in getAdvCmd.
        itsAdvCmd = value;
    }

    /**
     * Gets Description value of BLAST search.
     * @return Description value of BLAST search
     */
    public String getDescription() {
        return itsDescription;
    }

    /**
     * @param value the itsDescription to set
     */
    public void setDescription(String value) {
        this.itsDescription = value;
    }

    /**
     * Gets Alignment value of BLAST search.
     * @return Alignment value of BLAST search
     */
    public String getAlignment() {
        return itsAlignment;
    }

    /**
     * Sets the Alignment value of BLAST search.
     * @param value Alignment value of BLAST search
     */
    public void setAlignment(String value) {
        this.itsAlignment = value;
    }

    /**
     * Gets Expect array of BLAST search.
     * @return Expect array of BLAST search
     */
    public String[] getExpectArr() {
        return itsExpectArr;
    }

    /**
     * Gets default expect of BLAST search.
     * @return default expect of BLAST search
     */
    public String getDefaultExpect() {
        return itsDefaultExpect;
    }

    /**
     * Gets expect of BLAST search.
     * @return expect of BLAST search
     */
    public String getExpect() {
        return itsExpect;
    }

    /**
     * Sets expect of BLAST search.
     * @param value expect of BLAST search
     */
    public void setExpect(String value) {
        itsExpect = value;
    }

    /**
     * Gets Database array of BLAST search.
     * @return Database array of BLAST search
     */
    public String[] getDatabaseArr() {
        return itsDatabaseArr;
    }

    /**
     * Sets Database array of BLAST search.
     * For the desktop blast the databases are not hard coded the setter is made avaialble.
     * @param String[] database of BLAST search
     */
    public void setDatabaseArr(String[] value) {
        // The array is stored by reference, so later changes made by the caller are visible
        // through getDatabaseArr.
        itsDatabaseArr = value;
    }

    /**
     * Gets default database of BLAST search.
     * @return default database of BLAST search
     */
    public String getDefaultDatabase() {
        return itsDefaultDatabase;
    }

    /**
     * Gets database  of BLAST search.
     * @return  database of BLAST search
     */
    public String getDataBase() {
        return itsDatabase;
    }

    /**
     * sets database  of BLAST search.
     * @param String
     */
    public void setDataBase(String value) {
        // This does not update the selected index.
        itsDatabase = value;
    }

    /**
     * Sets the selected database index.
     * @param index int value
     */
    public void setSelectedDBaseIndex(int index) {
        // Nothing ties this index to itsDatabase or checks it against itsDatabaseArr. Its default
        // of 1 matches "mrna" at position 1 of the default array.
        itsSelDatabaseIndex = index;
    }

    /**
     * Returns the seected Database index.
     */
    public int getSelectedDBaseIndex() {
        return itsSelDatabaseIndex;
    }

    /**
     * Gets Ncbi gi value of BLAST search.
     * @return Ncbi gi value of BLAST search :true
     */
    public boolean getNcbiGi() {
        return isNCBIGi;
    }

    /**
     * Sets Ncbi gi value of BLAST search.
     * @param value Ncbi gi value of BLAST search :true
     */
    public void setNcbiGi(boolean value) {
        isNCBIGi = value;
    }

    /**
     * Gets filter value of BLAST search.
     * @return filter value of BLAST search
     */
    public boolean getFilter() {
        return hasFilter;
    }

    /**
     * Sets filter value of BLAST search.
     * @param value filter value of BLAST search
     */
    public void setFilter(boolean value) {
        hasFilter = value;
    }

    /**
     * Gets server name of BLAST search.
     * @return server name of BLAST search
     */
    public String getServerName() {
        return itsServerName;
    }

    /**
     * Sets server name of BLAST search.
     * @param value server name of BLAST search
     */
    public void setServerName(String value) {
        itsServerName = value;
    }

    /**
     * Gets search type of BLAST.
     * @return search type of BLAST
     */
    public int getSearchType() {
        return itsSearchType;
    }

    /**
     * Sets search type of BLAST.
     * @param value search type of BLAST
     */
    public void setSearchType(int value) {
        // Values 0 to 3 and 6 have labels in getSearchTypeString.
        itsSearchType = value;
    }

    /**
     * Gets search type string of BLAST.
     * @return search type string of BLAST
     */
    public String getSearchTypeString() {
        // Types 4 and 5, and any other unlisted value, fall through to an empty string. Type 6 has
        // a label here but no reverse mapping in setSearchTypeString.
        switch (itsSearchType) {
        case 0:
            return GeneralBundle
                    .getValue("HUMAN_GENOME_BLAST");
        case 1:
            return GeneralBundle.getValue("MICROBIAL_BLAST");
        case 2:
            return GeneralBundle.getValue("LOCAL_BLAST");
        case 3:
            return GeneralBundle.getValue("EUKARYOTE_BLAST");
        case 6:
            return GeneralBundle.getValue("DESKTOP_BLAST");
        }
        return "";
    }

    /**
     * Sets search type string of BLAST.
     * @param String search type of BLAST
     */
    public void setSearchTypeString(String searchStr) {

        // The string is stored as given, and the search type derived below is stored with it.
        itsSearchTypeString = searchStr;

        int searchType = 0;

        // A null argument throws here. A string that matches no bundle entry sets the type to 0.
        if (searchStr.equals(GeneralBundle
                .getValue("HUMAN_GENOME_BLAST"))) {
            searchType = 0;
        } else if (searchStr.equals(GeneralBundle
                .getValue("MICROBIAL_BLAST"))) {
            searchType = 1;
        } else if (searchStr.equals(GeneralBundle
                .getValue("EUKARYOTE_BLAST"))) {
            searchType = 3;
        } else if (searchStr.equals(GeneralBundle
                .getValue("LOCAL_BLAST"))) {
            searchType = 2;
        }
        itsSearchType = searchType;
    }

    /**
     * Gets the genome type.
     * @return genome type
     */
    public int getGenomeType() {
        return itsGenomeType;
    }

    /**
     * Sets the genome type.
     * @param genomeType genome type
     */
    public void setGenomeType(int genomeType) {
        itsGenomeType = genomeType;
    }

    /**
     * Sets the seq length From.
     * @param value seq length
     */
    public void setSeqLengthFrom(int value) {
        itsSeqLengthFrom = value;
    }

    /**
     * Gets the seq length From.
     */
    public int getSeqLengthFrom() {
        return itsSeqLengthFrom;
    }

    /**
     * Sets the seq length to.
     * @param value seq length to
     */
    public void setSeqLengthTo(int value) {
        itsSeqLengthTo = value;
    }

    /**
     * Gets the seq length to.
     */
    public int getSeqLengthTo() {
        return itsSeqLengthTo;
    }

    /**
     * Get the result HTML value for BLAST search.
     * @return result HTML value for blast
     */
    public String getResultParam() {
        // The parameter order is fixed and ends with "&RID=", so the caller must append the
        // request ID directly after this string. NCBI_GI is omitted entirely, rather than sent as
        // "no", when the flag is false.
        String param = "FORMAT_OBJECT=Alignment&FORMAT_TYPE=HTML";
        param += "&CLIENT=web&CMD=Get&PAGE=Nucleotides";
        param += "&RTOE=11&STEP_NUMBER=1&HITLIST_SIZE=500";
        // Description and alignment are appended without URL encoding; the defaults come from
        // BlastConstants.DESCRIPTIONS.
        param += "&DESCRIPTIONS=" + getDescription();
        param += "&ALIGNMENTS=" + getAlignment();
        if (getNcbiGi()) {
            param += "&NCBI_GI=yes";
        }
        param += "&RID=";
        return param;
    }

    /**
     * Get the result XML value for BLAST search.
     * @return result XML value for blast
     */
    public String getResultParam_XML() {
        // This is identical to getResultParam except that FORMAT_TYPE is XML; edits to the shared
        // parameters have to be made in both methods.
        String param = "FORMAT_OBJECT=Alignment&FORMAT_TYPE=XML";
        param += "&CLIENT=web&CMD=Get&PAGE=Nucleotides";
        param += "&RTOE=11&STEP_NUMBER=1&HITLIST_SIZE=500";
        param += "&DESCRIPTIONS=" + getDescription();
        param += "&ALIGNMENTS=" + getAlignment();
        if (getNcbiGi()) {
            param += "&NCBI_GI=yes";
        }
        param += "&RID=";
        return param;
    }

    /**
     * Returns the Formatted RID parameters with search requesters relevant parameters
     * @return String  param
     */
    public abstract String getRIDParam();

    /**
     * Returns the maximum target sequences parameter
     * @return String  param
     */
    public abstract String getMaxTargetSeq();

    /**
     * Returns the values of the parameter as a string
     * @return string
     */
    public String toString() {

        StringBuffer str = new StringBuffer(" ");

        // This is a diagnostic dump that starts with a leading space and ends with a trailing one.
        // The search type is printed without a label, and fields after the selected database index
        // are not included.
        str.append(itsSearchType).append(" ").append("Expect ").append(
                itsExpect).append(" ").append("AdvCmd ").append(itsAdvCmd)
                .append(" ").append("Description ").append(itsDescription)
                .append(" ").append("Alignment ").append(itsAlignment).append(
                        " ").append("Database ").append(itsDatabase).append(
                        " ").append("NCBIGi ").append(isNCBIGi).append(" ")
                .append("hasFilter ").append(hasFilter).append(" ").append(
                        "ServerName ").append(itsServerName).append(" ").append(
                        "SelDatabaseIndex ").append(itsSelDatabaseIndex).append(
                        " ");

        return str.toString();
    }

    /**
     * The base class offers no genome names; subclasses that support search types 1 or 3 must
     * return at least one entry for getGenome to work.
     */
    public String[] getGenomeNameArr() {
        return new String[0];
    }

    /**
     * This does nothing in the base class; subclasses may keep the array.
     */
    public void setGenomeNameArr(String[] value) {
    }

    public void setGenome(String value) {
        itsGenome = value;
    }

    /**
     * This defaults to true.
     */
    public boolean isResultLaunch() {
        return isResultLaunch;
    }

    public void setResultLaunch(boolean value) {
        isResultLaunch = value;
    }

    public String getGenome() {
        // For search types 1 and 3 an empty genome is lazily replaced by the first entry of
        // getGenomeNameArr and cached in the field. With the base implementation that array is
        // empty, so this throws ArrayIndexOutOfBoundsException unless a subclass overrides it.
        if (itsGenome.length() == 0 && itsSearchType == 3) {
            itsGenome = getGenomeNameArr()[0];
        } else if (itsGenome.length() == 0
                && itsSearchType == 1) {
            itsGenome = getGenomeNameArr()[0];
        }
        return itsGenome;
    }

    /**
     * Sets the isHumanRepeat value.
     * @param isHumanRepeat
     */
    public void setHumanRepeat(boolean isHumanRepeat) {
        this.isHumanRepeat = isHumanRepeat;
    }

    /**
     *
     * @return boolean value indicating human repeat
     */
    public boolean isHumanRepeat() {
        return isHumanRepeat;
    }

    /**
     * The base class returns an empty string; subclasses supply the actual address.
     */
    public String getURLString() {
        return "";
    }

    /**
     * The base class returns null, so callers must handle a missing root location.
     */
    public String getDbRootLoc() {
        return null;
    }

    /**
     * This is ignored in the base class.
     */
    public void setDbRootLoc(String value) {
    }

    /**
     * The Observer callback does nothing here; subclasses may react to observed changes.
     */
    public void update(Observable obs, Object value) {
    }

    /**
     * @param itsStrandType the itsStrandType to set
     */
    public void setBlastStrandType(int itsStrandType) {
        this.itsStrandType = itsStrandType;
    }

    /**
     * @return the itsStrandType
     */
    public int getBlastStrandType() {
        return itsStrandType;
    }

    /**
     * @return the itsThrshldEVal
     */
    public double getThrshldEVal() {
        return itsThrshldEVal;
    }

    /**
     * @param thrshldEVal the itsThrshldEVal to set
     */
    public void setThrshldEVal(double thrshldEVal) {
        this.itsThrshldEVal = thrshldEVal;
    }

    /**
     * @return the thrshldIdenVal
     */
    public float getThrshldIdenVal() {
        return itsThrshldIdenVal;
    }

    /**
     * @param thrshldIdenVal the itsThrshldIdenVal to set
     */
    public void setThrshldIdenVal(float thrshldIdenVal) {
        this.itsThrshldIdenVal = thrshldIdenVal;
    }

    /**
     *
     * @return the itsThrshldCondVal
     */
    public int getThrshldCondVal() {
        return itsThrshldCondVal;
    }

    /**
     * @param thrshldCondVal the itsThrshldCondVal to set
     */
    public void setThrshldCondVal(int thrshldCondVal) {
        this.itsThrshldCondVal = thrshldCondVal;
    }

    /**
     * This Method Indicates whether E-value Radio button is selected or not.
     *
     * @return the isEValCondSelected
     */
    public boolean isEValCondSelected() {
        return isEValCondSelected;
    }

    /**
     *  This Method Sets whether E-value Radio button is selected or not.
     *
     * @param isEValCondSelected the isEValCondSelected to set
     */
    public void setIsEValCondSelected(boolean isEValCondSelected) {

        this.isEValCondSelected = isEValCondSelected;

    }

    /**
     * This Method Indicates whether identity Radio button is selected or not.
     *
     *
     * @return the isIValCondSelected
     */
    public boolean isIValCondSelected() {
        return isIValCondSelected;
    }

    /**
     *
     * This Method Sets whether identity Radio button is selected or not.
     *
     * @param isIValCondSelected the isIValCondSelected to set
     */
    public void setIsIValCondSelected(boolean isIValCondSelected) {
        this.isIValCondSelected = isIValCondSelected;
    }

    /**
     *  This Method Indicates whether homology Radio button is selected or not.
     * @return the isHomologyCondSelected
     */
    public boolean isHomologyCondSelected() {
        return isHomologyCondSelected;
    }

    /**
     * This Method Sets whether homology Radio button is selected or not.
     *
     * @param isHomologyCondSelected the isHomologyCondSelected to set
     */
    public void setIsHomologyCondSelected(boolean isHomologyCondSelected) {
        this.isHomologyCondSelected = isHomologyCondSelected;
    }

    /**
     * Returns the Word Size selected
     * @return String
     */
    public String getWordSize() {
        return this.itsWordSize;
    }

    /**
     * Sets the word size that user selects
     * @param String param
     */
    public void setWordSize(String param) {
        this.itsWordSize = param;
    }

    public void setIsFormatTypeHTML(boolean formatType) {
        this.isFormatTypeHTML = formatType;
    }

    public boolean isFormatTypeHTML() {
        return isFormatTypeHTML;

    }
}
