package com.talnetix.app.embeddedui.common.dlg;

import static com.talnetix.app.embeddedui.UiTestSupport.press;
import static com.talnetix.app.embeddedui.UiTestSupport.showing;
import static com.talnetix.app.embeddedui.UiTestSupport.type;
import static com.talnetix.app.embeddedui.UiTestSupport.waitFor;
import static org.junit.Assert.assertEquals;

import com.talnetix.app.embeddedui.UiTestSupport;
import com.talnetix.app.embeddedui.common.SwAnyNumberField;
import com.talnetix.base.settings.GeneralSettings;
import com.talnetix.base.settings.db.EmbeddedDB;
import com.talnetix.dom.status.RecorderStatusMgr;

import java.awt.KeyboardFocusManager;
import java.awt.event.KeyEvent;

import javax.swing.SwingUtilities;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

/**
 * T7: the system information dialog changes the recorder ID after the user
 * confirms it, and refuses while the recorder is not recording.
 */
public class SystemInformationDlgTest {

	@Rule
	public TemporaryFolder folder = new TemporaryFolder();

	@Before
	public void setUp() throws Exception {
		UiTestSupport.useSettingsIn(folder.getRoot());
		GeneralSettings settings = EmbeddedDB.getInstance().getGeneralSettings();
		settings.setRecorderID(12);
		EmbeddedDB.getInstance().setGeneralSettings(settings);
	}

	@After
	public void tearDown() throws Exception {
		UiTestSupport.disposeAll();
		RecorderStatusMgr.setRecording(false);
		UiTestSupport.useSettingsIn(null);
	}

	/** Opens the dialog, keys the new ID into its recorder ID field and selects OK. */
	private void keyRecorderId(String id) throws Exception {
		final SystemInformationDlg dlg = new SystemInformationDlg(null, "1.0.0", "4", "12");
		SwingUtilities.invokeLater(() -> dlg.setVisible(true));
		waitFor("OK focused", () -> dlg.isShowing() && KeyboardFocusManager.getCurrentKeyboardFocusManager().getFocusOwner() != null);
		press(KeyEvent.VK_UP);
		waitFor("recorder ID focused", () -> KeyboardFocusManager.getCurrentKeyboardFocusManager().getFocusOwner() instanceof SwAnyNumberField);
		type(id);
		press(KeyEvent.VK_DOWN);
		waitFor("OK focused", () -> !(KeyboardFocusManager.getCurrentKeyboardFocusManager().getFocusOwner() instanceof SwAnyNumberField));
		press(KeyEvent.VK_ENTER);
	}

	@Test
	public void changesRecorderIdOnConfirm() throws Exception {
		RecorderStatusMgr.setRecording(true);
		keyRecorderId("77");
		waitFor("confirmation", () -> showing(LongMessageOKCancelDlg.class) != null
				&& KeyboardFocusManager.getCurrentKeyboardFocusManager().getFocusedWindow() instanceof LongMessageOKCancelDlg);
		press(KeyEvent.VK_ENTER);
		waitFor("recorder restarted with the new ID", () -> EmbeddedDB.getInstance().getGeneralSettings().getRecorderID() == 77
				&& RecorderStatusMgr.isRecording() && showing(SystemInformationDlg.class) == null);
		UiTestSupport.useSettingsIn(folder.getRoot());
		assertEquals(77, EmbeddedDB.getInstance().getGeneralSettings().getRecorderID());
	}

	@Test
	public void refusesWhileNotRecording() throws Exception {
		RecorderStatusMgr.setRecording(false);
		keyRecorderId("55");
		waitFor("refusal", () -> KeyboardFocusManager.getCurrentKeyboardFocusManager().getFocusedWindow() instanceof MessageOkDlg);
		press(KeyEvent.VK_ENTER);
		waitFor("refusal closed", () -> showing(MessageOkDlg.class) == null);
		assertEquals(12, EmbeddedDB.getInstance().getGeneralSettings().getRecorderID());
		SystemInformationDlg dlg = showing(SystemInformationDlg.class);
		assertEquals(12, UiTestSupport.find(dlg.getContentPane(), SwAnyNumberField.class).getNumber());
	}
}
