package com.dorlatro.protocol.mpt;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

/**
 *	Creates MPT1343 numbers from MPT1327 addresses and fleet settings
 */
public class Mpt1343NumberFactory
{
	
	/**
	 * This is an inner class, so equality includes the owning factory. Settings only match others
	 * held by the same factory.
	 */
	private class FleetSettings
	{
		// The NP (prefix) value of the fleet.
        public int np;
        // The fleet identifier used for individual identities.
        public int fin;
        // The fleet identifier used for group identities.
        public int fgn;
        
        // Derived values
        public int  ibi;          // Generic radio value
        public int  gbi;          // Generic group value

        // Digit counts
        public int  unCnt;        // Generic keypad count for Individual Radio ID
        public int  gnCnt;        // Generic keypad count for Group ID
        
		/**
		 * Constructs a Fleet settings object.
		 * @param nps the NP value
		 * @param fins the individual fleet value
		 * @param fgns the group fleet value
		 * @param uncnt the individual number digit count
		 * @param gncnt the group number digit count
		 */
		public FleetSettings(int nps, int fins, int fgns, int uncnt, int gncnt )
		{
			this.np = nps;
			this.fin = fins;
			this.fgn = fgns;
			
			// Base ident of the fleet's block: fin 2001 gives 2, and fin 6050 gives 8100. Groups
			// only match idents above 5999, so a usable fgn starts around 5000. For example, fgn
			// 5001 gives 6002.
			this.ibi = ( fins - 2000 ) * 2;
			this.gbi = ( fgns - 2000 ) * 2;
			this.unCnt = uncnt;
			this.gnCnt = gncnt;
		}

		@Override
		public int hashCode() {
			final int prime = 31;
			int result = 1;
			result = prime * result + getOuterType().hashCode();
			result = prime * result + fgn;
			result = prime * result + fin;
			result = prime * result + gbi;
			result = prime * result + ibi;
			result = prime * result + np;
			result = prime * result + unCnt;
			result = prime * result + gnCnt;
			return result;
		}

		@Override
		public boolean equals(Object obj) {
			if (this == obj) return true;
			if (obj == null) return false;
			if (getClass() != obj.getClass()) return false;
			FleetSettings other = (FleetSettings) obj;
			if (!getOuterType().equals(other.getOuterType()))
				return false;
			if (fgn != other.fgn)
				return false;
			if (fin != other.fin)
				return false;
			if (gbi != other.gbi)
				return false;
			if (ibi != other.ibi)
				return false;
			if (np != other.np)
				return false;
			if (unCnt != other.unCnt)
				return false;
			if (gnCnt != other.gnCnt)
				return false;
			return true;
		}

		@Override
		public String toString() {
			return "[np=" + np + ", fin=" + fin + ", fgn=" + fgn + ", ibi=" + ibi
					+ ", gbi=" + gbi + ", unCnt=" + unCnt + ", gnCnt=" + gnCnt + "]";
		}

		private Mpt1343NumberFactory getOuterType() {
			return Mpt1343NumberFactory.this;
		}
	}

	// The list of configured fleet settings that are used to convert from MPT1327 -> MPT1343.
    private List<FleetSettings> fleetSettingsList = new ArrayList<FleetSettings>();
    
	/**
	 * Constructs a MPT1343NumberFactory with no fleet settings.
	 */
	public Mpt1343NumberFactory()
	{
	}
	
