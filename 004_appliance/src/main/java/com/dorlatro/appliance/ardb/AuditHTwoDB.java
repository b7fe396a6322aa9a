package com.dorlatro.appliance.ardb;

import com.dorlatro.db.HTwoDB;

/**
 * 
 * The audit event database on H2, shared by the whole process.
 *
 */
public class AuditHTwoDB extends HTwoDB {

	private static AuditHTwoDB instance = null;

	public static synchronized AuditHTwoDB getInstance() {
		if (instance == null) {
			instance = new AuditHTwoDB();
		}
		return instance;
	}

	private AuditHTwoDB() {
		super(AuditDB.PU_NAME);
	}
}
