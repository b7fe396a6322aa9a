package com.dorlatro.search;

/**
 * A member of a criterion group: a criterion or a nested group, joined to the member before
 * it by its conjunction (null for the first member).
 */
public interface Joinable {

	public ConjunctionType getConjunction();

	public void setConjunction(ConjunctionType conjunction);

}
