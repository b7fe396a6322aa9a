/*
 * Parses and builds the body of an OTAR inventory response: a one-byte inventory type, a two-byte
 * big-endian item count, and then the items, whose layout depends on the type. The byte-array
 * constructor walks the buffer once, and each item block reports its own size() so the cursor
 * lands on the next item. The type constructor instead prepares one blank item for the chosen
 * type, which can then be filled through the getters or replaced through the setters. asBytes
 * reverses the parse: it picks the same field by type and writes the header in front of the
 * concatenated item bytes.
 */
package com.dorlatro.protocol.otar.kmm;

import java.io.ByteArrayOutputStream;
import java.io.IOException;

/**
 * OTAR Inventory Response: inventory type, item count and the items for that inventory type.
 *
 */
public class OtarInventoryResponse
{
    /**
     * Header size is one type byte plus two count bytes, the least a buffer must hold before any
     * item is read.
     */
    private static final int PACKET_LEN = 3;

    /**
     * Decides which of the item fields below is in use; the parser, the type constructor and
     * asBytes all switch on it, and the other item fields stay null.
     */
    private OtarInventoryType inventoryType;

    // Choice
    private OtarDateTimeBlock dateTimeBlock;
    /**
     * Holds one byte per keyset ID on the wire, so parsed values lie in the range 0 to 255.
     */
    private int[] keysetIds;
    private OtarKeysetKeysBlock[] keysetKeysBlocks;
    private OtarKeysetAttributesBlock[] keysetAttributeBlocks;
    private OtarKeyInformationBlock[] keyInformationBlocks;
    /**
     * Shared by the CSS, TG and LLID inventory types; for LLID the blocks carry 3-byte assignment
     * IDs, for the other two 2-byte IDs.
     */
    private OtarKeyAssignmentBlock[] keyAssignmentBlocks;
    private OtarRsiItemBlock[] rsiItemBlocks;

    /**
     * Reads the header from index 0 of rawBytes, then the item list for that type. An unknown type
     * byte makes OtarInventoryType.valueOf throw IllegalArgumentException, while NULL reaches the
     * default case and raises OtarKmmException.
     */
    public OtarInventoryResponse(final byte[] rawBytes) throws OtarKmmException
    {
        // Only the header length is checked here; each item block checks its own length as it is
        // parsed.
        if (rawBytes.length < PACKET_LEN)
        {
            throw new OtarKmmException("Not enough bytes in buffer - is it an OTAR Inventory response?");
        }
        int byteIdx = 0;

        this.inventoryType = OtarInventoryType.valueOf(rawBytes[byteIdx] & 0xFF);
        byteIdx++;

        // The count is big-endian: bytes 0x01 0x02 give (1 << 8) + 2 = 258 items. Masking with
        // 0xFF stops negative Java bytes from sign-extending.
        int iiCnt = ((rawBytes[byteIdx] & 0xFF) << 8) + (rawBytes[byteIdx + 1] & 0xFF);
        byteIdx += 2;

        switch (this.inventoryType)
        {
            case SEND_DATE_TIME:
                // The date and time block is read from just after the header; the count is not
                // used for this type.
                this.dateTimeBlock = new OtarDateTimeBlock(rawBytes, byteIdx);
                break;
            case LIST_ACTIVE_KEYSET_IDS:
            case LIST_INACTIVE_KEYSET_IDS:
                // A count of zero leaves an empty array and reads nothing past the header.
                this.keysetIds = new int[iiCnt];
                for (int idx = 0; idx < iiCnt; idx++)
                {
                    // Each ID is one unsigned byte, so the cursor moves by exactly one per ID.
                    this.keysetIds[idx] = (rawBytes[byteIdx] & 0xFF);
                    byteIdx++;
                }
                break;
            case LIST_ACTIVE_KEY_IDS:
            case LIST_INACTIVE_KEY_IDS:
                this.keysetKeysBlocks = new OtarKeysetKeysBlock[iiCnt];
                for (int idx = 0; idx < iiCnt; idx++)
                {
                    // The block parses itself from byteIdx, and its size() says how far to move.
                    // Blocks must therefore be read in order, since each start depends on the
                    // sizes of all earlier ones.
                    this.keysetKeysBlocks[idx] = new OtarKeysetKeysBlock(rawBytes, byteIdx);
                    byteIdx += this.keysetKeysBlocks[idx].size();
                }
                break;
            case LIST_KEYSET_TAGGING_INFO:
                this.keysetAttributeBlocks = new OtarKeysetAttributesBlock[iiCnt];
                for (int idx = 0; idx < iiCnt; idx++)
                {
                    this.keysetAttributeBlocks[idx] = new OtarKeysetAttributesBlock(rawBytes, byteIdx);
                    byteIdx += this.keysetAttributeBlocks[idx].size();
                }
                break;
            case LIST_UNIQUE_KEY_INFO:
                this.keyInformationBlocks = new OtarKeyInformationBlock[iiCnt];
                for (int idx = 0; idx < iiCnt; idx++)
                {
                    this.keyInformationBlocks[idx] = new OtarKeyInformationBlock(rawBytes, byteIdx);
                    byteIdx += this.keyInformationBlocks[idx].size();
                }
                break;
            case LIST_KEYS_FOR_CSS:
            case LIST_KEYS_FOR_TG:
                this.keyAssignmentBlocks = new OtarKeyAssignmentBlock[iiCnt];
                for (int idx = 0; idx < iiCnt; idx++)
                {
                    this.keyAssignmentBlocks[idx] = new OtarKeyAssignmentBlock(rawBytes, byteIdx);
                    byteIdx += this.keyAssignmentBlocks[idx].size();
                }
                break;
            case LIST_KEYS_FOR_LLID:
                this.keyAssignmentBlocks = new OtarKeyAssignmentBlock[iiCnt];
                for (int idx = 0; idx < iiCnt; idx++)
                {
                    // The true flag selects the 3-byte ID layout, so each block of this type takes
                    // 5 bytes instead of 4.
                    this.keyAssignmentBlocks[idx] = new OtarKeyAssignmentBlock(rawBytes, byteIdx, true);
                    byteIdx += this.keyAssignmentBlocks[idx].size();
                }
                break;
            case LIST_RSI_ITEMS:
                this.rsiItemBlocks = new OtarRsiItemBlock[iiCnt];
                for (int idx = 0; idx < iiCnt; idx++)
                {
                    this.rsiItemBlocks[idx] = new OtarRsiItemBlock(rawBytes, byteIdx);
                    byteIdx += this.rsiItemBlocks[idx].size();
                }
                break;
            default:
                // Reached for NULL, the only constant with no case above.
                throw new OtarKmmException("Unsupported inventory type: " + this.inventoryType);
        }
    }

