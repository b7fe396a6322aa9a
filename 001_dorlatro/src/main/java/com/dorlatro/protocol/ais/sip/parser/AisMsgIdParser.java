/*
 * Parses an Ais-Msg-id header into an AisMsgId. The header name is checked ignoring case, and the
 * name of the first name-value is mapped to a message through AisMsgIdHeader.Message.getEnum.
 * Every name-value after that which follows a ';' becomes a parameter.
 */
package com.dorlatro.protocol.ais.sip.parser;

import com.dorlatro.protocol.ais.sip.header.AisMsgId;
import com.dorlatro.protocol.ais.sip.header.AisMsgIdHeader;

import gov.nist.core.NameValue;
import gov.nist.core.Token;
import gov.nist.javax.sip.header.SIPHeader;
import gov.nist.javax.sip.parser.HeaderParser;
import gov.nist.javax.sip.parser.Lexer;

import java.text.ParseException;

public class AisMsgIdParser extends HeaderParser
{
    protected AisMsgIdParser(Lexer lexer)
    {
        super(lexer);
    }
    
    public AisMsgIdParser(String header)
    {
        super(header);
    }

    @Override
    public SIPHeader parse() throws ParseException
    {
        headerName(4095);
        Token t = this.lexer.getNextToken();
        if ("Ais-Msg-id".compareToIgnoreCase(t.getTokenValue()) != 0)
        {
            throw new ParseException("Expecting Ais-Msg-id, got " + t.getTokenValue(), 0);
        }
        AisMsgId mi = new AisMsgId();
        lexer.SPorHT();

        NameValue nv = this.nameValue();
        mi.setMessage(AisMsgIdHeader.Message.getEnum(nv.getName()));

        lexer.SPorHT();

        // Whitespace is skipped after each parameter so that "m ; a=1 ; b=2" still finds each ';'
        // at the look-ahead; with no parameters the loop body never runs.
        while (this.lexer.lookAhead(0) == ';')
        {
            this.lexer.consume(1);
            this.lexer.SPorHT();
            nv = this.nameValue();
            mi.setParameter(nv);
            lexer.SPorHT();
        }

        return mi;
    }

}
