/*
 * Stand-in for org.jdesktop.jdic.tray.TrayIcon (JDIC is not served by any registry).
 * Only the members RODTray calls, done on java.awt.TrayIcon; the Swing popup menu is shown
 * on a right click.
 */
package org.jdesktop.jdic.tray;

import java.awt.event.ActionListener;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;

import javax.swing.Icon;
import javax.swing.ImageIcon;
import javax.swing.JPopupMenu;

public class TrayIcon {

	private final java.awt.TrayIcon awtTrayIcon;

	public TrayIcon(final Icon icon, final String caption, final JPopupMenu popup) {
		if (!java.awt.SystemTray.isSupported()) {
			awtTrayIcon = null;
			return;
		}
		awtTrayIcon = new java.awt.TrayIcon(((ImageIcon) icon).getImage(), caption);
		if (popup != null) {
			awtTrayIcon.addMouseListener(new MouseAdapter() {
				@Override
				public void mouseReleased(final MouseEvent e) {
					if (e.isPopupTrigger()) {
						popup.setLocation(e.getX(), e.getY());
						popup.setInvoker(popup);
						popup.setVisible(true);
					}
				}
			});
		}
	}

	public void setIconAutoSize(final boolean autoSize) {
		if (awtTrayIcon != null) {
			awtTrayIcon.setImageAutoSize(autoSize);
		}
	}

	public void addActionListener(final ActionListener listener) {
		if (awtTrayIcon != null) {
			awtTrayIcon.addActionListener(listener);
		}
	}

	java.awt.TrayIcon getAwtTrayIcon() {
		return awtTrayIcon;
	}
}
