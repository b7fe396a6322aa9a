package com.dorlatro.search;

import java.util.ArrayList;
import java.util.List;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlTransient;

/**
 * Search criteria: a list of criterion groups (G), each joined to the one before by its conjunction.
 */
@XmlTransient
@XmlAccessorType(XmlAccessType.NONE)
public class Criteria<G extends CriterionGroup> {

	private List<G> criterionGroupList = new ArrayList<>();

	public List<G> getCriterionGroupList() {
		return criterionGroupList;
	}

	public void setCriterionGroupList(List<G> criterionGroupList) {
		this.criterionGroupList = criterionGroupList == null ? new ArrayList<>() : criterionGroupList;
	}

	public int getCount() {
		return criterionGroupList.size();
	}

	@Override
	public String toString() {
		return getClass().getSimpleName() + " " + criterionGroupList;
	}
}
