/*
 * Models one typed piece of data tagged to a SessionMetaData record, stored through JPA and
 * exchanged as XML or JSON. The tag moment is held three ways. tagDateTime is the full timestamp
 * that goes over the wire. tagDate and tagTime are separate required DATE and TIME columns hidden
 * from XML, JSON and Swagger. Nothing in the class derives those two from tagDateTime, so whoever
 * builds a tag for storage sets all three. The persistence provider supplies the id and
 * optimistic-locking version, and equals and hashCode key on them.
 */
package com.dorlatro.metadata;

import com.dorlatro.util.XmlUrlDateFormatAdapter;

import java.util.Date;

@javax.persistence.Entity(name = "DataTag")
@javax.persistence.Table(name = "DataTag")
@javax.persistence.SequenceGenerator(name = "DataTag_sequence", sequenceName = "DataTag_sequence", allocationSize = 1)
@javax.xml.bind.annotation.XmlRootElement(name="dataTag")
@javax.xml.bind.annotation.XmlType(propOrder = {"id", "version", "tagDateTime", "dataType", "data"})
@com.fasterxml.jackson.annotation.JsonRootName(value="dataTag")
@com.fasterxml.jackson.annotation.JsonPropertyOrder({"id", "version", "tagDateTime", "dataType", "data"})
public class DataTag {
    // Sets the column length of data to 1024 characters. setData does not check it, so callers
    // keep values within this bound.
    public static final int MAX_DATA_LEN = 1024;

    private Long id;
    private Long version;
    private SessionMetaData sessionMetaData;
    private DataType dataType;
    private String data;
    private Date tagDateTime;
    private Date tagDate;
    private Date tagTime;

    public DataTag() {
        id = null;
        version = null;
        sessionMetaData = null;
        dataType = null;
        data = null;
        tagDateTime = null;
        tagDate = null;
        tagTime = null;
    }

    // Copies every field, including id, version and owner, by plain assignment. The Date objects
    // are therefore shared with the source, and changing one in place changes both.
    public DataTag(DataTag o) {
        this.id = o.id;
        this.version = o.version;
        this.sessionMetaData = o.sessionMetaData;
        this.dataType = o.dataType;
        this.data = o.data;
        this.tagDateTime = o.tagDateTime;
        this.tagDate = o.tagDate;
        this.tagTime = o.tagTime;
    }

    // Copies only the content fields onto this tag and leaves its id, version and owning session
    // untouched. A stored tag can then take new values without changing its identity.
    public void copyOf(DataTag o) {
        this.setDataType(o.getDataType());
        this.setData(o.getData());
        this.setTagDateTime(o.getTagDateTime());
        this.setTagDate(o.getTagDate());
        this.setTagTime(o.getTagTime());
    }

    // Two tags are equal when they are the same object, or when both have the same id and the same
    // version. A tag with no id equals nothing but itself. For example, id 7 version 1 and id 7
    // version 2 are unequal.
    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        if (o == null || !(o instanceof DataTag)) return false;
        if (this.getId() == null)
            return false;
        DataTag other = (DataTag)o;
        return this.getId().equals(other.getId()) && this.getVersion().equals(other.getVersion());
    }

    // Hashes on id alone, which fits equals because equal tags share an id. An unsaved tag falls
    // back to its identity hash, so its hash changes once an id is assigned.
    @Override
    public int hashCode() {
        if (this.getId() != null)
            return this.getId().hashCode();
        else
            return super.hashCode();
    }

    // Sequence-generated key that draws one value per insert because allocationSize is 1. It is
    // left out of JSON while still null.
    @javax.persistence.Id
    @javax.persistence.GeneratedValue(strategy = javax.persistence.GenerationType.SEQUENCE, generator = "DataTag_sequence")
    @javax.xml.bind.annotation.XmlElement
    @com.fasterxml.jackson.annotation.JsonProperty
    @com.fasterxml.jackson.annotation.JsonInclude(value = com.fasterxml.jackson.annotation.JsonInclude.Include.NON_NULL)
    public Long getId() {
        return id;
    }
    public void setId(Long id) {
        this.id = id;
    }

    // JPA optimistic-locking column: the provider raises it on each update and rejects a write
    // made from a stale copy. It is omitted from JSON while null.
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

    // Lazily loaded owner. It is hidden from XML, JSON and Swagger, so serialized tags carry no
    // back-reference to their session.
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

    // Stored as the constant's name. Reordering DataType therefore keeps stored rows valid, while
    // renaming a constant does not.
    @javax.persistence.Enumerated(value = javax.persistence.EnumType.STRING)
    @javax.persistence.Basic(optional = false)
    @javax.xml.bind.annotation.XmlElement
    @com.fasterxml.jackson.annotation.JsonProperty
    public DataType getDataType() {
        return dataType;
    }
    public void setDataType(DataType dataType) {
        this.dataType = dataType;
    }

    // Required text, capped in the schema by MAX_DATA_LEN.
    @javax.persistence.Basic(optional = false)
    @javax.persistence.Column(length = MAX_DATA_LEN)
    @javax.xml.bind.annotation.XmlElement
    @com.fasterxml.jackson.annotation.JsonProperty
    public String getData() {
        return data;
    }
    public void setData(String data) {
        this.data = data;
    }

    // Required timestamp kept to milliseconds (scale 3). XML goes through XmlUrlDateFormatAdapter,
    // and JSON uses a compact pattern with milliseconds and a numeric zone offset such as +0000.
    @javax.persistence.Basic(optional = false)
    @javax.persistence.Temporal(value = javax.persistence.TemporalType.TIMESTAMP)
    @javax.persistence.Column(scale = 3)
    @javax.xml.bind.annotation.XmlElement
    @javax.xml.bind.annotation.adapters.XmlJavaTypeAdapter(value = XmlUrlDateFormatAdapter.class)
    @com.fasterxml.jackson.annotation.JsonProperty
    @com.fasterxml.jackson.annotation.JsonFormat(shape = com.fasterxml.jackson.annotation.JsonFormat.Shape.STRING, pattern = "yyyyMMdd'T'HHmmss.SSSZ")
    public Date getTagDateTime() {
        return tagDateTime;
    }
    public void setTagDateTime(Date tagDateTime) {
        this.tagDateTime = tagDateTime;
    }

    // Date part of the tag moment. It is required in the table but never read or written by XML or
    // JSON, so it must be set before saving.
    @javax.persistence.Basic(optional = false)
    @javax.persistence.Temporal(value = javax.persistence.TemporalType.DATE)
    @javax.xml.bind.annotation.XmlTransient
    @com.fasterxml.jackson.annotation.JsonIgnore
    @io.swagger.annotations.ApiModelProperty(hidden = true)
    public Date getTagDate() {
        return tagDate;
    }
    public void setTagDate(Date tagDate) {
        this.tagDate = tagDate;
    }

    // Time-of-day part of the tag moment, handled the same way as tagDate.
    @javax.persistence.Basic(optional = false)
    @javax.persistence.Temporal(value = javax.persistence.TemporalType.TIME)
    @javax.xml.bind.annotation.XmlTransient
    @com.fasterxml.jackson.annotation.JsonIgnore
    @io.swagger.annotations.ApiModelProperty(hidden = true)
    public Date getTagTime() {
        return tagTime;
    }
    public void setTagTime(Date tagTime) {
        this.tagTime = tagTime;
    }
}
