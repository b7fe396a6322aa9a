/*
 * Maps a criterion whose value is a DataType to and from XML as the dataTypeCriterion element. Its
 * four properties, conjunction, attribute, comparator and value, are written as child elements.
 * The overrides add nothing but the JAXB mapping on top of the transient MetaDataCriterion base.
 */
package com.dorlatro.metadata.search;

import com.dorlatro.metadata.DataType;
import com.dorlatro.search.ComparatorType;
import com.dorlatro.search.ConjunctionType;

import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlRootElement;

@XmlRootElement(name = "dataTypeCriterion")
public class MetaDataDataTypeCriterion extends MetaDataCriterion<DataType> {

	public MetaDataDataTypeCriterion() {
		super();
	}

	public MetaDataDataTypeCriterion(MetaDataAttribute attribute, ComparatorType comparator, DataType value) {
		super(attribute, comparator, value);
	}

	public MetaDataDataTypeCriterion(ConjunctionType conjunction, MetaDataAttribute attribute, ComparatorType comparator,
			DataType value) {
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
	 * JAXB joins this setter with getComparator into a single property, so the comparator is
	 * mapped even though only the setter is annotated.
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
	 * The element type is taken from the DataType return type of this override.
	 */
	@Override
	@XmlElement 
	public DataType getValue() {
		return super.getValue();
	}

	@Override
	public void setValue(DataType value) {
		super.setValue(value);
	}
}
