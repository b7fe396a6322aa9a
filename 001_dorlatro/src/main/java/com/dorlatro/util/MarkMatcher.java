/*
 * Tells whether the most recent bytes fed in equal a given marker. add writes each byte into a
 * ring buffer as long as the marker and overwrites the oldest byte once the buffer is full.
 * isMatching compares the buffer, from its oldest entry, against the marker.
 */
package com.dorlatro.util;

public class MarkMatcher
{
    private byte lastChrs[];
    private int nextAdd = 0;
    private int first = 0;
    private int size = 0;
    private long addCnt;
    private byte toMatch[];

    public MarkMatcher(byte[] toMatch) {
        this.toMatch = toMatch;
        lastChrs = new byte[toMatch.length];
        reset();
    }

    public void reset() {
        nextAdd = 0;
        first = 0;
        size = 0;
        addCnt = 0l;
    }

    public long getAddCnt() { return addCnt; }

    public void add(byte b) {
        addCnt++;
        if (size < toMatch.length) {
            lastChrs[nextAdd++] = b;
            size++;
            if (nextAdd >= toMatch.length) {nextAdd = 0;}
        } else {
            lastChrs[nextAdd++] = b;
            if (nextAdd >= toMatch.length) {nextAdd = 0;}
            first++;
            if (first >= toMatch.length) {first = 0;}
        }
    }

    /**
     * For marker "ab", adding x, a, b leaves the buffer as b, a with first at 1, so reading from
     * first gives a, b and a match.
     */
    public boolean isMatching() {
        if (size != toMatch.length) {
            return false;
        }
        int matchIndex = first;
        for (int i = 0; i < toMatch.length; i++) {
            byte b = lastChrs[matchIndex++];
            if (b != toMatch[i]) {
                return false;
            }
            if (matchIndex >= toMatch.length) { matchIndex = 0; }
        }
        return true;
    }
}
