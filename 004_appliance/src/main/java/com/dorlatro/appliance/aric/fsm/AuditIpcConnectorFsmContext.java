/*
 * Holds the mutable state that the connector's FSM actions share through public fields. The
 * message listener traces through the tracer and passes each message to the FSM from getFsm(). The
 * message action reads db, ps and the timestamp map, and the deactivation action closes each
 * resource and sets its field to null.
 */
package com.dorlatro.appliance.aric.fsm;

import com.dorlatro.appliance.ardb.AuditDB;
import com.dorlatro.appliance.aric.AuditIpcConnectorConfiguration;
import com.dorlatro.appliance.audit.log.IpcAuditEventLogger;
import com.dorlatro.appliance.audit.log.NoticeAuditEventBuilder;
import com.dorlatro.audit.AuditEventPersistenceService;
import com.dorlatro.audit.log.AuditLog;
import com.dorlatro.fsm.FsmContext;
import com.dorlatro.ipc.IpcMessageReceiver;
import com.dorlatro.ipc.IpcMessageReceiverTimer;
import com.dorlatro.ipc.IpcMessageTracer;

import java.util.Map;
import java.util.concurrent.ScheduledFuture;

import javax.persistence.EntityManager;

/**
 * 
 * The internal state of the audit event IPC connector. 
 * Most of these fields are released and set to 
 * <code>null</code> when the connector is deactivated. 
 *
 */
class AuditIpcConnectorFsmContext extends FsmContext<AuditIpcConnectorFsm> {
	
	public AuditIpcConnectorConfiguration appConfig;
	
	public NoticeAuditEventBuilder    noticeBuilder;
	public IpcAuditEventLogger        noticeLogger;
	/**
	 * Deactivation closes this without a null check, so it must be set before deactivation runs.
	 */
	public AuditLog                   noticeLog;
	
	/**
	 * A new EntityManager is created from this for every inbound message.
	 */
	public AuditDB                    db;
	public EntityManager              em;	
	public AuditEventPersistenceService ps;	
	
	public IpcMessageTracer           ipcAuditTopicTracer;
	public IpcMessageReceiver         ipcAuditTopicReceiver;
	public IpcMessageReceiverTimer    ipcReceiverTimer;
	/**
	 * Deactivation cancels this future only when the timer is non-null, so the two must be set
	 * together.
	 */
	public ScheduledFuture<?>         ipcAuditTopicDispatcherFuture;
	/**
	 * Maps a source id to the timestamp of its last stored message. For example, with 1000 stored,
	 * an incoming 1005 is stored directly; 1000, or a source with no entry, is checked against the
	 * DB first.
	 */
	public Map<String, Long>          sourceTimeStampMap;
	
	/**
	 * Constructor
	 * @param fsm FSM 
	 */
	public AuditIpcConnectorFsmContext(AuditIpcConnectorFsm fsm) {
		super(fsm);
	}

}
