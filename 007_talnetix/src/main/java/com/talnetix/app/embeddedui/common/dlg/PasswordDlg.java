package com.talnetix.app.embeddedui.common.dlg;

import com.talnetix.app.common.property.Messages;
import com.talnetix.app.embeddedui.common.FormPanel;
import com.talnetix.app.embeddedui.common.SwAnyNumberField;
import com.talnetix.app.embeddedui.common.SwButton;
import com.talnetix.app.embeddedui.common.SwDlg;
import com.talnetix.app.embeddedui.common.event.TRKeyEvent;
import com.talnetix.app.embeddedui.common.event.TRKeyListener;
import com.talnetix.app.embeddedui.common.util.LabelGenerator;
import com.talnetix.app.embeddedui.common.util.TabSequence;

import java.awt.BorderLayout;
import java.awt.FlowLayout;
import java.awt.Window;

import javax.swing.JPanel;

/**
 * Asks for the administrator's password (digits, typed on the keypad).
 */
public class PasswordDlg extends SwDlg implements TRKeyListener {
	private static final long serialVersionUID = 7061328590245168329L;

	private final SwAnyNumberField txtPassword = new SwAnyNumberField(8);
	private final SwButton btnOk;
	private final SwButton btnCancel;
	private final TabSequence tabSequence = new TabSequence();
	private String password;

	public PasswordDlg(Window owner) {
		super(owner, Messages.getTitleString("PasswordDlg.Log_in"));
		setSize(300, 140);
		getContentPane().setLayout(new BorderLayout(5, 5));
		FormPanel form = new FormPanel(10, 10, 10, 10);
		form.addComponentLine(LabelGenerator.createJHeading(Messages.getString("PasswordDlg.Password")), txtPassword);
		form.finishedAddingComponents(true);
		getContentPane().add(form, BorderLayout.CENTER);
		btnOk = new SwButton(Messages.getString("LongMessageOKCancelDlg.OK"));
		btnOk.setOkButton(true);
		btnCancel = new SwButton(Messages.getString("LongMessageOKCancelDlg.Cancel"));
		btnCancel.setCancelButton(true);
		JPanel buttonPanel = new JPanel(new FlowLayout());
		buttonPanel.add(btnOk);
		buttonPanel.add(btnCancel);
		getContentPane().add(buttonPanel, BorderLayout.SOUTH);
		addNavigateListener(this);
		tabSequence.add(txtPassword);
		tabSequence.add(btnOk);
		tabSequence.add(btnCancel);
	}

	/**
	 * The password entered, or null when the user cancelled.
	 */
	public String getPassword() {
		return password;
	}

	protected void setDefaultFocus() {
		txtPassword.requestFocusInWindow();
	}

	public void trKeyPressed(TRKeyEvent ne) {
		if (ne.isSelectKey()) {
			if (btnCancel.hasFocus()) {
				dispose();
			} else if (btnOk.hasFocus() || txtPassword.hasFocus()) {
				password = txtPassword.getText();
				dispose();
			}
		} else if (ne.isUpKey()) {
			tabSequence.tabUp();
		} else if (ne.isDownKey()) {
			tabSequence.tabDown();
		} else if (ne.isMenuKey()) {
			tabSequence.tabToOkCancel();
		}
	}
}
