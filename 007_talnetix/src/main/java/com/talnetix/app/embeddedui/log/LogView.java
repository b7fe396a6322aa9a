package com.talnetix.app.embeddedui.log;

import com.talnetix.app.common.property.Messages;
import com.talnetix.app.embeddedui.common.SwView;
import com.talnetix.app.embeddedui.common.util.LabelGenerator;

import java.awt.BorderLayout;
import java.util.List;

import javax.swing.JLabel;
import javax.swing.JList;
import javax.swing.JScrollPane;
import javax.swing.ListSelectionModel;

/**
 * The log view: the recorder's latest messages; the select key logs the
 * administrator in or out.
 */
public class LogView extends SwView {
	private static final long serialVersionUID = -2213581004325120358L;

	public static final String NAME = "LogView";

	private final JList<String> lstEntries = new JList<String>();
	private final JLabel lblHint = new JLabel();

	public LogView() {
		super(NAME, new BorderLayout(2, 2));
		add(LabelGenerator.createJHeading(Messages.getString("LogView.Log")), BorderLayout.NORTH);
		lstEntries.setSelectionMode(ListSelectionModel.SINGLE_SELECTION);
		add(new JScrollPane(lstEntries), BorderLayout.CENTER);
		add(lblHint, BorderLayout.SOUTH);
		tabSequence.add(lstEntries);
	}

	/**
	 * Shows the entries and what the select key does.
	 */
	public void showEntries(List<String> entries, boolean adminUser) {
		int selected = Math.max(lstEntries.getSelectedIndex(), 0);
		lstEntries.setListData(entries.toArray(new String[0]));
		if (!entries.isEmpty()) {
			lstEntries.setSelectedIndex(Math.min(selected, entries.size() - 1));
		}
		lblHint.setText(Messages.getString(adminUser ? "LogView.Select_to_log_out" : "LogView.Select_to_log_in"));
	}

	/**
	 * Moves the selection by the given count of entries.
	 */
	public void moveSelection(int step) {
		int n = lstEntries.getModel().getSize();
		if (n > 0) {
			int i = Math.max(0, Math.min(n - 1, lstEntries.getSelectedIndex() + step));
			lstEntries.setSelectedIndex(i);
			lstEntries.ensureIndexIsVisible(i);
		}
	}
}
