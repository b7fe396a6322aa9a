/*
 * Stores recording sessions in two places: a DB of session meta data, reached through a
 * SessionMetaDataPersistenceService on an EntityManager, and a CFS that holds each session's
 * recording files plus an XML export of its meta data. Subclasses supply the DB and CFS factories
 * and the DB occupancy. open() obtains both stores and close() releases them, and nearly every
 * operation first requires isOpen(), otherwise it throws IllegalStateException. With emPerRequest
 * set, each call builds its own EntityManager and persistence service and closes it afterwards;
 * otherwise the shared em and ps from open() are used. Adds write the CFS before the DB and undo
 * the CFS on failure, while meta data edits update the DB and then rewrite the XML copy.
 */
package com.dorlatro.api.media.repository;

import com.dorlatro.cfs.Cfs;
import com.dorlatro.cfs.CfsOccupancy;
import com.dorlatro.db.DBOccupancy;
import com.dorlatro.db.GenericDB;
import com.dorlatro.metadata.Capture;
import com.dorlatro.metadata.DataTag;
import com.dorlatro.metadata.SessionMetaData;
import com.dorlatro.metadata.SessionMetaDataOrder;
import com.dorlatro.metadata.SessionMetaDataPersistenceService;
import com.dorlatro.metadata.search.MetaDataCriteria;
import com.dorlatro.metadata.xml.SessionMetaDataXmlUtility;
import com.dorlatro.search.Page;
import com.dorlatro.util.Pair;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Date;
import java.util.Iterator;
import java.util.List;
import java.util.concurrent.atomic.AtomicBoolean;

import javax.persistence.EntityManager;
import javax.persistence.PersistenceException;
import javax.xml.bind.JAXBException;

/**
 * Implements a generic solution of the media repository service.
 */
public abstract class GenericMediaRepositoryService implements MediaRepositoryService {
	
	/*
	 *  Helper methods.
	 */
	
	/**
	 * Stores the XML meta data in the CFS.
	 * 
	 * @param smd the meta data to be cached.
	 * 
	 * @throws IOException if the XML cannot be cached.
	 */
	protected void cacheInCfs(SessionMetaData smd) throws IOException {
		// The temporary file is deleted on every way out: here when the export fails, and in the
		// finally block once the CFS add has been tried.
		Path xmlPath = Files.createTempFile("smd", ".xml");
		try {
			SessionMetaDataXmlUtility.toXmlFile(smd, xmlPath);
		} catch(JAXBException e) {
			// The temp file is deleted before rethrowing, and the JAXBException is wrapped in an
			// IOException so callers only have to handle one failure type.
			Files.delete(xmlPath);
			throw new IOException("Cannot export meta data", e);
		}
		// XmlCapture supplies the source id and ordinal position under which the session's XML is
		// stored; removeFromCfs builds the same capture to delete it again.
		Capture xmlc = new XmlCapture(smd);
		try {
			// The finally block deletes the temp file whether or not the add succeeded.
			cfs.add(smd.getSessionId(), xmlc.getSourceId(), xmlc.getOrdinalPosition(), xmlPath);
		} finally {
			Files.delete(xmlPath);
		}
	}
	
	/**
	 * Adds a all recordings and the XML meta data to the CFS.
	 * 
	 * @param mf the media file fetcher used to get the recordings to be added to the CFS.
	 * @param smd the meta data the recordings belong to.
	 * 
	 * @throws IOException if not all recordings can be added to the CFS or cannot be fetched.
	 */
	protected void addToCfs(MediaFileFetcher mf, SessionMetaData smd) throws IOException {
		// Each capture is fetched through the given fetcher and stored under the session id,
		// source id and ordinal position. The first capture that fetches as null aborts with an
		// IOException, and the captures added before it stay in the CFS until add() calls
		// removeFromCfs.
		for(Capture c : smd.getCaptures()) {
			Path p = mf.get(smd, c);
			if(p != null) {
				cfs.add(smd.getSessionId(), c.getSourceId(), c.getOrdinalPosition(), p);
			} else {
				throw new IOException("Invalid recording path: " + p);
			}
		}
		// The XML entry is written only when the source has one for this session; its file is not
		// copied, and cacheInCfs exports smd anew instead.
		Capture xmlc = new XmlCapture(smd);
		Path p = mf.get(smd, xmlc);
		if(p != null) {
			cacheInCfs(smd);
		}
	}
	
