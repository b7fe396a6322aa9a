package com.dorlatro.protocol.acom.xml;

import java.util.ArrayList;
import java.util.List;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlAttribute;
import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlRootElement;
import javax.xml.bind.annotation.XmlType;
import javax.xml.bind.annotation.XmlValue;

/**
 * Zetron ACOM call log metadata (SIP INFO body of type
 * application/vnd.zetron.log+xml). The Zetron schema is not in this
 * project; this class and {@link com.dorlatro.protocol.acom.AcomXmlUtility}
 * read and write it in this form, a list of named values:
 * <pre>
 * &lt;metadata&gt;
 *   &lt;data name="StartTime"&gt;2020-01-01T10:00:00.000Z&lt;/data&gt;
 *   &lt;data name="Source"&gt;1001&lt;/data&gt;
 * &lt;/metadata&gt;
 * </pre>
 */
@XmlAccessorType(XmlAccessType.FIELD)
@XmlType(name = "", propOrder = {
    "data"
})
@XmlRootElement(name = "metadata")
public class Metadata {

    @XmlElement(name = "data")
    protected List<Metadata.Data> data;

    /**
     * Gets the value of the data property (the live list).
     */
    public List<Metadata.Data> getData() {
        if (data == null) {
            data = new ArrayList<Metadata.Data>();
        }
        return this.data;
    }

    /**
     * One named value of the metadata.
     */
    @XmlAccessorType(XmlAccessType.FIELD)
    @XmlType(name = "")
    public static class Data {

        @XmlValue
        protected String value;
        @XmlAttribute(name = "name", required = true)
        protected String name;

        public String getValue() {
            return value;
        }

        public String getName() {
            return name;
        }

    }

}
