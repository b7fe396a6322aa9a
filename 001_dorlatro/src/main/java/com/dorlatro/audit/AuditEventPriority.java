package com.dorlatro.audit;

/**
 * How urgently an audit event needs attention, lowest first.
 */
@javax.xml.bind.annotation.XmlEnum(value = String.class)
public enum AuditEventPriority {
    NONE,
    LOW,
    MEDIUM,
    HIGH,
    CRITICAL
}
