package com.dorlatro.protocol.vrp;

import com.dorlatro.protocol.mpt.Mpt1327Address;

/**
 * Maps MPT1327 idents to ANN numbers. The ident space is ten blocks of 800: the first fpp blocks
 * are large fleets, the last mep blocks are mini fleets, and the blocks in between are small
 * fleets.
 */
public class AnnNumberFactory {
	private int fpp, mep;
	private int largeFleetIdentMin, largeFleetIdentMax;
	private int smallFleetIdentMin, smallFleetIdentMax;
	private int miniFleetIdentMin, miniFleetIdentMax;
	
	private boolean isLargeFleetIdent(int ident)
	{
		// The hasLargeFleets check keeps the blocked 0..0 range from ever matching ident 0.
		return hasLargeFleets() && ident >= largeFleetIdentMin && ident <= largeFleetIdentMax;
	}
	
	private boolean isSmallFleetIdent(int ident)
	{
		return hasSmallFleets() && ident >= smallFleetIdentMin && ident <= smallFleetIdentMax;
	}
	
	private boolean isMiniFleetIdent(int ident)
	{
		return hasMiniFleets() && ident >= miniFleetIdentMin && ident <= miniFleetIdentMax;		
	}
	
	private AnnNumber toLargeFleetAnn(Mpt1327Address address)
	{
	    AnnNumber	ann = new AnnNumber();
	    ann.fleetSize = AnnNumber.FleetSize.LARGE;
	    
        int	ident = address.getIdent();
        
        // The Large fleet number allocation scheme uses 800 numbers per
        // fleet.  The first number is 200, so ident 2 -> first fleet.
        // The last number is 998, so ident 800 -> end of first fleet.
        //
        // Calculate UU - the unit number
        ident += 198;
        // Each fleet spans 800 idents. Ident 2 gives UU 200, RR 0; ident 800 gives UU 998; ident
        // 802 gives UU 200, RR 1.
        ann.uu = ident % 800;
        // Remainders 0-199 move up to 800-999, so UU always ends up in 200-999. Ident 801 gives
        // 999, which the group check then rejects.
        if (ann.uu < 200) ann.uu += 800;
        // Calculate RR - the fleet number
        ann.rr = (ident - ann.uu) / 800;
        ann.l = 7;
        ann.p = address.getPrefix();
        
        if (ann.uu >= 900)
        	ann.type = AnnNumber.Type.GROUP;
    	else
    		ann.type = AnnNumber.Type.INDIVIDUAL;
        
        // Validate numbers fall within a range valid for the configured fleet setup
        int rrmin = 0;
        // RR runs from 0 to fpp-1, one value for each 800-ident large block.
        int rrmax = fpp - 1;
        if (ann.rr < rrmin || ann.rr > rrmax)
        	ann = null;
        else
        {
        	switch (ann.type)
        	{
        	case INDIVIDUAL:
        		if (ann.uu < 200 || ann.uu > 899)
        			ann = null;
        		break;
        	case GROUP:
        		if (ann.uu < 900 || ann.uu > 998)
        			ann = null;
        		break;
        	}
        }
	    
		return ann;
	}
	
	private AnnNumber toSmallFleetAnn(Mpt1327Address address)
	{
	    AnnNumber	ann = new AnnNumber();
	    ann.fleetSize = AnnNumber.FleetSize.SMALL;
	    
        int	ident = address.getIdent();
        
        // The Small fleet number allocation scheme uses 80 numbers per
        // fleet.  The first number is 20, so ident 2 (after adjustment) -> first fleet.
        //
        ident += 18;
        // Calculate UU - the unit number
        ann.uu = ident % 80;
        // Remainders 0-19 become 80-99, so UU is 20-99, and 90-99 are groups. Ident 802 gives UU
        // 20, RR 10.
        if (ann.uu < 20) ann.uu += 80;
        // Calculate RR - the fleet number
        ann.rr = (ident - ann.uu) / 80;
        ann.l = 7;
        ann.p = address.getPrefix();
        
        if (ann.uu >= 90)
        	ann.type = AnnNumber.Type.GROUP;
    	else
    		ann.type = AnnNumber.Type.INDIVIDUAL;
        
        // Validate numbers fall within a range valid for the configured fleet setup
        int rrmin = fpp * 10;
        // Each small block holds ten fleets. With fpp=1 and mep=0, RR runs from 10 to 99.
        int rrmax = 99 - 10 * mep;
        if (ann.rr < rrmin || ann.rr > rrmax)
        	ann = null;
        else
        {
        	switch (ann.type)
        	{
        	case INDIVIDUAL:
        		if (ann.uu < 20 || ann.uu > 89)
        			ann = null;
        		break;
        	case GROUP:
        		if (ann.uu < 90 || ann.uu > 99)
        			ann = null;
        		break;
        	}
        }

		return ann;
	}
	
	/**
	 * Unit decoding is tried first, then group decoding. An ident that fits neither returns null.
	 */
	private AnnNumber toMiniFleetAnn(Mpt1327Address address)
	{
		AnnNumber	ann = 	toMiniFleetUnitAnn(address);
		if (ann == null)
			ann = toMiniFleetGroupAnn(address);
		return ann;
	}
	
