/*
 * Fixes the attribute type of the generic Criterion to MetaDataAttribute while leaving the value
 * type open, so that each typed subclass supplies V.
 */
package com.dorlatro.metadata.search;

import com.dorlatro.search.ComparatorType;
import com.dorlatro.search.ConjunctionType;
import com.dorlatro.search.Criterion;

import javax.xml.bind.annotation.XmlTransient;

/**
 * Being transient, this class gets no XML type of its own, and its properties are mapped as part
 * of each subclass.
 */
@XmlTransient
public class MetaDataCriterion<V> extends Criterion<MetaDataAttribute, V> {

	public MetaDataCriterion() {
		super();
	}

	public MetaDataCriterion(MetaDataAttribute attribute, ComparatorType comparator, V value) {
		super(attribute, comparator, value);
	}

	public MetaDataCriterion(ConjunctionType conjunction, MetaDataAttribute attribute, ComparatorType comparator,
			V value) {
		super(conjunction, attribute, comparator, value);
	}
	

}
