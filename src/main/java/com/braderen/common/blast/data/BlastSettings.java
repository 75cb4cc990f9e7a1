package com.braderen.common.blast.data;

/**
 * The BLAST settings the result readers filter by: the thresholds and condition flags of
 * BlastParameter, and the program type, format type and query length of the search.
 */
public class BlastSettings extends BlastParameter {

    /** Program type; types 1 to 3 are read and filtered. */
    private int programType = 1;

    /** Format type; 2 lets the first Score line of a hit set its checked state. */
    private int formatType = 0;

    /** Length of the query; a region this long at 100% identity is a full-length match. */
    private int queryLength = 0;

    public int getProgramType() {
        return programType;
    }

    public int getFormatType() {
        return formatType;
    }

    public int getQueryLength() {
        return queryLength;
    }

    public void setQueryLength(int value) {
        queryLength = value;
    }

    /**
     * The results are read from a file, so no request is sent.
     */
    public String getRIDParam() {
        return "";
    }

    /**
     * The results are read from a file, so no request is sent.
     */
    public String getMaxTargetSeq() {
        return "";
    }
}
