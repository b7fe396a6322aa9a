package com.dorlatro.protocol.ais.sip.header;

import javax.sip.header.Header;
import javax.sip.header.Parameters;

/**
 * SIP Options Header.
 * 
 *
 */
public interface AisOptionsHeader extends Parameters, Header {

	/** SIP header name. */
	public static final String NAME = "Ais-Options";
	
	// Parameter names
	/** The bcast parameter. */
	public static final String BCAST = "bcast";
	/** The channel parameter. */
	public static final String CHANNEL = "channel";
	/** The duplex parameter. */
	public static final String DUPLEX = "duplex";
	/** The encrypt-rq parameter. */
	public static final String ENCRYPT_RQ = "encrypt-rq";
	/** The encrypted parameter. */
	public static final String ENCRYPTED = "encrypted";
	/** The method parameter. */
	public static final String METHOD = "method";
	/** The ovcm parameter. */
	public static final String OVCM = "ovcm";
	/** The priority parameter. */
	public static final String PRIORITY = "priority";
	/** The slot parameter. */
	public static final String SLOT = "slot";
	
	// Parameter Values
	/** The oacsu method value. */
	public static final String OACSU = "oacsu";
	/** The pacts method value. */
	public static final String PACTS = "pacts";

	/**
	 * Determines if the bcast parameter is present.
	 * 
	 * @return <code>true</code> if the bcast parameter is present,
	 *         <code>false</code> otherwise.
	 */
	public boolean isBroadcast();
	
	/**
	 * Set the bcast parameter.  If <code>true</code>, will add the bcast
	 * parameter to the header.  If <code>false</code>, will remove all
	 * occurrences of the bcast parameter.
	 *  
	 * @param bcast
	 */
	public void setBroadcast(boolean bcast);
	
	/**
	 * Determines if the ovcm parameter is present.
	 *  
	 * @return <code>true</code> if the ovcm parameter is present,
	 *         <code>false</code> otherwise.
	 */
	public boolean isOpenVoiceChannel();
	
	/**
	 * Set the ovcm parameter.  If <code>true</code>, will add the ovcm
	 * parameter to the header.  If <code>false</code>, will remove all
	 * occurrences of the ovcm parameter.
	 * 
	 * @param ovcm
	 */
	public void setOpenVoiceChannel(boolean ovcm);
	
	/**
	 * Determines if the duplex parameter is present.
	 *  
	 * @return <code>true</code> if the duplex parameter is present,
	 *         <code>false</code> otherwise.
	 */
	public boolean isDuplex();
	
	/**
	 * Set the duplex parameter.  If <code>true</code>, will add the duplex
	 * parameter to the header.  If <code>false</code>, will remove all
	 * occurrences of the duplex parameter.
	 * 
	 * @param duplex
	 */
	public void setDuplex(boolean duplex);
	
	/**
	 * Determines if the encrypt-rq parameter is present.
	 *  
	 * @return <code>true</code> if the encrypt-rq parameter is present,
	 *         <code>false</code> otherwise.
	 */
	public boolean isEncrypRequest();
	
	/**
	 * Set the encrypt-rq parameter.  If <code>true</code>, will add the encrypt-rq
	 * parameter to the header.  If <code>false</code>, will remove all
	 * occurrences of the encrypt-rq parameter.
	 * 
	 * @param encryptRq
	 */
	public void setEncryptRequest(boolean encryptRq);
	
	/**
	 * Determines if the encrypted parameter is present.
	 *  
	 * @return <code>true</code> if the encrypted parameter is present,
	 *         <code>false</code> otherwise.
	 */
	public boolean isEncrypted();
	
	/**
	 * Set the encrypted parameter.  If <code>true</code>, will add the encrypted
	 * parameter to the header.  If <code>false</code>, will remove all
	 * occurrences of the encrypted parameter.
	 * 
	 * @param encrypted
	 */
	public void setEncrypted(boolean encrypted);
	
	/**
	 * Get the priority from the parameter.
	 *  
	 * @return A valid priority, <code>0</code> to <code>3</code>, inclusive,
	 *          0 if priority has not been set. 
	 */
	public int getPriority();
	
	/**
	 * Set the priority (<code>0 <= n <= 3</code>).
	 * 
	 * @param priority
	 */
	public void setPriority(int priority);
	
	/**
	 * Get the channel from the parameter.
	 *  
	 * @return A valid channel, <code>0 <= n</code>, 0 if channel has not been set.
	 */
	public int getChannel();
	
	/**
	 * Set the channel (<code>0 <= n</code>)
	 * 
	 * @param channel
	 */
	public void setChannel(int channel);
	
	/**
	 * Get the slot from the parameter.
	 *  
	 * @return A valid slot, 1 or 2. 0 if slot has not been set.
	 */
	public int getSlot();
	
	/**
	 * Set the slot (<code>1 <= n <= 2</code>)
	 * 
	 * @param slot
	 */
	public void setSlot(int slot);
	
	/**
	 * Get the value of the <code>method</code> header field.
	 * 
	 * @return One of <code>OACSU</code>, <code>PACTS</code> or an
	 *          IANA-registered method associated with one of the
	 *          LMRs specified below. Defaults to <code>PACTS</code>
	 *          if not initialized.
	 */
	public String getMethod();
	
	/**
	 * Set the method.
	 * 
	 * @param method
	 */
	public void setMethod(String method);
}
