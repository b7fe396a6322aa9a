package com.dorlatro.metadata;

/**
 * NONE asks for no ordering; FIFO is oldest first, LIFO newest first.
 */
public enum SessionMetaDataOrder
{
	NONE,
	FIFO,	// First-In, First-Out
	LIFO;	// Last-In, First-Out
}
