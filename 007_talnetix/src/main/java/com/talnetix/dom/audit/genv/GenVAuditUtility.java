package com.talnetix.dom.audit.genv;

import com.talnetix.base.settings.db.EmbeddedDB;
import com.talnetix.dom.telephony.genv.GenVProviderConstants;
import com.dorlatro.audit.AuditEventCategory;
import com.dorlatro.audit.AuditEventPriority;
import com.dorlatro.audit.log.AuditEventBuilder;
import com.dorlatro.audit.xml.AuditEventXmlUtility;
import com.dorlatro.ipc.IpcException;
import com.dorlatro.ipc.IpcMessageSender;
import com.dorlatro.ipc.IpcMessageSenderFactory;
import com.dorlatro.ipc.topic.audit.AuditIpcMessage;

import java.net.URI;

import javax.xml.bind.JAXBException;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Puts the recorder's own audit events (upgrade, settings changes) on the GenV
 * audit topic of the embedded broker, beside the embedded media servers' notices.
 *
 */
public class GenVAuditUtility {
	private static Logger logger = LoggerFactory.getLogger("com.talnetix.dom.audit.genv");

	private static class Builder extends AuditEventBuilder {
		private final String actor;

		Builder(String actor) {
			this.actor = actor;
		}

		@Override
		protected String getLocalEventSource() {
			return getSourceId();
		}

		@Override
		protected String getLocalActor() {
			return actor;
		}
	}

	private static String getSourceId() {
		return "recorder-" + EmbeddedDB.getInstance().getGeneralSettings().getRecorderID();
	}

	private static void send(Builder builder) {
		AuditIpcMessage ipcMsg = new AuditIpcMessage();
		ipcMsg.sourceId = getSourceId();
		ipcMsg.timeStamp = System.currentTimeMillis();
		try {
			ipcMsg.messagePayload = AuditEventXmlUtility.toXmlBytes(builder.getAuditEvent());
			IpcMessageSender sender = new IpcMessageSenderFactory().getSender(URI.create("embedded:///"),
					GenVProviderConstants.IPC_AUDIT_TOPIC, ipcMsg.sourceId);
			sender.open();
			sender.send(ipcMsg);
			sender.close();
		} catch (JAXBException | IpcException e) {
			logger.error("Cannot log audit event", e);
		}
	}

	/**
	 * Audit a software upgrade.
	 */
	public static void logUpgradeRecorder(String user, String oldVersion, String newVersion) {
		Builder builder = new Builder(user);
		builder.newEvent(AuditEventPriority.HIGH, AuditEventCategory.INFO, "upgrade");
		builder.addActionData("oldVersion", String.valueOf(oldVersion));
		builder.addActionData("newVersion", String.valueOf(newVersion));
		send(builder);
	}

	/**
	 * Audit a change of settings.
	 */
	public static void logUpdateSettings(String user, String settingsName, Object settings) {
		Builder builder = new Builder(user);
		builder.newEvent(AuditEventPriority.MEDIUM, AuditEventCategory.INFO, "update settings", settingsName);
		builder.addActionData("settings", String.valueOf(settings));
		send(builder);
	}
}
