/*
 * Shared modal message box. createMsgDlg must run first to build the single instance for a parent
 * frame and title. showDlg then puts the text in a label, rebuilds the layout, centres the dialog
 * over its parent and blocks until OK is pressed. The layout is a column with 20-pixel gaps around
 * a message row, which pads the label with 30-pixel struts, and a button row holding the inherited
 * OK button.
 */
package com.braderen.common.general.utility;

import com.braderen.toolkit300.utility.AbstractDlg;

import java.awt.Container;
import java.awt.Dimension;
import java.awt.event.ActionEvent;

import javax.swing.Box;
import javax.swing.BoxLayout;
import javax.swing.JFrame;
import javax.swing.JLabel;
import javax.swing.JPanel;

public class MessageDialog extends AbstractDlg {

	/**
	 * The single instance; each createMsgDlg call replaces it, and showDlg uses whichever was made
	 * last.
	 */
	private static MessageDialog itsMessageDialog;

	private JPanel itsMessagePanel;
	private JPanel itsButtonPanel;
	
	private JLabel itsLabel;



	private MessageDialog(JFrame theParentFrame, String theDlgTitle){

		//
		// call the parents constructor
		//
		super( theParentFrame );

		//
		// build the components
		//
		initializeComponents();

		//
		// set the layot
		//
		setLayout();

		//
		// set default attributes
		//
		setModal(true);
		setTitle( theDlgTitle );
		setResizable( true );
		pack();
	}


	public static void createMsgDlg(JFrame theParentFrame, String theDlgTitle) {

		itsMessageDialog = new MessageDialog(theParentFrame, theDlgTitle);
	}

	/**
	 * createMsgDlg must have run first. Because the dialog is modal, the showMessageDialog call
	 * blocks until it is closed, and only then is it repacked and locked against resizing.
	 */
	public static void showDlg(String theMessage) {

		itsMessageDialog.setResizable(true);
		itsMessageDialog.showMessageDialog(theMessage);
		itsMessageDialog.pack();
		itsMessageDialog.setResizable(false);
	}


	public void initializeComponents() {

		//
		// call the parents initialize
		//
		super.initializeComponents();

		//
		// initialize the dlg specific components
		//
		itsMessagePanel = new JPanel();
		itsButtonPanel = new JPanel();

		itsLabel = new JLabel( " " );
	}

	private void showMessageDialog(String theMessage) {

		// The text is set before the layout is rebuilt and packed, so the dialog is sized to fit
		// the new message.
		itsLabel.setText( theMessage );

		setLayout();
		pack();


		//
		// center the dialog in the parent frame
		//
		Dimension size = this.getParent().getSize();
		Dimension dlgSize = this.getSize();
		// Offsets by half the size difference; for example, an 800x600 parent and a 200x100 dialog
		// give the location (300, 250).
		this.setLocation(size.width / 2 - dlgSize.width / 2, size.height / 2 - dlgSize.height / 2);


		//
		// set navigation focus
		//
		itsOkBtn.grabFocus();

		setVisible(true);
	}

	protected void actions(ActionEvent evtActionEvent) {

		dispose();
	}

	protected void setLayout() {


		itsMessagePanel.setLayout( new BoxLayout( itsMessagePanel, BoxLayout.X_AXIS ) );

		itsButtonPanel.setLayout(new BoxLayout( itsButtonPanel, BoxLayout.X_AXIS ));

		//
		// set up the message panel
		//
		itsMessagePanel.removeAll();

		itsMessagePanel.add( Box.createHorizontalStrut( 30 ) );
		itsMessagePanel.add( itsLabel );
		itsMessagePanel.add( Box.createHorizontalStrut( 30 ) );


		//
		// set up the button panel
		//
		itsButtonPanel.add( itsOkBtn );

		// Clicking OK hides the dialog through CloseDialogListener, which lets the blocking modal
		// setVisible call return.
		itsOkBtn.addActionListener( new CloseDialogListener( this ) );


		//
		// set up the display
		//
		Container contentPane = this.getContentPane();
		// The content is cleared before it is rebuilt because this layout runs once in the
		// constructor and again on every show.
		contentPane.removeAll();
		contentPane.setLayout( new BoxLayout( contentPane, BoxLayout.Y_AXIS ) );

		contentPane.add( Box.createVerticalStrut( 20 ) );
		contentPane.add( itsMessagePanel );

		contentPane.add( Box.createVerticalStrut( 20 ) );
		contentPane.add( itsButtonPanel );
		contentPane.add( Box.createVerticalStrut( 20 ) );
	}
}
