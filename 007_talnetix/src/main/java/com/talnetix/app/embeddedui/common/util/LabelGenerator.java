package com.talnetix.app.embeddedui.common.util;

import java.awt.Font;

import javax.swing.JLabel;

/**
 * Makes the labels of the keypad UI.
 */
public class LabelGenerator {

	private LabelGenerator() {
	}

	/**
	 * A heading: the text in bold.
	 */
	public static JLabel createJHeading(String text) {
		JLabel label = new JLabel(text);
		label.setFont(label.getFont().deriveFont(Font.BOLD));
		return label;
	}
}
