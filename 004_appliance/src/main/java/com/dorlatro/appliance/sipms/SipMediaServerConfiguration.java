/*
 * Validates and stores the media server's settings through typed getters and setters over a
 * property store held by the superclass. Setters check a value before writing it, and getters
 * check the stored text again on every read, so a bad value edited straight into the file is
 * rejected when it is read. The optional public addresses and ports use an empty string for "not
 * set", which reads back as null or -1. Address-of-record bindings are kept as a list of strings,
 * with passwords encrypted on write and decrypted on read, and the private validate method checks
 * each binding in both directions.
 */
package com.dorlatro.appliance.sipms;

import com.dorlatro.api.rmm.jmx.SipAoRBinding;
import com.dorlatro.api.rmm.jmx.SipMediaServerConfigurationMXBean;
import com.dorlatro.config.ApplicationConfiguration;
import com.dorlatro.security.PasswordUtility;

import gov.nist.javax.sip.address.AddressFactoryImpl;

import java.text.ParseException;
import java.util.Vector;

import javax.sip.address.AddressFactory;

/**
 * This class provides the configuration interface for the Media "server" application.
 */
public class SipMediaServerConfiguration extends ApplicationConfiguration implements SipMediaServerConfigurationMXBean
{
	/**
	 * Used only to parse SIP addresses during binding checks; it is assigned after the superclass
	 * constructor returns, so validate needs a fully built object.
	 */
	private AddressFactory	sipAddressFactory = null;
	
	/**
	 * Checks one binding and throws IllegalArgumentException at the first problem; both binding
	 * accessors rely on this to reject a bad entry.
	 */
	private void validate(SipAoRBinding binding)
	{
		validateAsHostname(binding.getRegistrar());
		
	    // The address is wrapped in "<sip:...>" before parsing, so for example bob@host is parsed
	    // as <sip:bob@host>. The parsed result is discarded, and only whether parsing succeeds
	    // matters.
	    String uri = "<sip:" + binding.getAorAddress() + ">";
	    try
	    {
	    	sipAddressFactory.createAddress(uri);
	    }
	    catch (ParseException e)
	    {
	    	throw new IllegalArgumentException("Invalid SIP URI: " + binding.getAorAddress(), e);
	    }
	    
	    uri = "<sip:" + binding.getLocationAddress() + ">";
	    try
	    {
	    	sipAddressFactory.createAddress(uri);
	    }
	    catch (ParseException e)
	    {
	    	throw new IllegalArgumentException("Invalid SIP URI: " + binding.getLocationAddress(), e);
	    }

	    // The lifetime has a max of 2 Bytes.
	    validateAsTimeout(binding.getLifetime(), 0L, 32767L);

	    // The user and password must come together: a user without a password, or a password
	    // without a user in the check below, fails before either value's own format is checked.
	    if (binding.getUser() != null)
	    {
	    	if (binding.getPassword() == null)
	    	{
	    		throw new IllegalArgumentException("Authetication password not specified");
	    	}

	    	validateAsUser(binding.getUser());
	    }
	    
	    if (binding.getPassword() != null)
	    {
	    	if (binding.getUser() == null)
	    	{
	    		throw new IllegalArgumentException("Authetication user not specified");
	    	}
	    	
	    	validateAsPassword(binding.getPassword());
	    }
	}
	
    /**
     * Constructs the configuration manager using the provided configuration properties.
     *  
     * @param appProperties The application configuration properties
     */
    public SipMediaServerConfiguration(SipMediaServerProperties appProperties)
    {
    	super(appProperties);
    	sipAddressFactory = new AddressFactoryImpl();
    }

	@Override
	public String getSipIp()
	{
        // Checked on every read as well, so a stored value that never went through the setter
        // fails here instead of reaching the server.
        String ip = getAsString(SipMediaServerProperties.SIPMS_SIP_IP);
        validateAsIp(ip);
		return ip;
	}

	@Override
	public void setSipIp(String ipAddress)
	{
		validateAsIp(ipAddress);
		setProperty(SipMediaServerProperties.SIPMS_SIP_IP, ipAddress);
	}

	@Override
	public int getSipPort()
	{
		int port = getAsUnsignedInt(SipMediaServerProperties.SIPMS_SIP_PORT);
		validateAsPort(port);
		return port;
	}

	@Override
	public void setSipPort(int port)
	{
		validateAsPort(port);
		// Ports are stored as decimal text, so 5060 is stored as "5060".
		setProperty(SipMediaServerProperties.SIPMS_SIP_PORT, "" + port);
	}

	@Override
	public boolean isSipTrace()
	{
		return getAsBoolean(SipMediaServerProperties.SIPMS_SIP_TRACE);
	}

	@Override
	public void setSipTrace(boolean sipTrace)
	{
		// Booleans are stored as "yes" or "no", the same form the defaults in
		// SipMediaServerProperties use.
		setProperty(SipMediaServerProperties.SIPMS_SIP_TRACE, (sipTrace ? "yes" : "no"));
	}

