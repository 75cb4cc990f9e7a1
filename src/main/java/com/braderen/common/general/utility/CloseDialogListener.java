/*
 * Hides, without disposing, the MessageDialog it was built with whenever its action fires, such as
 * the OK click wired up in MessageDialog.
 */
package com.braderen.common.general.utility;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

class 

	CloseDialogListener implements ActionListener {

		final MessageDialog itsDialog;

		CloseDialogListener( MessageDialog theDialog ) {

			itsDialog = theDialog;
		}

		public void actionPerformed( ActionEvent event ) {

			itsDialog.setVisible(false);
		}
}
