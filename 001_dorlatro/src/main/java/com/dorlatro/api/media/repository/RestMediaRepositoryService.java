/*
 * Serves a media repository through two REST clients: one for session meta data and one for the
 * recording store. open() builds both clients, adds TLS key and trust managers from
 * KeyStoreService for https URIs, and probes both with options(). Most operations throw
 * IllegalStateException unless both clients exist. Adding a session uploads each recording before
 * creating its meta data, and removes the uploads again if the meta data is rejected. Lock and tag
 * edits re-fetch the server's record and upload an XML export of it under an XmlCapture key, so
 * the stored XML follows the meta data.
 */
package com.dorlatro.api.media.repository;

import com.dorlatro.api.cfs.rest.CfsRestApiClient;
import com.dorlatro.api.metadata.rest.MetaDataRestApiClient;
import com.dorlatro.cfs.CfsOccupancy;
import com.dorlatro.db.DBOccupancy;
import com.dorlatro.metadata.Capture;
import com.dorlatro.metadata.DataTag;
import com.dorlatro.metadata.SessionMetaData;
import com.dorlatro.metadata.SessionMetaDataOrder;
import com.dorlatro.metadata.search.MetaDataCriteria;
import com.dorlatro.metadata.xml.SessionMetaDataXmlUtility;
import com.dorlatro.search.Page;
import com.dorlatro.security.KeyStoreService;

import java.io.IOException;
import java.net.URI;
import java.nio.file.Files;
import java.nio.file.Path;
import java.security.GeneralSecurityException;
import java.util.ArrayList;
import java.util.Date;
import java.util.Iterator;
import java.util.List;

import javax.xml.bind.JAXBException;

import org.apache.cxf.configuration.jsse.TLSClientParameters;

/**
 * Provides access to media repository meta data and recordings accessed through
 * REST clients.
 * 
 */
public class RestMediaRepositoryService implements MediaRepositoryService {

	/**
	 * Checked in the constructor to be http or https; the meta data client is built from it in
	 * open().
	 */
	private URI mdBaseUri;

	private URI cfsBaseUri;

	/**
	 * Both clients stay null while closed; isOpen() is true only when both are set.
	 */
	private MetaDataRestApiClient mdClient;

	private CfsRestApiClient cfsClient;

	/**
	 * The temporary XML file is deleted whether the export fails, the upload succeeds or the
	 * upload throws. The upload key comes from XmlCapture: the first capture's source id (or
	 * "mediaRepo" when there are no captures) and the session start time in milliseconds.
	 */
	protected void cacheInCfs(SessionMetaData smd) throws IOException {
		// Export meta data to an XML file
		Path xmlPath = Files.createTempFile("smd", ".xml");
		try {
			SessionMetaDataXmlUtility.toXmlFile(smd, xmlPath);
		} catch (JAXBException ex) {
			Files.delete(xmlPath);
			throw new IOException("Cannot export meta data", ex);
		}

		// Cache the XML file
		Capture xmlCapture = new XmlCapture(smd);
		try {
			cfsClient.add(smd.getSessionId(), xmlCapture.getSourceId(),
					xmlCapture.getOrdinalPosition(), xmlPath);
		} finally {
			Files.delete(xmlPath);
		}
	}

	/**
	 * Uploads each recording returned by the fetcher. A null path stops with an IOException, and
	 * files already uploaded stay in place for the caller to handle. The XML fetched from the
	 * source only signals that one exists; the uploaded XML is exported afresh from smd by
	 * cacheInCfs.
	 */
	private void addToCfs(MediaFileFetcher mediaFetcher, SessionMetaData smd)
			throws IOException {
		for (Capture capture : smd.getCaptures()) {
			Path recordingPath = mediaFetcher.get(smd, capture);
			if (recordingPath != null) {
				cfsClient.add(smd.getSessionId(), capture.getSourceId(),
						capture.getOrdinalPosition(), recordingPath);
			} else {
				throw new IOException("Invalid recording path: "
						+ recordingPath);
			}
		}

		Capture xmlCapture = new XmlCapture(smd);
		Path xmlPath = mediaFetcher.get(smd, xmlCapture);
		if (xmlPath != null) {
			cacheInCfs(smd);
		}
	}

