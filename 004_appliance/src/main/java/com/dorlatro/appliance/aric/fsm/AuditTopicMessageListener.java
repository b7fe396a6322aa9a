package com.dorlatro.appliance.aric.fsm;

import com.dorlatro.fsm.FsmEvent;
import com.dorlatro.ipc.topic.audit.AuditIpcMessage;
import com.dorlatro.ipc.topic.audit.AuditTopicIpcMessageListenerAdapter;

/**
 * 
 * This listener adapter is used to pass any message received on the 
 * audit IPC channel as an audit message event to the 
 * IPC audit connector FSM.
 *
 */
class AuditTopicMessageListener extends AuditTopicIpcMessageListenerAdapter {

	private AuditIpcConnectorFsmContext fsmContext;

	/**
	 * Constructor
	 * @param fsmContext IPC audit connector FSM's state data
	 */
	public AuditTopicMessageListener(AuditIpcConnectorFsmContext fsmContext) {
		this.fsmContext = fsmContext;
	}

	/**
	 * The message is traced before the FSM event is raised, so it is traced even if processing
	 * fails. The tracer is null after deactivation, hence the check.
	 */
	@Override
	public void processIpcMessage(AuditIpcMessage ipcMsg) {
		// trace audit IPC messages
		if (fsmContext.ipcAuditTopicTracer != null) {
			fsmContext.ipcAuditTopicTracer.traceMessage(ipcMsg);
		}
		// generate an FSM event to process it
		fsmContext.getFsm().processEvent(
				new FsmEvent(
						1029,
						ipcMsg));
	}

}
