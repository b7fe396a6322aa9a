/*
 * Builds one audit event at a time: newEvent replaces the current event with a fresh one stamped
 * with priority, category, action, subject, the subclass's source and actor, and the current time.
 * addActionData then appends tag and value pairs to it, and getAuditEvent hands back a new event
 * built from it with the sticky entries in front. Sticky entries outlive newEvent and are reused
 * for every later event until clearStickyActionData is called. Multi-part tags and value arrays
 * are joined with " | ".
 */
package com.dorlatro.audit.log;

import com.dorlatro.audit.AuditActionData;
import com.dorlatro.audit.AuditEvent;
import com.dorlatro.audit.AuditEventCategory;
import com.dorlatro.audit.AuditEventPriority;

import java.util.Date;
import java.util.LinkedList;
import java.util.List;

public abstract class AuditEventBuilder
{
    
protected abstract String getLocalEventSource();
protected abstract String getLocalActor();
    
private AuditEvent auditEvent = null;

/**
 * Kept across newEvent calls and put ahead of the per-event entries in every event that
 * getAuditEvent returns.
 */
private List<AuditActionData>stickyList = new LinkedList<AuditActionData>();

public AuditEvent getAuditEvent()
{
if (auditEvent == null) return null;
// Sticky entries go at index 0 of the returned event's action list, keeping the order they were
// added in.
AuditEvent ae = new AuditEvent(auditEvent);
if (!stickyList.isEmpty()) ae.getActionDataSet().addAll(0, stickyList);
return ae;
}

public void newEvent 
    (AuditEventPriority priority,
     AuditEventCategory category,
     String action,
     String subject)
{
auditEvent = new AuditEvent();
auditEvent.setEventPriority(priority);
auditEvent.setEventCategory(category);
auditEvent.setEventSource(getLocalEventSource());
auditEvent.setEventActor(getLocalActor());
auditEvent.setEventAction(action);
auditEvent.setActionSubject(subject);
auditEvent.setEventDateTime(new Date());
}

public void newEvent
    (AuditEventPriority priority,
     AuditEventCategory category,
     String action)
{
// The subject defaults to the local event source.
newEvent(priority, category, action, getLocalEventSource());
}
   
public void addStickyActionData (String tag, String value)
{
AuditActionData aad = new AuditActionData();
aad.setTag(tag);
aad.setValue(value);
stickyList.add(aad);
}

public void addStickyActionData (String tagCategory, String tag, String value)
{
// For example, ("net", "host", "a") stores the tag "net | host" with the value "a".
String t = tagCategory + " | " + tag;
addStickyActionData(t, value);
}

public void clearStickyActionData ()
{
stickyList.clear();
}
    
public void addActionData (String tag, String value)
{
// Throws IllegalStateException until newEvent has been called at least once.
if (auditEvent == null) throw new IllegalStateException();
AuditActionData aad = new AuditActionData();
aad.setTag(tag);
aad.setValue(value);
auditEvent.getActionDataSet().add(aad);
}

public void addActionData (String tag, String[] values)
{
String v = "";
// The separator is added only between elements, so {"a","b","c"} gives "a | b | c", {"a"} gives
// "a" and an empty array gives "".
for (int i=0;i<values.length;i++)
    {
    v+=values[i];
    if (i<values.length-1)
	{
	v+=" | ";
	}
    }
addActionData(tag, v);
}

public void addActionData (String tagCategory, String tag, String value)
{
String t = tagCategory + " | " + tag;
addActionData(t, value);
}

public void addActionData (String tagCategory, String tag, String[] values)
{
String t = tagCategory + " | " + tag;
String v = "";
for (int i=0;i<values.length;i++)
    {
    v+=values[i];
    if (i<values.length-1)
	{
	v+=" | ";
	}
    }
addActionData(t, v);
}

public void addActionData (String tagCategory, String tagSubCategory, String tag, String value)
{
// For example, ("x", "y", "z", v) gives the tag "x | y | z".
String t = tagCategory + " | " + tagSubCategory + " | " + tag;
addActionData(t, value);
}

public void addActionData (String tagCategory, String tagSubCategory, String tag, String[] values)
{
String t = tagCategory + " | " + tagSubCategory + " | " + tag;
String v = "";
for (int i=0;i<values.length;i++)
    {
    v+=values[i];
    if (i<values.length-1)
	{
	v+=" | ";
	}
    }
addActionData(t, v);
}

}
