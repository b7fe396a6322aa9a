package com.talnetix.app.embeddedui.option;

import com.talnetix.app.common.property.Environment;
import com.talnetix.app.common.property.LanguageBundle;
import com.talnetix.app.embeddedui.TRLanEmbeddedClient;
import com.talnetix.app.embeddedui.common.SessionState;
import com.talnetix.app.embeddedui.common.dlg.SystemInformationDlg;
import com.talnetix.app.embeddedui.common.event.TRKeyEvent;
import com.talnetix.base.settings.db.EmbeddedDB;

import java.util.Locale;

/**
 * Drives the option view: up and down move between the options, select opens
 * the system information, switches to the next language or logs out.
 */
public class OptionControl {

	/** The languages the UI has bundles for, in the order the language option steps through them. */
	public static final Locale[] LANGUAGES = { com.dorlatro.i18n.LanguageBundle.DEFAULT_LOCALE, Locale.GERMANY };

	private final TRLanEmbeddedClient frame;
	private OptionView view;

	public OptionControl(TRLanEmbeddedClient frame) {
		this.frame = frame;
		languageChanged();
	}

	public OptionView getView() {
		return view;
	}

	/**
	 * Makes a new view in the current language.
	 */
	public void languageChanged() {
		view = new OptionView();
	}

	public void trKeyPressed(TRKeyEvent ne) {
		if (ne.isUpKey()) {
			view.tabUp();
		} else if (ne.isDownKey()) {
			view.tabDown();
		} else if (ne.isSelectKey()) {
			if (view.btnSystemInfo.hasFocus()) {
				EmbeddedDB db = EmbeddedDB.getInstance();
				SystemInformationDlg dlg = new SystemInformationDlg(frame, Environment.getVersion(),
						String.valueOf(db.getChannelConfiguration().getChannelCount()),
						String.valueOf(db.getGeneralSettings().getRecorderID()));
				dlg.setVisible(true);
			} else if (view.btnLanguage.hasFocus()) {
				LanguageBundle.getInstance().setLanguage(nextLanguage(LanguageBundle.getInstance().getLocale()));
			} else if (view.btnLogout.hasFocus()) {
				SessionState.getInstance().logout();
				frame.showLogView();
				frame.setDefaultFocus();
			}
		}
	}

	/**
	 * Returns the language after the given one's in {@link #LANGUAGES} (an unknown
	 * language counts as the first, whose texts the base bundle holds).
	 */
	static Locale nextLanguage(Locale current) {
		int i = 0;
		while (i < LANGUAGES.length && !LANGUAGES[i].getLanguage().equals(current.getLanguage())) {
			i++;
		}
		return LANGUAGES[(i < LANGUAGES.length ? i + 1 : 1) % LANGUAGES.length];
	}
}
