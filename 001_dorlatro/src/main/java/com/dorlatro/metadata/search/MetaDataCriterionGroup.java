/*
 * Maps a group of metadata criteria to and from XML as the criterionGroup element. A group joins
 * its entries with its own conjunction, and each entry is either a typed criterion or another
 * group. Groups can therefore nest to any depth, and together they form the boolean structure of a
 * search under MetaDataCriteria.
 */
package com.dorlatro.metadata.search;

import com.dorlatro.search.ConjunctionType;
import com.dorlatro.search.CriterionGroup;
import com.dorlatro.search.Joinable;

import java.util.List;

import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlElementRef;
import javax.xml.bind.annotation.XmlElementRefs;
import javax.xml.bind.annotation.XmlRootElement;

@XmlRootElement(name = "criterionGroup")
public class MetaDataCriterionGroup extends CriterionGroup {
	
	public MetaDataCriterionGroup() {
		super();
	}
	
	/**
	 * Creates a group with only its conjunction set and its criterion list left to the base class.
	 */
	public MetaDataCriterionGroup(ConjunctionType conjunction) {
		super(conjunction);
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

	
	/**
	 * JAXB picks the class to unmarshal from the element name of each child. Each class listed
	 * here must carry an XmlRootElement whose name matches the one given, or it cannot be used as
	 * an element reference. Adding a new criterion type needs an entry here. The last entry allows
	 * a group to contain groups.
	 */
	@Override
	@XmlElementRefs({
		@XmlElementRef(name = "booleanCriterion", type = MetaDataBooleanCriterion.class),
		@XmlElementRef(name = "dateCriterion", type = MetaDataDateCriterion.class),
		@XmlElementRef(name = "longCriterion", type = MetaDataLongCriterion.class),
		@XmlElementRef(name = "stringCriterion", type = MetaDataStringCriterion.class),
		@XmlElementRef(name = "sessionEndReasonCriterion", type = MetaDataSessionEndReasonCriterion.class),
		@XmlElementRef(name = "captureEndReasonCriterion", type = MetaDataCaptureEndReasonCriterion.class),
		@XmlElementRef(name = "dataTypeCriterion", type = MetaDataDataTypeCriterion.class), 
	@XmlElementRef(name = "criterionGroup", type = MetaDataCriterionGroup.class)})
	public List<Joinable> getCriterionList() {
		return super.getCriterionList();
	}

	@Override
	public void setCriterionList(List<Joinable> criterionList) {
		super.setCriterionList(criterionList);
	}

}
