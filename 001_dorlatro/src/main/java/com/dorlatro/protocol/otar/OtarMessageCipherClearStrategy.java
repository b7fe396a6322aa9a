/*
 * Plaintext strategy. encrypt places the serialized KMM unchanged in a new preamble. decrypt
 * parses the body back into a KMM after checking that the preamble reports the CLEAR algorithm.
 */
package com.dorlatro.protocol.otar;

import com.dorlatro.protocol.otar.kmm.OtarAlgorithmId;
import com.dorlatro.protocol.otar.kmm.OtarKmm;
import com.dorlatro.protocol.otar.kmm.OtarKmmPreamble;

/**
 * Plaintext (no encryption) implementation
 * 
 */
 class OtarMessageCipherClearStrategy implements OtarMessageCipherStrategy {
	public OtarKmmPreamble encrypt(OtarKmm kmm) throws OtarException {
		if (kmm == null) {
			throw new IllegalArgumentException("KMM not specified");
		}
		
		OtarKmmPreamble kmmPreamble = new OtarKmmPreamble();
		kmmPreamble.setBody(kmm.asBytes());
		
		return kmmPreamble;
	}
	
	public OtarKmm decrypt(OtarKmmPreamble kmmPreamble) throws OtarException {
		if (kmmPreamble == null) {
			throw new IllegalArgumentException("KMM preamble not specified");
		}		
		// A preamble marked with any other algorithm is refused rather than parsed as plaintext.
		if (kmmPreamble.getMiBlock().getAlgId() != OtarAlgorithmId.CLEAR) {
			throw new OtarException("KMM may be encrypted"+
					", algoritham ID: "+kmmPreamble.getMiBlock().getAlgId());
		}
		// An empty body is rejected before parsing.
		if (kmmPreamble.getBody().length <= 0) {
			throw new OtarException("Preamble without a KMM");
		}
		
		OtarKmm kmm = new OtarKmm(kmmPreamble.getBody());

		return kmm;
	}
}
