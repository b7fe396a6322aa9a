package com.dorlatro.protocol.sip.siprec.orm;

public class SiprecNameID 
{
	public String aor = null;
	public String name = null;
	public String language = null;
	
	public SiprecNameID()
	{
	}
	
	public SiprecNameID(SiprecNameID o)
	{
		this.aor = o.aor;
		this.name = o.name;
		this.language = o.language;
	}
	
}
