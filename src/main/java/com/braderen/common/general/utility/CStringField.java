/*
 * Checks entered text in two stages: the inherited check first, then a TextValidator given through
 * setValidator. When the validator rejects the text, the field puts back the last accepted value,
 * shows a modal error dialog built from itsErrorMsg and itsErrorMsgTitle, and takes focus back.
 * itsPrevValue is the shared restore point that both validateText and setValue keep up to date.
 */
package com.braderen.common.general.utility;

import com.braderen.toolkit300.utility.BeaconDesignerStringField;

import javax.swing.JOptionPane;

public class CStringField extends BeaconDesignerStringField{

/**
 * Must be set with setValidator before validateText gets past the inherited check; it is passed
 * this field itself.
 */
private TextValidator itsValidator;

protected String itsErrorMsg = "";
protected String itsErrorMsgTitle = "";
/**
 * Last accepted value, written by a successful validateText and by every setValue call.
 */
protected String itsPrevValue = "";

public CStringField(){
	super();
}

public CStringField( String str ){
	super( str );
}

public CStringField( char[] str ){
	super ( str );
}

public CStringField( String str, int columns, int rows ){
	super( str, columns, rows );
}

public CStringField( char[] str, int columns, int rows ){
	super( str, columns, rows );

}

public CStringField( char[] str, int columns, int rows, int colorMode ){
super( 	new String( str ), columns, rows, colorMode);
}

public CStringField( String str, int columns, int rows, int colorMode ){
super( str, columns, rows, colorMode );
}

	public boolean validateText(){

		boolean retVal = false;

		try{
			getText();

			if( super.validateText() == true ){

				retVal = itsValidator.validate( this );
				
				if( retVal ){

					itsPrevValue = getText();
				}
				else{
					//
					// restore the previous value
					//
					setValue( itsPrevValue );

					JOptionPane.showMessageDialog( this, itsErrorMsg, itsErrorMsgTitle, JOptionPane.ERROR_MESSAGE );
					requestFocus();
				}
			}
		}
		catch( Exception excp ){

		}
		// Exceptions above are swallowed, so the result is whatever retVal held when one was
		// thrown, which is false if it came before the validator returned.
		return retVal;
	}

	public void setErrorMsg( String msg ){

		itsErrorMsg = msg;
	}

	public String getErrorMsg(){

		return itsErrorMsg;
	}

	public void setErrorMsgTitle( String msg ){

		itsErrorMsgTitle = msg;
	}

	public String getErrorMsgTitle(){

		return itsErrorMsgTitle;
	}

	public void setValue( String value ){

		super.setValue( value );
		// Keeps the restore point in step with values set from code, so a later failed validation
		// reverts to this value.
		itsPrevValue = value;
	}

	public void setValidator( TextValidator validator ){

		itsValidator = validator;
	}
}
