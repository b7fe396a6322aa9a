package com.talnetix.app.embeddedui.common.dlg;

import com.talnetix.app.common.property.Messages;
import com.talnetix.app.embeddedui.common.SwButton;
import com.talnetix.app.embeddedui.common.SwDlg;
import com.talnetix.app.embeddedui.common.event.TRKeyEvent;
import com.talnetix.app.embeddedui.common.event.TRKeyListener;
import com.talnetix.app.embeddedui.common.util.LabelGenerator;

import java.awt.BorderLayout;
import java.awt.FlowLayout;
import java.awt.Window;

import javax.swing.BorderFactory;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JTextArea;

/**
 * Tells the user something; select or menu closes it.
 */
public class MessageOkDlg extends SwDlg implements TRKeyListener {
	private static final long serialVersionUID = 1287654339837245114L;

	private final JLabel lblHeading;
	private final JTextArea txtMessage;
	private final SwButton btnOk;

	public MessageOkDlg(Window owner) {
		super(owner, "");
		setSize(320, 180);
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
		JPanel buttonPanel = new JPanel(new FlowLayout());
		buttonPanel.add(btnOk);
		getContentPane().add(lblHeading, BorderLayout.NORTH);
		getContentPane().add(txtMessage, BorderLayout.CENTER);
		getContentPane().add(buttonPanel, BorderLayout.SOUTH);
		addNavigateListener(this);
	}

	public void setHeading(String heading) {
		setTitle(heading);
		lblHeading.setText(heading);
	}

	public void setMessage(String message) {
		txtMessage.setText(message);
	}

	protected void setDefaultFocus() {
		btnOk.requestFocusInWindow();
	}

	public void trKeyPressed(TRKeyEvent ne) {
		if (ne.isSelectKey() || ne.isMenuKey()) {
			dispose();
		}
	}
}
