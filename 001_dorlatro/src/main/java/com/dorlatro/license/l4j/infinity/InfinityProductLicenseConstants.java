/*
 * Derives per-service session names by appending a service suffix to a shared prefix. For example,
 * "sessions-" plus "trvr-mms" gives "sessions-trvr-mms".
 */
package com.dorlatro.license.l4j.infinity;

public class InfinityProductLicenseConstants {

	/**
	 * The derived fields are computed once when the class initializes, so a later assignment to
	 * this prefix does not change them.
	 */
	public static String SCF_SESSIONS_BASE = "sessions-";
	public static String SCF_COCKIT_SESSIONS = SCF_SESSIONS_BASE + "trvr-cockpit";
	
	public static String SCF_ARRS_SESSIONS = SCF_SESSIONS_BASE + "trvr-arrs";
	public static String SCF_CFSRS_SESSIONS = SCF_SESSIONS_BASE + "trvr-cfsrs";
	public static String SCF_MDRS_SESSIONS = SCF_SESSIONS_BASE + "trvr-mdrs";
	public static String SCF_PRRS_SESSIONS = SCF_SESSIONS_BASE + "trvr-prrs";

	public static String SCF_MMS_SESSIONS = SCF_SESSIONS_BASE + "trvr-mms";
	public static String SCF_MRS_SESSIONS = SCF_SESSIONS_BASE + "trvr-mrs";
	public static String SCF_RTPMS_SESSIONS = SCF_SESSIONS_BASE + "trvr-rtpms";
	public static String SCF_RTSPMS_SESSIONS = SCF_SESSIONS_BASE + "trvr-rtspms";
	public static String SCF_SIPMS_SESSIONS = SCF_SESSIONS_BASE + "trvr-sipms";
	public static String SCF_TFXMS_SESSIONS = SCF_SESSIONS_BASE + "trvr-tfxms";
	public static String SCF_VRPMS_SESSIONS = SCF_SESSIONS_BASE + "trvr-vrpms";
	public static String SCF_ADCMS_SESSIONS = SCF_SESSIONS_BASE + "trvr-adcms";
	
}
