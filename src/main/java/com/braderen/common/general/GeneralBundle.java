/*
 * Supplies the program's fixed message and setting strings as a list resource bundle. The class
 * loads itself once through ResourceBundle.getBundle when it initializes. It hands that instance
 * out through defaultBundle and getValue, and lookups read the key and value pairs in contents.
 */
package com.braderen.common.general;

import java.util.ListResourceBundle;
import java.util.ResourceBundle;

public class GeneralBundle extends ListResourceBundle {

	/**
	 * Static fields initialize in textual order, so this runs before contents is assigned. It
	 * still works because ListResourceBundle reads getContents only at the first key lookup.
	 */
	private static ResourceBundle bundle = ResourceBundle
			.getBundle("com.braderen.common.general.GeneralBundle");

	/**
	 * Default resource bundle.
	 * 
	 * @return Default Resource bundle
	 */
	public static ResourceBundle defaultBundle() {
		return bundle;
	}

	/**
	 * Throws MissingResourceException for a key that is not in contents, as
	 * ResourceBundle.getString does.
	 */
	public static String getValue(String key) {
		return bundle.getString(key);
	}

	/**
	 * Each row is a key and its value, and every value is a string, even numbers such as
	 * MAX_LENGTH_RANGE, which callers must parse. Extension keys come both with and without a
	 * leading dot. The numbered corner and bond entries give a Unicode box-drawing set and a plain
	 * ASCII set for the same three roles. TOO_MANY_DATA_HINT holds HTML that TextBuffer.append
	 * writes into its output. Several MUTATION_ERROR values start with a space or newline, so they
	 * read as pieces of one sentence.
	 */
	static final Object[][] contents = {

			{ "MAX_LENGTH_RANGE", "50000" },

			{ "OUTPUT_EXTENSION_XLS", "xls" },
			{ "OUTPUT_EXTENSION_CSV", "csv" },
			{ "EXPORT_FILE_FILTER", "Tab Delimited Text Files" },
			{ "XML_EXTENSION", "xml" },
			{ "REPORT_FILE_FILTER", "Beacon Designer Report" },
			{ "REPORT_RESULT_EXTENSION", ".bdr" },
			{ "OUTPUT_EXTENSION", "xls" },
			{ "DEFAULT_OUTPUT_FILE", "Output.xls" },
			{ "DEFAULT_CSV_OUTPUT_FILE", "Output.csv" },
			{ "EXPORT_RESULT_EXTENSION", ".xls" },
			{ "EXPORT_OTHER_RESULT_EXTENSION", ".csv" },
			{ "OUT_FILES_FOLDER", "Output" },
			{ "INVALID_FILE_EXCEPTION",
					"Request cannot be proccessed due to changes in the server." },
			{ "UP_CORNER1", "\u250C" },
			{ "DOWN_CORNER1", "\u2514" },
			{ "MID_BOND1", "\u2502" },
			{ "UP_CORNER2", "/" },
			{ "DOWN_CORNER2", "\\" },
			{ "MID_BOND2", "|" },
			{ "HUMAN_GENOME_BLAST", "Human Genome BLAST" },
			{ "MICROBIAL_BLAST", "Microbial Genome BLAST" },
			{ "EUKARYOTE_BLAST", "Eukaryotic Genome BLAST" },
			{ "LOCAL_BLAST", "Local Database BLAST" },
			{ "DESKTOP_BLAST", "Desktop BLAST" },
			{ "REPORT_EXTENSION", "bdr" },
			{ "HTML_REPORT_EXTENSION", "html" },
			{ "HTML_REPORT_RESULT_EXTENSION", ".html" },
			{ "HTML_REPORT_FILE_FILTER", "Beacon Designer Report" },
			{ "SPREADSHEET_PROGRAM_EXCEL", "Microsoft Excel" },
			{ "SPREADSHEET_PROGRAM_OTHER", "Others" },
			{
					"RANGE_OUT_OF_BOUND_MSG",
					"Unable to design probes. Stop position of fragment exceeds sequence length." },
			{
					"RANGE_LESS_THAN_MIN_MSG",
					"Unable to design probes. Fragment length must be > 100 bp." },
			{
					"RANGE_FILE_INAVLID_FORMAT",
					"Invalid file format. Please view help for details on valid formats. " },
			{
					"INVALID_ANNOTATION_FORMAT_MSG",
					"Unable to analyze the annotations. Please view \n\"Whole genome probe search : By annotation\" section in help." },
			{ "NO_FRAGMENT_FOUND_MSG",
					"No fragments formed due to repeat regions." },
			{ "ANNOTATION_NOT_FOUND_MSG",
					"No gene or exon annotations found in the selected sequence." },
			{ "GENE_NOT_FOUND_MSG",
					"No gene annotations found in the selected sequence." },
			{ "EXON_NOT_FOUND_MSG",
					"No exon annotations found in the selected sequence." },
			{ "RESOURCE_NOT_FOUND_MSG", "Required  resource not found" },
			{ "MAX_FRAGEMENT_LEN",
					"Maximum amplicon length exceeds sequence length." },

			{
					"TOO_MANY_DATA_HINT",
					"<b><br><FONT COLOR= '#bf004d'>Data is too large to be displayed completely.</FONT></b><br>"
							+ "<FONT COLOR= 'green'><U>Hint</U>:</FONT>The interpretation of the homologies identified can be accessed from <b>\"View>Cross Homology\"</b>." },

			{ "MUTATION_ERROR_MSG1", " not compliant with" },
			{ "MUTATION_ERROR_MSG2", " the selected variation class." },
			{ "MUTATION_ERROR_MSG3", "\n Ignore invalid input and continue?" },
			{ "MUTATION_ERROR_MSG4", "\n There is no valid mutation." },
			{ "NO_VALID_MUTATION_ERROR_MSG", " Not a valid input." },
			{ "WILD_MUTANT_SAME_MSG5",
					"Mutant base cannot be the same as Wild base." },
			{ "NOT_VALID_MUTANT_MSG6", "These mutations are not valid input." },
			{
					"MIXED_SINGLE_MUTANT_MSG",
					"specified does not comply with the Variation Class selected.\nHint: Please specify combination (single or multiple) of mutant bases separated by \"/\"." },

			{ "HELP_LINK_CLICK_FOR_SUGGESTION",
					"For more information, click the Help button." }

	};

	/**
	 * Resource bundle contents.
	 * 
	 * @return Resource Bundle contents
	 */
	@Override
	public Object[][] getContents() {
		// Called by ListResourceBundle when it builds its lookup table.
		return contents;
	}

	/**
	 * Prints the same key twice from the one bundle loaded at class initialization.
	 */
	public static void main(String[] args) {
		System.out.println(defaultBundle().getString("MAX_LENGTH_RANGE"));
		System.out.println(defaultBundle().getString("MAX_LENGTH_RANGE"));
	}

}
