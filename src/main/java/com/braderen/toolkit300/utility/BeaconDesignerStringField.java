/*
 * A PJTextField that accepts any text: validateText returns true for every input, and setValue
 * only sets the text.
 */
package com.braderen.toolkit300.utility;

/**
 * Text field for free string input; any text is valid.
 */
public class BeaconDesignerStringField extends PJTextField {

	public BeaconDesignerStringField() {
		super();
	}

	/**
	 * A bare string gives zero columns, which leaves the width to JTextField's own sizing from its
	 * text.
	 */
	public BeaconDesignerStringField(String str) {
		this(str, 0, 1);
	}

	public BeaconDesignerStringField(char[] str) {
		this(new String(str), 0, 1);
	}

	public BeaconDesignerStringField(String str, int columns, int rows) {
		super(str, columns);
	}

	public BeaconDesignerStringField(char[] str, int columns, int rows) {
		this(new String(str), columns, rows);
	}

	public BeaconDesignerStringField(String str, int columns, int rows, int colorMode) {
		this(str, columns, rows);
	}

	public boolean validateText() {
		return true;
	}

	public void setValue(String value) {
		setText(value);
	}
}
