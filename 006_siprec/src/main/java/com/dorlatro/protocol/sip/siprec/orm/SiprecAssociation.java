/*
 * Holds the times an item was associated and disassociated; the copy constructor gives each
 * non-null Date its own instance, so a copy's dates are separate from the source's.
 */
package com.dorlatro.protocol.sip.siprec.orm;

import java.util.Date;

public class SiprecAssociation 
{
	public Date associateTime = null;
	public Date disassociateTime = null;
		
	public SiprecAssociation() 
	{
	}
	
	public SiprecAssociation(SiprecAssociation o)
	{
		this.associateTime = (o.associateTime == null) ? null : new Date(o.associateTime.getTime());
		this.disassociateTime = (o.disassociateTime == null) ? null : new Date(o.disassociateTime.getTime());
	}
	
}
