/*
 * Multi-value body attribute "r-adjsite" that keeps a list of adjacent sites. Each site is parsed
 * from nine space-separated hexadecimal tokens into a SiteAttributes record. Every value, whether
 * it comes through a constructor or addValue, is added to the list and is also passed to
 * IssiBodyMultiValueAttribute, so the list gains one entry per value passed.
 */
package com.dorlatro.protocol.issi.body.rfss;

import com.dorlatro.protocol.issi.IssiChannelId;
import com.dorlatro.protocol.issi.IssiRfssId;
import com.dorlatro.protocol.issi.IssiSiteId;
import com.dorlatro.protocol.issi.IssiSystemId;
import com.dorlatro.protocol.issi.IssiWcanId;
import com.dorlatro.protocol.issi.body.IssiBodyMultiValueAttribute;

import java.util.LinkedList;
import java.util.List;

public class IssiRAdjecentSite extends IssiBodyMultiValueAttribute {
	public static final String FIELD = "r-adjsite";
	public static final String COMPACT_FIELD = "r-as";
	
	/**
	 * This is an inner class, not a static one, so instances are created through an
	 * IssiRAdjecentSite object. The empty constructor leaves every ID field null, and toString
	 * needs them all set.
	 */
	public class SiteAttributes {
		public int ira;
		public IssiWcanId wcanId;
		public IssiSystemId systemId;
		public IssiRfssId rfssId;
		public IssiSiteId siteId;
		public IssiChannelId channelT;
		public IssiChannelId channelR;
		public int servClass;
		public int signaling;
		
		public SiteAttributes() {
			// Empty Constructor for nested class
		}
		
		/**
		 * The tokens are read as hex in this order: IRA, WCAN, system, RFSS, site, T channel, R
		 * channel, servClass and signaling. Trimming allows spaces at either end, but the spaces
		 * between tokens must be single, because exactly nine tokens are required.
		 */
		public SiteAttributes(String value) {
			String[] valueParts = value.trim().split(" ");
			
			if (valueParts.length != 9) throw new IllegalArgumentException("Bad site attributes");
			
			try {
				// The mask keeps the low eight bits. For example, "1FF" parses to 511, is stored
				// as 255, and toString prints it back as "FF".
				ira = Integer.parseInt(valueParts[0], 16) & 0xFF;
			} catch (NumberFormatException ex) {
				throw new IllegalArgumentException("Bad IRA value: " + valueParts[0]);
			}

			// The catch covers both a NumberFormatException from parseInt and any
			// IllegalArgumentException from the ID constructor, and reports either one as a bad
			// token.
			try {
				wcanId = new IssiWcanId(Integer.parseInt(valueParts[1], 16));
			} catch (IllegalArgumentException ex) {
				throw new IllegalArgumentException("Bad WCAN ID value: " + valueParts[1]);
			}

			try {
				systemId = new IssiSystemId(Integer.parseInt(valueParts[2], 16));
			} catch (IllegalArgumentException ex) {
				throw new IllegalArgumentException("Bad System ID value: " + valueParts[2]);
			}

			try {
				rfssId = new IssiRfssId(Integer.parseInt(valueParts[3], 16));
			} catch (IllegalArgumentException ex) {
				throw new IllegalArgumentException("Bad RFSS ID value: " + valueParts[3]);
			}

			try {
				siteId = new IssiSiteId(Integer.parseInt(valueParts[4], 16));
			} catch (IllegalArgumentException ex) {
				throw new IllegalArgumentException("Bad Site ID value: " + valueParts[4]);
			}

			try {
				channelT = new IssiChannelId(Integer.parseInt(valueParts[5], 16));
			} catch (IllegalArgumentException ex) {
				throw new IllegalArgumentException("Bad T Channel ID value: " + valueParts[5]);
			}

			try {
				channelR = new IssiChannelId(Integer.parseInt(valueParts[6], 16));
			} catch (IllegalArgumentException ex) {
				throw new IllegalArgumentException("Bad R Channel ID value: " + valueParts[6]);
			}

			try {
				servClass = Integer.parseInt(valueParts[7], 16) & 0xFF;
			} catch (NumberFormatException ex) {
				throw new IllegalArgumentException("Bad server class value: " + valueParts[7]);
			}

			try {
				// Only the low four bits are kept, so "1F" becomes 15, which toString prints as
				// "0F".
				signaling = Integer.parseInt(valueParts[8], 16) & 0xF;
			} catch (NumberFormatException ex) {
				throw new IllegalArgumentException("Bad signaling value: " + valueParts[8]);
			}
		}

		@Override
		public String toString() {
			StringBuffer sb = new StringBuffer();
			// Each number is written as two uppercase hex digits and each ID through its own
			// toHexString, separated by single spaces. The result has the nine-token shape that
			// the parsing constructor reads.
			sb.append(String.format("%02X", ira));
			sb.append(" ");
			sb.append(wcanId.toHexString());
			sb.append(" ");
			sb.append(systemId.toHexString());
			sb.append(" ");
			sb.append(rfssId.toHexString());
			sb.append(" ");
			sb.append(siteId.toHexString());
			sb.append(" ");
			sb.append(channelT.toHexString());
			sb.append(" ");
			sb.append(channelR.toHexString());
			sb.append(" ");
			sb.append(String.format("%02X", servClass));
			sb.append(" ");
			sb.append(String.format("%02X", signaling));
			
			return sb.toString();
		}
	}
	
	private List<SiteAttributes> adjacentSites = new LinkedList<SiteAttributes>();
	
	/**
	 * The site object itself is stored, so later changes to its public fields show through
	 * getAdjacentSites.
	 */
	public IssiRAdjecentSite(SiteAttributes site) {
		super(site.toString());
		adjacentSites.add(site);
	}
	
	public IssiRAdjecentSite(String value) {
		super(value);
		adjacentSites.add(new SiteAttributes(value));
	}

	/**
	 * Returns the live list, so callers that add or remove entries change it directly without
	 * going through addValue.
	 */
	public List<SiteAttributes> getAdjacentSites() {
		return adjacentSites;
	}
	
	@Override
	public void addValue(String value) {
		adjacentSites.add(new SiteAttributes(value));
		super.addValue(value);
	}

	@Override
	public String getField() {
		return FIELD;
	}
	
	@Override
	public String getCompactField() {
		return COMPACT_FIELD;
	}
}
