package com.dorlatro.search;

import java.util.ArrayList;
import java.util.List;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlTransient;

/**
 * A bracketed list of criteria and nested groups, joined to the group before it by its conjunction.
 */
@XmlTransient
@XmlAccessorType(XmlAccessType.NONE)
public class CriterionGroup implements Joinable {

	private ConjunctionType conjunction;
	private List<Joinable> criterionList = new ArrayList<>();

	public CriterionGroup() {
		super();
	}

	public CriterionGroup(ConjunctionType conjunction) {
		this.conjunction = conjunction;
	}

	@Override
	public ConjunctionType getConjunction() {
		return conjunction;
	}

	@Override
	public void setConjunction(ConjunctionType conjunction) {
		this.conjunction = conjunction;
	}

	public List<Joinable> getCriterionList() {
		return criterionList;
	}

	public void setCriterionList(List<Joinable> criterionList) {
		this.criterionList = criterionList == null ? new ArrayList<>() : criterionList;
	}

	public int getCount() {
		return criterionList.size();
	}

	@Override
	public String toString() {
		return getClass().getSimpleName() + " [" + conjunction + " " + criterionList + "]";
	}
}
