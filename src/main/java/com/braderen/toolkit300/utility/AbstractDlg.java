package com.braderen.toolkit300.utility;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

import javax.swing.JButton;
import javax.swing.JDialog;
import javax.swing.JFrame;

/**
 * Base of the program's dialogs. A subclass calls initializeComponents() and setLayout() itself
 * after this constructor; the OK button hands its action to actions().
 */
public abstract class AbstractDlg extends JDialog {

	protected JButton itsOkBtn;

	public AbstractDlg(JFrame theParentFrame) {

		super(theParentFrame);
	}

	public void initializeComponents() {

		itsOkBtn = new JButton("OK");
		itsOkBtn.addActionListener(new ActionListener() {
			public void actionPerformed(ActionEvent event) {
				actions(event);
			}
		});
	}

	protected abstract void actions(ActionEvent evtActionEvent);

	protected void setLayout() {
	}
}
