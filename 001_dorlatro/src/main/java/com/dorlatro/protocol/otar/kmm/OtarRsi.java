package com.dorlatro.protocol.otar.kmm;

import java.util.Objects;

/**
 * The Class OtarRsi.
 */
public class OtarRsi
{
	
	/** The Constant RSI_MIN. */
	// Constants
	public static final int RSI_MIN = 0x000000;
	
	/** The Constant RSI_MAX. */
	public static final int RSI_MAX = 0xffFFff;
	
	/** The Constant RSI_MIN_INDIVIDUAL. */
	public static final int RSI_MIN_INDIVIDUAL = 0x000001;
	
	/** The Constant RSI_MAX_INDIVIDUAL. */
	public static final int RSI_MAX_INDIVIDUAL = 0x98967e;
	
	/** The Constant RSI_MIN_GROUP. */
	public static final int RSI_MIN_GROUP = 0x989680;
	
	/** The Constant RSI_MAX_GROUP. */
	public static final int RSI_MAX_GROUP = 0xfffffe;
	
	/** The Constant RSI_NONE. */
	public static final int RSI_NONE = 0x000000;
	
	/** The Constant RSI_KMF. */
	public static final int RSI_KMF = 0x98967f;
	
	/** The Constant RSI_EVERYONE. */
	public static final int RSI_EVERYONE = 0xffFFff;
	
	// Variables
	private int rsi;
	
	/**
	 * Instantiates a new otar rsi.
	 *
	 * @param rsi the rsi
	 */
	// Constructors
	public OtarRsi(int rsi)
	{
		// An RSI is a 24-bit value, so 0 to 0xFFFFFF. Negatives and 0x1000000 throw.
		if(rsi < RSI_MIN || rsi > RSI_MAX){
			throw new IllegalArgumentException("Out of range RSI");
		}
		this.rsi = rsi;
	}
	
	/* (non-Javadoc)
	 * @see java.lang.Object#hashCode()
	 */
	@Override
	public int hashCode()
	{
		// Hash and equality depend only on rsi, which no method of this class changes after
		// construction.
		return Objects.hash(rsi);
	}
	
	/* (non-Javadoc)
	 * @see java.lang.Object#equals(java.lang.Object)
	 */
	@Override
	public boolean equals(Object obj)
	{
		if (this == obj)
			return true;
		if (obj == null)
			return false;
		// Comparing getClass() means an instance of a subclass never equals an OtarRsi.
		if (getClass() != obj.getClass())
			return false;
		OtarRsi other = (OtarRsi) obj;
		return rsi == other.rsi;
	}
	
	/**
	 * Gets the rsi.
	 *
	 * @return the rsi
	 */
	// Getters
	public int getRsi()
	{
		return rsi;
	}
	
	/**
	 * Checks if is individual.
	 *
	 * @return true, if is individual
	 */
	public boolean isIndividual(){
		// The individual range is 0x000001 to 0x98967E and the group range is 0x989680 to
		// 0xFFFFFE. RSI_KMF lies between them and belongs to neither, and neither includes 0
		// (none) or 0xFFFFFF (everyone).
		return rsi >= RSI_MIN_INDIVIDUAL && 
				rsi <= RSI_MAX_INDIVIDUAL;
	}
	
	/**
	 * Checks if is group.
	 *
	 * @return true, if is group
	 */
	public boolean isGroup(){
		return rsi >= RSI_MIN_GROUP && 
				rsi <= RSI_MAX_GROUP;
	}
	
	/**
	 * Checks if is none.
	 *
	 * @return true, if is none
	 */
	public boolean isNone(){
		return rsi == RSI_NONE;
	}
	
	/**
	 * Checks if is everyone.
	 *
	 * @return true, if is everyone
	 */
	public boolean isEveryone(){
		return rsi == RSI_EVERYONE;
	}

}
