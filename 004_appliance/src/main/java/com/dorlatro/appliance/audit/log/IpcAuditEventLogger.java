package com.dorlatro.appliance.audit.log;

import com.dorlatro.audit.AuditEvent;
import com.dorlatro.audit.log.AuditEventLogger;
import com.dorlatro.audit.xml.AuditEventXmlUtility;
import com.dorlatro.ipc.BufferedIpcMessageSender;
import com.dorlatro.ipc.IpcException;
import com.dorlatro.ipc.IpcMessageSender;
import com.dorlatro.ipc.IpcMessageSenderFactory;
import com.dorlatro.ipc.IpcMessageTracer;
import com.dorlatro.ipc.topic.audit.AuditIpcMessage;

import java.net.URI;
import java.net.URISyntaxException;

import javax.xml.bind.JAXBException;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * 
 * This logger archives audit events by sending them to the 
 * event collector via the IPC channel. 
 *
 */
public class IpcAuditEventLogger implements AuditEventLogger {
	
    private static Logger   logger = LoggerFactory.getLogger(IpcAuditEventLogger.class);

    private String ipcUri;
	private String ipcTopic;
	private String ipcClientId;
	
    private IpcMessageSender  ipcSender;
    private IpcMessageTracer  ipcTracer;
    
    /**
     * This is true only after the sender opened successfully. While it is false, logEvent drops
     * events.
     */
    private boolean  isOpen;

    /**
     * Constructor
     * @param ipcUri       URL of the IPC message broker
     * @param ipcTopic     topic to use to publish the audit event message
     * @param ipcClientId  IPC client identifier
     */
	public IpcAuditEventLogger(String ipcUri,
			                   String ipcTopic,
			                   String ipcClientId
			                   ) {
		this.ipcUri = ipcUri;
		this.ipcTopic = ipcTopic;
		this.ipcClientId = ipcClientId;
		
	    this.ipcSender   = null;
	    this.ipcTracer   = new IpcMessageTracer(false);
	    
	    this.isOpen = false;	    
	}
	
	/**
	 * Enable or disable tracing of the outgoing audit event messages. 
	 * @param trace <code>True</code> to enable IPC tracing
	 */
	public void setTraceNotices(boolean trace) {
		this.ipcTracer.setIpcTrace(trace);
	}

	/**
	 * Establish a connection to the IPC message broker and 
	 * initialize an IPC message sender to publish the audit 
	 * records to it. 
	 */
	public void open() {
	    // Once the logger is open, repeated calls do nothing.
	    if (this.isOpen) {
	    	return;
	    }
	    this.isOpen = false;
	    try {
			URI u = new URI(this.ipcUri);
	        IpcMessageSenderFactory f = new IpcMessageSenderFactory();

        	this.ipcSender = f.getSender(u, this.ipcTopic, this.ipcClientId);
        	
			// Embedded senders are used unbuffered. The tracer is attached only to the buffered
			// sender, so setTraceNotices has effect only for non-embedded URIs.
			if (!"embedded".equals(u.getScheme())) {
	        	// wrap-up the sender in a buffered sender 
	        	// to enable buffering of outgoing messages

	        	BufferedIpcMessageSender  bs = 
	        			new BufferedIpcMessageSender(this.ipcSender, this.ipcClientId);				
	        	
	        	bs.setIpcMessageTracer(this.ipcTracer);
	        	
	            this.ipcSender = bs;
	        }
	        
			this.ipcSender.open();
			
			// This line is reached only if every step succeeded. A URI or IPC failure is logged,
			// not thrown, and the logger stays closed and can be opened again.
			this.isOpen = true;
	    }
	    catch (URISyntaxException | IpcException e) {
	    	logger.error("Cannot create an IPC producer for topic: "+this.ipcTopic, e);
	    }
	}

	@Override
	/**
	 * Release the IPC resources. 
	 */
	public void close() {
		if (!this.isOpen) { return; }		
	    // The sender is flushed first so buffered messages go out before it closes.
	    this.ipcSender.flush();	    
		this.ipcSender.close();		
		this.isOpen = false;
	}
	
	@Override
	public boolean isLogging() {
	    return this.isOpen;
	}
	
	@Override
	public void logEvent(AuditEvent ae) {
		if (!this.isLogging()) { return; }
		
	    AuditIpcMessage  ipcMsg = new AuditIpcMessage();
	    
	    ipcMsg.sourceId  = ae.getEventSource();
	    // The message carries the send time, not the event time. OnAuditIpcMessageAction compares
	    // it per source to decide whether to query for duplicates.
	    ipcMsg.timeStamp = System.currentTimeMillis();
	    
		try {
			ipcMsg.messagePayload = AuditEventXmlUtility.toXmlBytes(ae);
		} catch (JAXBException e) {
			logger.error("Cannot create IPC payload for audit messages", e);
			// An event that cannot be serialized is dropped after logging.
			return;
		}
	    this.ipcSender.send(ipcMsg);
	}

}
