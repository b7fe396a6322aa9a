/*
 * Holds a table's current record count and the database's record capacity as a mutable value
 * object with value-based equality.
 */
package com.dorlatro.db;

import java.beans.ConstructorProperties;
import java.util.Objects;

/** DB size.
 */
public class DBOccupancy {
    
    /* Total records in a given table.
     */
    private long totalRecords;
    
    /* DB capacity.
     */
    private long maxRecords;
    
    /** Default constructor.
     */
    public DBOccupancy() {
        this.totalRecords = 0;
        this.maxRecords = 0;
    }
    
    /** Copy constructor.
     */
    public DBOccupancy(final DBOccupancy o) {
        // A null argument throws NullPointerException; both fields are copied directly, without
        // the setters' clamping.
        this.totalRecords = o.totalRecords;
        this.maxRecords = o.maxRecords;
    }

    /** Create a new object from its properties.
     *  @param totalRecords total records in a table
     *  @param maxRecords DB capacity
     */
    @ConstructorProperties({
        "totalRecords", "maxRecords"
    })
    public DBOccupancy(long totalRecords, long maxRecords) {
        // Values are stored as given, so unlike the setters a negative count stays negative here.
        this.totalRecords = totalRecords;
        this.maxRecords = maxRecords;
    }

    @Override
    public int hashCode() {
        // Hashes the same two fields equals compares, so equal objects share a hash code.
        return Objects.hash(maxRecords, totalRecords);
    }

    @Override
    public boolean equals(Object obj) {
        if (this == obj)
            return true;
        if (obj == null)
            return false;
        // getClass rather than instanceof makes a subclass instance never equal to a plain
        // DBOccupancy.
        if (getClass() != obj.getClass())
            return false;
        DBOccupancy other = (DBOccupancy) obj;
        return maxRecords == other.maxRecords &&
            totalRecords == other.totalRecords;
    }

    public long getTotalRecords() {
        return totalRecords;
    }

    public void setTotalRecords(long totalRecords) {
        // Clamps at zero: setTotalRecords(-5) stores 0, while setTotalRecords(42) stores 42.
        this.totalRecords = (totalRecords <= 0 ? 0 : totalRecords);
    }
    
    public long getMaxRecords() {
        return maxRecords;
    }

    public void setMaxRecords(long maxRecords) {
        // Same clamping as the total: any value at or below zero is stored as 0.
        this.maxRecords = (maxRecords <= 0 ? 0 : maxRecords);
    }
}
