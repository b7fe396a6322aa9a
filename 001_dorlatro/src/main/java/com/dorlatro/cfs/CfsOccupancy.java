package com.dorlatro.cfs;

import java.beans.ConstructorProperties;
import java.util.Objects;

/** File store size: the space of the file systems holding the buckets of a {@link Cfs}.
 */
public class CfsOccupancy {

    /* Total space in bytes.
     */
    private long totalSpace;

    /* Free space in bytes.
     */
    private long freeSpace;

    /** Default constructor.
     */
    public CfsOccupancy() {
        this.totalSpace = 0;
        this.freeSpace = 0;
    }

    /** Create a new object from its properties.
     *  @param totalSpace total space in bytes
     *  @param freeSpace free space in bytes
     */
    @ConstructorProperties({
        "totalSpace", "freeSpace"
    })
    public CfsOccupancy(long totalSpace, long freeSpace) {
        this.totalSpace = totalSpace;
        this.freeSpace = freeSpace;
    }

    @Override
    public int hashCode() {
        return Objects.hash(totalSpace, freeSpace);
    }

    @Override
    public boolean equals(Object obj) {
        if (this == obj)
            return true;
        if (obj == null)
            return false;
        if (getClass() != obj.getClass())
            return false;
        CfsOccupancy other = (CfsOccupancy) obj;
        return totalSpace == other.totalSpace &&
            freeSpace == other.freeSpace;
    }

    public long getTotalSpace() {
        return totalSpace;
    }

    public void setTotalSpace(long totalSpace) {
        this.totalSpace = (totalSpace <= 0 ? 0 : totalSpace);
    }

    public long getFreeSpace() {
        return freeSpace;
    }

    public void setFreeSpace(long freeSpace) {
        this.freeSpace = (freeSpace <= 0 ? 0 : freeSpace);
    }
}
