/*
 * Supplies the user-facing text for primer searches. A ListResourceBundle holds key/message pairs
 * in a static table, a static field loads that bundle once by its own base name, and static
 * accessors return either the whole bundle or one string by key. Some messages are fragments, so a
 * caller can place a number between a ...1 key and a ...2 key, e.g. "Sequence length is too short
 * (" + 35 + "bp). Minimum sequence length must exceed ...".
 */
package com.braderen.common.primer;

import java.util.ListResourceBundle;
import java.util.ResourceBundle;

/**
 * getContents returns the static table itself, so every lookup through this bundle reads the same
 * array.
 */
public class PrimerBundle extends ListResourceBundle {
    /**
     * Loaded once during class initialization with the default locale; if getBundle throws
     * MissingResourceException here, the first use of the class fails with
     * ExceptionInInitializerError.
     */
    private static ResourceBundle bundle = ResourceBundle.getBundle("com.braderen.common.primer.PrimerBundle");

    /**
     * Returns the single cached bundle instance shared by all callers, so repeated calls do no
     * further loading.
     */
    public static ResourceBundle getSharedBundle() {
        return bundle;
    }

    /**
     * Looks up one message in the shared bundle; an unknown key makes getString throw
     * MissingResourceException rather than return null, so a key passed here must match a row of
     * the table exactly.
     */
    public static String getValue(String key) {
        return bundle.getString(key);
    }

    /**
     * Called by the ListResourceBundle machinery to build its key map; each row must be a
     * two-element array holding a String key and its value.
     */
    @Override
    public Object[][] getContents() {
        return contents;
    }

    /**
     * contents is just a 2-d array. The first column is the tag-
     * parameter name, and the 2nd is the parameter value.
     */
    static final Object[][] contents ={
        	{ "SENSE_PRIMERS"  , "sense primer" },
        	{ "ANTISENSE_PRIMERS"  , "anti-sense primer" },
           	{ "MIN_SENSE_PRIMER_EXCEEDS_SNP", "No sense primer found: Minimum length primer overlaps "
        		+ "SNP." },
        	{ "MIN_ANTISENSE_PRIMER_EXCEEDS_SNP", "No anti-sense primer found: Minimum length primer overlaps "
        		+ "SNP." },
        	{ "SEQ_LEN_SMALL1", "Sequence length is too short (" },
        	{ "SEQ_LEN_SMALL2", "bp). Minimum sequence length must exceed the "
        		+ "twice of minimum primer length." },
        	{ "MIN_PDT_LEN", "Minimum amplicon length exceeds sequence length." },
        	{ "MIN_PDT_LEN_RANGE", "Minimum amplicon length exceeds sequence length range." },
        	{ "FAILED_LEN_CRITERIA_SENSE", "Sense primer length exceeds the amplicon "
        		+ "for the specified search location." },
        	{ "FAILED_LEN_CRITERIA_ANTI", "Anti-sense primer length exceeds the amplicon "
        		+ "for the specified search location." },
        	{ "SEARCH_RANGE_SMALL1", "Search range is too short (" },
        	{ "SEARCH_RANGE_SMALL2" , "bp). Minimum search range must exceed the "
        		+ "twice of minimum primer length." },
        	{ "PAIR_NOT_FOUND", "The primer pair is not homologous to the sequence." },
        	{ "BEACON_PAIR_NOT_FOUND", "Primer pair sequences could not be found  in the template." },
        	{ "MSG_SENSE_CODON_DETECTED", "Sense Tag contains a stop codon." },
        	{ "MSG_ANTISENSE_CODON_DETECTED", "Anti-sense Tag contains a stop codon." },
        	{ "MAX_FRAGEMENT_LEN", "Maximum amplicon length exceeds sequence length." },
        	{ "MIN_SENSE_PRIMER_SNP_DIS_EXCEEDS", "No sense primer found: Minimum length primer overlaps "
        		+ "minimum SNP-primer distance." },
        	{ "MIN_ANTI_PRIMER_SNP_DIS_EXCEEDS", "No anti-sense primer found: Minimum length primer overlaps "
        		+ "minimum SNP-primer distance." },
        	{ "CDS_LEN_SMALL1", "CDS length is too short (" },
        	{ "CDS_LEN_SMALL2", "bp). Minimum CDS length must exceed the twice of minimum primer length." },
        	{ "CDS_LEN_SMALL3", "bp). Minimum CDS length must exceed the twice of minimum primer length "
        		+ "excluding start and stop codon." },
        	{ "NO_NESTED_PP_FOUND_MSG", "No inner primer pair found on the amplicon of outer primer pair" },
        	{ "SENSE_PRIMER_PARAM_ERROR_MSG", "Sense primer does not meet the " },
        	{ "ANTISENSE_PRIMER_PARAM_ERROR_MSG", "Anti-sense primer does not meet the " },
        	{ "PRIMERPAIR_PARAM_ERROR_MSG", "Both the primers do not meet the " },
        	{ "SNP_BINDING_ERR_MSG", "failed ( Mutation Position: 1)"},
        	{"SNP_EVAL_CRITERIA_FAILED_ERR_MSG", "The primer pair does not flank the selected mutation."},
        	{"ANTI_SENSE_PRIMER_HOMOLOGOUS", "Sense Primer not homologous to the sequence.\n"
        		+"Display Primer properties?"},
        	{"SENSE_PRIMER_HOMOLOGOUS", "Anti-sense Primer not homologous to the sequence.\n"
        		+"Display Primer properties?"},
        	{"ANTI_SENSE_PRIMER_NOT_HOMOLOGOUS", "Anti-sense Primer not homologous to the sequence."},
        	{"SENSE_PRIMER_NOT_HOMOLOGOUS", "Sense Primer not homologous to the sequence."},
        	{ "HRM_MIN_SENSE_PRIMER_EXCEEDS_SNP", "No sense primer found: Minimum length primer overlaps "
        		+ "mutation." },
        	{ "HRM_MIN_ANTISENSE_PRIMER_EXCEEDS_SNP", "No anti-sense primer found: Minimum length primer overlaps "
        		+ "mutation." },
        	{"PRIMER_PAIR_HOMOLOGOUS", "Primers are homologous but incompatible.\n"
        		+"Display their properties?"},
        	{"NOT_VALID_PAIR_STATUS_MSG","Not a valid primer pair.(Primers are homologous but incompatible)" }
 
    };
}
