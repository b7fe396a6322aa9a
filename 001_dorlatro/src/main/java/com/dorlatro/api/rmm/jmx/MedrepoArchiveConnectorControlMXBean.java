/*
 * Adds occupancy reads for the database and the file store, and a rebuild that can be started,
 * cancelled and polled for status.
 */
package com.dorlatro.api.rmm.jmx;

import com.dorlatro.cfs.CfsOccupancy;
import com.dorlatro.db.DBOccupancy;

public interface MedrepoArchiveConnectorControlMXBean
extends ServiceControlMXBean {
    public DBOccupancy getDbOccupancy();
    public CfsOccupancy getFsOccupancy();
 
    public void rebuild();
    public void cancelRebuild();
    public MedrepoRebuildStatus getRebuildStatus();
}
