package com.dorlatro.search;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlTransient;

/**
 * One comparison of an attribute (A) with a value (V).
 */
@XmlTransient
@XmlAccessorType(XmlAccessType.NONE)
public class Criterion<A, V> implements Joinable {

	private ConjunctionType conjunction;
	private A attribute;
	private ComparatorType comparator;
	private V value;

	public Criterion() {
		super();
	}

	public Criterion(A attribute, ComparatorType comparator, V value) {
		this(null, attribute, comparator, value);
	}

	public Criterion(ConjunctionType conjunction, A attribute, ComparatorType comparator, V value) {
		this.conjunction = conjunction;
		this.attribute = attribute;
		this.comparator = comparator;
		this.value = value;
	}

	@Override
	public ConjunctionType getConjunction() {
		return conjunction;
	}

	@Override
	public void setConjunction(ConjunctionType conjunction) {
		this.conjunction = conjunction;
	}

	public A getAttribute() {
		return attribute;
	}

	public void setAttribute(A attribute) {
		this.attribute = attribute;
	}

	public ComparatorType getComparator() {
		return comparator;
	}

	public void setComparator(ComparatorType comparator) {
		this.comparator = comparator;
	}

	public V getValue() {
		return value;
	}

	public void setValue(V value) {
		this.value = value;
	}

	@Override
	public String toString() {
		return getClass().getSimpleName() + " [" + conjunction + " " + attribute + " " + comparator + " " + value + "]";
	}
}
