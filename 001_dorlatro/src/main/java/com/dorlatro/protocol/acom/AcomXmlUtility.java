package com.dorlatro.protocol.acom;

import com.dorlatro.protocol.acom.xml.Metadata;

import java.io.StringReader;
import java.io.StringWriter;

import javax.xml.bind.JAXBContext;
import javax.xml.bind.JAXBException;
import javax.xml.bind.Marshaller;
import javax.xml.bind.Unmarshaller;
import javax.xml.parsers.ParserConfigurationException;
import javax.xml.parsers.SAXParserFactory;
import javax.xml.transform.sax.SAXSource;

import org.xml.sax.InputSource;
import org.xml.sax.SAXException;
import org.xml.sax.XMLReader;

/**
 * Reads and writes the Zetron ACOM call log metadata XML (see
 * {@link Metadata}).
 */
public class AcomXmlUtility {

	private static JAXBContext jaxbContext;

	private static synchronized JAXBContext getJaxbContext() throws JAXBException {
		if (jaxbContext == null) {
			jaxbContext = JAXBContext.newInstance(Metadata.class);
		}
		return jaxbContext;
	}

	/**
	 * Parse metadata XML.
	 * 
	 * @param xml Metadata XML
	 * @return the metadata
	 * @throws AcomException Not metadata XML
	 */
	public static Metadata fromXml(String xml) throws AcomException {
		try {
			Unmarshaller jaxbUnmarshaller = getJaxbContext().createUnmarshaller();
			// Parse without resolving external entities
			SAXParserFactory parserFactory = SAXParserFactory.newInstance();
			parserFactory.setNamespaceAware(true);
			parserFactory.setFeature("http://xml.org/sax/features/external-general-entities", false);
			parserFactory.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
			parserFactory.setFeature("http://apache.org/xml/features/nonvalidating/load-external-dtd", false);
			XMLReader xmlReader = parserFactory.newSAXParser().getXMLReader();
			Object o = jaxbUnmarshaller.unmarshal(new SAXSource(xmlReader, new InputSource(new StringReader(xml))));
			if (!(o instanceof Metadata)) {
				throw new AcomException("Not ACOM metadata: " + o);
			}
			return (Metadata) o;
		} catch (JAXBException | ParserConfigurationException | SAXException e) {
			throw new AcomException("Cannot parse ACOM metadata", e);
		}
	}

	/**
	 * Write metadata XML.
	 * 
	 * @param metadata Metadata
	 * @param formatted Indent the XML
	 * @return the XML
	 * @throws JAXBException Cannot write the metadata
	 */
	public static String toXml(Metadata metadata, boolean formatted) throws JAXBException {
		Marshaller marshaller = getJaxbContext().createMarshaller();
		marshaller.setProperty(Marshaller.JAXB_FORMATTED_OUTPUT, formatted);
		StringWriter sw = new StringWriter();
		marshaller.marshal(metadata, sw);
		return sw.toString();
	}
}
