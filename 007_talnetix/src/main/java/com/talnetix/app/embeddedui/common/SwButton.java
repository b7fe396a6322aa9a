package com.talnetix.app.embeddedui.common;

import java.awt.Color;
import java.awt.event.FocusAdapter;
import java.awt.event.FocusEvent;

import javax.swing.JButton;

/**
 * A button of the keypad UI: shows the focus by its colour (the keypad's select
 * key presses the focused button) and may be a dialog's OK or Cancel button.
 */
public class SwButton extends JButton {
	private static final long serialVersionUID = -2829047263720145633L;

	private static final Color FOCUS_COLOR = new Color(255, 200, 0);

	private boolean okButton;
	private boolean cancelButton;

	public SwButton(String text) {
		super(text);
		final Color normal = getBackground();
		addFocusListener(new FocusAdapter() {
			public void focusGained(FocusEvent e) {
				setBackground(FOCUS_COLOR);
			}

			public void focusLost(FocusEvent e) {
				setBackground(normal);
			}
		});
	}

	public boolean isOkButton() {
		return okButton;
	}

	public void setOkButton(boolean okButton) {
		this.okButton = okButton;
	}

	public boolean isCancelButton() {
		return cancelButton;
	}

	public void setCancelButton(boolean cancelButton) {
		this.cancelButton = cancelButton;
	}
}
