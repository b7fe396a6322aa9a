/*
 * Decides whether a session matches when every condition must hold. The constructor sorts the
 * given predicates by concrete class into a list of session-level predicates and one list each for
 * participant, capture and data-tag predicates. test requires every session-level predicate to
 * pass, and for each entity list in use, at least one entity of that kind that passes all of that
 * list's predicates by itself. Any predicate of a class it does not sort makes the constructor
 * throw.
 */
package com.dorlatro.metadata.filter;

import com.dorlatro.metadata.Capture;
import com.dorlatro.metadata.DataTag;
import com.dorlatro.metadata.Participant;
import com.dorlatro.metadata.SessionMetaData;

import java.util.LinkedList;
import java.util.List;
import java.util.function.Predicate;

class SessionMetaDataAllPredicate implements Predicate<SessionMetaData> {
    /**
     * Each list stays null until its first predicate is added, and test uses null to skip that
     * category entirely.
     */
    private List<Predicate<SessionMetaData>> smdList;
    private List<ParticipantPredicate> pList;
    private List<CapturePredicate> cList;
    private List<DataTagPredicate> dList;

    /**
     * Creates the list lazily, so a null list and an unused category mean the same thing.
     */
    private void add(Predicate<SessionMetaData> p) {
        if (smdList == null) {
            smdList = new LinkedList<>();
        }
        smdList.add(p);
    }

    private void add(ParticipantPredicate p) {
        if (pList == null) {
            pList = new LinkedList<>();
        }
        pList.add(p);
    }

    private void add(CapturePredicate p) {
        if (cList == null) {
            cList = new LinkedList<>();
        }
        cList.add(p);
    }

    private void add(DataTagPredicate p) {
        if (dList == null) {
            dList = new LinkedList<>();
        }
        dList.add(p);
    }

    /**
     * Predicates are appended in the order given, and test checks each list in that order, so
     * cheaper predicates placed first are evaluated first.
     */
    public SessionMetaDataAllPredicate(List<Predicate<?>> pList) {
        for (Predicate<?> p : pList) {
            if (p instanceof ParticipantPredicate) {
                // The cast gives the variable a static type that selects the matching add
                // overload; a ParticipantPredicate tests Participant, not SessionMetaData, so it
                // could not go to the session-level list.
                ParticipantPredicate participantPredicate = (ParticipantPredicate) p;
                add(participantPredicate);
            }
            else if (p instanceof CapturePredicate) {
                CapturePredicate capturePredicate = (CapturePredicate) p;
                add(capturePredicate);
            }
            else if (p instanceof DataTagPredicate) {
                DataTagPredicate dataTagPredicate = (DataTagPredicate) p;
                add(dataTagPredicate);
            }
            else if (p instanceof SessionMetaDataPredicate) {
                // Unchecked cast: the compiler cannot verify the generic type, so the instanceof
                // test above is the only guard that this predicate accepts SessionMetaData.
                Predicate<SessionMetaData> sessionMetaDataPredicate = (Predicate<SessionMetaData>) p;
                add(sessionMetaDataPredicate);
            }
            else if (p instanceof SessionMetaDataAllPredicate) {
                Predicate<SessionMetaData> sessionMetaDataAllPredicate = (Predicate<SessionMetaData>) p;
                add(sessionMetaDataAllPredicate);
            }
            else if (p instanceof SessionMetaDataAnyPredicate) {
                Predicate<SessionMetaData> sessionMetaDataAnyPredicate = (Predicate<SessionMetaData>) p;
                add(sessionMetaDataAnyPredicate);
            }
            else {
                // Any other class, including MetaDataAllPredicate and MetaDataAnyPredicate, is
                // rejected here at construction rather than when test runs.
                throw new IllegalArgumentException("Unknown predicate type");
            }
        }
    }

    @Override
    public boolean test(SessionMetaData sessionMetaData) {
        // test all the generic predicate
        if (smdList != null) {
            for (Predicate<SessionMetaData> p : smdList) {
                if (!p.test(sessionMetaData)) {
                    return false;
                }
            }
        }

        // test all of the participant predicates
        if (pList != null) {
            // When participant predicates exist, a session with no participants cannot satisfy
            // them and fails immediately.
            if (sessionMetaData.getParticipants().isEmpty()) {
                return false;
            }
            // All conditions must hold on the same participant: with predicates A and B, if
            // participant 1 passes only A and participant 2 passes only B, no participant passes
            // both and the session fails.
            boolean isMatch = false;
            for (Participant participant : sessionMetaData.getParticipants()) {
                // Reset for each participant; the inner loop clears it at the first failing
                // predicate, and the outer loop stops at the first participant that keeps it true.
                isMatch = true;
                for (ParticipantPredicate p : pList) {
                    if (!p.test(participant)) {
                        isMatch = false;
                        break;
                    }
                }
                if (isMatch) {
                    break;
                }
            }
            if (!isMatch) {
                return false;
            }
        }

        // test all the capture predicates
        if (cList != null) {
            // When capture predicates exist, a session with no captures fails immediately, using
            // the same rule as participants: one capture must pass every capture predicate.
            if (sessionMetaData.getCaptures().isEmpty()) {
                return false;
            }
            boolean isMatch = false;
            for (Capture capture : sessionMetaData.getCaptures()) {
                isMatch = true;
                for (CapturePredicate p : cList) {
                    if (!p.test(capture)) {
                        isMatch = false;
                        break;
                    }
                }
                if (isMatch) {
                    break;
                }
            }
            if (!isMatch) {
                return false;
            }
        }

        // test all the data tag predicates
        if (dList != null) {
            // When data-tag predicates exist, a session with no tags fails immediately, and
            // otherwise one tag must pass every data-tag predicate.
            if (sessionMetaData.getDataTags().isEmpty()) {
                return false;
            }
            boolean isMatch = false;
            for (DataTag dataTag : sessionMetaData.getDataTags()) {
                isMatch = true;
                for (DataTagPredicate p : dList) {
                    if (!p.test(dataTag)) {
                        isMatch = false;
                        break;
                    }
                }
                if (isMatch) {
                    break;
                }
            }
            if (!isMatch) {
                return false;
            }
        }

        // Reached only when every category in use has passed, which includes a predicate built
        // from an empty list, since all four lists then stay null.
        return true;
    }
}
