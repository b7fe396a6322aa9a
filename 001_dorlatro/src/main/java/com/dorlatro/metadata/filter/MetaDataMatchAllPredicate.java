/*
 * Accepts every SessionMetaData it is given, without inspecting any field.
 */
package com.dorlatro.metadata.filter;

import com.dorlatro.metadata.SessionMetaData;

import java.util.function.Predicate;

public class MetaDataMatchAllPredicate implements Predicate<SessionMetaData> {
    @Override
    public boolean test(SessionMetaData sessionMetaData) {
        return true;
    }
}
