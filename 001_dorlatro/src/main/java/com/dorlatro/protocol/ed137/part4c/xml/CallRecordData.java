package com.dorlatro.protocol.ed137.part4c.xml;

import java.util.ArrayList;
import java.util.List;

import javax.xml.bind.JAXBElement;
import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlAttribute;
import javax.xml.bind.annotation.XmlElementRef;
import javax.xml.bind.annotation.XmlElementRefs;
import javax.xml.bind.annotation.XmlRootElement;
import javax.xml.bind.annotation.XmlType;

/**
 * Root element call-record-data. It holds any mix of properties and operations children in one
 * list, in document order, plus the required connref attribute.
 */
@XmlAccessorType(XmlAccessType.FIELD)
@XmlType(name = "", propOrder = {
    "content"
})
@XmlRootElement(name = "call-record-data")
public class CallRecordData {

    // Both element names share this one list, so the declared type of each entry tells which kind
    // it is. ObjectFactory supplies that mapping.
    @XmlElementRefs({
        @XmlElementRef(name = "properties", type = JAXBElement.class, required = false),
        @XmlElementRef(name = "operations", type = JAXBElement.class, required = false)
    })
    protected List<JAXBElement<?>> content;
    @XmlAttribute(name = "connref", required = true)
    protected String connref;

    /**
     * Gets the value of the content property.
     * 
     * <p>
     * This accessor method returns a reference to the live list,
     * not a snapshot. Therefore any modification you make to the
     * returned list will be present inside the JAXB object.
     * This is why there is not a <CODE>set</CODE> method for the content property.
     * 
     * <p>
     * For example, to add a new item, do as follows:
     * <pre>
     *    getContent().add(newItem);
     * </pre>
     * 
     * 
     * <p>
     * Objects of the following type(s) are allowed in the list
     * {@link JAXBElement }{@code <}{@link Properties }{@code >}
     * {@link JAXBElement }{@code <}{@link Operations }{@code >}
     * 
     * 
     */
    public List<JAXBElement<?>> getContent() {
        // The list is created on first access, so getContent never returns null, even for a
        // document with no children.
        if (content == null) {
            content = new ArrayList<JAXBElement<?>>();
        }
        return this.content;
    }

    /**
     * Gets the value of the connref property.
     * 
     * @return
     *     possible object is
     *     {@link String }
     *     
     */
    public String getConnref() {
        return connref;
    }

    /**
     * Sets the value of the connref property.
     * 
     * @param value
     *     allowed object is
     *     {@link String }
     *     
     */
    public void setConnref(String value) {
        this.connref = value;
    }

}
