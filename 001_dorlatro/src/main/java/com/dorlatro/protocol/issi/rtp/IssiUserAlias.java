/*
 * Encodes and decodes a variable-length block that holds a user alias string as UTF-8 bytes,
 * created with block header type 36. The header's octet count is set from the alias's byte length
 * when the block is built. Both size and asBytes recompute the encoding from the stored string.
 * Parsing takes the body length from the caller and accepts 1 to 48 bytes.
 */
package com.dorlatro.protocol.issi.rtp;

import java.io.UnsupportedEncodingException;
import java.nio.charset.StandardCharsets;

public class IssiUserAlias extends IssiBlock {
    private static final int PACKET_LEN = 48;

    
    @Override
    protected int size() {
        // The size is in UTF-8 bytes, not characters: "Ünit" has four characters but encodes to
        // five bytes.
        return alias.getBytes(StandardCharsets.UTF_8).length;
    }
    
    @Override
    protected byte[] asBytes() throws IssiRtpException {
        try {
            return alias.getBytes("UTF-8");
        } catch (UnsupportedEncodingException e) {
            throw new IssiRtpException(e);
        }
    }
    
    public IssiUserAlias(String alias) {
        super(new IssiBlockHeader(36, 0));
        if (alias == null || alias.length() <= 0)
            throw new IllegalArgumentException("Alias not specified");
        this.alias = alias;
        // The header starts with a length of zero and is updated here once the alias is known, so
        // the header's octet count matches the body that asBytes writes.
        getHeader().setOctetCount(this.alias.getBytes(StandardCharsets.UTF_8).length);
    }
    
    private String alias;
    public String getAlias() {
        return alias;
    }

    protected IssiUserAlias(byte[] rawBytes) throws IssiRtpException {
        this(rawBytes, 0, rawBytes.length);
    }
    
    // The caller has already parsed off the block header
    protected IssiUserAlias(byte[] rawBytes, int offset, int length) throws IssiRtpException {
        // Rejects a body length of zero, a negative one, or more than 48 bytes before checking
        // that the buffer holds that many bytes from offset onward.
        if (length <= 0 || length > PACKET_LEN)
            throw new IssiRtpException("How many bytes in buffer?");
        if (rawBytes.length - offset < length)
            throw new IssiRtpException("Not enough bytes in buffer - is it an ISSI block?");
        try {
            alias = new String(rawBytes, offset, length, "UTF-8");
        } catch (UnsupportedEncodingException e) {
            throw new IssiRtpException(e);
        }
    }
}
