package com.talnetix.base.settings;

import java.io.Serializable;

/**
 * General settings of the recorder.
 */
public class GeneralSettings implements Serializable {
    private static final long serialVersionUID = 1L;

    private int recorderID = 1;

    public GeneralSettings() {
    }

    public int getRecorderID() {
        return recorderID;
    }

    public void setRecorderID(int recorderID) {
        this.recorderID = recorderID;
    }

    @Override
    public String toString() {
        return "GeneralSettings [" + "recorderID=" + recorderID + "]";
    }
}
