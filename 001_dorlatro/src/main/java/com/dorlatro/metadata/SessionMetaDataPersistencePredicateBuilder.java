/*
 * Turns metadata search criteria into one JPA Criteria API predicate over SessionMetaData, for use
 * in a query whose root is passed in. getPredicate is the entry point: it clears the cached joins,
 * builds one predicate per usable MetaDataCriteria and ANDs them. Each MetaDataCriteria is a list
 * of criterion groups, and each group is a list of leaf criteria or nested groups. Both levels
 * combine their items with AND binding tighter than OR: runs of AND are gathered into one
 * and-predicate, and those are ORed together. Leaf criteria read either a session column or a
 * column on a lazily created LEFT join to participants, captures or data tags. The join fields are
 * shared, so calls on one instance must not overlap.
 */
package com.dorlatro.metadata;

import com.dorlatro.metadata.search.MetaDataBooleanCriterion;
import com.dorlatro.metadata.search.MetaDataCaptureEndReasonCriterion;
import com.dorlatro.metadata.search.MetaDataCriteria;
import com.dorlatro.metadata.search.MetaDataCriteriaUtility;
import com.dorlatro.metadata.search.MetaDataCriterion;
import com.dorlatro.metadata.search.MetaDataCriterionGroup;
import com.dorlatro.metadata.search.MetaDataDataTypeCriterion;
import com.dorlatro.metadata.search.MetaDataDateCriterion;
import com.dorlatro.metadata.search.MetaDataLongCriterion;
import com.dorlatro.metadata.search.MetaDataSessionEndReasonCriterion;
import com.dorlatro.metadata.search.MetaDataStringCriterion;
import com.dorlatro.search.ConjunctionType;
import com.dorlatro.search.Joinable;

import java.util.Date;
import java.util.LinkedList;
import java.util.List;

import javax.persistence.PersistenceException;
import javax.persistence.criteria.CriteriaBuilder;
import javax.persistence.criteria.Expression;
import javax.persistence.criteria.Join;
import javax.persistence.criteria.JoinType;
import javax.persistence.criteria.Predicate;
import javax.persistence.criteria.Root;

/**
 * Holds per-call join state, so one instance serves one query build at a time.
 */
class SessionMetaDataPersistencePredicateBuilder {
	/**
	 * Runs at the start of getPredicate, because cached joins belong to the root of an earlier
	 * call and must not be reused on a new root.
	 */
	private void resetJoins() {
		participantsJoin = null;
		capturesJoin = null;
		tagsJoin = null;
	}

	/**
	 * Cached participants join for the current root; null until a criterion first needs a
	 * participant column.
	 */
	private Join<SessionMetaData, Participant> participantsJoin;

	/**
	 * Creates the LEFT join once per getPredicate call and then returns the same join. Every
	 * participant criterion in the call, including those in different groups, therefore tests the
	 * same joined participant row rather than any participant each.
	 */
	private Join<SessionMetaData, Participant> getParticipantsJoin(Root<SessionMetaData> root) {
		if (participantsJoin == null) {
			participantsJoin = root.join(SessionMetaData_.participants, JoinType.LEFT);
		}
		return participantsJoin;
	}

	private Join<SessionMetaData, Capture> capturesJoin;

	/**
	 * Same lazy, once-per-call caching as getParticipantsJoin, for the captures collection.
	 */
	private Join<SessionMetaData, Capture> getCapturesJoin(Root<SessionMetaData> root) {
		if (capturesJoin == null) {
			capturesJoin = root.join(SessionMetaData_.captures, JoinType.LEFT);
		}
		return capturesJoin;
	}

	private Join<SessionMetaData, DataTag> tagsJoin;

	/**
	 * Same lazy, once-per-call caching as getParticipantsJoin, for the data tags collection.
	 */
	private Join<SessionMetaData, DataTag> getTagsJoin(Root<SessionMetaData> root) {
		if (tagsJoin == null) {
			tagsJoin = root.join(SessionMetaData_.dataTags, JoinType.LEFT);
		}
		return tagsJoin;
	}

