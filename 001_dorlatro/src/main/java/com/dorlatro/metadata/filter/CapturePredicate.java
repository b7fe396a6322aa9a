/*
 * Decides whether one Capture satisfies the single search criterion held from construction. test
 * first checks which criterion class it holds (end reason, date, long or string), then which
 * attribute the criterion names, then which comparator it uses. A class/attribute or
 * attribute/comparator pair not handled here throws IllegalArgumentException, while a criterion of
 * any other class simply yields false. SessionMetaDataAllPredicate puts instances into its capture
 * list and accepts a session when a single capture passes all of them.
 */
package com.dorlatro.metadata.filter;

import com.dorlatro.metadata.Capture;
import com.dorlatro.metadata.CaptureEndReason;
import com.dorlatro.metadata.search.MetaDataCaptureEndReasonCriterion;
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

class CapturePredicate implements Predicate<Capture> {
    /**
     * The only state test reads, so one instance checks exactly one condition; conditions on
     * several attributes need several instances combined by SessionMetaDataAllPredicate.
     */
    private MetaDataCriterion<?> criterion;

    public CapturePredicate(MetaDataCriterion<?> criterion) {
        this.criterion = criterion;
    }

    @Override
    public boolean test(Capture capture) {
        // Equality runs from the criterion side, so a capture whose end reason is null fails IS
        // and passes IS_NOT without throwing.
        if (criterion instanceof MetaDataCaptureEndReasonCriterion) {
            MetaDataCaptureEndReasonCriterion captureEndReasonCriterion = (MetaDataCaptureEndReasonCriterion)criterion;
            CaptureEndReason value = captureEndReasonCriterion.getValue();
            // CAPTURE_END_REASON is the only attribute accepted with an end-reason criterion; any
            // other throws instead of returning false, so an unsupported search reaches the caller
            // as an exception.
            switch (captureEndReasonCriterion.getAttribute()) {
                case CAPTURE_END_REASON:
                    switch (captureEndReasonCriterion.getComparator()) {
                        case IS:
                            return value.equals(capture.getEndReason());
                        case IS_NOT:
                            return !value.equals(capture.getEndReason());
                        default:
                            throw new IllegalArgumentException("Unsupported comparator: " + captureEndReasonCriterion.getComparator());
                    }
                default:
                    throw new IllegalArgumentException("Unsupported attribute: " + captureEndReasonCriterion.getAttribute());
            }
        }
        else if (criterion instanceof MetaDataDateCriterion) {
            MetaDataDateCriterion dateCriterion = (MetaDataDateCriterion)criterion;
            Date value = dateCriterion.getValue();
            switch(dateCriterion.getAttribute()) {
                case CAPTURE_START_AT:
                    // The start time is passed through DateUtility.roundDownDateTime before any
                    // comparison, so the criterion value is compared with the rounded time; AT
                    // therefore matches every start time that rounds to the same value as the
                    // criterion.
                    Date roundedValue = DateUtility.roundDownDateTime(capture.getStartDateTime());
                    switch (dateCriterion.getComparator()) {
                        case AT:
                            return value.equals(roundedValue);
                        case NOT_AT:
                            return !value.equals(roundedValue);
                        // Comparators read from the capture's side: BEFORE is true when the
                        // criterion value lies after the rounded start, meaning the capture began
                        // before it; AFTER mirrors this with value.before.
                        case BEFORE:
                            return value.after(roundedValue);
                        // The AT_OR_ forms are equality OR the strict test, so a rounded time
                        // equal to the value passes both AT_OR_BEFORE and AT_OR_AFTER.
                        case AT_OR_BEFORE:
                            return value.equals(roundedValue) || value.after(roundedValue);
                        case AFTER:
                            return value.before(roundedValue);
                        case AT_OR_AFTER:
                            return value.equals(roundedValue) || value.before(roundedValue);
                        default:
                            throw new IllegalArgumentException("Unsupported comparator: " + dateCriterion.getComparator());
                    }
                case CAPTURE_END_AT:
                    // A capture with no end time fails every comparator here, including NOT_AT, so
                    // open captures never match an end-time criterion.
                    if (capture.getEndDateTime() == null) {
                        return false;
                    }
                    // Reuses the roundedValue variable declared in the previous case, because all
                    // cases of a switch share one scope and a second declaration would not
                    // compile.
                    roundedValue = DateUtility.roundDownDateTime(capture.getEndDateTime());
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
                case CAPTURE_DURATION:
                    // A missing duration fails every comparator, IS_NOT included, before any
                    // unboxing of the duration takes place.
                    if (capture.getDuration() == null) {
                        return false;
                    }
                    switch(longCriterion.getComparator()) {
                        // IS treats the value as the start of a 1000-wide window: a value of 5000
                        // matches durations 5000 through 5999 inclusive, and 6000 fails. IS_NOT is
                        // the exact complement for any non-null duration.
                        case IS:
                            return capture.getDuration() >= value && capture.getDuration() <= (value + 999);
                        case IS_NOT:
                            return capture.getDuration() < value || capture.getDuration() > (value + 999);
                        // LESS and MORE compare against the raw value without the window, so with
                        // value 5000 a duration of 5500 satisfies both IS and MORE.
                        case LESS:
                            return value > capture.getDuration();
                        // IS_OR_LESS reduces to duration <= value + 999: with value 5000,
                        // durations 4000 and 5999 pass while 6000 fails. IS_OR_MORE likewise
                        // reduces to duration >= value.
                        case IS_OR_LESS:
                            return (capture.getDuration() >= value && capture.getDuration() <= (value + 999)) || value > capture.getDuration();
                        case MORE:
                            return value < capture.getDuration();
                        case IS_OR_MORE:
                            return (capture.getDuration() >= value && capture.getDuration() <= (value + 999)) || value < capture.getDuration();
                        default:
                            throw new IllegalArgumentException("Unsupported comparator: " + longCriterion.getComparator());
                    }
                // Ordinal positions are compared exactly, with no 999 window; with value 3, LESS
                // matches positions 0 through 2 and IS_OR_LESS also matches 3.
                case CAPTURE_ORDINAL_POSITION:
                    switch(longCriterion.getComparator()) {
                        case IS:
                            return value.equals(capture.getOrdinalPosition());
                        case IS_NOT:
                            return !value.equals(capture.getOrdinalPosition());
                        case LESS:
                            return value > capture.getOrdinalPosition();
                        case IS_OR_LESS:
                            return value.equals(capture.getOrdinalPosition()) || value > capture.getOrdinalPosition();
                        case MORE:
                            return value < capture.getOrdinalPosition();
                        case IS_OR_MORE:
                            return value.equals(capture.getOrdinalPosition()) || value < capture.getOrdinalPosition();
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
                case CAPTURE_SOURCE_ID:
                    switch(stringCriterion.getComparator()) {
                        case IS:
                            // Exact, case-sensitive equality on the source id; a capture with a
                            // null source id fails IS and passes IS_NOT.
                            return value.equals(capture.getSourceId());
                        case IS_NOT:
                            return !value.equals(capture.getSourceId());
                        case PATTERN:
                            try {
                                // The criterion value is turned into a regular expression by
                                // getRegex, and Pattern.matches requires the whole source id to
                                // match, not just a substring. A new converter is made on each
                                // call.
                                LikeToRegexStringConverter converter = new LikeToRegexStringConverter();
                                return Pattern.matches(converter.getRegex(value), capture.getSourceId());
                            }
                            catch(PatternSyntaxException e) {
                                // A value whose regex fails to compile makes the capture count as
                                // a non-match rather than throwing, so a malformed pattern gives
                                // an empty result instead of an error.
                                return false;
                            }
                        default:
                            throw new IllegalArgumentException("Unsupported comparator: " + stringCriterion.getComparator());
                    }
                default:
                    throw new IllegalArgumentException("Unsupported attribute: " + stringCriterion.getAttribute());
            }
        }
        // Reached only when the criterion is none of the four classes handled above; such a
        // criterion matches no capture.
        return false;
    }

}
