/*
 * Translates metadata search criteria into a Predicate over SessionMetaData. getPredicate drops
 * null, invalid and match-all criteria and combines the rest with MetaDataAllPredicate. The groups
 * of each criteria, and the criteria within each group, are folded by their conjunctions into an
 * any-of of all-of runs. Each single criterion becomes a predicate chosen by its attribute family,
 * and nested groups recurse through the same group conversion. When nothing usable remains, a
 * match-all predicate is returned.
 */
package com.dorlatro.metadata.filter;

import com.dorlatro.metadata.SessionMetaData;
import com.dorlatro.metadata.search.MetaDataCriteria;
import com.dorlatro.metadata.search.MetaDataCriteriaUtility;
import com.dorlatro.metadata.search.MetaDataCriterion;
import com.dorlatro.metadata.search.MetaDataCriterionGroup;
import com.dorlatro.search.ConjunctionType;
import com.dorlatro.search.Joinable;

import java.util.ArrayList;
import java.util.LinkedList;
import java.util.List;
import java.util.function.Predicate;

class SessionMetaDataFunctionalPredicateBuilder 
{
	// --------------------------
	// Construction-Section
	// --------------------------
	public SessionMetaDataFunctionalPredicateBuilder()
	{
	}
	
	/**
	 * Session attributes produce a predicate on the session itself, and the other families produce
	 * predicates on its participants, captures or data tags. Any attribute not listed returns
	 * null, which the group conversion turns into UnsupportedOperationException.
	 */
	private Predicate<?> toPredicate(MetaDataCriterion<?> j)
	{
		switch(j.getAttribute()){
	        // SessionMetaData
	        case SESSION_SESSION_ID:
	        case SESSION_GROUP_ID:

	        case SESSION_START_AT:
	        case SESSION_END_AT:
	        case SESSION_DURATION:

	        case SESSION_END_REASON:

	        case SESSION_UNICAST:
	        case SESSION_MULTICAST:
	        case SESSION_BROADCAST:
	        case SESSION_EMERGENCY:
	        case SESSION_LOCKED:
	        	
	        	return new SessionMetaDataPredicate(j);
	        	
	        // Participant
	        case PARTICIPANT_JOIN_AT:
	        case PARTICIPANT_LEAVE_AT:
	        case PARTICIPANT_DURATION:

	        case PARTICIPANT_ADDRESS:
	        case PARTICIPANT_DISPLAY_NAME:

	        case PARTICIPANT_ORIGINATOR:
	        case PARTICIPANT_ASSERTED:
	        
	        	return new ParticipantPredicate(j);

	        // Capture
	        case CAPTURE_SOURCE_ID:
	        case CAPTURE_ORDINAL_POSITION:
	        case CAPTURE_START_AT:
	        case CAPTURE_END_AT:
	        case CAPTURE_DURATION:
	        case CAPTURE_END_REASON:
	        
	        	return new CapturePredicate(j);

	        // DataTag
	        case TAG_TYPE:
	        case TAG_DATA:
	        case TAG_AT:
	        	
	        	return new DataTagPredicate(j);
	        	
	        default:
	        	
	        	return null;
		}
	}
	
	/**
	 * pList ends up with exactly one predicate per entry of getCriterionList, in the same order,
	 * because a null result throws. This is what lets the loop below read conjunctions from the
	 * criterion list by the same index.
	 */
	private Predicate<SessionMetaData> toPredicate(MetaDataCriterionGroup cg)
	{
		List<Predicate<?>> pList = new LinkedList<Predicate<?>>();
		for(Joinable j : cg.getCriterionList()){
			Predicate<?> p = null;
			
			if(j instanceof MetaDataCriterionGroup){
				MetaDataCriterionGroup jcg = (MetaDataCriterionGroup)j;
				p = toPredicate(jcg);
			}else{
				MetaDataCriterion<?> jc = (MetaDataCriterion<?>)j;
				p = toPredicate(jc);
			}
			
			if(p == null){
				throw new UnsupportedOperationException("Unsupported Joinable: " + j.toString());
			}
			
			pList.add(p);
		}
		
		// no predicate, should not happen
		if(pList.size() <= 0){
			throw new UnsupportedOperationException("Empty criterion group");
		}
		
		// single predicate, just wrap it
		if(pList.size() == 1){
			// A lone predicate is still wrapped, so a participant, capture or tag predicate is
			// returned as a Predicate<SessionMetaData>.
			return new SessionMetaDataAllPredicate(new LinkedList<Predicate<?>>(pList));
		}
		
		// Multiple predicates
		
		// run the union of predicates
		List<Predicate<?>> andList = new LinkedList<Predicate<?>>();
		List<Predicate<?>> orList = new LinkedList<Predicate<?>>();
		// Each entry's own conjunction and the next entry's conjunction decide where it goes.
		// Before an AND, the entry joins the pending andList. Before an OR, an AND entry closes
		// andList into one all-predicate on orList, and an OR entry goes to orList alone. Example:
		// A(null), B(AND), C(OR): A goes to andList, B closes [A,B] into orList, and C as the last
		// OR is added, giving Any(All(A,B), C).
		for(int idx=0; idx<pList.size(); idx++){
			Joinable ja = cg.getCriterionList().get(idx);
			ConjunctionType jca = ja.getConjunction();
			Predicate<?> pa = pList.get(idx);
			
			// last element
			if((idx+1) >= pList.size()){
				// last element is "or", so put it on or stack
				// last element is "and", still need to wrap up the and result into or list
				switch(jca){
				case AND:
					andList.add(pa);
					
					Predicate<SessionMetaData> andp = new SessionMetaDataAllPredicate(new LinkedList<Predicate<?>>(andList));
					
					orList.add(andp);
					andList.clear();
					break;
					
				case OR:
					orList.add(pa);
					break;
					
				default:
					// no-op
					break;
				}
				
				// skip the rest
				continue;
			}
			
			Joinable jb = cg.getCriterionList().get(idx+1);
			ConjunctionType jcb = jb.getConjunction();
			switch(jcb){
			case AND:
				// A null conjunction, as on a first entry, takes the conjunction of the next
				// entry.
				if(jca == null){
					jca = ConjunctionType.AND;
				}
				
				switch(jca){
				case AND:
					andList.add(pa);
					break;
					
				case OR:
					andList.add(pa);
					break;
					
				default:
					break;
				}
				break;
				
			case OR:
				if(jca == null){
					jca = ConjunctionType.OR;
				}
				
				switch(jca){
				case AND:
					andList.add(pa);
					
					Predicate<SessionMetaData> andp = new SessionMetaDataAllPredicate(new LinkedList<Predicate<?>>(andList));
					
					orList.add(andp);
					andList.clear();
					break;
					
				case OR:
					orList.add(pa);
					break;
					
				default:
					break;
				}
				break;
				
			default:
				// no-op
				break;
			}
		}
		
		return new SessionMetaDataAnyPredicate(new LinkedList<Predicate<?>>(orList));
	}
	
