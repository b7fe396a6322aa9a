package com.dorlatro.appliance.vrpms.sm;

class VrpSessionConstants
{
    /**
     * Stream IDs are assigned upward from this value, one per audio stream started.
     */
    public static final int START_STREAM_ID = 1; // The initial value of the session media stream Id
}
