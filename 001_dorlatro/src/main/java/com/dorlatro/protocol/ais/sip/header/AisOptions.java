/*
 * Implements the Ais-Options header on the jain-sip ParametersHeader, keeping every setting in the
 * inherited parameter list rather than in fields. Five settings are presence flags that are either
 * added with no value or removed. Priority, channel and slot are range-checked ints, and method is
 * a string that reads as PACTS when absent. The int and string setters remove the old entry before
 * adding the new one, so each name is held once, and setValue refuses raw text, so the typed
 * setters are the only way to fill the header.
 */
package com.dorlatro.protocol.ais.sip.header;

import gov.nist.core.NameValue;
import gov.nist.javax.sip.header.ParametersHeader;

import java.text.ParseException;
import java.util.Iterator;

import javax.sip.header.ExtensionHeader;

/**
 * SIP Options Header.
 * 
 *
 */
public class AisOptions extends ParametersHeader implements AisOptionsHeader, ExtensionHeader {
	
	private static final long serialVersionUID = 2813771352083685151L;

	/**
	 * Writes each parameter as name or name=value, joined by commas with no trailing separator.
	 * For example, the bcast flag plus priority 2 gives "bcast,priority=2", in the list's
	 * iteration order.
	 */
	protected StringBuilder encodeBody(StringBuilder buffer) {
		Iterator<String> itr = this.getParameterNames();
		
		while (itr.hasNext()) {
			String name = itr.next();
			String value = this.getParameter(name);
			buffer.append(name);
			// Null or empty values, such as those the flag setters store, produce the bare name
			// with no equals sign.
			if (value != null && !"".equals(value)) {
				buffer.append("=").append(value);
			}
			if (itr.hasNext()) {
				buffer.append(",");
			}
					
		}
		
		return buffer;
	}
	
	public AisOptions() {
		super(NAME);
	}
	
	@Override
	public boolean equals(Object obj) {
		if (this == obj) {
			return true;
		}
		// The class check after super.equals means a subclass instance never equals a plain
		// AisOptions, and equality then rests only on the parameter lists.
		if (!super.equals(obj)) {
			return false;
		}
		if (getClass() != obj.getClass()) {
			return false;
		}
		AisOptions o = (AisOptions) obj;
		return this.equalParameters(o);
	}

	@Override
	public void setValue(String value) throws ParseException {
		// Any text, even well-formed text, fails with ParseException at offset 0.
		throw new ParseException(value, 0);
	}
	
	/************************************************************
	 * BCAST Parameter Methods
	 ************************************************************/

	@Override
	public boolean isBroadcast() {
		// Only presence counts: the setter stores an empty value, so any non-null result reads as
		// true. Every flag getter below uses the same test.
		String value = getParameter(BCAST);
		return value != null ? true : false;
	}

	@Override
	public void setBroadcast(boolean bcast) {
		if (bcast) {
			// The hasParameter check stops a second call with true from adding a duplicate entry,
			// and false removes the entry whether or not it is present.
			if (!hasParameter(BCAST)) {
				NameValue nv = new NameValue(BCAST, "", true);
				setParameter(nv);
			}
		} else {
			removeParameter(BCAST);
		}

	}
	
	/************************************************************
	 * OVCM Parameter Methods
	 ************************************************************/

	@Override
	public boolean isOpenVoiceChannel() {
		String value = getParameter(OVCM);
		return value != null ? true : false;
	}

	@Override
	public void setOpenVoiceChannel(boolean ovcm) {
		if (ovcm) {
			if (!hasParameter(OVCM)) {
				NameValue nv = new NameValue(OVCM, "", true);
				setParameter(nv);
			}
		} else {
			removeParameter(OVCM);
		}
	}
	
	/************************************************************
	 * DUPLEX Parameter Methods
	 ************************************************************/

	@Override
	public boolean isDuplex() {
		String value = getParameter(DUPLEX);
		return value != null ? true : false;
	}

