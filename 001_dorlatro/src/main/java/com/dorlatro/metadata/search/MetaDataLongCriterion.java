/*
 * Maps a criterion with a Long value to and from XML as the longCriterion element. Its overrides
 * call the inherited accessors unchanged and only attach the JAXB mapping, since the transient
 * base class is folded into this class.
 */
package com.dorlatro.metadata.search;

import com.dorlatro.search.ComparatorType;
import com.dorlatro.search.ConjunctionType;

import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlRootElement;

@XmlRootElement(name = "longCriterion")
public class MetaDataLongCriterion extends MetaDataCriterion<Long> {

	public MetaDataLongCriterion() {
		super();
	}

	public MetaDataLongCriterion(MetaDataAttribute attribute, ComparatorType comparator, Long value) {
		super(attribute, comparator, value);
	}

	public MetaDataLongCriterion(ConjunctionType conjunction, MetaDataAttribute attribute, ComparatorType comparator,
			Long value) {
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
	 * The comparator is mapped through this setter annotation, because JAXB pairs it with
	 * getComparator into one property.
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
	 * The explicit type makes JAXB handle the value element as a Long.
	 */
	@Override
	@XmlElement (type=Long.class)
	public Long getValue() {
		return super.getValue();
	}

	@Override
	public void setValue(Long value) {
		super.setValue(value);
	}
	

}
