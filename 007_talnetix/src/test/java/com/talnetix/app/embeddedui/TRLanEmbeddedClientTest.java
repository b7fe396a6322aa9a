package com.talnetix.app.embeddedui;

import static com.talnetix.app.embeddedui.UiTestSupport.press;
import static com.talnetix.app.embeddedui.UiTestSupport.waitFor;
import static org.junit.Assert.assertTrue;

import com.talnetix.app.common.property.LanguageBundle;
import com.talnetix.app.embeddedui.common.SessionState;
import com.talnetix.app.embeddedui.common.SwButton;
import com.talnetix.dom.status.RecorderStatusMgr;

import java.awt.KeyboardFocusManager;
import java.awt.event.KeyEvent;
import java.util.Locale;

import javax.swing.SwingUtilities;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

/**
 * T6: the embedded keypad UI leaves the system information view once the
 * recorder has started, the menu key steps through the views (the option view
 * for an administrator only), and the language option switches the UI's texts.
 */
public class TRLanEmbeddedClientTest {

	@Rule
	public TemporaryFolder folder = new TemporaryFolder();

	private TRLanEmbeddedClient frame;
	private Locale locale;

	@Before
	public void setUp() throws Exception {
		UiTestSupport.useSettingsIn(folder.getRoot());
		locale = Locale.getDefault();
	}

	@After
	public void tearDown() throws Exception {
		LanguageBundle.getInstance().removeLanguageChangeListener(frame);
		LanguageBundle.getInstance().setLanguage(locale);
		SessionState.getInstance().logout();
		UiTestSupport.disposeAll();
		UiTestSupport.useSettingsIn(null);
	}

	private void menu(String what, java.util.function.BooleanSupplier view) throws Exception {
		press(KeyEvent.VK_ESCAPE);
		waitFor(what, view);
	}

	@Test
	public void navigatesViewsAndChangesLanguage() throws Exception {
		RecorderStatusMgr.setStartupInProgress(true);
		SwingUtilities.invokeAndWait(() -> {
			frame = new TRLanEmbeddedClient();
			frame.setVisible(true);
		});
		Thread.sleep(1500);
		SwingUtilities.invokeAndWait(() -> assertTrue(frame.isSystemInfoView()));
		RecorderStatusMgr.setStartupInProgress(false);
		waitFor("log view after start-up", () -> frame.isLogView());

		menu("search view", () -> frame.isSearchView());
		menu("log view: no option view for a user", () -> frame.isLogView());

		assertTrue(SessionState.getInstance().login(""));
		menu("search view", () -> frame.isSearchView());
		menu("option view for the administrator", () -> frame.isOptionView());
		waitFor("first option focused", () -> KeyboardFocusManager.getCurrentKeyboardFocusManager().getFocusOwner() instanceof SwButton);
		press(KeyEvent.VK_DOWN);
		waitFor("language option focused", () -> "Language: English".equals(focusedText()));
		press(KeyEvent.VK_ENTER);
		waitFor("German option view", () -> frame.isOptionView()
				&& UiTestSupport.find(frame.getContentPane(), SwButton.class).getText().equals("Systeminformation"));
	}

	private static String focusedText() {
		Object c = KeyboardFocusManager.getCurrentKeyboardFocusManager().getFocusOwner();
		return (c instanceof SwButton) ? ((SwButton) c).getText() : null;
	}
}
