package com.talnetix.app.rodclient;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import com.talnetix.app.embeddedui.UiTestSupport;


import javax.swing.JButton;
import javax.swing.JLabel;
import javax.swing.SwingUtilities;

import org.junit.After;
import org.junit.Test;

/**
 * T9: the record-on-demand tray client: its window, tray icon and record item
 * follow the connection and recording state; the record button toggles recording.
 */
public class RODTrayTest {

	@After
	public void tearDown() throws Exception {
		UiTestSupport.disposeAll();
	}

	@Test
	public void followsConnectionAndRecording() throws Exception {
		final RODTray[] rod = new RODTray[1];
		SwingUtilities.invokeAndWait(() -> rod[0] = new RODTray());
		final RODTray tray = rod[0];
		final JLabel state = UiTestSupport.find(tray.frame.getContentPane(), JLabel.class);
		final JButton record = UiTestSupport.find(tray.frame.getContentPane(), JButton.class);
		final TRController controller = TRController.getInstance();

		SwingUtilities.invokeAndWait(() -> {
			assertTrue(tray.frame.isVisible());
			assertSame(tray.noConnectionTrayIcon, tray.currentIcon);
			assertEquals("Total Recall: not connected", state.getText());
			assertFalse(record.isEnabled());

			record.doClick();
			assertFalse(controller.isRecording());

			controller.setConnected(true);
			assertSame(tray.connectedNotRecordingTrayIcon, tray.currentIcon);
			assertTrue(tray.recordMenuItem.isEnabled());

			record.doClick();
			assertTrue(controller.isRecording());
			assertSame(tray.connectedRecordingTrayIcon, tray.currentIcon);
			assertEquals("Stop recording", tray.recordMenuItem.getText());
			assertEquals("Total Recall: recording", state.getText());

			tray.recordMenuItem.doClick();
			assertFalse(controller.isRecording());
			assertSame(tray.connectedNotRecordingTrayIcon, tray.currentIcon);

			record.doClick();
			controller.setConnected(false);
			assertFalse(controller.isRecording());
			assertSame(tray.noConnectionTrayIcon, tray.currentIcon);
			assertFalse(tray.recordMenuItem.isEnabled());

			tray.handleIconClick();
			assertFalse(tray.frame.isVisible());
			tray.handleIconClick();
			assertTrue(tray.frame.isVisible());
		});
	}
}