    /**
     * Creates an OtarInventoryResponse structure for the passed in Inventory Type. Only structures and fields
     * needed for this Inventory Type will be populated/built.
     * 
     * @param inventoryType - type of inventory message
     */
    public OtarInventoryResponse(final OtarInventoryType inventoryType)
    {
        this.inventoryType = inventoryType;
        // Each case builds exactly one default item, so asBytes on a fresh object writes a count
        // of 1.
        switch (this.inventoryType)
        {
            case SEND_DATE_TIME:
                this.dateTimeBlock = new OtarDateTimeBlock();
                break;
            case LIST_ACTIVE_KEYSET_IDS:
            case LIST_INACTIVE_KEYSET_IDS:
                // Starts with a single keyset ID of 0.
                this.keysetIds = new int[1];
                for (int idx = 0; idx < this.keysetIds.length; idx++)
                {
                    this.keysetIds[idx] = 0;
                }
                break;
            case LIST_ACTIVE_KEY_IDS:
            case LIST_INACTIVE_KEY_IDS:
                this.keysetKeysBlocks = new OtarKeysetKeysBlock[1];
                for (int idx = 0; idx < this.keysetKeysBlocks.length; idx++)
                {
                    this.keysetKeysBlocks[idx] = new OtarKeysetKeysBlock();
                }
                break;
            case LIST_KEYSET_TAGGING_INFO:
                this.keysetAttributeBlocks = new OtarKeysetAttributesBlock[1];
                for (int idx = 0; idx < this.keysetAttributeBlocks.length; idx++)
                {
                    this.keysetAttributeBlocks[idx] = new OtarKeysetAttributesBlock();
                }
                break;
            case LIST_UNIQUE_KEY_INFO:
                this.keyInformationBlocks = new OtarKeyInformationBlock[1];
                for (int idx = 0; idx < this.keyInformationBlocks.length; idx++)
                {
                    this.keyInformationBlocks[idx] = new OtarKeyInformationBlock();
                }
                break;
            case LIST_KEYS_FOR_CSS:
            case LIST_KEYS_FOR_TG:
                this.keyAssignmentBlocks = new OtarKeyAssignmentBlock[1];
                for (int idx = 0; idx < this.keyAssignmentBlocks.length; idx++)
                {
                    this.keyAssignmentBlocks[idx] = new OtarKeyAssignmentBlock();
                }
                break;
            case LIST_KEYS_FOR_LLID:
                this.keyAssignmentBlocks = new OtarKeyAssignmentBlock[1];
                for (int idx = 0; idx < this.keyAssignmentBlocks.length; idx++)
                {
                    // The true flag gives the blank block the 3-byte LLID width, matching how the
                    // parser reads this type.
                    this.keyAssignmentBlocks[idx] = new OtarKeyAssignmentBlock(true);
                }
                break;
            case LIST_RSI_ITEMS:
                this.rsiItemBlocks = new OtarRsiItemBlock[1];
                for (int idx = 0; idx < this.rsiItemBlocks.length; idx++)
                {
                    this.rsiItemBlocks[idx] = new OtarRsiItemBlock();
                }
                break;
            default:
                // For NULL every item field stays null, and asBytes later rejects this type with
                // OtarKmmException.
                break;
        }
    }

