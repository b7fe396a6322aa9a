package com.talnetix.app.embeddedui.common.event;

import java.awt.event.KeyEvent;

/**
 * A press of one of the keypad's keys: select, up, down or menu. The keypad
 * sends them as Enter, cursor up, cursor down and Escape.
 */
public class TRKeyEvent {

	public static final int SELECT = 1;
	public static final int UP = 2;
	public static final int DOWN = 3;
	public static final int MENU = 4;

	private final int key;

	public TRKeyEvent(int key) {
		this.key = key;
	}

	/**
	 * Returns the keypad key a key event stands for, or null when it is no keypad key.
	 */
	public static TRKeyEvent fromKeyEvent(KeyEvent e) {
		switch (e.getKeyCode()) {
		case KeyEvent.VK_ENTER:
			return new TRKeyEvent(SELECT);
		case KeyEvent.VK_UP:
			return new TRKeyEvent(UP);
		case KeyEvent.VK_DOWN:
			return new TRKeyEvent(DOWN);
		case KeyEvent.VK_ESCAPE:
			return new TRKeyEvent(MENU);
		default:
			return null;
		}
	}

	public boolean isSelectKey() {
		return key == SELECT;
	}

	public boolean isUpKey() {
		return key == UP;
	}

	public boolean isDownKey() {
		return key == DOWN;
	}

	public boolean isMenuKey() {
		return key == MENU;
	}
}
