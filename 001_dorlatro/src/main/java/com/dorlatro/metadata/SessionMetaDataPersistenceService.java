package com.dorlatro.metadata;

import com.dorlatro.db.GenericDAO;
import com.dorlatro.db.GenericPersistenceService;
import com.dorlatro.db.RecordCountSupplier;
import com.dorlatro.db.RecordListSupplier;
import com.dorlatro.metadata.search.MetaDataCriteria;
import com.dorlatro.search.Page;
import com.dorlatro.util.DateUtility;
import com.dorlatro.util.Pair;

import java.util.Date;
import java.util.Iterator;
import java.util.List;

import javax.persistence.EntityManager;
import javax.persistence.NoResultException;
import javax.persistence.PersistenceException;

/**
 * Persistence service for SessionMetaData and its participant, capture and tag children. Every
 * public operation below runs under requestLock, so calls are serialized.
 */
public class SessionMetaDataPersistenceService extends GenericPersistenceService<SessionMetaData> {
	
	@Override
	protected GenericDAO<SessionMetaData> createDao(EntityManager em) {
		return new SessionMetaDataDAO(em);
	}

	@Override	
	protected Long getId(SessionMetaData t) throws PersistenceException {
		return t.getId();
	}
	
	// Sets stored date/time fields from the rounded-down instants
	protected SessionMetaData setDateTime( SessionMetaData t) {
		if (t.getStartDateTime() != null) {
			// Date and time are both taken from the same rounded instant, so the two stored halves
			// always agree. A null instant clears both halves.
			Date rd = DateUtility.roundDownDateTime(t.getStartDateTime());
			t.setStartDate( DateUtility.getDateOf(rd));
			t.setStartTime( DateUtility.getTimeOf(rd));
		} else {
			t.setStartDate( null);
			t.setStartTime( null);
		}
		if (t.getEndDateTime() != null) {
			Date rd = DateUtility.roundDownDateTime(t.getEndDateTime());
			t.setEndDate( DateUtility.getDateOf(rd));
			t.setEndTime( DateUtility.getTimeOf(rd));
		} else {
			t.setEndDate( null);
			t.setEndTime( null);
		}
		// Child rows get the same split into date and time as the parent, so they are stored
		// consistently.
		for (Participant p : t.getParticipants()) {
			if (p.getJoinDateTime() != null) {
				Date rd = DateUtility.roundDownDateTime(p.getJoinDateTime());
				p.setJoinDate( DateUtility.getDateOf(rd));
				p.setJoinTime( DateUtility.getTimeOf(rd));
			} else {
				p.setJoinDate( null);
				p.setJoinTime( null);
			}
			if (p.getLeaveDateTime() != null) {
				Date rd = DateUtility.roundDownDateTime(p.getLeaveDateTime());
				p.setLeaveDate( DateUtility.getDateOf(rd));
				p.setLeaveTime( DateUtility.getTimeOf(rd));
			} else {
				p.setLeaveDate( null);
				p.setLeaveTime( null);
			}
		}
		for (Capture c : t.getCaptures()) {
			if (c.getStartDateTime() != null) {
				Date rd = DateUtility.roundDownDateTime(c.getStartDateTime());
				c.setStartDate( DateUtility.getDateOf(rd));
				c.setStartTime( DateUtility.getTimeOf(rd));
			} else {
				c.setStartDate( null);
				c.setStartTime( null);
			}
			if (c.getEndDateTime() != null) {
				Date rd = DateUtility.roundDownDateTime(c.getEndDateTime());
				c.setEndDate( DateUtility.getDateOf(rd));
				c.setEndTime( DateUtility.getTimeOf(rd));
			} else {
				c.setEndDate( null);
				c.setEndTime( null);
			}
		}
		for (DataTag tag : t.getDataTags()) {
			if (tag.getTagDateTime() != null) {
				Date rd = DateUtility.roundDownDateTime(tag.getTagDateTime());
				tag.setTagDate( DateUtility.getDateOf(rd));
				tag.setTagTime( DateUtility.getTimeOf(rd));
			} else {
				tag.setTagDate( null);
				tag.setTagTime( null);
			}
		}
		return t;
	}

