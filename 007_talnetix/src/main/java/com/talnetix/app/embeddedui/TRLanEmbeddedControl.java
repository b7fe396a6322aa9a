package com.talnetix.app.embeddedui;

import com.talnetix.app.embeddedui.common.SessionManager;
import com.talnetix.app.embeddedui.common.event.TRKeyEvent;
import com.talnetix.app.embeddedui.common.event.TRKeyListener;
import com.talnetix.app.embeddedui.log.LogControl;
import com.talnetix.app.embeddedui.option.OptionControl;
import com.talnetix.app.embeddedui.search.SearchControl;
import com.talnetix.dom.status.RecorderStatusMgr;
import com.talnetix.tech.timer.SafeTimer;
import com.talnetix.tech.timer.SafeTimerTask;

import java.awt.event.WindowAdapter;
import java.awt.event.WindowEvent;

import javax.swing.SwingUtilities;

/**
 * The control of the embedded UI's main window: the menu key steps to the next
 * view, the other keys go to the shown view's control. A timer leaves the
 * system information view once the recorder has started, ends a timed-out
 * administrator session and keeps the log view up to date.
 */
public class TRLanEmbeddedControl implements TRKeyListener {

	/** Period of the view timer (ms). */
	public static final long VIEW_TIMER_PERIOD = 1000;

	private final TRLanEmbeddedClient frame;
	private final OptionControl optionControl;
	private final SearchControl searchControl;
	private final LogControl logControl;
	private SafeTimer timer;

	public TRLanEmbeddedControl(TRLanEmbeddedClient frame) {
		this.frame = frame;
		optionControl = new OptionControl(frame);
		searchControl = new SearchControl();
		logControl = new LogControl(frame);
		frame.addWindowListener(new WindowAdapter() {
			public void windowClosed(WindowEvent e) {
				stopSystemInfoViewTimer();
			}
		});
	}

	public OptionControl getOptionControl() {
		return optionControl;
	}

	public SearchControl getSearchControl() {
		return searchControl;
	}

	public LogControl getLogControl() {
		return logControl;
	}

	/**
	 * Makes the views anew in the current language.
	 */
	public void languageChanged() {
		optionControl.languageChanged();
		searchControl.languageChanged();
		logControl.languageChanged();
	}

	/**
	 * Starts the view timer.
	 */
	public synchronized void startSystemInfoViewTimer() {
		if (timer != null) {
			return;
		}
		timer = new SafeTimer(true, "SystemInfoViewTimer");
		timer.schedule(new SafeTimerTask("SystemInfoViewTask") {
			public void run() {
				SwingUtilities.invokeLater(new Runnable() {
					public void run() {
						viewTimerExpired();
					}
				});
			}
		}, VIEW_TIMER_PERIOD, VIEW_TIMER_PERIOD);
	}

	/**
	 * Stops the view timer.
	 */
	public synchronized void stopSystemInfoViewTimer() {
		if (timer != null) {
			timer.cancel();
			timer = null;
		}
	}

	private void viewTimerExpired() {
		if (frame.isSystemInfoView()) {
			if (!RecorderStatusMgr.isStartupInProgress()) {
				frame.showLogView();
				frame.setDefaultFocus();
			}
			return;
		}
		if (SessionManager.getInstance().checkTimeout(System.currentTimeMillis()) && frame.isOptionView()) {
			frame.showLogView();
			frame.setDefaultFocus();
		}
		if (frame.isLogView()) {
			logControl.refresh();
		}
	}

	public void trKeyPressed(TRKeyEvent ne) {
		SessionManager.getInstance().userActivity();
		if (frame.isSystemInfoView()) {
			return;
		}
		if (ne.isMenuKey()) {
			frame.showNext();
			if (frame.isLogView()) {
				logControl.refresh();
			}
			frame.setDefaultFocus();
		} else if (frame.isOptionView()) {
			if (!optionControl.getView().isLocked()) {
				optionControl.trKeyPressed(ne);
			}
		} else if (frame.isSearchView()) {
			if (!searchControl.getView().isLocked()) {
				searchControl.trKeyPressed(ne);
			}
		} else if (frame.isLogView()) {
			if (!logControl.getView().isLocked()) {
				logControl.trKeyPressed(ne);
			}
		}
	}
}
