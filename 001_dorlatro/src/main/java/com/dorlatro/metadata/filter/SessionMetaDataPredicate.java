/*
 * Evaluates one session-level criterion against a session's metadata. test dispatches first on the
 * criterion's subtype (boolean, date, long, end reason or string), then on its attribute, then on
 * its comparator. A comparator or attribute that does not fit the subtype throws
 * IllegalArgumentException, and a criterion of any other subtype yields false.
 */
package com.dorlatro.metadata.filter;

import com.dorlatro.metadata.SessionEndReason;
import com.dorlatro.metadata.SessionMetaData;
import com.dorlatro.metadata.search.MetaDataBooleanCriterion;
import com.dorlatro.metadata.search.MetaDataCriterion;
import com.dorlatro.metadata.search.MetaDataDateCriterion;
import com.dorlatro.metadata.search.MetaDataLongCriterion;
import com.dorlatro.metadata.search.MetaDataSessionEndReasonCriterion;
import com.dorlatro.metadata.search.MetaDataStringCriterion;
import com.dorlatro.util.DateUtility;
import com.dorlatro.util.LikeToRegexStringConverter;

import java.util.Date;
import java.util.function.Predicate;
import java.util.regex.Pattern;
import java.util.regex.PatternSyntaxException;

class SessionMetaDataPredicate implements Predicate<SessionMetaData>
{
	/**
	 * The criterion under test; its value v is the left operand of every comparison below.
	 */
	private MetaDataCriterion<?> j;

	public SessionMetaDataPredicate(MetaDataCriterion<?> j)
	{
		this.j = j;
	}

