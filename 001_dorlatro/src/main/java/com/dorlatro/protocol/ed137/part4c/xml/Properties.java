package com.dorlatro.protocol.ed137.part4c.xml;

import java.util.ArrayList;
import java.util.List;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlType;

/**
 * The &lt;properties&gt; element of a call record data document: a list of
 * &lt;property&gt; elements (see {@link Property}).
 */
@XmlAccessorType(XmlAccessType.FIELD)
@XmlType(name = "", propOrder = {
    "property"
})
public class Properties {

    @XmlElement(name = "property")
    protected List<Property> property;

    /**
     * Gets the value of the property property (the live list).
     */
    public List<Property> getProperty() {
        if (property == null) {
            property = new ArrayList<Property>();
        }
        return this.property;
    }

}
