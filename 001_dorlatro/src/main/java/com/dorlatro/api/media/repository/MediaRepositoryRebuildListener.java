package com.dorlatro.api.media.repository;

import java.nio.file.Path;

/**
 * MediaRepositoryRebuildListener specifies the notification methods used by the
 * MediaRepository when a rebuild is requested.<br>
 * <br>
 * A rebuild consists of:<br>
 * <ul>
 * <li>Cleaning up the meta data entries in the database -- this is visible in the events.
 * <li>Adding to the database (if needed) all known valid captures found in the CFS.
 * </ul>
 * This provides the current status of details of the rebuild process such as:<br>
 * <ul>
 * <li>The state of progress -- starting, progressing and completion;
 * <li>Details of capture meta data manipulations adding or removing from the caches that contain only known good captures;
 * <li>Details of errors encountered and if the process was cancelled or finished normally.
 * </ul>
 * Implementations of this class receive progress messages and can leverage the information
 * as needed -- one common way would be to drive a progress bar to provide visual feedback
 * to the end user.<br>
 * <br>
 * <b>NOTE:</b> Methods in the listener should execute as quickly as possible
 * so as not to delay progress of the rebuild.<br>
 * <br>
 * <b>NOTE:</b> There are no guarantees made by the MediaRepository as to which thread
 * these updates will be sent on.
 * <br>
 * @see MediaRepository
 */
public interface MediaRepositoryRebuildListener
{
	/**
	 * Called just before the cleanup of metadata items actually begins.
	 */
	public void cleanupStarted();
	/**
	 * Called as the cleanup of metadata items progresses.
	 * @param successCount Specifies the number of successes so far (0 based).
	 * @param pageCount Specifies the total number of candidate metadata items.
	 */
	public void cleanupProgress(long successCount, long pageCount);
	/**
	 * Called when the cleanup of metadata items is completed.<br>
	 * <br>
	 * Both successful and failed operations result in a single call to this method.
	 * @param cancelled if the rebuild was cancelled this is true;
	 * @param error if any errors occurred, then this is non-null, but if no errors occurred then this is null.
	 */
	public void cleanupCompleted(boolean cancelled, MediaRepositoryException error);
	/**
	 * Called just before the rebuild actually begins.
	 */
	public void rebuildStarted();
	/**
	 * Called as the rebuild progresses and a capture from the CFS is processed into the meta data DB.
	 * @param successCount Specifies the number of successes so far (0 based).
	 * @param failureCount Specifies the number of failures so far (0 based).
	 * @param captureCount Specifies the total number of captures found in the CFS (i.e. candidates to add to the cache DB).
	 */
	public void rebuildProgress(long successCount, long failureCount, long captureCount);
	/**
	 * Called if a specific capture could not be be processed into the database for what ever reason.
	 * @param capture This is the capture file that could not be added to the database.
	 * @param error This is the error that resulted in the capture not being added to the database.
	 */
	public void rebuildProgress(Path capture, MediaRepositoryException error);
	/**
	 * Called when the rebuild is completed.<br>
	 * <br>
	 * Both successful and failed operations result in a single call to this method.
	 * @param cancelled if the rebuild was cancelled this is true;
	 * @param error if any errors occurred, then this is non-null, but if no errors occurred then this is null.
	 */
	public void rebuildCompleted(boolean cancelled, MediaRepositoryException error);
}
