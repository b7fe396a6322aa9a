/*
 * Gives typed, validated JMX read and write access to the media server's settings, which live as
 * string properties in the ApplicationProperties handed to the parent ApplicationConfiguration.
 * Getters read a key through the parent's typed accessors and, for most keys, validate the result;
 * setters validate first and only then write the string form. Booleans are stored as yes or no,
 * numbers as decimal text, the address scheme as its enum name, MPT1343 fleets as an indexed
 * property list and the ANN fleet as two separate keys.
 */
package com.dorlatro.appliance.vrpms;

import com.dorlatro.api.rmm.jmx.RadioAddressSchemeType;
import com.dorlatro.api.rmm.jmx.RadioAnnFleet;
import com.dorlatro.api.rmm.jmx.RadioMpt1343Fleet;
import com.dorlatro.api.rmm.jmx.VrpMediaServerConfigurationMXBean;
import com.dorlatro.config.ApplicationConfiguration;
import com.dorlatro.config.ApplicationProperties;

import java.util.Vector;

public class VrpMediaServerConfiguration 
	extends ApplicationConfiguration
	implements VrpMediaServerConfigurationMXBean
{
	//	Set the bounds of the VRPMS voice detection activity timeout
	private final long MIN_VOX_TIMEOUT = 2000;
	/**
	 * The getter and the setter both pass these bounds to validateAsTimeout; the default timeout
	 * of 15000 in VrpMediaServerProperties equals this maximum.
	 */
	private final long MAX_VOX_TIMEOUT = 15000;

	//	------------------------------------------------------------------------------------------
	
	public VrpMediaServerConfiguration(ApplicationProperties appProperties)
	{
		super(appProperties);
	}
	
	//	------------------------------------------------------------------------------------------
	
	@Override
	public String getVrpIp() 
	{
		String ip = getAsString(VrpMediaServerProperties.VRPMS_VRP_IP);
		validateAsIp(ip);
		return ip;
	}

	@Override
	public void setVrpIp(String ipAddress) 
	{
		// Validation comes before setProperty so the value is checked before it reaches the
		// properties; the getter checks again because stored values can also come from the loaded
		// file.
		validateAsIp(ipAddress);
		setProperty(VrpMediaServerProperties.VRPMS_VRP_IP, ipAddress);
	}

	@Override
	public int getVrpPort() 
	{
		int port = getAsUnsignedInt(VrpMediaServerProperties.VRPMS_VRP_PORT);
		validateAsPort(port);
		return port;
	}

	@Override
	public void setVrpPort(int port) 
	{
		validateAsPort(port);
		// Appending to an empty string gives the decimal text, so a port of 9999 is stored as
		// "9999".
		setProperty(VrpMediaServerProperties.VRPMS_VRP_PORT, ""+port);
	}

	@Override
	public boolean isVrpTrace() 
	{
		return getAsBoolean(VrpMediaServerProperties.VRPMS_VRP_TRACE);
	}

	@Override
	public void setVrpTrace(boolean vrpTrace) 
	{
		// Written as yes or no, the same spelling the trace defaults use; reading it back is left
		// to getAsBoolean.
		setProperty(VrpMediaServerProperties.VRPMS_VRP_TRACE, (vrpTrace?"yes":"no"));
	}

	@Override
	public long getVoxTimeout() 
	{
		long to = getAsUnsignedLong(VrpMediaServerProperties.VRPMS_VOX_TIMEOUT);
		validateAsTimeout(to, MIN_VOX_TIMEOUT, MAX_VOX_TIMEOUT);
		return to; 
	}

	@Override
	public void setVoxTimeout(long voxTimeout) 
	{
		validateAsTimeout(voxTimeout, MIN_VOX_TIMEOUT, MAX_VOX_TIMEOUT);
		setProperty(VrpMediaServerProperties.VRPMS_VOX_TIMEOUT, ""+voxTimeout);
	}

	@Override
	public int getMaxStreams() 
	{
		// Unlike the other numeric getters, nothing here checks the value beyond the unsigned
		// read, so the default of 0 comes back unchanged.
		int max = getAsUnsignedInt(VrpMediaServerProperties.VRPMS_MAX_STREAMS);
		return max;
	}

	@Override
	public void setMaxStreams(int maxStreams) 
	{
		validateAsUnsignedInt(maxStreams);
		setProperty(VrpMediaServerProperties.VRPMS_MAX_STREAMS, ""+maxStreams);
	}

	@Override
	public RadioAddressSchemeType getAddressSchemeType() 
	{
		String type = getAsString(VrpMediaServerProperties.VRPMS_ADDRESS_SCHEME);
		// Enum.valueOf needs the exact constant name, such as MPT1327, with matching case; any
		// other text throws IllegalArgumentException.
		return RadioAddressSchemeType.valueOf(type);
	}

	@Override
	public void setAddressSchemeType(RadioAddressSchemeType type) 
	{
		// name() gives exactly the text valueOf expects, so a scheme set here reads back as the
		// same constant; a null type fails on name().
		setProperty(VrpMediaServerProperties.VRPMS_ADDRESS_SCHEME, type.name());
	}

	@Override
	public RadioMpt1343Fleet[] getMpt1343Fleets() 
	{
		//	Retrieve the current list of MPT1343 fleet property values.
		Vector<String> fleetValueList = getPropertyList(VrpMediaServerProperties.VRPMS_MPT1343_FLEET_BASE);
		
		//	Push the property values into an array of MPT1343 fleet objects. 
		RadioMpt1343Fleet[] mpt1343Fleets = new RadioMpt1343Fleet[fleetValueList.size()];
		// Each stored value, such as 200;2001;5000;3;3, is parsed by the RadioMpt1343Fleet
		// constructor; an empty list gives a zero-length array, not null.
		for (int idx=0; idx < fleetValueList.size(); idx++)
		{
			String fleetValue = fleetValueList.get(idx);
			mpt1343Fleets[idx] = new RadioMpt1343Fleet(fleetValue);
		}
		return mpt1343Fleets;
	}

	@Override
	public void setMpt1343Fleets(RadioMpt1343Fleet[] mpt1343Fleets)
	{
		//	Handle the unconfigured case.
		if (mpt1343Fleets == null)
		{
			// A null array stores an empty list, the same result as an empty array, so the getter
			// then returns a zero-length array.
			setPropertyList(VrpMediaServerProperties.VRPMS_MPT1343_FLEET_BASE, new Vector<String>());
			return; 
		}
		
		//	Translate the fleet array into a list fleet property values. 
		Vector<String> fleetValueList = new Vector<String>(mpt1343Fleets.length);
		for (RadioMpt1343Fleet fleet: mpt1343Fleets)
		{
			// Reading the fleets back depends on toString producing text that the
			// RadioMpt1343Fleet constructor can parse.
			String fleetValue = fleet.toString();
			fleetValueList.add(fleetValue);
		}
		
		//	Push the list of property values into the configuration file. 
		setPropertyList(VrpMediaServerProperties.VRPMS_MPT1343_FLEET_BASE, fleetValueList);
	}
	
	@Override
	public RadioAnnFleet getAnnFleet() 
	{
		// With true, the read may return null, and a null for either key makes the whole ANN fleet
		// null.
		Integer fpp = getAsUnsignedInt(VrpMediaServerProperties.VRPMS_ANN_FPP, true);
		if (fpp == null)
			return null; 
		validateAsUnsignedInt(fpp.intValue(), true);
		
		Integer mep = getAsUnsignedInt(VrpMediaServerProperties.VRPMS_ANN_MEP, true);
		if (mep == null)
			return null; 
		validateAsUnsignedInt(mep.intValue(), true);
		
		return new RadioAnnFleet(fpp, mep);
	}

	@Override
	public void setAnnFleet(RadioAnnFleet annFleet) 
	{
	    if (annFleet == null)
	    {
	    	// Both keys are blanked together so that no half of an earlier pair remains.
	    	setProperty(VrpMediaServerProperties.VRPMS_ANN_FPP, "");
			setProperty(VrpMediaServerProperties.VRPMS_ANN_MEP, "");
	    }
		else
		{
			setProperty(VrpMediaServerProperties.VRPMS_ANN_FPP, ""+annFleet.getFpp());
			setProperty(VrpMediaServerProperties.VRPMS_ANN_MEP, ""+annFleet.getMep());
		}
	}
	
	//	------------------------------------------------------------------------------------------

	@Override
	public String getIpcUri() 
	{
		String uri = getAsString(VrpMediaServerProperties.VRPMS_IPC_URI);
		// The IPC URI and every topic and client id below are validated on both read and write, in
		// the same way as the VRP address.
		validateAsUri(uri);
		return uri;
	}

	@Override
	public void setIpcUri(String uri) 
	{
		validateAsUri(uri);
		setProperty(VrpMediaServerProperties.VRPMS_IPC_URI, uri);
	}

	@Override
	public String getIpcSessionTopic() 
	{
		String id = getAsString(VrpMediaServerProperties.VRPMS_IPC_SESSION_TOPIC);
		validateAsId(id);
		return id;
	}

	@Override
	public void setIpcSessionTopic(String topic) 
	{
		validateAsId(topic);
		setProperty(VrpMediaServerProperties.VRPMS_IPC_SESSION_TOPIC, topic);
	}

	@Override
	public String getIpcSessionTopicClientId() 
	{
		String id = getAsString(VrpMediaServerProperties.VRPMS_IPC_SESSION_TOPIC_CLIENT_ID);
		validateAsId(id);
		return id;
	}

	@Override
	public void setIpcSessionTopicClientId(String id) 
	{
		validateAsId(id);
		setProperty(VrpMediaServerProperties.VRPMS_IPC_SESSION_TOPIC_CLIENT_ID, id);
	}

	@Override
	public boolean isIpcSessionTopicTrace() 
	{
		return getAsBoolean(VrpMediaServerProperties.VRPMS_IPC_SESSION_TOPIC_TRACE);
	}

	@Override
	public void setIpcSessionTopicTrace(boolean ipcTrace) 
	{
		setProperty(VrpMediaServerProperties.VRPMS_IPC_SESSION_TOPIC_TRACE, (ipcTrace?"yes":"no"));		
	}

	//	------------------------------------------------------------------------------------------
	
	@Override
	public String getIpcAuditTopic() 
	{
		String id = getAsString(VrpMediaServerProperties.VRPMS_IPC_AUDIT_TOPIC);
		validateAsId(id);
		return id;
	}

	@Override
	public void setIpcAuditTopic(String topic) 
	{
		validateAsId(topic);
		setProperty(VrpMediaServerProperties.VRPMS_IPC_AUDIT_TOPIC, topic);
	}

	@Override
	public String getIpcAuditTopicClientId() 
	{
		String id = getAsString(VrpMediaServerProperties.VRPMS_IPC_AUDIT_TOPIC_CLIENT_ID);
		validateAsId(id);
		return id;
	}

	@Override
	public void setIpcAuditTopicClientId(String id) 
	{
		validateAsId(id);
		setProperty(VrpMediaServerProperties.VRPMS_IPC_AUDIT_TOPIC_CLIENT_ID, id);
	}

	@Override
	public boolean isIpcAuditTopicTrace() 
	{
		return getAsBoolean(VrpMediaServerProperties.VRPMS_IPC_AUDIT_TOPIC_TRACE);
	}

	@Override
	public void setIpcAuditTopicTrace(boolean ipcTrace) 
	{
		setProperty(VrpMediaServerProperties.VRPMS_IPC_AUDIT_TOPIC_TRACE, (ipcTrace?"yes":"no"));		
	}
}
