package com.dorlatro.appliance.arhk.fsm;

import com.dorlatro.audit.AuditEvent;
import com.dorlatro.audit.search.AuditEventAttribute;
import com.dorlatro.audit.search.AuditEventCriteria;
import com.dorlatro.audit.search.AuditEventCriterionGroup;
import com.dorlatro.audit.search.AuditEventDateCriterion;
import com.dorlatro.fsm.FsmBasicAction;
import com.dorlatro.fsm.FsmTransition;
import com.dorlatro.search.ComparatorType;
import com.dorlatro.search.Page;

import java.util.Date;
import java.util.List;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * 
 * This action handles the house keeping timer event (1029): it purges the 
 * audit events older than their lifetime, then, once the DB holds more than 
 * the high watermark of its capacity, the oldest events until it holds no 
 * more than the low watermark. A batch of events is purged per event; while 
 * more remain, the high rate house keeping timer is resumed. 
 *
 */
class OnHouseKeepingEventAction extends FsmBasicAction {

	private static Logger logger = LoggerFactory.getLogger(OnHouseKeepingEventAction.class);

	/** Maximum number of events purged by one house keeping event */
	static final int PURGE_BATCH_SIZE = 500;

	private static final long MS_PER_DAY = 1000L * 60 * 60 * 24;

	private AuditHouseKeeperFsmContext fsmContext;

	public OnHouseKeepingEventAction(AuditHouseKeeperFsmContext fsmContext) {
		this.fsmContext = fsmContext;
	}

	private void remove(List<AuditEvent> auditEvents) {
		for (AuditEvent auditEvent : auditEvents) {
			fsmContext.ps.remove(auditEvent);
		}
	}

	/**
	 * Purges a batch of the events older than their lifetime.
	 * @return <code>true</code> if more expired events remain
	 */
	private boolean purgeExpiredEvents() {
		int lifetime = fsmContext.appConfig.getEventLifetime();
		if (lifetime <= 0) {
			return false;
		}
		Date cutOff = new Date(System.currentTimeMillis() - lifetime * MS_PER_DAY);
		AuditEventCriterionGroup group = new AuditEventCriterionGroup();
		group.getCriterionList().add(new AuditEventDateCriterion(AuditEventAttribute.AUDIT_EVENT_DATE_TIME, ComparatorType.BEFORE, cutOff));
		AuditEventCriteria criteria = new AuditEventCriteria();
		criteria.getCriterionGroupList().add(group);

		Page<AuditEvent> page = fsmContext.ps.getFifo(1, PURGE_BATCH_SIZE, criteria);
		remove(page.getPageItems());
		if (!page.getPageItems().isEmpty()) {
			logger.info("Purged " + page.getPageItems().size() + " audit events older than " + lifetime + " days");
		}
		return page.getItemsAvailable() > page.getPageItems().size();
	}

	/**
	 * Purges a batch of the oldest events while the DB holds more than its low watermark, 
	 * from the time it held more than its high watermark.
	 * @return <code>true</code> if more events must be purged
	 */
	private boolean purgeExcessEvents() {
		long capacity = fsmContext.appConfig.getDbCapacity();
		long highCount = capacity * fsmContext.appConfig.getDbHighWatermark() / 100;
		long lowCount = capacity * fsmContext.appConfig.getDbLowWatermark() / 100;
		long count = fsmContext.ps.count();
		if (count > highCount) {
			fsmContext.isCapacityPurge = true;
		}
		if (!fsmContext.isCapacityPurge) {
			return false;
		}
		long excess = count - lowCount;
		int batchSize = (int) Math.min(excess, PURGE_BATCH_SIZE);
		if (batchSize > 0) {
			Page<AuditEvent> page = fsmContext.ps.getFifo(1, batchSize);
			remove(page.getPageItems());
			logger.info("Purged " + page.getPageItems().size() + " audit events over the low watermark of " + lowCount);
		}
		fsmContext.isCapacityPurge = excess > batchSize;
		return fsmContext.isCapacityPurge;
	}

	@Override
	public void execute() {
		if (logger.isDebugEnabled()) {logger.debug("House keeping ...");}

		boolean isPurgePending = purgeExpiredEvents();
		isPurgePending |= purgeExcessEvents();

		// resume the high rate timer until all is purged
		if (fsmContext.highRateEventDispatcher != null) {
			fsmContext.highRateEventDispatcher.setSuspended(!isPurgePending);
		}
	}

	@Override
	public FsmTransition onThrowable(Throwable t) {
		logger.error("Unexpected", t);
		return null;
	}
}
