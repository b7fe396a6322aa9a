/*
 * Holds a prefix, fleet and number, which toString joins as plain decimals.
 */
package com.dorlatro.protocol.vrp;

public class DmrNumber {
	public enum Type { INDIVIDUAL, GROUP, ALLMSIDL, ALLMSIDZ, ALLMSID };
	
	public Type type = Type.INDIVIDUAL;
	public int prefix = 0;
	public int fleet = 0;
	public int number = 0;
	
	/**
	 * The type is not in the output; prefix 328, fleet 20, number 905 gives "32820905".
	 */
	public String toString()
	{
		StringBuffer	sb = new StringBuffer();
		sb.append(prefix);
		sb.append(fleet);
		sb.append(number);
		return sb.toString();
	}
}