	@Override
	public void setDuplex(boolean duplex) {
		if (duplex) {
			if (!hasParameter(DUPLEX)) {
				NameValue nv = new NameValue(DUPLEX, "", true);
				setParameter(nv);
			}
		} else {
			removeParameter(DUPLEX);
		}
	}

	/************************************************************
	 * ENCRYPT-RQ Parameter Methods
	 ************************************************************/

	@Override
	public boolean isEncrypRequest() {
		String value = getParameter(ENCRYPT_RQ);
		return value != null ? true : false;
	}

	@Override
	public void setEncryptRequest(boolean encryptRq) {
		if (encryptRq) {
			if (!hasParameter(ENCRYPT_RQ)) {
				NameValue nv = new NameValue(ENCRYPT_RQ, "", true);
				setParameter(nv);
			}
		} else {
			removeParameter(ENCRYPT_RQ);
		}
	}
	
	/************************************************************
	 * ENCRYPTED Parameter Methods
	 ************************************************************/
	
	@Override
	public boolean isEncrypted() {
		String value = getParameter(ENCRYPTED);
		return value != null ? true : false;
	}

	@Override
	public void setEncrypted(boolean encrypted) {
		if (encrypted) {
			if (!hasParameter(ENCRYPTED)) {
				NameValue nv = new NameValue(ENCRYPTED, "", true);
				setParameter(nv);
			}
		} else {
			removeParameter(ENCRYPTED);
		}
	}
	
	/************************************************************
	 * PRIORITY Parameter Methods
	 ************************************************************/
	
	@Override
	public int getPriority() {
		// The value comes from the inherited getParameterAsInt, so the result for an absent
		// priority is whatever that method returns for a missing name.
		return this.getParameterAsInt(AisOptionsHeader.PRIORITY);
	}
	
	@Override
	public void setPriority(int priority) {
		// Only 0 to 3 pass. A value such as 4 or -1 throws before the stored value is touched, so
		// a rejected call leaves the header unchanged.
		if (priority < 0 || priority > 3) {
			throw new IllegalArgumentException("Accepting priority between 0 and 3, inclusive");
		}		
		// Removing first makes the new value replace the old one rather than sit beside it.
		this.removeParameter(AisOptionsHeader.PRIORITY);
		this.setParameter(AisOptionsHeader.PRIORITY, priority);
	}
	
	/************************************************************
	 * CHANNEL Parameter Methods
	 ************************************************************/
	
	@Override
	public int getChannel() {
		return this.getParameterAsInt(CHANNEL);
	}
	
	@Override
	public void setChannel(int channel) {
		if (channel < 0) {
			throw new IllegalArgumentException("Accepting channel 0 or grater");
		}		
		this.removeParameter(CHANNEL);
		this.setParameter(CHANNEL, channel);
	}
	
	/************************************************************
	 * SLOT Parameter Methods
	 ************************************************************/
	
	@Override
	public int getSlot() {
		return this.getParameterAsInt(SLOT);
	}
	
	@Override
	public void setSlot(int slot) {
		// Only 1 and 2 are accepted, so 0 can never be stored as a slot.
		if (slot < 1 || slot > 2) {
			throw new IllegalArgumentException("Accepting slot 1 or 2");
		}		
		this.removeParameter(SLOT);
		this.setParameter(SLOT, slot);
	}
	
	/************************************************************
	 * METHOD Parameter Methods
	 ************************************************************/
	
	@Override
	public String getMethod() {
		String value = this.getParameter(METHOD);
		if (value == null) {
			// Default is PACTS
			return PACTS;
		}
		return value;
	}
	
	@Override
	public void setMethod(String method) {
		// Null is rejected but an empty string is not. An empty method encodes as the bare name,
		// and getMethod then returns it as empty rather than PACTS.
		if (method == null) {
			throw new IllegalArgumentException("Method not specified");
		}
		this.removeParameter(METHOD);
		try {
			this.setParameter(METHOD, method);
		} catch (ParseException e) {
			// Cannot occur
		}
	}
	
}
