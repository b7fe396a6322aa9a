/*
 * Service control MXBean for the audit housekeeper, adding a read-only database occupancy
 * attribute.
 */
package com.dorlatro.api.rmm.jmx;

import com.dorlatro.db.DBOccupancy;

public interface AuditHouseKeeperControlMXBean
    extends ServiceControlMXBean
  {
  public DBOccupancy getDbOccupancy();

  }
