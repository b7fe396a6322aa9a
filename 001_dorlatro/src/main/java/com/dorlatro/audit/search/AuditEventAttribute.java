/*
 * Event fields and action tag or value that audit search criteria can target, written by JAXB as
 * enum strings.
 */
package com.dorlatro.audit.search;

import javax.xml.bind.annotation.XmlEnum;
import javax.xml.bind.annotation.XmlRootElement;

@XmlRootElement
@XmlEnum(String.class)
public enum AuditEventAttribute
{
AUDIT_EVENT_CATEGORY,
AUDIT_EVENT_PRIORITY,
AUDIT_EVENT_SOURCE,
AUDIT_EVENT_ACTOR,
AUDIT_EVENT_ACTION,
AUDIT_EVENT_ACTION_SUBJECT,
AUDIT_EVENT_DATE_TIME,
AUDIT_ACTION_TAG,
AUDIT_ACTION_VALUE,
}
