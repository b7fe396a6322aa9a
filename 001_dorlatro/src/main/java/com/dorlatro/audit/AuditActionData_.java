package com.dorlatro.audit;


import javax.persistence.metamodel.SingularAttribute;
import javax.persistence.metamodel.StaticMetamodel;

/**
 * JPA static meta-model definition class for AuditActionData
 *
 */
@StaticMetamodel(AuditActionData.class)
public class AuditActionData_ {
	public static volatile SingularAttribute<AuditActionData, Long> id;
	public static volatile SingularAttribute<AuditActionData, Long> version;
	public static volatile SingularAttribute<AuditActionData, AuditEvent> auditEvent;
	public static volatile SingularAttribute<AuditActionData, String> tag;
	public static volatile SingularAttribute<AuditActionData, String> value;
}
