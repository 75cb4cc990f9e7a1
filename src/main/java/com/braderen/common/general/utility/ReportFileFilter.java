package com.braderen.common.general.utility;

import com.braderen.common.general.GeneralBundle;

import java.io.File;

import javax.swing.filechooser.FileFilter;

public class ReportFileFilter extends FileFilter{

	/**
	 * Whether the given file is accepted by this filter.
	 * 	Accepts directories and files with the report extension
	 */
	public boolean accept(File theFile) { 

		if(theFile.isDirectory()) {

			return true;
		}

		String extension = getExtension(theFile);
		// The extension must match the bundle value exactly, including case.
		if (extension.equals( GeneralBundle.getValue( "REPORT_EXTENSION") ) ){

			return true;
		}

		return false;
	}

	/**
	 * Extracts the extension of the file if one exists.
	 */
	public String getExtension(File theFile) {

		String ext = null;
		String fileName = theFile.getName();

		// Everything after the first dot counts, and a leading dot means no extension.
		int dotIndex = fileName.indexOf(".");

		ext = "";

	 	if (dotIndex > 0) {
		 	ext = fileName.substring(dotIndex+1);
		 }

		return ext;
	}	 
 
	/**
	 * The description of this filter
	 */
	public String getDescription() {
    
		String extension = "";

		return GeneralBundle.getValue( "REPORT_FILE_FILTER" ) + " (*." + GeneralBundle.getValue( "REPORT_EXTENSION" ) + ")";
	}
}
