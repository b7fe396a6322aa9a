package com.talnetix.app.embeddedui.common.event;

import java.awt.Component;
import java.awt.KeyboardFocusManager;
import java.awt.KeyEventDispatcher;
import java.awt.Window;
import java.awt.event.KeyEvent;
import java.awt.event.WindowAdapter;
import java.awt.event.WindowEvent;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import javax.swing.SwingUtilities;

/**
 * Takes the keypad keys pressed in one window before its components see them
 * and hands them to the window's navigate listeners. Other keys (digits) go on
 * to the focused component. It stops when the window is disposed.
 */
public class TRKeyDispatcher implements KeyEventDispatcher {

	private final Window window;
	private final List<TRKeyListener> listeners = new CopyOnWriteArrayList<TRKeyListener>();

	public TRKeyDispatcher(Window window) {
		this.window = window;
		KeyboardFocusManager.getCurrentKeyboardFocusManager().addKeyEventDispatcher(this);
		window.addWindowListener(new WindowAdapter() {
			public void windowClosed(WindowEvent e) {
				KeyboardFocusManager.getCurrentKeyboardFocusManager().removeKeyEventDispatcher(TRKeyDispatcher.this);
			}
		});
	}

	public void addNavigateListener(TRKeyListener listener) {
		listeners.add(listener);
	}

	public boolean dispatchKeyEvent(KeyEvent e) {
		Component c = e.getComponent();
		Window w = (c instanceof Window) ? (Window) c : SwingUtilities.getWindowAncestor(c);
		if (w != window) {
			return false;
		}
		TRKeyEvent ne = TRKeyEvent.fromKeyEvent(e);
		if (ne == null) {
			return false;
		}
		if (e.getID() == KeyEvent.KEY_PRESSED) {
			for (TRKeyListener l : listeners) {
				l.trKeyPressed(ne);
			}
		}
		return true;
	}
}
