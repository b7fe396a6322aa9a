package com.dorlatro.protocol.ed137.part4c.xml;

import java.util.ArrayList;
import java.util.List;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlType;

/**
 * The &lt;operations&gt; element of a call record data document: a list of
 * &lt;operation&gt; elements (see {@link Operation}).
 */
@XmlAccessorType(XmlAccessType.FIELD)
@XmlType(name = "", propOrder = {
    "operation"
})
public class Operations {

    @XmlElement(name = "operation")
    protected List<Operation> operation;

    /**
     * Gets the value of the operation property (the live list).
     */
    public List<Operation> getOperation() {
        if (operation == null) {
            operation = new ArrayList<Operation>();
        }
        return this.operation;
    }

}
