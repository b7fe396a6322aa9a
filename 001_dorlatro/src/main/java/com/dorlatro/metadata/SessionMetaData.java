/*
 * A persistent JPA entity holding one session's metadata, also mapped for XML (JAXB) and JSON
 * (Jackson) with the same property order. It owns three child collections (participants, captures,
 * data tags), each mapped back to it through the child's sessionMetaData property, with cascading
 * and orphan removal. The copy constructor clones everything including id and version, while
 * copyOf copies only the content into an already built instance. Identity rests on the database id
 * and the version counter.
 */
package com.dorlatro.metadata;

import com.fasterxml.jackson.annotation.JsonFormat;
import com.fasterxml.jackson.annotation.JsonIgnore;
import com.fasterxml.jackson.annotation.JsonInclude;
import com.fasterxml.jackson.annotation.JsonProperty;
import com.fasterxml.jackson.annotation.JsonPropertyOrder;
import com.fasterxml.jackson.annotation.JsonRootName;
import com.dorlatro.util.XmlUrlDateFormatAdapter;

import io.swagger.annotations.ApiModelProperty;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import javax.persistence.Basic;
import javax.persistence.CascadeType;
import javax.persistence.Column;
import javax.persistence.Entity;
import javax.persistence.EnumType;
import javax.persistence.Enumerated;
import javax.persistence.FetchType;
import javax.persistence.GeneratedValue;
import javax.persistence.GenerationType;
import javax.persistence.Id;
import javax.persistence.Index;
import javax.persistence.OneToMany;
import javax.persistence.SequenceGenerator;
import javax.persistence.Table;
import javax.persistence.Temporal;
import javax.persistence.TemporalType;
import javax.persistence.Version;
import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlElementWrapper;
import javax.xml.bind.annotation.XmlRootElement;
import javax.xml.bind.annotation.XmlTransient;
import javax.xml.bind.annotation.XmlType;
import javax.xml.bind.annotation.adapters.XmlJavaTypeAdapter;

/**
 * Both indexes lead with startDateTime, so queries ordered or filtered by start time can use them.
 * A sequence allocation size of 1 means each insert draws one sequence value. The XML and JSON
 * orders list 16 properties; startDate, startTime, endDate and endTime are absent because their
 * getters are excluded from both formats.
 */
@Entity(name = "SessionMetaData")
@Table(name = "SessionMetaData", indexes = {
	@Index(name="SessionMetaData_index_1", columnList="startDateTime"),
	@Index(name="SessionMetaData_index_2", columnList="startDateTime, endDateTime")
})
@SequenceGenerator(name = "SessionMetaData_sequence", sequenceName = "SessionMetaData_sequence", allocationSize = 1)
@XmlRootElement(name = "sessionMetaData")
@XmlType(propOrder = { "id", "version", "sessionId", "groupId", "startDateTime", "endDateTime", "duration", "endReason", "unicast", "multicast", "emergency", "broadcast", "locked", "participants", "captures", "dataTags" })
@JsonRootName("sessionMetaData")
@JsonPropertyOrder({ "id", "version", "sessionId", "groupId", "startDateTime", "endDateTime", "duration", "endReason", "unicast", "multicast", "emergency", "broadcast", "locked", "participants", "captures", "dataTags" })
public class SessionMetaData
{
	// The JPA annotations sit on the getters, so the provider uses property access and reads and
	// writes state through these getters and setters, not the fields directly.
	private Long id;
	private Long version;
	private String sessionId;
	private String groupId;
	// Start and end are each kept three times: a full timestamp plus a separate date and time
	// column. Nothing in this class derives one from another, so callers must set all of them
	// consistently.
	private Date startDateTime;
	private Date startDate;
	private Date startTime;
	private Date endDateTime;
	private Date endDate;
	private Date endTime;
	private Long duration;
	private SessionEndReason endReason;
	private Boolean unicast;
	private Boolean multicast;
	private Boolean broadcast;
	private Boolean emergency;
	private Boolean locked;
	private List<Participant> participants;
	private List<Capture> captures;
	private List<DataTag> dataTags;

