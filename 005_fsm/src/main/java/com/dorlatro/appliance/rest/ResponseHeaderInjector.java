package com.dorlatro.appliance.rest;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import javax.ws.rs.core.MultivaluedMap;

import org.apache.cxf.jaxrs.impl.MetadataMap;
import org.apache.cxf.message.Message;
import org.apache.cxf.phase.AbstractPhaseInterceptor;
import org.apache.cxf.phase.Phase;
import org.apache.cxf.helpers.CastUtils;

/**
 * Out interceptor adding the given headers to every REST response.
 *
 */
public class ResponseHeaderInjector extends AbstractPhaseInterceptor<Message> {

	private MultivaluedMap<String, Object> headers;

	/**
	 * Constructor
	 * @param headers the headers added to every response
	 */
	public ResponseHeaderInjector(MultivaluedMap<String, Object> headers) {
		// before the JAX-RS response is marshalled, which keeps the headers found
		super(Phase.PRE_MARSHAL);
		this.headers = headers;
	}

	@Override
	public void handleMessage(Message message) {
		Map<String, List<Object>> protocolHeaders = CastUtils.cast((Map<?, ?>) message.get(Message.PROTOCOL_HEADERS));
		if (protocolHeaders == null) {
			protocolHeaders = new MetadataMap<String, Object>();
			message.put(Message.PROTOCOL_HEADERS, protocolHeaders);
		}
		for (Map.Entry<String, List<Object>> header : headers.entrySet()) {
			protocolHeaders.put(header.getKey(), new ArrayList<Object>(header.getValue()));
		}
	}
}
