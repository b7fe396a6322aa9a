package com.dorlatro.metadata;

import java.util.Date;

import javax.persistence.metamodel.SingularAttribute;
import javax.persistence.metamodel.StaticMetamodel;

/**
 * JPA static meta-model definition class for Participant
 *
 */
@StaticMetamodel(Participant.class)
public class Participant_ {
	public static volatile SingularAttribute<Participant, Long> id;
	public static volatile SingularAttribute<Participant, Long> version;
	public static volatile SingularAttribute<Participant, SessionMetaData> sessionMetaData;
	public static volatile SingularAttribute<Participant, Date> joinDateTime;
	public static volatile SingularAttribute<Participant, Date> joinDate;
	public static volatile SingularAttribute<Participant, Date> joinTime;
	public static volatile SingularAttribute<Participant, Date> leaveDateTime;
	public static volatile SingularAttribute<Participant, Date> leaveDate;
	public static volatile SingularAttribute<Participant, Date> leaveTime;
	public static volatile SingularAttribute<Participant, Long> duration;
	public static volatile SingularAttribute<Participant, String> address;
	public static volatile SingularAttribute<Participant, String> displayName;
	public static volatile SingularAttribute<Participant, Boolean> originator;
	public static volatile SingularAttribute<Participant, Boolean> asserted;
}
