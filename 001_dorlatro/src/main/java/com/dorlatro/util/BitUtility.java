/*
 * Treats a byte array as one big-endian bit string, with bit 0 being the most significant bit of
 * element 0, and shifts, rotates or clears its bits in place. Each array operation moves whole
 * bytes first, then handles the remaining 0 to 7 bits by carrying bits between neighbouring bytes.
 * The byte helpers mask to eight unsigned bits so Java's sign extension never enters a result. A
 * table of all-ones values backs getMaxInt and getMaxLongs.
 */
package com.dorlatro.util;

import java.util.Arrays;

public class BitUtility
{
    /**
     * Entry i holds 2^i - 1, the value with the low i bits set (entry 5 is 31); entry 0 is 0.
     */
    public static long maxValueCache[] = new long[64];    // Up to largest unsigned long

    static {
        maxValueCache[0] = 0l;
        for (int i = 1; i < maxValueCache.length; i++) {
            maxValueCache[i] = (1l << i) - 1l;
        }
    }

    /**
     * Zero or negative counts give 0, and 32 or more throw because the value would not fit in a
     * positive int; 31 bits gives 2147483647.
     */
    public static int getMaxInt(int numOfBits) {
        if (numOfBits <= 0) {
            return 0;
        } else if (numOfBits >= 32) {
            throw new IllegalArgumentException("Number of bits exceeds 31");
        } else {
            return (int) maxValueCache[numOfBits];
        }
    }

    public static long getMaxLongs(int numOfBits) {
        if (numOfBits <= 0) {
            return 0;
        } else if (numOfBits >= 64) {
            throw new IllegalArgumentException("Number of bits exceeds 63");
        } else {
            return maxValueCache[numOfBits];
        }
    }

    /**
     * Works on the unsigned value of b and keeps only the low eight bits, so 0x81 shifted left by
     * 1 gives 0x02.
     */
    public static byte logicalShiftLeft(byte b, int n) {
        // No sign (pad on right) logical shift
        return (byte) ((((int) (b & 0xff)) << n) & 0xff);
    }

    public static byte logicalShiftRight(byte b, int n) {
        // No sign (pad on left) logical shift
        return (byte) ((((int) (b & 0xff)) >>> n) & 0xff);
    }

    /**
     * Moves every bit toward index 0, dropping bits off the front and filling zeros at the end; a
     * null or empty array throws, and nBits of 0 or less leaves the array unchanged.
     */
    public static void netShiftLeft(byte[] bb, int nBits) {
        if (bb == null || bb.length <= 0) {throw new IllegalArgumentException("bb not specified");}
        if (nBits <= 0) {return;}
        int nBytes = nBits / 8;
        if (nBytes > 0) {
            if (nBytes >= bb.length) {
                Arrays.fill(bb, (byte) 0);
                return;
            } else {
                for (int idx = nBytes; idx < bb.length; idx++) {
                    bb[idx - nBytes] = bb[idx];
                }
                Arrays.fill(bb, bb.length - nBytes, bb.length, (byte) 0);
            }
        }

        nBits %= 8;
        if (nBits == 0) {return;}
        // mask selects the top nBits of a byte, the bits each byte hands to the one before it.
        byte mask = logicalShiftLeft((byte) 0xff, 8 - nBits);
        // Ascending order reads bb[idx + 1] before it is shifted itself: {0x01, 0x80} shifted by 1
        // gives {0x03, 0x00}.
        for (int idx = 0; idx < bb.length; idx++) {
            if (idx < bb.length - 1) {
                bb[idx] = (byte) (logicalShiftLeft(bb[idx], nBits) | logicalShiftRight((byte) (bb[idx + 1] & mask),
                                                                                       8 - nBits));
            } else {
                bb[idx] = logicalShiftLeft(bb[idx], nBits);
            }
        }
    }

    /**
     * Mirror of netShiftLeft: bits move toward the last index and zeros enter at index 0.
     */
    public static void netShiftRight(byte[] bb, int nBits) {
        if (bb == null || bb.length <= 0) {throw new IllegalArgumentException("bb not specified");}
        if (nBits <= 0) {return;}
        int nBytes = nBits / 8;
        if (nBytes > 0) {
            if (nBytes >= bb.length) {
                Arrays.fill(bb, (byte) 0);
                return;
            } else {
                for (int idx = bb.length - nBytes - 1; idx >= 0; idx--) {
                    bb[idx + nBytes] = bb[idx];
                }
                Arrays.fill(bb, 0, nBytes, (byte) 0);
            }
        }

        nBits %= 8;
        if (nBits == 0) {return;}
        byte mask = logicalShiftRight((byte) 0xff, 8 - nBits);
        // Descending order keeps bb[idx - 1] unshifted while its low bits are read.
        for (int idx = bb.length - 1; idx >= 0; idx--) {
            if (idx > 0) {
                bb[idx] = (byte) (logicalShiftRight(bb[idx], nBits) | logicalShiftLeft((byte) (bb[idx - 1] & mask),
                                                                                       8 - nBits));
            } else {
                bb[idx] = logicalShiftRight(bb[idx], nBits);
            }
        }
    }

