package com.talnetix.app.embeddedui.common.dlg;

import com.talnetix.app.embeddedui.common.SwDlg;

import java.awt.BorderLayout;
import java.awt.Window;

import javax.swing.BorderFactory;
import javax.swing.JLabel;
import javax.swing.SwingConstants;
import javax.swing.SwingUtilities;

/**
 * Shows the user a message while a task runs ("please wait"); the task's end
 * closes it. It takes no keys.
 */
public class InfoDlgUser extends SwDlg {
	private static final long serialVersionUID = -4380541934710325427L;

	private final JLabel lblMessage;

	public InfoDlgUser(Window owner, boolean modal) {
		super(owner, "", modal);
		setUndecorated(true);
		setSize(280, 80);
		lblMessage = new JLabel("", SwingConstants.CENTER);
		lblMessage.setBorder(BorderFactory.createLineBorder(lblMessage.getForeground(), 2));
		getContentPane().add(lblMessage, BorderLayout.CENTER);
	}

	public void guiShowDlg(String message) {
		lblMessage.setText(message);
		setVisible(true);
	}

	public void guiCloseDlg() {
		if (SwingUtilities.isEventDispatchThread()) {
			dispose();
		} else {
			SwingUtilities.invokeLater(new Runnable() {
				public void run() {
					dispose();
				}
			});
		}
	}

	protected void setDefaultFocus() {
	}
}
