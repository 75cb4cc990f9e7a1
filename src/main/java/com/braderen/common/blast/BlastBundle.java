/*
 * Resource bundle of the BLAST result messages that loads itself by its own class name, so
 * getValue reads the texts in contents; an unknown key makes getString throw
 * MissingResourceException.
 */
package com.braderen.common.blast;

import java.util.ListResourceBundle;
import java.util.ResourceBundle;

public class BlastBundle extends ListResourceBundle {

	private static ResourceBundle bundle = ResourceBundle
			.getBundle("com.braderen.common.blast.BlastBundle");

	public static String getValue(String key) {
		return bundle.getString(key);
	}

	static final Object[][] contents = {
			{ "NO_SIG_SIM_FOUND", "No significant similarity found." },
			{ "NO_SIG_ALG_FOUND", "No significant alignment found." }
	};

	@Override
	public Object[][] getContents() {
		return contents;
	}
}
