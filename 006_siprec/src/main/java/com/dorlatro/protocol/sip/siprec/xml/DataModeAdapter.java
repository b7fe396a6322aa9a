/*
 * Converts DataMode to and from its XML text for JAXB, trimming whitespace on input so padded
 * element text still matches a constant.
 */
package com.dorlatro.protocol.sip.siprec.xml;

import javax.xml.bind.annotation.adapters.XmlAdapter;

public class DataModeAdapter extends XmlAdapter<String, DataMode> 
{

	public DataModeAdapter()
	{
	}
	
	@Override
	public String marshal(DataMode dm) throws Exception
	{
		return(dm.value());
	}

	@Override
	public DataMode unmarshal(String s) throws Exception
	{
		return(DataMode.fromValue(s.trim()));
	}

}
