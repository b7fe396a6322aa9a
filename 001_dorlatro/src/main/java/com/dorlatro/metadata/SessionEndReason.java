package com.dorlatro.metadata;

/**
 * Why a recorded session ended: normally, terminated by the recorder, an internal error,
 * or rejected because every recording channel was busy.
 */
@javax.xml.bind.annotation.XmlEnum(value = String.class)
public enum SessionEndReason {
    NORMAL,
    TERMINATED,
    INTERNAL_ERROR,
    ALL_BUSY
}
