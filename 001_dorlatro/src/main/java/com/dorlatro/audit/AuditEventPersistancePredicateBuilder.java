package com.dorlatro.audit;

import com.dorlatro.audit.search.AuditEventCategoryCriterion;
import com.dorlatro.audit.search.AuditEventCriteria;
import com.dorlatro.audit.search.AuditEventCriteriaUtility;
import com.dorlatro.audit.search.AuditEventCriterion;
import com.dorlatro.audit.search.AuditEventCriterionGroup;
import com.dorlatro.audit.search.AuditEventDateCriterion;
import com.dorlatro.audit.search.AuditEventPriorityCriterion;
import com.dorlatro.audit.search.AuditEventStringCriterion;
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
 * Builds Predicates for AuditEventSearches.
 */
class AuditEventPersistancePredicateBuilder {


    /**
     * Called at the start of every getPredicate, so a join made against an earlier query's root is
     * never reused for a new one.
     */
    private void resetJoins () {
        actionDataJoin = null;
    }



    
    
    // The following maintain the associations between the AuditEvent root and the
    // AuditActionData child.
    private Join<AuditEvent,AuditActionData> actionDataJoin; 

    /**
     * Creates one LEFT join per build and returns that same join on later calls. Tag and value
     * criteria in one query therefore constrain the same joined rows rather than each adding a
     * join. The join is held as instance state, so builds on one instance must not overlap.
     */
    private Join<AuditEvent,AuditActionData> getActionDataJoin (Root<AuditEvent> root) {
        if (actionDataJoin == null) {
            // A LEFT join keeps events without action data in the rows, so a tag or value
            // criterion ORed with an event-field criterion still lets such events match.
            actionDataJoin = (Join<AuditEvent,AuditActionData>) root.join(AuditEvent_.actionDataSet, JoinType.LEFT);
        }
        return actionDataJoin;        
    }


