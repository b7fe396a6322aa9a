package com.talnetix.app.embeddedui.search;

import com.talnetix.app.embeddedui.common.event.TRKeyEvent;
import com.talnetix.app.embeddedui.log.LogEntryAppender;

import java.util.ArrayList;
import java.util.List;

/**
 * Drives the search view: select finds the log messages holding the number
 * typed, up and down move between the number and the search button.
 */
public class SearchControl {

	private SearchView view;

	public SearchControl() {
		languageChanged();
	}

	public SearchView getView() {
		return view;
	}

	/**
	 * Makes a new view in the current language.
	 */
	public void languageChanged() {
		view = new SearchView();
	}

	public void trKeyPressed(TRKeyEvent ne) {
		if (ne.isUpKey()) {
			view.tabUp();
		} else if (ne.isDownKey()) {
			view.tabDown();
		} else if (ne.isSelectKey()) {
			view.showResults(search(view.getSearchText()));
		}
	}

	/**
	 * Returns the log messages, newest first, that hold the text; none for an empty text.
	 */
	List<String> search(String text) {
		List<String> found = new ArrayList<String>();
		if (text != null && text.length() > 0) {
			for (String entry : LogEntryAppender.getInstance().getEntries()) {
				if (entry.contains(text)) {
					found.add(entry);
				}
			}
		}
		return found;
	}
}