	// Sets back-links of one-to-many relationships	
	protected SessionMetaData setRelationships(SessionMetaData t) {
		// Children must point back to the parent before persisting, or they would be saved without
		// their owner.
		for (Participant p : t.getParticipants()) {
			p.setSessionMetaData(t);
		}
		for (Capture c : t.getCaptures()) {
			c.setSessionMetaData(t);
		}
		for (DataTag tag : t.getDataTags()) {
			tag.setSessionMetaData(t);
		}
		return t;
	}
	
	// Ensure flags are set
	protected SessionMetaData setFlags( SessionMetaData t) {
		if (t.getLocked() == null) {
			t.setLocked(Boolean.FALSE);
		}
		return t;
	}
	
	// Ensure that transient fields are initialized and that relationship back-links are set as well	
	@Override
	protected SessionMetaData getForCreate(SessionMetaData t) throws PersistenceException {
		
		SessionMetaData nt = t;
		// A record that already carries a version is copied into a fresh instance, and the copy is
		// what gets prepared and returned.
		if (t.getVersion() != null) {
			nt = new SessionMetaData();
			nt.copyOf(t);
		}
		// Order is dates, then the default lock flag, then back-links. Each step returns the same
		// instance it was given.
		nt = setDateTime(nt);
		nt = setFlags(nt);
		nt = setRelationships(nt);
		return nt;
	}

	// Only update fields that have valid values and that typically change during the life of a record
	// otherwise, leave original values
	// Also, for fields that are lists, we must clear the lists from the persisted record
	// and add all from the updated record
	@Override
	protected SessionMetaData getForUpdate(SessionMetaData t, SessionMetaData dbt) throws PersistenceException {
		
		// The group id and the end fields are always overwritten, even with null. Start time, cast
		// flags and the lock are only overwritten when the incoming value is non-null.
		dbt.setGroupId(t.getGroupId());
		
		if (t.getStartDateTime() != null) {
			dbt.setStartDateTime(t.getStartDateTime());
		}
		
		dbt.setEndDateTime(t.getEndDateTime());
		dbt.setDuration(t.getDuration());
		dbt.setEndReason(t.getEndReason());
		
		if (t.getUnicast() != null) {
			dbt.setUnicast(t.getUnicast());
		}
		if (t.getMulticast() != null) {
			dbt.setMulticast(t.getMulticast());
		}
		if (t.getBroadcast() != null) {
			dbt.setBroadcast(t.getBroadcast());
		}
		if (t.getEmergency() != null) {
			dbt.setEmergency(t.getEmergency());
		}
		
		if (t.getLocked() != null) {
			dbt.setLocked(t.getLocked());
		}
		
		// Child lists are replaced wholesale. Stored children missing from t drop out of the
		// collection.
		dbt.getParticipants().clear();
		dbt.getParticipants().addAll(t.getParticipants());
		dbt.getCaptures().clear();
		dbt.getCaptures().addAll(t.getCaptures());
		dbt.getDataTags().clear();
		dbt.getDataTags().addAll(t.getDataTags());
		
		// Date halves are recomputed because the start and end instants may have changed above.
		// setFlags is not applied here, so a null incoming lock keeps the stored value.
		dbt = setDateTime(dbt);
		dbt = setRelationships(dbt);
		return dbt;
	}

	public SessionMetaDataPersistenceService(EntityManager em) {
		super(em);
	}

	public SessionMetaDataPersistenceService(EntityManager em, SessionMetaDataEntityListener entityListener) {
		super(em, entityListener);
	}
	
	// Get records with the given ids using FIFO ordering
	public List<SessionMetaData> getFifo(List<Long> ids) throws PersistenceException {
		
		// Serialize
		synchronized( requestLock) {
		
			validateEm();
			
			try {
				// An empty result is reported as null, not as an empty list.
				return ((SessionMetaDataDAO)dao).findFifo(ids);
			} catch (NoResultException nre) {
				return null;
			}
		}
	}
	
	// Get records with the given ids using LIFO ordering
	public List<SessionMetaData> getLifo(List<Long> ids) throws PersistenceException {
		
		// Serialize
		synchronized( requestLock) {
		
			validateEm();
			
			try {
				return ((SessionMetaDataDAO)dao).findLifo(ids);
			} catch (NoResultException nre) {
				return null;
			}
		}
	}
	
