/*
 * Serves the error message for an invalid SNP details file by key; getValue reads it from this
 * class loaded as a bundle, and an unknown key throws MissingResourceException.
 */
package com.braderen.common.snp;

import java.util.ListResourceBundle;
import java.util.ResourceBundle;

public class SnpBundle extends ListResourceBundle {

	private static ResourceBundle bundle = ResourceBundle
			.getBundle("com.braderen.common.snp.SnpBundle");

	public static String getValue(String key) {
		return bundle.getString(key);
	}

	static final Object[][] contents = {
			{ "SNPFILE_INV_FORMAT", "The file is not a valid SNP details file." }
	};

	@Override
	public Object[][] getContents() {
		return contents;
	}
}
