/*
 * Persistent, XML- and JSON-mapped audit record holding category, priority, source, actor, action,
 * subject, a millisecond timestamp and a list of AuditActionData children. The table is indexed on
 * timestamp, actor, source and subject. The children are owned through cascade ALL with orphan
 * removal, so saving, merging or deleting an event carries over to its children. The copy
 * constructor deep-copies the list with the child copy constructor, while copyOf rebuilds it with
 * fresh, unsaved children. Equality and hashing follow the same id-and-version rule as
 * AuditActionData.
 */
package com.dorlatro.audit;

import com.fasterxml.jackson.annotation.JsonFormat;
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
import javax.xml.bind.annotation.XmlType;
import javax.xml.bind.annotation.adapters.XmlJavaTypeAdapter;

@Entity(name = "AuditEvent")
@Table(name = "AuditEvent", indexes = {
    @Index ( name = "AuditEvent_index_1", columnList = "eventDateTime" ),
    @Index ( name = "AuditEvent_index_2", columnList = "eventActor" ),
    @Index ( name = "AuditEvent_index_3", columnList = "eventSource" ),
    @Index ( name = "AuditEvent_index_4", columnList = "actionSubject" )
} )
@SequenceGenerator(name = "AuditEvent_sequence", sequenceName = "AuditEvent_sequence", allocationSize = 1)
@XmlRootElement(name = "auditEvent")
@XmlType(propOrder = { "id", "version", "eventCategory", "eventPriority", "eventDateTime", "eventSource", "eventActor", "eventAction", "actionSubject", "actionDataSet" })
@JsonRootName ( "auditEvent" )
@JsonPropertyOrder({ "id", "version", "eventCategory", "eventPriority", "eventDateTime", "eventSource", "eventActor", "eventAction", "actionSubject", "actionDataSet" })
public class AuditEvent {

	private Long				id;
	private Long				version;
	private AuditEventCategory	eventCategory;
	private AuditEventPriority	eventPriority;
	private String				eventSource;
	private String				eventActor;
	private String				eventAction;
	private String				actionSubject;
	// Starts as an empty list in the no-arg constructor; copyOf calls clear() on it, so it must
	// not be null there.
	private List<AuditActionData> actionDataSet;
	// Serialized to JSON as a string with a fixed pattern, and to XML through
	// XmlUrlDateFormatAdapter.
	private Date				eventDateTime;

	public AuditEvent() {
		this.id = null;
		this.version = null;
		this.eventCategory = null;
		this.eventPriority = null;
		this.eventSource = null;
		this.eventActor = null;
		this.eventAction = null;
		this.actionSubject = null;
		this.actionDataSet = new ArrayList<AuditActionData>();
		this.eventDateTime = null;
	}

	// Builds a new list, but each child comes from the AuditActionData copy constructor, so it
	// keeps its own id, version and its reference to o, not to this copy.
	public AuditEvent( AuditEvent o ) {
		this.id = o.id;
		this.version = o.version;
		this.eventCategory = o.eventCategory;
		this.eventPriority = o.eventPriority;
		this.eventSource = o.eventSource;
		this.eventActor = o.eventActor;
		this.eventAction = o.eventAction;
		this.actionSubject = o.actionSubject;
		this.actionDataSet = new ArrayList<AuditActionData>();
		for ( AuditActionData od : o.actionDataSet ) {
			AuditActionData d = new AuditActionData( od );
			this.actionDataSet.add( d );
		}
		this.eventDateTime = o.eventDateTime;
	}

	// Overwrites every content field and the children but leaves id and version alone, so a
	// managed target keeps its database identity.
	public void copyOf( AuditEvent o ) {
		this.setEventCategory( o.getEventCategory() );
		this.setEventPriority( o.getEventPriority() );
		this.setEventSource( o.getEventSource() );
		this.setEventActor( o.getEventActor() );
		this.setEventAction( o.getEventAction() );
		this.setActionSubject( o.getActionSubject() );
		// Clears first so the children are replaced, not appended: a target with 3 children copied
		// from a source with 2 ends with 2. With orphanRemoval, children dropped from a managed
		// list are deleted on flush.
		this.getActionDataSet().clear();
		for ( AuditActionData od : o.getActionDataSet() ) {
			// The new child gets only tag and value. Its auditEvent stays null, and that field
			// supplies the foreign key.
			AuditActionData d = new AuditActionData();
			d.copyOf( od );
			this.getActionDataSet().add( d );
		}
		this.setEventDateTime( o.getEventDateTime() );
	}

