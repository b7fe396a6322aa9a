/*
 * Parses an Ais-Msg-options header into an AisMsgOptions after checking the header name ignoring
 * case. Each name-value that comes after the first one and follows a ';' is set on the header in
 * order. Parsing stops at the first character that is not ';'.
 */
package com.dorlatro.protocol.ais.sip.parser;

import com.dorlatro.protocol.ais.sip.header.AisMsgOptions;

import gov.nist.core.NameValue;
import gov.nist.core.Token;
import gov.nist.javax.sip.header.SIPHeader;
import gov.nist.javax.sip.parser.HeaderParser;
import gov.nist.javax.sip.parser.Lexer;

import java.text.ParseException;

public class AisMsgOptionsParser extends HeaderParser
{
    protected AisMsgOptionsParser(Lexer lexer)
    {
        super(lexer);
    }
    
    public AisMsgOptionsParser(String header)
    {
        super(header);
    }

    @Override
    public SIPHeader parse() throws ParseException
    {
        headerName(4095);
        Token t = this.lexer.getNextToken();
        // The name must match "Ais-Msg-options" ignoring case; a mismatch throws a ParseException
        // with offset 0, and in that case the header object is never created.
        if ("Ais-Msg-options".compareToIgnoreCase(t.getTokenValue()) != 0)
        {
            throw new ParseException("Expecting Ais-Msg-options, got " + t.getTokenValue(), 0);
        }
        AisMsgOptions ao = new AisMsgOptions();
        lexer.SPorHT();

        NameValue nv = this.nameValue();
        lexer.SPorHT();

        while (this.lexer.lookAhead(0) == ';')
        {
            this.lexer.consume(1);
            this.lexer.SPorHT();
            nv = this.nameValue();
            ao.setParameter(nv);
            lexer.SPorHT();
        }

        return ao;
    }

}
