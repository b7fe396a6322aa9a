package com.dorlatro.metadata;

import java.util.Date;

import javax.persistence.metamodel.SingularAttribute;
import javax.persistence.metamodel.StaticMetamodel;

/**
 * JPA static meta-model definition class for DataTag
 *
 */
@StaticMetamodel(DataTag.class)
public class DataTag_ {
	public static volatile SingularAttribute<DataTag, Long> id;
	public static volatile SingularAttribute<DataTag, Long> version;
	public static volatile SingularAttribute<DataTag, SessionMetaData> sessionMetaData;
	public static volatile SingularAttribute<DataTag, DataType> dataType;
	public static volatile SingularAttribute<DataTag, String> data;
	public static volatile SingularAttribute<DataTag, Date> tagDateTime;
	public static volatile SingularAttribute<DataTag, Date> tagDate;
	public static volatile SingularAttribute<DataTag, Date> tagTime;
}