	// Search
	public Page<SessionMetaData> get( long pageNo, int pageSize, MetaDataCriteria... filters) throws PersistenceException {
		
		// Serialize
		synchronized( requestLock) {
		
			// Create Objects to supply count and list
			RecordCountSupplier countSupplier = new RecordCountSupplier() {
				@Override
				public long getCount() throws PersistenceException {
					// Count and page use the same filters, so the total matches the rows returned.
					return ((SessionMetaDataDAO)dao).getCount(filters);
				}
			};
			RecordListSupplier<SessionMetaData> listSupplier = new RecordListSupplier<SessionMetaData>() {
				@Override
				public List<SessionMetaData> find( long startRow, int pageSize) throws PersistenceException {
					return ((SessionMetaDataDAO)dao)
							.find( 
									startRow,
									pageSize,
									filters);
				}
			};
			
			return get(pageNo, pageSize, countSupplier, listSupplier);
		}
	}
	
	// Search with FIFO ordering
	public Page<SessionMetaData> getFifo( long pageNo, int pageSize, MetaDataCriteria... filters) throws PersistenceException {
		
		// Serialize
		synchronized( requestLock) {
		
			// Create Objects to supply count and list.  Supply FIFO order
			RecordCountSupplier countSupplier = new RecordCountSupplier() {
				@Override
				public long getCount() throws PersistenceException {
					return ((SessionMetaDataDAO)dao).getCount(filters);
				}
			};
			RecordListSupplier<SessionMetaData> listSupplier = new RecordListSupplier<SessionMetaData>() {
				@Override
				public List<SessionMetaData> find( long startRow, int pageSize) throws PersistenceException {
					return ((SessionMetaDataDAO)dao)
							.findFifo( 
									startRow,
									pageSize,
									filters);
				}
			};
			
			return get(pageNo, pageSize, countSupplier, listSupplier);
		}
	}
	
	// Search with LIFO ordering
	public Page<SessionMetaData> getLifo( long pageNo, int pageSize, MetaDataCriteria... filters) throws PersistenceException {

		// Serialize
		synchronized( requestLock) {
		
			// Create Objects to supply count and list.  Supply LIFO order
			RecordCountSupplier countSupplier = new RecordCountSupplier() {
				@Override
				public long getCount() throws PersistenceException {
					return ((SessionMetaDataDAO)dao).getCount(filters);
				}
			};
			RecordListSupplier<SessionMetaData> listSupplier = new RecordListSupplier<SessionMetaData>() {
				@Override
				public List<SessionMetaData> find( long startRow, int pageSize) throws PersistenceException {
					return ((SessionMetaDataDAO)dao)
							.findLifo( 
									startRow,
									pageSize,
									filters);
				}
			};
			
			return get(pageNo, pageSize, countSupplier, listSupplier);
		}
	}
	
	// Set lock-flag for this record
	public SessionMetaData setLockFlag(SessionMetaData smd, boolean isLocked) throws PersistenceException {
		
		// Serialize
		synchronized( requestLock) {
		
			// Make sure we have a connection
			validateEm();
			
			// Propogate event
			preUpdate(smd);
			
			// Get Record
			dao.beginTxn();
			try {
				// Get persisted record
				SessionMetaData dbSmd = get( getId(smd));
				if (dbSmd == null) {
					dao.rollbackTxn();
					return dbSmd;
				}
				
				// Set flag and update
				dbSmd.setLocked(isLocked);
				dao.update(dbSmd);
				dao.commitTxn();
				return dbSmd;
			} catch (PersistenceException e) {
				dao.rollbackTxn();
				throw e;
			}
		}
	}
	
