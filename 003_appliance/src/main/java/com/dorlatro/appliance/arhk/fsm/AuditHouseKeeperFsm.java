package com.dorlatro.appliance.arhk.fsm;

import com.dorlatro.appliance.arhk.AuditHouseKeeperConfiguration;
import com.dorlatro.appliance.audit.log.Notice;
import com.dorlatro.appliance.audit.log.NoticeAuditEventBuilder;
import com.dorlatro.audit.log.AuditLog;
import com.dorlatro.db.DBOccupancy;
import com.dorlatro.fsm.Fsm;
import com.dorlatro.fsm.FsmAction;
import com.dorlatro.fsm.FsmBasicAction;
import com.dorlatro.fsm.FsmEvent;
import com.dorlatro.fsm.FsmState;
import com.dorlatro.fsm.FsmTransition;
import com.dorlatro.fsm.FsmTransitionAction;

import javax.persistence.PersistenceException;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * 
 * The Audit House Keeper FSM: INITIAL, ACTIVE (house keeping on 
 * timer event 1029) and BROKEN.
 *
 */
public class AuditHouseKeeperFsm extends Fsm {
    private static Logger logger = LoggerFactory.getLogger(AuditHouseKeeperFsm.class);

    private static final int ACTIVE_STATE_ID = 1025;
    private static final int BROKEN_STATE_ID = 1026;

    public static final int START_EVENT_ID = 1025;
    public static final int SHUTDOWN_EVENT_ID = 1026;
    public static final int TERMINATE_EVENT_ID = 1027;
    public static final int CONFIG_UPDATE_EVENT_ID = 1028;
    public static final int HOUSE_KEEPING_EVENT_ID = 1029;

    private AuditHouseKeeperFsmContext fsmContext = new AuditHouseKeeperFsmContext(this);

    private void logNotice(Notice notice) {
        fsmContext.noticeBuilder.newAuditEvent(notice);
        fsmContext.noticeLog.logEvent(fsmContext.noticeBuilder.getAuditEvent());
    }

    private class InitialState extends FsmState {
        protected FsmBasicAction getEntryAction() {
            logger.info("Audit House Keeper in INITIAL state");
            logNotice(Notice.APPLICATION_DOWN);
            return new DeactivateAuditHouseKeeperAction(fsmContext);
        }

        protected FsmAction getAction(FsmEvent<?> e) {
            switch (e.getId()) {
            case START_EVENT_ID:
                return new ActivateAuditHouseKeeperAction(fsmContext,
                        new FsmTransition(ACTIVE_STATE_ID),
                        new FsmTransition(BROKEN_STATE_ID));
            }
            return null;
        }

        public InitialState() {
            super(1);
        }
    }

    private class BrokenState extends FsmState {
        protected FsmBasicAction getEntryAction() {
            logger.info("Audit House Keeper in BROKEN state");
            logNotice(Notice.APPLICATION_BROKEN);
            return new DeactivateAuditHouseKeeperAction(fsmContext);
        }

        protected FsmAction getAction(FsmEvent<?> e) {
            switch (e.getId()) {
            case SHUTDOWN_EVENT_ID:
                logNotice(Notice.APPLICATION_SHUTINGDOWN);
                return new FsmTransitionAction(1);
            case TERMINATE_EVENT_ID:
                logNotice(Notice.APPLICATION_TERMINATING);
                return new FsmTransitionAction(1);
            case CONFIG_UPDATE_EVENT_ID:
                return new ActivateAuditHouseKeeperAction(fsmContext,
                        new FsmTransition(ACTIVE_STATE_ID), null);
            }
            return null;
        }

        public BrokenState() {
            super(BROKEN_STATE_ID);
        }
    }

    private class ActiveState extends FsmState {
        private OnHouseKeepingEventAction onHouseKeepingEventAction;

        protected FsmBasicAction getEntryAction() {
            logger.info("Audit House Keeper in ACTIVE state");
            logNotice(Notice.APPLICATION_UP);
            return new ScheduleHouseKeepeingTimerAction(fsmContext);
        }

        protected FsmAction getAction(FsmEvent<?> e) {
            switch (e.getId()) {
            case SHUTDOWN_EVENT_ID:
                logNotice(Notice.APPLICATION_SHUTINGDOWN);
                return new FsmTransitionAction(1);
            case TERMINATE_EVENT_ID:
                logNotice(Notice.APPLICATION_TERMINATING);
                return new FsmTransitionAction(1);
            case CONFIG_UPDATE_EVENT_ID:
                return new OnConfigUpdateAction(fsmContext);
            case HOUSE_KEEPING_EVENT_ID:
                return onHouseKeepingEventAction;
            }
            return null;
        }

        public ActiveState() {
            super(ACTIVE_STATE_ID);
            onHouseKeepingEventAction = new OnHouseKeepingEventAction(fsmContext);
        }
    }

    @Override
    protected FsmState getState(int stateId) {
        switch (stateId) {
        case 1:
            return new InitialState();
        case ACTIVE_STATE_ID:
            return new ActiveState();
        case BROKEN_STATE_ID:
            return new BrokenState();
        }
        return null;
    }

    public AuditHouseKeeperFsm(AuditHouseKeeperConfiguration appConfig) {
        fsmContext.appConfig = appConfig;
        fsmContext.noticeBuilder = new NoticeAuditEventBuilder("trvr.arhk");
        fsmContext.noticeLog = new AuditLog();
    }

    public boolean isActive() {
        synchronized (requestLock) {
            return (currentState.getId() != 1);
        }
    }

    public boolean isProcessing() {
        synchronized (requestLock) {
            return (currentState.getId() == ACTIVE_STATE_ID);
        }
    }

    public String getVersion() {
        synchronized (requestLock) {
            return fsmContext.appConfig.getProperty("version");
        }
    }

    /**
     * @return the number of audit events in the DB and the DB capacity; 
     *         no events while the house keeper is not processing
     */
    public DBOccupancy getDbOccupancy() {
        synchronized (requestLock) {
            DBOccupancy occupancy = new DBOccupancy();
            occupancy.setMaxRecords(fsmContext.appConfig.getDbCapacity());
            if (isProcessing()) {
                try {
                    occupancy.setTotalRecords(fsmContext.ps.count());
                } catch (PersistenceException e) {
                    logger.error("Cannot count the audit events", e);
                }
            }
            return occupancy;
        }
    }
}
