package com.dorlatro.protocol.sip.siprec.xml;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlAttribute;
import javax.xml.bind.annotation.XmlSchemaType;
import javax.xml.bind.annotation.XmlType;
import javax.xml.bind.annotation.XmlValue;

/**
 * A participant's name and address of record (&lt;nameID&gt;).
 */
@XmlAccessorType(XmlAccessType.FIELD)
@XmlType(name = "nameID", propOrder = {
    "name"
})
public class NameID {

    protected NameID.Name name;
    @XmlAttribute(name = "aor", required = true)
    @XmlSchemaType(name = "anyURI")
    protected String aor;

    public NameID.Name getName() {
        return name;
    }

    public String getAor() {
        return aor;
    }

    /**
     * Display name with its language (xml:lang).
     */
    @XmlAccessorType(XmlAccessType.FIELD)
    @XmlType(name = "", propOrder = {
        "value"
    })
    public static class Name {

        @XmlValue
        protected String value;
        @XmlAttribute(name = "lang", namespace = "http://www.w3.org/XML/1998/namespace")
        protected String lang;

        public String getValue() {
            return value;
        }

        public String getLang() {
            return lang;
        }

    }

}
