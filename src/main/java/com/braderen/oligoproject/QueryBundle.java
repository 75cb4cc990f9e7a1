/*
 * Holds the addresses of the BLAST query page and the Entrez nucleotide lookup, served by key
 * through getValue from this class loaded as a resource bundle; an unknown key throws
 * MissingResourceException.
 */
package com.braderen.oligoproject;

import java.util.ListResourceBundle;
import java.util.ResourceBundle;

public class QueryBundle extends ListResourceBundle {

	private static ResourceBundle bundle = ResourceBundle
			.getBundle("com.braderen.oligoproject.QueryBundle");

	public static String getValue(String key) {
		return bundle.getString(key);
	}

	static final Object[][] contents = {
			{ "BLAST_QUERY_ADDRESS", "https://blast.ncbi.nlm.nih.gov/Blast.cgi" },
			{ "ENTREZ_QUERY_URL", "https://www.ncbi.nlm.nih.gov/nuccore/" }
	};

	@Override
	public Object[][] getContents() {
		return contents;
	}
}
