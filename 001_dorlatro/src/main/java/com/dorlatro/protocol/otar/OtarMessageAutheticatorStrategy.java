/*
 * Contract for MAC algorithms: generateMac fills in a KMM's MAC and verifyMac checks it.
 */
package com.dorlatro.protocol.otar;

import com.dorlatro.protocol.otar.kmm.OtarKmm;

/**
 * MAC algorithm strategy.
 */
interface OtarMessageAutheticatorStrategy {
	OtarKmm generateMac(final OtarKmm kmm) throws OtarException;
	boolean verifyMac(final OtarKmm kmm) throws OtarException;
}
