/*
 * Parses a call-record XML string into a JAXB CallRecordData tree, then pulls its properties or
 * operations section back out. getCallRecordData produces the tree. getProperties and
 * getOperations take that result and scan its mixed content list. Parsing goes through a
 * namespace-aware SAX reader with external entities and external DTD loading turned off. Every
 * JAXB, parser-configuration or SAX failure is rethrown as ED137Exception. The PR_ and OP_
 * constants are fixed key strings grouped under the Properties and Operations headings.
 */
package com.dorlatro.protocol.ed137.part4c;

import com.dorlatro.protocol.ed137.ED137Exception;
import com.dorlatro.protocol.ed137.part4c.xml.CallRecordData;
import com.dorlatro.protocol.ed137.part4c.xml.Operations;
import com.dorlatro.protocol.ed137.part4c.xml.Properties;

import java.io.StringReader;
import java.util.List;

import javax.xml.bind.JAXBContext;
import javax.xml.bind.JAXBElement;
import javax.xml.bind.JAXBException;
import javax.xml.bind.Unmarshaller;
import javax.xml.parsers.ParserConfigurationException;
import javax.xml.parsers.SAXParserFactory;
import javax.xml.transform.sax.SAXSource;

import org.xml.sax.InputSource;
import org.xml.sax.SAXException;
import org.xml.sax.XMLReader;

public class ED137Part4CXmlUtility {
	// Properties
	public static final String PR_ALERTING_NR = "AlertingNr";
	public static final String PR_ALERT_TIME = "AlertTime";
	public static final String PR_BSS_METHOD = "BSS Method";
	public static final String PR_CALLING_NR = "CallingNr";
	public static final String PR_CALLED_NR = "CalledNr";
	public static final String PR_CALL_REF = "CallRef";
	public static final String PR_CALL_TYPE = "CallType";
	public static final String PR_CLIENT_ID = "ClientId";
	public static final String PR_CLIENT_TYPE = "ClientType";
	public static final String PR_CONNECTED_NR = "ConnectedNr";
	public static final String PR_CONNECT_TIME = "ConnectTime";
	public static final String PR_DIRECTION = "Direction";
	public static final String PR_DISCONNECT_CAUSE = "DisconnectCause";
	public static final String PR_DISCONNECT_REASON = "DisconnectReason";
	public static final String PR_DISCONNECT_SOURCE = "DisconnectSource";
	public static final String PR_DISCONNECT_TIME = "DisconnectTime";
	public static final String PR_PRIORITY = "Priority";
	public static final String PR_SETUP_TIME = "SetupTime";
	// Operations
	public static final String OP_BSS_QUALITY_IDX = "BSS Quality Index"; 
	public static final String OP_CONF_REF = "ConfRef"; 
	public static final String OP_FREQUENCY_ID = "FrequencyID"; 
	public static final String OP_HOLD = "HOLD"; 
	public static final String OP_PTT = "PTT"; 
	public static final String OP_RADIO_ACCESS_MODE = "RadioAccessMode"; 
	public static final String OP_R2S = "R2S";
	public static final String OP_R2S_TLV = "R2S-TLV";
	public static final String OP_REDIRECTED_NR = "RedirectedNr";
	public static final String OP_SIMULTANEOUS_TX = "Simultaneous Transmission"; 
	public static final String OP_SQU = "SQU";
	public static final String OP_TRANSFERRED_NR = "TransferredNr";
	public static final String OP_VOTING = "VOTING";
	
	
	/**
	 * Builds a fresh JAXBContext on every call from CallRecordData's package, where ObjectFactory
	 * is found. The unmarshalled root is then cast, so the document's root must be
	 * call-record-data.
	 */
	public static CallRecordData getCallRecordData(String xml) throws ED137Exception {
		CallRecordData retval = null;
		
		try {
			JAXBContext jaxbContext = JAXBContext.newInstance(CallRecordData.class.getPackage().getName());
			Unmarshaller jaxbUnmarshaller = jaxbContext.createUnmarshaller();
			StringReader reader = new StringReader(xml);
			// Parse without resolving external entities
			SAXParserFactory parserFactory = SAXParserFactory.newInstance();
			// JAXB matches elements by qualified name, and ObjectFactory declares them in the
			// empty namespace, so the reader must report namespaces.
			parserFactory.setNamespaceAware(true);
			parserFactory.setFeature("http://xml.org/sax/features/external-general-entities", false);
			parserFactory.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
			// This feature name is parser-specific. If the factory's parser does not recognise it,
			// setFeature throws a SAXException, which surfaces below as ED137Exception before any
			// parsing happens.
			parserFactory.setFeature("http://apache.org/xml/features/nonvalidating/load-external-dtd", false);
			XMLReader xmlReader = parserFactory.newSAXParser().getXMLReader();
			// Wrapping the configured reader in a SAXSource makes JAXB read through it instead of
			// its own default parser.
			retval = (CallRecordData)jaxbUnmarshaller.unmarshal(new SAXSource(xmlReader, new InputSource(reader)));
		} catch (JAXBException e) {
			throw new ED137Exception("Unexpected XML parsing problem", e);
		} catch (ParserConfigurationException | SAXException e) {
			throw new ED137Exception("Unexpected XML parsing problem", e);
		}
		
		return retval;
	}

	/**
	 * Returns the value of the first content element whose declared type is Properties, or null if
	 * there is none. For content [operations, properties] the first entry is skipped and the
	 * second's value is returned. getContent creates an empty list inside crd when none exists, so
	 * calling this on an empty record leaves it with an empty list.
	 */
	public static Properties getProperties(CallRecordData crd) {
		Properties retval = null;
		
		List<JAXBElement<?>> jaxbElements = crd.getContent();
		for (JAXBElement<?> e : jaxbElements) {
			// The declared type is the class passed by ObjectFactory's element factory methods,
			// which is how the two element kinds are told apart.
			if (e.getDeclaredType().equals(Properties.class)) {
				retval = (Properties)e.getValue();
				break;
			}
		}

		return retval;
	}

	/**
	 * Same scan as getProperties, but matching Operations. It returns the first match or null, and
	 * a null crd throws NullPointerException.
	 */
	public static Operations getOperations(CallRecordData crd) {
		Operations retval = null;
		
		List<JAXBElement<?>> jaxbElements = crd.getContent();
		for (JAXBElement<?> e : jaxbElements) {
			if (e.getDeclaredType().equals(Operations.class)) {
				retval = (Operations)e.getValue();
				break;
			}
		}

		return retval;
	}
}