	/**
	 * Maps one leaf criterion to a predicate in two steps: pick the attribute's expression on the
	 * root or a cached join, then apply the comparator to the criterion's value. An unknown
	 * attribute or comparator throws IllegalArgumentException. A criterion of an unhandled class
	 * falls through and returns null, which the group caller reports as a PersistenceException.
	 */
	private Predicate toPredicate(
				CriteriaBuilder cb,
				Root<SessionMetaData> root,
				MetaDataCriterion<?> criterion
			)
			throws PersistenceException
	{
		Predicate predicate = null;
		if (criterion instanceof MetaDataBooleanCriterion) {
			MetaDataBooleanCriterion booleanCriterion = (MetaDataBooleanCriterion)criterion;
			Expression<Boolean> expression = null;
			switch (booleanCriterion.getAttribute()) {
				case SESSION_UNICAST:
					expression = root.get(SessionMetaData_.unicast);
					break;
				case SESSION_MULTICAST:
					expression = root.get(SessionMetaData_.multicast);
					break;
				case SESSION_BROADCAST:
					expression = root.get(SessionMetaData_.broadcast);
					break;
				case SESSION_EMERGENCY:
					expression = root.get(SessionMetaData_.emergency);
					break;
				case SESSION_LOCKED:
					expression = root.get(SessionMetaData_.locked);
					break;
				case PARTICIPANT_ORIGINATOR: {
						Join<SessionMetaData, Participant> participant =
							getParticipantsJoin(root);
						expression = participant.get(Participant_.originator);
					}
					break;
				case PARTICIPANT_ASSERTED: {
						Join<SessionMetaData, Participant> participant =
							getParticipantsJoin(root);
						expression = participant.get(Participant_.asserted);
					}
					break;
				default:
					throw new IllegalArgumentException("Unsupported attribute: " + booleanCriterion.getAttribute());
			}
			switch (booleanCriterion.getComparator()) {
				case IS:
					// IS with value true gives isTrue and IS with false gives isFalse; IS_NOT
					// inverts this, so IS_NOT true becomes isFalse.
					predicate = booleanCriterion.getValue().equals(true) ?
						cb.isTrue(expression) : cb.isFalse(expression);
					break;
				case IS_NOT:
					predicate = booleanCriterion.getValue().equals(true) ?
						cb.isFalse(expression) : cb.isTrue(expression);
					break;
				default:
					throw new IllegalArgumentException("Unsupported comparator: " + booleanCriterion.getComparator());
			}
		} else if (criterion instanceof MetaDataCaptureEndReasonCriterion) {
			MetaDataCaptureEndReasonCriterion captureEndReasonCriterion =
				(MetaDataCaptureEndReasonCriterion)criterion;
			// End reason is a capture column, so the predicate applies to the shared captures join
			// rather than the session root.
			Join<SessionMetaData, Capture> capture =
				getCapturesJoin(root);
			switch (captureEndReasonCriterion.getComparator()) {
				case IS:
					predicate = cb.equal(capture.get(Capture_.endReason),
						captureEndReasonCriterion.getValue());
					break;
				case IS_NOT:
					predicate = cb.notEqual(capture.get(Capture_.endReason),
						captureEndReasonCriterion.getValue());
					break;
				default:
					throw new IllegalArgumentException("Unsupported comparator: " + captureEndReasonCriterion.getComparator());
			}
		} else if (criterion instanceof MetaDataDataTypeCriterion) {
			MetaDataDataTypeCriterion dataTypeCriterion = (MetaDataDataTypeCriterion)criterion;
			// Data type is a tag column and uses the shared tags join.
			Join<SessionMetaData, DataTag> tag =
				getTagsJoin(root);
			switch (dataTypeCriterion.getComparator()) {
				case IS:
					predicate = cb.equal(tag.get(DataTag_.dataType),
						dataTypeCriterion.getValue());
					break;
				case IS_NOT:
					predicate = cb.notEqual(tag.get(DataTag_.dataType),
						dataTypeCriterion.getValue());
					break;
				default:
					throw new IllegalArgumentException("Unsupported comparator: " + dataTypeCriterion.getComparator());
			}
		} else if (criterion instanceof MetaDataDateCriterion) {
			MetaDataDateCriterion dateCriterion = (MetaDataDateCriterion)criterion;
			// expression
			Expression<Date> expression = null;
			// Session times come from the root; participant, capture and tag times come from their
			// cached joins.
			switch (dateCriterion.getAttribute()) {
				case SESSION_START_AT:
					expression = root.get(SessionMetaData_.startDateTime);
					break;
				case SESSION_END_AT:
					expression = root.get(SessionMetaData_.endDateTime);
					break;
				case PARTICIPANT_JOIN_AT: {
						Join<SessionMetaData, Participant> participant =
							getParticipantsJoin(root);
						expression = participant.get(Participant_.joinDateTime);
					}
					break;
				case PARTICIPANT_LEAVE_AT: {
						Join<SessionMetaData, Participant> participant =
							getParticipantsJoin(root);
						expression = participant.get(Participant_.leaveDateTime);
					}
					break;
				case CAPTURE_START_AT: {
						Join<SessionMetaData, Capture> capture =
							getCapturesJoin(root);
						expression = capture.get(Capture_.startDateTime);
					}
					break;
				case CAPTURE_END_AT: {
						Join<SessionMetaData, Capture> capture =
							getCapturesJoin(root);
						expression = capture.get(Capture_.endDateTime);
					}
					break;
				case TAG_AT: {
						Join<SessionMetaData, DataTag> tag =
							getTagsJoin(root);
						expression = tag.get(DataTag_.tagDateTime);
					}
					break;
				default:
					throw new IllegalArgumentException("Unsupported attribute: " + dateCriterion.getAttribute());
			}
			// predicate
			switch (dateCriterion.getComparator()) {
				// The date comparators map to equal, notEqual, lessThan, lessThanOrEqualTo,
				// greaterThan and greaterThanOrEqualTo, so BEFORE excludes the given instant and
				// AT_OR_BEFORE includes it.
				case AT:
					predicate = cb.equal(expression,
						dateCriterion.getValue());
					break;
				case NOT_AT:
					predicate = cb.notEqual(expression,
						dateCriterion.getValue());
					break;
				case BEFORE:
					predicate = cb.lessThan(expression,
						dateCriterion.getValue());
					break;
				case AT_OR_BEFORE:
					predicate = cb.lessThanOrEqualTo(expression,
						dateCriterion.getValue());
					break;
				case AFTER:
					predicate = cb.greaterThan(expression,
						dateCriterion.getValue());
					break;
				case AT_OR_AFTER:
					predicate = cb.greaterThanOrEqualTo(expression,
						dateCriterion.getValue());
					break;
				default:
					throw new IllegalArgumentException("Unsupported comparator: " + dateCriterion.getComparator());
			}
		} else if (criterion instanceof MetaDataLongCriterion) {
			MetaDataLongCriterion longCriterion = (MetaDataLongCriterion)criterion;
			// expression
			Expression<Long> expression = null;
			// Durations and the capture ordinal position are all compared as Long values.
			switch (longCriterion.getAttribute()) {
				case SESSION_DURATION:
					expression = root.get(SessionMetaData_.duration);
					break;
				case PARTICIPANT_DURATION: {
						Join<SessionMetaData, Participant> participant =
							getParticipantsJoin(root);
						expression = participant.get(Participant_.duration);
					}
					break;
				case CAPTURE_DURATION: {
						Join<SessionMetaData, Capture> capture =
							getCapturesJoin(root);
						expression = capture.get(Capture_.duration);
					}
					break;
				case CAPTURE_ORDINAL_POSITION: {
						Join<SessionMetaData, Capture> capture =
							getCapturesJoin(root);
						expression = capture.get(Capture_.ordinalPosition);
					}
					break;
				default:
					throw new IllegalArgumentException("Unsupported attribute: " + longCriterion.getAttribute());
			}
			// predicate
			switch (longCriterion.getComparator()) {
				// LESS and MORE are strict, while IS_OR_LESS and IS_OR_MORE include the value
				// itself.
				case IS:
					predicate = cb.equal(expression,
						longCriterion.getValue());
					break;
				case IS_NOT:
					predicate = cb.notEqual(expression,
						longCriterion.getValue());
					break;
				case LESS:
					predicate = cb.lessThan(expression,
						longCriterion.getValue());
					break;
				case IS_OR_LESS:
					predicate = cb.lessThanOrEqualTo(expression,
						longCriterion.getValue());
					break;
				case MORE:
					predicate = cb.greaterThan(expression,
						longCriterion.getValue());
					break;
				case IS_OR_MORE:
					predicate = cb.greaterThanOrEqualTo(expression,
						longCriterion.getValue());
					break;
				default:
					throw new IllegalArgumentException("Unsupported comparator: " + longCriterion.getComparator());
			}
		} else if (criterion instanceof MetaDataSessionEndReasonCriterion) {
			MetaDataSessionEndReasonCriterion sessionEndReasonCriterion =
				(MetaDataSessionEndReasonCriterion)criterion;
			// End reason here is the session's own column, so no join is created.
			switch (sessionEndReasonCriterion.getComparator()) {
				case IS:
					predicate = cb.equal(root.get(SessionMetaData_.endReason),
						sessionEndReasonCriterion.getValue());
					break;
				case IS_NOT:
					predicate = cb.notEqual(root.get(SessionMetaData_.endReason),
						sessionEndReasonCriterion.getValue());
					break;
				default:
					throw new IllegalArgumentException("Unsupported comparator: " + sessionEndReasonCriterion.getComparator());
			}
		} else if (criterion instanceof MetaDataStringCriterion) {
			MetaDataStringCriterion stringCriterion = (MetaDataStringCriterion)criterion;
			// expression
			Expression<String> expression = null;
			// Session ids come from the root; participant address and display name, capture source
			// id and tag data come from their joins.
			switch (stringCriterion.getAttribute()) {
				case SESSION_SESSION_ID:
					expression = root.get(SessionMetaData_.sessionId);
					break;
				case SESSION_GROUP_ID:
					expression = root.get(SessionMetaData_.groupId);
					break;
				case PARTICIPANT_ADDRESS: {
						Join<SessionMetaData, Participant> participant =
							getParticipantsJoin(root);
						expression = participant.get(Participant_.address);
					}
					break;
				case PARTICIPANT_DISPLAY_NAME: {
						Join<SessionMetaData, Participant> participant =
							getParticipantsJoin(root);
						expression = participant.get(Participant_.displayName);
					}
					break;
				case CAPTURE_SOURCE_ID: {
						Join<SessionMetaData, Capture> capture =
							getCapturesJoin(root);
						expression = capture.get(Capture_.sourceId);
					}
					break;
				case TAG_DATA: {
						Join<SessionMetaData, DataTag> tag =
							getTagsJoin(root);
						expression = tag.get(DataTag_.data);
					}
					break;
				default:
					throw new IllegalArgumentException("Unsupported attribute: " + stringCriterion.getAttribute());
			}
			// predicate
			switch (stringCriterion.getComparator()) {
				case IS:
					predicate = cb.equal(expression,
						stringCriterion.getValue());
					break;
				case IS_NOT:
					predicate = cb.notEqual(expression,
						stringCriterion.getValue());
					break;
				case PATTERN:
					{
						// Only a leading and a trailing asterisk become SQL wildcards; inner
						// asterisks and any percent or underscore in the value reach LIKE
						// unchanged.
						String pattern = stringCriterion.getValue();
						// replaceFirst swaps just the first character, so "*abc" becomes "%abc".
						if (pattern.startsWith("*")) {
							pattern = pattern.replaceFirst("\\*", "%");
						}
						// A trailing asterisk preceded by a backslash is left as typed, so "*abc*"
						// becomes "%abc%" while "abc\*" stays "abc\*".
						if (pattern.endsWith("*") && !pattern.endsWith("\\*")) {
							pattern = pattern.substring(0, pattern.length() - 1) + "%";
						}
						// Called without an escape character, so the backslash in a kept "\*" gets
						// no special treatment from this call.
						predicate = cb.like(expression, pattern);
					}
					break;
				default:
					throw new IllegalArgumentException("Unsupported comparator: " + stringCriterion.getComparator());
			}
		}
		// Null here means the criterion's class matched none of the branches above.
		return predicate;
	}

