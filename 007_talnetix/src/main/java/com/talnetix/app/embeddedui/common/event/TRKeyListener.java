package com.talnetix.app.embeddedui.common.event;

/**
 * Receives the keypad's key presses of a window.
 */
public interface TRKeyListener {

	void trKeyPressed(TRKeyEvent ne);
}
