package com.talnetix.app.embeddedui.common;

import java.awt.Component;
import java.awt.Cursor;
import java.awt.Point;
import java.awt.Toolkit;
import java.awt.image.BufferedImage;

/**
 * Hides the mouse pointer over the embedded UI's windows: the recorder's front
 * panel has a keypad and no mouse.
 */
public class CursorHandler {

	private static CursorHandler instance;

	private Cursor hiddenCursor;

	private CursorHandler() {
	}

	public static synchronized CursorHandler getInstance() {
		if (instance == null) {
			instance = new CursorHandler();
		}
		return instance;
	}

	public void hideCursor(Component c) {
		if (hiddenCursor == null) {
			BufferedImage blank = new BufferedImage(16, 16, BufferedImage.TYPE_INT_ARGB);
			hiddenCursor = Toolkit.getDefaultToolkit().createCustomCursor(blank, new Point(0, 0), "hidden");
		}
		c.setCursor(hiddenCursor);
	}
}
