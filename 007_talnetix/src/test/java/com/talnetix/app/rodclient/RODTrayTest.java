package com.talnetix.app.rodclient;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import com.talnetix.app.embeddedui.UiTestSupport;


import javax.swing.SwingUtilities;

import org.junit.After;
import org.junit.Test;

/**
 * T9: the record-on-demand tray client: its window opens holding the record item,
 * the tray icon shows no connection, and a click on the icon hides and shows the window.
 */
public class RODTrayTest {

	@After
	public void tearDown() throws Exception {
		UiTestSupport.disposeAll();
	}

	@Test
	public void windowAndTrayIcon() throws Exception {
		final RODTray[] rod = new RODTray[1];
		SwingUtilities.invokeAndWait(() -> rod[0] = new RODTray());
		final RODTray tray = rod[0];

		SwingUtilities.invokeAndWait(() -> {
			assertTrue(tray.frame.isVisible());
			assertSame(tray.recordMenuItem, tray.frame.getJMenuBar().getMenu(0).getItem(0));
			assertSame(tray.noConnectionTrayIcon, tray.currentIcon);

			tray.handleIconClick();
			assertFalse(tray.frame.isVisible());
			tray.handleIconClick();
			assertTrue(tray.frame.isVisible());
		});
	}
}
