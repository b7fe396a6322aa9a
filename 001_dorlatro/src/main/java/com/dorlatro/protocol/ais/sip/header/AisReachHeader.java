package com.dorlatro.protocol.ais.sip.header;

import javax.sip.header.Header;

/**
 * The <code>Ais-Reach</code> header interface.
 * 
 *
 */
public interface AisReachHeader extends Header {
	
	/** SIP header name. */
	public static final String NAME = "Ais-Reach";
	
	/**
	 * Each constant carries its wire string. The constructor arguments refer to constants declared
	 * further down, which works because they are compile-time string constants.
	 */
	public static enum Reach {
		ALS(AisReachHeader.ALS),
		GROUP(AisReachHeader.GROUP),
		INDIVIDUAL(AisReachHeader.INDIVIDUAL);
		
		private String id;
		
		/**
		 * Matching is exact and case-sensitive. Null or an unknown id returns null rather than
		 * throwing.
		 */
		public final static Reach getEnum(String id) {
			Reach reach = null;
			
			if (AisReachHeader.ALS.equals(id)) {
				reach = ALS;
			} else if (AisReachHeader.GROUP.equals(id)) {
				reach = GROUP;
			} else if (AisReachHeader.INDIVIDUAL.equals(id)) {
				reach = INDIVIDUAL;
			}
			
			return reach;
		}
		
		private Reach(String id) {
			this.id = id;
		}
		
		public String getId() {
			return id;
		}
	}
	
	// Parameter values
	/** The als parameter value. */
	public static final String ALS = "als";
	/** The group parameter value. */
	public static final String GROUP = "group";
	/** The individual parameter value. */
	public static final String INDIVIDUAL = "individual";

	/**
	 * Get the value of the <code>Ais-Reach</code> header field.
	 * 
	 * @return One of the following:  <code>ALS</code>,
	 *		  <code>GROUP</code>, <code>INDIVIDUAL</code>
	 */
	public Reach getReach();
	
	/**
	 * Set the reach.
	 * 
	 * @param reach
	 */
	public void setReach(Reach reach);

}
