package com.talnetix.base.settings;

import java.io.Serializable;

/**
 * The recorder's channels: numbers startChannel to channelCount.
 */
public class ChannelConfiguration implements Serializable {
    private static final long serialVersionUID = 1L;

    private int startChannel = 1;
    private int channelCount = 0;

    public ChannelConfiguration() {
    }

    public int getStartChannel() {
        return startChannel;
    }

    public void setStartChannel(int startChannel) {
        this.startChannel = startChannel;
    }

    public int getChannelCount() {
        return channelCount;
    }

    public void setChannelCount(int channelCount) {
        this.channelCount = channelCount;
    }

    @Override
    public String toString() {
        return "ChannelConfiguration [" + "startChannel=" + startChannel + ", " + "channelCount=" + channelCount + "]";
    }
}
