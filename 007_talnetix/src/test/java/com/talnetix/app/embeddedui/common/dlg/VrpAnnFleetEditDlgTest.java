package com.talnetix.app.embeddedui.common.dlg;

import static com.talnetix.app.embeddedui.UiTestSupport.press;
import static com.talnetix.app.embeddedui.UiTestSupport.type;
import static com.talnetix.app.embeddedui.UiTestSupport.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.talnetix.app.embeddedui.UiTestSupport;
import com.talnetix.app.embeddedui.common.SwAnyNumberField;
import com.talnetix.app.embeddedui.common.SwButton;

import java.awt.Component;
import java.awt.KeyboardFocusManager;
import java.awt.event.KeyEvent;

import javax.swing.SwingUtilities;

import org.junit.After;
import org.junit.Test;

/**
 * T8: the VRP ANN fleet edit dialog, keyed on the keypad: OK returns the FPP and
 * MEP typed; a sum over 10 resets both to 0.
 */
public class VrpAnnFleetEditDlgTest {

	private VrpAnnFleetEditDlg dlg;

	@After
	public void tearDown() throws Exception {
		UiTestSupport.disposeAll();
	}

	private static Component focusOwner() {
		return KeyboardFocusManager.getCurrentKeyboardFocusManager().getFocusOwner();
	}

	private void show(int fpp, int mep) throws Exception {
		dlg = new VrpAnnFleetEditDlg(null, fpp, mep);
		SwingUtilities.invokeLater(() -> dlg.setVisible(true));
		waitFor("FPP field focused", () -> dlg.isShowing() && focusOwner() instanceof SwAnyNumberField);
	}

	private void downTo(final Class<?> c, final String text) throws Exception {
		press(KeyEvent.VK_DOWN);
		waitFor(text, () -> c.isInstance(focusOwner()) && text.equals(((javax.swing.AbstractButton) focusOwner()).getText()));
	}

	@Test
	public void okReturnsTheKeyedValues() throws Exception {
		show(3, 4);
		type("6");
		press(KeyEvent.VK_DOWN);
		waitFor("MEP field focused", () -> focusOwner() instanceof SwAnyNumberField && "4".equals(((SwAnyNumberField) focusOwner()).getText()));
		type("2");
		downTo(SwButton.class, "OK");
		press(KeyEvent.VK_ENTER);
		waitFor("dialog closed", () -> !dlg.isShowing());
		assertTrue(dlg.isOk());
		assertEquals(6, dlg.getFpp());
		assertEquals(2, dlg.getMep());
	}

	@Test
	public void sumOverTenResetsBoth() throws Exception {
		show(3, 4);
		type("9");
		press(KeyEvent.VK_DOWN);
		waitFor("both reset", () -> focusOwner() instanceof SwAnyNumberField && "0".equals(((SwAnyNumberField) focusOwner()).getText()));
		downTo(SwButton.class, "OK");
		press(KeyEvent.VK_ENTER);
		waitFor("dialog closed", () -> !dlg.isShowing());
		assertTrue(dlg.isOk());
		assertEquals(0, dlg.getFpp());
		assertEquals(0, dlg.getMep());
	}
}
