/*
 * Parses an Ais-Service header into an AisService whose value is the one token after the header
 * name. Spaces or tabs after it are skipped, and match then requires a newline, so the header text
 * has to end with '\n' or a ParseException is thrown.
 */
package com.dorlatro.protocol.ais.sip.parser;

import com.dorlatro.protocol.ais.sip.header.AisService;

import gov.nist.core.Token;
import gov.nist.javax.sip.header.SIPHeader;
import gov.nist.javax.sip.parser.HeaderParser;
import gov.nist.javax.sip.parser.Lexer;

import java.text.ParseException;

public class AisServiceParser extends HeaderParser
{

    protected AisServiceParser(Lexer lexer)
    {
        super(lexer);
    }
    
    public AisServiceParser(String service)
    {
        super(service);
    }

    @Override
    public SIPHeader parse() throws ParseException
    {
        headerName(4095);
        Token t = this.lexer.getNextToken();
        if ("Ais-Service".compareToIgnoreCase(t.getTokenValue()) != 0)
        {
            throw new ParseException("Expecting Ais-Service, got " + t.getTokenValue(), 0);
        }
        AisService as = new AisService();
        as.setValue(this.lexer.ttokenSafe());
        lexer.SPorHT();

        this.lexer.match('\n');
        return as;
    }

}