	// Add Tag to Metadata
	public Pair<SessionMetaData, DataTag> addTag(SessionMetaData smd, DataTag tag) throws PersistenceException {
		
		// Serialize
		synchronized( requestLock) {
		
			// Make sure we have a connection
			validateEm();
			
			// Propogate event
			preUpdate(smd);
			
			// Get Record
			dao.beginTxn();
			try {
				// Get persisted record
				SessionMetaData dbSmd = get( getId(smd));
				if (dbSmd == null) {
					dao.rollbackTxn();
					return null;
				}
				
				// Set transient fields and other fields as-needed
				DataTag ctag = tag;
				// A tag that already carries a version is copied, so the instance added to the
				// list is never the caller's versioned object.
				if (tag.getVersion() != null) {
					ctag = new DataTag();
					ctag.copyOf(tag);
				}
				Date rd = DateUtility.roundDownDateTime(tag.getTagDateTime());
				ctag.setTagDate( DateUtility.getDateOf(rd));
				ctag.setTagTime( DateUtility.getTimeOf(rd));
				ctag.setSessionMetaData( dbSmd);
				
				// Add Tag to List
				dbSmd.getDataTags().add(ctag);
				
				// Persist
				dao.update(dbSmd);
				dao.commitTxn();
				
				// Get persisted data tag: the newly added tag is the one with the highest id
				DataTag dbTag = dbSmd.getDataTags().get(0);
				// The list holds at least the tag just added, so get(0) is only a starting point.
				// Ids are compared after the commit, once the new tag has one.
				for(DataTag smdTag : dbSmd.getDataTags()) {
					if (smdTag.getId().compareTo(dbTag.getId()) > 0) {
						dbTag = smdTag;
					}
				}
				return new Pair<>( dbSmd, dbTag);
			} catch (PersistenceException e) {
				dao.rollbackTxn();
				throw e;
			}
		}
	}

	// Update Tag in Metadata
	public Pair<SessionMetaData, DataTag> updateTag(SessionMetaData smd, DataTag tag) throws PersistenceException {
			
		// Serialize
		synchronized( requestLock) {
		
			// Make sure we have a connection
			validateEm();
			
			// Propogate event
			preUpdate(smd);
			
			// Get Record
			dao.beginTxn();
			try {
				// Get persisted record
				SessionMetaData dbSmd = get( getId(smd));
				if (dbSmd == null) {
					dao.rollbackTxn();
					return null;
				}
				
				// Get persisted tag, if any
				for(DataTag dbTag : dbSmd.getDataTags()) {
					// Tags are matched by id and only their data is changed. If no tag matches,
					// the transaction is rolled back and null is returned.
					if (dbTag.getId().equals(tag.getId())) {
						
						// Update description
						dbTag.setData(tag.getData());
						
						// Persist
						dao.update(dbSmd);
						dao.commitTxn();
						
						return new Pair<>( dbSmd, dbTag);
					}
				}
				
				// If we get here, no tag was found
				dao.rollbackTxn();
				return null;
			} catch (PersistenceException e) {
				dao.rollbackTxn();
				throw e;
			}
		}
	}
	
	// Remove Tag from Metadata	
	public SessionMetaData removeTag(SessionMetaData smd, DataTag tag) throws PersistenceException {

		// Serialize
		synchronized( requestLock) {
		
			// Make sure we have a connection
			validateEm();
			
			// Propogate event
			preUpdate(smd);
			
			// Get Record
			dao.beginTxn();
			try {
				// Get persisted record
				SessionMetaData dbSmd = get( getId(smd));
				if (dbSmd == null) {
					dao.rollbackTxn();
					return null;
				}
				
				// Get persisted tag, if any
				for(Iterator<DataTag> i=dbSmd.getDataTags().iterator(); i.hasNext();) {
					DataTag dbTag = i.next();
					// Removing through the iterator avoids a ConcurrentModificationException. The
					// tag's back-link is cleared as well, so it no longer refers to this record.
					if (dbTag.getId().equals(tag.getId())) {
						
						// Remove from List
						i.remove();
						dbTag.setSessionMetaData(null);
						
						// Persist
						dao.update(dbSmd);
						dao.commitTxn();
						
						return dbSmd;
					}
				}
				
				// If we get here, no tag was found
				dao.rollbackTxn();
				// Unlike updateTag, a missing tag still returns the stored record, unchanged.
				return dbSmd;
			} catch (PersistenceException e) {
				dao.rollbackTxn();
				throw e;
			}
		}
	}
}
