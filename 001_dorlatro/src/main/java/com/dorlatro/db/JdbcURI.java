package com.dorlatro.db;

import java.net.URI;
import java.net.URISyntaxException;

public class JdbcURI {
	private URI schemeUri;
	private URI driverUri;
	private URI transportUri;

	private String getPath() {
		String path = transportUri != null ? transportUri.getPath() : driverUri.getPath();
		// An opaque URI such as mem:dir/db has a null path, so its scheme-specific part is
		// reparsed to give dir/db; if that parse fails, the path falls back to empty.
		if (path == null && transportUri != null && "mem".equals(transportUri.getScheme())) {
			// If mem url has a scheme, then need to parse scheme specific part as the path.
			try {
				URI subUri = new URI(transportUri.getSchemeSpecificPart());
				path = subUri.getPath();
			} catch (URISyntaxException e) {
				path = null;
			}
		}
		// Returning an empty string rather than null lets the callers below use indexOf without
		// null checks.
		return path == null ? "" : path;
	}

	public static JdbcURI create(String uri) {
		try {
			return new JdbcURI(new URI(uri));
		} catch (URISyntaxException e) {
			throw new IllegalArgumentException(e.getMessage(), e);
		}
	}

	public JdbcURI(URI uri) throws URISyntaxException {
		this.schemeUri = uri;
		driverUri = new URI(schemeUri.getRawSchemeSpecificPart());
		// A host on the driver layer marks a hierarchical URL with no transport layer. Otherwise
		// the remainder must itself parse as a URI, or the constructor throws.
		if (driverUri.getHost() != null) {
			transportUri = null;
		} else {
			transportUri = new URI(driverUri.getRawSchemeSpecificPart());
		}
	}

	public URI getSchemeUri() {
		return schemeUri;
	}

	public URI getDriverUri() {
		return driverUri;
	}

	public URI getTransportUri() {
		return transportUri;
	}

	public String getScheme() {
		return schemeUri.getScheme();
	}
	
	public String getDriver() {
		return driverUri.getScheme();
	}
	
	public String getTransport() {
		return transportUri != null ? transportUri.getScheme() : null;	
	}
	
	public String getHost() {
		return transportUri != null ? transportUri.getHost() : driverUri.getHost();	
	}
	
	public int getPort() {
		return transportUri != null ? transportUri.getPort() : driverUri.getPort();	
	}
	
	public String getDbDir() {
		String dir = getPath();
		// For /dir/db;x=1 this yields /dir, while a path with no slash, or whose only slash comes
		// first, yields null.
		if (dir.indexOf('/') >= 0) {
			dir = dir.substring(0, dir.lastIndexOf('/'));
		} else {
			dir = "";
		}
		return dir.isEmpty() ? null : dir;
	}
	
	public String getDbName() {
		String name = getPath();
		if (name.indexOf('/') >= 0) {
			name = name.substring(name.lastIndexOf('/') + 1);
		}
		if (name.indexOf(';') >= 0) {
			name = name.substring(0, name.indexOf(';'));
		}
		return name;
	}
	
	public String getDbParams() {
		String params = getPath();
		if (params.indexOf(';') >= 0) {
			params = params.substring(params.indexOf(';') + 1);
		} else {
			params = "";
		}
		return params.isEmpty() ? null : params;
	}
	
	public String toASCIIString() {
		return schemeUri.toASCIIString();
	}
	
	@Override
	public String toString() {
		return schemeUri.toString();
	}
}