	@Override
	public boolean equals( Object o ) {
		if ( this == o ) {
			return true;
		}
		if ( o == null || !( o instanceof AuditEvent ) ) {
			return false;
		}
		// An event without an id is equal only to itself.
		if ( this.getId() == null ) {
			return false;
		}
		AuditEvent other = (AuditEvent) o;
		// Example: ids 7 and 7 with versions 1 and 1 are equal. A different version gives false.
		return this.getId().equals( other.getId() ) && this.getVersion().equals( other.getVersion() );
	}

	@Override
	public int hashCode() {
		// Same rule as in AuditActionData: id hash once assigned, identity hash before.
		if ( this.getId() != null ) {
			return this.getId().hashCode();
		}
		return super.hashCode();
	}

	// Ids come from AuditEvent_sequence, one value per insert (allocationSize 1).
	@Id
	@GeneratedValue(strategy = GenerationType.SEQUENCE, generator = "AuditEvent_sequence")
	@XmlElement
	@JsonProperty
	@JsonInclude(value=JsonInclude.Include.NON_NULL)
	public Long getId() {
		return this.id;
	}

	public void setId( Long id ) {
		this.id = id;
	}

	// JPA bumps this on each update for optimistic locking.
	@Version
	@XmlElement
	@JsonProperty
	@JsonInclude(value=JsonInclude.Include.NON_NULL)
	public Long getVersion() {
		return this.version;
	}

	public void setVersion( Long version ) {
		this.version = version;
	}

	// Stored by constant name (EnumType.STRING), so renaming a constant affects existing rows, but
	// reordering constants does not.
	@Basic(optional = false)
	@Enumerated(EnumType.STRING)
	@XmlElement
	@JsonProperty
	public AuditEventCategory getEventCategory() {
		return this.eventCategory;
	}

	public void setEventCategory( AuditEventCategory eventCategory ) {
		this.eventCategory = eventCategory;
	}

	@Basic(optional = false)
	@Enumerated(EnumType.STRING)
	@XmlElement
	@JsonProperty
	public AuditEventPriority getEventPriority() {
		return this.eventPriority;
	}

	public void setEventPriority( AuditEventPriority eventPriority ) {
		this.eventPriority = eventPriority;
	}

	@Basic(optional = false)
	@XmlElement
	@JsonProperty
	public String getEventSource() {
		return this.eventSource;
	}

	public void setEventSource( String eventSource ) {
		this.eventSource = eventSource;
	}

	@Basic(optional = false)
	@XmlElement
	@JsonProperty
	public String getEventActor() {
		return this.eventActor;
	}

	public void setEventActor( String eventActor ) {
		this.eventActor = eventActor;
	}

	@Basic(optional = false)
	@XmlElement
	@JsonProperty
	public String getEventAction() {
		return this.eventAction;
	}

	public void setEventAction( String eventAction ) {
		this.eventAction = eventAction;
	}

	@Basic(optional = false)
	@XmlElement
	@JsonProperty
	public String getActionSubject() {
		return this.actionSubject;
	}

	public void setActionSubject( String actionSubject ) {
		this.actionSubject = actionSubject;
	}

	// Inverse side of AuditActionData.auditEvent. XML wraps the entries in actionDataSet with one
	// actionData element each. JSON omits the list only when it is null, and Swagger hides it.
	@OneToMany(mappedBy = "auditEvent", fetch = FetchType.LAZY, cascade = {CascadeType.ALL}, orphanRemoval=true)
	@XmlElementWrapper(name = "actionDataSet")
	@XmlElement(name = "actionData")
	@JsonProperty
	@JsonInclude(value=JsonInclude.Include.NON_NULL)
	@ApiModelProperty ( hidden=true )
	public List<AuditActionData> getActionDataSet() {
		return this.actionDataSet;
	}

	// Replaces the list object itself; copyOf and the copy constructor both read it, so passing
	// null makes them throw.
	public void setActionDataSet( List<AuditActionData> actionDataSet ) {
		this.actionDataSet = actionDataSet;
	}

	// Required timestamp with millisecond scale. JSON uses year, month, day, a literal T, hours,
	// minutes, seconds, milliseconds and a +hhmm zone offset.
	@Basic(optional = false)
	@Temporal(TemporalType.TIMESTAMP)
	@Column(scale = 3)
	@XmlElement
	@XmlJavaTypeAdapter(XmlUrlDateFormatAdapter.class)
	@JsonProperty
	@JsonFormat(shape=JsonFormat.Shape.STRING, pattern="yyyyMMdd'T'HHmmss.SSSZ" )
	public Date getEventDateTime() {
		return this.eventDateTime;
	}

	public void setEventDateTime( Date eventDateTime ) {
		this.eventDateTime = eventDateTime;
	}

}