	// Scalars start null and the three lists start empty, so the loops in copyOf and the copy
	// constructor never meet a null list on a new instance.
	public SessionMetaData()
	{
		id = null;
		version = null;
		sessionId = null;
		groupId = null;
		startDateTime = null;
		startDate = null;
		startTime = null;
		endDateTime = null;
		endDate = null;
		endTime = null;
		duration = null;
		endReason = null;
		unicast = null;
		multicast = null;
		broadcast = null;
		emergency = null;
		locked = null;
		participants = new ArrayList<Participant>();
		captures = new ArrayList<Capture>();
		dataTags = new ArrayList<DataTag>();
	}

	/*
	 * Attempting to define copy constructors that infer back-reference
	 */
	public SessionMetaData(SessionMetaData o)
	{
		// Unlike copyOf, this copies id and version. Date objects are assigned, not cloned, so
		// source and copy share the same mutable Date instances.
		id = o.id;
		version = o.version;
		sessionId = o.sessionId;
		groupId = o.groupId;
		startDateTime = o.startDateTime;
		startDate = o.startDate;
		startTime = o.startTime;
		endDateTime = o.endDateTime;
		endDate = o.endDate;
		endTime = o.endTime;
		duration = o.duration;
		endReason = o.endReason;
		unicast = o.unicast;
		multicast = o.multicast;
		broadcast = o.broadcast;
		emergency = o.emergency;
		locked = o.locked;
		// Each child is rebuilt with its copy constructor and re-pointed at this instance, so the
		// copy's children refer to the copy, not the source. The source lists must be non-null.
		participants = new ArrayList<Participant>();
		for (Participant op : o.participants)
		{
			Participant p = new Participant(op);
			p.setSessionMetaData(this);
			participants.add(p);
		}
		captures = new ArrayList<Capture>();
		for (Capture oc : o.captures)
		{
			Capture c = new Capture(oc);
			c.setSessionMetaData(this);
			captures.add(c);
		}
		dataTags = new ArrayList<DataTag>();
		for (DataTag ot : o.dataTags)
		{
			DataTag t = new DataTag(ot);
			t.setSessionMetaData(this);
			dataTags.add(t);
		}
	}

	/*
	 * Post-construction complex object copy (id and version are not copied)
	 */
	public void copyOf(SessionMetaData o)
	{
		// Id and version are left untouched, so the target keeps its own identity and
		// optimistic-lock counter, or leaves both to JPA if it is new.
		setSessionId(o.getSessionId());
		setGroupId(o.getGroupId());
		setStartDateTime(o.getStartDateTime());
		setStartDate(o.getStartDate());
		setStartTime(o.getStartTime());
		setEndDateTime(o.getEndDateTime());
		setEndDate(o.getEndDate());
		setEndTime(o.getEndTime());
		setDuration(o.getDuration());
		setEndReason(o.getEndReason());
		setUnicast(o.getUnicast());
		setMulticast(o.getMulticast());
		setBroadcast(o.getBroadcast());
		setEmergency(o.getEmergency());
		setLocked(o.getLocked());
		// The children are appended to this instance's existing lists rather than replacing them.
		// Calling copyOf on an object that already has children keeps the old ones and adds copies
		// after them.
		for (Participant op : o.getParticipants())
		{
			Participant p = new Participant();
			p.copyOf(op);
			p.setSessionMetaData(this);
			getParticipants().add(p);
		}
		for (Capture oc : o.getCaptures())
		{
			Capture c = new Capture();
			c.copyOf(oc);
			c.setSessionMetaData(this);
			getCaptures().add(c);
		}
		for (DataTag ot : o.getDataTags())
		{
			DataTag t = new DataTag();
			t.copyOf(ot);
			t.setSessionMetaData(this);
			getDataTags().add(t);
		}
	}

	@Override
	public boolean equals(Object o)
	{
		// A reference to itself is equal. An instance with a null id (not yet persisted) equals
		// nothing else. Otherwise both id and version must match, so id 7 version 2 equals another
		// id 7 version 2 but not id 7 version 3.
		if (this == o)
		{
			return true;
		}
		if ((o == null) || !(o instanceof SessionMetaData))
		{
			return false;
		}
		if (getId() == null)
		{
			return false;
		}
		SessionMetaData other = (SessionMetaData) o;
		return getId().equals(other.getId()) && getVersion().equals(other.getVersion());
	}

