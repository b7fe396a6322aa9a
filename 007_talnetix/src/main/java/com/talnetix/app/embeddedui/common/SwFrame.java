package com.talnetix.app.embeddedui.common;

import com.talnetix.app.embeddedui.common.event.TRKeyDispatcher;
import com.talnetix.app.embeddedui.common.event.TRKeyListener;

import javax.swing.JFrame;

/**
 * The embedded UI's main window: takes the keypad keys pressed in it and hands
 * them to its navigate listeners.
 */
public class SwFrame extends JFrame {
	private static final long serialVersionUID = 6187235304558813072L;

	private final TRKeyDispatcher dispatcher;

	public SwFrame(String title) {
		super(title);
		setUndecorated(true);
		dispatcher = new TRKeyDispatcher(this);
	}

	public void addNavigateListener(TRKeyListener listener) {
		dispatcher.addNavigateListener(listener);
	}
}
