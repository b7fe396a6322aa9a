/*
 * Parses an Ais-Options header into an AisOptions whose parameters come from a comma-separated
 * list of name-values. One name-value is read before any comma is checked. Parsing goes on while a
 * ',' follows and stops at any other character.
 */
package com.dorlatro.protocol.ais.sip.parser;

import com.dorlatro.protocol.ais.sip.header.AisOptions;

import gov.nist.core.NameValue;
import gov.nist.core.Token;
import gov.nist.javax.sip.header.SIPHeader;
import gov.nist.javax.sip.parser.HeaderParser;
import gov.nist.javax.sip.parser.Lexer;

import java.text.ParseException;

public class AisOptionsParser extends HeaderParser
{
    protected AisOptionsParser(Lexer lexer)
    {
        super(lexer);
    }
    
    public AisOptionsParser(String header)
    {
        super(header);
    }

    @Override
    public SIPHeader parse() throws ParseException
    {
        headerName(4095);
        Token t = this.lexer.getNextToken();
        if ("Ais-Options".compareToIgnoreCase(t.getTokenValue()) != 0)
        {
            throw new ParseException("Expecting Ais-Options, got " + t.getTokenValue(), 0);
        }
        AisOptions ao = new AisOptions();
        lexer.SPorHT();

        NameValue nv;
        while (true)
        {
            lexer.SPorHT();
            nv = this.nameValue();
            ao.setParameter(nv);
            lexer.SPorHT();
            // For "Ais-Options: a=1, b=2" the comma after "a=1" is consumed and the loop then
            // reads "b=2"; unlike the headers above, the separator here is ',' and no leading
            // value is handled apart from the others.
            if (this.lexer.lookAhead(0) == ',')
            {
                this.lexer.consume(1);
            }
            else
            {
                break;
            }
        }

        return ao;
    }

}