	/**
	 * Best effort: each removal swallows its own IOException, so a missing XML file or recording
	 * does not stop the rest from being removed.
	 */
	private void removeFromCfs(SessionMetaData smd) {
		// Remove cached XML
		Capture xmlCapture = new XmlCapture(smd);
		try {
			cfsClient.remove(smd.getSessionId(), xmlCapture.getSourceId(),
					xmlCapture.getOrdinalPosition(), xmlCapture.getFileType()
							.getExtension());
		} catch (IOException ignored) {
		}
		// Remove recordings
		for (Capture capture : smd.getCaptures()) {
			try {
				cfsClient.remove(smd.getSessionId(), capture.getSourceId(),
						capture.getOrdinalPosition(), capture.getFileType()
								.getExtension());
			} catch (IOException ignored) {
			}
		}
	}

	/**
	 * Provide access to media repository accessed through REST web services.
	 */
	public RestMediaRepositoryService(String mdUri, String cfsUri) {
		// URI.create throws IllegalArgumentException on a malformed string before the scheme
		// checks run.
		this(URI.create(mdUri), URI.create(cfsUri));
	}

	/**
	 * Provide access to media repository accessed through REST web services.
	 */
	public RestMediaRepositoryService(URI mdBaseUri, URI cfsBaseUri) {
		if (mdBaseUri == null
				|| (!"http".equals(mdBaseUri.getScheme()) && !"https"
						.equals(mdBaseUri.getScheme()))) {
			throw new IllegalArgumentException("Bad meta data access URI: "
					+ mdBaseUri);
		}
		if (cfsBaseUri == null
				|| (!"http".equals(cfsBaseUri.getScheme()) && !"https"
						.equals(cfsBaseUri.getScheme()))) {
			throw new IllegalArgumentException("Bad CFS access URI: "
					+ cfsBaseUri);
		}

		this.mdBaseUri = mdBaseUri;
		this.cfsBaseUri = cfsBaseUri;
		this.mdClient = null;
		this.cfsClient = null;
	}

	@Override
	public void open() throws MediaRepositoryException {
		// Calling open() again while open keeps the existing clients.
		if (isOpen()) {
			return;
		}

		mdClient = new MetaDataRestApiClient(mdBaseUri);
		if ("https".equals(mdBaseUri.getScheme())) {
			try {
				TLSClientParameters tlsParams = new TLSClientParameters();
				tlsParams.setKeyManagers(KeyStoreService.getInstance()
						.getKeyManagers());
				tlsParams.setTrustManagers(KeyStoreService.getInstance()
						.getTrustManagers());
				mdClient.setTlsParameters(tlsParams);

			} catch (GeneralSecurityException e) {
				throw new MediaRepositoryException("Cannot enable TLS", e);
			}
		}

		cfsClient = new CfsRestApiClient(cfsBaseUri);
		if ("https".equals(cfsBaseUri.getScheme())) {
			try {
				TLSClientParameters tlsParams = new TLSClientParameters();
				tlsParams.setKeyManagers(KeyStoreService.getInstance()
						.getKeyManagers());
				tlsParams.setTrustManagers(KeyStoreService.getInstance()
						.getTrustManagers());
				cfsClient.setTlsParameters(tlsParams);

			} catch (GeneralSecurityException e) {
				throw new MediaRepositoryException("Cannot enable TLS", e);
			}
		}

		// If either probe fails, both clients are closed and nulled, so isOpen() is false and
		// open() can be tried again.
		try {
			mdClient.options();
			cfsClient.options();
		} catch (Exception ex) {
			close();
			throw new MediaRepositoryException(
					"No response from remote end", ex);
		}
	}

	@Override
	public void close() {
		// Safe to call when already closed; each client is closed only if set.
		if (mdClient != null) {
			mdClient.close();
			mdClient = null;
		}
		if (cfsClient != null) {
			cfsClient.close();
			cfsClient = null;
		}
	}

	@Override
	public boolean isOpen() {
		return (mdClient != null) && (cfsClient != null);
	}

	@Override
	public DBOccupancy getDbOccupancy() throws MediaRepositoryException {
		if (!isOpen()) {
			throw new IllegalStateException();
		}

		try {
			return mdClient.getOccupancy();
		} catch (IOException ex) {
			throw new MediaRepositoryException("Cannot determine occupancy of "
					+ mdBaseUri, ex);
		}
	}

