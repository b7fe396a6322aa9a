package com.dorlatro.protocol.ais.sip.header;

import javax.sip.header.Header;

/**
 * The <code>Ais-Service</code> header interface.
 * 
 *
 */
public interface AisServiceHeader extends Header {
	
	/** SIP header name. */
	public static final String NAME = "Ais-Service";
	
	/**
	 * Each constant carries its wire string. A new service needs three things: a string constant,
	 * an enum constant here and a branch in getEnum. Without the branch, parsing that value ends
	 * in IllegalArgumentException.
	 */
	public static enum Service {
		MS_SUPP(AisServiceHeader.MS_SUPP),
		TEXT_MSG(AisServiceHeader.TEXT_MSG),
		TEXT_SHORT(AisServiceHeader.TEXT_SHORT),
		SHORT_DATA(AisServiceHeader.SHORT_DATA),
		REGROUP(AisServiceHeader.REGROUP),
		SITE_CHAN(AisServiceHeader.SITE_CHAN),
		AFFILIATION(AisServiceHeader.AFFILIATION);
		
		private String id;
		
		/**
		 * Matching is exact and case-sensitive. Null or an unknown id returns null rather than
		 * throwing.
		 */
		public final static Service getEnum(String id) {
			Service service = null;
			
			if (AisServiceHeader.MS_SUPP.equals(id)) {
				service = MS_SUPP;
			} else if (AisServiceHeader.TEXT_MSG.equals(id)) {
				service = TEXT_MSG;
			} else if (AisServiceHeader.TEXT_SHORT.equals(id)) {
				service = TEXT_SHORT;
			} else if (AisServiceHeader.SHORT_DATA.equals(id)) {
				service = SHORT_DATA;
			} else if (AisServiceHeader.REGROUP.equals(id)) {
				service = REGROUP;
			} else if (AisServiceHeader.SITE_CHAN.equals(id)) {
				service = SITE_CHAN;
			} else if (AisServiceHeader.AFFILIATION.equals(id)) {
				service = AFFILIATION;
			}
			
			return service;
		}
		
		private Service(String id) {
			this.id = id;
		}
		
		public String getId() {
			return id;
		}
	}
	
	// Parameter values
	/** The ms-supp parameter value. */
	public static final String MS_SUPP = "ms-supp";
	/** The text-msg parameter value. */
	public static final String TEXT_MSG = "text-msg";
	/** The text-short parameter value. */
	public static final String TEXT_SHORT = "text-short";
	/** The short-data parameter value. */
	public static final String SHORT_DATA = "short-data";
	/** The regroup parameter value. */
	public static final String REGROUP = "regroup";
	/** The site-chan parameter value. */
	public static final String SITE_CHAN = "site-chan";
	/** The affiliation parameter value. */
	public static final String AFFILIATION = "affiliation";

	/**
	 * Get the value of the <code>Ais-Service</code> header field.
	 * 
	 * @return One of the following:  <code>MS_SUPP</code>,
	 *		  <code>TEXT_MSG</code>, <code>TEXT_SHORT</code>,
	 *		  <code>SHORT_DATA</code>, <code>REGROUP</code>,
	 *		  <code>SITE_CHAN</code>, <code>AFFILIATION</code>
	 */
	public Service getService();
	
	/**
	 * Set the service.
	 * 
	 * @param service
	 */
	public void setService(Service service);

}
