package com.talnetix.app.embeddedui;

import static org.junit.Assert.assertTrue;

import com.talnetix.app.remoteui.settings.RemoteUIDB;
import com.talnetix.base.settings.db.EmbeddedDB;
import com.talnetix.tech.util.FileMgr;

import java.awt.Component;
import java.awt.Container;
import java.awt.KeyboardFocusManager;
import java.awt.Window;
import java.awt.event.KeyEvent;
import java.io.File;
import java.lang.reflect.Method;
import java.lang.reflect.Modifier;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.function.BooleanSupplier;

import javax.swing.SwingUtilities;

/**
 * Keypad presses and waits for the embedded UI's tests, and settings stores in a
 * test's folder.
 */
public final class UiTestSupport {

	private UiTestSupport() {
	}

	/**
	 * Has the settings stores (re)load from the folder; null to clear the setting
	 * (the stores load again in the next test that sets one).
	 */
	public static void useSettingsIn(File dir) throws Exception {
		if (dir == null) {
			System.clearProperty(FileMgr.TEMPORARY_PATH_PROPERTY);
			return;
		}
		System.setProperty(FileMgr.TEMPORARY_PATH_PROPERTY, dir.getPath());
		for (Class<?> c : new Class<?>[] { EmbeddedDB.class, RemoteUIDB.class }) {
			Method m = c.getDeclaredMethod("restartSingleton");
			m.setAccessible(true);
			m.invoke(Modifier.isStatic(m.getModifiers()) ? null : c.getMethod("getInstance").invoke(null));
		}
	}

	/**
	 * Presses a key in the focused component (or the active window), as the keypad does.
	 */
	public static void press(final int keyCode) {
		send(KeyEvent.KEY_PRESSED, keyCode, KeyEvent.CHAR_UNDEFINED);
		send(KeyEvent.KEY_RELEASED, keyCode, KeyEvent.CHAR_UNDEFINED);
	}

	/**
	 * Types digits into the focused component.
	 */
	public static void type(String digits) {
		for (char c : digits.toCharArray()) {
			send(KeyEvent.KEY_TYPED, KeyEvent.VK_UNDEFINED, c);
		}
	}

	private static void send(final int id, final int keyCode, final char keyChar) {
		SwingUtilities.invokeLater(new Runnable() {
			public void run() {
				KeyboardFocusManager kfm = KeyboardFocusManager.getCurrentKeyboardFocusManager();
				Component c = kfm.getFocusOwner() != null ? kfm.getFocusOwner() : kfm.getActiveWindow();
				c.dispatchEvent(new KeyEvent(c, id, System.currentTimeMillis(), 0, keyCode, keyChar));
			}
		});
	}

	/**
	 * Waits up to 10 s for the condition, checked on the event dispatch thread.
	 */
	public static void waitFor(String what, final BooleanSupplier condition) throws Exception {
		long end = System.currentTimeMillis() + 10000;
		final AtomicBoolean met = new AtomicBoolean();
		while (System.currentTimeMillis() < end) {
			SwingUtilities.invokeAndWait(new Runnable() {
				public void run() {
					met.set(condition.getAsBoolean());
				}
			});
			if (met.get()) {
				return;
			}
			Thread.sleep(50);
		}
		assertTrue("timed out waiting for " + what, false);
	}

	/**
	 * Waits for the focus to be on the component.
	 */
	public static void waitForFocus(final Component c) throws Exception {
		waitFor("focus on " + c.getClass().getSimpleName(), () -> c.isFocusOwner());
	}

	/**
	 * Returns the showing window of the class, or null.
	 */
	public static <T extends Window> T showing(Class<T> windowClass) {
		for (Window w : Window.getWindows()) {
			if (windowClass.isInstance(w) && w.isShowing()) {
				return windowClass.cast(w);
			}
		}
		return null;
	}

	/**
	 * Returns the first component of the class in the container's tree, or null.
	 */
	public static <T extends Component> T find(Container c, Class<T> type) {
		for (Component child : c.getComponents()) {
			if (type.isInstance(child)) {
				return type.cast(child);
			}
			if (child instanceof Container) {
				T found = find((Container) child, type);
				if (found != null) {
					return found;
				}
			}
		}
		return null;
	}

	/**
	 * Disposes every window.
	 */
	public static void disposeAll() throws Exception {
		SwingUtilities.invokeAndWait(new Runnable() {
			public void run() {
				for (Window w : Window.getWindows()) {
					w.dispose();
				}
			}
		});
	}
}
