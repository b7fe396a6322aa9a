package com.dorlatro.protocol.sip.siprec.xml;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlAttribute;
import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlSchemaType;
import javax.xml.bind.annotation.XmlType;
import javax.xml.datatype.XMLGregorianCalendar;

/**
 * Association of a participant with a communication session (&lt;participantsessionassoc&gt;).
 */
@XmlAccessorType(XmlAccessType.FIELD)
@XmlType(name = "participantsessionassoc", propOrder = {
    "associateTime",
    "disassociateTime"
})
public class PCSAssociation {

    @XmlElement(name = "associate-time")
    @XmlSchemaType(name = "dateTime")
    protected XMLGregorianCalendar associateTime;
    @XmlElement(name = "disassociate-time")
    @XmlSchemaType(name = "dateTime")
    protected XMLGregorianCalendar disassociateTime;
    @XmlAttribute(name = "participant_id", required = true)
    protected byte[] participantId;
    @XmlAttribute(name = "session_id", required = true)
    protected byte[] sessionId;

    public XMLGregorianCalendar getAssociateTime() {
        return associateTime;
    }

    public void setAssociateTime(XMLGregorianCalendar value) {
        this.associateTime = value;
    }

    public XMLGregorianCalendar getDisassociateTime() {
        return disassociateTime;
    }

    public void setDisassociateTime(XMLGregorianCalendar value) {
        this.disassociateTime = value;
    }

    public byte[] getParticipantId() {
        return participantId;
    }

    public void setParticipantId(byte[] value) {
        this.participantId = value;
    }

    public byte[] getSessionId() {
        return sessionId;
    }

    public void setSessionId(byte[] value) {
        this.sessionId = value;
    }

}
