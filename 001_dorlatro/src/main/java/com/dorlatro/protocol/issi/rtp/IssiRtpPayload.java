/*
 * Holds one RTP payload and converts it between objects and bytes. The byte layout is a control
 * octet holding the block count, then every block header, then every block body in the same order
 * as the headers. Parsing reads the control octet, then all the headers, then walks the bodies
 * using each header's octet count, and picks the block class by header type. Building starts from
 * a packet-type block with a count of one, and each setter keeps the control octet's count equal
 * to the number of blocks present. asBytes writes the headers and the bodies in one fixed type
 * order.
 */
package com.dorlatro.protocol.issi.rtp;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

/**
 * Each block kind except full-rate voice occupies a single slot, and a null slot means that block
 * is absent from the payload.
 */
public class IssiRtpPayload {
    private IssiControlOctet      controlOctet;
    private IssiPacketType        packetType;
    private IssiRfPttControlWord  rfPttControlWord;
    private IssiConsolePttControlWord consolePttControlWord;
    private IssiTalkSpurtVocoderMode  tsVocoderMode;
    private IssiUserAlias         userAlias;
    
    // Full-rate blocks
    private IssiFullRateHeaderWord  fullRateHeader;
    /**
     * Up to three full-rate voice blocks when set through setFullRateVoice; parsing appends one
     * entry for each type-0 block it finds.
     */
    private List<IssiFullRateVoice> fullRateVoice;
    
    // Half-rate blocks
    private IssiHalfRateHeaderWord halfRateHeader;
    private IssiHalfRateVoice      halfRateVoice;
    
    /**
     * The packet-type block is required, so the count starts at 1 and every other slot starts
     * empty.
     */
    public IssiRtpPayload(IssiPacketType packetType) {
        if (packetType == null)
            throw new IllegalArgumentException("Packet Type block not specified");

        this.packetType         = packetType;
        rfPttControlWord        = null;
        consolePttControlWord   = null;
        tsVocoderMode           = null;
        userAlias               = null;
        fullRateHeader          = null;
        fullRateVoice           = null;
        halfRateHeader          = null;
        halfRateVoice           = null;

        controlOctet            = new IssiControlOctet();
        controlOctet.setBlockCount(1);
    }

    /**
     * Parses a payload from offset 0: the control octet first, then a block header for each block,
     * then each body at the running offset.
     */
    public IssiRtpPayload(byte[] rawBytes) throws IssiRtpException {
        IssiBlockHeader blockHeader;
        int             byteOffset;
        int             blkIdx;
        // Counts blocks whose header type matches no known class; they are skipped and taken off
        // the block count.
        int             skipCnt = 0;
        
        byteOffset = 0;
        controlOctet = new IssiControlOctet(rawBytes, byteOffset);
        if (controlOctet.getBlockCount() < 1)
            throw new IssiRtpException("Ill formated ISSI RTP payload, block count: " + controlOctet.getBlockCount());
        byteOffset += controlOctet.size();
        
        // Generate all block headers
        IssiBlockHeader[] blockHeaders = new IssiBlockHeader[controlOctet.getBlockCount()];
        // All headers come before any body, so the first body starts right after the last header.
        for (blkIdx = 0; blkIdx < controlOctet.getBlockCount(); blkIdx++) {
            blockHeaders[blkIdx] = new IssiBlockHeader(rawBytes, byteOffset);
            byteOffset += blockHeaders[blkIdx].size();
        }
        
        // Generate all blocks
        for (blkIdx = 0; blkIdx < controlOctet.getBlockCount(); blkIdx++) {
            // Header type selects the class: 1 packet type, 11 RF PTT, 15 console PTT, 35 vocoder
            // mode, 36 user alias, 5 full-rate header, 0 full-rate voice, 33 half-rate header, 34
            // half-rate voice. A later block of a single-slot type replaces the earlier one.
            blockHeader = blockHeaders[blkIdx];
            if (blockHeader.getType() == 1) {
                packetType = new IssiPacketType(rawBytes, byteOffset);
                packetType.setHeader(blockHeader);
            } else if (blockHeader.getType() == 11) {
                rfPttControlWord = new IssiRfPttControlWord(rawBytes, byteOffset);
                rfPttControlWord.setHeader(blockHeader);
            } else if (blockHeader.getType() == 15) {
                consolePttControlWord = new IssiConsolePttControlWord(rawBytes, byteOffset);
                consolePttControlWord.setHeader(blockHeader);
            } else if (blockHeader.getType() == 35) {
                tsVocoderMode = new IssiTalkSpurtVocoderMode(rawBytes, byteOffset);
                tsVocoderMode.setHeader(blockHeader);
            } else if (blockHeader.getType() == 36) {
                // The alias body has a variable length, so its length comes from the header's
                // octet count.
                userAlias = new IssiUserAlias(rawBytes, byteOffset, blockHeader.getOctetCount());
                userAlias.setHeader(blockHeader);
            } else if (blockHeader.getType() == 5) {
                fullRateHeader = new IssiFullRateHeaderWord(rawBytes, byteOffset);
                fullRateHeader.setHeader(blockHeader);
            } else if (blockHeader.getType() == 0) {
                IssiFullRateVoice voiceBlock = new IssiFullRateVoice(rawBytes, byteOffset);
                voiceBlock.setHeader(blockHeader);
                if (fullRateVoice == null)
                    fullRateVoice = new ArrayList<IssiFullRateVoice>(3);
                fullRateVoice.add(voiceBlock);
            } else if (blockHeader.getType() == 33) {
                halfRateHeader = new IssiHalfRateHeaderWord(rawBytes, byteOffset);
                halfRateHeader.setHeader(blockHeader);
            } else if (blockHeader.getType() == 34) {
                halfRateVoice = new IssiHalfRateVoice(rawBytes, byteOffset);
                halfRateVoice.setHeader(blockHeader);
            } else if (blockHeader.getType() >= 63) {
                // Block types from 63 up end the parsing
                controlOctet.setBlockCount(blkIdx - skipCnt);
                // Parsing stops at the first header of type 63 or above, and the count becomes the
                // number of blocks kept before it; with header types 1, 20, 11, 63, the loop stops
                // at index 3 with one skipped block, giving a count of 2.
                return;
            } else {
                skipCnt++;
            }
            // The offset advances by the header's declared octet count for every block, including
            // skipped ones, so an unknown block is stepped over by its own length.
            byteOffset += blockHeader.getOctetCount();
        }
        // When no header of type 63 or above appears, the unknown blocks are taken off the parsed
        // count; a count of 3 with one unknown type leaves 2.
        controlOctet.setBlockCount(controlOctet.getBlockCount() - skipCnt);
    }
    
