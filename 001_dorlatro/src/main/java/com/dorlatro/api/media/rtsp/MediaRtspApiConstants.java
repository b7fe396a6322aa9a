package com.dorlatro.api.media.rtsp;

/** This class contains a bunch of constants which act as a single point of definition
 * for API paths, HREFs and the like.
 */
public class MediaRtspApiConstants {

	// -------------------------------------------------------------------------
	//
	// This is the user agent we insert into the USER-AGENT header.
	
	public static final String USER_AGENT = "Total Recall VR RTSP API Client";
	
	// -------------------------------------------------------------------------
	//
	// These are the tokens and values for path definition.
	
	public static final String API_VERSION = "1";
	public static final String API_LATEST  = "latest";
	
	/**
	 * These names must match the brace placeholders in PATH_SESSION and PATH_STREAM.
	 */
	public static final String TOKEN_SESSION_ID = "sid";
	public static final String TOKEN_STREAM_ID = "mid";
	
	// -------------------------------------------------------------------------
	//
	// These are the paths we care about. Note that paths and hrefs are, in most
	// cases, different. The former are used to match against incoming URIs and
	// the latter are used to create outgoing URIs (for such as responses back).
	
	public static final String PATH_CONTEXT = "/monitor";
	public static final String PATH_BASE = "/rtsp/api";
	/**
	 * Template with a regex placeholder: it matches "/rtsp/api/1" or "/rtsp/api/latest".
	 */
	public static final String PATH_API = PATH_BASE + "/{v: " + API_VERSION + "|" + API_LATEST + "}";
	public static final String PATH_API_VERSION = PATH_BASE + "/" + API_VERSION;
	public static final String PATH_API_LATEST = PATH_BASE + "/" + API_LATEST;
	public static final String PATH_SESSIONS = "sessions";
	/**
	 * Session and stream paths are relative, without a leading slash, so each HREF joins them with
	 * "/".
	 */
	public static final String PATH_SESSION = PATH_SESSIONS + "/{" + TOKEN_SESSION_ID + "}";
	public static final String PATH_STREAMS = PATH_SESSION + "/streams";
	public static final String PATH_STREAM = PATH_STREAMS + "/{" + TOKEN_STREAM_ID + "}";
	
	public static final String HREF_SESSIONS = PATH_API_VERSION + "/" + PATH_SESSIONS;
	public static final String HREF_SESSION = PATH_API_VERSION + "/" + PATH_SESSION;
	public static final String HREF_STREAMS = PATH_API_VERSION + "/" + PATH_STREAMS;
	/**
	 * Expands to "/rtsp/api/1/sessions/{sid}/streams/{mid}". Every HREF names version 1, never
	 * "latest".
	 */
	public static final String HREF_STREAM = PATH_API_VERSION + "/" + PATH_STREAM;

}
