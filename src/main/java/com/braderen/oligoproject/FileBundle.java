/*
 * Names the data folder, the settings file and the OS description file by key; getValue reads them
 * from this class loaded as a resource bundle, and an unknown key throws MissingResourceException.
 */
package com.braderen.oligoproject;

import java.util.ListResourceBundle;
import java.util.ResourceBundle;

public class FileBundle extends ListResourceBundle {

	private static ResourceBundle bundle = ResourceBundle
			.getBundle("com.braderen.oligoproject.FileBundle");

	public static String getValue(String key) {
		return bundle.getString(key);
	}

	static final Object[][] contents = {
			{ "DATA_FILES_FOLDER", "data" },
			{ "CNF_FILES_PATH", "settings.cfg" },
			{ "OS_DESCRIPTION_FILE", "os.txt" }
	};

	@Override
	public Object[][] getContents() {
		return contents;
	}
}
