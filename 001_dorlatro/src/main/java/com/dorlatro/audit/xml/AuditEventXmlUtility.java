/*
 * Converts AuditEvent objects to and from XML with JAXB, either as strings or as UTF-8 byte
 * arrays. Each conversion builds a new JAXBContext through getContext. The byte forms wrap the
 * string forms, and output is indented unless false is passed.
 */
package com.dorlatro.audit.xml;

import com.dorlatro.audit.AuditActionData;
import com.dorlatro.audit.AuditEvent;
import com.dorlatro.audit.AuditEventCategory;
import com.dorlatro.audit.AuditEventPriority;

import java.io.StringReader;
import java.io.StringWriter;
import java.io.UnsupportedEncodingException;

import javax.xml.bind.JAXBContext;
import javax.xml.bind.JAXBException;
import javax.xml.bind.Marshaller;
import javax.xml.bind.Unmarshaller;

public class AuditEventXmlUtility
{
	private static final boolean DEFAULT_FORMATED_OUTPUT = true;

	public static JAXBContext getContext() throws JAXBException
	{
		// The context binds only these four classes, so only they can be marshalled by it or
		// returned as unmarshalled roots.
		return JAXBContext.newInstance(
			AuditEventCategory.class,
			AuditEventPriority.class,
			AuditActionData.class,
			AuditEvent.class);
	}

	public static String toXml(
			AuditEvent ae,
			boolean formated)
		throws JAXBException
	{
		JAXBContext c = getContext();
		Marshaller m = c.createMarshaller();
		m.setProperty(Marshaller.JAXB_FORMATTED_OUTPUT, formated);
		// Fragment mode leaves out the XML declaration, so the string starts directly with the
		// root element.
		m.setProperty(Marshaller.JAXB_FRAGMENT, Boolean.TRUE);
		StringWriter sw = new StringWriter();
		m.marshal(ae, sw);
		return sw.toString();
	}

	public static String toXml(
			AuditEvent ae)
		throws JAXBException
	{
		return toXml(ae, DEFAULT_FORMATED_OUTPUT);
	}

	public static AuditEvent fromXml(
			String xml)
		throws JAXBException
	{
		JAXBContext c = getContext();
		Unmarshaller u = c.createUnmarshaller();
		StringReader sr = new StringReader(xml);
		Object o = u.unmarshal(sr);
		// A document whose root binds to one of the other three classes unmarshals without error
		// but then fails this cast with ClassCastException.
		return (AuditEvent)o;
	}

	public static byte[] toXmlBytes(
			AuditEvent ae,
			boolean formated)
		throws JAXBException
	{
		String xml = toXml(ae, formated);
		try {
			// Every Java platform must support UTF-8, so this rethrow as JAXBException only
			// satisfies the checked exception.
			return xml.getBytes("UTF-8");
		} catch (UnsupportedEncodingException e) {
			throw new JAXBException("Unexpected", e);
		}
	}

	public static byte[] toXmlBytes(
			AuditEvent ae)
		throws JAXBException
	{
		return toXmlBytes(ae, DEFAULT_FORMATED_OUTPUT);
	}

	public static AuditEvent fromXmlBytes(
			byte[] xmlBytes)
		throws JAXBException
	{
		String xml = null;
		try {
			xml = new String(xmlBytes, "UTF-8");
		} catch (UnsupportedEncodingException e) {
			throw new JAXBException("Unexpected", e);
		}
		return fromXml(xml);
	}
}