	/**
	 * Removes a all recordings and the XML meta data from the CFS.
	 * 
	 * @param smd the meta data describing the recordings to be removed from the CFS.
	 */
	protected void removeFromCfs(SessionMetaData smd) {
		// Removal is best effort: the IOException from each single remove is ignored so that a
		// missing entry does not stop the rest. This matters after a partial addToCfs, where only
		// some entries exist.
		Capture xmlc = new XmlCapture(smd);
		try {
			cfs.remove(smd.getSessionId(), xmlc.getSourceId(), xmlc.getOrdinalPosition(), xmlc.getFileType().getExtension());
		} catch(IOException e) {	
		}
		for(Capture c : smd.getCaptures()) {
			try {
				cfs.remove(smd.getSessionId(), c.getSourceId(), c.getOrdinalPosition(), c.getFileType().getExtension());
			} catch(IOException e) {	
			}
		}
	}
	
	/**
	 * Retrieves the maximum number of records allowed in the DB used.
	 * 
	 * @param dbUri the DB URL.
	 * 
	 * @return returns the maximal number of records (a guess).
	 */
	protected long maxRecords(String dbUri) {
		long maxRecords = 0;
		// The choice is made by substring match on the URI, and ":h2:" is tested first; for
		// example "jdbc:h2:mem:x" gives 1,000,000, "jdbc:derby:repo" gives 1,500,000 and any other
		// URI gives 2,000,000.
		if(dbUri.indexOf(":h2:") >= 0) {
			// H2
			maxRecords = 1000000;
		} else if(dbUri.indexOf(":derby:") >= 0) {
			// Apache Derby
			maxRecords = 1500000;
		} else {
			// other
			maxRecords = 2000000;
		}
		return maxRecords;
	}
	
	/*
	 * Instance members.
	 */
	
	/**
	 * The underlying generic DB handle.
	 */
	protected GenericDB db = null;
	
	/**
	 * The underlying CFS handle.
	 */
	protected Cfs cfs = null;
	
	/**
	 * Is true if a entity manager is created for each service method call separately.
	 */
	protected boolean emPerRequest;
	
	/**
	 * The entity manager.
	 */
	protected EntityManager em;
	
	/**
	 * The underlying persistence service.
	 */
	protected SessionMetaDataPersistenceService ps;
	
	/**
	 * Is true if the repository is being rebuilt.
	 */
	protected AtomicBoolean rebuilding;
	
	/**
	 * The repository rebuilder.
	 */
	protected MediaRepositoryRebuilder rebuilder;
	
	/**
	 * * Creates the DB factory for the repository implementation.
	 * 
	 * * @return returns the requested DB factory for the repository.
	 */
	protected abstract MediaRepositoryDbFactory dbFactory();

	/**
	 * * Creates the CFS factory for the repository implementation.
	 * 
	 * * @return returns the requested CFS factory for the repository.
	 */
	protected abstract MediaRepositoryCfsFactory cfsFactory();
	
	/**
	 * Determines the occupancy of the currently opened DB.
	 * 
	 * @return returns the DB occupancy.
	 */
	protected abstract DBOccupancy dbOccupancy();
	
	
	/**
	 * Default constructor.
	 */
	public GenericMediaRepositoryService() {
		// Delegates with emPerRequest false, so every call shares the EntityManager that open()
		// creates.
		this(false);
	}
	
	/**
	 * Creates a new generic media repository service.
	 * 
	 * @param emPerRequest is true if a new entity manager is created for each service method call (used when the repository is
	 * used in a multi-threaded environment.
	 */
	public GenericMediaRepositoryService(boolean emPerRequest) {
		// Nothing is opened here: em and ps stay null until open(), and db and cfs are null
		// through their initializers.
		this.emPerRequest = emPerRequest;
		em = null;
		ps = null;
		// The flag starts cleared; rebuild() sets it for its duration, and open() refuses to run
		// while it is set.
		rebuilding = new AtomicBoolean(false);
		rebuilder = null;
	}
	
