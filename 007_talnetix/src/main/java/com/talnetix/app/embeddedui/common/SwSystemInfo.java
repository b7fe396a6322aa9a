package com.talnetix.app.embeddedui.common;

import com.talnetix.app.common.property.Environment;
import com.talnetix.app.common.property.Messages;
import com.talnetix.app.embeddedui.common.util.LabelGenerator;
import com.talnetix.base.settings.ChannelConfiguration;
import com.talnetix.base.settings.db.EmbeddedDB;

import java.awt.BorderLayout;
import java.awt.Component;

import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.SwingConstants;

/**
 * The recorder's system information: software version, channels, connectivity
 * and recorder ID. On the main window it is the start-up view; in the system
 * information dialog the recorder ID can be edited.
 */
public class SwSystemInfo extends JPanel {
	private static final long serialVersionUID = -1862373516512367110L;

	public static final String NAME = "SystemInfo";

	private final JLabel lblVersion = new JLabel();
	private final JLabel lblChannels = new JLabel();
	private final JLabel lblConnectivity = new JLabel();
	private final SwAnyNumberField txtRecorderId = new SwAnyNumberField(4);

	public SwSystemInfo(boolean mainView) {
		super(new BorderLayout());
		setName(NAME);
		FormPanel form = new FormPanel(5, 10, 5, 10);
		form.setColumns(2);
		form.addComponentLine(label("SwSystemInfo.Version"), lblVersion);
		form.addComponentLine(label("SwSystemInfo.Channels"), lblChannels);
		form.addComponentLine(label("SwSystemInfo.Connectivity"), lblConnectivity);
		form.addComponentLine(label("SwSystemInfo.Recorder_ID"), txtRecorderId);
		form.finishedAddingComponents(true);
		if (mainView) {
			JLabel heading = LabelGenerator.createJHeading(Messages.getString("TRLanEmbeddedClient.Total_Recall_1"));
			heading.setHorizontalAlignment(SwingConstants.CENTER);
			add(heading, BorderLayout.NORTH);
			txtRecorderId.setEditable(false);
			txtRecorderId.setFocusable(false);
		} else {
			txtRecorderId.setClearOnFirstkeyStroke(true);
		}
		add(form, BorderLayout.CENTER);
		refresh();
	}

	private static JLabel label(String key) {
		return LabelGenerator.createJHeading(Messages.getString(key));
	}

	/**
	 * Shows the current settings.
	 */
	public void refresh() {
		EmbeddedDB db = EmbeddedDB.getInstance();
		ChannelConfiguration channels = db.getChannelConfiguration();
		lblVersion.setText(Environment.getVersion());
		lblChannels.setText(channels.getStartChannel() + " - " + (channels.getStartChannel() + channels.getChannelCount() - 1)
				+ " (" + channels.getChannelCount() + ")");
		lblConnectivity.setText(Environment.getConnectivity());
		setRecorderId(db.getGeneralSettings().getRecorderID());
	}

	public Component getRecorderIDField() {
		return txtRecorderId;
	}

	public int getRecorderID() {
		return txtRecorderId.getNumber();
	}

	public void setRecorderId(int id) {
		txtRecorderId.setText(String.valueOf(id));
	}
}