    /**
     * Serializes the items first so their total length and count are known, then writes the type
     * and count in front. Throws OtarKmmException for NULL.
     */
    public byte[] asBytes() throws OtarKmmException
    {
        int byteCnt = PACKET_LEN;

        int cntInv = 0;
        byte[] bbInv = null;
        switch (this.inventoryType)
        {
            case SEND_DATE_TIME:
                // The date-time body goes out as one item, so the header carries a count of 1 even
                // though parsing ignores the count for this type.
                cntInv = 1;
                bbInv = this.dateTimeBlock.asBytes();
                break;
            case LIST_ACTIVE_KEYSET_IDS:
            case LIST_INACTIVE_KEYSET_IDS:
                cntInv = this.keysetIds.length;
                bbInv = new byte[this.keysetIds.length];
                for (int idx = 0; idx < this.keysetIds.length; idx++)
                {
                    // Only the low 8 bits of each ID are kept, so 0x1FF would be written as 0xFF.
                    bbInv[idx] = (byte) (this.keysetIds[idx] & 0xFF);
                }
                break;
            case LIST_ACTIVE_KEY_IDS:
            case LIST_INACTIVE_KEY_IDS:
                cntInv = this.keysetKeysBlocks.length;
                // Items of varying size are collected in a stream and concatenated in array order.
                ByteArrayOutputStream bs = new ByteArrayOutputStream();
                for (int idx = 0; idx < this.keysetKeysBlocks.length; idx++)
                {
                    try
                    {
                        bs.write(this.keysetKeysBlocks[idx].asBytes());
                    }
                    catch (IOException ex)
                    {
                        // ignore, no real IO
                    }
                }
                bbInv = bs.toByteArray();
                break;
            case LIST_KEYSET_TAGGING_INFO:
                cntInv = this.keysetAttributeBlocks.length;
                bs = new ByteArrayOutputStream();
                for (int idx = 0; idx < this.keysetAttributeBlocks.length; idx++)
                {
                    try
                    {
                        bs.write(this.keysetAttributeBlocks[idx].asBytes());
                    }
                    catch (IOException ex)
                    {
                        // ignore, no real IO
                    }
                }
                bbInv = bs.toByteArray();
                break;
            case LIST_UNIQUE_KEY_INFO:
                cntInv = this.keyInformationBlocks.length;
                bs = new ByteArrayOutputStream();
                for (int idx = 0; idx < this.keyInformationBlocks.length; idx++)
                {
                    try
                    {
                        bs.write(this.keyInformationBlocks[idx].asBytes());
                    }
                    catch (IOException ex)
                    {
                        // ignore, no real IO
                    }
                }
                bbInv = bs.toByteArray();
                break;
            case LIST_KEYS_FOR_CSS:
            case LIST_KEYS_FOR_TG:
            // All three types share one path because each block's asBytes writes the ID width
            // chosen when that block was built.
            case LIST_KEYS_FOR_LLID:
                cntInv = this.keyAssignmentBlocks.length;
                bs = new ByteArrayOutputStream();
                for (int idx = 0; idx < this.keyAssignmentBlocks.length; idx++)
                {
                    try
                    {
                        bs.write(this.keyAssignmentBlocks[idx].asBytes());
                    }
                    catch (IOException ex)
                    {
                        // ignore, no real IO
                    }
                }
                bbInv = bs.toByteArray();
                break;
            case LIST_RSI_ITEMS:
                cntInv = this.rsiItemBlocks.length;
                bs = new ByteArrayOutputStream();
                for (int idx = 0; idx < this.rsiItemBlocks.length; idx++)
                {
                    try
                    {
                        bs.write(this.rsiItemBlocks[idx].asBytes());
                    }
                    catch (IOException ex)
                    {
                        // ignore, no real IO
                    }
                }
                bbInv = bs.toByteArray();
                break;
            default:
                throw new OtarKmmException("Unsupported inventory type: " + this.inventoryType);
        }
        // The final size is the 3 header bytes plus the item bytes; for example, two short key
        // assignment blocks give 3 + 8 = 11.
        byteCnt += bbInv.length;
        ByteArrayOutputStream byteStream = new ByteArrayOutputStream(byteCnt);
        byteStream.write(inventoryType.value() & 0xFF);
        // The count goes out big-endian in two bytes, so 300 items become 0x01 0x2C; counts above
        // 65535 keep only their low 16 bits.
        byteStream.write((cntInv >> 8) & 0xFF);
        byteStream.write(cntInv & 0xFF);
        try
        {
            // OutputStream declares write(byte[]) as throwing IOException, which is why the catch
            // is needed even for an in-memory stream.
            byteStream.write(bbInv);
        }
        catch (IOException ex)
        {
            // ignore, no real IO
        }

        return byteStream.toByteArray();
    }