	@Override
	public void open() throws MediaRepositoryException {
		// Calling open() again on an open repository does nothing.
		if(isOpen()) {
			// already open
			return;
		}
		// The repository cannot be opened while a rebuild is running.
		if(rebuilding.get()) {
			throw new IllegalStateException();
		}
		MediaRepositoryDbFactory dbFactory = dbFactory();
		if(dbFactory == null) {
			throw new MediaRepositoryException("Cannot create a media repository DB factory");
		}
		db = dbFactory.getDb();
		if(db == null || !db.isOpen()) {
			throw new MediaRepositoryException("Cannot access the media repository DB");
		}
		// From here on a failure calls close(), which releases the DB handle obtained above and
		// nulls all handles.
		em = db.createEntityManager(true);
		if(em == null || !em.isOpen()) {
			close();
			throw new MediaRepositoryException("Cannot access the meta data DB");
		}
		// This service is the default for all operations when emPerRequest is false.
		ps = new SessionMetaDataPersistenceService(em);
		
		MediaRepositoryCfsFactory cfsFactory = cfsFactory();
		if(cfsFactory == null) {
			close();
			throw new MediaRepositoryException("Cannot create a media repository CFS factory");
		}
		// The CFS is obtained last; isOpen() needs it to be non-null, so the repository counts as
		// closed until this step succeeds.
		cfs = cfsFactory.getCfs();
		if(cfs == null) {
			close();
			throw new MediaRepositoryException("Cannot access the media repository CFS");
		}
	}

	@Override
	public void close() {
		// Each handle is null-checked, so close() works after a partial open() and when called
		// repeatedly; nulling the handles makes isOpen() false and lets open() run again.
		if(em != null) {
			em.close();
		}
		if(db != null) {
			db.close();
		}
		em = null;
		ps = null;
		db = null;
		cfs = null;
	}
	
	@Override
	public boolean isOpen() {
		// The EntityManager is not checked; open means a non-null DB that reports itself open and
		// a non-null CFS.
		return db != null && db.isOpen() && cfs != null;
	}
	
	@Override
	public DBOccupancy getDbOccupancy() throws MediaRepositoryException {
		if(!isOpen()) {
			throw new IllegalStateException();
		}
		// The subclass measures the occupancy; this method only guards the open state.
		return dbOccupancy();
	}
	
	@Override
	public CfsOccupancy getFsOccupancy() throws MediaRepositoryException {
		if(!isOpen()) {
			throw new IllegalStateException();
		}
		try {
			// IOException from the CFS is wrapped so callers see one exception type.
			return cfs.getOccupancy();
		} catch(IOException e) {
			throw new MediaRepositoryException("Cannot determine file systems occupancy", e);
		}
	}

	@Override
	public void rebuild(MediaRepositoryRebuildListener listener) throws MediaRepositoryException {
		// The cutoff defaults to the current time.
		rebuild(listener, new Date());
	}
	
	@Override
	public void rebuild(MediaRepositoryRebuildListener listener, Date cutoffStartDateTime) throws MediaRepositoryException {
		// Rebuilding works through the factories directly, so the repository must be closed first.
		if(isOpen()) {
			// not available while the repository is open
			throw new IllegalStateException();
		}
		MediaRepositoryDbFactory dbFactory = dbFactory();
		if(dbFactory == null) {
			throw new MediaRepositoryException("Cannot create a media repository DB factory");
		}
		MediaRepositoryCfsFactory cfsFactory = cfsFactory();
		if(cfsFactory == null) {
			throw new MediaRepositoryException("Cannot create a media repository CFS factory");
		}
		// getAndSet claims the flag atomically, so a concurrent second rebuild sees true and
		// throws. The factories are checked before this step, so their failures never leave the
		// flag set.
		if(rebuilding.getAndSet(true)) {
			throw new IllegalStateException();
		}
		// The rebuilder is kept in a field so that cancelRebuild(), called from another thread,
		// can reach it.
		rebuilder = new MediaRepositoryRebuilder(dbFactory, cfsFactory, listener);
		try {
			rebuilder.rebuild(cutoffStartDateTime);
		} finally {
			// Cleared on every outcome, which allows open() and a new rebuild afterwards.
			rebuilder = null;
			rebuilding.getAndSet(false);
		}
	}
	
