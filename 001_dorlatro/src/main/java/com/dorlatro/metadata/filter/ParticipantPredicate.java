/*
 * Decides whether one Participant satisfies the single search criterion held from construction.
 * test checks the criterion's class (boolean, date, long or string), then the attribute it names,
 * then its comparator. Unhandled attribute or comparator values throw IllegalArgumentException,
 * and a criterion of any other class yields false. SessionMetaDataAllPredicate puts instances into
 * its participant list and accepts a session when a single participant passes all of them.
 */
package com.dorlatro.metadata.filter;

import com.dorlatro.metadata.Participant;
import com.dorlatro.metadata.search.MetaDataBooleanCriterion;
import com.dorlatro.metadata.search.MetaDataCriterion;
import com.dorlatro.metadata.search.MetaDataDateCriterion;
import com.dorlatro.metadata.search.MetaDataLongCriterion;
import com.dorlatro.metadata.search.MetaDataStringCriterion;
import com.dorlatro.util.DateUtility;
import com.dorlatro.util.LikeToRegexStringConverter;

import java.util.Date;
import java.util.function.Predicate;
import java.util.regex.Pattern;
import java.util.regex.PatternSyntaxException;

class ParticipantPredicate implements Predicate<Participant> {
    /**
     * The only state read by test; one instance checks one condition, so several instances are
     * needed to constrain a participant on more than one attribute.
     */
    private MetaDataCriterion<?> criterion;

    public ParticipantPredicate(MetaDataCriterion<?> criterion) {
        this.criterion = criterion;
    }

