package com.dorlatro.metadata;

import com.fasterxml.jackson.annotation.JsonFormat;
import com.fasterxml.jackson.annotation.JsonIgnore;
import com.fasterxml.jackson.annotation.JsonInclude;
import com.fasterxml.jackson.annotation.JsonProperty;
import com.fasterxml.jackson.annotation.JsonPropertyOrder;
import com.fasterxml.jackson.annotation.JsonRootName;
import com.dorlatro.util.XmlUrlDateFormatAdapter;

import io.swagger.annotations.ApiModelProperty;

import java.util.Date;

import javax.persistence.Basic;
import javax.persistence.Column;
import javax.persistence.Entity;
import javax.persistence.EnumType;
import javax.persistence.Enumerated;
import javax.persistence.FetchType;
import javax.persistence.GeneratedValue;
import javax.persistence.GenerationType;
import javax.persistence.Id;
import javax.persistence.ManyToOne;
import javax.persistence.SequenceGenerator;
import javax.persistence.Table;
import javax.persistence.Temporal;
import javax.persistence.TemporalType;
import javax.persistence.Version;
import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlRootElement;
import javax.xml.bind.annotation.XmlTransient;
import javax.xml.bind.annotation.XmlType;
import javax.xml.bind.annotation.adapters.XmlJavaTypeAdapter;

/**
 * Entity implementation class for Entity: Capture
 *
 */
@Entity(name="Capture")
@Table(name="Capture")
@SequenceGenerator(name="Capture_sequence", sequenceName="Capture_sequence", allocationSize=1)
@XmlRootElement(name = "capture")
@XmlType(propOrder = { "id", "version", "sourceId", "ordinalPosition", "fileType", "startDateTime", "endDateTime", "duration", "endReason" })
@JsonRootName(value = "capture")
@JsonPropertyOrder({ "id", "version", "sourceId", "ordinalPosition", "fileType", "startDateTime", "endDateTime", "duration", "endReason" })
public class Capture {
	
	/**
	 * Class constructor
	 */
	public Capture() {
		// ensure mutable instance properties are nulled
		this.id = null;
		this.version = null;
		this.sessionMetaData = null;
		this.sourceId = null;
		this.ordinalPosition = null;
		this.fileType = null;
		this.startDateTime = null;
		this.startDate = null;
		this.startTime = null;
		this.endDateTime = null;
		this.endDate = null;
		this.endTime = null;
		this.duration = null;
		this.endReason = null;
	}
	
	/**
	 * Class copy constructor
	 * 
	 * @param  o  Object of which to make a copy
	 */
	public Capture(Capture o) {
		// This copy is shallow: the Date objects and sessionMetaData are shared with o, so
		// changing a Date through one object changes it in the other.
		this.id = o.id;
		this.version = o.version;
		this.sessionMetaData = o.sessionMetaData;
		this.sourceId = o.sourceId;
		this.ordinalPosition = o.ordinalPosition;
		this.fileType = o.fileType;
		this.startDateTime = o.startDateTime;
		this.startDate = o.startDate;
		this.startTime = o.startTime;
		this.endDateTime = o.endDateTime;
		this.endDate = o.endDate;
		this.endTime = o.endTime;
		this.duration = o.duration;
		this.endReason = o.endReason;
	}
	
	/**
	 * Copy content of o into this object
	 * 
	 * @param  o  Object from which content should be copied
	 */
	public void copyOf(Capture o) {
		// id, version and sessionMetaData are not copied, so this object keeps its own identity
		// and owner.
		this.setSourceId(o.getSourceId());
		this.setOrdinalPosition(o.getOrdinalPosition());
		this.setFileType(o.getFileType());
		this.setStartDateTime(o.getStartDateTime());
		this.setStartDate(o.getStartDate());
		this.setStartTime(o.getStartTime());
		this.setEndDateTime(o.getEndDateTime());
		this.setEndDate(o.getEndDate());
		this.setEndTime(o.getEndTime());
		this.setDuration(o.getDuration());
		this.setEndReason(o.getEndReason());
	}
	
