package com.dorlatro.api.media.repository;

import com.dorlatro.cfs.CfsOccupancy;
import com.dorlatro.db.DBOccupancy;
import com.dorlatro.metadata.Capture;
import com.dorlatro.metadata.DataTag;
import com.dorlatro.metadata.SessionMetaData;
import com.dorlatro.metadata.SessionMetaDataOrder;
import com.dorlatro.metadata.search.MetaDataCriteria;
import com.dorlatro.search.Page;

import java.nio.file.Path;
import java.util.Date;
import java.util.List;

/**
 * MediaRepositoryService is used by applications to access the permanent long term storage for captured data.
 * The implementation of the repository may decide to lock files after access, power down devices, or
 * take other actions to prevent writes to the media repository locations while it is being read.<br>
 * <br>
 * The service supports opening, closing, accessing, and locking of underlying stored elements so that
 * applications and users of the service can provide some level of concurrency
 * between multiple MediaRepositories
 * living on different media with different characteristics.<br>
 * <br>
 * The service API also defines the ability to quickly
 * sort, filter and iterate through the saved captures of the media repository implementation.
 * See the implementation for details about where in the cfs they are stored.
 */
public interface MediaRepositoryService
{
	// connectivity/open/close
	/**
	 * Open the underlying repository implementation.
	 * <br>
	 * Doing this enables the ability to add/get/remove items and set
	 * the underlying status.
	 * @see #isOpen()
	 * @throws MediaRepositoryException if it cannot access underlying media repository;
	 */
	public void open() throws MediaRepositoryException;
	/**
	 * Closes the underlying repository implementation.
	 * <br>
	 * Doing this disables the ability to add/get/remove items
	 * and set the underlying status.
	 * @see #isOpen()
	 */
	public void close();
	/**
	 * Is the service currently open.
	 * <br>
	 * This does not check to validate that the underlying infrastructure is really accessible
	 * and is simply a means to see if the open function was called successfully.
	 * @return True if the service is open, False if it is not.
	 * @see #open()
	 * @see #close()
	 */
	public boolean isOpen();
	// rebuild
	/**
	 * This causes a synchronous rebuild of the caches from the CFS using the current date as the last valid point to consider captures
	 * as a valid candidate for inclusion in the meta data DB.<br>
	 * <br>
	 * The rebuild allows updates to be received about progress through the registered
	 * listener -- however in order to cancel the rebuild,
	 * its cancel method must be called.<br>
	 * <br>
	 * In many implementations this may also include functionality to:<br>
	 * <ul>
	 * <li>Either download or alter the status of data from an underlying media repository so that it can be accessed;</li>
	 * <li>Provide insure that underlying infrastructure has been prepared to support system meta data upkeep actions.</li>
	 * </ul>
	 * @param listener The listener to receive notifications about the individual service's rebuild status;
	 * @see #rebuild(MediaRepositoryRebuildListener, Date)
	 * @see #cancelRebuild()
	 * @throws MediaRepositoryException if it cannot access to the underlying MediaRepository;
	 */
	public void rebuild(MediaRepositoryRebuildListener listener) throws MediaRepositoryException;
	/**
	 * This causes a synchronous rebuild of the caches from the CFS using the specified date as the last valid point to consider captures
	 * as a valid candidate for inclusion in the meta data DB.<br>
	 * <br>
	 * The rebuild allows updates to be received about progress through the registered
	 * listener -- however in order to cancel the rebuild,
	 * its cancel method must be called.<br>
	 * <br>
	 * In many implementations this may also include functionality to:<br>
	 * <ul>
	 * <li>Either download or alter the status of data from an underlying media repository so that it can be accessed;</li>
	 * <li>Provide insure that underlying infrastructure has been prepared to support system meta data upkeep actions.</li>
	 * </ul>
	 * @param listener The listener to receive notifications about the individual service's rebuild status;
	 * @param cutoffStartDateTime The date range cutoff for inclusion in the database.
	 * @see #cancelRebuild()
	 * @throws MediaRepositoryException if it cannot access to the underlying MediaRepository;
	 */
	public void rebuild(MediaRepositoryRebuildListener listener, Date cutoffStartDateTime) throws MediaRepositoryException;
	/**
	 * This may be used to cancel an active rebuild.<br>
	 * <br>
	 * This does nothing if there is not a rebuild already actively running.<br>
	 * <b>NOTE:</b> It is implementation specific of the repository as to whether or not
	 * the already completed setup steps are left in place or are
	 * undone as much as possible -- in other words it might require another rebuild to clean
	 * up what the previous rebuild left in place.<br>
	 * <br>
	 * @see #rebuild(MediaRepositoryRebuildListener, Date)
	 */
	public void cancelRebuild();
	// size/capacity information
	/**
	 * Figure out the DB use information based upon the underlying implementation
	 * and the contents of the service.<br>
	 * <br>
	 * @return An object representing DB space consumption information.
	 * @throws MediaRepositoryException if it cannot access the underlying media repository.
	 */
	public DBOccupancy getDbOccupancy() throws MediaRepositoryException;
	/**
	 * Figure out the storage use information based upon the underlying implementation
	 * and the contents of the service.<br>
	 * <br>
	 * @return An object representing overall storage space consumption information.
	 * @throws MediaRepositoryException if it cannot access the underlying media repository.
	 */
	public CfsOccupancy getFsOccupancy() throws MediaRepositoryException;
	// search and iteration
	/**
	 * Constructs an Iterable of SessionMetaData which match the provided search criteria filters using the default ordering.<br>
	 * <br>
	 * The Iterable follows the sort order of the underlying repository and (may) take into account the filters.<br>
	 * It optionally optimizes the results sent using the linimitless search services
	 * of the database and/or other features available found in the media repository.<br>
	 * <br>
	 * The return values of the iteration are guaranteed to match the provided filters.<br>
	 * <br>
	 * <b>Note:</b> This does not dispatch the results to the caller until they request them
	 * -- if there is a lot of results it will return as fast as possible and will
	 * only be fetching the results as you go, which may take some time.
	 * @param filters The criteria to filter upon. 
	 * @return The Iterable of SessionMetaData in the service to iterator through.
	 */
	public Iterable<SessionMetaData> iterable(MetaDataCriteria... filters);
	/**
	 * Constructs and iterator of SessionMetaData which match the provided search criteria filters, using the specified ordering.<br>
	 * <br>
	 * The Iterable follows the sort order of the underlying repository and (may) take into account the filters.<br>
	 * It optionally optimizes the results sent using the linimitless search services
	 * of the database and/or other features available found in the media repository.<br>
	 * <br>
	 * The return values of the iteration are guaranteed to match the provided filters.<br>
	 * <br>
	 * <b>Note:</b> This does not dispatch the results to the caller until they request them
	 * -- if there is a lot of results it will return as fast as possible and will
	 * only be fetching the results as you go, which may take some time.
	 * @param order The ordering method to sort data sets into
	 * @param filters The criteria to filter upon.
	 * @return The Iterable of SessionMetaData in the service to iterator through, in sorted order
	 */
	public Iterable<SessionMetaData> iterable(SessionMetaDataOrder order, MetaDataCriteria... filters);
	/**
	 * Constructs a page of the SessionMetaData which match the provided search criteria
	 * filters, using the default ordering.<br>
	 * <br>
	 * The Iterator follows the sort order of the underlying repository and (may) take into account the filters.<br>
	 * It optionally optimizes the results sent using the linimitless search services
	 * of the database and/or other features available found in the media repository.<br>
	 * <br>
	 * The return values of the iteration are guaranteed to match the provided filters.<br>
	 * Pages are 1 based.<br>
	 * @param pageNo The page number to get (1 based);
	 * @param itemsPerPage The maximum number of items to consider for each page in the subset of data (must be at least 1)
	 * @param filters The criteria to filter upon. 
	 * @return The page of SessionMetaData in the service.
	 * @throws MediaRepositoryException if it cannot access to the underlying media repository;
	 */
	public Page<SessionMetaData> get(long pageNo, int itemsPerPage, MetaDataCriteria... filters) throws MediaRepositoryException;
	/**
	 * Constructs a page of the SessionMetaData which match the provided search criteria
	 * filters, using the specified order.<br>
	 * <br>
	 * The Iterator follows the sort order of the underlying repository and (may) take into account the filters.<br>
	 * It optionally optimizes the results sent using the linimitless search services
	 * of the database and/or other features available found in the media repository.<br>
	 * <br>
	 * The return values of the iteration are guaranteed to match the provided filters.<br>
	 * Pages are 1 based.<br>
	 * @param pageNo The page number to get (1 based);
	 * @param itemsPerPage The maximum number of items to consider for each page in the subset of data (must be at least 1)
	 * @param order The ordering method to sort data sets into
	 * @param filters The criteria to filter upon.
	 * @return The page of ordered SessionMetaData in the service.
	 * @throws MediaRepositoryException if it cannot access to the underlying media repository;
	 */
	public Page<SessionMetaData> get(long pageNo, int itemsPerPage, SessionMetaDataOrder order, MetaDataCriteria... filters) throws MediaRepositoryException;
	/**
	 * Fetches a refreshed instance of the SessionMetaData for the provided SessionMetaData item.<br>
	 * <br>
	 * This does <b>NOT</b> fetch any contained capture files associated with the SessionMetaData,
	 * it only fetches the SessionMetaData itself.
	 * @param smd The SessionMetaData instance to refresh.
	 * @return The refreshed SessionMetaData, or null if it has been removed/not found.
	 * @throws MediaRepositoryException if it cannot access to the underlying media repository;
	 */
	public SessionMetaData refresh(SessionMetaData smd) throws MediaRepositoryException;
	/**
	 * Fetches refreshed instances of the SessionMetaData for the provided List of SessionMetaData items; the refreshed
	 * results preserve the list order.<br>
	 * If a given SessionMetaData does not exist any more, it is simply not returned.
	 * <br>
	 * This does <b>NOT</b> fetch any contained capture files associated with the SessionMetaData,
	 * it only fetches the SessionMetaData as an id based entity.
	 * @param smdList The SessionMetaData items to refresh.
	 * @return A List of refreshed SessionMetaData; items that have been removed/not found are left out.
	 * @throws MediaRepositoryException if it cannot access to the underlying media repository;
	 */
	public List<SessionMetaData> refresh(List<SessionMetaData> smdList) throws MediaRepositoryException;
	/**
	 * Fetches refreshed instances of the SessionMetaData for the provided List of SessionMetaData items,
	 * returned in the given order.<br>
	 * @param smdList The SessionMetaData items to refresh.
	 * @param order The ordering method to sort the refreshed items into.
	 * @return A List of refreshed SessionMetaData.
	 * @throws MediaRepositoryException if it cannot access to the underlying media repository;
	 */
	public List<SessionMetaData> refresh(List<SessionMetaData> smdList, SessionMetaDataOrder order) throws MediaRepositoryException;
	// populate
	/**
	 * This provides a way of adding captures to the repository that are structured as SessionMetaData objects
	 * with data files associated.<br>
	 *<br>
	 * This can then be used to upload content and associate them with existing SessionMetaData
	 * instances that do not contain media file collections.<br>
	 * <br>
	 * Implementations will <b>consume</b> the data files as they can (and as it makes sense) in this operation.<br>
	 * @param fetcher This provides access to a repository for fetching the media files.
	 * @param smd The meta data about the captures.
	 * @throws MediaRepositoryException if it cannot access to the underlying media repository;
	 */
	public void add(MediaFileFetcher fetcher, SessionMetaData smd) throws MediaRepositoryException;
	/**
	 * This provides a way of adding captures to the repository that are structured as SessionMetaData objects
	 * with data files associated.<br>
	 *<br>
	 * This can then be used to upload content and associate them with existing SessionMetaData
	 * instances that do not contain media file collections.<br>
	 * <br>
	 * Implementations will <b>consume</b> the data files as they can (and as it makes sense) in this operation.<br>
	 * @param fetcher This provides access to a repository for fetching the media files;
	 * @param smds The meta data about the captures.
	 * @throws MediaRepositoryException if it cannot access to the underlying media repository;
	 */
	public void add(MediaFileFetcher fetcher, Iterable<SessionMetaData> smds) throws MediaRepositoryException;
	/**
	 * This provides a way of adding captures to the repository that are structured as SessionMetaData objects
	 * minus their data files which are assumed to be inside the MediaRepository specified by the
	 * source parameter.<br>
	 * <br>
	 * Using this implies that the "source" MediaRepository will be accessed to fetch the associated capture files
	 * for their corresponding SessionMetaData objects.
	 * @param source The MediaRepository to get the media files from;
	 * @param smd The meta data about the captures.
	 * @throws MediaRepositoryException if it cannot access to the underlying media repository;
	 */
	public void add(MediaRepositoryService source, SessionMetaData smd) throws MediaRepositoryException;
	/**
	 * This provides a way of adding captures to the repository that are structured as SessionMetaData objects
	 * minus their data files which are assumed to be inside the MediaRepository specified by the
	 * source parameter.<br>
	 * <br>
	 * Using this implies that the "source" MediaRepository will be accessed to fetch the associated capture files
	 * for their corresponding SessionMetaData objects.
	 * @param source The MediaRepository to get the media files from;
	 * @param filters The criteria to filter the source repository upon for moving the captures to this repository.
	 * @throws MediaRepositoryException if it cannot access to the underlying media repository;
	 */
	public void add(MediaRepositoryService source, MetaDataCriteria... filters) throws MediaRepositoryException;
	/**
	 * This provides a way of removing a specific capture to the repository that are structured
	 * as SessionMetaData objects.<br>
	 * <br>
	 * This can then be used to remove both the meta data and the data files associated
	 * with the capture in the underlying media repository.<br>
	 * <br>
	 * Implementations will <b>consume</b> the data files as they can (and as it makes sense) in this operation.<br>
	 * @param smd The specific capture to remove.
	 * @throws MediaRepositoryException if it cannot access to the underlying media repository;
	 */
	public void remove(SessionMetaData smd) throws MediaRepositoryException;
	/**
	 * This provides a way of removing captures from the repository that are structured as SessionMetaData objects.<br>
	 * <br>
	 * This can then be used to remove both the meta data and the data files associated
	 * with the captures in the underlying media repository.<br>
	 * <br>
	 * Implementations will <b>consume</b> the data files as they can (and as it makes sense) in this operation.<br>
	 * @param filters The criteria to filter upon.
	 * @throws MediaRepositoryException if it cannot access to the underlying media repository;
	 */
	public void remove(MetaDataCriteria... filters) throws MediaRepositoryException;
	// count
	/**
	 * This provides a way of counting the local repository items in the MediaRepository using the given filters.<br>
	 * <br>
	 * This is more efficient than getting the first page and checking the result count.<br>
	 * <br>
	 * @param filters The criteria to filter upon.
	 * @return The number of items matched by the given criteria
	 * @throws MediaRepositoryException if it cannot access to the underlying media repository;
	 */
	public long count(MetaDataCriteria... filters) throws MediaRepositoryException;
	// status
	/**
	 * Set the LOCK status on a given capture's media files (and metadata).<br>
	 * <br>
	 * For MediaRepositories that "cache" some of the data files from a "bulk" repository that are offline, these must be
	 * locked prior to consumption, and unlocked after consumption. This allows applications to lock these so
	 * that "use" count metrics can be maintained for associated content, so that
	 * generic downloads don't attempt to remove the items as well.<br>
	 * <br>
	 * When a repository is already locked, its files
	 * cannot be added nor removed with respect to the lock percentage -- doing so without unlocking it may result in a
	 * deadlock situation if everything gets locked for use and new ones cannot be added to make room.<br>
	 * <br>
	 * @param smd The SessionMetaData being locked or unlocked.
	 * @param locked True to lock it, False to unlock it.
	 * @throws MediaRepositoryException if it cannot access to the underlying media repository;
	 */
	public void setLock(SessionMetaData smd, boolean locked) throws MediaRepositoryException;
	// tagging 
	/**
	 * Add a new tag to the media repository.<br>
	 * <br>
	 * The SessionMetaData has the tag placed into its DataTagCollection.<br>
	 * @param smd The SessionMetaData item to receive the tag update.
	 * @param tag The DataTag to add.
	 * @throws MediaRepositoryException thrown if SessionMetaData does not exist in the repository.
	 */
	public void addTag(SessionMetaData smd, DataTag tag) throws MediaRepositoryException;
	/**
	 * Update an existing tag in the media repository.<br>
	 * <br>
	 * The SessionMetaData has the tag placed into its DataTagCollection, the existing tag is replaced.<br>
	 * @param smd The SessionMetaData item to receive the tag update.
	 * @param tag The DataTag to add.
	 * @throws MediaRepositoryException thrown if SessionMetaData does not exist in the repository.
	 */
	public void updateTag(SessionMetaData smd, DataTag tag) throws MediaRepositoryException;
	/**
	 * Remove an existing tag in the media repository.<br>
	 * <br>
	 * The SessionMetaData has the tag removed from its DataTagCollection, the existing tag is removed.<br>
	 * @param smd The SessionMetaData item to receive the tag update.
	 * @param tag The DataTag to remove.
	 * @throws MediaRepositoryException thrown if SessionMetaData does not exist in the repository.
	 */
	public void removeTag(SessionMetaData smd, DataTag tag) throws MediaRepositoryException;
	// fetch
	/**
	 * Allows access to a MediaFileFetcher instance useful for getting the actual file or file contents out of the repository.
	 * @return The MediaFileFetcher that can be used to get files out of the repository
	 */
	public MediaFileFetcher fetcher();
	/**
	 * Get a local file path to the capture specified by the given capture entry in the SessionMetaData.
	 * <br>
	 * <b>Note</b> -- implementations may cause the file path to be part of a "file lock" in the background
	 * so it is important to notify the fetcher when done with the file as an InputStream or Reader in
	 * order to "unlock it" when it is not being used by the application.<br>
	 * @param smd the SessionMetaData to lookup the capture;
	 * @param c The Capture describing which capture to get associated with the SessionMetaData
	 * @return a local file path to the capture, or null if the repository does not know what that it is;
	 * @throws MediaRepositoryException if it cannot access to the underlying media repository.
	 * @see MediaFileFetcher
	 */
	public Path get(SessionMetaData smd, Capture c) throws MediaRepositoryException;
}
