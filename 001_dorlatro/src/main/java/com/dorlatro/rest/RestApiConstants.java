package com.dorlatro.rest;

/**
 * Constants shared by the REST API clients and their services.
 */
public class RestApiConstants {

	// Media types
	public static final String MEDIA_TYPE_HAL_JSON = "application/hal+json";

	// Paging query parameters
	public static final String QUERY_PAGE_NO = "pageNo";
	public static final String QUERY_PAGE_SIZE = "pageSize";
	public static final String QUERY_FILTER = "filter";

	// Request headers
	public static final String HEADER_USER_AGENT = "user-agent";
	public static final String HEADER_DATE = "date";
}