	/**
	 * Uses the same folding as a single group, one level up, driven by each group's own
	 * conjunction. Because every element is already a Predicate<SessionMetaData>, it combines them
	 * with MetaDataAllPredicate and MetaDataAnyPredicate.
	 */
	private Predicate<SessionMetaData> toPredicate(MetaDataCriteria c)
	{
		// run through all criterion group as Predicates, add them into the Predicate list
		List<Predicate<SessionMetaData>> pList = new LinkedList<Predicate<SessionMetaData>>();
		for(MetaDataCriterionGroup cg : c.getCriterionGroupList()){
			Predicate<SessionMetaData> p = toPredicate(cg);
			pList.add(p);
		}

		// null predicate, actually can do nothing - just return null - don't do anything
		if(pList.size() <= 0){
			// A criteria with no groups adds no restriction; getPredicate skips the null.
			return null;
		}
		
		// single predicate, just return it
		if(pList.size() == 1){
			return pList.get(0);
		}
		
		// Multiple predicates
		
		// run the union of predicates according to their conjunctions
		List<Predicate<SessionMetaData>> andList = new LinkedList<Predicate<SessionMetaData>>();
		List<Predicate<SessionMetaData>> orList = new LinkedList<Predicate<SessionMetaData>>();
		for(int idx=0; idx<pList.size(); idx++){
			// first calculate the previous predicate
			MetaDataCriterionGroup cga = c.getCriterionGroupList().get(idx);
			ConjunctionType jca = cga.getConjunction();
			
			Predicate<SessionMetaData> pa = pList.get(idx);
			
			// last element
			if((idx+1) >= pList.size()){
				// last element is "or", so put it on or stack
				// last element is "and", still need to wrap up the and result into or list
				switch(jca){
				case AND:
					andList.add(pa);
					
					Predicate<SessionMetaData> andp = new MetaDataAllPredicate(new LinkedList<Predicate<SessionMetaData>>(andList));
					
					orList.add(andp);
					andList.clear();
					break;
					
				case OR:
					orList.add(pa);
					break;
					
				default:
					// no-op
					break;
				}
				
				// skip the rest
				continue;
			}
			
			MetaDataCriterionGroup cgb = c.getCriterionGroupList().get(idx+1);
			ConjunctionType jcb = cgb.getConjunction();
			
			switch(jcb){
			case AND:
				if(jca == null){
					jca = ConjunctionType.AND;
				}
				
				switch(jca){
				case AND:
					andList.add(pa);
					break;
					
				case OR:
					andList.add(pa);
					break;
					
				default:
					break;
				}
				break;
				
			case OR:
				if(jca == null){
					jca = ConjunctionType.OR;
				}
				
				switch(jca){
				case AND:
					andList.add(pa);
					
					Predicate<SessionMetaData> andp = new MetaDataAllPredicate(new LinkedList<Predicate<SessionMetaData>>(andList));
					
					orList.add(andp);
					andList.clear();
					break;
					
				case OR:
					orList.add(pa);
					break;
					
				default:
					break;
				}
				break;
				
			default:
				// no-op
				break;
			}
		}
		
		return new MetaDataAnyPredicate(new LinkedList<Predicate<SessionMetaData>>(orList));
	}

	// --------------------------
	// Method-Section
	// --------------------------
	public Predicate<SessionMetaData> getPredicate(MetaDataCriteria...cs)
	{
		// Passing no criteria at all gives a predicate that accepts every session.
		if(cs == null || cs.length <= 0){
			return new MetaDataMatchAllPredicate();
		}
		
		List<Predicate<SessionMetaData>> pList = new ArrayList<Predicate<SessionMetaData>>();
		
		// Null, invalid and match-all criteria add no condition, so they are skipped rather than
		// converted.
		for(MetaDataCriteria c : cs){
			if(c == null){
				continue;
			}
			
			if(MetaDataCriteriaUtility.isValid(c) == false){
				continue;
			}
			
			if(MetaDataCriteriaUtility.isMatchAllCriteria(c) == true){
				continue;
			}
			
			// Ok, we got real search criteria in our hands
			Predicate<SessionMetaData> p = toPredicate(c);
			
			if(p == null){
				continue;
			}
			
			pList.add(p);
		}
		
		// When every criteria was skipped, the result is again match-all rather than an empty
		// conjunction.
		if(pList.isEmpty()){
			return new MetaDataMatchAllPredicate();
		}
		
		// return meta data predicate
		return new MetaDataAllPredicate(pList);
	}
}
