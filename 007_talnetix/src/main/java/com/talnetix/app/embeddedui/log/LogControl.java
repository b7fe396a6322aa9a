package com.talnetix.app.embeddedui.log;

import com.talnetix.app.embeddedui.common.SessionState;
import com.talnetix.app.embeddedui.common.dlg.PasswordDlg;
import com.talnetix.app.embeddedui.common.event.TRKeyEvent;

import java.awt.Window;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Drives the log view: shows the recorder's latest messages, scrolls them with
 * up and down, and logs the administrator in or out with select.
 */
public class LogControl {

	private static Logger logger = LoggerFactory.getLogger("com.talnetix.app.embeddedui.log");

	private final Window owner;
	private final LogEntryAppender log;
	private LogView view;

	public LogControl(Window owner) {
		this.owner = owner;
		log = LogEntryAppender.getInstance();
		languageChanged();
	}

	public LogView getView() {
		return view;
	}

	/**
	 * Makes a new view in the current language.
	 */
	public void languageChanged() {
		view = new LogView();
		refresh();
	}

	/**
	 * Shows the latest messages.
	 */
	public void refresh() {
		view.showEntries(log.getEntries(), SessionState.getInstance().isAdminUser());
	}

	public void trKeyPressed(TRKeyEvent ne) {
		if (ne.isUpKey()) {
			view.moveSelection(-1);
		} else if (ne.isDownKey()) {
			view.moveSelection(1);
		} else if (ne.isSelectKey()) {
			SessionState session = SessionState.getInstance();
			if (session.isAdminUser()) {
				session.logout();
				logger.info("Administrator logged out");
			} else {
				PasswordDlg dlg = new PasswordDlg(owner);
				dlg.setVisible(true);
				if (dlg.getPassword() != null) {
					if (session.login(dlg.getPassword())) {
						logger.info("Administrator logged in");
					} else {
						logger.warn("Administrator login refused");
					}
				}
			}
			refresh();
		}
	}
}
