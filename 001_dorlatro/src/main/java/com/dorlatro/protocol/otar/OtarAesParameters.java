package com.dorlatro.protocol.otar;

/**
 * AES parameters: k key bits, n block bits, L wrapped key bytes, M block bytes.
 */
class OtarAesParameters  {
	public final static int k = 256;
	public final static int n = 128;
	public final static int r = 0;
	/**
	 * L = 40 is a 32-byte key after AES key wrap, which adds an 8-byte integrity block.
	 */
	public final static int L = 40;
	public final static int M = 16;
}