	@Override
	public void cancelRebuild() {
		// Does nothing when no rebuild is running.
		if(!rebuilding.get()) {
			// not being rebuilding currently
			return;
		}
		rebuilder.cancel();
	}
	
	@Override
	public Iterable<SessionMetaData> iterable(MetaDataCriteria... filters) {
		// Without an explicit order, results come LIFO.
		return iterable(SessionMetaDataOrder.LIFO, filters);
	}
	
	@Override
	public Iterable<SessionMetaData> iterable(final SessionMetaDataOrder order, final MetaDataCriteria... filters) {
		if(!isOpen()) {
			throw new IllegalStateException();
		}
		// Each iterator() call creates a fresh MetaDataIterator bound to this service, so the
		// iterable can be traversed more than once. The open check is done only when the iterable
		// is created.
		Iterable<SessionMetaData> i = new Iterable<SessionMetaData>() {
			@Override
			public Iterator<SessionMetaData> iterator() {
				return new MetaDataIterator(GenericMediaRepositoryService.this, order, filters);
			}
		};
		return i;
	}
	
	@Override
	public Page<SessionMetaData> get(long pageNo, int pageSize, MetaDataCriteria... filters) throws MediaRepositoryException {
		return get(pageNo, pageSize, SessionMetaDataOrder.LIFO, filters);
	}
	
	@Override
	public Page<SessionMetaData> get(long pageNo, int pageSize, SessionMetaDataOrder order, MetaDataCriteria... filters) throws MediaRepositoryException {
		if(!isOpen()) {
			throw new IllegalStateException();
		}
		// The shared ps is used unless emPerRequest is set; then a private EntityManager and
		// service are built and closed in the finally block. The other DB operations below follow
		// the same pattern.
		SessionMetaDataPersistenceService rps = ps;
		EntityManager rem = null;
		if(emPerRequest) {
			rem = db.createEntityManager(true);
			if(rem == null) {
				throw new MediaRepositoryException("Cannot access meta data DB");
			}
			rps = new SessionMetaDataPersistenceService(rem);
		}
		try {
			Page<SessionMetaData> page;
			// FIFO and LIFO have their own queries; any other order uses the plain get.
			switch(order) {
			case FIFO:
				page = rps.getFifo(pageNo, pageSize, filters);
				break;
			case LIFO:
				page = rps.getLifo(pageNo, pageSize, filters);
				break;
			default:
				page = rps.get(pageNo, pageSize, filters);
			}
			return page;
		} catch(Throwable t) {
			// Any Throwable from the query, including runtime errors, is wrapped in a
			// MediaRepositoryException.
			throw new MediaRepositoryException("Cannot fetch meta data from DB", t);
		} finally {
    		if(emPerRequest) {
    			rem.close();
    		}
		}
	}
	
	@Override
	public SessionMetaData refresh(SessionMetaData sessionMetaData) throws MediaRepositoryException {
		if(!isOpen()) {
			throw new IllegalStateException();
		}
		SessionMetaDataPersistenceService rps = ps;
		EntityManager rem = null;
		if(emPerRequest) {
			rem = db.createEntityManager(true);
			if(rem == null) {
				throw new MediaRepositoryException("Cannot access meta data DB");
			}
			rps = new SessionMetaDataPersistenceService(rem);
		}
		try {
			// The record is looked up again by id, so the result reflects what the DB holds now,
			// not the passed object.
			return rps.get(sessionMetaData.getId());
		} catch(Throwable t) {
			throw new MediaRepositoryException("Cannot fetch meta data from DB", t);
		} finally {
    		if(emPerRequest) {
    			rem.close();
    		}
		}
	}
	
