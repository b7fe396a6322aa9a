package com.dorlatro.license.tral;

/**
 * Constants of TRAL activation licences.
 */
public class ActivationLicenseConstants {

	/** The signed custom feature name that a TRAL key's session count answers to. */
	public static final String SCF_SESSIONS = "sessions";

}
