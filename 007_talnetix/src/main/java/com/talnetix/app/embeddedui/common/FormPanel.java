package com.talnetix.app.embeddedui.common;

import java.awt.Component;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;

import javax.swing.BorderFactory;
import javax.swing.Box;
import javax.swing.JPanel;

/**
 * A panel laying out components in lines of a fixed count of columns (a label
 * and its field, say) inside a margin.
 */
public class FormPanel extends JPanel {
	private static final long serialVersionUID = -743316839261552860L;

	private int columns = 2;
	private int row;

	public FormPanel(int top, int left, int bottom, int right) {
		super(new GridBagLayout());
		setBorder(BorderFactory.createEmptyBorder(top, left, bottom, right));
	}

	public void setColumns(int columns) {
		this.columns = columns;
	}

	/**
	 * Adds one line; a line with fewer components than columns lets its last
	 * component take the rest of the line.
	 */
	public void addComponentLine(Component... components) {
		GridBagConstraints c = new GridBagConstraints();
		c.gridy = row++;
		c.insets = new Insets(2, 2, 2, 2);
		c.anchor = GridBagConstraints.WEST;
		for (int i = 0; i < components.length; i++) {
			c.gridx = i;
			c.gridwidth = (i == components.length - 1) ? columns - i : 1;
			c.fill = (i == 0) ? GridBagConstraints.NONE : GridBagConstraints.HORIZONTAL;
			c.weightx = (i == 0) ? 0 : 1;
			add(components[i], c);
		}
	}

	/**
	 * Ends the form; with fillBottom the lines keep to the top of the panel.
	 */
	public void finishedAddingComponents(boolean fillBottom) {
		if (fillBottom) {
			GridBagConstraints c = new GridBagConstraints();
			c.gridy = row++;
			c.gridwidth = columns;
			c.weighty = 1;
			c.fill = GridBagConstraints.VERTICAL;
			add(Box.createVerticalGlue(), c);
		}
	}
}
