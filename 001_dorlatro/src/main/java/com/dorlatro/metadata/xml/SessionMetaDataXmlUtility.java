package com.dorlatro.metadata.xml;

import com.dorlatro.metadata.Capture;
import com.dorlatro.metadata.CaptureEndReason;
import com.dorlatro.metadata.CaptureFileType;
import com.dorlatro.metadata.DataTag;
import com.dorlatro.metadata.DataType;
import com.dorlatro.metadata.Participant;
import com.dorlatro.metadata.SessionEndReason;
import com.dorlatro.metadata.SessionMetaData;

import java.io.StringReader;
import java.io.StringWriter;
import java.nio.charset.StandardCharsets;
import java.nio.file.Path;

import javax.xml.bind.JAXBContext;
import javax.xml.bind.JAXBException;
import javax.xml.bind.Marshaller;
import javax.xml.bind.Unmarshaller;

public class SessionMetaDataXmlUtility
{
	private static final boolean DEFAULT_FORMATED_OUTPUT = true;

	private static JAXBContext context;

	public static synchronized JAXBContext getContext() throws JAXBException
	{
		if (context == null) {
			context = JAXBContext.newInstance(
				SessionEndReason.class,
				CaptureEndReason.class,
				CaptureFileType.class,
				DataType.class,
				Participant.class,
				Capture.class,
				DataTag.class,
				SessionMetaData.class);
		}
		return context;
	}

	private static Marshaller createMarshaller(boolean formated) throws JAXBException
	{
		Marshaller m = getContext().createMarshaller();
		m.setProperty(Marshaller.JAXB_FORMATTED_OUTPUT, formated);
		return m;
	}

	public static String toXml(
			SessionMetaData smd,
			boolean formated)
		throws JAXBException
	{
		Marshaller m = createMarshaller(formated);
		m.setProperty(Marshaller.JAXB_FRAGMENT, Boolean.TRUE);
		StringWriter sw = new StringWriter();
		m.marshal(smd, sw);
		return sw.toString();
	}

	public static SessionMetaData fromXml(
			String xml)
		throws JAXBException
	{
		Unmarshaller u = getContext().createUnmarshaller();
		return (SessionMetaData) u.unmarshal(new StringReader(xml));
	}

	public static byte[] toXmlBytes(
			SessionMetaData smd,
			boolean formated)
		throws JAXBException
	{
		return toXml(smd, formated).getBytes(StandardCharsets.UTF_8);
	}

	public static byte[] toXmlBytes(
			SessionMetaData smd)
		throws JAXBException
	{
		return toXmlBytes(smd, DEFAULT_FORMATED_OUTPUT);
	}

	public static SessionMetaData fromXmlBytes(
			byte[] xmlBytes)
		throws JAXBException
	{
		return fromXml(new String(xmlBytes, StandardCharsets.UTF_8));
	}

	/** Writes the session meta data as an XML document (UTF-8) to a file */
	public static void toXmlFile(
			SessionMetaData smd,
			Path path)
		throws JAXBException
	{
		createMarshaller(DEFAULT_FORMATED_OUTPUT).marshal(smd, path.toFile());
	}

	public static SessionMetaData fromXmlFile(
			Path path)
		throws JAXBException
	{
		Unmarshaller u = getContext().createUnmarshaller();
		return (SessionMetaData) u.unmarshal(path.toFile());
	}
}
