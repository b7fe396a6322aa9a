/*
 * Models a recording session: its id, start and stop times, and lists of media streams,
 * participants, communication sessions and session groups, plus two String-keyed maps of
 * association times. The copy constructor builds an independent deep copy by calling each
 * element's own copy constructor. Equality and hashing depend on the id alone. The lookup methods
 * find a child by id with a linear scan.
 */
package com.dorlatro.protocol.sip.siprec.orm;

import java.util.ArrayList;
import java.util.Date;
import java.util.Hashtable;
import java.util.List;
import java.util.Map;
import java.util.Set;

public class SiprecRecordingSession 
{
	public int version = 1;
	public String id = null;
	public Date startTime = null;
	public Date stopTime = null;
	
	public List<SiprecMediaStream> msList = new ArrayList<SiprecMediaStream>();
	public List<SiprecParticipant> pList = new ArrayList<SiprecParticipant>();
	public List<SiprecCommsSession> csList = new ArrayList<SiprecCommsSession>();
	public List<SiprecCommsSessionGroup> csGroupList = new ArrayList<SiprecCommsSessionGroup>();
	/**
	 * Hashtable refuses null keys and values, so every entry here has a real key and association.
	 */
	public Map<String, SiprecAssociation>  csgAssociationMap = new Hashtable<String, SiprecAssociation>();
	public Map<String, SiprecAssociation> csAssociationMap = new Hashtable<String, SiprecAssociation>();

	
	
	public SiprecRecordingSession()
	{
	}
	
	/**
	 * Copies entry by entry, so changing the copy's lists, maps or dates leaves the source
	 * untouched.
	 */
	public SiprecRecordingSession(SiprecRecordingSession o)
	{
		
		this.version = o.version;
		this.id = (o.id == null) ? null : new String(o.id);
		this.startTime = (o.startTime == null) ? null : new Date(o.startTime.getTime());
		this.stopTime = (o.stopTime == null) ? null : new Date(o.stopTime.getTime());
		
		for(SiprecMediaStream om : o.msList)
		{
			this.msList.add(new SiprecMediaStream(om));
		}
		
		for(SiprecParticipant op : o.pList)
		{
			this.pList.add(new SiprecParticipant(op));
		}
		
		for(SiprecCommsSession oc : o.csList)
		{
			this.csList.add(new SiprecCommsSession(oc));
		}
		
		for(SiprecCommsSessionGroup og : o.csGroupList)
		{
			this.csGroupList.add(new SiprecCommsSessionGroup(og));
		}
		
		// Each association is copied under the same key, giving the copy its own SiprecAssociation
		// objects.
		Set<String> csgSet = o.csgAssociationMap.keySet();
		for(String csg : csgSet)
		{
			SiprecAssociation oa = o.csgAssociationMap.get(csg);
			this.csgAssociationMap.put(csg, new SiprecAssociation(oa));
		}
		
		Set<String> csSet = o.csAssociationMap.keySet();
		for(String cs : csSet)
		{
			SiprecAssociation oa = o.csAssociationMap.get(cs);
			this.csAssociationMap.put(cs, new SiprecAssociation(oa));
		}
				
	}
	
	/**
	 * Uses only id, matching equals; sessions with different contents but the same id hash alike.
	 */
	@Override
	public int hashCode()
	{
		final int prime = 31;
		int result = 1;
		result = prime * result + ((id == null) ? 0 : id.hashCode());
		return result;
	}
	
	/**
	 * Two sessions are equal when both ids are null or the ids match; the lists, maps and times
	 * are ignored.
	 */
	@Override
	public boolean equals(Object obj)
	{
		if (this == obj)
			return true;
		if (obj == null)
			return false;
		if (getClass() != obj.getClass())
			return false;
		SiprecRecordingSession other = (SiprecRecordingSession) obj;
		if (id == null)
		{
			if (other.id != null)
				return false;
		} else if (!id.equals(other.id))
			return false;
		return true;
	}
	
	/**
	 * A null or empty id returns null without scanning; otherwise the first stream whose id
	 * matches is returned, so later duplicates are never found.
	 */
	public SiprecMediaStream getSiprecMediaStream(String id)
	{
		if(id == null || id.length() <= 0)
			return null;
		
		for(SiprecMediaStream ms : this.msList)
		{
			if(id.compareTo(ms.id) == 0)
				return ms;
		}
		
		return null;
	}

	/**
	 * Same scan as getSiprecMediaStream, over pList.
	 */
	public SiprecParticipant getSiprecParticipant(String id)
	{
		if(id == null || id.length() <= 0)
			return null;
		
		for(SiprecParticipant p : this.pList)
		{
			if(id.compareTo(p.id) == 0)
				return p;
		}
		
		return null;
	}

	/**
	 * Same scan as getSiprecMediaStream, over csList.
	 */
	public SiprecCommsSession getSiprecCommsSession(String id)
	{
		if(id == null || id.length() <= 0)
			return null;
		
		for(SiprecCommsSession cs : this.csList)
		{
			if(id.compareTo(cs.id) == 0)
				return cs;
		}
		
		return null;
	}

	
	/**
	 * Same scan as getSiprecMediaStream, over csGroupList.
	 */
	public SiprecCommsSessionGroup getSiprecCommsSessionGroup(String id)
	{
		if(id == null || id.length() <= 0)
			return null;
		
		for(SiprecCommsSessionGroup csg : this.csGroupList)
		{			
			if(id.compareTo(csg.id) == 0)
				return csg;
		}
		
		return null;
	}
	

}