    /**
     * Generates a Predicate for a single AuditEventCriterion for use in a Criteria API predicate statement.
     * Returns null if the criterion type is not supported.
     */
    private Predicate toPredicate (CriteriaBuilder cb, Root<AuditEvent> root, AuditEventCriterion<?> criterion)
    throws PersistenceException {
        // Stays null when the criterion is none of the four handled types, and the group builder
        // turns that into a PersistenceException. A handled type with an unhandled comparator or
        // attribute throws IllegalArgumentException instead.
        Predicate predicate = null;        
        
        if (criterion instanceof AuditEventCategoryCriterion) {
            AuditEventCategoryCriterion categoryCriterion = (AuditEventCategoryCriterion) criterion;
            switch (categoryCriterion.getComparator()) {
                case IS:
                    predicate = cb.equal(root.get(AuditEvent_.eventCategory), categoryCriterion.getValue());
                    break;
                case IS_NOT:
                    predicate = cb.notEqual(root.get(AuditEvent_.eventCategory), categoryCriterion.getValue());
                    break;
                default:
                    throw new IllegalArgumentException("Unsupported comparator: " + categoryCriterion.getComparator());
            }
        }
        
        else if (criterion instanceof AuditEventPriorityCriterion) {
            AuditEventPriorityCriterion priorityCriterion = (AuditEventPriorityCriterion) criterion;
            switch (priorityCriterion.getComparator()) {
                case IS:
                    predicate = cb.equal(root.get(AuditEvent_.eventPriority), priorityCriterion.getValue());
                    break;
                case IS_NOT:
                    predicate = cb.notEqual(root.get(AuditEvent_.eventPriority), priorityCriterion.getValue());
                    break;
                default:
                    throw new IllegalArgumentException("Unsupported comparator: " + priorityCriterion.getComparator());
            }
                    
        }        
        
        else if (criterion instanceof AuditEventDateCriterion) {
            AuditEventDateCriterion dateCriterion = (AuditEventDateCriterion) criterion;
            Expression<java.util.Date> expression = null;
            // The event timestamp is the only date attribute handled here; any other attribute
            // throws.
            switch (dateCriterion.getAttribute()) {
            
                case AUDIT_EVENT_DATE_TIME:
                    expression = root.<Date>get(AuditEvent_.eventDateTime);
                    switch (dateCriterion.getComparator()) {
                        case AT:
                            predicate = cb.equal(expression, dateCriterion.getValue());
                            break;
                        case NOT_AT:
                            predicate = cb.notEqual(expression, dateCriterion.getValue());
                            break;
                        case BEFORE:
                            predicate = cb.lessThan(expression, dateCriterion.getValue());
                            break;
                        case AT_OR_BEFORE:
                               predicate = cb.lessThanOrEqualTo(expression, dateCriterion.getValue());
                               break;
                        case AFTER:
                               predicate = cb.greaterThan(expression, dateCriterion.getValue());
                               break;
                        case AT_OR_AFTER:
                               predicate = cb.greaterThanOrEqualTo(expression, dateCriterion.getValue());
                               break;
                        default:
                            throw new IllegalArgumentException("Unsupported comparator: " + dateCriterion.getComparator());
                    }
                    break;
                
                default:
                    throw new IllegalArgumentException("Unsupported attribute: " + dateCriterion.getAttribute());
            }
        }
        
        else if (criterion instanceof AuditEventStringCriterion) {
            AuditEventStringCriterion stringCriterion = (AuditEventStringCriterion) criterion;
            Expression<String> expression = null;
            // The column is resolved first and the comparator applied to it afterwards, so every
            // attribute supports IS, IS_NOT and PATTERN.
            switch (stringCriterion.getAttribute()) {
            
                case AUDIT_EVENT_SOURCE:
                    expression = root.<String>get(AuditEvent_.eventSource);
                    break;
                    
                case AUDIT_EVENT_ACTOR:
                    expression = root.<String>get(AuditEvent_.eventActor);
                    break;
                    
                case AUDIT_EVENT_ACTION:
                    expression = root.<String>get(AuditEvent_.eventAction);
                    break;
                    
                case AUDIT_EVENT_ACTION_SUBJECT:
                    expression = root.<String>get(AuditEvent_.actionSubject);
                    break;
                    
                // Tag and value go through the shared action data join, so an event matches if any
                // one of its action data rows matches.
                case AUDIT_ACTION_TAG:
                    expression = getActionDataJoin(root).<String>get(AuditActionData_.tag);
                    break;
                    
                case AUDIT_ACTION_VALUE:
                    expression = getActionDataJoin(root).<String>get(AuditActionData_.value);
                    break;
                    
                default:
                    throw new IllegalArgumentException("Unsupported attribute: " + stringCriterion.getAttribute());
            }
            
            
            switch (stringCriterion.getComparator()) {
            
                case IS:
                    predicate = cb.equal(expression, stringCriterion.getValue());
                    break;
                
                case IS_NOT:
                    predicate = cb.notEqual(expression, stringCriterion.getValue());
                    break;
                
                // Only a leading and a trailing asterisk become the SQL "%"; asterisks elsewhere
                // pass to LIKE unchanged. A trailing asterisk preceded by a backslash is left as
                // is. For example "*login*" becomes "%login%", while "audit\*" stays unchanged.
                // Any "%" or "_" already in the value also acts as a LIKE wildcard.
                case PATTERN:
                    String value = stringCriterion.getValue();
                    if (value.startsWith("*")) {
                        // replaceFirst takes a regex, so the asterisk is escaped. The first match
                        // is the leading asterisk, since the value starts with one.
                        value = value.replaceFirst("\\*", "%");
                    }
                    if (value.endsWith("*") && !value.endsWith("\\*")) {
                        value = value.substring(0, value.length() - 1) + "%";
                    }
                    
                    predicate = cb.like(expression, value);
                    break;
                    
                default:
                    throw new IllegalArgumentException("Unsupported comparator: " + stringCriterion.getComparator());
            }
        }
        
        return predicate;
    }
    
    
    
