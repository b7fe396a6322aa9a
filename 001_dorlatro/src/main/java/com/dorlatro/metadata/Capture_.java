/*
 * Declares one static typed attribute per persistent Capture property, which the JPA provider
 * fills in so criteria queries can name Capture properties without string literals.
 */
package com.dorlatro.metadata;

import java.util.Date;

import javax.persistence.metamodel.SingularAttribute;
import javax.persistence.metamodel.StaticMetamodel;

/**
 * JPA static meta-model definition class for Capture
 *
 */
@StaticMetamodel(Capture.class)
public class Capture_ {
	public static volatile SingularAttribute<Capture, Long> id;
	public static volatile SingularAttribute<Capture, Long> version;
	/**
	 * Typed by the referenced SessionMetaData entity, matching the many-to-one link in Capture.
	 */
	public static volatile SingularAttribute<Capture, SessionMetaData> sessionMetaData;
	public static volatile SingularAttribute<Capture, String> sourceId;
	public static volatile SingularAttribute<Capture, Long> ordinalPosition;
	public static volatile SingularAttribute<Capture, CaptureFileType> fileType;
	public static volatile SingularAttribute<Capture, Date> startDateTime;
	/**
	 * startDate and startTime map the DATE and TIME parts stored beside startDateTime; the end
	 * fields split the same way.
	 */
	public static volatile SingularAttribute<Capture, Date> startDate;
	public static volatile SingularAttribute<Capture, Date> startTime;
	public static volatile SingularAttribute<Capture, Date> endDateTime;
	public static volatile SingularAttribute<Capture, Date> endDate;
	public static volatile SingularAttribute<Capture, Date> endTime;
	public static volatile SingularAttribute<Capture, Long> duration;
	public static volatile SingularAttribute<Capture, CaptureEndReason> endReason;
}
