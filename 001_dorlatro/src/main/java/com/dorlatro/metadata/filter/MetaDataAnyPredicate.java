/*
 * Combines a list of session predicates with logical OR, stopping at the first one that passes; an
 * empty list rejects every session.
 */
package com.dorlatro.metadata.filter;

import com.dorlatro.metadata.SessionMetaData;

import java.util.List;
import java.util.function.Predicate;

class MetaDataAnyPredicate implements Predicate<SessionMetaData> {
    private List<Predicate<SessionMetaData>> pList;

    public MetaDataAnyPredicate(List<Predicate<SessionMetaData>> pList) {
        this.pList = pList;
    }

    @Override
    public boolean test(SessionMetaData sessionMetaData) {
        for (Predicate<SessionMetaData> p : pList) {
            if (p.test(sessionMetaData)) {
                return true;
            }
        }
        return false;
    }
}
