/*
 * Supplies the English labels for printing, preview, export columns and parameter names as a
 * ListResourceBundle keyed by constant strings. One shared bundle is loaded when the class
 * initialises, and every static lookup goes through it, while the ResourceBundle machinery reads
 * the key/value table through getContents. Callers either take the shared ResourceBundle or ask
 * getValue for a single string by key.
 */
package com.braderen.common.print;

import java.util.ListResourceBundle;
import java.util.ResourceBundle;

/**
 * Both holds the table and, through the static bundle, looks itself up by its own fully qualified
 * name.
 */
public class PrintBundle extends ListResourceBundle {

    /**
     * Static fields initialise in textual order, so this lookup runs before contents below is
     * assigned. getBundle uses the default locale in force when the class initialises, and a later
     * Locale change does not affect this shared instance.
     */
    private static ResourceBundle bundle = ListResourceBundle.getBundle("com.braderen.common.print.PrintBundle");
    /**
     * Each row is a key followed by its value, and every value is a string literal, so getString
     * never meets a non-String entry. PAGE_SETUP appears twice; lookups return the later row's
     * "Page Setup", because ListResourceBundle puts the rows into a map in order. Unicode escape
     * sequences in the values are turned into their characters by the compiler before run time.
     */
    static final Object[][] contents = new Object[][]{

            {"JAXB_ERR_MSG", "Please check that the file which you are trying to open is in xml format "},
            {"PAGE_SETUP", "Page Setup..."},
            {"PRINT_PREVIEW", "Print Preview..."},
            {"PRINT_PREFERENCES", "Print Preferences..."},
            {"PRINT_PREVIEW_TITLE", "Generating Print Preview..."},
            {"PRINT_TITLE", "Preparing Report Contents..."},
            {"TOOLTIP_PRINT", "Print"},
            {"TOOLTIP_PRINT_PREVIEW", "Print Preview"},
            {"AVOID_TEMPLATE_SECONDARY_STRUCTURE", "Avoid Template Sec Struct"},
            {"PRINT_PREVIEW_DLG_TITLE", "Print Preview"},
            {"STATUSBAR_PRINT", "Prints the results of selected sequence"},
            {"STATUSBAR_PRINT_PREVIEW", "Generates the print preview of results of selected sequence"},
            {"PRINT", "Print"},
            {"CLOSE", "Close "},
            {"DEFAULT_SIZE", "Default size "},
            {"SAVE", "Save"},
            {"PAGE_SETUP", "Page Setup"},
            {"ZOOMIN", "Zoom In"},
            {"ZOOMOUT", "Zoom Out"},
            {"FIRST_PAGE", "First Page"},
            {"LAST_PAGE", "Last Page"},
            {"PREVIOUS_PAGE", "Previous Page"},
            {"NEXT_PAGE", "Next Page"},
            {"HELP", "Help"},
            {"PRINT_TOOLTIP", "Print"},
            {"PAGE_SETUP_TOOLTIP", "Page Setup"},
            {"ZOOMIN_TOOLTIP", "Zoom In"},
            {"ZOOMOUT_TOOLTIP", "Zoom Out"},
            {"FIRST_PAGE_TOOLTIP", "First Page"},
            {"LAST_PAGE_TOOLTIP", "Last Page"},
            {"PREVIOUS_PAGE_TOOLTIP", "Previous Page"},
            {"NEXT_PAGE_TOOLTIP", "Next Page"},
            {"SAVE_TOOLTIP", "Save"},
            {"CLOSE_TOOLTIP", "Close"},
            {"HELP_TOOLTIP", "Help"},
            {"EXPORT_STATUS", "Quality"},
            {"EXPORT_RATING", "Rating"},
            {"EXPORT_SENSE_SEQ", "Sense Primer"},
            {"EXPORT_BEACON_SEQ", "Beacon Seq."},
            {"EXPORT_BEACON_COMP_SEQ", "Complementary Seq."},
            {"EXPORT_POS", "Position"},
            {"EXPORT_LENGTH", "Length"},
            {"PROBE_LEN_LABEL", "Probe Len."},
            {"EXPORT_PROBE_TM", "Probe Tm"},
            {"TARGET_PRB_TM_LBL", "Target Probe Tm"},
            {"EXPORT_BEACON_TM", "Beacon Tm"},
            {"TARGET_BEACON_TM_LBL", "Target Beacon Tm"},
            {"EXPORT_RUN_LEN", "Run/Repeat Len."},
            {"RUNREPEAT_LBL", "Run/Repeat (dinucleotide) Max Len."},
            {"EXPORT_DIMER_DG_INT", "Self Dimer(Internal)"},
            {"INTERNAL_SELF_DIMER_LBL", "Self Dimer Max"},
            {"EXPORT_HP_DG_INT", "Hairpin(Internal)"},
            {"INT_HAIRPIN_LBL", "Hairpin Max"},
            {"EXPORT_CROSS_DIMER_INTR_DG", "Cross Dimer(Internal)"},
            {"CROSS_DIMER_LBL", "Cross Dimer Max"},
            {"EXPORT_PROBE_SEQ", "Probe Seq."},
            {"LENGTH_RANGE_LBL", "Len. Range"},
            {"EXPORT_TM", "Tm"},
            {"EXPORT_GC_PER", "GC%"},
            {"EXPORT_HP_BOND_INT", "Hairpin Bond(Internal)"},
            {"EXPORT_DIMER_BOND_INT", "Self Dimer Bond(Internal)"},
            {"EXPORT_ANTI_SENSE_SEQ", "Anti-sense Primer"},
            {"TARGET_TM_LBL", "Target Tm"},
            {"TARGET_TA_RADIOBTN", "Target Ta"},
            {"EXPORT_GC_CLAMP", "GC Clamp"},
            {"MIN_GCCLAMP_LBL", "G/C clamp - Target Consecutive G/Cs at 3'  End"},
            {"EXPORT_MAX_3END_DG", "3'End"},
            {"3END_LBL", "3' End Max"},
            {"INT_SELF_DIMER_LBL", "Self Dimer Max (Internal)"},
            {"INTERNAL_HAIRPIN_LBL", "Hairpin Max (Internal)"},
            {"EXPORT_PAIR_STATUS", "Pair Quality"},
            {"EXPORT_PAIR_RATING", "Pair Rating"},
            {"EXPORT_PROD_LENGTH", "Product Len."},
            {"AMPLICON_LBL", "Amplicon Len."},
            {"EXPORT_PROD_TM", "Product Tm"},
            {"EXPORT_PROD_TA", "Product TaOpt"},
            {"CDIMER_INTERNAL_LBL", "Cross Dimer Max(Internal)"},
            {"EXPORT_CROSS_DIMER_INTR_BOND", "Cross Dimer Bond(Internal)"},
            {"EXPORT_AMBI_BASE", "Ambiguous Bases"},
            {"MAX_AMBIGUOUSBASES_LBL", "Max Ambiguous Bases in Amplicon"},
            {"EXPORT_HP_DG_3END", "Hairpin(3'End)"},
            {"MAX_HAIRPIN_LBL", "Hairpin Max(3' End)"},
            {"EXPORT_HP_BOND_3END", "Hairpin Bond(3'End)"},
            {"EXPORT_DIMER_DG_3END", "Self Dimer(3'End)"},
            {"SELF_DIMER_LBL", "Self Dimer Max(3' End)"},
            {"EXPORT_DIMER_BOND_3END", "Self Dimer Bond(3'End)"},
            {"EXPORT_CROSS_DIMER_3END_DG", "Cross Dimer(3'End)"},
            {"CDIMER_3END_LBL", "Cross Dimer Max(3' End)"},
            {"EXPORT_CROSS_DIMER_3END_BOND", "Cross Dimer Bond(3'End)"},
            {"TAQMAN_TARGET_TM_LBL", "TaqMan Target Tm"},
            {"AVOID_CROSS_HOMOLOGY", "Avoid Cross Homology"},
            {"MULTIPLEXING", "Multiplexing"},
            {"SEARCH_LOCATION", "Search Loc"},
            {"TYPE_OF_PROBE", "Type of Probe"},
            {"NANOMOLES_LBL", "nM"},
            {"MICROMOLES_LBL", "\u03bcM"},
            {"MMOLES_LBL", "mM"},
            {"C_DEGREE_LBL", "\u00b0C"},
            {"NUCLEICACID_LBL", "Nucleic Acid Conc."},
            {"PRIMER_CONC_LBL", "Primer Conc."},
            {"PROBE_CONC_LBL", "Probe Conc."},
            {"MONOVALENTION_LBL", "Monovalent Conc."},
            {"FREEMG_LBL", "Free Mg++ Conc."},
            {"FREEENERGYTEMP_LBL", "Temp. for Free Energy Calc."},
            {"BEACON_FREEENERGYTEMP_LBL", "Temp. for Beacon Free Energy Calc."},
            {"SELECT_CORRESPONDING_PARAM", "Select Corresponding Parameters"},
            {"SELECT_ALL_PARAM", "Select All Parameters"},
            {"NONE", "None"},
            {"INCLUDE_BLAST_PARAM", "Include BLAST Parameters"},
            {"REPORT_PREFERENCES", "Report Preferences"},
            {"GENERATE_REPORT", "Generate Report"},
            {"NAEQUI_LBL", "Total Na[+] Equivalent"},
            {"TM_WITH_TAG", "Tm with Tag"},
            {"CG_COUNT", "CpG Count"},
            {"CG_COUNT_SENSE_PRIMER", "Minimum No. of CpGs in Sense Primer"},
            {"CG_COUNT_ANTISENSE_PRIMER", "Minimum No. of CpGs in Anti-sense Primer"},
            {"CG_COUNT_METHYLTAQMAN", "Minimum No. of CpGs in TaqMan Probe"},
            {"SCORPION_TM", "Scorpions\u00ae Tm"},
            {"SCORPION_FREEENERGYTEMP_LBL", "Temp. for Scorpions\u00ae Free Energy Calc."},
            {"DNTP_LBL", "dNTP Conc."}

    };


    /**
     * Returns the instance loaded once at class initialisation rather than calling getBundle
     * again, so every caller shares it.
     */
    static public ResourceBundle getSharedBundle() {
        return bundle;
    }

    /**
     * Looks the key up in the shared bundle. As with ResourceBundle.getString, an unknown key
     * throws MissingResourceException and a null key throws NullPointerException. Example:
     * getValue("EXPORT_TM") returns "Tm".
     */
    public static String getValue(String key) {
        return bundle.getString(key);
    }

    /**
     * ListResourceBundle calls this to build its lookup table; it returns the static array itself,
     * so every instance reads the same rows.
     */
    public Object[][] getContents() {
        return contents;
    }

}
