/*
 * Merges two SessionMetaData records for the same session into the first one. Null scalar fields
 * of the original are filled from the augmenting record, except the locked flag, which the
 * augmenting record overrides whenever it is set. Each list merge follows one pattern: an
 * augmenting item that its comparator rates equal (zero) to an original item only fills that
 * item's missing values, and any other item is appended. The original objects and lists are
 * changed in place and returned.
 */
package com.dorlatro.metadata;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

// Merges SessionMetaData records that share the same sessionId, combining their
// participants, captures and tags lists
public class SessionMetaDataUtility {
	
	// Merge Participants
	public static List<Participant> mergeParticipants(List<Participant> original, List<Participant> augmenting) {

		// Short-circuit if no merge needed
		if (original == null || original.isEmpty()) {
			// Hands back the augmenting list itself, possibly null, rather than a copy, so the
			// caller ends up sharing that list.
			return augmenting;
		}
		if (augmenting == null || augmenting.isEmpty()) {
			return original;
		}
		
		// Merge
		List<Participant> added = new ArrayList<>( augmenting.size());
		ParticipantComparator c = new ParticipantComparator();
		// Every augmenting item is compared with original items until one matches, so 3 augmenting
		// and 4 original items take up to 12 comparisons.
		for(Iterator<Participant> aItr = augmenting.iterator(); aItr.hasNext();) {
			Participant a = aItr.next();
			boolean isNew = true;
			for(Iterator<Participant> oItr = original.iterator(); oItr.hasNext();) {
				Participant o = oItr.next();
				if (c.compare(o, a) == 0) {
					// Fill in missing values from the augmenting record
					if (o.getLeaveDateTime() == null) {
						// Only null fields are filled, so a value already in the original always
						// wins over the augmenting one.
						o.setLeaveDateTime(a.getLeaveDateTime());
					}
					if (o.getDuration() == null) {
						o.setDuration(a.getDuration());
					}
					isNew = false;
					break;
				}
			}
			if (isNew) {
				added.add(a);
			}
		}
		// New items are gathered apart and appended after the loops, so original is not changed
		// while it is being iterated; they are never compared with each other, so two equal new
		// items are both added.
		if (!added.isEmpty()) {
			original.addAll(added);
		}
		
		return original;
	}
	
	// Merge Captures
	public static List<Capture> mergeCaptures(List<Capture> original, List<Capture> augmenting) {

		// Short-circuit if no merge needed
		if (original == null || original.isEmpty()) {
			return augmenting;
		}
		if (augmenting == null || augmenting.isEmpty()) {
			return original;
		}
		
		// Merge
		List<Capture> added = new ArrayList<>( augmenting.size());
		CaptureComparator c = new CaptureComparator();
		for(Iterator<Capture> aItr = augmenting.iterator(); aItr.hasNext();) {
			Capture a = aItr.next();
			boolean isNew = true;
			for(Iterator<Capture> oItr = original.iterator(); oItr.hasNext();) {
				Capture o = oItr.next();
				if (c.compare(o, a) == 0) {
					// Fill in missing values from the augmenting record
					if (o.getEndDateTime() == null) {
						o.setEndDateTime(a.getEndDateTime());
					}
					if (o.getDuration() == null) {
						o.setDuration(a.getDuration());
					}
					if (o.getEndReason() == null) {
						o.setEndReason(a.getEndReason());
					}
					isNew = false;
					break;
				}
			}
			if (isNew) {
				added.add(a);
			}
		}
		if (!added.isEmpty()) {
			original.addAll(added);
		}
		
		return original;
	}
	
	// Merge Tags
	public static List<DataTag> mergeDataTags(List<DataTag> original, List<DataTag> augmenting) {

		// Short-circuit if no merge needed
		if (original == null || original.isEmpty()) {
			return augmenting;
		}
		if (augmenting == null || augmenting.isEmpty()) {
			return original;
		}
		
		// Merge
		List<DataTag> added = new ArrayList<>( augmenting.size());
		DataTagComparator c = new DataTagComparator();
		for(Iterator<DataTag> aItr = augmenting.iterator(); aItr.hasNext();) {
			DataTag a = aItr.next();
			boolean isNew = true;
			for(Iterator<DataTag> oItr = original.iterator(); oItr.hasNext();) {
				DataTag o = oItr.next();
				// Tags are only deduplicated; a matching tag copies no values into the original.
				if (c.compare(o, a) == 0) {
					isNew = false;
					break;
				}
			}
			if (isNew) {
				added.add(a);
			}
		}
		if (!added.isEmpty()) {
			original.addAll(added);
		}
		
		return original;
	}
	
	// Merge session meta data
	// We will take a forgiving approach.  If updated report contains non-null values for fields not present
	// in original report, we will update original report with value from updated report
	public static SessionMetaData mergeSessionMetaData(SessionMetaData original, SessionMetaData augmenting) {
		if (original == null) {
			return augmenting;
		} else if (augmenting == null) {
			return original;
		} 
		
		// Precondition: augmenting must have a non-null session id, or this call throws a
		// NullPointerException before the mismatch check.
		if (!augmenting.getSessionId().equals(original.getSessionId())) {
			throw new IllegalArgumentException("Cannot merge sessions with different IDs: " + augmenting.getSessionId() + " | " + original.getSessionId());
		}
		
		if (original.getGroupId() == null) {
			original.setGroupId( augmenting.getGroupId());
		}
		if (original.getEndDateTime() == null) {
			original.setEndDateTime( augmenting.getEndDateTime());
		}
		if (original.getDuration() == null) {
			original.setDuration( augmenting.getDuration());
		}
		if (original.getEndReason() == null) {
			original.setEndReason( augmenting.getEndReason());
		}
		if (original.getUnicast() == null) {
			original.setUnicast( augmenting.getUnicast());
		}
		if (original.getMulticast() == null) {
			original.setMulticast( augmenting.getMulticast());
		}
		if (original.getBroadcast() == null) {
			original.setBroadcast( augmenting.getBroadcast());
		}
		if (original.getEmergency() == null) {
			original.setEmergency( augmenting.getEmergency());
		}
		// Unlike the other fields, a non-null locked value replaces the original's, so original
		// false and augmenting true yields true.
		if (augmenting.getLocked() != null) {
			original.setLocked( augmenting.getLocked());
		}

		// The list is set back on the record because the merge may return the augmenting list
		// instead of the original one.
		List<Participant> pList = mergeParticipants( original.getParticipants(), augmenting.getParticipants());
		original.setParticipants(pList);
		
		List<Capture> cList = mergeCaptures( original.getCaptures(), augmenting.getCaptures());
		original.setCaptures(cList);
		
		List<DataTag> dList = mergeDataTags( original.getDataTags(), augmenting.getDataTags());
		original.setDataTags(dList);

		return original;
	}	
}
