package com.talnetix.app.embeddedui.option;

import com.talnetix.app.common.property.Messages;
import com.talnetix.app.embeddedui.common.SwButton;
import com.talnetix.app.embeddedui.common.SwView;
import com.talnetix.app.embeddedui.common.util.LabelGenerator;

import java.awt.BorderLayout;
import java.awt.GridLayout;

import javax.swing.BorderFactory;
import javax.swing.JPanel;

/**
 * The administrator's options: system information, language and log out.
 */
public class OptionView extends SwView {
	private static final long serialVersionUID = -3969521380217386046L;

	public static final String NAME = "OptionView";

	final SwButton btnSystemInfo;
	final SwButton btnLanguage;
	final SwButton btnLogout;

	public OptionView() {
		super(NAME, new BorderLayout(2, 2));
		add(LabelGenerator.createJHeading(Messages.getString("OptionView.Options")), BorderLayout.NORTH);
		btnSystemInfo = new SwButton(Messages.getString("OptionView.System_information"));
		btnLanguage = new SwButton(Messages.getString("OptionView.Language"));
		btnLogout = new SwButton(Messages.getString("OptionView.Log_out"));
		JPanel buttons = new JPanel(new GridLayout(0, 1, 4, 4));
		buttons.setBorder(BorderFactory.createEmptyBorder(4, 20, 4, 20));
		buttons.add(btnSystemInfo);
		buttons.add(btnLanguage);
		buttons.add(btnLogout);
		add(buttons, BorderLayout.CENTER);
		tabSequence.add(btnSystemInfo);
		tabSequence.add(btnLanguage);
		tabSequence.add(btnLogout);
	}
}
