/*
 * Holds the message texts for failed primer checks, the prompt shown when the SNP lies outside
 * both primers, and invalid TaqMan parameters. getValue serves them by key from this class loaded
 * as a resource bundle, and an unknown key throws MissingResourceException.
 */
package com.braderen.oligoproject;

import java.util.ListResourceBundle;
import java.util.ResourceBundle;

public class MSGBundle extends ListResourceBundle {

	private static ResourceBundle bundle = ResourceBundle
			.getBundle("com.braderen.oligoproject.MSGBundle");

	public static String getValue(String key) {
		return bundle.getString(key);
	}

	/**
	 * Entries that end in a colon and space, or in a space, read as the start of a longer text;
	 * the _DLG_TITLE entry is a dialog title and not a message.
	 */
	static final Object[][] contents = {
			{ "SENSE_PRIMER_PARAM_POPUP_MSG", "The sense primer fails the parameter check. Continue?" },
			{ "ANTISENSE_PRIMER_PARAM_POPUP_MSG", "The anti-sense primer fails the parameter check. Continue?" },
			{ "SENSE_PRIMER_PARAM_ERROR_MSG", "The sense primer fails the parameter check: " },
			{ "ANTISENSE_PRIMER_PARAM_ERROR_MSG", "The anti-sense primer fails the parameter check: " },
			{ "PRIMER_EVAL_HINT_MSG_1", "Hint: relax " },
			{ "PRIMER_EVAL_HINT_MSG_2", "Hint: check " },
			{ "PPAIR_SNPSPAN_POPUP_MSG", "The SNP does not lie inside either primer. Continue?" },
			{ "PPAIR_SNPSPAN_POPUP_MSG_DLG_TITLE", "SNP outside primers" },
			{ "TAQMAN_PARAM_ERROR_MSG", "The TaqMan parameters are not valid: " }
	};

	@Override
	public Object[][] getContents() {
		return contents;
	}
}