    /**
     * Generates a Predicate representing the logical relationships between
     * each Joinable object in a given group. Each conjunction links a criterion
     * to the one before it. The following example shows how conjunctions are
     * logically arranged:
     * <p>
     * <pre>
     * Criterion A: ?
     * Conjunction B: AND
     * Criterion B: ?
     * Conjunction C: OR
     * Criterion C: ?
     * Conjunction D: AND
     * Criterion D: ?
     * </pre>
     * This set of criteria will represent: (A AND B) OR (C AND D)
     * <p>
     * Never null unless an exception is thrown.
     */
    private Predicate toPredicate (CriteriaBuilder cb, Root<AuditEvent> root, AuditEventCriterionGroup criterionGroup)
    throws PersistenceException {
        
        // Built in list order with one entry per Joinable, so the same index refers to the same
        // item in pList and in the criterion list. The combining loop below depends on this.
        List<Predicate> pList = new LinkedList<>();
        
        // First, get the Predicate for each individual criterion.
        for (Joinable joinable : criterionGroup.getCriterionList()) {
            Predicate predicate = null;
            
            if (joinable instanceof AuditEventCriterionGroup) {
                AuditEventCriterionGroup group = (AuditEventCriterionGroup) joinable;
                predicate = toPredicate(cb, root, group);
            } else {
                AuditEventCriterion<?> criterion = (AuditEventCriterion<?>) joinable;
                predicate = toPredicate(cb, root, criterion);
            }
            
            // Covers criterion types that the single-criterion builder does not handle.
            if (predicate == null) {
                throw new PersistenceException("Unsupported Joinable: " + joinable.toString());
            }
            
            pList.add(predicate);
        }
        
        // An empty group is an error here, while an empty criteria list yields null one level up.
        if (pList.size() <= 0) {
            throw new PersistenceException("Empty criterion group");
        }
        
        // A lone predicate is returned as is, without its conjunction being read.
        if (pList.size() == 1) {
            return pList.get(0);
        }
        
        
        // Combine successive AND'ed predicates, then OR each group of consecutive
        // AND'ed predicates of AND'ed predicates:
        //
        //    ((((A AND B) AND C) OR (D AND E)) AND F) 
        //        would be stored into the class as...
        //    (A AND B AND C) OR (D AND E AND F)

        // Sublists of successive AND'ed predicates
        List<Predicate> andList = new LinkedList<>();
        
        // Sublists of OR'ed predicates
        List<Predicate> orList  = new LinkedList<>();
        
        // Each item's conjunction links it to the item before it. The next item's conjunction
        // decides whether the current item extends the AND run or closes it. Take A (no
        // conjunction), B AND, C OR, D AND. A opens a run, and B closes it as (A AND B) because C
        // is OR. C opens a new run, which D, as the last item, closes. The result is (A AND B) OR
        // (C AND D).
        for (int idx = 0; idx < pList.size(); idx++) {
            Joinable current = criterionGroup.getCriterionList().get(idx);
            ConjunctionType conjunction = current.getConjunction();
            Predicate currentPredicate = pList.get(idx);
            if (idx+1 >= pList.size()) {
                // We're at the end, so no n+1 record to check.
                // If the conjunction of the immediately preceeding record was and,
                // the predicate will be part of the andList. If it was or, the 
                // predicate will be part of its own orList.
                switch (conjunction) {
                    case AND:
                        andList.add(currentPredicate);
                        Predicate andPredicate = cb.and(andList.toArray(new Predicate[0]));
                        orList.add(andPredicate);
                        andList.clear();
                        break;
                        
                    case OR:
                        orList.add(currentPredicate);
                        break;
                        
                    default:
                        // No conjunction, nothing to do!
                        break;
                }
            } else {
                // Not the last record, see what the next conjunction is
                Joinable next = criterionGroup.getCriterionList().get(idx+1);
                ConjunctionType nextConjunction = next.getConjunction();
                switch (nextConjunction) {
                    // Predicates related by an upcoming and
                    case AND:
                        // The first item has no predecessor, so it takes the upcoming conjunction
                        // as its own.
                        if (conjunction == null) {
                            conjunction = ConjunctionType.AND;
                        }
                        switch (conjunction) {
                            // If the current conjunction is also AND, we're
                            // adding to the andList
                            case AND:
                                andList.add(currentPredicate);
                                break;

                           // If the current contunction is OR, we're adding to
                           // the start of the next andList
                            case OR:
                                // An OR item followed by an AND starts a new AND run. Its OR takes
                                // effect when that run is flushed into the OR list.
                                andList.add(currentPredicate);
                                break;
                                
                            default:
                                // Not a conjunction, nothing to do!
                                break;
                        }
                        break;
                    
                    
                    // Predicates related by an upcoming OR
                    case OR:
                        if (conjunction == null) {
                            conjunction = ConjunctionType.OR;
                        }
                        switch (conjunction) {
                            
                            // If the previous predicate was and'ed, add it to the
                            // andList and write out the entire andList for the
                            // orList.
                            case AND:
                                // We're ending an and list and adding it to an or list
                                andList.add(currentPredicate);
                                // Flushes the AND run, including the current item, as a single
                                // ORed term, then clears the run for the next one.
                                Predicate andPredicate = cb.and(andList.toArray(new Predicate[0]));
                                orList.add(andPredicate);
                                andList.clear();
                                break;
                            
                            // If the previous predicate was or'ed, just add it to the orList
                            case OR:
                                // We're starting a new or list
                                orList.add(currentPredicate);
                                break;
                                
                            default:
                                // No prior conjunction, nothing to do!
                                break;
                        }
                        break;

                    default:
                        // Not a conjunction, nothing to do!
                        break;
                }
            }
        }
        
        // This Predicate should be the ultimate Predicate
        return (orList.isEmpty() ? null : cb.or(orList.<Predicate>toArray(new Predicate[0])));
    }
    
    

