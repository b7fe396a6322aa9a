package com.dorlatro.protocol.sip.siprec.orm;

import java.util.ArrayList;
import java.util.Date;
import java.util.Hashtable;
import java.util.List;
import java.util.Map;

public class SiprecParticipant 
{
	public int version = 1;
	public String id = null;
	public List<SiprecNameID> nameIdList = new ArrayList<SiprecNameID>();
	public Map<String, SiprecAssociation> sendMsAssociationMap = new Hashtable<String, SiprecAssociation>();
	public Map<String, SiprecAssociation> recvMsAssociationMap = new Hashtable<String, SiprecAssociation>();
	
	/** Join and leave time in the communication session that lists this participant (see SiprecCommsSession.pList) */
	public Date associateTime = null;
	public Date disassociateTime = null;
	
	public SiprecParticipant()
	{
	}
	
	public SiprecParticipant(SiprecParticipant o)
	{
		this.version = o.version;
		this.id = o.id;
		for(SiprecNameID on : o.nameIdList)
		{
			this.nameIdList.add(new SiprecNameID(on));
		}
		for(Map.Entry<String, SiprecAssociation> e : o.sendMsAssociationMap.entrySet())
		{
			this.sendMsAssociationMap.put(e.getKey(), new SiprecAssociation(e.getValue()));
		}
		for(Map.Entry<String, SiprecAssociation> e : o.recvMsAssociationMap.entrySet())
		{
			this.recvMsAssociationMap.put(e.getKey(), new SiprecAssociation(e.getValue()));
		}
		this.associateTime = (o.associateTime == null) ? null : new Date(o.associateTime.getTime());
		this.disassociateTime = (o.disassociateTime == null) ? null : new Date(o.disassociateTime.getTime());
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
		SiprecParticipant other = (SiprecParticipant) obj;
		return (id == null) ? other.id == null : id.equals(other.id);
	}
	
}