	@Override
	public List<SessionMetaData> refresh(List<SessionMetaData> sessionMetaDataList) throws MediaRepositoryException {
		return refresh(sessionMetaDataList, SessionMetaDataOrder.LIFO);
	}
	
	@Override
	public List<SessionMetaData> refresh(List<SessionMetaData> sessionMetaDataList, SessionMetaDataOrder order) throws MediaRepositoryException {
		if(!isOpen()) {
			throw new IllegalStateException();
		}
		SessionMetaDataPersistenceService rps = ps;
		EntityManager rem = null;
		if(emPerRequest) {
			rem = db.createEntityManager(true);
			if(rem == null) {
				throw new MediaRepositoryException("Cannot access meta data DB");
			}
			rps = new SessionMetaDataPersistenceService(rem);
		}
		try {
			// The ids are collected in list order, and the chosen ordering is then applied by the
			// persistence service.
			List<Long> ids = new ArrayList<Long>(sessionMetaDataList.size());
			for(SessionMetaData smd : sessionMetaDataList) {
				ids.add(smd.getId());
			}
			switch(order) {
			case FIFO:
				return rps.getFifo(ids);
			case LIFO:
				return rps.getLifo(ids);
			default:
				return rps.get(ids);
			}
		} catch(Throwable t) {
			throw new MediaRepositoryException("Cannot fetch meta data from DB", t);
		} finally {
    		if(emPerRequest) {
    			rem.close();
    		}
		}
	}
	
	@Override
	public void add(MediaFileFetcher sourceMediaFetcher, SessionMetaData sourceMetaData) throws MediaRepositoryException {
		if(!isOpen()) {
			throw new IllegalStateException();
		}
		SessionMetaDataPersistenceService rps = ps;
		EntityManager rem = null;
		if(emPerRequest) {
			rem = db.createEntityManager(true);
			if(rem == null) {
				throw new MediaRepositoryException("Cannot access meta data DB");
			}
			rps = new SessionMetaDataPersistenceService(rem);
		}
		try {
			// Files go into the CFS before the DB row is created; if either step fails,
			// removeFromCfs deletes whatever this session put there, so no files are left without
			// a row.
			addToCfs(sourceMediaFetcher, sourceMetaData);
			rps.create(sourceMetaData);
		} catch(IOException e) {
			removeFromCfs(sourceMetaData);
			throw new MediaRepositoryException("Cannot add recordings to CFS", e);
		} catch(PersistenceException e) {
			removeFromCfs(sourceMetaData);
			throw new MediaRepositoryException("Cannot add meta data to DB", e);
		} finally {
    		if(emPerRequest) {
    			rem.close();
    		}
		}
	}
	
	@Override
	public void add(MediaFileFetcher sourceMediaFetcher, Iterable<SessionMetaData> sourceMetaDataIterable) throws MediaRepositoryException {
		if(!isOpen()) {
			throw new IllegalStateException();
		}
		SessionMetaDataPersistenceService rps = ps;
		EntityManager rem = null;
		if(emPerRequest) {
			rem = db.createEntityManager(true);
			if(rem == null) {
				throw new MediaRepositoryException("Cannot access meta data DB");
			}
			rps = new SessionMetaDataPersistenceService(rem);
		}
		try {
			// Sessions are added one at a time, and the first failure ends the loop. Sessions
			// added before it stay in place, and only the failing session's CFS entries are
			// removed.
			Iterator<SessionMetaData> mi = sourceMetaDataIterable.iterator();
			while(mi.hasNext()) {
				SessionMetaData smd = mi.next();
				try {
					addToCfs(sourceMediaFetcher, smd);
					rps.create(smd);
				} catch(IOException e) {
					removeFromCfs(smd);
					throw new MediaRepositoryException("Cannot add recordings to CFS", e);
				} catch(PersistenceException e) {
					removeFromCfs(smd);
					throw new MediaRepositoryException("Cannot add meta data to DB");
				}
			}
		} finally {
    		if(emPerRequest) {
    			rem.close();
    		}
		}
	}
	
