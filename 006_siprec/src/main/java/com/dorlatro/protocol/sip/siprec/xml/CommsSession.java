package com.dorlatro.protocol.sip.siprec.xml;

import java.util.ArrayList;
import java.util.List;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlAttribute;
import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlSchemaType;
import javax.xml.bind.annotation.XmlType;
import javax.xml.datatype.XMLGregorianCalendar;

/**
 * Communication session (&lt;session&gt;).
 */
@XmlAccessorType(XmlAccessType.FIELD)
@XmlType(name = "session", propOrder = {
    "sipSessionIds",
    "groupRef",
    "startTime",
    "stopTime"
})
public class CommsSession {

    @XmlElement(name = "sipSessionID")
    protected List<String> sipSessionIds;
    @XmlElement(name = "group-ref")
    protected byte[] groupRef;
    @XmlElement(name = "start-time")
    @XmlSchemaType(name = "dateTime")
    protected XMLGregorianCalendar startTime;
    @XmlElement(name = "stop-time")
    @XmlSchemaType(name = "dateTime")
    protected XMLGregorianCalendar stopTime;
    @XmlAttribute(name = "session_id", required = true)
    protected byte[] sessionId;

    public List<String> getSipSessionIds() {
        if (sipSessionIds == null) {
            sipSessionIds = new ArrayList<String>();
        }
        return sipSessionIds;
    }

    public byte[] getGroupRef() {
        return groupRef;
    }

    public XMLGregorianCalendar getStartTime() {
        return startTime;
    }

    public XMLGregorianCalendar getStopTime() {
        return stopTime;
    }

    public byte[] getSessionId() {
        return sessionId;
    }

}
