/*
 * Holds a dotted version string as four integers and orders versions part by part, from major down
 * to build.
 */
package com.dorlatro.config;

public class ApplicationVersion
{
	private int
		major, minor, patch, build;
	public ApplicationVersion(
			String v)
	{
		major = minor = patch = build = 0;
		// The split is on a literal dot. Missing or non-numeric parts stay 0 and parts past the
		// fourth are ignored, so "2.x.5" gives 2.0.5.0.
		String vt[] = v.split("\\.");
		if ( 1 <= vt.length )
			try {major=Integer.parseInt(vt[0]);}catch(NumberFormatException e){}
		if ( 2 <= vt.length )
			try {minor=Integer.parseInt(vt[1]);}catch(NumberFormatException e){}
		if ( 3 <= vt.length )
			try {patch=Integer.parseInt(vt[2]);}catch(NumberFormatException e){}
		if ( 4 <= vt.length )
			try {build=Integer.parseInt(vt[3]);}catch(NumberFormatException e){}
	}
	/**
	 * Returns 1 when this version is higher than av, -1 when lower and 0 when equal. For example,
	 * 2.1 against 2.0.9 gives 1, decided at the minor part.
	 */
	public int compareTo(
			ApplicationVersion av)
	{
		if ( av.major < major )
			return 1;
		if ( av.major > major )
			return -1;
		if ( av.minor < minor )
			return 1;
		if ( av.minor > minor )
			return -1;
		if ( av.patch < patch )
			return 1;
		if ( av.patch > patch )
			return -1;
		if ( av.build < build )
			return 1;
		if ( av.build > build )
			return -1;
		return 0;
	}
	public int getMajor()
	{
		return major;
	}
	public int getMinor()
	{
		return minor;
	}
	public int getPatch()
	{
		return patch;
	}
	public int getBuild()
	{
		return build;
	}
}
