/*
 * JAXB registry that the context finds through the package. The plain create methods return empty
 * beans. The two @XmlElementDecl methods wrap an Operations or Properties value in a JAXBElement
 * named "operations" or "properties", with no namespace and scoped to CallRecordData. The declared
 * types they set are what the utility's getters match on.
 */
package com.dorlatro.protocol.ed137.part4c.xml;

import javax.xml.bind.JAXBElement;
import javax.xml.bind.annotation.XmlElementDecl;
import javax.xml.bind.annotation.XmlRegistry;
import javax.xml.namespace.QName;

@XmlRegistry
public class ObjectFactory {

    /**
     * The empty namespace URI means these names match only unqualified elements in the parsed XML.
     */
    private final static QName _CallRecordDataOperations_QNAME = new QName("", "operations");
    private final static QName _CallRecordDataProperties_QNAME = new QName("", "properties");

    public ObjectFactory() {
    }

    public CallRecordData createCallRecordData() {
        return new CallRecordData();
    }

    public Properties createProperties() {
        return new Properties();
    }

    public Operations createOperations() {
        return new Operations();
    }

    public Property createProperty() {
        return new Property();
    }

    public Operation createOperation() {
        return new Operation();
    }

    @XmlElementDecl(namespace = "", name = "operations", scope = CallRecordData.class)
    public JAXBElement<Operations> createCallRecordDataOperations(Operations value) {
        return new JAXBElement<Operations>(_CallRecordDataOperations_QNAME, Operations.class, CallRecordData.class, value);
    }

    @XmlElementDecl(namespace = "", name = "properties", scope = CallRecordData.class)
    public JAXBElement<Properties> createCallRecordDataProperties(Properties value) {
        return new JAXBElement<Properties>(_CallRecordDataProperties_QNAME, Properties.class, CallRecordData.class, value);
    }

}
