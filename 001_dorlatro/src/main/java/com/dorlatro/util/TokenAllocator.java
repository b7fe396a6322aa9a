package com.dorlatro.util;

/**
 * Issues up to a fixed number of tokens (e.g. the licensed number of concurrent sessions).
 * A token is acquired at the start of a session and released at its end.
 */
public class TokenAllocator {

	private final int totalTokens;
	private int issuedTokens;

	public TokenAllocator(int totalTokens) {
		this.totalTokens = totalTokens;
		this.issuedTokens = 0;
	}

	/**
	 * Acquire a token.
	 * 
	 * @return the number of tokens issued, counting this one; 0 if all tokens are issued
	 */
	public synchronized int acquireToken() {
		if (issuedTokens >= totalTokens) return 0;
		return ++issuedTokens;
	}

	/**
	 * Release a token acquired by {@link #acquireToken()}.
	 */
	public synchronized void releaseToken() {
		if (issuedTokens > 0) issuedTokens--;
	}

	public int getTotalTokens() {
		return totalTokens;
	}

	public synchronized int getIssuedTokens() {
		return issuedTokens;
	}

}
