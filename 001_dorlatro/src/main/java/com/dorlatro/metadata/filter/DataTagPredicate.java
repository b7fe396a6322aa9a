/*
 * Decides whether one DataTag satisfies a single search criterion fixed at construction, using the
 * same layered dispatch as the other entity predicates: criterion class first, then attribute,
 * then comparator. Data-type, date and string criteria are handled; unsupported attribute or
 * comparator values throw IllegalArgumentException, and a criterion of any other class yields
 * false. SessionMetaDataAllPredicate puts these into its data-tag list and accepts a session when
 * a single tag passes all of them.
 */
package com.dorlatro.metadata.filter;

import com.dorlatro.metadata.DataTag;
import com.dorlatro.metadata.DataType;
import com.dorlatro.metadata.search.MetaDataCriterion;
import com.dorlatro.metadata.search.MetaDataDataTypeCriterion;
import com.dorlatro.metadata.search.MetaDataDateCriterion;
import com.dorlatro.metadata.search.MetaDataStringCriterion;
import com.dorlatro.util.DateUtility;
import com.dorlatro.util.LikeToRegexStringConverter;

import java.util.Date;
import java.util.function.Predicate;
import java.util.regex.Pattern;
import java.util.regex.PatternSyntaxException;

class DataTagPredicate implements Predicate<DataTag> {
    private MetaDataCriterion<?> criterion;

    public DataTagPredicate(MetaDataCriterion<?> criterion) {
        this.criterion = criterion;
    }

    @Override
    public boolean test(DataTag dataTag) {
        // Type comparison runs from the criterion side, so a tag with a null data type fails IS
        // and passes IS_NOT.
        if (criterion instanceof MetaDataDataTypeCriterion) {
            MetaDataDataTypeCriterion dataTypeCriterion = (MetaDataDataTypeCriterion)criterion;
            DataType value = dataTypeCriterion.getValue();
            switch (dataTypeCriterion.getAttribute()) {
                case TAG_TYPE:
                    switch (dataTypeCriterion.getComparator()) {
                        case IS:
                            return value.equals(dataTag.getDataType());
                        case IS_NOT:
                            return !value.equals(dataTag.getDataType());
                        default:
                            throw new IllegalArgumentException("Unsupported comparator: " + dataTypeCriterion.getComparator());
                    }
                default:
                    throw new IllegalArgumentException("Unsupported attribute: " + dataTypeCriterion.getAttribute());
            }
        }
        else if (criterion instanceof MetaDataDateCriterion) {
            MetaDataDateCriterion dateCriterion = (MetaDataDateCriterion)criterion;
            Date value = dateCriterion.getValue();
            switch(dateCriterion.getAttribute()) {
                case TAG_AT:
                    // The tag time is rounded down with DateUtility.roundDownDateTime before
                    // comparing, so AT matches every tag time that rounds to the criterion value.
                    Date roundedValue = DateUtility.roundDownDateTime(dataTag.getTagDateTime());
                    switch (dateCriterion.getComparator()) {
                        case AT:
                            return value.equals(roundedValue);
                        case NOT_AT:
                            return !value.equals(roundedValue);
                        // BEFORE is true when the criterion value is after the rounded tag time,
                        // meaning the tag was made earlier; AFTER is the mirror, and the AT_OR_
                        // forms add equality.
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
        else if (criterion instanceof MetaDataStringCriterion) {
            MetaDataStringCriterion stringCriterion = (MetaDataStringCriterion) criterion;
            String value = stringCriterion.getValue();
            switch (stringCriterion.getAttribute()) {
                case TAG_DATA:
                    switch(stringCriterion.getComparator()) {
                        case IS:
                            // Exact, case-sensitive equality on the tag data; a null data value
                            // fails IS and passes IS_NOT.
                            return value.equals(dataTag.getData());
                        case IS_NOT:
                            return !value.equals(dataTag.getData());
                        case PATTERN:
                            try {
                                // The converted regex must match the entire data string under
                                // Pattern.matches; a partial match is not enough.
                                LikeToRegexStringConverter converter = new LikeToRegexStringConverter();
                                return Pattern.matches(converter.getRegex(value), dataTag.getData());
                            }
                            catch(PatternSyntaxException e) {
                                // A pattern that does not compile counts as a non-match instead of
                                // propagating the exception.
                                return false;
                            }
                        default:
                            throw new IllegalArgumentException("Unsupported comparator: " + stringCriterion.getComparator());
                    }
                default:
                    throw new IllegalArgumentException("Unsupported attribute: " + stringCriterion.getAttribute());
            }
        }

        // Reached only for criterion classes not handled above, which match no tag.
        return false;
    }
}
