package com.dorlatro.protocol.issi.sip.message;

/**
 * Condition code.
 */
public class IssiConditionCode
{
	//=== Constants ============================================================
	
	// Core reason codes
	public static final int VCE_VOCODER_MODES_UNACCEPTED = 0x0C;
	public static final int MMU_SG_UNKNOWN = 0x21;
	public static final int MMU_SU_UNKNOWN = 0x22;
	public static final int MMU_OBJECT_UNKNOWN = 0x2D;

	// Conventional role names
	public static final String ROLE_HOME = "Home";
	public static final String ROLE_SERVING = "Serving";

	// Core role names
	// The CalledHome role shall identify an RSU that is part of the Home RF Subsystem and
	// is the called party. 
	// The CallingHome role shall identify an RSU that is part of the Home RF Subsystem and
	// is the calling party. 
	// The CalledServ role shall identify an RSU that is part of a Serving RF Subsystem and
	// is the called party. 
	// The CallingServ role shall identify an RSU that is part of a Serving RF Subsystem and
	// is the calling party. 
	// The GroupHome role shall identify an RSU that is part of the Home RF Subsystem and is
	// the only group participant. 
	// The GroupServ role shall identify an RSU that is part of a Serving RF Subsystem and is
	// the only participant of a target group. 
	// The FNEHome role shall identify an RSU that is part of the Home RF Subsystem and is the sole
	// channel user. 
	// The FNEServ role shall identify an RSU that is part of a serving RF Subsystem and is the sole
	// channel user. 
	// The Listening role shall identify a SIP user agent that is receiving message data (e.g., from a
	// group participant via a Serving RSU). 
	public static final String ROLE_CALLED_HOME = "CalledHome";
	public static final String ROLE_CALLED_SERV = "CalledServ";
	public static final String ROLE_CALLING_HOME = "CallingHome";
	public static final String ROLE_CALLING_SERV = "CallingServ";
	public static final String ROLE_GROUP_HOME = "GroupHome";
	public static final String ROLE_GROUP_SERV = "GroupServ";
	public static final String ROLE_FNE_HOME = "FNEHome";
	public static final String ROLE_FNE_SERV = "FNEServ";
	public static final String ROLE_LISTENING = "Listening";

	// Unknown role name
	public static final String ROLE_UNKNOWN = "Unknown";

	//=== Instance Variables ===================================================
	
	/** The condition code. */
	private int code;
	
	/** The role. */
	private String role = null;

	//=== Constructor ==========================================================
	
	/**
	 * Constructor.
	 */
	public IssiConditionCode( final int code )
	{
		// With a null role, toString never adds a role suffix.
		this( code, null );
	}
	
	/**
	 * Constructor.
	 */
	public IssiConditionCode( final int code, final String role )
	{
		this.code = code;
		this.role = role;
	}
	
	//=== Object Methods =======================================================
	
	/**
	 * Get a string representation of this object.
	 * @return a string representation of this object.
	 */
	@Override
	public String toString()
	{
		// initialize
		boolean appendRole = true;
		final StringBuffer sb = new StringBuffer();
		
		// see if code is known
		sb.append( "TIA-P25-ISSI-" );
		// The code is written as at least two uppercase hex digits: 0x0C gives "TIA-P25-ISSI-0C".
		// Codes above 0xFF give more digits.
		sb.append( String.format( "%02X", code ) );
		// Only these four codes get a text. For example, 0x21 gives "TIA-P25-ISSI-21: Unknown
		// target group". Any other code gives just the prefix and hex digits.
		if ( code == VCE_VOCODER_MODES_UNACCEPTED )
		{
			sb.append( ": " );
			sb.append( "Vocoder modes unaccepted" );			
		}
		else if ( code == MMU_SG_UNKNOWN )
		{
			sb.append( ": " );
			sb.append( "Unknown target group" );			
		}
		else if ( code == MMU_SU_UNKNOWN )
		{
			sb.append( ": " );
			sb.append( "Unknown SU" );			
		}
		else if ( code == MMU_OBJECT_UNKNOWN )
		{
			sb.append( ": " );
			sb.append( "Unknown Mobility Object" );			
		}

		else
		{
			// nope
			appendRole = false;
		}
		
		// The role is added only after a known code's text, and only when it is not blank. Code
		// 0x22 with role "Home" gives "TIA-P25-ISSI-22: Unknown SU: Home". For an unknown code the
		// role is never shown.
		if ( appendRole && ( role != null ) && !role.trim().isEmpty() )
		{
			sb.append( ": " );
			sb.append( this.role );			
		}
		
		return sb.toString();
	}
}
