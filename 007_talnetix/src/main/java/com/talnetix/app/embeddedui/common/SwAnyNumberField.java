package com.talnetix.app.embeddedui.common;

import java.awt.Color;
import java.awt.event.FocusAdapter;
import java.awt.event.FocusEvent;
import java.awt.event.KeyAdapter;
import java.awt.event.KeyEvent;

import javax.swing.JTextField;
import javax.swing.text.AttributeSet;
import javax.swing.text.AbstractDocument;
import javax.swing.text.BadLocationException;
import javax.swing.text.DocumentFilter;

/**
 * A field for a whole number of up to a given count of digits, typed on the
 * keypad. Other characters are refused. With clear-on-first-keystroke the first
 * digit typed after the field gets the focus replaces its value.
 */
public class SwAnyNumberField extends JTextField {
	private static final long serialVersionUID = 3404385011530826467L;

	private static final Color FOCUS_COLOR = new Color(255, 240, 160);

	private final int maxDigits;
	private boolean clearOnFirstKeystroke;
	private boolean clearPending;

	public SwAnyNumberField(int maxDigits) {
		super(maxDigits);
		this.maxDigits = maxDigits;
		((AbstractDocument) getDocument()).setDocumentFilter(new DigitFilter());
		final Color normal = getBackground();
		addFocusListener(new FocusAdapter() {
			public void focusGained(FocusEvent e) {
				clearPending = clearOnFirstKeystroke;
				setBackground(FOCUS_COLOR);
			}

			public void focusLost(FocusEvent e) {
				clearPending = false;
				setBackground(normal);
			}
		});
		addKeyListener(new KeyAdapter() {
			public void keyTyped(KeyEvent e) {
				if (clearPending && Character.isDigit(e.getKeyChar())) {
					clearPending = false;
					setText("");
				}
			}
		});
	}

	public void setClearOnFirstkeyStroke(boolean clear) {
		clearOnFirstKeystroke = clear;
	}

	/**
	 * Returns the number in the field, 0 when it is empty.
	 */
	public int getNumber() {
		String text = getText();
		return (text == null || text.length() == 0) ? 0 : Integer.parseInt(text);
	}

	private class DigitFilter extends DocumentFilter {
		public void insertString(FilterBypass fb, int offset, String string, AttributeSet attr) throws BadLocationException {
			replace(fb, offset, 0, string, attr);
		}

		public void replace(FilterBypass fb, int offset, int length, String text, AttributeSet attrs) throws BadLocationException {
			String s = (text == null) ? "" : text;
			if (s.matches("[0-9]*") && fb.getDocument().getLength() - length + s.length() <= maxDigits) {
				fb.replace(offset, length, s, attrs);
			}
		}
	}
}
