/*
 * Decodes a log server status record. It reads a server number, a time-out and six reserved bytes,
 * then a 4-byte numeric version that is discarded, a 20-byte ASCII version string and a 64-byte
 * UTF-8 description. A single forward pass of a stream in the constructor sets all the fields, and
 * the getters return them.
 */
package com.dorlatro.protocol.damm.tetraflex;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.nio.charset.StandardCharsets;

public class TetraFlexSystemStatusPacket {
    public TetraFlexSystemStatusPacket(byte[] buffer) throws TetraFlexException {
        // 96 is 0x60, where the description ends, so each read below is filled.
        if (buffer.length < 96) {
           throw new TetraFlexException("Not enough bytes in buffer - is it a TetraFlex Status message??");
        }

        ByteArrayInputStream bis = new ByteArrayInputStream(buffer);
        // Reading starts at offset 0. Both single-byte fields are 0 to 255, and the six reserved
        // reads place the version at offset 8.
        bis.reset();

        // 0x0000          7:0         Log Server Number
        this.logServerNumber = bis.read();

        // 0x0001          7:0         Time Out
        this.timeOut = bis.read();

        // 0x0002          7:0         Reserved
        bis.read();

        // 0x0003          7:0         Reserved
        bis.read();

        // 0x0004          7:0         Reserved
        bis.read();

        // 0x0005          7:0         Reserved
        bis.read();

        // 0x0006          7:0         Reserved
        bis.read();

        // 0x0007          7:0         Reserved
        bis.read();

        // 0x0008- 0x000B  31:0        Software Version (read and skipped)
        byte[] version = new byte[4];
        try {
            // The 4-byte numeric version is read only to advance the stream; only the string form
            // at 0x0C is kept.
            bis.read(version);
        } catch (IOException e) {
            throw new TetraFlexException("Cannot parse Software Version", e);
        }

        // 0x000C- 0x001F  159:0       Software Version String
        byte[] verString = new byte[20];
        try {
            bis.read(verString);
        } catch (IOException e) {
            throw new TetraFlexException("Cannot parse Software Version String", e);
        }
        // US-ASCII maps bytes above 0x7F to the replacement character, and trim drops NUL padding.
        this.softwareVersion = new String(verString, StandardCharsets.US_ASCII).trim();

        // 0x0020- 0x005F  511:0       Log Server DescriptorDescription
        byte[] description = new byte[64];
        try {
            bis.read(description);
        } catch (IOException e) {
            throw new TetraFlexException("Cannot parse Log Server DescriptorDescription", e);
        }
        this.logServerDescription = new String(description, StandardCharsets.UTF_8).trim();
    }

    public int getLogServerNumber() {
        return logServerNumber;
    }

    public String getLogServerDescription() {
        return logServerDescription;
    }

    public String getSoftwareVersion() {
        return softwareVersion;
    }

    public int getTimeOut() {
        return timeOut;
    }

    private int logServerNumber;
    private String logServerDescription;
    private String softwareVersion;
    private int timeOut;
}
