package com.dorlatro.protocol.sip.siprec;

import com.dorlatro.protocol.sip.siprec.xml.RecordingSession;

import java.io.StringReader;
import java.io.StringWriter;
import java.util.Base64;
import java.util.Date;

import javax.xml.bind.JAXBContext;
import javax.xml.bind.JAXBElement;
import javax.xml.bind.JAXBException;
import javax.xml.bind.Marshaller;
import javax.xml.datatype.XMLGregorianCalendar;
import javax.xml.namespace.QName;
import javax.xml.stream.XMLInputFactory;
import javax.xml.stream.XMLStreamException;
import javax.xml.stream.XMLStreamReader;

/**
 * SIPREC metadata (RFC 7865, application/rs-metadata+xml) to and from its XML model.
 */
public class SiprecXmlUtility {

	public static final String NAMESPACE = "urn:ietf:params:xml:ns:recording:1";

	private static final QName RECORDING = new QName(NAMESPACE, "recording");

	private static JAXBContext jaxbContext;

	private static synchronized JAXBContext getContext() throws JAXBException {
		if (jaxbContext == null) {
			jaxbContext = JAXBContext.newInstance(RecordingSession.class);
		}
		return jaxbContext;
	}

	/**
	 * Metadata identifiers are base64Binary: give them in their XML (base64) form.
	 */
	public static String getString(byte[] id) {
		if (id == null) {
			return null;
		}
		return Base64.getEncoder().encodeToString(id);
	}

	public static Date getDate(XMLGregorianCalendar xmlTime) {
		if (xmlTime == null) {
			return null;
		}
		return xmlTime.toGregorianCalendar().getTime();
	}

	public static RecordingSession getRecordingSession(String xml) throws SiprecException {
		if (xml == null) {
			throw new SiprecException("No SIPREC metadata");
		}
		try {
			XMLInputFactory xif = XMLInputFactory.newFactory();
			xif.setProperty(XMLInputFactory.SUPPORT_DTD, Boolean.FALSE);
			xif.setProperty(XMLInputFactory.IS_SUPPORTING_EXTERNAL_ENTITIES, Boolean.FALSE);
			XMLStreamReader xsr = xif.createXMLStreamReader(new StringReader(xml));
			JAXBElement<RecordingSession> e =
					getContext().createUnmarshaller().unmarshal(xsr, RecordingSession.class);
			if (!RECORDING.equals(e.getName())) {
				throw new SiprecException("Not a <recording> element: " + e.getName());
			}
			return e.getValue();
		} catch (JAXBException e) {
			throw new SiprecException("Cannot parse SIPREC metadata", e);
		} catch (XMLStreamException e) {
			throw new SiprecException("Cannot parse SIPREC metadata", e);
		}
	}

	public static String getXml(RecordingSession rs) throws SiprecException {
		try {
			Marshaller m = getContext().createMarshaller();
			m.setProperty(Marshaller.JAXB_FORMATTED_OUTPUT, Boolean.TRUE);
			StringWriter sw = new StringWriter();
			m.marshal(new JAXBElement<RecordingSession>(RECORDING, RecordingSession.class, rs), sw);
			return sw.toString();
		} catch (JAXBException e) {
			throw new SiprecException("Cannot write SIPREC metadata", e);
		}
	}
}