	@Override
	public CfsOccupancy getFsOccupancy() throws MediaRepositoryException {
		if (!isOpen()) {
			throw new IllegalStateException();
		}

		try {
			return cfsClient.getOccupancy();
		} catch (IOException ex) {
			throw new MediaRepositoryException("Cannot determine occupancy of "
					+ cfsBaseUri, ex);
		}
	}

	/**
	 * This function cannot be implemented. To rebuild any mismatch between
	 * meta data database contents and recordings, iterate over
	 * {@link #iterable(MetaDataCriteria...)} and verify each meta data entry
	 * against the managed recordings through the {@link MediaFileFetcher}
	 * returned from {@link #fetcher()}.
	 */
	@Override
	public void rebuild(MediaRepositoryRebuildListener listener)
			throws MediaRepositoryException {
		throw new UnsupportedOperationException();
	}

	/**
	 * This function cannot be implemented. To rebuild any mismatch between
	 * meta data database contents and recordings, iterate over
	 * {@link #iterable(MetaDataCriteria...)} and verify each meta data entry
	 * against the managed recordings through the {@link MediaFileFetcher}
	 * returned from {@link #fetcher()}.
	 */
	@Override
	public void rebuild(MediaRepositoryRebuildListener listener,
			Date cutoffStartDateTime) throws MediaRepositoryException {
		throw new UnsupportedOperationException();
	}

	@Override
	public void cancelRebuild() {
		throw new UnsupportedOperationException();
	}

	@Override
	public Iterable<SessionMetaData> iterable(MetaDataCriteria... filters) {
		// Defaults to LIFO order, as the paged get does.
		return iterable(SessionMetaDataOrder.LIFO, filters);
	}

	@Override
	public Iterable<SessionMetaData> iterable(final SessionMetaDataOrder order,
			final MetaDataCriteria... filters) {
		if (!isOpen()) {
			throw new IllegalStateException();
		}

		// Each call to iterator() starts a new MetaDataIterator over this service, so the iterable
		// can be walked more than once. The open check runs only when the iterable is created.
		Iterable<SessionMetaData> result = new Iterable<SessionMetaData>() {

			@Override
			public Iterator<SessionMetaData> iterator() {
				return new MetaDataIterator(RestMediaRepositoryService.this,
						order, filters);
			}

		};
		return result;
	}

	@Override
	public Page<SessionMetaData> get(long pageNo, int pageSize,
			MetaDataCriteria... filters) throws MediaRepositoryException {
		return get(pageNo, pageSize, SessionMetaDataOrder.LIFO, filters);
	}

	@Override
	public Page<SessionMetaData> get(long pageNo, int pageSize,
			SessionMetaDataOrder order, MetaDataCriteria... filters)
			throws MediaRepositoryException {
		if (!isOpen()) {
			throw new IllegalStateException();
		}

		// Catches Throwable, so runtime failures in the client also reach the caller as
		// MediaRepositoryException.
		try {
			return mdClient.getSessionMetaData(pageNo, pageSize, order, filters);
		} catch (Throwable t) {
			throw new MediaRepositoryException("Cannot fetch meta data from "
					+ mdBaseUri, t);
		}
	}

	@Override
	public SessionMetaData refresh(SessionMetaData sessionMetaData)
			throws MediaRepositoryException {
		if (!isOpen()) {
			throw new IllegalStateException();
		}

		try {
			return mdClient.getSessionMetaData(sessionMetaData.getId());
		} catch (Throwable t) {
			throw new MediaRepositoryException("Cannot fetch meta data from "
					+ mdBaseUri, t);
		}
	}

	@Override
	public List<SessionMetaData> refresh(
			List<SessionMetaData> sessionMetaDataList)
			throws MediaRepositoryException {
		if (!isOpen()) {
			throw new IllegalStateException();
		}

		// Sessions the server no longer returns (null) are dropped, so the result can be shorter
		// than the input. It keeps the input order, and the first failure aborts the whole
		// refresh.
		List<SessionMetaData> smdList = new ArrayList<SessionMetaData>(
				sessionMetaDataList.size());

		try {
			for (SessionMetaData smd : sessionMetaDataList) {
				SessionMetaData rsmd = mdClient.getSessionMetaData(smd.getId());
				if (rsmd != null) {
					smdList.add(rsmd);
				}
			}
			return smdList;
		} catch (Throwable t) {
			throw new MediaRepositoryException("Cannot fetch meta data from "
					+ mdBaseUri, t);
		}
	}

