package com.dorlatro.api.media.repository;

import com.dorlatro.cfs.Cfs;
import com.dorlatro.cfs.CfsBucket;
import com.dorlatro.cfs.CfsCapture;
import com.dorlatro.cfs.CfsCountVisitor;
import com.dorlatro.cfs.CfsFolder;
import com.dorlatro.cfs.CfsVisitor;
import com.dorlatro.db.GenericDB;
import com.dorlatro.file.TrcxFileUtility;
import com.dorlatro.file.trcx.TrcxFilePacket;
import com.dorlatro.file.trcx.TrcxFileSummary;
import com.dorlatro.file.trcx.stream.TrcxDataStreamSummary;
import com.dorlatro.media.DataCodecType;
import com.dorlatro.metadata.SessionMetaData;
import com.dorlatro.metadata.SessionMetaDataPersistenceService;
import com.dorlatro.metadata.search.MetaDataAttribute;
import com.dorlatro.metadata.search.MetaDataCriteria;
import com.dorlatro.metadata.search.MetaDataCriteriaUtility;
import com.dorlatro.metadata.search.MetaDataCriterionGroup;
import com.dorlatro.metadata.search.MetaDataDateCriterion;
import com.dorlatro.metadata.xml.SessionMetaDataXmlUtility;
import com.dorlatro.search.ComparatorType;
import com.dorlatro.search.Page;

import java.io.IOException;
import java.nio.file.FileVisitResult;
import java.nio.file.Path;
import java.nio.file.attribute.BasicFileAttributes;
import java.util.Date;
import java.util.Map;
import java.util.concurrent.atomic.AtomicBoolean;

import javax.persistence.EntityManager;
import javax.persistence.PersistenceException;
import javax.xml.bind.JAXBException;

/**
 * MediaRepositoryRebuilder is a class responsible for rebuilding the caches in the MediaRepository.<br>
 * <br>
 * This builds a "known good media files" database by iterating through the CFS looking for
 * good captures.<br>
 * <br>
 * Intended use:<br>
 * <ul>
 * <li>Create the rebuilder with a listener for progress events from the rebuild;</li>
 * <li>Request the rebuild using the specified "as of" cutoff date: completed meta data records starting
 * at or before that date/time are removed from the meta data cache, and captures found in the CFS
 * starting after it are not added back.</li>
 * <li>Interrupt and/or wait for progress events from the rebuilder as they are passed
 * to the listener as the rebuild progresses.</li>
 * <li>Iterate through the CFS, processing each capture one at a time</li>
 * <li>Add only the "good" captures into the meta data cache in the DB;</li>
 * </ul>
 * @see MediaRepository
 * @see MediaRepositoryCfsFactory
 * @see MediaRepositoryDbFactory
 * @see MediaRepositoryRebuildListener
 */