    /**
     * Sums header and body sizes only to size the output buffer, then writes the control octet,
     * then the header section, then the body section. Both sections use the same type order, so
     * the nth header describes the nth body, which is the pairing the parsing constructor relies
     * on.
     */
    public byte[] asBytes() throws IssiRtpException {
        // It would be nicer if we had a 'create block type from header' type call so the following
        // block could zip through the data rather than needing if/then
        
        int byteCnt = controlOctet.size() + packetType.getHeader().size() + packetType.size();
        if (rfPttControlWord != null)
            byteCnt += rfPttControlWord.getHeader().size()      + rfPttControlWord.size();
        if (consolePttControlWord != null)
            byteCnt += consolePttControlWord.getHeader().size() + consolePttControlWord.size();
        if (tsVocoderMode != null)
            byteCnt += tsVocoderMode.getHeader().size()         + tsVocoderMode.size();
        if (userAlias != null)
            byteCnt += userAlias.getHeader().size()             + userAlias.size();
        if (fullRateHeader != null)
            byteCnt += fullRateHeader.getHeader().size()        + fullRateHeader.size();
        if (fullRateVoice != null) {
            for (IssiBlock block : fullRateVoice) {
                byteCnt += block.getHeader().size() + block.size();
            }
        }
        if (halfRateHeader != null)
            byteCnt += halfRateHeader.getHeader().size()        + halfRateHeader.size();
        if (halfRateVoice != null)
            byteCnt += halfRateVoice.getHeader().size()         + halfRateVoice.size();
        
        ByteArrayOutputStream byteStream = new ByteArrayOutputStream(byteCnt);
        try {
            byteStream.write(controlOctet.asBytes());
            byteStream.write(packetType.getHeader().asBytes());
            if (rfPttControlWord != null)
                byteStream.write(rfPttControlWord.getHeader().asBytes());
            if (consolePttControlWord != null)
                byteStream.write(consolePttControlWord.getHeader().asBytes());
            if (tsVocoderMode != null)
                byteStream.write(tsVocoderMode.getHeader().asBytes());
            if (userAlias != null)
                byteStream.write(userAlias.getHeader().asBytes());
            if (fullRateHeader != null)
                byteStream.write(fullRateHeader.getHeader().asBytes());
            if (halfRateHeader != null)
                byteStream.write(halfRateHeader.getHeader().asBytes());
            // Full-rate voice headers come after both header-word blocks here, and the same order
            // is repeated in the body section below.
            if (fullRateVoice != null) {
                for (IssiBlock block : fullRateVoice) {
                    byteStream.write(block.getHeader().asBytes());
                }
            }
            if (halfRateVoice != null)
                byteStream.write(halfRateVoice.getHeader().asBytes());
    
            byteStream.write(packetType.asBytes());
            if (rfPttControlWord != null)
                byteStream.write(rfPttControlWord.asBytes());
            if (consolePttControlWord != null)
                byteStream.write(consolePttControlWord.asBytes());
            if (tsVocoderMode != null)
                byteStream.write(tsVocoderMode.asBytes());
            if (userAlias != null)
                byteStream.write(userAlias.asBytes());
            if (fullRateHeader != null)
                byteStream.write(fullRateHeader.asBytes());
            if (halfRateHeader != null)
                byteStream.write(halfRateHeader.asBytes());
            if (fullRateVoice != null) {
                for (IssiBlock block : fullRateVoice) {
                    byteStream.write(block.asBytes());
                }
            }
            if (halfRateVoice != null)
                byteStream.write(halfRateVoice.asBytes());
        } catch (IOException e) {
            // OutputStream.write(byte[]) declares IOException, so a failure is wrapped in the
            // checked exception used by this package.
            throw new IssiRtpException("Seriliazation problem", e);
        }
        
        return byteStream.toByteArray();
    }

