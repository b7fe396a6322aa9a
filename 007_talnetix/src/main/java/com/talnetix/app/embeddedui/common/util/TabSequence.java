package com.talnetix.app.embeddedui.common.util;

import com.talnetix.app.embeddedui.common.SwButton;

import java.awt.Component;
import java.util.ArrayList;
import java.util.List;

/**
 * The order in which the keypad's up and down keys move the focus through a
 * window's components. Disabled and hidden components are skipped; the ends
 * wrap round.
 */
public class TabSequence {

	private final List<Component> components = new ArrayList<Component>();

	public void add(Component c) {
		components.add(c);
	}

	public List<Component> getComponents() {
		return components;
	}

	public void tabUp() {
		move(-1);
	}

	public void tabDown() {
		move(1);
	}

	public void focusFirst() {
		int i = current();
		focus(i >= 0 ? i : next(-1, 1));
	}

	/**
	 * Moves the focus to the OK button, or from the OK button to the Cancel button.
	 */
	public void tabToOkCancel() {
		Component focused = (current() >= 0) ? components.get(current()) : null;
		boolean onOk = (focused instanceof SwButton) && ((SwButton) focused).isOkButton();
		for (Component c : components) {
			if (c instanceof SwButton && (onOk ? ((SwButton) c).isCancelButton() : ((SwButton) c).isOkButton())) {
				c.requestFocusInWindow();
				return;
			}
		}
	}

	private void move(int step) {
		focus(next(current(), step));
	}

	private void focus(int i) {
		if (i >= 0) {
			components.get(i).requestFocusInWindow();
		}
	}

	private int current() {
		for (int i = 0; i < components.size(); i++) {
			if (components.get(i).isFocusOwner()) {
				return i;
			}
		}
		return -1;
	}

	private int next(int from, int step) {
		int n = components.size();
		int i = (from < 0 && step < 0) ? n : from;
		for (int k = 0; k < n; k++) {
			i = ((i + step) % n + n) % n;
			Component c = components.get(i);
			if (c.isEnabled() && c.isShowing() && c.isFocusable()) {
				return i;
			}
		}
		return -1;
	}
}
