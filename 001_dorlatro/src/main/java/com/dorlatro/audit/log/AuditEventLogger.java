/*
 * Contract for a sink that AuditLog opens, checks, feeds and closes.
 */
package com.dorlatro.audit.log;

import com.dorlatro.audit.AuditEvent;

public interface AuditEventLogger
{
public void open();
public void close();
public boolean isLogging();
public void logEvent (AuditEvent ae);
}
