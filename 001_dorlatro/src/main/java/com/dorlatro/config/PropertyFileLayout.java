package com.dorlatro.config;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.Properties;
import java.util.Set;
import java.util.TreeSet;

/**
 * The layout of a properties file: the order of its properties, and the comments and blank lines between them.
 * <P>
 * {@link PersistentProperties#store()} writes its properties in this layout, so that a saved file reads like
 * the file that was shipped. Properties that the layout does not name follow at the end, in key order.
 *
 */
public class PropertyFileLayout {

	// One line (or, for a property list, a group of lines) of the layout
	private static class Entry {
		final String key;       // property key, list key base, or comment text
		final boolean isList;   // key is the base of keyBase.0, keyBase.1, ...
		final boolean isComment;

		Entry(String key, boolean isList, boolean isComment) {
			this.key = key;
			this.isList = isList;
			this.isComment = isComment;
		}
	}

	private final List<Entry> entries = new ArrayList<Entry>();

	/**
	 * Lay out a single-instance property.
	 */
	public void property(String key) {
		property(key, false);
	}

	/**
	 * Lay out a property; if isList, all the properties <i>key</i>.0, <i>key</i>.1, ... in index order.
	 */
	public void property(String key, boolean isList) {
		entries.add(new Entry(key, isList, false));
	}

	/**
	 * Lay out a comment line.
	 */
	public void comment(String text) {
		entries.add(new Entry(text, false, true));
	}

	/**
	 * Lay out a blank line.
	 */
	public void spacer() {
		entries.add(new Entry(null, false, false));
	}

	/**
	 * The lines (each ending with a line separator) of the given properties in this layout.
	 */
	public Iterable<String> iterable(Properties p) {
		String eol = System.lineSeparator();
		List<String> lines = new ArrayList<String>();
		Set<String> written = new HashSet<String>();
		for (Entry e : entries) {
			if (e.isComment) {
				lines.add("# " + e.key + eol);
			}
			else if (e.key == null) {
				lines.add(eol);
			}
			else if (e.isList) {
				List<String> keyList = new ArrayList<String>();
				for (String k : p.stringPropertyNames()) {
					if (k.startsWith(e.key + ".") && !written.contains(k)) keyList.add(k);
				}
				Collections.sort(keyList, new PropertyListKeyComparator());
				for (String k : keyList) {
					lines.add(toLine(k, p.getProperty(k)) + eol);
					written.add(k);
				}
			}
			else if (p.getProperty(e.key) != null && !written.contains(e.key)) {
				lines.add(toLine(e.key, p.getProperty(e.key)) + eol);
				written.add(e.key);
			}
		}
		for (String k : new TreeSet<String>(p.stringPropertyNames())) {
			if (!written.contains(k)) lines.add(toLine(k, p.getProperty(k)) + eol);
		}
		return lines;
	}

	// key=value, escaped as Properties.load(Reader) reads it back
	private static String toLine(String key, String value) {
		return escape(key, true) + "=" + escape(value, false);
	}

	private static String escape(String s, boolean isKey) {
		StringBuilder sb = new StringBuilder();
		for (int i = 0; i < s.length(); i++) {
			char c = s.charAt(i);
			switch (c) {
			case '\\': sb.append("\\\\"); break;
			case '\t': sb.append("\\t"); break;
			case '\n': sb.append("\\n"); break;
			case '\r': sb.append("\\r"); break;
			case '\f': sb.append("\\f"); break;
			case ' ':
				if (isKey || i == 0) sb.append('\\');
				sb.append(c);
				break;
			case '=': case ':': case '#': case '!':
				sb.append('\\').append(c);
				break;
			default:
				sb.append(c);
			}
		}
		return sb.toString();
	}

}
