package com.talnetix.app.embeddedui.common;

import com.talnetix.app.embeddedui.common.event.TRKeyDispatcher;
import com.talnetix.app.embeddedui.common.event.TRKeyListener;

import java.awt.Dimension;
import java.awt.Window;
import java.awt.event.WindowAdapter;
import java.awt.event.WindowEvent;

import javax.swing.JDialog;

/**
 * A dialog of the embedded UI, driven by the keypad: it takes the keypad keys
 * pressed in it, hands them to its navigate listeners and puts the focus on its
 * default component when it opens. Modal unless told otherwise.
 */
public abstract class SwDlg extends JDialog {
	private static final long serialVersionUID = -5235036417012294867L;

	private final TRKeyDispatcher dispatcher;

	public SwDlg(Window owner, String title) {
		this(owner, title, true);
	}

	public SwDlg(Window owner, String title, boolean modal) {
		super(owner, title, modal ? ModalityType.APPLICATION_MODAL : ModalityType.MODELESS);
		setDefaultCloseOperation(DISPOSE_ON_CLOSE);
		dispatcher = new TRKeyDispatcher(this);
		addWindowListener(new WindowAdapter() {
			public void windowOpened(WindowEvent e) {
				setDefaultFocus();
			}
		});
	}

	public void setVisible(boolean b) {
		if (b) {
			setLocationRelativeTo(getOwner());
		}
		super.setVisible(b);
	}

	public void addNavigateListener(TRKeyListener listener) {
		dispatcher.addNavigateListener(listener);
	}

	/**
	 * Makes a button of the dialogs' standard size.
	 */
	protected SwButton makeButton(String text) {
		SwButton button = new SwButton(text);
		button.setPreferredSize(new Dimension(90, 25));
		return button;
	}

	/**
	 * Puts the focus on the component the user starts with.
	 */
	protected abstract void setDefaultFocus();
}
