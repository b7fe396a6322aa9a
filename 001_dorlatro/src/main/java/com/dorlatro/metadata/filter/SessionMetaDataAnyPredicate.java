/*
 * Combines predicates over session metadata with OR semantics: the constructor sorts each incoming
 * predicate by runtime type into one of four lazily created lists, and test returns true at the
 * first predicate that matches. Session-level predicates are applied to the session itself, while
 * participant, capture and data tag predicates are applied to each element of the session's
 * matching collection.
 */
package com.dorlatro.metadata.filter;

import com.dorlatro.metadata.Capture;
import com.dorlatro.metadata.DataTag;
import com.dorlatro.metadata.Participant;
import com.dorlatro.metadata.SessionMetaData;

import java.util.LinkedList;
import java.util.List;
import java.util.function.Predicate;

class SessionMetaDataAnyPredicate implements Predicate<SessionMetaData>
{
	/**
	 * Stays null until the first predicate of its kind is added; test skips any list that is still
	 * null.
	 */
	private List<Predicate<SessionMetaData>> smdList;
	private void add(Predicate<SessionMetaData> p){
		if(smdList == null){
			smdList = new LinkedList<>();
		}
		smdList.add(p);
	}

	private List<ParticipantPredicate> pList;
	private void add(ParticipantPredicate p){
		if(pList == null){
			pList = new LinkedList<>();
		}
		pList.add(p);
	}

	private List<CapturePredicate> cList;
	private void add(CapturePredicate p){
		if(cList == null){
			cList = new LinkedList<>();
		}
		cList.add(p);
	}

	private List<DataTagPredicate> dList;
	private void add(DataTagPredicate p){
		if(dList == null){
			dList = new LinkedList<>();
		}
		dList.add(p);
	}

	/**
	 * The order of the instanceof checks decides which list a predicate lands in; any type other
	 * than these six aborts construction with IllegalArgumentException. An empty input list yields
	 * a predicate whose test always returns false.
	 */
	@SuppressWarnings("unchecked")
	public SessionMetaDataAnyPredicate(List<Predicate<?>> pList)
	{
		for(Predicate<?> p : pList){
			if(p instanceof ParticipantPredicate){
				ParticipantPredicate pp = (ParticipantPredicate)p;
				add(pp);
				continue;
			}
			if(p instanceof CapturePredicate){
				CapturePredicate pp = (CapturePredicate)p;
				add(pp);
				continue;
			}
			if(p instanceof DataTagPredicate){
				DataTagPredicate pp = (DataTagPredicate)p;
				add(pp);
				continue;
			}
			if(p instanceof SessionMetaDataPredicate){
				Predicate<SessionMetaData> pp = (Predicate<SessionMetaData>)p;
				add(pp);
				continue;
			}
			if(p instanceof SessionMetaDataAllPredicate){
				Predicate<SessionMetaData> pp = (Predicate<SessionMetaData>)p;
				add(pp);
				continue;
			}
			if(p instanceof SessionMetaDataAnyPredicate){
				Predicate<SessionMetaData> pp = (Predicate<SessionMetaData>)p;
				add(pp);
				continue;
			}
			throw new IllegalArgumentException("Unknown predicate type");
		}
	}

	@Override
	public boolean test(SessionMetaData t)
	{
		// Session-level predicates run first, and the first hit ends the test.
		if(smdList != null){
			for(Predicate<SessionMetaData> p : smdList){
				if(true == p.test(t)){
					return true;
				}
			}
		}
		
		// A session with no participants skips this block, so participant predicates alone never
		// match it. Example: two participants and three predicates give at most six tests,
		// stopping at the first true.
		if(pList != null && false == t.getParticipants().isEmpty()){
			for(Participant tp : t.getParticipants()){
				for(ParticipantPredicate p : pList){
					if(true == p.test(tp)){
						return true;
					}
				}
			}
		}
		
		if(cList != null && false == t.getCaptures().isEmpty()){
			for(Capture tc : t.getCaptures()){
				for(CapturePredicate p : cList){
					if(true == p.test(tc)){
						return true;
					}
				}
			}
		}
		
		if(dList != null && false == t.getDataTags().isEmpty()){
			for(DataTag td : t.getDataTags()){
				for(DataTagPredicate p : dList){
					if(true == p.test(td)){
						return true;
					}
				}
			}
		}
		
		return false;
	}

}
