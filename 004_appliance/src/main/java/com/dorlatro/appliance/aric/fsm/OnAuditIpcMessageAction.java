package com.dorlatro.appliance.aric.fsm;

import com.dorlatro.audit.AuditEvent;
import com.dorlatro.audit.xml.AuditEventXmlUtility;
import com.dorlatro.fsm.FsmGenericAction;
import com.dorlatro.fsm.FsmTransition;
import com.dorlatro.ipc.topic.audit.AuditIpcMessage;
import com.dorlatro.util.LogUtility;

import javax.persistence.EntityManager;
import javax.persistence.PersistenceException;
import javax.xml.bind.JAXBException;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * 
 * This action processes the inbound IPC audit messages received by the IPC 
 * channel. The message is de-serialized to an audit record which is then 
 * stored to the database if it is not a duplicate. 
 *
 */
class OnAuditIpcMessageAction extends FsmGenericAction<AuditIpcMessage> {
	
    private static Logger  logger = LoggerFactory.getLogger(OnAuditIpcMessageAction.class);

    private AuditIpcConnectorFsmContext fsmContext;
    
    /**
     * Constructor
     * @param fsmContext FSM state data
     */
	public OnAuditIpcMessageAction(AuditIpcConnectorFsmContext fsmContext) {
		this.fsmContext = fsmContext;
	}


	@Override
	public FsmTransition execute(AuditIpcMessage ipcMsg) {
		AuditEvent auditEvent = null;
		try {
			// A payload that does not parse is logged and dropped.
			auditEvent = AuditEventXmlUtility.fromXmlBytes(ipcMsg.messagePayload);
		} catch (JAXBException e) {
			LogUtility.error(logger,ipcMsg.sourceId,"Cannot extract audit event",e);
			return null;
		}	
		// This is closed in the finally block below on every path after this point.
		EntityManager em = fsmContext.db.createEntityManager(true);		
		if (em == null) {
			logger.error("Cannot access the DB");			
			return null;
		}		
		try {
			Long lastTimeStamp = fsmContext.sourceTimeStampMap.get(ipcMsg.sourceId);
			// Only a timestamp strictly newer than the last stored one for this source skips the
			// lookup. With last 1000, a message at 1000 or 999 goes to the database lookup, as
			// does a source with no entry yet.
			boolean isNewEvent =  lastTimeStamp != null && ipcMsg.timeStamp > lastTimeStamp;					
			if (!isNewEvent) {
				// inaccurate timestamps -> attempt to find if this event has been previously stored
				try {
					AuditEvent existingAuditEvent = fsmContext.ps.getByExample(auditEvent);
					isNewEvent = existingAuditEvent == null;
				} catch (PersistenceException e) {
					LogUtility.error(logger, ipcMsg.sourceId, "Cannot query DB", e);
					return null;
				}
			}
			
			// persist if a new item
			if (isNewEvent) {
				try {
					fsmContext.ps.create(auditEvent);
					// The timestamp is recorded only after a successful insert, so after a failure
					// the next message from this source is looked up again.
					fsmContext.sourceTimeStampMap.put(ipcMsg.sourceId, ipcMsg.timeStamp);
				} catch (PersistenceException e) {
					// The event is dropped after logging, with no retry.
					LogUtility.error(logger,ipcMsg.sourceId,"Cannot add data to DB", e);
				}
			}
			else {
				LogUtility.warn(logger, ipcMsg.sourceId, "Dumping duplicate event");
			}
		}
		finally {
			em.close();
		}
		return null;
	}

}
