/*
 * Adds no members; it only gives the inherited service control its own type.
 */
package com.dorlatro.api.rmm.jmx;

public interface MedrepoIpcConnectorControlMXBean
extends ServiceControlMXBean {
    
}
