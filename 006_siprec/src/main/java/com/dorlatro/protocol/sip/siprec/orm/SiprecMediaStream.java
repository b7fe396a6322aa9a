package com.dorlatro.protocol.sip.siprec.orm;

public class SiprecMediaStream 
{
	public String id = null;
	public String label = null;
	
	public SiprecMediaStream()
	{
	}
	
	public SiprecMediaStream(SiprecMediaStream o)
	{
		this.id = o.id;
		this.label = o.label;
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
		SiprecMediaStream other = (SiprecMediaStream) obj;
		return (id == null) ? other.id == null : id.equals(other.id);
	}
	
}