    public OtarInventoryType getInventoryType()
    {
        return this.inventoryType;
    }

    public OtarDateTimeBlock getDateTimeBlock()
    {
        return this.dateTimeBlock;
    }

    /**
     * Returns the array itself, so changes made through it affect the next asBytes call.
     */
    public int[] getKeysetIds()
    {
        return this.keysetIds;
    }

    /**
     * Every setter rejects null and empty arrays, so the count written afterwards is at least 1.
     * No setter changes inventoryType, so a newly set field is serialized only if the current type
     * already selects it.
     */
    public void setKeysetIds(final int[] keysetIds)
    {
        if ((keysetIds == null) || (keysetIds.length < 1))
        {
            throw new IllegalArgumentException("One Keyset ID is mandatory");
        }
        this.keysetIds = keysetIds;
    }

    public OtarKeysetKeysBlock[] getKeysetKeysBlocks()
    {
        return this.keysetKeysBlocks;
    }

    public void setKeysetKeysBlocks(final OtarKeysetKeysBlock[] keysetKeysBlocks)
    {
        if ((keysetKeysBlocks == null) || (keysetKeysBlocks.length < 1))
        {
            throw new IllegalArgumentException("One Keyset Key block is mandatory");
        }
        this.keysetKeysBlocks = keysetKeysBlocks;
    }

    public OtarKeysetAttributesBlock[] getKeysetAttributeBlocks()
    {
        return this.keysetAttributeBlocks;
    }

    public void setKeysetAttributeBlocks(final OtarKeysetAttributesBlock[] keysetAttributeBlocks)
    {
        if ((keysetAttributeBlocks == null) || (keysetAttributeBlocks.length < 1))
        {
            throw new IllegalArgumentException("One Keyset Attributes block is mandatory");
        }
        this.keysetAttributeBlocks = keysetAttributeBlocks;
    }

    public OtarKeyInformationBlock[] getKeyInformationBlocks()
    {
        return this.keyInformationBlocks;
    }

    public void setKeyInformationBlocks(final OtarKeyInformationBlock[] keyInformationBlocks)
    {
        if ((keyInformationBlocks == null) || (keyInformationBlocks.length < 1))
        {
            throw new IllegalArgumentException("One Key Information block is mandatory");
        }
        this.keyInformationBlocks = keyInformationBlocks;
    }

    public OtarKeyAssignmentBlock[] getKeyAssignmentBlocks()
    {
        return this.keyAssignmentBlocks;
    }

    /**
     * The blocks passed in keep their own long or short ID width, and asBytes writes each one as
     * it was built.
     */
    public void setKeyAssignmentBlocks(final OtarKeyAssignmentBlock[] keyAssignmentBlocks)
    {
        if ((keyAssignmentBlocks == null) || (keyAssignmentBlocks.length < 1))
        {
            throw new IllegalArgumentException("One Key Assignment block is mandatory");
        }
        this.keyAssignmentBlocks = keyAssignmentBlocks;
    }

    public OtarRsiItemBlock[] getRsiItemBlocks()
    {
        return this.rsiItemBlocks;
    }

    public void setRsiItemBlocks(final OtarRsiItemBlock[] rsiItemBlocks)
    {
        if ((rsiItemBlocks == null) || (rsiItemBlocks.length < 1))
        {
            throw new IllegalArgumentException("One RSI item block is mandatory");
        }
        this.rsiItemBlocks = rsiItemBlocks;
    }
}