	/**
	 * Builds a predicate for one group, recursing into nested groups, so each nested group acts as
	 * one bracketed term in its parent.
	 */
	private Predicate toPredicate(
				CriteriaBuilder cb,
				Root<SessionMetaData> root,
				MetaDataCriterionGroup criterionGroup
			)
			throws PersistenceException
	{
		// Holds the item predicates in list order, so the index of each predicate matches its
		// Joinable in getCriterionList.
		List<Predicate> predicates = new LinkedList<>();
		for (Joinable joinable : criterionGroup.getCriterionList()) {
			Predicate predicate = null;
			if (joinable instanceof MetaDataCriterionGroup) {
				MetaDataCriterionGroup subGroup = (MetaDataCriterionGroup)joinable;
				predicate = toPredicate(cb, root, subGroup);
			} else {
				// Anything that is not a group is cast to a leaf criterion; a Joinable of another
				// kind fails the cast here.
				@SuppressWarnings("unchecked")
				MetaDataCriterion<?> criterion = (MetaDataCriterion<?>)joinable;
				predicate = toPredicate(cb, root, criterion);
			}
			// A null result means the leaf criterion's class has no mapping, which is reported
			// rather than skipped.
			if (predicate == null) {
				throw new PersistenceException("Unsupported Joinable: " + joinable.toString());
			} else {
				predicates.add(predicate);
			}
		}
		// An empty group is an error, unlike empty criteria, which yield null.
		if (predicates.size() <= 0) {
			throw new PersistenceException("Empty criterion group");
		} else if (predicates.size() == 1) {
			// A lone item is returned as is, and its conjunction is ignored.
			return predicates.get(0);
		} else {
			// must have more than one predicate
			// apply conjunction
			List<Predicate> andList = new LinkedList<>();
			// Each item's conjunction says how it joins the item before it. The next item's
			// conjunction decides whether the current item continues an AND run or ends one.
			// Example with conjunctions A(-), B(AND), C(OR), D(AND): A and B gather in andList,
			// and C's OR closes them into and(A,B). C starts a new run that D joins, and the
			// result is or(and(A,B), and(C,D)).
			List<Predicate> orList = new LinkedList<>();
			for (int idx=0; idx<predicates.size(); ++idx) {
				Joinable current = criterionGroup.getCriterionList().get(idx);
				ConjunctionType currentConjunction = current.getConjunction();
				Predicate currentPredicate = predicates.get(idx);
				// The last item flushes any pending AND run, or on OR is added to the OR list on
				// its own.
				if ((idx + 1) >= predicates.size()) {
					switch (currentConjunction) {
						case AND: {
							// add to AND list
							andList.add(currentPredicate);
							// and wrap up and list -add predicate to OR list
							Predicate andp = cb.and(andList.toArray(new Predicate[0]));
							orList.add(andp);
							// reset and list
							andList.clear();
						}
						break;
						case OR: {
							// jam into or list
							// (because OR operates on criteria or sequences of criteria between ANDs)
							orList.add(currentPredicate);
						}
						break;
					}
				} else {
					// The next item's conjunction decides the case: AND means the current item
					// continues an AND run, and OR means the current run ends here.
					Joinable next = criterionGroup.getCriterionList().get(idx + 1);
					ConjunctionType nextConjunction = next.getConjunction();
					switch (nextConjunction) {
						case AND:
							// append to list for the AND
							if (currentConjunction == null) currentConjunction = ConjunctionType.AND;
							switch (currentConjunction) {
								case AND:
									// add to AND list
									andList.add(currentPredicate);
									break;
								case OR:
									// add to AND list
									andList.add(currentPredicate);
									break;
							}
							break;
						case OR:
							// wrap up and list and append to list for the OR
							if (currentConjunction == null) currentConjunction = ConjunctionType.OR;
							switch (currentConjunction) {
								case AND: {
									// add to AND list
									andList.add(currentPredicate);
									// wrap up and list - add predicate to OR list
									Predicate andp = cb.and(andList.toArray(new Predicate[0]));
									orList.add(andp);
									// reset and list
									andList.clear();
								}
								break;
								case OR:
									// add to OR list
									orList.add(currentPredicate);
									break;
							}
							break;
					}
				}
			}
			// A one-element or just yields that predicate, so a group made only of AND items
			// becomes one and-predicate.
			return orList.isEmpty()? null: cb.or(orList.toArray(new Predicate[0]));
		}
	}