	/**
	 * Compare this to object o
	 * 
	 * @param  o Object to compare to this
	 * 
	 * @return  True if the ids and versions match and the object's id has been set; false = mutable object or objects are not equals
	 */
	@Override
	public boolean equals(Object o) {
		if (this == o)
			return true;

		if ((o == null) || !(o instanceof Capture))
			return false;
		
		// make sure the id has been set; if not, default to currently mutable object
		if (this.getId() == null)
			return false;

		// perform database identifier comparisons
		Capture other = (Capture) o;
		
		// Equality needs matching ids and versions. The version must be non-null whenever the id
		// is set, or getVersion().equals() throws.
		return this.getId().equals(other.getId()) && this.getVersion().equals(other.getVersion());
	}

	/**
	 * Return the hash code for this object; we return the object's id hash in this
	 * case as it is managed as a database identifier.  If hasn't been set, we default
	 * to the superclass.
	 * 
	 * @return  Capture's hash code
	 */
	@Override
	public int hashCode() {
		// The hash changes once an id is assigned. An unsaved instance put in a hash set or map
		// won't be found there after it receives its id.
		if (this.getId() != null)
			return this.getId().hashCode();
		else
			return super.hashCode();
	}
	
	
	
	//===================================================
	// accessor and mutator methods
	//---------------------------------------------------

	@Id
	@GeneratedValue(strategy=GenerationType.SEQUENCE, generator="Capture_sequence")
	@XmlElement
	@JsonProperty
	@JsonInclude(JsonInclude.Include.NON_NULL)
	public Long getId() {
		return this.id;
	}
	
	public void setId(Long id) {
		// The id is normally assigned from Capture_sequence on persist, one value per insert
		// because allocationSize is 1.
		this.id = id;
	}
	
	
	// The persistence provider uses this for optimistic locking; an update made with an older
	// version fails.
	@Version
	@XmlElement
	@JsonProperty
	@JsonInclude(JsonInclude.Include.NON_NULL)
	public Long getVersion() {
		return this.version;
	}
	
	public void setVersion(Long version) {
		this.version = version;
	}
	
	
	// Fetched lazily and left out of XML, JSON and the API model, so serialized captures carry no
	// reference to their session.
	@ManyToOne(fetch=FetchType.LAZY)
	@XmlTransient
	@JsonIgnore
	@ApiModelProperty(hidden = true)
	public SessionMetaData getSessionMetaData() {
		return this.sessionMetaData;
	}
	
	public void setSessionMetaData(SessionMetaData sessionMetaData) {
		this.sessionMetaData = sessionMetaData;
	}
	
	
	@Basic(optional=false)
	@XmlElement
	@JsonProperty
	public String getSourceId() {
		return this.sourceId;
	}
	
	public void setSourceId(String sourceId) {
		this.sourceId = sourceId;
	}
	
	
	@Basic(optional=false)
	@XmlElement
	@JsonProperty
	public Long getOrdinalPosition() {
		return this.ordinalPosition;
	}
	
	public void setOrdinalPosition(Long ordinalPosition) {
		this.ordinalPosition = ordinalPosition;
	}
	
	
	// Stored by constant name, so renaming a CaptureFileType constant changes what is written and
	// breaks reading existing rows.
	@Basic(optional=false)
	@Enumerated(EnumType.STRING)
	@XmlElement
	@JsonProperty
	public CaptureFileType getFileType() {
		return this.fileType;
	}
	
	public void setFileType(CaptureFileType fileType) {
		this.fileType = fileType;
	}
	
	
	// Stored with millisecond scale. In JSON it is a compact date, a literal T, the time with
	// milliseconds, and a numeric zone offset.
	@Basic(optional=false)
	@Temporal(TemporalType.TIMESTAMP)
	@Column(scale = 3)
	@XmlElement
	@XmlJavaTypeAdapter(XmlUrlDateFormatAdapter.class)
	@JsonProperty
	@JsonFormat(shape = JsonFormat.Shape.STRING, pattern = "yyyyMMdd'T'HHmmss.SSSZ")
	public Date getStartDateTime() {
		return this.startDateTime;
	}
	
