package com.dorlatro.protocol.otar;

/**
 * Key wrapping algorithm strategy.
 */
interface OtarKeyWrapperStrategy {
	/**
	 * Implementations turn a plaintext key into a wrapped key block, and unwrap reverses it.
	 */
	byte[] wrap(byte[] key) throws OtarException;
	byte[] unwrap(byte[] keyBlock) throws OtarException;
}
