/*
 * Parses a Uu-ID header into an AisUuid after checking the header name ignoring case.
 */
package com.dorlatro.protocol.ais.sip.parser;

import com.dorlatro.protocol.ais.sip.header.AisUuid;

import gov.nist.core.Token;
import gov.nist.javax.sip.header.SIPHeader;
import gov.nist.javax.sip.parser.HeaderParser;
import gov.nist.javax.sip.parser.Lexer;

import java.text.ParseException;

public class AisUuidParser extends HeaderParser
{
    protected AisUuidParser(Lexer lexer)
    {
        super(lexer);
    }
    
    public AisUuidParser(String header)
    {
        super(header);
    }

    @Override
    public SIPHeader parse() throws ParseException
    {
        headerName(4095);
        Token t = this.lexer.getNextToken();
        if ("Uu-ID".compareToIgnoreCase(t.getTokenValue()) != 0)
        {
            throw new ParseException("Expecting Uu-ID, got " + t.getTokenValue(), 0);
        }
        AisUuid au = new AisUuid();
        lexer.SPorHT();

        // All of the input left after the name and whitespace is taken as the identifier, so any
        // ';' or inner spaces are kept; trim removes only leading and trailing whitespace, such as
        // a closing newline.
        String uuid = this.lexer.getRest();
        au.setUuid(uuid.trim());

        return au;
    }
}
