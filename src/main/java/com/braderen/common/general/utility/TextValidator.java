/*
 * Check that CStringField runs after its inherited validation; a false result makes the field
 * restore its previous value and show its error dialog.
 */
package com.braderen.common.general.utility;

import com.braderen.toolkit300.utility.PJTextField;

public interface TextValidator {

	/**
	 * validate the text
	 */
	public boolean validate( PJTextField theTextField );
}
