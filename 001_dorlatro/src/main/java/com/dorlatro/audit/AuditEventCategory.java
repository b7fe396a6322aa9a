package com.dorlatro.audit;

/**
 * The kind of an audit event.
 */
@javax.xml.bind.annotation.XmlEnum(value = String.class)
public enum AuditEventCategory {
    INFO,
    WARN,
    ERROR
}