	@Override
	public boolean test(SessionMetaData t)
	{
		if(j instanceof MetaDataBooleanCriterion){
			MetaDataBooleanCriterion jc = (MetaDataBooleanCriterion)j;
			
			Boolean v = jc.getValue();
			
			switch(jc.getAttribute()){
			case SESSION_UNICAST:
				switch(jc.getComparator()){
				case IS:
					return v.equals(t.getUnicast());
				case IS_NOT:
					return !v.equals(t.getUnicast());
				default:
					throw new IllegalArgumentException("Unsupported comparator: " + jc.getComparator());
				}
			case SESSION_MULTICAST:
				switch(jc.getComparator()){
				case IS:
					return v.equals(t.getMulticast());
				case IS_NOT:
					return !v.equals(t.getMulticast());
				default:
					throw new IllegalArgumentException("Unsupported comparator: " + jc.getComparator());
				}
			case SESSION_BROADCAST:
				switch(jc.getComparator()){
				case IS:
					return v.equals(t.getBroadcast());
				case IS_NOT:
					return !v.equals(t.getBroadcast());
				default:
					throw new IllegalArgumentException("Unsupported comparator: " + jc.getComparator());
				}
			case SESSION_EMERGENCY:
				switch(jc.getComparator()){
				case IS:
					return v.equals(t.getEmergency());
				case IS_NOT:
					return !v.equals(t.getEmergency());
				default:
					throw new IllegalArgumentException("Unsupported comparator: " + jc.getComparator());
				}
			case SESSION_LOCKED:
				switch(jc.getComparator()){
				case IS:
					return v.equals(t.getLocked());
				case IS_NOT:
					return !v.equals(t.getLocked());
				default:
					throw new IllegalArgumentException("Unsupported comparator: " + jc.getComparator());
				}
			default:
				throw new IllegalArgumentException("Unsupported attribute: " + jc.getAttribute());
			}
			
		}
		
		if(j instanceof MetaDataDateCriterion){
			MetaDataDateCriterion jc = (MetaDataDateCriterion)j;
			
			Date v = jc.getValue();
			
			switch(jc.getAttribute()){
			case SESSION_START_AT:
				// The session start is rounded down with DateUtility.roundDownDateTime before
				// comparing. Because v is the criterion value, BEFORE means the session time lies
				// before v, hence v.after(rv), and AFTER is mirrored the same way.
				Date rv = DateUtility.roundDownDateTime(t.getStartDateTime());
				switch(jc.getComparator()){
				case AT:
					return v.equals(rv);
				case NOT_AT:
					return !v.equals(rv);
				case BEFORE:
					return v.after(rv);
				case AT_OR_BEFORE:
					return (v.equals(rv) || v.after(rv));
				case AFTER:
					return v.before(rv);
				case AT_OR_AFTER:
					return (v.equals(rv) || v.before(rv));
				default:
					throw new IllegalArgumentException("Unsupported comparator: " + jc.getComparator());
				}
			case SESSION_END_AT:
				// A session without an end time matches no end comparator, NOT_AT included.
				if(t.getEndDateTime() == null){
					return false;
				}
				rv = DateUtility.roundDownDateTime(t.getEndDateTime());
				switch(jc.getComparator()){
				case AT:
					return v.equals(rv);
				case NOT_AT:
					return !v.equals(rv);
				case BEFORE:
					return v.after(rv);
				case AT_OR_BEFORE:
					return (v.equals(rv) || v.after(rv));
				case AFTER:
					return v.before(rv);
				case AT_OR_AFTER:
					return (v.equals(rv) || v.before(rv));
				default:
					throw new IllegalArgumentException("Unsupported comparator: " + jc.getComparator());
				}
			default:
				throw new IllegalArgumentException("Unsupported attribute: " + jc.getAttribute());
			}
		}
		
		if(j instanceof MetaDataLongCriterion){
			MetaDataLongCriterion jc = (MetaDataLongCriterion)j;
			
			Long v = jc.getValue();
			
			switch(jc.getAttribute()){
			case SESSION_DURATION:
				// A missing duration matches nothing, not even IS_NOT.
				if(t.getDuration() == null){
					return false;
				}
				switch(jc.getComparator()){
				case IS:
					// IS treats v as the start of an inclusive window up to v+999. For example,
					// v=5000 matches durations 5000 to 5999, and 6000 counts as MORE. IS_OR_LESS
					// and IS_OR_MORE extend LESS and MORE by this window.
					return (t.getDuration() >= v) && (t.getDuration() <= (v+999L));
				case IS_NOT:
					return (t.getDuration() < v) || (t.getDuration() > (v+999L));
				case LESS:
					return v > t.getDuration();
				case IS_OR_LESS:
					return (t.getDuration() >= v) && (t.getDuration() <= (v+999L)) || v > t.getDuration();
				case MORE:
					return v < t.getDuration();
				case IS_OR_MORE:
					return (t.getDuration() >= v) && (t.getDuration() <= (v+999L)) || v < t.getDuration();
				default:
					throw new IllegalArgumentException("Unsupported comparator: " + jc.getComparator());
				}
			default:
				throw new IllegalArgumentException("Unsupported attribute: " + jc.getAttribute());
			}
		}
		
		if(j instanceof MetaDataSessionEndReasonCriterion){
			MetaDataSessionEndReasonCriterion jc = (MetaDataSessionEndReasonCriterion)j;
			
			SessionEndReason v = jc.getValue();
			
			switch(jc.getAttribute()){
			case SESSION_END_REASON:
				switch(jc.getComparator()){
				case IS:
					return v.equals(t.getEndReason());
				case IS_NOT:
					return !v.equals(t.getEndReason());
				default:
					throw new IllegalArgumentException("Unsupported comparator: " + jc.getComparator());
				}
			default:
				throw new IllegalArgumentException("Unsupported attribute: " + jc.getAttribute());
			}
		}
		
		if(j instanceof MetaDataStringCriterion){
			MetaDataStringCriterion jc = (MetaDataStringCriterion)j;
			
			String v = jc.getValue();
			
			switch(jc.getAttribute()){
			case SESSION_SESSION_ID:
				switch(jc.getComparator()){
				case IS:
					return v.equals(t.getSessionId());
				case IS_NOT:
					return !v.equals(t.getSessionId());
				// PATTERN converts v with LikeToRegexStringConverter, and Pattern.matches requires
				// the whole session id to match. An invalid resulting regex gives false instead of
				// an exception.
				case PATTERN:
					try {
						LikeToRegexStringConverter c = new LikeToRegexStringConverter();
						return Pattern.matches(c.getRegex(v), t.getSessionId());
					} catch (PatternSyntaxException e) {
						return false;
					}
				default:
					throw new IllegalArgumentException("Unsupported comparator: " + jc.getComparator());
				}
			case SESSION_GROUP_ID:
				// With no group id every comparator gives false, so IS_NOT does not match such
				// sessions either.
				if(t.getGroupId() == null){
					return false;
				}
				switch(jc.getComparator()){
				case IS:
					return v.equals(t.getGroupId());
				case IS_NOT:
					return !v.equals(t.getGroupId());
				case PATTERN:
					try {
						LikeToRegexStringConverter c = new LikeToRegexStringConverter();
						return Pattern.matches(c.getRegex(v), t.getGroupId());
					} catch (PatternSyntaxException e) {
						return false;
					}
				default:
					throw new IllegalArgumentException("Unsupported comparator: " + jc.getComparator());
				}
			default:
				throw new IllegalArgumentException("Unsupported attribute: " + jc.getAttribute());
			}
		}
		
		// This point is reached only for criterion subtypes that none of the blocks above handles.
		return false;
	}

}