	/**
	 * Adds a fleet to the MPT1327 to MPT1343 conversion table, unless it is already present.
	 * @param np the NP value
	 * @param fin the individual fleet value
	 * @param fgn the group fleet value
	 * @param unCnt the individual number digit count
	 * @param gnCnt the group number digit count
	 */
	public void addFleet( int np, int fin, int fgn, int unCnt, int gnCnt )
	{
		// NP 200-327 is the range that get produces from a 7-bit MPT1327 prefix plus 200.
		if ( np < 200 || np > 327 )
			throw new IllegalArgumentException( "Invalid MPT1343 NP value: " + np );
		
		if ( fin < 2001 || fin > 6050 )
			throw new IllegalArgumentException( "Invalid MPT1343 FIN value: " + fin );
		
		if ( fgn < 2001 || fgn > 6050 )
			throw new IllegalArgumentException( "Invalid MPT1343 FGN value: " + fgn );
		
		if ( unCnt < 2 || unCnt > 3 )
			throw new IllegalArgumentException( "Invalid MPT1343 UN digit cont: " + unCnt );
		
		if ( gnCnt < 2 || gnCnt > 3 )
			throw new IllegalArgumentException( "Invalid MPT1343 GN digit cont: " + gnCnt );
		
		FleetSettings fleetSettings = new FleetSettings( np, fin, fgn, unCnt, gnCnt );
		// Identical settings are added only once. Several fleets with the same NP are all kept and
		// are searched in the order they were added.
		if ( ! fleetSettingsList.contains( fleetSettings ) )
			this.fleetSettingsList.add( fleetSettings );
	}
	
	/**
	 * Creates the corresponding MPT1343 number.
	 * @param address the Mpt1327 address
	 * @return the MPT1343 number, or null if no address to number was configured.
	 */
	public Mpt1343Number get( Mpt1327Address address )
	{
		if ( fleetSettingsList.isEmpty() )
			return null;
		
		Mpt1343Number number = new Mpt1343Number();
		// A prefix of 0-127 maps to NP 200-327.
		number.prefix = address.getPrefix() + 200;
		
		if ( number.prefix < 200 || number.prefix > 327 )
			return null;
		
		// Idents 0-5999 are individual, 6000-8099 are group, and anything higher has no mapping.
		if ( address.getIdent() > 8099 )
			return null;
		
		number.type = address.getIdent() > 5999 ? Mpt1343Number.Type.GROUP : Mpt1343Number.Type.INDIVIDUAL;
		// Search for the appropriate fleet for the number
        Iterator<FleetSettings> itr = fleetSettingsList.iterator();
        while ( itr.hasNext() )
        {
        	FleetSettings fleet = itr.next();
        	// The first fleet with a matching NP whose number window holds the ident wins, so the
        	// order in which fleets are added matters.
        	if ( fleet.np != number.prefix )
        		continue;
			switch( number.type )
			{
				case INDIVIDUAL:
					if ( fleet.unCnt == 2 )
					{
						// With ibi 2, ident 2 gives 20 and ident 71 gives 89. Ident 72 gives 90,
						// which is out of range, so the next fleet is tried.
						number.number = address.getIdent() - fleet.ibi + 20;
						if ( number.number >= 20 && number.number <= 89 )
						{
							number.fleet = fleet.fin;
							return number;
						}
						// Moves on to the next fleet. number.number is overwritten by the next
						// attempt.
						continue;
					}
					if ( fleet.unCnt == 3 )
					{
						// With ibi 2, idents 2 to 701 map to 200 through 899.
						number.number = address.getIdent() - fleet.ibi + 200;
						if ( number.number >= 200 && number.number <= 899 )
						{
							number.fleet = fleet.fin;
							return number;
						}
						continue;
					}
					// Reached only for a digit count other than 2 or 3, which addFleet rejects.
					break;
				case GROUP:
					if ( fleet.gnCnt == 2 )
					{
						// With gbi 6002, idents 6002 to 6011 map to groups 90 through 99.
						number.number = address.getIdent() - fleet.gbi + 90;
						if ( number.number >= 90 && number.number <= 99 )
						{
							number.fleet = fleet.fgn;
							return number;
						}
						continue;
					}
					if ( fleet.gnCnt == 3 )
					{
						// With gbi 6002, idents 6002 to 6100 map to groups 900 through 998.
						number.number = address.getIdent() - fleet.gbi + 900;
						if ( number.number >= 900 && number.number <= 998 )
						{
							number.fleet = fleet.fgn;
							return number;
						}
						continue;
					}
					break;
			}
        }
        // No fleet with this NP has a window that contains the ident.
        return null;
	}
	
	/**
	 * Get display string for this Mpt1343NumberFactory
	 * @return the display string
	 */
	@Override
	public String toString(){
	      return "Mpt1343NumberFactory [fleetSettingsList = " + fleetSettingsList + "]";
	}
}