	@Override
	public String getRtpIp()
	{
        String ip = getAsString(SipMediaServerProperties.SIPMS_RTP_IP);
        validateAsIp(ip);
		return ip;
	}

	@Override
	public void setRtpIp(String ipAddress)
	{
		validateAsIp(ipAddress);
		setProperty(SipMediaServerProperties.SIPMS_RTP_IP, ipAddress);
	}

	@Override
	public int getRtpPortBase()
	{
		int port = getAsUnsignedInt(SipMediaServerProperties.SIPMS_RTP_PORT_BASE);
		validateAsPort(port);
		return port;
	}

	@Override
	public void setRtpPortBase(int portBase)
	{
		validateAsPort(portBase);
		setProperty(SipMediaServerProperties.SIPMS_RTP_PORT_BASE, "" + portBase);
	}

	@Override
	public String getRtspIp()
	{
        String ip = getAsString(SipMediaServerProperties.SIPMS_RTSP_IP);
        validateAsIp(ip);
		return ip;
	}

	@Override
	public void setRtspIp(String ipAddress)
	{
		validateAsIp(ipAddress);
		setProperty(SipMediaServerProperties.SIPMS_RTSP_IP, ipAddress);
	}

	@Override
	public int getRtspPort()
	{
		int port = getAsUnsignedInt(SipMediaServerProperties.SIPMS_RTSP_PORT);
		validateAsPort(port);
		return port;
	}

	@Override
	public void setRtspPort(int port)
	{
		validateAsPort(port);
		setProperty(SipMediaServerProperties.SIPMS_RTSP_PORT, "" + port);
	}

	@Override
	public String getPublicSipIp()
	{
		// Because the second argument is true, this read can return null, and a null is passed
		// back to the caller without validation.
		String ip = getAsString(SipMediaServerProperties.SIPMS_PUBLIC_SIP_IP, true);
		if (ip != null)
		{
			validateAsIp(ip);
		}
		return ip;
	}

	@Override
	public void setPublicSipIp(String ipAddress)
	{
		// A null or blank address, such as "  ", clears the setting by storing the empty string,
		// the same value as the default.
		if ((ipAddress == null) || 
			("".compareTo(ipAddress.trim()) == 0))
		{
			setProperty(SipMediaServerProperties.SIPMS_PUBLIC_SIP_IP, "");
		}
		else
		{
			validateAsIp(ipAddress);
			setProperty(SipMediaServerProperties.SIPMS_PUBLIC_SIP_IP, ipAddress);
		}
	}

	@Override
	public int getPublicSipPort()
	{
		// An absent port is reported as -1, the same value that setPublicSipPort accepts to clear
		// the setting, so a value read here can be written back unchanged.
		Integer port = getAsUnsignedInt(SipMediaServerProperties.SIPMS_PUBLIC_SIP_PORT, true);
		if (port == null)
		{
			return -1;
		}

		validateAsPort(port);
		return port;
	}

	@Override
	public void setPublicSipPort(int port)
	{
		// Any negative port clears the setting, so -1 stores "", while 0 goes on to
		// validateAsPort.
		if (port < 0)
		{
			setProperty(SipMediaServerProperties.SIPMS_PUBLIC_SIP_PORT, "");
		}
		else
		{
			validateAsPort(port);
			setProperty(SipMediaServerProperties.SIPMS_PUBLIC_SIP_PORT, "" + port);
		}
	}

	@Override
	public String getPublicRtpIp()
	{
		String ip = getAsString(SipMediaServerProperties.SIPMS_PUBLIC_RTP_IP, true);
		if (ip != null)
		{
			validateAsIp(ip);
		}
		return ip;
	}

	@Override
	public void setPublicRtpIp(String ipAddress)
	{
		if ((ipAddress == null) || 
			("".compareTo(ipAddress.trim()) == 0))
		{
			setProperty(SipMediaServerProperties.SIPMS_PUBLIC_RTP_IP, "");
		}
		else
		{
			validateAsIp(ipAddress);
			setProperty(SipMediaServerProperties.SIPMS_PUBLIC_RTP_IP, ipAddress);
		}
	}

	@Override
	public int getPublicRtpPortBase()
	{
		Integer port = getAsUnsignedInt(SipMediaServerProperties.SIPMS_PUBLIC_RTP_PORT_BASE, true);
		if (port == null)
		{
			return -1;
		}
		validateAsPort(port);
		return port;
	}

	@Override
	public void setPublicRtpPortBase(int portBase)
	{
		if (portBase < 0)
		{
			setProperty(SipMediaServerProperties.SIPMS_PUBLIC_RTP_PORT_BASE, "");
		}
		else
		{
			validateAsPort(portBase);
			setProperty(SipMediaServerProperties.SIPMS_PUBLIC_RTP_PORT_BASE, "" + portBase);
		}
	}

