/*
 * Parses one Remote-Party-ID header line into a RemotePartyID header. After checking the header
 * name without regard to case, it hands the rest of the line to the inherited
 * address-and-parameters parsing and then requires a newline.
 */
package com.dorlatro.protocol.sip.parser;

import com.dorlatro.protocol.sip.header.RemotePartyID;

import gov.nist.core.Token;
import gov.nist.javax.sip.header.SIPHeader;
import gov.nist.javax.sip.parser.AddressParametersParser;
import gov.nist.javax.sip.parser.Lexer;

import java.text.ParseException;

/**
 * Parser for the Remote-Party-ID header.
 */
public class RemotePartyIDParser extends AddressParametersParser
{
	public RemotePartyIDParser(String rpid)
	{
		super(rpid);
	}

	protected RemotePartyIDParser(Lexer lexer)
	{
		super(lexer);
	}

	public SIPHeader parse() throws ParseException
	{
		Token token;
		headerName(4095);

		token = lexer.getNextToken();
		if ("Remote-Party-ID".compareToIgnoreCase(token.getTokenValue()) != 0)
			throw new ParseException("Expecting Remote-Party-ID, got "
					+ token.getTokenValue(), 0);

		RemotePartyID rpid = new RemotePartyID();
		// The inherited parse fills rpid from the lexer with the address and any parameters, up to
		// the line end.
		super.parse(rpid);

		this.lexer.match(10); // End of line

		return rpid;
	}

}
