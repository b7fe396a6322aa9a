/*
 * Combines a list of session predicates with logical AND, stopping at the first one that fails; an
 * empty list accepts every session.
 */
package com.dorlatro.metadata.filter;

import com.dorlatro.metadata.SessionMetaData;

import java.util.List;
import java.util.function.Predicate;

class MetaDataAllPredicate implements Predicate<SessionMetaData> {
    private List<Predicate<SessionMetaData>> pList;

    public MetaDataAllPredicate(List<Predicate<SessionMetaData>> pList) {
        this.pList = pList;
    }

    @Override
    public boolean test(SessionMetaData sessionMetaData) {
        for (Predicate<SessionMetaData> p : pList) {
            if (!p.test(sessionMetaData)) {
                return false;
            }
        }
        return true;
    }
}