	@Override
	public List<SessionMetaData> refresh(
			List<SessionMetaData> sessionMetaDataList,
			SessionMetaDataOrder order) throws MediaRepositoryException {
		// The order argument is ignored; the result follows the input list order.
		return refresh(sessionMetaDataList);
	}

	@Override
	public void add(MediaFileFetcher sourceMediaFetcher,
			SessionMetaData sourceMetaData) throws MediaRepositoryException {
		if (!isOpen()) {
			throw new IllegalStateException();
		}

		// Recordings go up before the meta data, so a session is never listed by the meta data
		// service without its files. If the server returns no URI for the new record, the uploaded
		// files are removed.
		try {
			addToCfs(sourceMediaFetcher, sourceMetaData);
		} catch (IOException ex) {
			throw new MediaRepositoryException(
					"Cannot add recordings to " + cfsBaseUri, ex);
		}

		URI uri = mdClient.createSessionMetaData(sourceMetaData);
		if (uri == null) {
			removeFromCfs(sourceMetaData);
			throw new MediaRepositoryException("Cannot add meta data to "
					+ mdBaseUri);
		}
	}

	@Override
	public void add(MediaFileFetcher sourceMediaFetcher,
			Iterable<SessionMetaData> sourceMetaDataIterable)
			throws MediaRepositoryException {
		if (!isOpen()) {
			throw new IllegalStateException();
		}

		// Sessions are added one at a time, and the first failure ends the loop. Sessions added
		// before it stay in both stores; only the failing session's files are removed.
		Iterator<SessionMetaData> iterator = sourceMetaDataIterable.iterator();
		while (iterator.hasNext()) {
			SessionMetaData smd = iterator.next();

			try {
				addToCfs(sourceMediaFetcher, smd);
			} catch (IOException ex) {
				removeFromCfs(smd);
				throw new MediaRepositoryException(
						"Cannot add recordings to " + cfsBaseUri, ex);
			}

			URI uri = mdClient.createSessionMetaData(smd);
			if (uri == null) {
				removeFromCfs(smd);
				throw new MediaRepositoryException("Cannot add meta data to "
						+ mdBaseUri);
			}
		}
	}

	@Override
	public void add(MediaRepositoryService sourceRepositoryService,
			SessionMetaData sourceMetaData) throws MediaRepositoryException {
		if (!isOpen()) {
			throw new IllegalStateException();
		}

		// The source's fetcher supplies the files, so recordings are read from the source
		// repository and uploaded here.
		MediaFileFetcher mediaFetcher = sourceRepositoryService.fetcher();
		add(mediaFetcher, sourceMetaData);
	}

	@Override
	public void add(MediaRepositoryService sourceRepositoryService,
			MetaDataCriteria... sourceMetaDataFilters)
			throws MediaRepositoryException {
		if (!isOpen()) {
			throw new IllegalStateException();
		}

		MediaFileFetcher mediaFetcher = sourceRepositoryService.fetcher();
		// Only source sessions matching the filters are copied, in the source's default iteration
		// order.
		Iterable<SessionMetaData> sourceMetaDataIterable = sourceRepositoryService
				.iterable(sourceMetaDataFilters);
		add(mediaFetcher, sourceMetaDataIterable);
	}

	@Override
	public void remove(SessionMetaData smd) throws MediaRepositoryException {
		if (!isOpen()) {
			throw new IllegalStateException();
		}

		// Meta data is removed first. Files are removed only after the server confirms, and that
		// removal is best effort.
		if (!mdClient.removeSessionMetaData(smd)) {
			throw new MediaRepositoryException(
					"Cannot remove meta data from " + mdBaseUri);
		}

		removeFromCfs(smd);
	}

	@Override
	public void remove(MetaDataCriteria... filters)
			throws MediaRepositoryException {
		if (!isOpen()) {
			throw new IllegalStateException();
		}

		// Sessions are removed as the iterator yields them. A failed removal stops the loop, and
		// sessions removed earlier stay removed.
		Iterator<SessionMetaData> iterator = iterable(filters).iterator();
		while (iterator.hasNext()) {
			SessionMetaData smd = iterator.next();

			if (!mdClient.removeSessionMetaData(smd)) {
				throw new MediaRepositoryException(
						"Cannot remove meta data from " + mdBaseUri);
			}

			removeFromCfs(smd);
		}
	}

