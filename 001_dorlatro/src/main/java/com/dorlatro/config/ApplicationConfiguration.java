/*
 * Wraps an ApplicationProperties store with typed getters, validators and change notification. The
 * getAs methods read a key through getProperty and treat null or blank as missing: a required key
 * throws, and an optional one yields null. They then parse the trimmed text. The validateAs
 * methods throw IllegalArgumentException on bad values and return normally otherwise, for
 * subclasses to apply. setProperty and setPropertyList write into the shared properties, may
 * broadcast a JMX notification numbered from nSeqNo, and then call store(). List properties live
 * under keys formed from a base, a dot and an index.
 */
package com.dorlatro.config;

import com.dorlatro.db.JdbcURI;
import com.dorlatro.util.NetUtility;

import java.net.InetAddress;
import java.net.NetworkInterface;
import java.net.SocketException;
import java.net.URI;
import java.net.URISyntaxException;
import java.net.UnknownHostException;
import java.nio.file.Files;
import java.nio.file.LinkOption;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.Collections;
import java.util.Iterator;
import java.util.List;
import java.util.Set;
import java.util.Vector;
import java.util.concurrent.Executors;
import java.util.regex.PatternSyntaxException;

import javax.management.Notification;
import javax.management.NotificationBroadcasterSupport;

/**
 * Extends NotificationBroadcasterSupport so JMX listeners can register for the change
 * notifications sent by setProperty and setPropertyList.
 */
