/*
 * Shared string and integer constants for mutation handling: display labels, mutation type names,
 * selection labels and numeric codes for point or range substitution and insertion.
 */
package com.braderen.common.snp.data;

public interface MutationLabels
{
    /**
     * SnpMutation picks its validator by comparing its type with SNP_LABEL, MNP_LABEL, DIP_LABEL
     * or MIXED_LABEL using case-sensitive equals, so "Snp" and "MNP" must be matched exactly as
     * written.
     */
    public static final String SNP_LABEL = "Snp";
    public static final String MNP_LABEL = "MNP";
    public static final String DIP_CASE_A_LABEL = "DIP case A";
    public static final String DIP_CASE_B_LABEL = "DIP case B";
    public static final String DIP_LABEL = "DIP";
    public static final String MIXED_LABEL = "Mixed";
    public static final String GREATER_THAN_SYMBOL = ">";
    public static final String INSERTION_LABEL = "Ins";

     public static final String SELECTED_LABEL = "Selected";
     public static final String NOT_SELECTED_LABEL = "Not selected";
     public static final String EMPTY_STRING = "";
     
     public static final String SNP_MUTATION_TYPE = "SNP_MUTATION";
     public static final String OTHER_MUTATION_TYPE = "OTHER_MUTATION";
     public static final String NO_MUTATION_TYPE = "NO_MUTATION";
     
     /**
      * Codes run from 0 to 3, with point before range and substitution before insertion within
      * each.
      */
     public static final int POINT_SUBSTITUTION_CODE = 0;
     public static final int POINT_INSERTION_CODE = 1;
     public static final int RANGE_SUBSTITUTION_CODE = 2;
     public static final int RANGE_INSERTION_CODE = 3;
     
     public static final String POINT_SUBSTITUTION_LABEL = "Point - Substitution";
     public static final String POINT_INSERTION_LABEL = "Point - Insertion";
     public static final String RANGE_SUBSTITUTION_LABEL = "Range - Substitution";
}