	@Override
	public void add(MediaRepositoryService sourceRepositoryService, SessionMetaData sourceMetaData) throws MediaRepositoryException {
		if(!isOpen()) {
			throw new IllegalStateException();
		}
		// Copies from another repository by reading its files through that repository's fetcher.
		MediaFileFetcher mf = sourceRepositoryService.fetcher();
		add(mf, sourceMetaData);
	}
	
	@Override
	public void add(MediaRepositoryService sourceRepositoryService, MetaDataCriteria... sourecMetaDataFilters) throws MediaRepositoryException {
		if(!isOpen()) {
			throw new IllegalStateException();
		}
		MediaFileFetcher mf = sourceRepositoryService.fetcher();
		// The source's iterable uses its default LIFO order, so sessions are copied in that order.
		Iterable<SessionMetaData> mi = sourceRepositoryService.iterable(sourecMetaDataFilters);
		add(mf, mi);
	}
	
	@Override
	public void remove(SessionMetaData smd) throws MediaRepositoryException {
		if(!isOpen()) {
			throw new IllegalStateException();
		}
		SessionMetaDataPersistenceService rps = ps;
		EntityManager rem = null;
		if(emPerRequest) {
			rem = db.createEntityManager(true);
			if(rem == null) {
				throw new MediaRepositoryException("Cannot access meta data DB");
			}
			rps = new SessionMetaDataPersistenceService(rem);
		}
		try {
			// The CFS entries are removed before the DB row. removeFromCfs swallows its own
			// IOExceptions, so only a PersistenceException from the DB step reaches the caller.
			removeFromCfs(smd);
			rps.remove(smd);
		} catch(PersistenceException e) {
			throw new MediaRepositoryException("Cannot remove meta data from DB", e);
		} finally {
    		if(emPerRequest) {
    			rem.close();
    		}
		}
	}
	
	@Override
	public void remove(MetaDataCriteria... filters) throws MediaRepositoryException {
		if(!isOpen()) {
			throw new IllegalStateException();
		}
		// removes each matching record separately through the iterator
		try {
			// The CFS entries of each record are removed before the iterator's remove is called
			// for it.
			Iterator<SessionMetaData> mi = iterable(filters).iterator();
			while(mi.hasNext()) {
				SessionMetaData smd = mi.next();
				removeFromCfs(smd);
				mi.remove();
			}
		} catch(PersistenceException e) {
			throw new MediaRepositoryException("Cannot remove meta data from DB");
		}
	}
	
	@Override
	public void setLock(SessionMetaData smd, boolean isLock) throws MediaRepositoryException {
		if(!isOpen()) {
			throw new IllegalStateException();
		}
		SessionMetaDataPersistenceService rps = ps;
		EntityManager rem = null;
		if(emPerRequest) {
			rem = db.createEntityManager(true);
			if(rem == null) {
				throw new MediaRepositoryException("Cannot access meta data DB");
			}
			rps = new SessionMetaDataPersistenceService(rem);
		}
		try {
			// The meta data returned by the DB update is re-exported, so the XML copy in the CFS
			// carries the new lock flag. An IOException from that export is ignored and the DB
			// change stays.
			SessionMetaData dbSmd = rps.setLockFlag(smd, isLock);
			cacheInCfs(dbSmd);
		} catch(PersistenceException e) {
			throw new MediaRepositoryException("Cannot update meta data in DB");
		} catch(IOException e) {
		} finally {
    		if(emPerRequest) {
    			rem.close();
    		}
		}
	}

	@Override
	public void addTag(SessionMetaData smd, DataTag tag) throws MediaRepositoryException {
		if(!isOpen()) {
			throw new IllegalStateException();
		}
		SessionMetaDataPersistenceService rps = ps;
		EntityManager rem = null;
		if(emPerRequest) {
			rem = db.createEntityManager(true);
			if(rem == null) {
				throw new MediaRepositoryException("Cannot access meta data DB");
			}
			rps = new SessionMetaDataPersistenceService(rem);
		}
		try {
			// When the service returns null, no XML is rewritten.
			Pair<SessionMetaData, DataTag> dbPair = rps.addTag(smd, tag);
			if(dbPair != null) {
				cacheInCfs(dbPair.getFirst());
			}
		} catch(PersistenceException e) {
			throw new MediaRepositoryException("Cannot update meta data in DB");
		} catch(IOException e) {
		} finally {
    		if(emPerRequest) {
    			rem.close();
    		}
		}
	}
	