public class ApplicationConfiguration
	extends NotificationBroadcasterSupport
{
	// Tokenize given string with given separators
	protected String[] getAsTokens(String value, String separator)
	{
		// The separator is a regular expression and trailing empty tokens are dropped, so "a,b,,"
		// split on "," gives [a, b]. A dot or pipe separator must be escaped.
		String[] tokens = value.split(separator);
		return tokens;
	}

	// Characters permitted in an ID: letters, numbers and dots
	private static final String
		ALPHANUMERICDOT =
			"^[a-zA-Z0-9\\.]+$";

	// Interpret a property value as a trimmed string
	protected String getAsString(String key, boolean isOptional)
	{
		String value = getProperty(key);
		// Blank values count as missing: "   " throws for a required key and yields null for an
		// optional one.
		if ( value == null || value.trim().isEmpty())
		{
			if ( !isOptional )
				throw new IllegalArgumentException("Missing value for " + key);
			return null;
		}
		return value.trim();
	}
	protected String getAsString(String key)
	{
		return getAsString(key, false);
	}

	// Interpret a property value as an unsigned integer value
	protected Integer getAsUnsignedInt(String key, boolean isOptional)
	{
		String value = getProperty(key);
		if ( value == null || value.trim().isEmpty())
		{
			if ( !isOptional )
				throw new IllegalArgumentException("Missing value for " + key);
			return null;
		}
		else
		{
			try {
				// Parsing uses the trimmed text, and a negative value is negated, so " -42" yields
				// 42. Non-numeric text such as "4x" becomes an IllegalArgumentException with the
				// NumberFormatException as its cause.
				int i = Integer.parseInt(value.trim());
				if ( 0 > i )
					i *= -1;
				return i;
			} catch (NumberFormatException e) {
				throw new IllegalArgumentException("Invalid value for " + key, e);
			}
		}
	}
	protected Integer getAsUnsignedInt(String key)
	{
		return getAsUnsignedInt(key, false);
	}

	// Interpret a property value as an unsigned long value
	protected Long getAsUnsignedLong(String key, boolean isOptional)
	{
		String value = getProperty(key);
		if ( value == null || value.trim().isEmpty())
		{
			if ( !isOptional )
				throw new IllegalArgumentException("Missing value for " + key);
			return null;
		}
		else
		{
			try {
				// Same rule as getAsUnsignedInt but over the long range, so "-7" yields 7.
				long i = Long.parseLong(value.trim());
				if ( 0 > i )
					i *= -1;
				return i;
			} catch (NumberFormatException e) {
				throw new IllegalArgumentException("Invalid value for " + key, e);
			}
		}
	}
	protected Long getAsUnsignedLong(String key)
	{
		return getAsUnsignedLong(key, false);
	}

	/**
	 * Checks an already parsed value. With includeZero the floor is 0, otherwise 1, and there is
	 * no upper bound. The one-argument overload allows zero.
	 */
	protected void validateAsUnsignedInt(int i, boolean includeZero)
	{
		if ( includeZero )
		{
			if ( 0 > i )
				throw new IllegalArgumentException("Invalid. Positive integers are permited.");
		}
		else
		{
			if ( 1 > i )
				throw new IllegalArgumentException("Invalid. Positive integers > 0 are permited.");
		}
	}
	protected void validateAsUnsignedInt(int i)
	{
		validateAsUnsignedInt(i, true);
	}

	/**
	 * Long counterpart of validateAsUnsignedInt, with the same floors of 0 or 1.
	 */
	protected void validateAsUnsignedLong(long l, boolean includeZero)
	{
		if ( includeZero )
		{
			if ( 0 > l )
				throw new IllegalArgumentException("Invalid. Positive integers are permited.");
		}
		else
		{
			if ( 1 > l )
				throw new IllegalArgumentException("Invalid. Positive integers > 0 are permited.");
		}
	}
	protected void validateAsUnsignedLong(long l)
	{
		validateAsUnsignedLong(l, true);
	}

	// Interpret a property value as a Boolean value
	protected Boolean getAsBoolean(String key, boolean isOptional)
	{
		String value = getProperty(key);
		if ( value == null || value.trim().isEmpty())
		{
			if ( !isOptional )
				throw new IllegalArgumentException("Missing value for " + key);
			return null;
		}
		else
		{
			// Only the exact trimmed strings yes and true give true. The comparison is
			// case-sensitive, so "TRUE" or "1" give false rather than an error.
			return "yes".equals(value.trim()) || "true".equals(value.trim());
		}
	}
	protected Boolean getAsBoolean(String key)
	{
		return getAsBoolean(key, false);
	}

	protected void validateAsPercent(int i)
	{
		validateAsPercent(i, true);
	}
	protected void validateAsPercent(int i, boolean includeZero)
	{
		// The lower bound is 0 or 1 depending on includeZero, and 100 is accepted in both cases.
		// With includeZero false, 0 fails while 1 through 100 pass.
		int lb = includeZero ? 0 : 1;
		if ( lb > i || i > 100 )
			throw new IllegalArgumentException("Invalid. " + lb + "% to 100% are permited.");
	}

	protected void validateAsId(String id)
	{
		if ( id == null || id.trim().isEmpty() )
			throw new IllegalArgumentException("Specify an ID");
		// matches needs the whole string to fit the pattern. The blank check above trims but this
		// test does not, so " node.1" fails here while "node.1" passes.
		if ( !id.matches(ALPHANUMERICDOT) )
			throw new IllegalArgumentException("Invalid ID. Only letters, numbers and . are permited.");
	}

	protected void validateAsUser(String user)
	{
		if ( user == null || user.trim().isEmpty() )
			throw new IllegalArgumentException("Specify a user");
	}

	protected void validateAsPassword(String password)
	{
		if ( password == null || password.trim().isEmpty() )
			throw new IllegalArgumentException("Specify a password");
	}

	protected void validateAsNetworkInterface(String niName)
	{
		try {
			// getByName returns null when no interface has that name, such as an unknown "eth9". A
			// SocketException from the lookup is rethrown with its message.
			if ( NetworkInterface.getByName(niName) == null )
				throw new IllegalArgumentException("No such network interface: " + niName);
		} catch (SocketException e) {
			throw new IllegalArgumentException(e.getMessage(), e);
		}
	}

	protected void validateAsIp(String ipAddress)
	{
		if ( ipAddress == null || ipAddress.trim().isEmpty() )
			throw new IllegalArgumentException("Specify an IP address");
		// The pattern requires four dot-separated groups of one to three digits, each at most 255.
		// getByName then gives a final check, and its UnknownHostException becomes an
		// IllegalArgumentException.
		if ( !ipAddress.matches("(([0-1]?[0-9]{1,2}\\.)|(2[0-4][0-9]\\.)|(25[0-5]\\.)){3}(([0-1]?[0-9]{1,2})|(2[0-4][0-9])|(25[0-5]))") )
			throw new IllegalArgumentException("Invalid IP address format. Should be a.b.c.d");
		try {
			InetAddress.getByName(ipAddress);
		} catch (UnknownHostException e) {
			throw new IllegalArgumentException(e.getMessage(), e);
		}
	}

	protected void validateAsMulticastIp(String ipAddress)
	{
		if ( ipAddress == null || ipAddress.trim().isEmpty() )
			throw new IllegalArgumentException("Specify an IP address");
		if ( !ipAddress.matches("(([0-1]?[0-9]{1,2}\\.)|(2[0-4][0-9]\\.)|(25[0-5]\\.))"+
				"{3}(([0-1]?[0-9]{1,2})|(2[0-4][0-9])|(25[0-5]))") )
			throw new IllegalArgumentException("Invalid IP address format. Should be a.b.c.d");
		try {
			InetAddress ia = InetAddress.getByName(ipAddress);
			if ( !ia.isMulticastAddress() )
				throw new IllegalArgumentException("Specify a multicast IP address");
		} catch (UnknownHostException e) {
			throw new IllegalArgumentException(e.getMessage(), e);
		}
	}

	protected void validateAsExistingHostname(String hostname)
	{
		if ( hostname == null || hostname.trim().isEmpty() )
			throw new IllegalArgumentException("Specify a host name");
		try {
			// Unlike validateAsHostname, this resolves the name, so it can block on a DNS lookup
			// and fails for names that do not resolve.
			InetAddress.getByName(hostname);
		} catch (UnknownHostException e) {
			throw new IllegalArgumentException(e.getMessage(), e);
		}
	}

	protected void validateAsHostname(String hostname)
	{
		if ( hostname == null || hostname.trim().isEmpty() )
			throw new IllegalArgumentException("Specify a host name");
		try {
			// The name is placed in a dummy authority with user info and a port, so java.net.URI
			// attempts a server-based parse. A name with an underscore is kept as a registry-based
			// authority and getHost returns null, while a name with a space throws
			// URISyntaxException.
			URI u = new URI("my://userinfo@" + hostname + ":80");
			if ( u.getHost() == null )
				throw new IllegalArgumentException("Invalid host name");
		} catch (URISyntaxException e) {
			throw new IllegalArgumentException(e.getMessage(), e);
		}
	}

	protected void validateAsPort(int port)
	{
		// The accepted range is 1 to 65535, so 0 and negatives fail.
		if ( 0 >= port || 65535 < port )
			throw new IllegalArgumentException("Invalid port. Must be between 0 and 65535 inclusive.");
	}

	protected void validateAsEvenPort(int port)
	{
		validateAsPort(port);
		// The range is checked first, so 0 fails as out of range before parity is tested. 5004
		// passes and 5005 fails.
		if ( 0 != (port % 2) )
			throw new IllegalArgumentException("Invalid port. Must be between 0 and 65535 inclusive and even.");
	}

	protected void validateAsPortRegex(String portRegex, int minPort, int maxPort)
	{
		if ( portRegex == null || portRegex.trim().isEmpty() )
			throw new IllegalArgumentException("Specify a port regex");
		try {
			// NetUtility.getPortList expands the expression into ports. An empty result and an
			// invalid pattern both become IllegalArgumentException, and each port must lie within
			// 1 to 65535 and within minPort to maxPort.
			List<Integer> portList = NetUtility.getPortList(portRegex);
			if ( portList.isEmpty() )
				throw new IllegalArgumentException("Invalid port regex " + portRegex);
			for ( Integer port : portList )
			{
				validateAsPort(port);
				if ( port < minPort || port > maxPort )
					throw new IllegalArgumentException("Port " + port +
							" is out of range. Must be between " +
							minPort + " and " + maxPort + " inclusive.");
			}
		} catch (PatternSyntaxException e) {
			throw new IllegalArgumentException("Invalid port regex " + portRegex, e);
		}
	}
	protected void validateAsPortRegex(String portRegex)
	{
		// The default bounds equal the full port range, so only the per-port checks apply.
		validateAsPortRegex(portRegex, 1, 65535);
	}

	protected void validateAsEvenPortRegex(String portRegex, int minPort, int maxPort)
	{
		validateAsPortRegex(portRegex, minPort, maxPort);
		// The list is expanded a second time, after the range checks pass, to test each port for
		// evenness.
		List<Integer> portList = NetUtility.getPortList(portRegex);
		for ( Integer port : portList )
		{
			validateAsEvenPort(port);
		}
	}
	protected void validateAsEvenPortRegex(String portRegex)
	{
		// 2 and 65534 are the lowest and highest even ports that validateAsEvenPort accepts.
		validateAsEvenPortRegex(portRegex, 2, 65534);
	}

	protected void validateAsRtpPt(int payloadType)
	{
		// -1 passes along with 0 through 127, so -2 and 128 fail.
		if ( -1 > payloadType || 127 < payloadType )
			throw new IllegalArgumentException("Invalid RTP payload type. Must be between -1 and 127 inclusive.");
	}

	protected void validateAsTimeout(long timeout)
	{
		// The default bounds reject only negative timeouts.
		validateAsTimeout(timeout, 0, Long.MAX_VALUE);
	}

	protected void validateAsTimeout(long timeout, long min, long max)
	{
		if ( min > timeout || max < timeout )
			throw new IllegalArgumentException("Invalid timeout. Must be between " +
					min + " and " + max + " inclusive.");
	}

	protected void validateAsDir(String dirName)
	{
		if ( dirName == null || dirName.trim().isEmpty() )
			throw new IllegalArgumentException("Specify a directory name");
		Path dir = Paths.get(dirName);
		// Existence is tested without following links, so a dangling symbolic link counts as
		// existing. isDirectory then follows links, so a link to a directory passes.
		if ( !Files.exists(dir, LinkOption.NOFOLLOW_LINKS) )
			throw new IllegalArgumentException("Directory does not exist");
		if ( !Files.isDirectory(dir) )
			throw new IllegalArgumentException("Not a directory: " + dir.toString());
	}

	protected void validateAsFile(String fileName)
	{
		if ( fileName == null || fileName.trim().isEmpty() )
			throw new IllegalArgumentException("Specify a file name");
		Path file = Paths.get(fileName);
		if ( !Files.exists(file, LinkOption.NOFOLLOW_LINKS) )
			throw new IllegalArgumentException("File does not exist");
		// Both checks skip link resolution, so a symbolic link fails as "Not a file" even when it
		// points to a regular file.
		if ( !Files.isRegularFile(file, LinkOption.NOFOLLOW_LINKS) )
			throw new IllegalArgumentException("Not a file: " + file.toString());
	}

	protected void validateAsUri(String uri)
	{
		if ( uri == null || uri.trim().isEmpty() )
			throw new IllegalArgumentException("Specify a URI");
		try {
			URI u = new URI(uri);
			if ( u.getScheme() == null ||
					(!("file".equals(u.getScheme())) &&
							!("embedded".equals(u.getScheme())) &&
							(u.getHost() == null || 0 > u.getPort())))
				throw new IllegalArgumentException("Not a valid URI");
		} catch (URISyntaxException e) {
			throw new IllegalArgumentException("Bad URI: " + e.getMessage(), e);
		}
	}

	protected void validateAsUri(String uri, String scheme)
	{
		if ( uri == null || uri.trim().isEmpty() )
			throw new IllegalArgumentException("Specify a URI");
		if ( scheme == null || scheme.trim().isEmpty() )
			throw new IllegalArgumentException("Specify a URI scheme");
		try {
			URI u = new URI(uri);
			// Same rule as the one-argument form, plus the scheme must equal the given one
			// exactly. URI keeps the scheme as written, so HTTP does not match http.
			if ( u.getScheme() == null ||
					!scheme.equals(u.getScheme()) ||
					(!("file".equals(u.getScheme())) &&
							!("embedded".equals(u.getScheme())) &&
							(u.getHost() == null || 0 > u.getPort())))
				throw new IllegalArgumentException("Not a valid URI");
		} catch (URISyntaxException e) {
			throw new IllegalArgumentException("Bad URI: " + e.getMessage(), e);
		}
	}

	protected void validateAsJdbcUri(String uri)
	{
		if ( uri == null || uri.trim().isEmpty() )
			throw new IllegalArgumentException("Specify a URI");
		try {
			URI u = new URI(uri);
			// A string such as jdbc:vendor:... parses as a URI whose scheme is jdbc. The URI is
			// then handed to JdbcURI, and a null driver from it means rejection.
			if ( u.getScheme() == null ||
					!("jdbc".equals(u.getScheme())))
				throw new IllegalArgumentException("Not a valid URI");
			JdbcURI ju = new JdbcURI(u);
			if ( ju.getDriver() == null )
				throw new IllegalArgumentException("Not a valid JDBC URI");
		} catch (URISyntaxException e) {
			throw new IllegalArgumentException("Bad JDBC URL: " + e.getMessage(), e);
		}
	}

	protected void validateAsRemoteJdbcUri(String uri)
	{
		if ( uri == null || uri.trim().isEmpty() )
			throw new IllegalArgumentException("Specify a URI");
		try {
			URI u = new URI(uri);
			if ( u.getScheme() == null ||
					!("jdbc".equals(u.getScheme())))
				throw new IllegalArgumentException("Not a valid URI");
			JdbcURI ju = new JdbcURI(u);
			// Besides a driver, JdbcURI must report a host and a non-negative port. A URI for
			// which it reports no host or a negative port fails.
			if ( ju.getDriver() == null ||
					ju.getHost() == null || 0 > ju.getPort() )
				throw new IllegalArgumentException("Not a valid JDBC URI");
		} catch (URISyntaxException e) {
			throw new IllegalArgumentException("Bad JDBC URL: " + e.getMessage(), e);
		}
	}


	/**
	 * Backing store shared by every getter and setter. It is assigned only in the constructor and
	 * is never null afterwards.
	 */
	private ApplicationProperties appProperties;
	/**
	 * When false, the setters build no notifications and the sequence counter does not advance.
	 * setPropertyList then returns null.
	 */
	private boolean notify;

	public ApplicationConfiguration(
			ApplicationProperties appProperties)
	{
		// NotificationBroadcasterSupport hands each listener call to this executor. Listeners
		// therefore run on one background thread, in submission order, asynchronously to the
		// setter that sent the notification.
		super(Executors.newSingleThreadExecutor());
		if ( appProperties == null )
			throw new IllegalArgumentException("Specify application properties");
		this.appProperties = appProperties;
		notify = true;
		// Sequence numbers start at 1 and rise by one per notification sent.
		nSeqNo = 1;
	}

	// Enable/disable notification when set/reset is performed
	public void setNotify(boolean notify)
	{
		this.notify = notify;
	}

	// Access a single-instance property
	public String getProperty(String key)
	{
		return appProperties.getProperty(key);
	}
	public String getProperty(String key, String defaultValue)
	{
		return appProperties.getProperty(key, defaultValue);
	}

	// Access a multiple-instance property
	public Vector<String> getPropertyList(String keyBase)
	{
		Vector<String> valueList = new Vector<String>();

		// The trailing dot keeps base hosts from matching hostsBackup.0. Keys such as hosts.0 and
		// hosts.1 are collected, and deeper keys like hosts.a.b also match.
		String dottedKeyBase = keyBase + ".";

		Vector<String> keyList = new Vector<String>();

		Set<Object> keySet = appProperties.keySet();
		for ( Object k : keySet )
		{
			String sk = (String)k;
			if ( !sk.startsWith(dottedKeyBase) )
				continue;
			keyList.add(sk);
		}

		// With no matching keys, an empty vector is returned, never null.
		if (keyList.isEmpty())
			return valueList;

		// The order of the result is set by PropertyListKeyComparator, not by the hashtable's
		// iteration order.
		Collections.sort(keyList, new PropertyListKeyComparator());

		for ( String key : keyList )
		{
			valueList.add(appProperties.getProperty(key));
		}

		return valueList;
	}

	// Access notification framework
	private int nSeqNo;

	public String setProperty(String key, String value)
	{
		// Properties.setProperty returns the previous value, or null when the key is new.
		String oldValue = (String)appProperties.setProperty(key, value);
		if ( notify )
		{
			// The new value is read back through getProperty, and the counter advances only when a
			// notification is built.
			Notification n = new ApplicationPropertyChangeNotification(this, nSeqNo++, System.currentTimeMillis(), key,
						oldValue, getProperty(key));

			sendNotification(n);
		}
		// store() runs after the notification is queued, whether or not notify is set.
		appProperties.store();
		return oldValue;
	}

	public Vector<String> setPropertyList(String keyBase, Vector<String> valueList)
	{
		Vector<String> oldValueList = null;
		if ( notify )
		{
			// The old list is captured before the keys are removed. With notify off it stays null,
			// and null is returned.
			oldValueList = getPropertyList(keyBase);
		}

		String dottedKeyBase = keyBase + ".";
		Set<Object> keySet = appProperties.keySet();
		Iterator<Object> keySetIter = keySet.iterator();
		// Removing through the key-set iterator deletes entries from the backing properties. Every
		// key under the prefix goes, so a shorter new list leaves no stale indexes behind.
		while ( keySetIter.hasNext() )
		{
			String skey = (String)keySetIter.next();
			if ( !skey.startsWith(dottedKeyBase) )
				continue;
			keySetIter.remove();
		}

		// Values are rewritten with indexes from 0, so [a, b] under hosts gives hosts.0=a and
		// hosts.1=b regardless of the former key names.
		int idx = 0;
		for ( String value : valueList )
		{
			String key = dottedKeyBase + idx;
			appProperties.setProperty(key, value);
			idx++;
		}

		if ( notify )
		{
			// The new list is read back through getPropertyList, so both lists in the notification
			// share one ordering.
			Vector<String> newValueList =
					getPropertyList(keyBase);

			Notification n = new ApplicationPropertyListChangeNotification(this, nSeqNo++, System.currentTimeMillis(), keyBase,
						oldValueList, newValueList);

			sendNotification(n);
		}

		appProperties.store();
		return oldValueList;
	}
}