	@Override
	public SipAoRBinding[] getSipAorBindings()
	{	
		// Collects every stored entry under the binding base key; when none are stored, the result
		// is an empty array.
		Vector<String> bValueList = getPropertyList(SipMediaServerProperties.SIPMS_AOR_BINDING_BASE);
		SipAoRBinding[] bindings = new SipAoRBinding[bValueList.size()];
		
		for (int idx = 0; idx < bValueList.size(); idx++)
		{
			String 		  bValue = bValueList.get(idx);
			SipAoRBinding binding = new SipAoRBinding(bValue);
           
			// Always returned unencrypted - never returned encrypted
			if (binding.getPassword() != null)
			{
				binding.setPassword(PasswordUtility.decrypt(binding.getPassword()));
			}
			
			// Validation runs after decryption, so validateAsPassword sees plain text, the same
			// form setSipAorBindings checks before encrypting; one bad entry makes the whole read
			// fail.
			validate(binding);
			bindings[idx] = binding;
		}
		
		return bindings;
	}

	@Override
	public void setSipAorBindings(SipAoRBinding[] bindings)
	{
		// Validate first
		for (SipAoRBinding binding : bindings)
		{
			// Every binding is checked before any is encrypted or stored, so one invalid entry
			// leaves the stored list untouched; a null array throws NullPointerException at this
			// loop.
			validate(binding);			
		}
		
		// Save "encrypted"
		Vector<String> bValueList = new Vector<>(bindings.length);
		for (SipAoRBinding binding : bindings)
		{
			// Only save encrypted - *never* save unencrypted
			if (binding.getPassword() != null)
			{
				// This replaces the password on the caller's own binding object, so after the call
				// the passed-in bindings hold the encrypted form.
				binding.setPassword(PasswordUtility.encrypt(binding.getPassword()));
			}
			// Each binding is stored as its toString text, which is the text getSipAorBindings
			// later passes to the SipAoRBinding String constructor.
			bValueList.add(binding.toString());
		}
		
		// Written as one list under the same base key that getSipAorBindings reads.
		setPropertyList(SipMediaServerProperties.SIPMS_AOR_BINDING_BASE, bValueList);
	}

	@Override
	public String getIpcUri()
	{
        String uri = getAsString(SipMediaServerProperties.SIPMS_IPC_URI);
        // The IPC address must pass the URI check on both read and write.
        validateAsUri(uri);
		return uri;
	}
	
	@Override
	public void setIpcUri(String uri)
	{	
		validateAsUri(uri);
		setProperty(SipMediaServerProperties.SIPMS_IPC_URI, uri);
	}

	@Override
	public String getIpcSessionTopic()
	{
        String topic = getAsString(SipMediaServerProperties.SIPMS_IPC_SESSION_TOPIC);
        // Topic names and client IDs share the same id check in both directions.
        validateAsId(topic);
		return topic;
	}

	@Override
	public void setIpcSessionTopic(String topic)
	{
		validateAsId(topic);
		setProperty(SipMediaServerProperties.SIPMS_IPC_SESSION_TOPIC, topic);
	}

	@Override
	public String getIpcSessionTopicClientId()
	{
        String id = getAsString(SipMediaServerProperties.SIPMS_IPC_SESSION_TOPIC_CLIENT_ID);
        validateAsId(id);
		return id;
	}

	@Override
	public void setIpcSessionTopicClientId(String id)
	{	
		validateAsId(id);
		setProperty(SipMediaServerProperties.SIPMS_IPC_SESSION_TOPIC_CLIENT_ID, id);
	}

	@Override
	public boolean isIpcSessionTopicTrace()
	{
		return getAsBoolean(SipMediaServerProperties.SIPMS_IPC_SESSION_TOPIC_TRACE);
	}

	@Override
	public void setIpcSessionTopicTrace(boolean ipcTrace)
	{
		setProperty(SipMediaServerProperties.SIPMS_IPC_SESSION_TOPIC_TRACE, (ipcTrace ? "yes" : "no"));
	}

	@Override
	public String getIpcAuditTopic()
	{
        String topic = getAsString(SipMediaServerProperties.SIPMS_IPC_AUDIT_TOPIC);
        validateAsId(topic);
		return topic;
	}

	@Override
	public void setIpcAuditTopic(String topic)
	{
		validateAsId(topic);
		setProperty(SipMediaServerProperties.SIPMS_IPC_AUDIT_TOPIC, topic);
	}

	@Override
	public String getIpcAuditTopicClientId()
	{
        String id = getAsString(SipMediaServerProperties.SIPMS_IPC_AUDIT_TOPIC_CLIENT_ID);
        validateAsId(id);
		return id;
	}

	@Override
	public void setIpcAuditTopicClientId(String id)
	{	
		validateAsId(id);
		setProperty(SipMediaServerProperties.SIPMS_IPC_AUDIT_TOPIC_CLIENT_ID, id);
	}

	@Override
	public boolean isIpcAuditTopicTrace()
	{
		return getAsBoolean(SipMediaServerProperties.SIPMS_IPC_AUDIT_TOPIC_TRACE);
	}

	@Override
	public void setIpcAuditTopicTrace(boolean ipcTrace)
	{
		setProperty(SipMediaServerProperties.SIPMS_IPC_AUDIT_TOPIC_TRACE, (ipcTrace ? "yes" : "no"));
	}
}
