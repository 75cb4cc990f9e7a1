package com.braderen.toolkit300.utility;

import javax.swing.JTextField;

/**
 * Base text field of the program's dialogs.
 */
public class PJTextField extends JTextField {

	public PJTextField() {
		super();
	}

	public PJTextField(String text, int columns) {
		super(text, columns);
	}
}
