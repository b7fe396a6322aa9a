/*
 * Serves as the XML root, metaDataCriteria, of a metadata search. It holds a list of criterion
 * groups, and each group holds the criteria themselves.
 */
package com.dorlatro.metadata.search;

import com.dorlatro.search.Criteria;

import java.util.List;

import javax.xml.bind.annotation.XmlElementRef;
import javax.xml.bind.annotation.XmlElementRefs;
import javax.xml.bind.annotation.XmlRootElement;

@XmlRootElement(name = "metaDataCriteria")
public class MetaDataCriteria extends Criteria<MetaDataCriterionGroup>{

	/**
	 * Each criterionGroup child element is unmarshalled as a MetaDataCriterionGroup and added to
	 * this list.
	 */
	@Override
	@XmlElementRefs({
		@XmlElementRef(name = "criterionGroup", type = MetaDataCriterionGroup.class)})
	public List<MetaDataCriterionGroup> getCriterionGroupList() {
		return super.getCriterionGroupList();
	}


	@Override
	public void setCriterionGroupList(List<MetaDataCriterionGroup> criterionGroupList) {
		super.setCriterionGroupList(criterionGroupList);
	}

	
	
}
