package com.dorlatro.protocol.sip.siprec.xml;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlAttribute;
import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlSchemaType;
import javax.xml.bind.annotation.XmlType;
import javax.xml.datatype.XMLGregorianCalendar;

/**
 * Association of a communication session with the recording session (&lt;sessionrecordingassoc&gt;).
 */
@XmlAccessorType(XmlAccessType.FIELD)
@XmlType(name = "sessionrecordingassoc", propOrder = {
    "associateTime",
    "disassociateTime"
})
public class CSRSAssociation {

    @XmlElement(name = "associate-time")
    @XmlSchemaType(name = "dateTime")
    protected XMLGregorianCalendar associateTime;
    @XmlElement(name = "disassociate-time")
    @XmlSchemaType(name = "dateTime")
    protected XMLGregorianCalendar disassociateTime;
    @XmlAttribute(name = "session_id", required = true)
    protected byte[] sessionId;

    public XMLGregorianCalendar getAssociateTime() {
        return associateTime;
    }

    public XMLGregorianCalendar getDisassociateTime() {
        return disassociateTime;
    }

    public byte[] getSessionId() {
        return sessionId;
    }

}
