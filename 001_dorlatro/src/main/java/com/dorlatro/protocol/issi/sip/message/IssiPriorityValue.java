package com.dorlatro.protocol.issi.sip.message;

/**
 * Class representing the ISSI priority & status flags.
 * The priority value shall contain two fields separated by a semicolon.
 * These shall be the priority (an integer in the range 0-15) and the status flag.
 * Enumerated status flag values are:
 * "e" = emergency; "a" = alert.
 */
public class IssiPriorityValue
{
	//=== Constants ============================================================

	/** Emergency status flag */
	public static final String E = "e";

	/** "Alert" status flag */
	public static final String A = "a";

	//=== Instance Variables ===================================================

	/** The priority (in range 0-15). */
	private int priority = 0;

	/** <code>true</code> if emergency; <code>false</code> if alert status flag. */
	private boolean emergency = false;
	
	//=== Constructors =========================================================
	
	/**
	 * Constructor.
	 * @param priority The SU priority value in range 0-15.
	 */
	public IssiPriorityValue( final int priority )
	{
		// Without a flag, the value is treated as alert.
		this( priority, false );
	}

	/**
	 * Constructor.
	 * @param priority The SU priority value in range 0-15.
	 * @param emergency <code>true</code> if emergency; <code>false</code> if alert status flag.
	 */
	public IssiPriorityValue( final int priority, final boolean emergency )
	{
		// The range is not checked, so a value outside 0-15 is stored and written back unchanged.
		this.priority = priority;
		this.emergency = emergency;
	}

	/**
	 * Constructor.
	 * @param value The priority value from the SIP message.
	 */
	public IssiPriorityValue( final String value )
	{
		// A whitespace-only value passes this check but is then rejected by the field count.
		if ( ( value == null ) || value.isEmpty() )
		{
			throw new IllegalArgumentException( "Value not specified" );
		}
		
		// check if there are two fields
		final String[] valueTokens = value.trim().split( ";" );
		// Only the whole value is trimmed, and String.split drops trailing empty fields. So "5;"
		// and "5;e;x" are both rejected.
		if ( valueTokens.length  != 2 )
		{
			throw new  IllegalArgumentException( "Bad priority value: " + value );
		}
		
		// get the priority
		try
		{
			// Spaces around the semicolon are not trimmed, so " 5 ; e" fails here as "5 ". A
			// leading sign is accepted, as in "-1".
			priority = Integer.parseInt( valueTokens[0] );
		}
		catch( final NumberFormatException nfe )
		{
			throw new  IllegalArgumentException( "Bad priority in value: " + value );
		}
		
		// get the status flag
		emergency = E.equals( valueTokens[1] );
	}
	
	/**
	 * Get the priority value.
	 * @return the priority (in range 0-15).
	 */
	public int getPriority()
	{
		return priority;
	}

	/**
	 * Get the status flag.
	 * @return <code>true</code> if emergency; <code>false</code> if alert status flag.
	 */
	public boolean isEmergency()
	{
		return emergency;
	}

	//=== Object Methods =======================================================
	
	/**
	 * Get a string representation of this object.
	 * The priority value shall contain two fields separated by a semicolon.
	 * These shall be the priority (an integer in the range 0-15) and the status flag.
	 * Enumerated status flag values are:
	 * e = emergency;
	 * a = alert.
	 * @return a string representation of this object.
	 */
	@Override
	public String toString()
	{
		final StringBuffer sb = new StringBuffer();
		sb.append( priority );
		sb.append( ";" );
		// A parsed flag other than "e" counts as alert, so "7;x" is written back as "7;a".
		sb.append( ( emergency ) ? E : A );
		return sb.toString();
	}
}