	@Override
	public int hashCode()
	{
		// Only the id is hashed, so two instances equal under equals share a hash. An unsaved
		// instance falls back to the identity hash.
		if (getId() != null)
		{
			return getId().hashCode();
		}
		return super.hashCode();
	}

	// JPA fills this from SessionMetaData_sequence on persist. It is left out of the JSON while
	// null.
	@Id
	@GeneratedValue(strategy = GenerationType.SEQUENCE, generator = "SessionMetaData_sequence")
	@XmlElement
	@JsonProperty
	@JsonInclude(value = JsonInclude.Include.NON_NULL)
	public Long getId()
	{
		return id;
	}

	public void setId(Long id)
	{
		this.id = id;
	}

	// JPA increments this on every update and rejects an update made from an instance with an
	// older value. That is why copyOf does not overwrite it.
	@Version
	@XmlElement
	@JsonProperty
	@JsonInclude(value = JsonInclude.Include.NON_NULL)
	public Long getVersion()
	{
		return version;
	}

	public void setVersion(Long version)
	{
		this.version = version;
	}

	@Basic(optional = false)
	@XmlElement
	@JsonProperty
	public String getSessionId()
	{
		return sessionId;
	}

	public void setSessionId(String sessionId)
	{
		this.sessionId = sessionId;
	}

	@Basic
	@XmlElement
	@JsonProperty
	@JsonInclude(value = JsonInclude.Include.NON_NULL)
	public String getGroupId()
	{
		return groupId;
	}

	public void setGroupId(String groupId)
	{
		this.groupId = groupId;
	}

	// A required timestamp kept to millisecond scale. XML goes through the adapter. JSON writes it
	// as a string: a compact date, the letter T, the time with milliseconds, and the zone offset.
	@Basic(optional = false)
	@Temporal(value = TemporalType.TIMESTAMP)
	@Column(scale = 3)
	@XmlElement
	@XmlJavaTypeAdapter(XmlUrlDateFormatAdapter.class)
	@JsonProperty
	@JsonFormat(shape = JsonFormat.Shape.STRING, pattern = "yyyyMMdd'T'HHmmss.SSSZ")
	public Date getStartDateTime()
	{
		return startDateTime;
	}

	public void setStartDateTime(Date startDateTime)
	{
		this.startDateTime = startDateTime;
	}

	// Stored as a date-only column, hidden from XML, JSON and the Swagger model. It is still
	// non-optional, so it must be set before persisting.
	@Basic(optional = false)
	@Temporal(value = TemporalType.DATE)
	@XmlTransient
	@JsonIgnore
	@ApiModelProperty(hidden = true)
	public Date getStartDate()
	{
		return startDate;
	}

	public void setStartDate(Date startDate)
	{
		this.startDate = startDate;
	}
	
	// Time-only counterpart of startDate, with the same visibility and the same requirement to be
	// set before persisting.
	@Basic(optional = false)
	@Temporal(value = TemporalType.TIME)
	@XmlTransient
	@JsonIgnore
	@ApiModelProperty(hidden = true)
	public Date getStartTime()
	{
		return startTime;
	}

	public void setStartTime(Date startTime)
	{
		this.startTime = startTime;
	}

	// Optional, unlike the start timestamp. It is left out of the JSON while null.
	@Basic
	@Temporal(value = TemporalType.TIMESTAMP)
	@Column(scale = 3)
	@XmlElement
	@XmlJavaTypeAdapter(XmlUrlDateFormatAdapter.class)
	@JsonProperty
	@JsonInclude(value = JsonInclude.Include.NON_NULL)
	@JsonFormat(shape = JsonFormat.Shape.STRING, pattern = "yyyyMMdd'T'HHmmss.SSSZ")
	public Date getEndDateTime()
	{
		return endDateTime;
	}

	public void setEndDateTime(Date endDateTime)
	{
		this.endDateTime = endDateTime;
	}

