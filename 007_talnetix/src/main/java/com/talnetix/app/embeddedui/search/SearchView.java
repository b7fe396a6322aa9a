package com.talnetix.app.embeddedui.search;

import com.talnetix.app.common.property.Messages;
import com.talnetix.app.embeddedui.common.FormPanel;
import com.talnetix.app.embeddedui.common.SwAnyNumberField;
import com.talnetix.app.embeddedui.common.SwButton;
import com.talnetix.app.embeddedui.common.SwView;
import com.talnetix.app.embeddedui.common.util.LabelGenerator;

import java.awt.BorderLayout;
import java.util.List;

import javax.swing.JList;
import javax.swing.JScrollPane;

/**
 * The search view: a number typed on the keypad (a channel, an extension, a
 * recorder ID) and the log messages that hold it.
 */
public class SearchView extends SwView {
	private static final long serialVersionUID = 5902370431682209751L;

	public static final String NAME = "SearchView";

	private final SwAnyNumberField txtNumber = new SwAnyNumberField(8);
	private final SwButton btnSearch;
	private final JList<String> lstResults = new JList<String>();

	public SearchView() {
		super(NAME, new BorderLayout(2, 2));
		btnSearch = new SwButton(Messages.getString("SearchView.Search"));
		txtNumber.setClearOnFirstkeyStroke(true);
		FormPanel form = new FormPanel(2, 2, 2, 2);
		form.setColumns(3);
		form.addComponentLine(LabelGenerator.createJHeading(Messages.getString("SearchView.Number")), txtNumber, btnSearch);
		add(form, BorderLayout.NORTH);
		lstResults.setFocusable(false);
		add(new JScrollPane(lstResults), BorderLayout.CENTER);
		tabSequence.add(txtNumber);
		tabSequence.add(btnSearch);
	}

	public String getSearchText() {
		return txtNumber.getText();
	}

	public void showResults(List<String> results) {
		lstResults.setListData(results.toArray(new String[0]));
	}
}