	private AnnNumber toMiniFleetUnitAnn(Mpt1327Address address)
	{
	    AnnNumber	ann = new AnnNumber();
	    ann.fleetSize = AnnNumber.FleetSize.MINI;
	    ann.type = AnnNumber.Type.INDIVIDUAL;
	    
        int	ident = address.getIdent();
        
        // Unit numbers in mini fleets have UU in the range 20-41.
        // Group addresses share the ident space, so idents that don't
        // give a valid unit UU for any L value are rejected here.
        ident += 172;
        // We now take the value of L and successively try to get UU using that L
        ann.l = 7;
        while (ann.l <= 9)
        {
        	// Within each 80 idents, offsets 2-23 use L=7, 24-45 use L=8 and 46-67 use L=9. For
        	// example, ident 7202 with mep=1 gives L=7, RR=90, UU=20.
        	int ibase = ident - ann.l * 22;
        	ann.uu = ibase % 80;
        	// If UU is not 20-41 move to the next L value
        	if (ann.uu < 20 || ann.uu > 41)
        		ann.l++;
        	else 
        		break;
        }
        if (ann.l > 9) return null; // No L value gave a valid unit UU
        ident = ident - ann.uu - ann.l * 22;
        ann.rr = ident / 80;
        
        // Validate numbers fall within a range valid for the configured fleet setup
        int rrmin = 100 - mep * 10;
        int rrmax = 99;
        if (ann.rr < rrmin || ann.rr > rrmax)
        	ann = null;
        else
        {
   			if (ann.uu < 20 || ann.uu > 41)
    			ann = null;
        }
        
        return ann;
	}
	
	private AnnNumber toMiniFleetGroupAnn(Mpt1327Address address)
	{
	    AnnNumber	ann = new AnnNumber();
	    ann.fleetSize = AnnNumber.FleetSize.MINI;
	    ann.type = AnnNumber.Type.GROUP;
	    
        int	ident = address.getIdent();
        
        // Group numbers in mini fleets have UU in the range 90-93.
        ident += 48;
        // We now take the value of L and successively try to get UU using that L
        ann.l = 7;
        while (ann.l <= 9)
        {
        	// Group offsets within each 80 idents are 70-73 for L=7, 74-77 for L=8, and 78-79 plus
        	// 0-1 of the next block for L=9. For example, ident 7270 gives L=7, RR=90, UU=90.
        	int ibase = ident - ann.l * 4;
        	ann.uu = ibase % 80;
        	ann.uu += 80; // Now 10-13 -> 90-93
        	// If UU is not 90-93 move to the next L value
        	if (ann.uu < 90 || ann.uu > 93)
        		ann.l++;
        	else 
        		break;
        }
        if (ann.l > 9) return null; // No L value gave a valid group UU
        ident = ident - ann.uu - ann.l * 4;
        ann.rr = ident / 80;
        
        // Validate numbers fall within a range valid for the configured fleet setup
        int rrmin = 100 - mep * 10;
        int rrmax = 99;
        if (ann.rr < rrmin || ann.rr > rrmax)
        	ann = null;
        else
        {
   			if (ann.uu < 90 || ann.uu > 93)
    			ann = null;
        }
        
        return ann;
	}
	
	private void setLargeFleetIdentRange()
	{
		if (hasLargeFleets())
		{
			// Idents that can result in large fleet addresses
			largeFleetIdentMin = 2;
			largeFleetIdentMax = fpp * 800;
		}
		else
		{
			// Block all ranges
			largeFleetIdentMin = 0;
			largeFleetIdentMax = 0;
		}
	}
	
	private void setSmallFleetIdentRange()
	{
		if (hasSmallFleets())
		{
			// Idents that can result in small fleet addresses
			smallFleetIdentMin = fpp * 800 + 2;
			smallFleetIdentMax = (10 - mep) * 800 + 1;
		}
		else
		{
			// Block all ranges
			smallFleetIdentMin = 0;
			smallFleetIdentMax = 0;
		}
	}
	
	private void setMiniFleetIdentRange()
	{
		if (hasMiniFleets())
		{
			// Idents that can result in mini fleet addresses
			miniFleetIdentMin = (10 - mep) * 800 + 2;
			miniFleetIdentMax = 8001; 
		}
		else
		{
			// Block all ranges
			miniFleetIdentMin = 0;
			miniFleetIdentMax = 0;
		}
	}
	
	/**
	 * fpp and mep must each be 0-10, and their sum must be at most 10. Both are set before the
	 * ranges are computed from them. For example, fpp=2, mep=3 gives large idents 2-1600, small
	 * 1602-5601 and mini 5602-8001.
	 */
	public AnnNumberFactory(int fpp, int mep)	throws IllegalArgumentException
	{
		if (fpp < 0 || fpp > 10) throw new IllegalArgumentException("Invalid FPP value: " + fpp);
		if (mep < 0 || mep > 10) throw new IllegalArgumentException("Invalid MEP value: " + mep);
		int total = fpp + mep;
		if (total < 0 || total > 10) throw new IllegalArgumentException("Invalid FPP+MEP value: " + total);
		this.fpp = fpp;
		this.mep = mep;
		setLargeFleetIdentRange();
		setSmallFleetIdentRange();
		setMiniFleetIdentRange();
	}
	
	public boolean hasLargeFleets()
	{
		return fpp > 0;
	}
	
	public boolean hasSmallFleets()
	{
		// When fpp+mep is 10, no 800-ident block is left for small fleets.
		return fpp + mep < 10;
	}
	
	public boolean hasMiniFleets()
	{
		return mep > 0;
	}
	
	/**
	 * Returns null for idents in no range, such as fpp*800+1, and for numbers that fail
	 * validation.
	 */
	public AnnNumber get(Mpt1327Address address)
	{
		// Pick the fleet size by the range the ident falls in
		if (isLargeFleetIdent(address.getIdent()))
			return toLargeFleetAnn(address);
		else if (isSmallFleetIdent(address.getIdent()))
			return toSmallFleetAnn(address);
		else if (isMiniFleetIdent(address.getIdent()))
			return toMiniFleetAnn(address);
		else
			return null;
	}

}
