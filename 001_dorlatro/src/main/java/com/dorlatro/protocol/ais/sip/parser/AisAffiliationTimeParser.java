/*
 * Parses an Affiliation-Time header into an AisAffiliationTime that holds a numeric time and an
 * age. parse checks the header name, then takes the time from the name part of the first
 * name-value. The age comes from the value of an optional ';' parameter and is set to 0 when no
 * ';' follows. A time or age that is not a number is reported as a ParseException.
 */
package com.dorlatro.protocol.ais.sip.parser;

import com.dorlatro.protocol.ais.sip.header.AisAffiliationTime;

import gov.nist.core.NameValue;
import gov.nist.core.Token;
import gov.nist.javax.sip.header.SIPHeader;
import gov.nist.javax.sip.parser.HeaderParser;
import gov.nist.javax.sip.parser.Lexer;

import java.text.ParseException;

public class AisAffiliationTimeParser extends HeaderParser
{
    /**
     * The Lexer form lets parsing continue on an existing lexer; the String form parses the given
     * header text by itself.
     */
    protected AisAffiliationTimeParser(Lexer lexer)
    {
        super(lexer);
    }
    
    public AisAffiliationTimeParser(String header)
    {
        super(header);
    }

    @Override
    public SIPHeader parse() throws ParseException
    {
        headerName(4095);
        Token t = this.lexer.getNextToken();
        // The name is compared ignoring case, so "affiliation-time" is accepted; any other name
        // stops parsing with offset 0 before a header object exists.
        if ("Affiliation-Time".compareToIgnoreCase(t.getTokenValue()) != 0)
        {
            throw new ParseException("Expecting Affiliation-Time, got " + t.getTokenValue(), 0);
        }
        AisAffiliationTime at = new AisAffiliationTime();
        lexer.SPorHT();

        {
            NameValue nv = this.nameValue();
            try
            {
                // Only the name half of the first name-value is used, so "Affiliation-Time:
                // 1500;age=30" gives a time of 1500.
                Long time = Long.valueOf(nv.getName());
                at.setTime(time);
            }
            catch (NumberFormatException e)
            {
                throw new ParseException("Invalid affiliation time", 0);
            }

            lexer.SPorHT();
            // The age is an optional argument
            if (this.lexer.lookAhead(0) == ';')
            {
                this.lexer.consume(1);
                this.lexer.SPorHT();
                nv = this.nameValue();

                try
                {
                    // Here the value half is read, so "age=30" gives 30; a NumberFormatException
                    // from either conversion is rethrown as a ParseException.
                    Long age = Long.valueOf(nv.getValue());
                    at.setAge(age);
                }
                catch (NumberFormatException e)
                {
                    throw new ParseException("Invalid affiliation age", 0);
                }
            }
            else
            {
                // No age
                at.setAge(0l);
            }
        }
        return at;
    }

}
