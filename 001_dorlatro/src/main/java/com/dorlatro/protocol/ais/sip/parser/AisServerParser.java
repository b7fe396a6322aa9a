/*
 * Parses a Server header into an AisServer. The first name-value is split into a network name,
 * taken from its name, and a network type, taken from its value. Every name-value that follows a
 * ';' is then stored as a parameter.
 */
package com.dorlatro.protocol.ais.sip.parser;

import com.dorlatro.protocol.ais.sip.header.AisServer;

import gov.nist.core.NameValue;
import gov.nist.core.Token;
import gov.nist.javax.sip.header.SIPHeader;
import gov.nist.javax.sip.parser.HeaderParser;
import gov.nist.javax.sip.parser.Lexer;

import java.text.ParseException;

public class AisServerParser extends HeaderParser
{
    protected AisServerParser(Lexer lexer)
    {
        super(lexer);
    }
    
    public AisServerParser(String header)
    {
        super(header);
    }

    @Override
    public SIPHeader parse() throws ParseException
    {
        headerName(4095);
        Token t = this.lexer.getNextToken();
        if ("Server".compareToIgnoreCase(t.getTokenValue()) != 0)
        {
            throw new ParseException("Expecting Server, got " + t.getTokenValue(), 0);
        }
        AisServer as = new AisServer();
        lexer.SPorHT();

        NameValue nv = this.nameValue();
        // For "Server: net1=typeA;p=1" the network name is "net1" and the type is "typeA", and the
        // loop below sets "p=1" as a parameter.
        as.setNetworkName(nv.getName());
        as.setNetworkType(nv.getValue());

        lexer.SPorHT();

        while (this.lexer.lookAhead(0) == ';')
        {
            this.lexer.consume(1);
            this.lexer.SPorHT();
            nv = this.nameValue();
            as.setParameter(nv);
            lexer.SPorHT();
        }

        return as;
    }

}
