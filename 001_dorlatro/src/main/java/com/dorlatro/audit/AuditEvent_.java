package com.dorlatro.audit;

import java.util.Date;

import javax.persistence.metamodel.ListAttribute;
import javax.persistence.metamodel.SingularAttribute;
import javax.persistence.metamodel.StaticMetamodel;

/**
 * JPA static meta-model definition class for AuditEvent
 *
 */
@StaticMetamodel(AuditEvent.class)
public class AuditEvent_ {
	public static volatile SingularAttribute<AuditEvent, Long> id;
	public static volatile SingularAttribute<AuditEvent, Long> version;
	public static volatile SingularAttribute<AuditEvent, AuditEventCategory> eventCategory;
	public static volatile SingularAttribute<AuditEvent, AuditEventPriority> eventPriority;
	public static volatile SingularAttribute<AuditEvent, String> eventSource;
	public static volatile SingularAttribute<AuditEvent, String> eventActor;
	public static volatile SingularAttribute<AuditEvent, String> eventAction;
	public static volatile SingularAttribute<AuditEvent, String> actionSubject;
	public static volatile ListAttribute<AuditEvent, AuditActionData> actionDataSet;
	public static volatile SingularAttribute<AuditEvent, Date> eventDateTime;
}
