package com.dorlatro.util;

import java.util.Date;

import javax.xml.bind.annotation.adapters.XmlAdapter;

/**
 * JAXB adapter writing dates in the URL form of DateUtility ("yyyyMMdd'T'HHmmss.SSSZ").
 */
public class XmlUrlDateFormatAdapter extends XmlAdapter<String, Date> {

	@Override
	public Date unmarshal(String v) throws Exception {
		return v == null ? null : DateUtility.getSdfURL().parse(v);
	}

	@Override
	public String marshal(Date v) throws Exception {
		return v == null ? null : DateUtility.getSdfURL().format(v);
	}
}
