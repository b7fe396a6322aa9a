/*
 * Holds the parts of a dialled number and joins them into a digit string.
 */
package com.dorlatro.protocol.vrp;

public class AnnNumber {
	public enum Type { INDIVIDUAL, GROUP };
	public enum FleetSize { MINI, SMALL, LARGE };
	
	public Type type = Type.INDIVIDUAL;
	public FleetSize fleetSize = FleetSize.LARGE;
	public int l = 7;
	public int p = 0; // Prefix in large & small fleet systems
	public int rr = 0;
	public int uu = 0;
	
	/**
	 * Example: LARGE, l=7, p=5, rr=12, uu=345 gives "7", "05", "12", "345", which is "70512345".
	 */
	public String toString()
	{
		StringBuffer	sb = new StringBuffer();
		sb.append(l);
		switch (fleetSize)
		{
		case MINI: if (rr < 10) sb.append("0"); break;
		case SMALL: sb.append(p); if (rr < 10) sb.append("0"); break;
		case LARGE: if (p < 10) sb.append("0"); sb.append(p); break;
		}
		sb.append(rr);
		sb.append(uu);	
		return sb.toString();
	}
}