	@Basic
	@Temporal(value = TemporalType.DATE)
	@XmlTransient
	@JsonIgnore
	@ApiModelProperty(hidden = true)
	public Date getEndDate()
	{
		return endDate;
	}

	public void setEndDate(Date endDate)
	{
		this.endDate = endDate;
	}
	
	@Basic
	@Temporal(value = TemporalType.TIME)
	@XmlTransient
	@JsonIgnore
	@ApiModelProperty(hidden = true)
	public Date getEndTime()
	{
		return endTime;
	}

	public void setEndTime(Date endTime)
	{
		this.endTime = endTime;
	}

	@Basic
	@XmlElement
	@JsonProperty
	public Long getDuration()
	{
		return duration;
	}

	public void setDuration(Long duration)
	{
		this.duration = duration;
	}

	// Stored by constant name, so reordering SessionEndReason constants keeps stored rows
	// readable, but renaming a constant does not.
	@Basic
	@Enumerated(value = EnumType.STRING)
	@XmlElement
	@JsonProperty
	public SessionEndReason getEndReason()
	{
		return endReason;
	}

	public void setEndReason(SessionEndReason endReason)
	{
		this.endReason = endReason;
	}

	// This and the next four flags are non-optional, yet the default constructor leaves them null,
	// so each must be set before the entity is persisted.
	@Basic(optional = false)
	@XmlElement
	@JsonProperty
	public Boolean getUnicast()
	{
		return unicast;
	}

	public void setUnicast(Boolean unicast)
	{
		this.unicast = unicast;
	}

	@Basic(optional = false)
	@XmlElement
	@JsonProperty
	public Boolean getMulticast()
	{
		return multicast;
	}

	public void setMulticast(Boolean multicast)
	{
		this.multicast = multicast;
	}

	@Basic(optional = false)
	@XmlElement
	@JsonProperty
	public Boolean getBroadcast()
	{
		return broadcast;
	}

	public void setBroadcast(Boolean broadcast)
	{
		this.broadcast = broadcast;
	}

	@Basic(optional = false)
	@XmlElement
	@JsonProperty
	public Boolean getEmergency()
	{
		return emergency;
	}

	public void setEmergency(Boolean emergency)
	{
		this.emergency = emergency;
	}

	@Basic(optional = false)
	@XmlElement
	@JsonProperty
	public Boolean getLocked()
	{
		return locked;
	}

	public void setLocked(Boolean locked)
	{
		this.locked = locked;
	}

	// The child's sessionMetaData property owns the foreign key, which is why every copy path sets
	// the back-reference. Children persist and delete with the session, a child removed from the
	// list is deleted, and the list loads lazily. XML wraps the items in a participants element.
	@OneToMany(mappedBy = "sessionMetaData", fetch = FetchType.LAZY, cascade = CascadeType.ALL, orphanRemoval = true)
	@XmlElement(name = "participant")
	@XmlElementWrapper(name = "participants")
	@JsonProperty
	@JsonInclude(value = JsonInclude.Include.NON_NULL)
	public List<Participant> getParticipants()
	{
		return participants;
	}

	// The list passed in is stored as the same reference, not copied.
	public void setParticipants(List<Participant> participants)
	{
		this.participants = participants;
	}

	@OneToMany(mappedBy = "sessionMetaData", fetch = FetchType.LAZY, cascade = CascadeType.ALL, orphanRemoval = true)
	@XmlElement(name = "capture")
	@XmlElementWrapper(name = "captures")
	@JsonProperty
	@JsonInclude(value = JsonInclude.Include.NON_NULL)
	public List<Capture> getCaptures()
	{
		return captures;
	}

	public void setCaptures(List<Capture> captures)
	{
		this.captures = captures;
	}

	@OneToMany(mappedBy = "sessionMetaData", fetch = FetchType.LAZY, cascade = CascadeType.ALL, orphanRemoval = true)
	@XmlElement(name = "dataTag")
	@XmlElementWrapper(name = "dataTags")
	@JsonProperty
	@JsonInclude(value = JsonInclude.Include.NON_NULL)
	public List<DataTag> getDataTags()
	{
		return dataTags;
	}

	public void setDataTags(List<DataTag> dataTags)
	{
		this.dataTags = dataTags;
	}
}