    public IssiControlOctet getControlOctet() {
        return controlOctet;
    }

    public IssiPacketType getPacketType() {
        return packetType;
    }
    
    public IssiRfPttControlWord getRfPttControlWord() {
        return rfPttControlWord;
    }
    /**
     * The count rises only when the slot was empty, so replacing an existing block leaves the
     * count unchanged; passing null is rejected.
     */
    public void setRfPttControlWord(IssiRfPttControlWord pttControlWord) {
        if (pttControlWord == null)
            throw new IllegalArgumentException("PTT Control Word not specified");
        
        if (rfPttControlWord == null)
            controlOctet.setBlockCount(controlOctet.getBlockCount() + 1);
        rfPttControlWord = pttControlWord;
    }

    public IssiConsolePttControlWord getConsolePttControlWord() {
        return consolePttControlWord;
    }
    public void setConsolePttControlWord(IssiConsolePttControlWord pttControlWord) {
        if (pttControlWord == null)
            throw new IllegalArgumentException("PTT Control Word not specified");
        
        if (consolePttControlWord == null)
            controlOctet.setBlockCount(controlOctet.getBlockCount() + 1);
        consolePttControlWord = pttControlWord;
    }

    public IssiTalkSpurtVocoderMode getTsVocoderMode() {
        return tsVocoderMode;
    }
    public void setTsVocoderMode(IssiTalkSpurtVocoderMode tsVocoderMode) {
        if (tsVocoderMode == null)
            throw new IllegalArgumentException("Talk Spurt Vocoder Mode not specified");
        
        if (this.tsVocoderMode == null)
            controlOctet.setBlockCount(controlOctet.getBlockCount() + 1);
        this.tsVocoderMode = tsVocoderMode;
    }

    public IssiUserAlias getUserAlias() {
        return userAlias;
    }
    public void setUserAlias(IssiUserAlias userAlias) {
        if (userAlias == null)
            throw new IllegalArgumentException("User Alias not specified");
        
        if (this.userAlias == null)
            controlOctet.setBlockCount(controlOctet.getBlockCount() + 1);
        this.userAlias = userAlias;
    }

    public IssiFullRateHeaderWord getFullRateHeader() {
        return fullRateHeader;
    }
    public void setFullRateHeader(IssiFullRateHeaderWord fullRateHeader) {
        if (fullRateHeader == null)
            throw new IllegalArgumentException("Full Rate Header not specified");
        
        if (this.fullRateHeader == null)
            controlOctet.setBlockCount(controlOctet.getBlockCount() + 1);
        this.fullRateHeader = fullRateHeader;
    }

    public List<IssiFullRateVoice> getFullRateVoice() {
        return fullRateVoice;
    }
    /**
     * Takes the old list's size off the count and then adds the new list's size; with a count of 4
     * that includes 2 voice frames, a 3-frame list brings it to 2 and then 5.
     */
    public void setFullRateVoice(List<IssiFullRateVoice> fullRateVoice) {
        if (fullRateVoice == null)
            throw new IllegalArgumentException("Full Rate Voice not specified");
        if (fullRateVoice.size() > 3)
            throw new IllegalArgumentException("Too many voice frames: " + fullRateVoice.size());

        if (this.fullRateVoice != null) {
            controlOctet.setBlockCount(controlOctet.getBlockCount() - this.fullRateVoice.size());
        }
        this.fullRateVoice = fullRateVoice;
        if (this.fullRateVoice != null) {
            controlOctet.setBlockCount(controlOctet.getBlockCount() + this.fullRateVoice.size());
        }
    }
    
    public IssiHalfRateHeaderWord getHalfRateHeader() {
        return halfRateHeader;
    }
    public void setHalfRateHeader(IssiHalfRateHeaderWord halfRateHeader) {
        if (halfRateHeader == null)
            throw new IllegalArgumentException("Half Rate Header not specified");
        
        if (this.halfRateHeader == null)
            controlOctet.setBlockCount(controlOctet.getBlockCount() + 1);
        this.halfRateHeader = halfRateHeader;
    }

    public IssiHalfRateVoice getHalfRateVoice() {
        return halfRateVoice;
    }
    public void setHalfRateVoice(IssiHalfRateVoice halfRateVoice) {
        if (halfRateVoice == null)
            throw new IllegalArgumentException("Half Rate Voice not specified");
        
        if (this.halfRateVoice == null)
            controlOctet.setBlockCount(controlOctet.getBlockCount() + 1);
        this.halfRateVoice = halfRateVoice;
    }
}
