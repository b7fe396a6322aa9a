/*
 * Stand-in for org.jdesktop.jdic.tray.SystemTray (JDIC is not served by any registry).
 * Only the members RODTray calls, done on java.awt.SystemTray.
 */
package org.jdesktop.jdic.tray;

import java.awt.AWTException;

public class SystemTray {

	private static final SystemTray defaultSystemTray = new SystemTray();

	public static SystemTray getDefaultSystemTray() {
		return defaultSystemTray;
	}

	public void addTrayIcon(final TrayIcon icon) {
		if (icon == null || !java.awt.SystemTray.isSupported()) {
			return;
		}
		try {
			java.awt.SystemTray.getSystemTray().add(icon.getAwtTrayIcon());
		} catch (final AWTException e) {
			throw new IllegalStateException(e);
		}
	}

	public void removeTrayIcon(final TrayIcon icon) {
		if (icon != null && java.awt.SystemTray.isSupported()) {
			java.awt.SystemTray.getSystemTray().remove(icon.getAwtTrayIcon());
		}
	}
}
