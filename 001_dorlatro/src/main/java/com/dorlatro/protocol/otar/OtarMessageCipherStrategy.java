/*
 * Contract for KMM ciphers: encrypt turns a KMM into a preamble carrying its body, and decrypt
 * turns the preamble back into a KMM.
 */
package com.dorlatro.protocol.otar;

import com.dorlatro.protocol.otar.kmm.OtarKmm;
import com.dorlatro.protocol.otar.kmm.OtarKmmPreamble;

/**
 * Message encryption algorithm strategy.
 */
interface OtarMessageCipherStrategy {
	OtarKmmPreamble encrypt(OtarKmm kmm) throws OtarException;
	OtarKmm decrypt(OtarKmmPreamble kmmPreamble) throws OtarException;	
}
