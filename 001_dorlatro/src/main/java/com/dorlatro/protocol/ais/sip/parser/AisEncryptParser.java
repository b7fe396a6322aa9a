/*
 * Parses an Ais-Encrypt header into an AisEncrypt. After the header name is checked, the name of
 * the first name-value selects the algorithm through AisEncryptHeader.Algorithm.getEnum. Each
 * name-value that follows a ';' is then stored as a parameter, so "Ais-Encrypt: alg1;p=1;q=2"
 * takes its algorithm from "alg1" and sets two parameters.
 */
package com.dorlatro.protocol.ais.sip.parser;

import com.dorlatro.protocol.ais.sip.header.AisEncrypt;
import com.dorlatro.protocol.ais.sip.header.AisEncryptHeader;

import gov.nist.core.NameValue;
import gov.nist.core.Token;
import gov.nist.javax.sip.header.SIPHeader;
import gov.nist.javax.sip.parser.HeaderParser;
import gov.nist.javax.sip.parser.Lexer;

import java.text.ParseException;

public class AisEncryptParser extends HeaderParser
{
    protected AisEncryptParser(Lexer lexer)
    {
        super(lexer);
    }
    
    public AisEncryptParser(String header)
    {
        super(header);
    }

    @Override
    public SIPHeader parse() throws ParseException
    {
        headerName(4095);
        Token t = this.lexer.getNextToken();
        if ("Ais-Encrypt".compareToIgnoreCase(t.getTokenValue()) != 0)
        {
            throw new ParseException("Expecting Ais-Encrypt, got " + t.getTokenValue(), 0);
        }
        AisEncrypt ae = new AisEncrypt();
        lexer.SPorHT();

        NameValue nv = this.nameValue();
        ae.setAlgorithm(AisEncryptHeader.Algorithm.getEnum(nv.getName()));

        lexer.SPorHT();

        // The loop ends at the first character that is not ';', so a header with no parameters
        // returns with only the algorithm set.
        while (this.lexer.lookAhead(0) == ';')
        {
            this.lexer.consume(1);
            this.lexer.SPorHT();
            nv = this.nameValue();
            ae.setParameter(nv);
            lexer.SPorHT();
        }

        return ae;
    }

}
