/*
 * Names three orderings: none, FIFO and LIFO.
 */
package com.dorlatro.audit;

public enum AuditEventOrder {
	NONE,
	FIFO,
	LIFO
}
