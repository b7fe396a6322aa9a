/*
 * Parses one Content-Transfer-Encoding header line into a ContentTransferEncoding header. It reads
 * the header name, checks it, and takes a single token as the value. A name mismatch or a missing
 * line end raises ParseException.
 */
package com.dorlatro.protocol.sip.parser;

import com.dorlatro.protocol.sip.header.ContentTransferEncoding;

import gov.nist.core.Token;
import gov.nist.javax.sip.header.SIPHeader;
import gov.nist.javax.sip.parser.HeaderParser;
import gov.nist.javax.sip.parser.Lexer;

import java.text.ParseException;

public class ContentTransferEncodingParser  extends HeaderParser
{

	protected ContentTransferEncodingParser(Lexer lexer) {
		super(lexer);
	}

	public ContentTransferEncodingParser(String ctr) {
		super(ctr);
	}

    public SIPHeader parse() throws ParseException
    {
        Token token;
        headerName(4095);

        token = lexer.getNextToken();
        // The name comparison ignores case, so "content-transfer-encoding" is also accepted.
        if ("Content-Transfer-Encoding".compareToIgnoreCase(token.getTokenValue()) != 0)
            throw new ParseException("Expecting Content-Transfer-Encoding, got "
                    + token.getTokenValue(), 0);
        ContentTransferEncoding ctr = new ContentTransferEncoding();
        // Only one token is read as the value, and it is stored without further checks.
        ctr.setValue(lexer.ttokenSafe());
        this.lexer.SPorHT();            // Zap spurious SWS before EOL
        this.lexer.match(10);           // End of line

        return ctr;
    }

}