    /**
     * Generates a single predicate based on a list of criterion groups.
     * See toPredicate (CriteriaBuilder, Root, AuditEventCriterionGroup) for a
     * description of how the AND/OR logic of the the criteria is applied. If
     * the criteria provided result in a null predicate, null is returned.
     */    
    private Predicate toPredicate (CriteriaBuilder cb, Root<AuditEvent> root, AuditEventCriteria criteria)
    throws PersistenceException {
        // Each group becomes one predicate. The groups are then combined by the same AND/OR rules
        // used for items within a group, driven by each group's own conjunction.
        List<Predicate> pList = new LinkedList<>();
        
        // First, get the Predicate for each individual criterion group.
        for (AuditEventCriterionGroup criterionGroup : criteria.getCriterionGroupList()) {
            Predicate predicate = toPredicate(cb, root, criterionGroup);
            pList.add(predicate);
        }
        
        if (pList.size() <= 0) {
            // No groups means no restriction; getPredicate drops the null.
            return null;
        }
        if (pList.size() == 1) {
            return pList.get(0);
        }
        
        // Same logic as grouped criteria
        List<Predicate> andList = new LinkedList<>();
        List<Predicate> orList  = new LinkedList<>();
        
        for (int idx = 0; idx < pList.size(); idx++) {
            AuditEventCriterionGroup currentGroup = criteria.getCriterionGroupList().get(idx);
            ConjunctionType conjunction = currentGroup.getConjunction();
            Predicate currentPredicate = pList.get(idx);
            if (idx+1 >= pList.size()) {
                // We're at the end, so no n+1 record to check.
                // If the conjunction of the immediately preceeding record was and,
                // the predicate will be part of the andList. If it was or, the 
                // predicate will be part of its own orList.
                switch (conjunction) {
                    case AND:
                        andList.add(currentPredicate);
                        Predicate andPredicate = cb.and(andList.toArray(new Predicate[0]));
                        orList.add(andPredicate);
                        andList.clear();
                        break;
                        
                    case OR:
                        orList.add(currentPredicate);
                        break;
                        
                    default:
                        // No conjunction, nothing to do!
                        break;
                }
            } else {
                // Not the last record, see what the next conjunction is
                AuditEventCriterionGroup nextGroup = criteria.getCriterionGroupList().get(idx+1);
                ConjunctionType nextConjunction = nextGroup.getConjunction();
                switch (nextConjunction) {
                    // Predicates related by an upcoming and
                    case AND:
                        if (conjunction == null) {
                            conjunction = ConjunctionType.AND;
                        }
                        switch (conjunction) {
                            // If the current conjunction is also AND, we're
                            // adding to the andList
                            case AND:
                                andList.add(currentPredicate);
                                break;

                           // If the current contunction is OR, we're adding to
                           // the start of the next andList
                            case OR:
                                andList.add(currentPredicate);
                                break;
                                
                            default:
                                // Not a conjunction, nothing to do!
                                break;
                        }
                        break;
                    
                    
                    // Predicates related by an upcoming OR
                    case OR:
                        if (conjunction == null) {
                            conjunction = ConjunctionType.OR;
                        }
                        switch (conjunction) {
                            
                            // If the previous predicate was and'ed, add it to the
                            // andList and write out the entire andList for the
                            // orList.
                            case AND:
                                // We're ending an and list and adding it to an or list
                                andList.add(currentPredicate);
                                Predicate andPredicate = cb.and(andList.toArray(new Predicate[0]));
                                orList.add(andPredicate);
                                andList.clear();
                                break;

                            // If the previous predicate was or'ed, just add it to the orList
                            case OR:
                                // We're starting a new or list
                                orList.add(currentPredicate);
                                break;


                            default:
                                // No prior conjunction, nothing to do!
                                break;
                        }
                        break;

                    default:
                        // Not a conjunction, nothing to do!
                        break;
                }
            }
        }
        
        return (orList.isEmpty() ? null : cb.or(orList.<Predicate>toArray(new Predicate[0])));
    }
    
    
    public AuditEventPersistancePredicateBuilder () {
    }
    

