package com.dorlatro.api.rmm.jmx;

/**
 * Every attribute and operation comes from ServiceControlMXBean; a proxy of this type exposes only
 * those.
 */
public interface AuditIpcConnectorControlMXBean extends ServiceControlMXBean {
   // No additional methods
}
