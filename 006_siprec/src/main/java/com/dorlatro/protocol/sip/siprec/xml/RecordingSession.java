/*
 * Defines the JAXB-bound root content of a recording session document: data mode, groups,
 * sessions, participants, streams and three kinds of association, plus any unknown elements. JAXB
 * fills the fields directly. Code reads and builds the lists through getters that create them on
 * first use and hand back the live list, so changes to a returned list change this object.
 */
package com.dorlatro.protocol.sip.siprec.xml;

import java.util.ArrayList;
import java.util.List;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlAnyElement;
import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlType;
import javax.xml.bind.annotation.adapters.XmlJavaTypeAdapter;

/**
 * FIELD access makes JAXB bind the fields directly rather than the getters, and propOrder fixes
 * the element order written when marshalling.
 */
@XmlAccessorType(XmlAccessType.FIELD)
@XmlType(name = "recording", propOrder = {
    "dataMode",
    "csGroups",
    "communicationSessions",
    "participants",
    "mediaStreams",
    "csrsAssociations",
    "pcsAssociations",
    "pmsAssociations",
    "any"
})
public class RecordingSession {

    // The adapter trims whitespace around the datamode text before it is converted.
    @XmlElement(name = "datamode")
    @XmlJavaTypeAdapter(DataModeAdapter.class)
    protected DataMode dataMode;
    @XmlElement(name = "group")
    protected List<CSGroup> csGroups;
    @XmlElement(name = "session")
    protected List<CommsSession> communicationSessions;
    @XmlElement(name = "participant")
    protected List<Participant> participants;
    @XmlElement(name = "stream")
    protected List<MediaStream> mediaStreams;
    @XmlElement(name = "sessionrecordingassoc")
    protected List<CSRSAssociation> csrsAssociations;
    @XmlElement(name = "participantsessionassoc")
    protected List<PCSAssociation> pcsAssociations;
    @XmlElement(name = "participantstreamassoc")
    protected List<PMSAssociation> pmsAssociations;
    // With lax set, unknown elements are kept here and become typed objects only when JAXB knows
    // their class; otherwise they are kept as DOM elements.
    @XmlAnyElement(lax = true)
    protected List<Object> any;

    /**
     * Gets the value of the dataMode property.
     * 
     */
    public DataMode getDataMode() {
        // A missing datamode element reads as COMPLETE, but the field stays null, so marshalling
        // still leaves the element out.
        if(dataMode == null)
        {
        	return(DataMode.COMPLETE);
        }
    	
    	return dataMode;
    }

    /**
     * Sets the value of the dataMode property.
     *
     */
    public void setDataMode(DataMode value) {
        this.dataMode = value;
    }

    /**
     * Gets the value of the csGroups property.
     * 
     */
    public List<CSGroup> getCsGroups() {
        // No setter exists for the list, so callers add items to the list this returns; the empty
        // list made here is what they then fill.
        if (csGroups == null) {
            csGroups = new ArrayList< CSGroup>();
        }
        return this.csGroups;
    }

    /**
     * Gets the value of the communicationSessions property.
     * 
     */
    public List<CommsSession> getCommunicationSessions() {
        if (communicationSessions == null) {
            communicationSessions = new ArrayList<CommsSession>();
        }
        return this.communicationSessions;
    }

    /**
     * Gets the value of the participants property.
     * 
     */
    public List<Participant> getParticipants() {
        if (participants == null) {
            participants = new ArrayList<Participant>();
        }
        return this.participants;
    }

    /**
     * Gets the value of the mediaStreams property.
     * 
     */
    public List<MediaStream> getMediaStreams() {
        if (mediaStreams == null) {
            mediaStreams = new ArrayList<MediaStream>();
        }
        return this.mediaStreams;
    }

    /**
     * Gets the value of the csrsAssociations property.
     * 
     */
    public List<CSRSAssociation> getCsrsAssociations() {
        if (csrsAssociations == null) {
            csrsAssociations = new ArrayList<CSRSAssociation>();
        }
        return this.csrsAssociations;
    }

    /**
     * Gets the value of the pcsAssociations property.
     * 
     */
    public List<PCSAssociation> getPcsAssociations() {
        if (pcsAssociations == null) {
            pcsAssociations = new ArrayList<PCSAssociation>();
        }
        return this.pcsAssociations;
    }

    /**
     * Gets the value of the pmsAssociations property.
     * 
     */
    public List<PMSAssociation> getPmsAssociations() {
        if (pmsAssociations == null) {
            pmsAssociations = new ArrayList<PMSAssociation>();
        }
        return this.pmsAssociations;
    }

    /**
     * Gets the value of the any property.
     * 
     */
    public List<Object> getAny() {
        if (any == null) {
            any = new ArrayList<Object>();
        }
        return this.any;
    }

}
