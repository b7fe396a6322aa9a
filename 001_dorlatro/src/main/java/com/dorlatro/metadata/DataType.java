/*
 * Lists the kinds of content a DataTag can carry.
 */
package com.dorlatro.metadata;

@javax.xml.bind.annotation.XmlEnum(value = String.class)
public enum DataType {
    NOTE,
    XML,
    JSON,
    KEY_VALUE_PAIR,
    TELEPHONE_EVENT,
    GPS_NMEA
}
