/*
 * Holds the error messages for reading sequence files and serves them by key through getValue. The
 * static lookup loads this same class as the bundle for the default locale, and getString throws
 * MissingResourceException for an unknown key.
 */
package com.braderen.common.sequence;

import java.util.ListResourceBundle;
import java.util.ResourceBundle;

public class SequenceBundle extends ListResourceBundle {

	private static ResourceBundle bundle = ResourceBundle
			.getBundle("com.braderen.common.sequence.SequenceBundle");

	public static String getValue(String key) {
		return bundle.getString(key);
	}

	static final Object[][] contents = {
			{ "FILE_INV_FORMAT", "The file is not a valid GenBank or FASTA sequence file." },
			{ "MASKED_FILE_INV_FORMAT", "The file is not a valid RepeatMasker masked sequence file." },
			{ "NOT_NUCLEOTIDE", "The file does not hold a nucleotide sequence." }
	};

	@Override
	public Object[][] getContents() {
		return contents;
	}
}
