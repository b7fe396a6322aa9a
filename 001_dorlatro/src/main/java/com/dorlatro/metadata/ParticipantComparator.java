/*
 * Orders participants by join time, then by originator and address in string form. Null
 * participants come first, and the identity hash breaks any remaining tie.
 */
package com.dorlatro.metadata;

import java.util.Comparator;

public class ParticipantComparator implements Comparator<Participant> {
    @Override
    public int compare(Participant o1, Participant o2) {
        if (o1 == null)
            return (o2 == null) ? 0 : -1;
        if (o2 == null)
            return (o1 == null) ? 0 : 1;
        // Same join time, same originator and same address (both null or equal) count as equal.
        // Both participants need a non-null join time and originator here.
        if (o1.getJoinDateTime().equals(o2.getJoinDateTime()) &&
                o1.getOriginator().equals(o2.getOriginator())) {
            if (o1.getAddress() == null && o2.getAddress() == null)
                return 0;
            if (o1.getAddress() != null && o2.getAddress() != null &&
                    o1.getAddress().equals(o2.getAddress()))
                return 0;
        }
        int r = o1.getJoinDateTime().compareTo(o2.getJoinDateTime());
        if (r != 0)
            return r;
        // different participants joining at the same time are never treated as equal
        r = String.valueOf(o1.getOriginator()).compareTo(String.valueOf(o2.getOriginator()));
        // String.valueOf turns null into "null", so for originator false sorts before null before
        // true, and a null address sorts as the word null.
        if (r == 0)
            r = String.valueOf(o1.getAddress()).compareTo(String.valueOf(o2.getAddress()));
        if (r == 0)
            r = Integer.compare(System.identityHashCode(o1), System.identityHashCode(o2));
        return r;
    }
}