	/**
	 * Combines the groups of one MetaDataCriteria with the same AND-before-OR rule used within a
	 * group, using each group's own conjunction.
	 */
	private Predicate toPredicate(
				CriteriaBuilder cb,
				Root<SessionMetaData> root,
				MetaDataCriteria criteria
			)
			throws PersistenceException
	{
		List<Predicate> predicates = new LinkedList<>();
		for (MetaDataCriterionGroup criterionGroup : criteria.getCriterionGroupList()) {
			Predicate predicate = toPredicate(cb, root, criterionGroup);
			predicates.add(predicate);
		}
		// No groups yields null, which getPredicate skips.
		if (predicates.size() <= 0) {
			return null;
		} else if (predicates.size() == 1) {
			return predicates.get(0);
		}
		// apply conjunction
		List<Predicate> andList = new LinkedList<>();
		List<Predicate> orList = new LinkedList<>();
		// Same pairing of current and next conjunction as in the group method; for example, groups
		// G1, G2(OR), G3(AND) produce or(G1, and(G2,G3)).
		for (int idx = 0; idx < predicates.size(); ++idx) {
			MetaDataCriterionGroup currentGroup = criteria.getCriterionGroupList().get(idx);
			ConjunctionType currentConjunction = currentGroup.getConjunction();
			Predicate currentPredicate = predicates.get(idx);
			if ((idx + 1) >= predicates.size()) {
				// end of list
				switch (currentConjunction) {
					case AND: {
							// add to AND list
							andList.add(currentPredicate);
							// and wrap up and list - add predicate to OR list
							Predicate andp = cb.and(andList.toArray(new Predicate[0]));
							orList.add(andp);
							// reset list
							andList.clear();
						}
						break;
					case OR:
							// add to OR list
						orList.add(currentPredicate);
						break;
				}
			} else {
				MetaDataCriterionGroup nextGroup = criteria.getCriterionGroupList().get(idx + 1);
				ConjunctionType nextConjunction = nextGroup.getConjunction();
				switch (nextConjunction) {
					case AND:
						// append to list for the AND
						if (currentConjunction == null) currentConjunction = ConjunctionType.AND;
						switch (currentConjunction) {
							case AND:
								// add to AND list
								andList.add(currentPredicate);
								break;
							case OR:
								// add to AND list
								andList.add(currentPredicate);
								break;
						}
						break;
					case OR:
						// wrap up and list and append to list for the OR
						if (currentConjunction == null) currentConjunction = ConjunctionType.OR;
						switch (currentConjunction) {
							case AND: {
								// add to AND list
								andList.add(currentPredicate);
								// wrap up and list - add predicate to OR list
								Predicate andp = cb.and(andList.toArray(new Predicate[0]));
								orList.add(andp);
								// reset and list
								andList.clear();
							}
							break;
							case OR:
								// add to OR list
								orList.add(currentPredicate);
								break;
						}
						break;
				}
			}
		}
		// The final OR merges the closed AND runs and the single OR items.
		return orList.isEmpty()? null: cb.or(orList.toArray(new Predicate[0]));
	}