    @Override
    public boolean test(Participant participant) {
        // Boolean criteria cover two participant flags, each supporting only IS and IS_NOT.
        if (criterion instanceof MetaDataBooleanCriterion) {
            MetaDataBooleanCriterion booleanCriterion = (MetaDataBooleanCriterion)criterion;
            Boolean value = booleanCriterion.getValue();
            switch(booleanCriterion.getAttribute()) {
                case PARTICIPANT_ORIGINATOR:
                    switch (booleanCriterion.getComparator()) {
                        case IS:
                            // Boolean.equals returns false for a null argument, so a participant
                            // whose flag is null fails IS for both true and false values and
                            // passes IS_NOT for both.
                            return value.equals(participant.getOriginator());
                        case IS_NOT:
                            return !value.equals(participant.getOriginator());
                        default:
                            throw new IllegalArgumentException("Unsupported comparator: " + booleanCriterion.getComparator());
                    }
                case PARTICIPANT_ASSERTED:
                    switch (booleanCriterion.getComparator()) {
                        case IS:
                            return value.equals(participant.getAsserted());
                        case IS_NOT:
                            return !value.equals(participant.getAsserted());
                        default:
                            throw new IllegalArgumentException("Unsupported comparator: " + booleanCriterion.getComparator());
                    }
                default:
                    throw new IllegalArgumentException("Unsupported attribute: " + booleanCriterion.getAttribute());
            }
        }
        else if (criterion instanceof MetaDataDateCriterion) {
            MetaDataDateCriterion dateCriterion = (MetaDataDateCriterion)criterion;
            Date value = dateCriterion.getValue();
            switch(dateCriterion.getAttribute()) {
                case PARTICIPANT_JOIN_AT:
                    // The join time is rounded down with DateUtility.roundDownDateTime before
                    // comparing, so AT matches every join time that rounds to the criterion value.
                    Date roundedValue = DateUtility.roundDownDateTime(participant.getJoinDateTime());
                    switch (dateCriterion.getComparator()) {
                        case AT:
                            return value.equals(roundedValue);
                        case NOT_AT:
                            return !value.equals(roundedValue);
                        // Comparators read from the participant's side: BEFORE is true when the
                        // criterion value lies after the rounded join time, meaning the
                        // participant joined earlier; AFTER mirrors this with value.before.
                        case BEFORE:
                            return value.after(roundedValue);
                        // The AT_OR_ forms are equality OR the strict comparison, so a rounded
                        // time equal to the value passes both AT_OR_BEFORE and AT_OR_AFTER.
                        case AT_OR_BEFORE:
                            return value.equals(roundedValue) || value.after(roundedValue);
                        case AFTER:
                            return value.before(roundedValue);
                        case AT_OR_AFTER:
                            return value.equals(roundedValue) || value.before(roundedValue);
                        default:
                            throw new IllegalArgumentException("Unsupported comparator: " + dateCriterion.getComparator());
                    }
                case PARTICIPANT_LEAVE_AT:
                    // A participant with no leave time fails every comparator, NOT_AT included, so
                    // participants still present never match a leave-time criterion.
                    if (participant.getLeaveDateTime() == null) {
                        return false;
                    }
                    // Reuses the roundedValue variable from the join case, because switch cases
                    // share one scope and a second declaration would not compile.
                    roundedValue = DateUtility.roundDownDateTime(participant.getLeaveDateTime());
                    switch (dateCriterion.getComparator()) {
                        case AT:
                            return value.equals(roundedValue);
                        case NOT_AT:
                            return !value.equals(roundedValue);
                        case BEFORE:
                            return value.after(roundedValue);
                        case AT_OR_BEFORE:
                            return value.equals(roundedValue) || value.after(roundedValue);
                        case AFTER:
                            return value.before(roundedValue);
                        case AT_OR_AFTER:
                            return value.equals(roundedValue) || value.before(roundedValue);
                        default:
                            throw new IllegalArgumentException("Unsupported comparator: " + dateCriterion.getComparator());
                    }
            default:
                throw new IllegalArgumentException("Unsupported attribute: " + dateCriterion.getAttribute());
            }
        }
        else if (criterion instanceof MetaDataLongCriterion) {
            MetaDataLongCriterion longCriterion = (MetaDataLongCriterion) criterion;
            Long value = longCriterion.getValue();
            switch(longCriterion.getAttribute()) {
                case PARTICIPANT_DURATION:
                    // A missing duration fails every comparator, IS_NOT included, before the
                    // duration is unboxed.
                    if (participant.getDuration() == null) {
                        return false;
                    }
                    switch(longCriterion.getComparator()) {
                        // IS treats the value as the start of a 1000-wide window: value 5000
                        // matches durations 5000 through 5999 inclusive, and 6000 fails. IS_NOT is
                        // its exact complement for a non-null duration.
                        case IS:
                            return participant.getDuration() >= value && participant.getDuration() <= (value + 999);
                        case IS_NOT:
                            return participant.getDuration() < value || participant.getDuration() > (value + 999);
                        // LESS and MORE compare against the raw value without the window, so with
                        // value 5000 a duration of 5500 satisfies both IS and MORE.
                        case LESS:
                            return value > participant.getDuration();
                        // IS_OR_LESS reduces to duration <= value + 999, so with value 5000 a
                        // duration of 5999 passes and 6000 fails; IS_OR_MORE likewise reduces to
                        // duration >= value.
                        case IS_OR_LESS:
                            return (participant.getDuration() >= value && participant.getDuration() <= (value + 999)) || value > participant.getDuration();
                        case MORE:
                            return value < participant.getDuration();
                        case IS_OR_MORE:
                            return (participant.getDuration() >= value && participant.getDuration() <= (value + 999)) || value < participant.getDuration();
                        default:
                            throw new IllegalArgumentException("Unsupported comparator: " + longCriterion.getComparator());
                    }
                default:
                    throw new IllegalArgumentException("Unsupported attribute: " + longCriterion.getAttribute());
            }
        }
        else if (criterion instanceof MetaDataStringCriterion) {
            MetaDataStringCriterion stringCriterion = (MetaDataStringCriterion)criterion;
            String value = stringCriterion.getValue();
            switch (stringCriterion.getAttribute()) {
                case PARTICIPANT_ADDRESS:
                    switch(stringCriterion.getComparator()) {
                        case IS:
                            // Exact, case-sensitive equality on the address; a null address fails
                            // IS and passes IS_NOT.
                            return value.equals(participant.getAddress());
                        case IS_NOT:
                            return !value.equals(participant.getAddress());
                        case PATTERN:
                            try {
                                // The criterion value becomes a regex through getRegex, and
                                // Pattern.matches requires the whole address to match, not just a
                                // substring. A new converter is created on each call.
                                LikeToRegexStringConverter converter = new LikeToRegexStringConverter();
                                return Pattern.matches(converter.getRegex(value), participant.getAddress());
                            }
                            catch(PatternSyntaxException e) {
                                // A pattern that fails to compile counts as a non-match rather
                                // than throwing, so a malformed pattern yields no results instead
                                // of an error.
                                return false;
                            }
                        default:
                            throw new IllegalArgumentException("Unsupported comparator: " + stringCriterion.getComparator());
                    }
                case PARTICIPANT_DISPLAY_NAME:
                    // The display name follows the same three comparators and rules as the
                    // address: exact equality, its negation, or a full-string match of the
                    // converted pattern, with compile failures treated as non-matches.
                    switch(stringCriterion.getComparator()) {
                        case IS:
                            return value.equals(participant.getDisplayName());
                        case IS_NOT:
                            return !value.equals(participant.getDisplayName());
                        case PATTERN:
                            try {
                                LikeToRegexStringConverter converter = new LikeToRegexStringConverter();
                                return Pattern.matches(converter.getRegex(value), participant.getDisplayName());
                            }
                            catch(PatternSyntaxException e) {
                                return false;
                            }
                        default:
                            throw new IllegalArgumentException("Unsupported comparator: " + stringCriterion.getComparator());
                    }
                default:
                    throw new IllegalArgumentException("Unsupported attribute: " + stringCriterion.getAttribute());
            }
        }
        // Reached only for criterion classes not handled above; such criteria match no
        // participant.
        return false;
    }
}
