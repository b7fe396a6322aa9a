/*
 * Holds one MPT1343 fleet as five range-checked ints and converts it to and from a
 * semicolon-separated string of NP, FIN, FGN, UN count and GN count. Both constructors pass every
 * value through the private setters, so each range rule lives in one place and no public method
 * changes a built instance. toString writes the same order the string constructor reads, so a
 * value survives the round trip, and equals and hashCode compare all five fields.
 */
package com.dorlatro.api.rmm.jmx;

import java.beans.ConstructorProperties;

/**
 * Represents an MPT1343 fleet.
 * 
 * Holds the NP, FIN and FGN values and the UN and GN digit counts.
 * The values can also be given as a CSV string separated by semicolons,
 * in that order.
 */
public class RadioMpt1343Fleet {

    /** CSV separator. */
    private static final String SEPARATOR = ";";   
    private int np;
    private int fin;
    private int fgn;
    private int unCnt;
    private int gnCnt;

    /**
     * The names match the getters so the MXBean framework can rebuild the object from composite
     * data.
     */
    @ConstructorProperties({"np", "fin", "fgn", "unCnt", "gnCnt"}) 
    public RadioMpt1343Fleet(int np, int fin, int fgn, int unCnt, int gnCnt) {
        setNp(np);
        setFin(fin);
        setFgn(fgn);
        setUnCnt(unCnt);
        setGnCnt(gnCnt);
    }

    /**
     * A constructor accepting CSV format.
     * @param csvValue CSV string
     */
    public RadioMpt1343Fleet(String csvValue) {
        // Null or empty input is rejected before splitting; a string of only separators, such as
        // ";;", passes this check and fails the length test below.
        if(csvValue==null || "".compareTo(csvValue)==0) {
            throw new IllegalArgumentException("Specify fleet values as CSV string");
        }
        String[] values;
        values    = csvValue.split(SEPARATOR);
        // Fewer than five fields throw and extra fields are ignored; split drops trailing empty
        // strings, so "200;2001;2001;2;" yields four fields and fails here.
        if(values.length<5){
            throw new IllegalArgumentException("Invalid CSV value for fleet: " + csvValue);
        }
        // Each parse is wrapped so a non-number reports which field failed along with the whole
        // input, while a number out of range throws from the setter with only that value.
        try {
            setNp(Integer.parseInt(values[0]));
        } catch (NumberFormatException e) {
            throw new IllegalArgumentException("Invalid MPT1343 NP value for fleet: " + csvValue, e);
        }
        try {
            setFin(Integer.parseInt(values[1]));
        } catch (NumberFormatException e) {
            throw new IllegalArgumentException("Invalid MPT1343 FIN value for fleet: " + csvValue, e);
        }
        try {
            setFgn(Integer.parseInt(values[2]));
        } catch (NumberFormatException e) {
            throw new IllegalArgumentException("Invalid MPT1343 FGN value for fleet: " + csvValue, e);
        }

        try {
            setUnCnt(Integer.parseInt(values[3]));
        } catch (NumberFormatException e) {
            throw new IllegalArgumentException("Invalid MPT1343 UN digit count for fleet: " + csvValue, e);
        }

        try {
            setGnCnt(Integer.parseInt(values[4]));
        } catch (NumberFormatException e) {
            throw new IllegalArgumentException("Invalid MPT1343 GN digit count for fleet: " + csvValue, e);
        }
        
    }
    
    @Override
    public String toString() {
        // For NP 200, FIN 2001, FGN 6050, UN count 2 and GN count 3 this gives
        // "200;2001;6050;2;3", which the string constructor accepts.
        return np + SEPARATOR + fin + SEPARATOR + fgn + SEPARATOR + unCnt + SEPARATOR + gnCnt;
    }

    @Override
    public int hashCode() {
        final int prime = 31;
        int result = 1;
        // Mixes all five fields that equals compares, so equal fleets get equal hashes.
        result = prime * result + fgn;
        result = prime * result + fin;
        result = prime * result + gnCnt;
        result = prime * result + np;
        result = prime * result + unCnt;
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
        RadioMpt1343Fleet other = (RadioMpt1343Fleet) obj;
        if (fgn != other.fgn)
            return false;
        if (fin != other.fin)
            return false;
        if (gnCnt != other.gnCnt)
            return false;
        if (np != other.np)
            return false;
        if (unCnt != other.unCnt)
            return false;
        return true;
    }

    public int getNp() {
        return np;
    }

    private void setNp(int np) {
        if (np < 200 || np > 327) {
            throw new IllegalArgumentException("Invalid MPT1343 NP value: " + np);
        }else{
            this.np = np;
        }
    }

    public int getFin() {
        return fin;
    }

    private void setFin(int fin) {
        // FIN and FGN accept the same range, 2001 to 6050 inclusive.
        if (fin < 2001 || fin > 6050) {
            throw new IllegalArgumentException("Invalid MPT1343 FIN value: " + fin);
        }else{
            this.fin = fin;
        }
    }

    /** The FGN value. */
    public int getFgn() {
        return fgn;
    }

    private void setFgn(int fgn) {
        if (fgn < 2001 || fgn > 6050) {
            throw new IllegalArgumentException("Invalid MPT1343 FGN value: " + fgn);
        }else{
            this.fgn = fgn;
        }   
    }

    /** The UN count. */
    public int getUnCnt() {
        return unCnt;
    }

    private void setUnCnt(int unCnt) {
        if (unCnt < 2 || unCnt > 3) {
            throw new IllegalArgumentException("Invalid MPT1343 UN digit cont: " + unCnt);
        }else{
            this.unCnt = unCnt;
        }
    }

    /** The GN count. */
    public int getGnCnt() {
        return gnCnt;
    }

    private void setGnCnt(int gnCnt) {
        if (gnCnt < 2 || gnCnt > 3) {
            throw new IllegalArgumentException("Invalid MPT1343 GN digit cont: " + gnCnt);
        }else {
            this.gnCnt = gnCnt;
        }
    }
}
