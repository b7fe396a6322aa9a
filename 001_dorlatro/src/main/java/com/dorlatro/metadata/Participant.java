/*
 * Models one party in a session, stored through JPA and exchanged as XML or JSON, with table
 * indexes on displayName and address. Join and leave moments are each kept three ways: a
 * millisecond timestamp sent over the wire, plus DATE and TIME columns hidden from serialization.
 * No code here derives those columns from the timestamp. The join fields, address, displayName,
 * originator and asserted are required columns, while the leave fields and duration may stay null.
 * As in DataTag, the persistence provider supplies id and version, and these drive equals and
 * hashCode.
 */
package com.dorlatro.metadata;

import com.dorlatro.util.XmlUrlDateFormatAdapter;

import java.util.Date;

/**
 * The two single-column indexes serve lookups by displayName or by address. The sequence hands out
 * one id per insert because allocationSize is 1.
 */
@javax.persistence.Entity(name = "Participant")
@javax.persistence.Table(name = "Participant", indexes = {
        @javax.persistence.Index(name = "Participant_index_1", columnList = "displayName"),
        @javax.persistence.Index(name = "Participant_index_2", columnList = "address")
})
@javax.persistence.SequenceGenerator(name = "Participant_sequence", sequenceName = "Participant_sequence", allocationSize = 1)
@javax.xml.bind.annotation.XmlRootElement(name="participant")
@javax.xml.bind.annotation.XmlType(propOrder = {"id", "version", "joinDateTime", "leaveDateTime", "duration", "address", "displayName", "originator", "asserted"})
@com.fasterxml.jackson.annotation.JsonRootName(value="participant")
@com.fasterxml.jackson.annotation.JsonPropertyOrder({"id", "version", "joinDateTime", "leaveDateTime", "duration", "address", "displayName", "originator", "asserted"})
public class Participant {
    private Long id;
    private Long version;
    private SessionMetaData sessionMetaData;
    private Date joinDateTime;
    private Date joinDate;
    private Date joinTime;
    private Date leaveDateTime;
    private Date leaveDate;
    private Date leaveTime;
    private Long duration;
    private String address;
    private String displayName;
    private Boolean originator;
    private Boolean asserted;

    public Participant() {
        id = null;
        version = null;
        sessionMetaData = null;
        joinDateTime = null;
        joinDate = null;
        joinTime = null;
        leaveDateTime = null;
        leaveDate = null;
        leaveTime = null;
        duration = null;
        address = null;
        displayName = null;
        originator = null;
        asserted = null;
    }

    // Copies all fields, including id, version and owning session, by plain assignment. The Date
    // objects are shared with the source rather than duplicated.
    public Participant(Participant o) {
        id = o.id;
        version = o.version;
        sessionMetaData = o.sessionMetaData;
        joinDateTime = o.joinDateTime;
        joinDate = o.joinDate;
        joinTime = o.joinTime;
        leaveDateTime = o.leaveDateTime;
        leaveDate = o.leaveDate;
        leaveTime = o.leaveTime;
        duration = o.duration;
        address = o.address;
        displayName = o.displayName;
        originator = o.originator;
        asserted = o.asserted;
    }

    // Copies the join, leave, duration, address, name and flag fields. It keeps this object's id,
    // version and session, so a stored participant can take incoming values without changing
    // identity or owner.
    public void copyOf(Participant o) {
        setJoinDateTime(o.getJoinDateTime());
        setJoinDate(o.getJoinDate());
        setJoinTime(o.getJoinTime());
        setLeaveDateTime(o.getLeaveDateTime());
        setLeaveDate(o.getLeaveDate());
        setLeaveTime(o.getLeaveTime());
        setDuration(o.getDuration());
        setAddress(o.getAddress());
        setDisplayName(o.getDisplayName());
        setOriginator(o.getOriginator());
        setAsserted(o.getAsserted());
    }

