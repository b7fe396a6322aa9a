/*
 * Decodes an SDS status record between two parties. There is no call header: parsing starts with
 * A's TSI, number and description, then B's, then a 16-bit status code, two reserved bytes and a
 * 64-byte status description. A single stream is read forward in the constructor, so each offset
 * depends on every earlier read. The getters return the decoded values, and the status code is
 * kept as a raw integer.
 */
package com.dorlatro.protocol.damm.tetraflex;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.nio.charset.StandardCharsets;

public class TetraFlexSdsStatusPacket {
    public TetraFlexSdsStatusPacket(byte[] buffer) throws TetraFlexException {
        // Only the length is checked. The contents are not validated here, so any buffer of at
        // least 243 bytes is parsed field by field.
        if (buffer.length < 243) {
           throw new TetraFlexException("Not enough bytes in buffer - is it a TetraFlex SDS Status message?");
        }

        ByteArrayInputStream bis = new ByteArrayInputStream(buffer);
        // Reading starts at offset 0 with A-TSI, because this record has no call ID or action
        // byte.
        bis.reset();

        // 0x0000- 0x0007  63:0        A-TSI
        byte[] atsi = new byte[8];
        try {
            bis.read(atsi);
        } catch (IOException e) {
            throw new TetraFlexException("Cannot parse A-TSI", e);
        }
        this.aTsi = new TetraFlexTsi(atsi);

        // 0x0008- 0x0017  127:0       A-Number
        byte[] anumber = new byte[16];
        try {
            bis.read(anumber);
        } catch (IOException e) {
            throw new TetraFlexException("Cannot parse A-Number", e);
        }
        this.aNumber = new TetraFlexNumber(anumber);

        // 0x0018- 0x0057  511:0       A-DescriptorDescription
        byte[] aDescription = new byte[64];
        try {
            bis.read(aDescription);
        } catch (IOException e) {
            throw new TetraFlexException("Cannot parse A-DescriptorDescription", e);
        }
        // trim removes NUL padding, so unused description space does not appear in the string.
        this.aDescription = new String(aDescription, StandardCharsets.UTF_8).trim();


        // 0x0058- 0x005F  63:0        B-TSI
        byte[] btsi = new byte[8];
        try {
            bis.read(btsi);
        } catch (IOException e) {
            throw new TetraFlexException("Cannot parse B-TSI", e);
        }
        this.bTsi = new TetraFlexTsi(btsi);

        // 0x0060- 0x006F  127:0       B-Number
        byte[] bnumber = new byte[16];
        try {
            bis.read(bnumber);
        } catch (IOException e) {
            throw new TetraFlexException("Cannot parse B-Number", e);
        }
        this.bNumber = new TetraFlexNumber(bnumber);

        // 0x0070- 0x00AF  511:0       B-Descriptor
        byte[] bDescription = new byte[64];
        try {
            bis.read(bDescription);
        } catch (IOException e) {
            throw new TetraFlexException("Cannot parse B-DescriptorDescription", e);
        }
        // The B description ends at 0xAF. The status that follows is two little-endian reads: 0x05
        // 0x01 gives 5 + 256 = 261, and values range from 0 to 65535 with no sign problem.
        this.bDescription = new String(bDescription, StandardCharsets.UTF_8).trim();


        // 0x00B0- 0x00B1  15:0         Status
        this.status = bis.read() + (bis.read() << 8);


        // 0x00B2          7:0         Reserved
        bis.read();                
        // 0x00B3          7:0         Reserved
        bis.read();                

        // 0x00B4- 0x00F3  511:0       Status DescriptorDescription
        byte[] statusDescription = new byte[64];
        // The two reserved reads before this must remain, so that the status description starts at
        // 0xB4.
        try {
            bis.read(statusDescription);
        } catch (IOException e) {
            throw new TetraFlexException("Cannot parse B-DescriptorDescription", e);
        }
        this.statusDescription = new String(statusDescription, StandardCharsets.UTF_8).trim();
    }

    public TetraFlexTsi getATsi() {
        return aTsi;
    }

    public TetraFlexNumber getANumber() {
        return aNumber;
    }

    public String getADescription() {
        return aDescription;
    }

    public TetraFlexTsi getBTsi() {
        return bTsi;
    }

    public TetraFlexNumber getBNumber() {
        return bNumber;
    }

    public String getBDescription() {
        return bDescription;
    }

    /**
     * Returns the unmapped code; any meaning for it is left to the caller.
     */
    public int getStatus() {
        return status;
    }

    public String getStatusDescription() {
        return statusDescription;
    }

    private TetraFlexTsi aTsi;
    private TetraFlexNumber aNumber;
    private String aDescription;
    private TetraFlexTsi bTsi;
    private TetraFlexNumber bNumber;
    private String bDescription;
    private int status;
    private String statusDescription;
}
