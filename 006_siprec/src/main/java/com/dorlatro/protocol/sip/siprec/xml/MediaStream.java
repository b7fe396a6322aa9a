package com.dorlatro.protocol.sip.siprec.xml;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlAttribute;
import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlType;

/**
 * Media stream (&lt;stream&gt;), tied to an SDP a=label.
 */
@XmlAccessorType(XmlAccessType.FIELD)
@XmlType(name = "stream", propOrder = {
    "label"
})
public class MediaStream {

    @XmlElement(required = true)
    protected String label;
    @XmlAttribute(name = "stream_id", required = true)
    protected byte[] streamId;
    @XmlAttribute(name = "session_id")
    protected byte[] sessionId;

    public String getLabel() {
        return label;
    }

    public byte[] getStreamId() {
        return streamId;
    }

    public byte[] getSessionId() {
        return sessionId;
    }

}