	/**
	 * Starts with no joins; they are created during getPredicate.
	 */
	public SessionMetaDataPersistencePredicateBuilder() {
	}

	/**
	 * Each argument is filtered and turned into a predicate, and all are ANDed, so a session must
	 * satisfy every supplied criteria object. Returns null when nothing usable is given, which
	 * callers read as no filter.
	 */
	public Predicate getPredicate(
				CriteriaBuilder cb,
				Root<SessionMetaData> root,
				MetaDataCriteria... criteriaArray
			)
			throws PersistenceException
	{
		resetJoins();
		// The reset runs first, so even a call with no criteria leaves no stale joins behind.
		if (criteriaArray == null || criteriaArray.length <= 0) return null;
		// start walking the hierarchy and building the filter
		List<Predicate> predicates = new LinkedList<>();
		for (MetaDataCriteria criteria : criteriaArray) {
			// Null, invalid and match-all criteria are skipped, since they add no restriction.
			if (criteria != null
					&& MetaDataCriteriaUtility.isValid(criteria)
					&& !MetaDataCriteriaUtility.isMatchAllCriteria(criteria))
			{
				Predicate predicate = toPredicate(cb, root, criteria);
				// A criteria object that builds to null drops out instead of being passed to
				// cb.and.
				if (predicate != null) predicates.add(predicate);
			}
		}
		// Null when every criteria object was skipped; otherwise their conjunction, where a single
		// predicate is wrapped in a one-element and.
		return predicates.isEmpty()? null: cb.and(predicates.toArray(new Predicate[0]));
	}
}