class MediaRepositoryRebuilder
{
	private MediaRepositoryDbFactory dbFactory;
	private MediaRepositoryCfsFactory cfsFactory;
	private MediaRepositoryRebuildListener listener;
	/**
	 * An AtomicBoolean lets cancel() from another thread be seen by the thread running the
	 * rebuild.
	 */
	private AtomicBoolean cancelled;
	//
	// Listener interface
	private void cleanupStarted()
	{
		// Every listener call swallows any Throwable, so a failing listener can never stop or
		// break the rebuild.
		try {listener.cleanupStarted();} catch(Throwable e) {}
	}
	private void cleanupProgress(long sucessCnt, long totalCnt)
	{
		try {listener.cleanupProgress(sucessCnt, totalCnt);} catch(Throwable e) {}
	}
	private void cleanupCompleted()
	{
		cleanupCompleted(null);
	}
	private void cleanupCompleted(MediaRepositoryException error)
	{
		// The cancelled flag is read at completion time, so it reports whether cancellation had
		// been requested by then.
		try {listener.cleanupCompleted(cancelled.get(), error);} catch(Throwable e) {}
	}
	private void rebuildStarted()
	{
		try {listener.rebuildStarted();} catch(Throwable e) {}
	}
	private void rebuildProgress(long sucessCnt, long failCnt, long totalCnt)
	{
		try {listener.rebuildProgress(sucessCnt, failCnt, totalCnt);} catch(Throwable e) {}
	}
	private void rebuildProgress(Path capture, MediaRepositoryException error)
	{
		try {listener.rebuildProgress(capture, error);} catch(Throwable e) {}
	}
	private void rebuildCompleted()
	{
		rebuildCompleted(null);
	}
	private void rebuildCompleted(MediaRepositoryException error)
	{
		try {listener.rebuildCompleted(cancelled.get(), error);} catch(Throwable e) {}
	}
	//
	// rebuild
	private boolean isCancelled()
	{
		return cancelled.get();
	}
	private void cleanupMetaData(GenericDB db, Date cutoffStartDateTime) throws MediaRepositoryException
	{
		MetaDataCriteria completedCriteria = MetaDataCriteriaUtility.getCompletedCriteria();
		MetaDataCriterionGroup cg = new MetaDataCriterionGroup();
		// Matching records started at or before the cutoff; the completed criteria are passed
		// alongside them on each get.
		MetaDataDateCriterion ce = MetaDataCriteriaUtility.getCriterion(MetaDataAttribute.SESSION_START_AT, ComparatorType.AT_OR_BEFORE, cutoffStartDateTime);
		cg.getCriterionList().add(ce);
		MetaDataCriteria cutoffCriteria = new MetaDataCriteria();
		cutoffCriteria.getCriterionGroupList().add(cg);
		EntityManager em = db.createEntityManager(true);
		if(em == null) throw new MediaRepositoryException("Cannot access the media repository DB");
		SessionMetaDataPersistenceService ps = new SessionMetaDataPersistenceService(em);
		long sucessCnt = 0;
		long totalCnt = 0;
		int batchSize = 100;
		try
		{
			// Page 1 is always fetched because removed records drop out of the result. For
			// example, with 250 matches and a batch of 100, page 1 holds 100, then 100, then 50,
			// then it is empty.
			Page<SessionMetaData> smdPage = ps.get(1, batchSize, cutoffCriteria, completedCriteria);
			// The total is fixed from the first query and stays the progress denominator.
			totalCnt = smdPage.getItemsAvailable();
			cleanupProgress(sucessCnt, totalCnt);
			// When nothing matches, progress is reported as 0 of 0 and the finally block still
			// closes the EntityManager.
			if(totalCnt <= 0) return;		
			// Cancellation is checked only between batches, so a started batch of up to 100
			// removals always finishes.
			while(!isCancelled() && !smdPage.getPageItems().isEmpty())
			{
				for(SessionMetaData smd:smdPage.getPageItems())
				{
					ps.remove(smd);
					sucessCnt++;
					cleanupProgress(sucessCnt, totalCnt);
				}
				smdPage = ps.get(1, batchSize, cutoffCriteria, completedCriteria);
			}
		}
		catch(PersistenceException e) {throw new MediaRepositoryException("Cannot remove records from the media repository DB", e);}
		finally {em.close();}	
	}
	private void rebuildMetaData(GenericDB db, Cfs cfs, Date cutoffStartDateTime) throws MediaRepositoryException
	{
		CfsCountVisitor v = new CfsCountVisitor();
		// A first walk only counts captures to give the progress total. The second walk below does
		// the processing.
		try {cfs.walk(v);} catch(IOException e) {throw new MediaRepositoryException("Cannot determine CFS occupancy", e);} 
		long totalCnt = v.getCaptureCnt();
		rebuildProgress(0, 0, totalCnt);
		// When there are no captures, no EntityManager is created.
		if(totalCnt <= 0) return;
		EntityManager em = db.createEntityManager(true);
		if(em == null) throw new MediaRepositoryException("Cannot access the media repository DB");
		final SessionMetaDataPersistenceService ps = new SessionMetaDataPersistenceService(em);
		CfsVisitor cv = new CfsVisitor()
		{
			private long sucessCnt = 0;
			private long failCnt = 0;
			//
			private void visitTrcxCapture(CfsCapture c) throws MediaRepositoryException
			{
				try
				{
					TrcxFileSummary fs = TrcxFileUtility.getFileSummary(c.getPath().toString(), true);
					// Exactly one meta data stream is accepted, so the loop below picks that
					// single entry.
					if(fs.metaDataStreamSummaries.size() != 1) throw new MediaRepositoryException("Unsupported TRCX capture file structure");
					TrcxDataStreamSummary dss = null;
					for(Map.Entry<Integer, TrcxDataStreamSummary> e:fs.metaDataStreamSummaries.entrySet()) dss = e.getValue();
					if(dss.format.codecType != DataCodecType.XML) throw new MediaRepositoryException("TRCX capture file with unsupported meta data format");
					if(dss.dataPackets.isEmpty()) throw new MediaRepositoryException("TRCX capture file without meta data");
					// The metadata is read from the last data packet of the stream.
					TrcxFilePacket p = (TrcxFilePacket)dss.dataPackets.get(dss.dataPackets.size()-1);
					SessionMetaData smd = SessionMetaDataXmlUtility.fromXmlBytes(p.getData());
					// Captures started after the cutoff, or with no end time, are skipped without
					// error and so are still counted as successes.
					if(smd.getStartDateTime().after(cutoffStartDateTime)) return;
					if(smd.getEndDateTime() == null) return;
					try
					{
						MetaDataCriteria mdc = MetaDataCriteriaUtility.getExistingCriteria(smd);
						Page<SessionMetaData> smdPage = ps.get(1, 1, mdc);
						// For TRCX captures an existing matching record is kept and not
						// overwritten.
						if(smdPage.getItemsAvailable() > 0) return;
						ps.create(smd);
					}
					catch(PersistenceException pe) {throw new MediaRepositoryException("Cannot add to the media repository DB", pe);}
				}
				catch(IOException|JAXBException e) {throw new MediaRepositoryException("Corrupt capture file", e);}
			}
			private void visitXmlCapture(CfsCapture c) throws MediaRepositoryException
			{
				try
				{
					SessionMetaData smd = SessionMetaDataXmlUtility.fromXmlFile(c.getPath());
					if(smd.getStartDateTime().after(cutoffStartDateTime)) return;
					if(smd.getEndDateTime() == null) return;
					try
					{
						MetaDataCriteria mdc = MetaDataCriteriaUtility.getExistingCriteria(smd);
						Page<SessionMetaData> smdPage = ps.get(1, 1, mdc);
						// For XML captures any matching record is removed and replaced by the
						// file's contents.
						for(SessionMetaData dbSmd:smdPage.getPageItems()) ps.remove(dbSmd.getId()); // remove old
						ps.create(smd);
					}
					catch(PersistenceException pe) {throw new MediaRepositoryException("Cannot add to the media repository DB", pe);}						
				}
				catch(JAXBException e) {throw new MediaRepositoryException("Corrupt capture file", e);}
			}
			@Override
			public FileVisitResult preVisitBucket(CfsBucket b) throws IOException
			{
				return isCancelled()? FileVisitResult.TERMINATE:FileVisitResult.CONTINUE;
			}
			@Override
			public FileVisitResult postVisitBucket(CfsBucket b, IOException e) throws IOException
			{
				return isCancelled()? FileVisitResult.TERMINATE:FileVisitResult.CONTINUE;
			}
			@Override
			public FileVisitResult preVisitFolder(CfsFolder f, BasicFileAttributes attrs) throws IOException
			{
				return isCancelled()? FileVisitResult.TERMINATE:FileVisitResult.CONTINUE;
			}
			@Override
			public FileVisitResult postVisitFolder(CfsFolder f, IOException e) throws IOException
			{
				return isCancelled()? FileVisitResult.TERMINATE:FileVisitResult.CONTINUE;
			}
			@Override
			public FileVisitResult visitCapture(CfsCapture c, BasicFileAttributes attrs) throws IOException
			{
				String extension = c.getExtension();
				try
				{
					if("trcx".equals(extension))
					{
						visitTrcxCapture(c);
						sucessCnt++;
					}
					else if("xml".equals(extension))
					{
						visitXmlCapture(c);
						sucessCnt++;
					}
					else failCnt++;
				}
				catch(MediaRepositoryException e)
				{
					rebuildProgress(c.getPath(), e); // notify
					failCnt++;
				}
				rebuildProgress(sucessCnt, failCnt, totalCnt); // notify
				// Cancellation is checked after each capture and at each bucket and folder
				// boundary; TERMINATE ends the walk.
				return isCancelled()? FileVisitResult.TERMINATE:FileVisitResult.CONTINUE;
			}
			@Override
			public FileVisitResult visitCaptureFailed(CfsCapture c, IOException e) throws IOException
			{
				rebuildProgress(c.getPath(), new MediaRepositoryException("Corrupt capture file", e));
				failCnt++;
				rebuildProgress(sucessCnt, failCnt, totalCnt); // notify
				return isCancelled()? FileVisitResult.TERMINATE:FileVisitResult.CONTINUE;
			} 
		};
		// The EntityManager is closed whether the walk completes or throws.
		try {cfs.walk(cv);} catch(IOException e) {throw new MediaRepositoryException("Cannot process capture files", e);} 
		finally {em.close();}
	}
	/**
	 * Constructs a MediaRepositoryRebuilder with a db factory, a cfs factory and a listener.
	 * @param dbFactory The MediaRepositoryDbFactory used to access the underlying media repository meta data DB;
	 * @param cfsFactory The MediaRepositoryCfsFactory used to access the underlying media repository CFS;
	 * @param listener The MediaRepositoryRebuildListener used to notify caller of progress;
	 */
	public MediaRepositoryRebuilder(MediaRepositoryDbFactory dbFactory, MediaRepositoryCfsFactory cfsFactory, MediaRepositoryRebuildListener listener)
	{
		this.dbFactory = dbFactory;
		this.cfsFactory = cfsFactory;
		this.listener = listener;
		this.cancelled = new AtomicBoolean(false);
	}
	/**
	 * A flag allowing the rebuild to be cancelled.
	 * @see #rebuild(Date)
	 */
	public void cancel()
	{
		// rebuild() clears this flag when it starts, so a cancel made before a rebuild begins has
		// no effect on it.
		cancelled.getAndSet(true);
	}
	/**
	 * This causes a synchronous rebuild of the caches from the CFS using the current date as the last valid point to consider captures
	 * as a valid candidate for inclusion in the meta data DB.<br>
	 * <br>
	 * The rebuild allows updates to be received about progress through the registered
	 * listener -- however in order to cancel the rebuild,
	 * its cancel method must be called.<br>
	 * <br>
	 * @see #rebuild(Date)
	 * @throws MediaRepositoryException if it cannot access to the underlying MediaRepository;
	 */
	public void rebuild() throws MediaRepositoryException
	{
		rebuild(new Date());
	}
	/**
	 * This causes a synchronous rebuild of the caches from the CFS using the specified date as the last valid point to consider captures
	 * as a valid candidate for inclusion in the meta data DB.<br>
	 * <br>
	 * The rebuild allows updates to be received about progress through the registered
	 * listener -- however in order to cancel the rebuild,
	 * its cancel method must be called.<br>
	 * <br>
	 * @param cutoffStartDateTime The date range cutoff for inclusion in the database.
	 * @see #cancel()
	 * @throws MediaRepositoryException if it cannot access to the underlying MediaRepository;
	 */
	public void rebuild(Date cutoffStartDateTime) throws MediaRepositoryException
	{
		cancelled.getAndSet(false);
		Cfs cfs = cfsFactory.getCfs();
		if(cfs == null) throw new MediaRepositoryException("Cannot access the media repository CFS");
		GenericDB db = dbFactory.getDb();
		// The DB must already be open; the rebuild does not open it.
		if((db == null) || !db.isOpen()) throw new MediaRepositoryException("Cannot access the media repository DB");
		//
		cleanupStarted(); // notify
		try
		{
			cleanupMetaData(db, cutoffStartDateTime);
			cleanupCompleted(); // notify
		}
		catch(MediaRepositoryException e) // notify
		{
			// When cleanup fails, the DB is closed here and the rebuild phase is skipped, so
			// rebuildStarted is never sent.
			cleanupCompleted(e);
			db.close();
			return;
		}
		//
		rebuildStarted(); // notify
		try
		{
			rebuildMetaData(db, cfs, cutoffStartDateTime);
			rebuildCompleted(); // notify
		}
		catch(MediaRepositoryException e) // notify
		{
			rebuildCompleted(e);
			return;
		}
		finally {db.close();}
	}
}
