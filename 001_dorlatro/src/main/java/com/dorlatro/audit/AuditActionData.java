/*
 * Persistent, XML- and JSON-mapped tag/value pair that belongs to one AuditEvent through a lazy
 * many-to-one link. The link back to the event is left out of XML, JSON and the API model, so only
 * id, version, tag and value are serialized, in that order. The copy constructor copies every
 * field, including identity and owner, while copyOf copies only tag and value. Equality and
 * hashing rest on the database id.
 */
package com.dorlatro.audit;

import com.fasterxml.jackson.annotation.JsonIgnore;
import com.fasterxml.jackson.annotation.JsonInclude;
import com.fasterxml.jackson.annotation.JsonProperty;
import com.fasterxml.jackson.annotation.JsonPropertyOrder;
import com.fasterxml.jackson.annotation.JsonRootName;

import io.swagger.annotations.ApiModelProperty;

import javax.persistence.Basic;
import javax.persistence.Column;
import javax.persistence.Entity;
import javax.persistence.FetchType;
import javax.persistence.GeneratedValue;
import javax.persistence.GenerationType;
import javax.persistence.Id;
import javax.persistence.ManyToOne;
import javax.persistence.SequenceGenerator;
import javax.persistence.Table;
import javax.persistence.Version;
import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlRootElement;
import javax.xml.bind.annotation.XmlTransient;
import javax.xml.bind.annotation.XmlType;

@Entity(name = "AuditActionData")
@Table(name = "AuditActionData")
@SequenceGenerator(name = "AuditActionData_sequence", sequenceName = "AuditActionData_sequence", allocationSize = 1)
@XmlRootElement(name = "actionData")
@XmlType(propOrder = { "id", "version", "tag", "value" })
@JsonRootName ( "actionData" )
@JsonPropertyOrder({ "id", "version", "tag", "value" })
public class AuditActionData {

	// Generated from AuditActionData_sequence with allocationSize 1, so each insert draws exactly
	// one sequence value.
	private Long				id;
	// Optimistic-locking counter managed by JPA through @Version.
	private Long				version;
	// Owning side of AuditEvent.actionDataSet (mappedBy "auditEvent"), so this field supplies the
	// stored foreign key.
	private AuditEvent			auditEvent;
	private String				tag;
	// Stored in a column of length 4096 and may not be null.
	private String				value;

	public AuditActionData() {
		this.id = null;
		this.version = null;
		this.auditEvent = null;
		this.tag = null;
		this.value = null;
	}

	// Shallow copy: the copy keeps the same id, version and the same AuditEvent reference as the
	// source.
	public AuditActionData( AuditActionData o ) {
		this.id = o.id;
		this.version = o.version;
		this.auditEvent = o.auditEvent;
		this.tag = o.tag;
		this.value = o.value;
	}

	// Copies content only; id, version and auditEvent stay as they were, so the target keeps its
	// own identity and owner.
	public void copyOf( AuditActionData o ) {
		this.setTag( o.getTag() );
		this.setValue( o.getValue() );
	}

	@Override
	public boolean equals( Object o ) {
		if ( this == o ) {
			return true;
		}
		if ( o == null || !( o instanceof AuditActionData ) ) {
			return false;
		}
		// An unsaved instance is equal only to itself, through the identity check above.
		if ( this.getId() == null ) {
			return false;
		}
		AuditActionData other = (AuditActionData) o;
		// Both id and version must match: ids 5 and 5 with versions 2 and 3 give false.
		return this.getId().equals( other.getId() ) && this.getVersion().equals( other.getVersion() );
	}

	@Override
	public int hashCode() {
		if ( this.getId() != null ) {
			return this.getId().hashCode();
		}
		// Without an id the identity hash is used, matching equals, which treats an id-less
		// instance as equal only to itself.
		return super.hashCode();
	}

	@Id
	@GeneratedValue(strategy = GenerationType.SEQUENCE, generator = "AuditActionData_sequence")
	@XmlElement
	@JsonProperty
	@JsonInclude(value=JsonInclude.Include.NON_NULL)
	public Long getId() {
		return this.id;
	}

	public void setId( Long id ) {
		this.id = id;
	}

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

	@ManyToOne( fetch = FetchType.LAZY )
	@XmlTransient
	@JsonIgnore
	@ApiModelProperty ( hidden=true )
	public AuditEvent getAuditEvent() {
		return this.auditEvent;
	}

	public void setAuditEvent( AuditEvent auditEvent ) {
		this.auditEvent = auditEvent;
	}

	@Basic(optional = false)
	@XmlElement
	@JsonProperty
	public String getTag() {
		return this.tag;
	}

	public void setTag( String tag ) {
		this.tag = tag;
	}

	@Basic(optional = false)
	@Column(length = 4096)
	@XmlElement
	@JsonProperty
	public String getValue() {
		return this.value;
	}

	public void setValue( String value ) {
		this.value = value;
	}

}
