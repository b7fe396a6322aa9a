package com.dorlatro.search;

import javax.xml.bind.annotation.XmlEnum;
import javax.xml.bind.annotation.XmlRootElement;

/**
 * The ways a criterion compares an attribute with its value: IS/IS_NOT for equality,
 * LESS/MORE for numbers, AT/BEFORE/AFTER for dates and PATTERN for SQL LIKE patterns.
 */
@XmlRootElement
@XmlEnum(String.class)
public enum ComparatorType {
	IS,
	IS_NOT,
	LESS,
	IS_OR_LESS,
	MORE,
	IS_OR_MORE,
	AT,
	NOT_AT,
	BEFORE,
	AT_OR_BEFORE,
	AFTER,
	AT_OR_AFTER,
	PATTERN,
}
