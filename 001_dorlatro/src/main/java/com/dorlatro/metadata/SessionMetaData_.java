package com.dorlatro.metadata;

import java.util.Date;

import javax.persistence.metamodel.ListAttribute;
import javax.persistence.metamodel.SingularAttribute;
import javax.persistence.metamodel.StaticMetamodel;

/**
 * JPA static meta-model definition class for SessionMetaData
 *
 */
@StaticMetamodel(SessionMetaData.class)
public class SessionMetaData_ {
	public static volatile SingularAttribute<SessionMetaData, Long> id;
	public static volatile SingularAttribute<SessionMetaData, Long> version;
	public static volatile SingularAttribute<SessionMetaData, String> sessionId;
	public static volatile SingularAttribute<SessionMetaData, String> groupId;
	public static volatile SingularAttribute<SessionMetaData, Date> startDateTime;
	public static volatile SingularAttribute<SessionMetaData, Date> startDate;
	public static volatile SingularAttribute<SessionMetaData, Date> startTime;
	public static volatile SingularAttribute<SessionMetaData, Date> endDateTime;
	public static volatile SingularAttribute<SessionMetaData, Date> endDate;
	public static volatile SingularAttribute<SessionMetaData, Date> endTime;
	public static volatile SingularAttribute<SessionMetaData, Long> duration;
	public static volatile SingularAttribute<SessionMetaData, SessionEndReason> endReason;
	public static volatile SingularAttribute<SessionMetaData, Boolean> unicast;
	public static volatile SingularAttribute<SessionMetaData, Boolean> multicast;
	public static volatile SingularAttribute<SessionMetaData, Boolean> broadcast;
	public static volatile SingularAttribute<SessionMetaData, Boolean> emergency;
	public static volatile SingularAttribute<SessionMetaData, Boolean> locked;
	public static volatile ListAttribute<SessionMetaData, Participant> participants;
	public static volatile ListAttribute<SessionMetaData, Capture> captures;
	public static volatile ListAttribute<SessionMetaData, DataTag> dataTags;
}
