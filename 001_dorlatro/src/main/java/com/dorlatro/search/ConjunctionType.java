package com.dorlatro.search;

import javax.xml.bind.annotation.XmlEnum;
import javax.xml.bind.annotation.XmlRootElement;

/**
 * How a criterion or group joins the one before it.
 */
@XmlRootElement
@XmlEnum(String.class)
public enum ConjunctionType {
	AND,
	OR,
}
