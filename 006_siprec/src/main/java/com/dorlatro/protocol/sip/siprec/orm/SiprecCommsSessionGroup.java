package com.dorlatro.protocol.sip.siprec.orm;

import java.util.Hashtable;
import java.util.Map;

public class SiprecCommsSessionGroup 
{
	public int version = 1;
	public String id = null;
	public Map<String, SiprecAssociation> csAssociationMap = new Hashtable<String, SiprecAssociation>();
	
	public SiprecCommsSessionGroup()
	{
	}
	
	public SiprecCommsSessionGroup(SiprecCommsSessionGroup o)
	{
		this.version = o.version;
		this.id = o.id;
		for(Map.Entry<String, SiprecAssociation> e : o.csAssociationMap.entrySet())
		{
			this.csAssociationMap.put(e.getKey(), new SiprecAssociation(e.getValue()));
		}
	}
	
	@Override
	public int hashCode()
	{
		return (id == null) ? 0 : id.hashCode();
	}
	
	@Override
	public boolean equals(Object obj)
	{
		if (this == obj)
			return true;
		if (obj == null || getClass() != obj.getClass())
			return false;
		SiprecCommsSessionGroup other = (SiprecCommsSessionGroup) obj;
		return (id == null) ? other.id == null : id.equals(other.id);
	}
	
}
