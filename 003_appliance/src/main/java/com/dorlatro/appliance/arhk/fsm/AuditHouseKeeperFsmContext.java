package com.dorlatro.appliance.arhk.fsm;

import com.dorlatro.appliance.ardb.AuditDB;
import com.dorlatro.appliance.arhk.AuditHouseKeeperConfiguration;
import com.dorlatro.appliance.audit.log.IpcAuditEventLogger;
import com.dorlatro.appliance.audit.log.NoticeAuditEventBuilder;
import com.dorlatro.audit.AuditEventPersistenceService;
import com.dorlatro.audit.log.AuditLog;
import com.dorlatro.fsm.FsmContext;
import com.dorlatro.fsm.FsmEventDispatcher;
import com.dorlatro.fsm.FsmTimer;

import java.util.concurrent.ScheduledFuture;

import javax.persistence.EntityManager;

/**
 * 
 * The internal state of the audit house keeper. 
 * Most of these fields are released and set to 
 * <code>null</code> when the house keeper is deactivated. 
 *
 */
class AuditHouseKeeperFsmContext extends FsmContext<AuditHouseKeeperFsm> {

	public AuditHouseKeeperConfiguration appConfig;

	public NoticeAuditEventBuilder    noticeBuilder;
	public IpcAuditEventLogger        noticeLogger;
	public AuditLog                   noticeLog;

	public AuditDB                    db;
	public EntityManager              em;
	public AuditEventPersistenceService ps;

	public FsmTimer                   fsmTimer;
	public FsmEventDispatcher         lowRateEventDispatcher;
	public FsmEventDispatcher         highRateEventDispatcher;
	public ScheduledFuture<?>         lowRateFuture;
	public ScheduledFuture<?>         highRateFuture;

	/** True while events are purged down to the low watermark */
	public boolean                    isCapacityPurge;

	public AuditHouseKeeperFsmContext(AuditHouseKeeperFsm fsm) {
		super(fsm);
	}
}
