package com.dorlatro.protocol.sip.siprec.orm;

import java.util.ArrayList;
import java.util.Date;
import java.util.Hashtable;
import java.util.List;
import java.util.Map;

public class SiprecCommsSession 
{
	public int version = 1;
	public String id = null;
	public Date startTime = null;
	public Date stopTime = null;
	public Map<String, SiprecAssociation> pAssociationMap = new Hashtable<String, SiprecAssociation>();
	public Map<String, SiprecAssociation> msAssociationMap = new Hashtable<String, SiprecAssociation>();
	
	/** Views of this session within its recording session, set by {@link #link(SiprecRecordingSession)} */
	public Date associateTime = null;
	public Date disassociateTime = null;
	public SiprecCommsSessionGroup csGroup = null;
	public List<SiprecParticipant> pList = new ArrayList<SiprecParticipant>();
	public List<SiprecMediaStream> msList = new ArrayList<SiprecMediaStream>();
	
	public SiprecCommsSession()
	{
	}
	
	public SiprecCommsSession(SiprecCommsSession o)
	{
		this.version = o.version;
		this.id = o.id;
		this.startTime = (o.startTime == null) ? null : new Date(o.startTime.getTime());
		this.stopTime = (o.stopTime == null) ? null : new Date(o.stopTime.getTime());
		for(Map.Entry<String, SiprecAssociation> e : o.pAssociationMap.entrySet())
		{
			this.pAssociationMap.put(e.getKey(), new SiprecAssociation(e.getValue()));
		}
		for(Map.Entry<String, SiprecAssociation> e : o.msAssociationMap.entrySet())
		{
			this.msAssociationMap.put(e.getKey(), new SiprecAssociation(e.getValue()));
		}
	}
	
	/**
	 * Resolve this session's group, participants (with their times in this session) and media
	 * streams from the associations held in the recording session.
	 * @param rs The recording session holding this session
	 */
	public void link(SiprecRecordingSession rs)
	{
		SiprecAssociation a = rs.csAssociationMap.get(id);
		this.associateTime = (a == null) ? startTime : a.associateTime;
		this.disassociateTime = (a == null) ? stopTime : a.disassociateTime;
		
		this.csGroup = null;
		for(SiprecCommsSessionGroup csg : rs.csGroupList)
		{
			if(csg.csAssociationMap.containsKey(id))
				this.csGroup = csg;
		}
		
		this.pList.clear();
		for(SiprecParticipant p : rs.pList)
		{
			SiprecAssociation pa = pAssociationMap.get(p.id);
			if(pa == null)
				continue;
			SiprecParticipant cp = new SiprecParticipant(p);
			cp.associateTime = pa.associateTime;
			cp.disassociateTime = pa.disassociateTime;
			this.pList.add(cp);
		}
		
		this.msList.clear();
		for(SiprecMediaStream ms : rs.msList)
		{
			if(msAssociationMap.containsKey(ms.id))
				this.msList.add(ms);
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
		SiprecCommsSession other = (SiprecCommsSession) obj;
		return (id == null) ? other.id == null : id.equals(other.id);
	}
	
}