	@Override
	public void updateTag(SessionMetaData smd, DataTag tag) throws MediaRepositoryException {
		if(!isOpen()) {
			throw new IllegalStateException();
		}
		SessionMetaDataPersistenceService rps = ps;
		EntityManager rem = null;
		if(emPerRequest) {
			rem = db.createEntityManager(true);
			if(rem == null) {
				throw new MediaRepositoryException("Cannot access meta data DB");
			}
			rps = new SessionMetaDataPersistenceService(rem);
		}
		try {
			// As with addTag, only a non-null result triggers rewriting the XML copy, and export
			// errors are ignored.
			Pair<SessionMetaData, DataTag> dbPair = rps.updateTag(smd, tag);
			if(dbPair != null) {
				cacheInCfs(dbPair.getFirst());
			}
		} catch(PersistenceException e) {
			throw new MediaRepositoryException("Cannot update meta data in DB");
		} catch(IOException e) {
		} finally {
    		if(emPerRequest) {
    			rem.close();
    		}
		}
	}
	
	@Override
	public void removeTag(SessionMetaData smd, DataTag tag) throws MediaRepositoryException {
		if(!isOpen()) {
			throw new IllegalStateException();
		}
		SessionMetaDataPersistenceService rps = ps;
		EntityManager rem = null;
		if(emPerRequest) {
			rem = db.createEntityManager(true);
			if(rem == null) {
				throw new MediaRepositoryException("Cannot access meta data DB");
			}
			rps = new SessionMetaDataPersistenceService(rem);
		}
		try {
			// The meta data returned after the tag is removed is exported again to keep the CFS
			// XML in step with the DB.
			SessionMetaData dbSmd = rps.removeTag(smd, tag);
			cacheInCfs(dbSmd);
		} catch(PersistenceException e) {
			throw new MediaRepositoryException("Cannot update meta data in DB");
		} catch(IOException e) {
		} finally {
    		if(emPerRequest) {
    			rem.close();
    		}
		}
	}

	@Override
	public long count(MetaDataCriteria... filters) throws MediaRepositoryException {
		if(!isOpen()) {
			throw new IllegalStateException();
		}
		SessionMetaDataPersistenceService rps = ps;
		EntityManager rem = null;
		if(emPerRequest) {
			rem = db.createEntityManager(true);
			if(rem == null) {
				throw new MediaRepositoryException("Cannot access meta data DB");
			}
			rps = new SessionMetaDataPersistenceService(rem);
		}
		// The count comes from a one-item query of page 1: for example, with 250 matching sessions
		// the page holds a single item and getItemsAvailable returns 250.
		long cnt = rps.get(1, 1, filters).getItemsAvailable();
		// Only the private EntityManager is closed; the shared em stays open.
		if(emPerRequest) {
			rem.close();
		}
		return cnt;
	}
	
	@Override
	public MediaFileFetcher fetcher() {
		if(!isOpen()) {
			throw new IllegalStateException();
		}
		// The fetcher reads straight from this repository's CFS; the one-argument constructor
		// leaves the local cache unused.
		return new CfsMediaFileFetcher(cfs);
	}
	
	@Override
	public Path get(SessionMetaData smd, Capture capture) throws MediaRepositoryException {
		if(!isOpen()) {
			throw new IllegalStateException();
		}
		// The result is null when the CFS holds no file for the capture, because the fetcher
		// returns null in that case.
		MediaFileFetcher f = fetcher();
		try {
			return f.get(smd, capture);
		} catch(IOException e) {
			throw new MediaRepositoryException("Cannot fetch recordings from CFS", e);
		}
	}
	
}