    public static void netRotateLeft(byte[] bb, int nBits) {
        if (bb == null || bb.length <= 0) {throw new IllegalArgumentException("bb not specified");}
        if (nBits <= 0) {return;}
        int nBytes = nBits / 8;
        // Each pass rotates by one whole byte, so rotating by the array's full bit length restores
        // it.
        while (nBytes > 0) {
            // Shift bytes to left
            byte b = bb[0];
            for (int idx = 1; idx < bb.length; idx++) {
                bb[idx - 1] = bb[idx];
            }
            bb[bb.length - 1] = b;

            nBytes--;
        }

        nBits %= 8;
        if (nBits == 0) {return;}
        byte mask = logicalShiftLeft((byte) 0xff, 8 - nBits);
        // The top nBits of element 0 are saved before netShiftLeft drops them, then ORed into the
        // zero-filled low bits of the last element: {0x80, 0x01} rotated by 1 gives {0x00, 0x03}.
        byte b = logicalShiftRight((byte) (bb[0] & mask), 8 - nBits);
        netShiftLeft(bb, nBits);
        bb[bb.length - 1] = (byte) (bb[bb.length - 1] | b);
    }

    public static void netRotateRight(byte[] bb, int nBits) {
        if (bb == null || bb.length <= 0) {throw new IllegalArgumentException("bb not specified");}
        if (nBits <= 0) {return;}
        int nBytes = nBits / 8;
        while (nBytes > 0) {
            // Shift bytes to right
            byte b = bb[bb.length - 1];
            for (int idx = bb.length - 2; idx >= 0; idx--) {
                bb[idx + 1] = bb[idx];
            }
            bb[0] = b;

            nBytes--;
        }

        nBits %= 8;
        if (nBits == 0) {return;}
        byte mask = logicalShiftRight((byte) 0xff, 8 - nBits);
        // Saves the low nBits of the last element, moved to the top of a byte, to fill element 0
        // after netShiftRight.
        byte b = logicalShiftLeft((byte) (bb[bb.length - 1] & mask), 8 - nBits);
        netShiftRight(bb, nBits);
        bb[0] |= b;
    }

    /**
     * Clears bits from specified range of bits.
     *
     * @param bb
     * @param fromIndex  beginning index (inclusive), a 0 representing first bit in array.
     * @param toIndex    ending index (exclusive)
     */
    public static void netClear(byte[] bb, int fromIndex, int toIndex) {
        if (bb == null || bb.length <= 0) {throw new IllegalArgumentException("bb not specified");}
        // The range must lie within the array's bit length and hold at least one bit.
        if (fromIndex < 0 || toIndex <= 0 || fromIndex >= bb.length * 8 || toIndex > bb.length * 8 || toIndex -
                                                                                                       fromIndex <=
                                                                                                       0) { throw new IllegalArgumentException(
                "Invalid range: " + fromIndex + " .. " + toIndex);}

        int fromByteIdx = (fromIndex >>> 3);
        int toByteIdx = ((toIndex - 1) >>> 3);    // Byte holding the last bit to clear

        //
        // Create mask from shift
        //

        byte fromByteMask = logicalShiftLeft((byte) 0xff, 8 - (fromIndex % 8));
        // Masks keep the bits outside the range: fromIndex % 8 of 3 makes fromByteMask 0xE0, a
        // byte-aligned start makes it 0, and toIndex % 8 of 5 makes toByteMask 0x07.
        byte toByteMask = logicalShiftRight((byte) 0xff, toIndex % 8);
        if (toByteMask == (byte) 0xff) { toByteMask = 0; }        // Ending on a byte boundary clears the whole last byte.

        // A range inside one byte combines both kept parts: fromIndex 2 and toIndex 5 give mask
        // 0xC7, clearing bits 2 to 4.
        if (toByteIdx == fromByteIdx) {
            byte mask = (byte) (fromByteMask | toByteMask);
            bb[fromByteIdx] = (byte) (bb[fromByteIdx] & mask);
            return;
        }

        bb[fromByteIdx] = (byte) (bb[fromByteIdx] & fromByteMask);
        for (int idx = fromByteIdx + 1; idx < toByteIdx; idx++) { bb[idx] = 0; }
        bb[toByteIdx] = (byte) (bb[toByteIdx] & toByteMask);
    }
}
