/*
 * Parses an Ais-Reach header into an AisReach whose value is the single token after the header
 * name. Spaces or tabs after it are skipped, and then a newline must follow, so text that does not
 * end in '\n' fails in match with a ParseException.
 */
package com.dorlatro.protocol.ais.sip.parser;

import com.dorlatro.protocol.ais.sip.header.AisReach;

import gov.nist.core.Token;
import gov.nist.javax.sip.header.SIPHeader;
import gov.nist.javax.sip.parser.HeaderParser;
import gov.nist.javax.sip.parser.Lexer;

import java.text.ParseException;

public class AisReachParser extends HeaderParser
{

    protected AisReachParser(Lexer lexer)
    {
        super(lexer);
    }
    
    public AisReachParser(String reach)
    {
        super(reach);
    }

    @Override
    public SIPHeader parse() throws ParseException
    {
        headerName(4095);
        Token t = this.lexer.getNextToken();
        if ("Ais-Reach".compareToIgnoreCase(t.getTokenValue()) != 0)
        {
            throw new ParseException("Expecting Ais-Reach, got " + t.getTokenValue(), 0);
        }
        AisReach ar = new AisReach();
        ar.setValue(this.lexer.ttokenSafe());
        lexer.SPorHT();

        this.lexer.match('\n');
        return ar;
    }

}
