package com.dorlatro.protocol.sip.siprec.xml;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlAttribute;
import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlSchemaType;
import javax.xml.bind.annotation.XmlType;
import javax.xml.datatype.XMLGregorianCalendar;

/**
 * Communication session group (&lt;group&gt;).
 */
@XmlAccessorType(XmlAccessType.FIELD)
@XmlType(name = "group", propOrder = {
    "associateTime",
    "disassociateTime"
})
public class CSGroup {

    @XmlElement(name = "associate-time")
    @XmlSchemaType(name = "dateTime")
    protected XMLGregorianCalendar associateTime;
    @XmlElement(name = "disassociate-time")
    @XmlSchemaType(name = "dateTime")
    protected XMLGregorianCalendar disassociateTime;
    @XmlAttribute(name = "group_id", required = true)
    protected byte[] groupId;

    public XMLGregorianCalendar getAssociateTime() {
        return associateTime;
    }

    public XMLGregorianCalendar getDisassociateTime() {
        return disassociateTime;
    }

    public byte[] getGroupId() {
        return groupId;
    }

}
