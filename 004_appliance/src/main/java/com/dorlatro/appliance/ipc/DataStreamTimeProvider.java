/*
 * Supplies the current time data streams advance their streamTime toward.
 */
package com.dorlatro.appliance.ipc;

public interface DataStreamTimeProvider {
    
    public long getStreamTime();

}
