package com.dorlatro.metadata;

/**
 * Why a capture (one media file of a session) stopped.
 */
@javax.xml.bind.annotation.XmlEnum(value = String.class)
public enum CaptureEndReason {
    NORMAL,
    TERMINATED,
    INTERNAL_ERROR
}