	@Override
	public void setLock(SessionMetaData smd, boolean isLock)
			throws MediaRepositoryException {
		if (!isOpen()) {
			throw new IllegalStateException();
		}

		// A false return from the server is reported as a failure before any XML is refreshed.
		if (!mdClient.setLockFlag(smd, isLock)) {
			throw new MediaRepositoryException("Cannot update meta data in "
					+ mdBaseUri);
		}

		// Re-reads the server's copy so the cached XML holds the updated lock flag. IOException
		// from the upload is ignored, so the call succeeds even if the XML copy is stale.
		try {
			SessionMetaData dbSmd = mdClient.getSessionMetaData(smd.getId());
			if (dbSmd != null) {
				cacheInCfs(dbSmd);
			}
		} catch (IOException ignored) {
		}
	}

	@Override
	public void addTag(SessionMetaData smd, DataTag tag)
			throws MediaRepositoryException {
		if (!isOpen()) {
			throw new IllegalStateException();
		}

		// A null URI means the tag was not created; the XML is refreshed afterwards, in the same
		// way setLock does.
		URI uri = mdClient.createDataTag(smd, tag);
		if (uri == null) {
			throw new MediaRepositoryException("Cannot create data tags in "
					+ mdBaseUri);
		}

		try {
			SessionMetaData dbSmd = mdClient.getSessionMetaData(smd.getId());
			if (dbSmd != null) {
				cacheInCfs(dbSmd);
			}
		} catch (IOException ignored) {
		}
	}

	@Override
	public void updateTag(SessionMetaData smd, DataTag tag)
			throws MediaRepositoryException {
		if (!isOpen()) {
			throw new IllegalStateException();
		}

		// On success the XML copy is refreshed from the server's record, ignoring upload errors as
		// setLock does.
		if (!mdClient.updateDataTag(smd, tag)) {
			throw new MediaRepositoryException("Cannot update data tags in "
					+ mdBaseUri);
		}

		try {
			SessionMetaData dbSmd = mdClient.getSessionMetaData(smd.getId());
			if (dbSmd != null) {
				cacheInCfs(dbSmd);
			}
		} catch (IOException ignored) {
		}
	}

	@Override
	public void removeTag(SessionMetaData smd, DataTag tag)
			throws MediaRepositoryException {
		if (!isOpen()) {
			throw new IllegalStateException();
		}

		// On success the XML copy is refreshed from the server's record, ignoring upload errors as
		// setLock does.
		if (!mdClient.removeDataTag(smd, tag)) {
			throw new MediaRepositoryException("Cannot remove data tags from "
					+ mdBaseUri);
		}

		try {
			SessionMetaData dbSmd = mdClient.getSessionMetaData(smd.getId());
			if (dbSmd != null) {
				cacheInCfs(dbSmd);
			}
		} catch (IOException ignored) {
		}
	}

	@Override
	public long count(MetaDataCriteria... filters)
			throws MediaRepositoryException {
		if (!isOpen()) {
			throw new IllegalStateException();
		}

		// Asks for page 1 with a single item and reads its total, so the count never loads the
		// matching sessions.
		Page<SessionMetaData> page = get(1, 1, filters);
		return page.getItemsAvailable();
	}

	@Override
	public MediaFileFetcher fetcher() {
		if (!isOpen()) {
			throw new IllegalStateException();
		}

		// Each call returns a new fetcher that uses the current CFS client and the shared
		// CfsCache.
		return new RestMediaFileFetcher(cfsClient);
	}

	@Override
	public Path get(SessionMetaData smd, Capture capture)
			throws MediaRepositoryException {
		if (!isOpen()) {
			throw new IllegalStateException();
		}

		// An IOException from the cache or the download is wrapped with the CFS base URI in the
		// message.
		MediaFileFetcher fetcher = fetcher();
		try {
			return fetcher.get(smd, capture);
		} catch (IOException ex) {
			throw new MediaRepositoryException(
					"Cannot fetch recordings from " + cfsBaseUri, ex);
		}
	}
}
