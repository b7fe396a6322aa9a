package com.talnetix.base.settings;

import java.io.Serializable;
import java.util.HashMap;
import java.util.Map;

/**
 * Maps signalling IDs (addresses or display names seen in the signalling) to the
 * IDs the recorder shows and stores for a call.
 */
public class SignallingIDMap implements Serializable {
    private static final long serialVersionUID = 1L;

    private Map<String, String> mappings = new HashMap<String, String>();

    public SignallingIDMap() {
    }

    public Map<String, String> getMappings() {
        return mappings;
    }

    public void setMappings(Map<String, String> mappings) {
        this.mappings = mappings;
    }

    /**
     * Returns the ID mapped to a signalling ID.
     *
     * @param signallingID the ID seen in the signalling
     * @return the mapped ID, the signalling ID itself when it is not mapped, or "" for null
     */
    public String getMappedSignallingID(String signallingID) {
        if (signallingID == null) {
            return "";
        }
        String mapped = mappings.get(signallingID);
        return (mapped == null) ? signallingID : mapped;
    }

    @Override
    public String toString() {
        return "SignallingIDMap " + mappings;
    }
}