    /**
     * Provides an overall query predicate for an AuditEventCriteria array. The generated clause
     * represents the ANDed conditions of each parameter provided (only if valid).
     * 
     * @param cb The Persistence provider's CriteriaBuilder
     * @param root The AuditEvent query root
     * @param filters A list of AuditEventCriteria objects to use in the search.
     * @return A Predicate for use in a CriteriaQuery
     */
    public Predicate getPredicate (CriteriaBuilder cb, Root<AuditEvent> root, AuditEventCriteria... filters)
    throws PersistenceException {
        
        resetJoins();
        
        // Null or absent filters give null.
        if (filters != null && filters.length > 0) {

            List<Predicate> pList = new LinkedList<>();

            for (AuditEventCriteria criteria : filters) {
                // Null and invalid criteria are skipped without being reported. Match-all criteria
                // add no condition, since they would not narrow the result.
                if (criteria != null && AuditEventCriteriaUtility.isValid(criteria)) {
                    if (AuditEventCriteriaUtility.isMatchAllCriteria(criteria)) {
                        continue;
                    } else {
                        Predicate predicate = toPredicate(cb, root, criteria);
                        if (predicate != null) {
                            pList.add(predicate);
                        }
                    }
                }
            }

            // The surviving criteria objects are ANDed together; the result is null when none of
            // them narrowed the search.
            return (pList.isEmpty() ? null : cb.and(pList.<Predicate>toArray(new Predicate[0])));
            
        } else {
            return null;
        }
    }
}
