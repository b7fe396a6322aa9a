/*
 * Builds the combined session predicate once at construction from the given criteria through
 * SessionMetaDataFunctionalPredicateBuilder.getPredicate, then delegates every test call to that
 * stored predicate.
 */
package com.dorlatro.metadata.filter;

import com.dorlatro.metadata.SessionMetaData;
import com.dorlatro.metadata.search.MetaDataCriteria;

import java.util.function.Predicate;

public class MetaDataPredicate implements Predicate<SessionMetaData> {
    private Predicate<SessionMetaData> smdPredicate;

    public MetaDataPredicate(MetaDataCriteria... criteria) {
        SessionMetaDataFunctionalPredicateBuilder builder = new SessionMetaDataFunctionalPredicateBuilder();
        smdPredicate = builder.getPredicate(criteria);
    }

    @Override
    public boolean test(SessionMetaData sessionMetaData) {
        return smdPredicate.test(sessionMetaData);
    }
}
