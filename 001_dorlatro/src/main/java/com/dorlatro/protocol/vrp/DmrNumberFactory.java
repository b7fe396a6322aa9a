package com.dorlatro.protocol.vrp;

public class DmrNumberFactory {
	private DmrNumber getGroupNumber(int nai, int ssg)
	{
		DmrNumber	n = new DmrNumber();
		n.type = DmrNumber.Type.GROUP;
		
		//  Convert network address to prefix number
		n.prefix = nai + 328;
		// nai can reach 511, but only values 0-478 fit the 328-806 prefix range; anything above
		// that returns null.
		if (n.prefix < 328 || n.prefix > 806)
			n = null;
		else
		{
	        // This code is same for both large and small fleet systems
			n.number = ssg % 100;
			n.fleet = (ssg - n.number) / 100;
	
	        // Offset the number to the reserved ranges
			n.number += 900;
			n.fleet += 20;
		}
		
		return n;
	}
	
	private DmrNumber getLargeFleetNumber(int nai, int ssi)
	{
		DmrNumber	n = new DmrNumber();
		n.type = DmrNumber.Type.INDIVIDUAL;
		
		//  Convert network address to prefix number
		n.prefix = nai + 328;
		if (n.prefix < 328 || n.prefix > 806)
			n = null;
		else
		{
			// There are 700 numbers per fleet below ssi 15400, so fleets run 20-41 and numbers
			// 200-899. For example, ssi 701 gives fleet 21, number 201.
			n.number = ssi % 700;
			n.fleet = (ssi - n.number) / 700;
	
	        // Offset the number to the reserved ranges
			n.number += 200;
			n.fleet += 20;
		}
		
		return n;
	}

	private DmrNumber getSmallFleetNumber(int nai, int ssi)
	{
		DmrNumber	n = new DmrNumber();
		n.type = DmrNumber.Type.INDIVIDUAL;
		
		//  Convert network address to prefix number
		n.prefix = nai + 328;
		if (n.prefix < 328 || n.prefix > 806)
			n = null;
		else
		{
			// Small fleets start at ssi 15400 with 350 numbers each. For example, ssi 15750 gives
			// fleet 43, number 200.
			n.number = (ssi - 15400) % 350;
			n.fleet = (ssi - 15400 - n.number) / 350;
	
	        // Offset the number to the reserved ranges	
			n.number += 200;
			n.fleet += 42;
		}
		
		return n;
	}
	
	/**
	 * The three highest 24-bit values return all-MSID types with zero fields. Otherwise, after
	 * subtracting 1048577, bits 15-23 give nai and the low 15 bits give ssi. For example, 1048577
	 * gives prefix 328, fleet 20, number 200.
	 */
	public DmrNumber get(int aiAddress, boolean isGroupIdentity)
	{
		int ai = aiAddress & 0xffffff; // Ensure top byte is clear
		
		// XXX - need to add constants
        if (ai == 16777213)
        {
    		DmrNumber	n = new DmrNumber();
    		n.type = DmrNumber.Type.ALLMSIDL;
    		return n;
        }
        else if (ai == 16777214)
        {
    		DmrNumber	n = new DmrNumber();
    		n.type = DmrNumber.Type.ALLMSIDZ;
    		return n;      	
        }
        else if (ai == 16777215)
        {
    		DmrNumber	n = new DmrNumber();
    		n.type = DmrNumber.Type.ALLMSID;
    		return n;        	
        }
       
    	// Want ai to be 0 offset
    	ai = aiAddress - 1048577;

		int	nai=(ai & 0xff8000) >> 15;
		int ssi=ai & 0x7fff;
		
		if (isGroupIdentity)
			return getGroupNumber(nai, ssi);
		else if (ssi < 15400) // XXXXX - use constants instead
			return getLargeFleetNumber(nai, ssi);
		else
			return getSmallFleetNumber(nai, ssi);
	}
}
