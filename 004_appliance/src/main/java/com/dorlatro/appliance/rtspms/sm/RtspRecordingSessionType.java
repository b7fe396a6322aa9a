/*
 * Selects which recording-session implementation the pool creates.
 */
package com.dorlatro.appliance.rtspms.sm;

enum RtspRecordingSessionType
{
	RFC2326,
	ED137_PART4B,
	ED137_PART4C
}
