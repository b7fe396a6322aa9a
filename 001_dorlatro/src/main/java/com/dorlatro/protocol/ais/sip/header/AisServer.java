/*
 * Implements the Server header as a networkName=networkType pair held in fields, followed by
 * version and instance kept in the inherited parameter list. Every setter rejects null or blank
 * text, and the two string parameters are removed before being set, so each appears once. The body
 * is written only when both fields are set, and equality compares both fields and the parameters.
 */
package com.dorlatro.protocol.ais.sip.header;

import gov.nist.javax.sip.header.ParametersHeader;

import java.text.ParseException;
import java.util.Objects;

import javax.sip.header.ExtensionHeader;

/**
 * The <code>Server</code> SIP header.
 * 
 *
 */
public class AisServer extends ParametersHeader implements AisServerHeader, ExtensionHeader {

	private static final long serialVersionUID = 2893201909320083508L;
	
	private String networkName;
	private String networkType;
	
	protected StringBuilder encodeBody(StringBuilder buffer) {
		
		// Until both name and type are set the body stays empty, and any stored version or
		// instance is left out of the output too. For example, name netA, type trunk and version 2
		// encode as "netA=trunk;version=2".
		if (this.networkName != null && this.networkType != null) {
			buffer.append(this.networkName).append("=").append(this.networkType);
			
			// The semicolon is written only when a parameter follows, so a bare pair has no
			// trailing separator.
			if (!parameters.isEmpty()) {
				buffer.append(";");
				parameters.encode(buffer);
			}
		}
		
		return buffer;
    }
    
    public AisServer() {
		super(NAME);
	}

	@Override
	public boolean equals(Object obj) {
		if (this == obj) {
			return true;
		}
		if (!super.equals(obj)) {
			return false;
		}
		if (getClass() != obj.getClass()) {
			return false;
		}
		AisServer other = (AisServer) obj;
		return Objects.equals(networkName, other.networkName)
				&& Objects.equals(networkType, other.networkType) && equalParameters(other);
	}

	@Override
	public void setValue(String value) throws ParseException {
		// Raw text is never parsed, so the header must be built through the setters.
		throw new ParseException(value, 0);
	}
	
	@Override
	public String getNetworkName() {
		return this.networkName;
	}

	@Override
	public void setNetworkName(String networkName) {
		if (networkName == null || networkName.trim().isEmpty()) {
			throw new IllegalArgumentException("Network name not specified");
		}
		this.networkName = networkName;
	}

	@Override
	public String getNetworkType() {
		return this.networkType;
	}

	@Override
	public void setNetworkType(String networkType) {
		if (networkType == null || networkType.trim().isEmpty()) {
			throw new IllegalArgumentException("Network type not specified");
		}
		this.networkType = networkType;
	}
	
	@Override
	public String getVersion() {
		return this.getParameter(VERSION);
	}
	
	@Override
	public void setVersion(String version) {
		if (version == null || version.trim().isEmpty()) {
			throw new IllegalArgumentException("Version not specified");
		}
		this.removeParameter(VERSION);
		try {
			this.setParameter(VERSION, version);
		} catch(ParseException e) {
			// never happens
		}
	}
	
	@Override
	public String getInstance() {
		return this.getParameter(INSTANCE);
	}
	
	@Override
	public void setInstance(String instance) {
		if (instance == null || instance.trim().isEmpty()) {
			throw new IllegalArgumentException("Instance not specified");
		}
		this.removeParameter(INSTANCE);
		try {
			this.setParameter(INSTANCE, instance);
		} catch(ParseException e) {
			// never happens
		}
	}

}
