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
 * Streams a participant sends and receives (&lt;participantstreamassoc&gt;).
 */
@XmlAccessorType(XmlAccessType.FIELD)
@XmlType(name = "participantstreamassoc", propOrder = {
    "send",
    "recv",
    "associateTime",
    "disassociateTime"
})
public class PMSAssociation {

    protected List<byte[]> send;
    protected List<byte[]> recv;
    @XmlElement(name = "associate-time")
    @XmlSchemaType(name = "dateTime")
    protected XMLGregorianCalendar associateTime;
    @XmlElement(name = "disassociate-time")
    @XmlSchemaType(name = "dateTime")
    protected XMLGregorianCalendar disassociateTime;
    @XmlAttribute(name = "participant_id", required = true)
    protected byte[] participantId;

    public XMLGregorianCalendar getAssociateTime() {
        return associateTime;
    }

    public XMLGregorianCalendar getDisassociateTime() {
        return disassociateTime;
    }

    public byte[] getParticipantId() {
        return participantId;
    }

    public List<byte[]> getSend() {
        if (send == null) {
            send = new ArrayList<byte[]>();
        }
        return this.send;
    }

    public List<byte[]> getRecv() {
        if (recv == null) {
            recv = new ArrayList<byte[]>();
        }
        return this.recv;
    }

}
