/*
 * A fixed set of notices, each carrying the priority, category and hid that
 * NoticeAuditEventBuilder copies into a new audit event, with the hid added as action data under
 * "HID:".
 */
package com.dorlatro.appliance.audit.log;

import com.dorlatro.audit.AuditEventCategory;
import com.dorlatro.audit.AuditEventPriority;

public enum Notice {
    APPLICATION_UP(
    		AuditEventPriority.HIGH, 
    		AuditEventCategory.INFO,
    		"applicationUp"),
    /**
     * The down, broken and license-expired notices use WARN; the rest use INFO.
     */
    APPLICATION_DOWN(
    		AuditEventPriority.HIGH, 
    		AuditEventCategory.WARN,
    		"applicationDown"),
    APPLICATION_BROKEN(
    		AuditEventPriority.HIGH, 
    		AuditEventCategory.WARN,
    		"applicationBroken"),
    /**
     * The terminating and shutting-down notices are the only LOW priority ones; all others are
     * HIGH.
     */
    APPLICATION_TERMINATING(
    		AuditEventPriority.LOW, 
    		AuditEventCategory.INFO,
    		"applicationTerminating"),    
    APPLICATION_SHUTINGDOWN(
    		AuditEventPriority.LOW, 
    		AuditEventCategory.INFO,
    		"applicationShutingDown"),
    LICENSE_EXPIRED(
    		AuditEventPriority.HIGH, 
    		AuditEventCategory.WARN,
    		"licenseExpired");
    
    private AuditEventPriority priority;
	private AuditEventCategory category;
	/**
	 * The tag the builder records as the notice's action data.
	 */
	private String             hid;
    
    private Notice(AuditEventPriority priority,
    		       AuditEventCategory category,
    		       String hid
            ) {
        this.priority = priority;
        this.category = category;
        this.hid = hid;
    }
        
    /**
	 * @return the hid
	 */
	public String getHid() { return hid; }
    
	/**
	 * @return the priority
	 */
	public AuditEventPriority getPriority() {
		return priority;
	}
	/**
	 * @return the category
	 */
	public AuditEventCategory getCategory() {
		return category;
	}
}
