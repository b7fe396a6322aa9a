package com.dorlatro.protocol.ed137.part4c.xml;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlAttribute;
import javax.xml.bind.annotation.XmlType;

/**
 * A call property: &lt;property name="CallingNr" value="..."/&gt;. The
 * ED-137 schema is not in this project; the attribute form here is the one
 * {@link CallRecordData} is read and written with.
 */
@XmlAccessorType(XmlAccessType.FIELD)
@XmlType(name = "")
public class Property {

    @XmlAttribute(name = "name", required = true)
    protected String name;
    @XmlAttribute(name = "value")
    protected String value;

    public String getName() {
        return name;
    }

    public String getValue() {
        return value;
    }

}