    // Two participants are equal when they are the same object, or when they share both id and
    // version. One without an id equals only itself. For example, id 4 version 2 against id 4
    // version 2 is equal, but against id 4 version 3 it is not.
    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        if (o == null || !(o instanceof Participant)) return false;
        if (this.getId() == null)
            return false;
        Participant other = (Participant)o;
        return this.getId().equals(other.getId()) && this.getVersion().equals(other.getVersion());
    }

    // Uses id only, so objects that are equal under equals hash alike. Before an id exists it
    // falls back to the identity hash, which means the hash changes once the provider assigns an
    // id.
    @Override
    public int hashCode() {
        if (this.getId() != null)
            return this.getId().hashCode();
        else
            return super.hashCode();
    }

    // Generated key, omitted from JSON until assigned.
    @javax.persistence.Id
    @javax.persistence.GeneratedValue(strategy = javax.persistence.GenerationType.SEQUENCE, generator = "Participant_sequence")
    @javax.xml.bind.annotation.XmlElement
    @com.fasterxml.jackson.annotation.JsonProperty
    @com.fasterxml.jackson.annotation.JsonInclude(value = com.fasterxml.jackson.annotation.JsonInclude.Include.NON_NULL)
    public Long getId() {
        return id;
    }
    public void setId(Long id) {
        this.id = id;
    }

    // Optimistic-locking version that the provider increments on each update. It is omitted from
    // JSON while null.
    @javax.persistence.Version
    @javax.xml.bind.annotation.XmlElement
    @com.fasterxml.jackson.annotation.JsonProperty
    @com.fasterxml.jackson.annotation.JsonInclude(value = com.fasterxml.jackson.annotation.JsonInclude.Include.NON_NULL)
    public Long getVersion() {
        return version;
    }

    public void setVersion(Long version) {
        this.version = version;
    }

    // Lazily loaded owning session. It is excluded from XML, JSON and Swagger, so serialized
    // participants do not point back to their session.
    @javax.persistence.ManyToOne(fetch = javax.persistence.FetchType.LAZY)
    @javax.xml.bind.annotation.XmlTransient
    @com.fasterxml.jackson.annotation.JsonIgnore
    @io.swagger.annotations.ApiModelProperty(hidden = true)
    public SessionMetaData getSessionMetaData() {
        return sessionMetaData;
    }

    public void setSessionMetaData(SessionMetaData sessionMetaData) {
        this.sessionMetaData = sessionMetaData;
    }

    // Required join moment stored to milliseconds (scale 3). XML uses XmlUrlDateFormatAdapter;
    // JSON writes a compact string with milliseconds and a numeric zone offset such as +0000.
    // ParticipantComparator reads this value first and needs it non-null.
    @javax.persistence.Basic(optional = false)
    @javax.persistence.Temporal(value = javax.persistence.TemporalType.TIMESTAMP)
    @javax.persistence.Column(scale = 3)
    @javax.xml.bind.annotation.XmlElement
    @javax.xml.bind.annotation.adapters.XmlJavaTypeAdapter(value = XmlUrlDateFormatAdapter.class)
    @com.fasterxml.jackson.annotation.JsonProperty
    @com.fasterxml.jackson.annotation.JsonFormat(shape = com.fasterxml.jackson.annotation.JsonFormat.Shape.STRING, pattern = "yyyyMMdd'T'HHmmss.SSSZ")
    public Date getJoinDateTime() {
        return joinDateTime;
    }

    public void setJoinDateTime(Date joinDateTime) {
        this.joinDateTime = joinDateTime;
    }

    // Date part of the join moment. It is required in the table yet never filled by XML or JSON,
    // so it must be set before saving.
    @javax.persistence.Basic(optional = false)
    @javax.persistence.Temporal(value = javax.persistence.TemporalType.DATE)
    @javax.xml.bind.annotation.XmlTransient
    @com.fasterxml.jackson.annotation.JsonIgnore
    @io.swagger.annotations.ApiModelProperty(hidden = true)
    public Date getJoinDate() {
        return joinDate;
    }

    public void setJoinDate(Date joinDate) {
        this.joinDate = joinDate;
    }

    // Time-of-day part of the join moment, with the same handling as joinDate.
    @javax.persistence.Basic(optional = false)
    @javax.persistence.Temporal(value = javax.persistence.TemporalType.TIME)
    @javax.xml.bind.annotation.XmlTransient
    @com.fasterxml.jackson.annotation.JsonIgnore
    @io.swagger.annotations.ApiModelProperty(hidden = true)
    public Date getJoinTime() {
        return joinTime;
    }

    public void setJoinTime(Date joinTime) {
        this.joinTime = joinTime;
    }

    // Optional leave moment with the same precision and formats as the join moment. JSON omits it
    // entirely while it is null.
    @javax.persistence.Basic
    @javax.persistence.Temporal(value = javax.persistence.TemporalType.TIMESTAMP)
    @javax.persistence.Column(scale = 3)
    @javax.xml.bind.annotation.XmlElement
    @javax.xml.bind.annotation.adapters.XmlJavaTypeAdapter(value = XmlUrlDateFormatAdapter.class)
    @com.fasterxml.jackson.annotation.JsonProperty
    @com.fasterxml.jackson.annotation.JsonInclude(value = com.fasterxml.jackson.annotation.JsonInclude.Include.NON_NULL)
    @com.fasterxml.jackson.annotation.JsonFormat(shape = com.fasterxml.jackson.annotation.JsonFormat.Shape.STRING, pattern = "yyyyMMdd'T'HHmmss.SSSZ")
    public Date getLeaveDateTime() {
        return leaveDateTime;
    }

    public void setLeaveDateTime(Date leaveDateTime) {
        this.leaveDateTime = leaveDateTime;
    }

    // Optional date part of the leave moment, hidden from serialization.
    @javax.persistence.Basic
    @javax.persistence.Temporal(value = javax.persistence.TemporalType.DATE)
    @javax.xml.bind.annotation.XmlTransient
    @com.fasterxml.jackson.annotation.JsonIgnore
    @io.swagger.annotations.ApiModelProperty(hidden = true)
    public Date getLeaveDate() {
        return leaveDate;
    }

    public void setLeaveDate(Date leaveDate) {
        this.leaveDate = leaveDate;
    }

    // Optional time-of-day part of the leave moment, hidden from serialization.
    @javax.persistence.Basic
    @javax.persistence.Temporal(value = javax.persistence.TemporalType.TIME)
    @javax.xml.bind.annotation.XmlTransient
    @com.fasterxml.jackson.annotation.JsonIgnore
    @io.swagger.annotations.ApiModelProperty(hidden = true)
    public Date getLeaveTime() {
        return leaveTime;
    }

    public void setLeaveTime(Date leaveTime) {
        this.leaveTime = leaveTime;
    }

    // Optional column that nothing in this class computes from the join and leave times. Callers
    // set it directly.
    @javax.persistence.Basic
    @javax.xml.bind.annotation.XmlElement
    @com.fasterxml.jackson.annotation.JsonProperty
    public Long getDuration() {
        return duration;
    }

    public void setDuration(Long duration) {
        this.duration = duration;
    }

    // Required and indexed. ParticipantComparator uses it as its third sort key after join time
    // and originator.
    @javax.persistence.Basic(optional = false)
    @javax.xml.bind.annotation.XmlElement
    @com.fasterxml.jackson.annotation.JsonProperty
    public String getAddress() {
        return address;
    }

    public void setAddress(String address) {
        this.address = address;
    }

    // Required and indexed by name.
    @javax.persistence.Basic(optional = false)
    @javax.xml.bind.annotation.XmlElement
    @com.fasterxml.jackson.annotation.JsonProperty
    public String getDisplayName() {
        return displayName;
    }

    public void setDisplayName(String displayName) {
        this.displayName = displayName;
    }

    // Required flag that ParticipantComparator uses as its second sort key, by string form. The
    // comparator needs it non-null when join times match.
    @javax.persistence.Basic(optional = false)
    @javax.xml.bind.annotation.XmlElement
    @com.fasterxml.jackson.annotation.JsonProperty
    public Boolean getOriginator() {
        return originator;
    }

    public void setOriginator(Boolean originator) {
        this.originator = originator;
    }

    // Required flag, carried through the copy methods and both serializations.
    @javax.persistence.Basic(optional = false)
    @javax.xml.bind.annotation.XmlElement
    @com.fasterxml.jackson.annotation.JsonProperty
    public Boolean getAsserted() {
        return asserted;
    }

    public void setAsserted(Boolean asserted) {
        this.asserted = asserted;
    }
}
