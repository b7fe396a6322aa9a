package com.dorlatro.appliance.audit.log;

import com.dorlatro.audit.log.AuditEventBuilder;
import com.dorlatro.jmx.JMXAgent;
import com.dorlatro.util.NetUtility;

import javax.management.remote.JMXServiceURL;

/**
 * 
 * This auditor builds audit events that are based on pre-defined notices.
 *
 */
public class NoticeAuditEventBuilder extends AuditEventBuilder {

	private String eventSource;
    
	/**
	 * Constructor
	 * @param eventSource   Identifier of logical event source
	 */
	public NoticeAuditEventBuilder(String eventSource) {
		this.eventSource = eventSource;
		
        // When a JMX service URL exists, its last path segment replaces the given eventSource, and
        // "@hostname" is always appended. A URL ending in "/jmxrmi" on host h1 gives "jmxrmi@h1".
        // With no URL, "app" gives "app@h1", and a null hostname gives "app@localhost".
        JMXServiceURL url = JMXAgent.getInstance().getServiceURL();
    	if (url != null) {
    		this.eventSource = 
    				url.toString().substring(url.toString().lastIndexOf('/') + 1);
    	}
        String hostname = NetUtility.getHostname();
        if (hostname == null) { hostname = "localhost"; }
        this.eventSource += "@"+hostname;
	}
	
	@Override
	protected String getLocalEventSource() { return this.eventSource; }

	/**
	 * The actor is the same string as the event source.
	 */
	@Override
	protected String getLocalActor() { return eventSource; }

    /**
     * Create an audit event that captures a pre-defined notice. 
     * @param notice  Pre-defined notice whose content is used to populate 
     *                various fields of the output audit event.
     */
    public void newAuditEvent(Notice notice) {
    	newEvent(
    			notice.getPriority(),
    			notice.getCategory(),
    			"Post",
    			"Notice");
    	addActionData("HID:", notice.getHid());
    }

    
}
