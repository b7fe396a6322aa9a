package com.dorlatro.protocol.mpt;

/**
 *	MPT1343 compliant number.
 */
public class Mpt1343Number
{
	/**
	 * Type (group or individual)
	 */
	public enum Type { INDIVIDUAL, GROUP; }
	/**
	 * Unit type
	 */
	public Type type        = Type.INDIVIDUAL;
	/**
	 * Prefix
	 */
	public int  prefix      = 0;
	/**
	 * Fleet identifier.
	 */
	public int  fleet       = 0;
	/**
	 * Radio/Group number
	 */
	public int  number      = 0;

    /**
     * Get a string representation of this object.
     * @return a string representation of this object.
     */
    @Override
	public String toString()
	{
		StringBuffer buf = new StringBuffer();
		// The parts are joined without padding or separators, and the type is left out. Prefix
		// 201, fleet 2001 and number 20 give "201200120".
		buf.append( this.prefix );
		buf.append( this.fleet );
		buf.append( this.number );
		return buf.toString();
	}
	
}
