package com.dorlatro.protocol.vrp;

/**
 * Call type of a VRP packet (see {@link VrpPacket}).
 */
public enum VrpCallType {
	INDIVIDUAL,
	GROUP
}
