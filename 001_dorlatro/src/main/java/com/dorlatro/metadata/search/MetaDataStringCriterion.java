/*
 * Maps a criterion with a String value to and from XML as the stringCriterion element. The
 * accessors only call the inherited ones and exist to carry the JAXB annotations, because the
 * transient MetaDataCriterion base is not mapped on its own.
 */
package com.dorlatro.metadata.search;

import com.dorlatro.search.ComparatorType;
import com.dorlatro.search.ConjunctionType;

import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlRootElement;

@XmlRootElement(name = "stringCriterion")
public class MetaDataStringCriterion extends MetaDataCriterion<String> {

	public MetaDataStringCriterion() {
		super();
	}

	public MetaDataStringCriterion(MetaDataAttribute attribute, ComparatorType comparator, String value) {
		super(attribute, comparator, value);
	}

	public MetaDataStringCriterion(ConjunctionType conjunction, MetaDataAttribute attribute, ComparatorType comparator,
			String value) {
		super(conjunction, attribute, comparator, value);
	}

	@Override
	@XmlElement
	public ConjunctionType getConjunction() {
		return super.getConjunction();
	}

	@Override
	public void setConjunction(ConjunctionType conjunction) {
		super.setConjunction(conjunction);
	}

	@Override
	@XmlElement
	public MetaDataAttribute getAttribute() {
		return super.getAttribute();
	}

	@Override
	public void setAttribute(MetaDataAttribute attribute) {
		super.setAttribute(attribute);
	}

	/**
	 * The annotation is placed on the setter, and the comparator still maps because JAXB joins the
	 * setter with getComparator.
	 */
	@Override
	@XmlElement
	public void setComparator(ComparatorType comparator) {
		super.setComparator(comparator);
	}
	
	@Override
	public ComparatorType getComparator() {
		return super.getComparator();
	}

	
	/**
	 * The value is written as the text of the value element, taken from this override's String
	 * return type.
	 */
	@Override
	@XmlElement 
	public String getValue() {
		return super.getValue();
	}

	@Override
	public void setValue(String value) {
		super.setValue(value);
	}
	

}
