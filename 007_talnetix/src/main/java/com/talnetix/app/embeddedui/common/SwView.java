package com.talnetix.app.embeddedui.common;

import com.talnetix.app.embeddedui.common.util.TabSequence;

import java.awt.Component;
import java.awt.LayoutManager;

import javax.swing.JPanel;

/**
 * A view of the main window: a panel whose components the up and down keys
 * step through. A locked view takes no input.
 */
public class SwView extends JPanel {
	private static final long serialVersionUID = 8546420361830283716L;

	protected final TabSequence tabSequence = new TabSequence();
	private boolean locked;

	public SwView(String name, LayoutManager layout) {
		super(layout);
		setName(name);
	}

	public void setDefaultFocus() {
		tabSequence.focusFirst();
	}

	public boolean isLocked() {
		return locked;
	}

	public void setLock(boolean flag) {
		locked = flag;
		for (Component c : tabSequence.getComponents()) {
			c.setEnabled(!flag);
		}
	}

	public void tabUp() {
		tabSequence.tabUp();
	}

	public void tabDown() {
		tabSequence.tabDown();
	}
}
