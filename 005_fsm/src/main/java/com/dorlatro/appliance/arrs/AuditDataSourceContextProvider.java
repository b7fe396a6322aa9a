package com.dorlatro.appliance.arrs;

import com.dorlatro.appliance.ardb.AuditHTwoDB;

import javax.persistence.EntityManager;

import org.apache.cxf.jaxrs.ext.ContextProvider;
import org.apache.cxf.message.Message;

/**
 * Provides every REST request with its own entity manager of the 
 * audit DB (<code>@Context EntityManager</code>); the resource 
 * closes it when the request is done.
 *
 */
public class AuditDataSourceContextProvider implements ContextProvider<EntityManager> {

	@Override
	public EntityManager createContext(Message message) {
		return AuditHTwoDB.getInstance().createEntityManager(true);
	}
}
