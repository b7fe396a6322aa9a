package com.dorlatro.protocol.ed137.part4c.xml;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlAttribute;
import javax.xml.bind.annotation.XmlType;

/**
 * A call operation: &lt;operation name="PTT" value="1" time="..."/&gt;; the
 * time is optional (the time of the request applies when it is missing).
 * The ED-137 schema is not in this project; the attribute form here is the
 * one {@link CallRecordData} is read and written with.
 */
@XmlAccessorType(XmlAccessType.FIELD)
@XmlType(name = "")
public class Operation {

    @XmlAttribute(name = "name", required = true)
    protected String name;
    @XmlAttribute(name = "value")
    protected String value;
    @XmlAttribute(name = "time")
    protected String time;

    public String getName() {
        return name;
    }

    public String getValue() {
        return value;
    }

    public String getTime() {
        return time;
    }

}
