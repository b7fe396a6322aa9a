/*
 * Holds one ANN fleet as two ints, FPP and MEP, checked once at construction and compared by
 * value; with no public setter, a built instance keeps its values. The constructor checks the sum
 * before the private setters check each value, so an instance exists only if both rules hold.
 */
package com.dorlatro.api.rmm.jmx;

import java.beans.ConstructorProperties;

/**
 * Represents an ANN fleet.
 * The FPP+MEP sum can be up to a maximum of 10. 
 * FPP and MEP must each have a value between 0 and 10.
 */
public class RadioAnnFleet {
    
    private int fpp;
    private int mep;

    /**
     * Lets the MXBean framework rebuild an instance from composite data by matching these names to
     * the getters.
     */
    @ConstructorProperties({"fpp", "mep"})    
    public RadioAnnFleet(int fpp, int mep) {
        // The sum is tested first: 6 and 5 fail here with 11, while -3 and 5 pass with 2 and are
        // then rejected by setFpp.
        if (fpp + mep > 10 || fpp + mep < 0) {
            throw new IllegalArgumentException("Invalid sum of FPP and MEP, FEP+MEP=" + (fpp+mep));
        }
        setFpp(fpp);
        setMep(mep);
    }

    @Override
    public int hashCode() {
        final int prime = 31;
        int result = 1;
        result = prime * result + fpp;
        result = prime * result + mep;
        return result;
    }

    @Override
    public boolean equals(Object obj) {
        if (this == obj)
            return true;
        if (obj == null)
            return false;
        if (getClass() != obj.getClass())
            return false;
        RadioAnnFleet other = (RadioAnnFleet) obj;
        if (fpp != other.fpp)
            return false;
        if (mep != other.mep)
            return false;
        return true;
    }

    /** The FPP value. */
    public int getFpp() {
        return fpp;
    }

    private void setFpp(int fpp) {
        if (fpp < 0 || fpp > 10) {
            throw new IllegalArgumentException("Invalid ANN FPP value, must be between 0 and 10");
        } else {
            this.fpp = fpp;
        }
    }

    /** The MEP value. */
    public int getMep() {
        return mep;
    }

    private void setMep(int mep) {
        if (mep < 0 || mep > 10) {
            throw new IllegalArgumentException("Invalid ANN MEP value, must be between 0 and 10");
        } else {
            this.mep = mep;
        }
    }
}
