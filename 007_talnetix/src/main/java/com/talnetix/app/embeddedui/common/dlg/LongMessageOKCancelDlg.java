package com.talnetix.app.embeddedui.common.dlg;

import com.talnetix.app.common.property.Messages;
import com.talnetix.app.embeddedui.common.SwButton;
import com.talnetix.app.embeddedui.common.SwDlg;
import com.talnetix.app.embeddedui.common.event.TRKeyEvent;
import com.talnetix.app.embeddedui.common.event.TRKeyListener;
import com.talnetix.app.embeddedui.common.util.LabelGenerator;
import com.talnetix.app.embeddedui.common.util.TabSequence;

import java.awt.BorderLayout;
import java.awt.FlowLayout;
import java.awt.Window;

import javax.swing.BorderFactory;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JTextArea;

/**
 * Asks the user to confirm a message of several lines with OK or Cancel.
 */
public class LongMessageOKCancelDlg extends SwDlg implements TRKeyListener {
	private static final long serialVersionUID = -6934116806233436171L;

	private final JLabel lblHeading;
	private final JTextArea txtMessage;
	private final SwButton btnOk;
	private final SwButton btnCancel;
	private final TabSequence tabSequence;
	private boolean focusOnCancel;
	private boolean ok;

	public LongMessageOKCancelDlg(Window owner, boolean modal) {
		super(owner, "", modal);
		setSize(340, 200);
		getContentPane().setLayout(new BorderLayout(5, 5));
		lblHeading = LabelGenerator.createJHeading("");
		lblHeading.setBorder(BorderFactory.createEmptyBorder(5, 10, 0, 10));
		txtMessage = new JTextArea();
		txtMessage.setEditable(false);
		txtMessage.setFocusable(false);
		txtMessage.setLineWrap(true);
		txtMessage.setWrapStyleWord(true);
		txtMessage.setOpaque(false);
		txtMessage.setBorder(BorderFactory.createEmptyBorder(5, 10, 5, 10));
		btnOk = new SwButton(Messages.getString("LongMessageOKCancelDlg.OK"));
		btnOk.setOkButton(true);
		btnCancel = new SwButton(Messages.getString("LongMessageOKCancelDlg.Cancel"));
		btnCancel.setCancelButton(true);
		JPanel buttonPanel = new JPanel(new FlowLayout());
		buttonPanel.add(btnOk);
		buttonPanel.add(btnCancel);
		getContentPane().add(lblHeading, BorderLayout.NORTH);
		getContentPane().add(txtMessage, BorderLayout.CENTER);
		getContentPane().add(buttonPanel, BorderLayout.SOUTH);

		addNavigateListener(this);
		tabSequence = new TabSequence();
		tabSequence.add(btnOk);
		tabSequence.add(btnCancel);
	}

	public void setHeading(String heading) {
		setTitle(heading);
		lblHeading.setText(heading);
	}

	public void setMessage(String message) {
		txtMessage.setText(message);
	}

	/**
	 * Starts with the focus on Cancel, for questions whose OK cannot be undone.
	 */
	public void setFocusOnCancel() {
		focusOnCancel = true;
	}

	/**
	 * Whether the user chose OK.
	 */
	public boolean isOK() {
		return ok;
	}

	protected void setDefaultFocus() {
		(focusOnCancel ? btnCancel : btnOk).requestFocusInWindow();
	}

	public void trKeyPressed(TRKeyEvent ne) {
		if (ne.isSelectKey()) {
			if (btnOk.hasFocus()) {
				ok = true;
				dispose();
			} else if (btnCancel.hasFocus()) {
				dispose();
			}
		} else if (ne.isUpKey()) {
			tabSequence.tabUp();
		} else if (ne.isDownKey()) {
			tabSequence.tabDown();
		} else if (ne.isMenuKey()) {
			dispose();
		}
	}
}
