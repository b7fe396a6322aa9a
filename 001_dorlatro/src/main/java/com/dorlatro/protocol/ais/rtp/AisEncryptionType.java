/*
 * Cipher kinds that AisRtpExtension maps from encryption codes 1, 2, 4, 5, 6 and 0xf.
 */
package com.dorlatro.protocol.ais.rtp;

public enum AisEncryptionType {
	ARC4, DES, AES128, AES256, PROPRIETARY, NONE
}