	public void setStartDateTime(Date startDateTime) {
		this.startDateTime = startDateTime;
	}
	
	
	// startDate and startTime are separate DATE and TIME columns. Nothing here derives them from
	// startDateTime, so callers must keep all three consistent.
	@Basic(optional=false)
	@Temporal(TemporalType.DATE)
	@XmlTransient
	@JsonIgnore
	@ApiModelProperty(hidden = true)
	public Date getStartDate() {
		return this.startDate;
	}
	
	public void setStartDate(Date startDate) {
		this.startDate = startDate;
	}
	
	
	@Basic(optional=false)
	@Temporal(TemporalType.TIME)
	@XmlTransient
	@JsonIgnore
	@ApiModelProperty(hidden = true)
	public Date getStartTime() {
		return this.startTime;
	}
	
	public void setStartTime(Date startTime) {
		this.startTime = startTime;
	}
	
	
	// The end fields are nullable, unlike the start fields.
	@Basic
	@Temporal(TemporalType.TIMESTAMP)
	@Column(scale = 3)
	@XmlElement
	@XmlJavaTypeAdapter(XmlUrlDateFormatAdapter.class)
	@JsonProperty
	@JsonFormat(shape = JsonFormat.Shape.STRING, pattern = "yyyyMMdd'T'HHmmss.SSSZ")
	public Date getEndDateTime() {
		return this.endDateTime;
	}
	
	public void setEndDateTime(Date endDateTime) {
		this.endDateTime = endDateTime;
	}
	
	
	// endDate and endTime must be kept consistent with endDateTime by the caller, as with the
	// start fields.
	@Basic
	@Temporal(TemporalType.DATE)
	@XmlTransient
	@JsonIgnore
	@ApiModelProperty(hidden = true)
	public Date getEndDate() {
		return this.endDate;
	}
	
	public void setEndDate(Date endDate) {
		this.endDate = endDate;
	}
	
	
	@Basic
	@Temporal(TemporalType.TIME)
	@XmlTransient
	@JsonIgnore
	@ApiModelProperty(hidden = true)
	public Date getEndTime() {
		return this.endTime;
	}
	
	public void setEndTime(Date endTime) {
		this.endTime = endTime;
	}
	
	
	@Basic
	@XmlElement
	@JsonProperty
	public Long getDuration() {
		return this.duration;
	}
	
	public void setDuration(Long duration) {
		this.duration = duration;
	}
	
	
	// Stored by constant name, like fileType.
	@Basic
	@Enumerated(EnumType.STRING)
	@XmlElement
	@JsonProperty
	public CaptureEndReason getEndReason() {
		return this.endReason;
	}
	
	public void setEndReason(CaptureEndReason endReason) {
		this.endReason = endReason;
	}
	
	
	
	
	
	//===================================================
	// class property definitions
	//---------------------------------------------------
	
	/**
	 * Unique identifier for instance of Capture
	 */
	private Long id;
	
	/**
	 * Version data for instance of Capture
	 */
	private Long version;
	
	/**
	 * Reference to SessionMetaData object from which capture originated
	 */
	private SessionMetaData sessionMetaData;
	
	/**
	 * Source device identifier
	 */
	private String sourceId;
	
	/**
	 * Ordinal position in SessionMetaData ordered list
	 */
	private Long ordinalPosition;
	
	/**
	 * Captured data type
	 */
	private CaptureFileType fileType;
	
	/**
	 * Date/Time capture began
	 */
	private Date startDateTime;
	
	/**
	 * Date portion of startDateTime
	 */
	private Date startDate;
	
	/**
	 * Time portion of startDateTime
	 */
	private Date startTime;
	
	/**
	 * Date/Time capture final
	 */
	private Date endDateTime;
	
	/**
	 * Date portion of the endDateTime
	 */
	private Date endDate;
	
	/**
	 * Time portion of the endDateTime
	 */
	private Date endTime;
	
	/**
	 * Duration of the captured data available
	 */
	private Long duration;
	
	/**
	 * Reason why capture stopped
	 */
	private CaptureEndReason endReason;
	
}
