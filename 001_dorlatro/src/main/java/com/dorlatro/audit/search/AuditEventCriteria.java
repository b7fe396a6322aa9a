/*
 * The root of an audit event search: a list of criterion groups.
 */
package com.dorlatro.audit.search;

import com.dorlatro.search.Criteria;

import java.util.List;

import javax.xml.bind.annotation.XmlElementRef;
import javax.xml.bind.annotation.XmlElementRefs;
import javax.xml.bind.annotation.XmlRootElement;

@XmlRootElement(name = "auditEventCriteria")
public class AuditEventCriteria extends Criteria<AuditEventCriterionGroup>
    
{

/**
 * The element reference makes JAXB read and write each list entry as an AuditEventCriterionGroup
 * under the element name "criterionGroup"; the override exists only to carry this mapping.
 */
@XmlElementRefs
    (value = 
	{
	@XmlElementRef
	    (type = AuditEventCriterionGroup.class,
	     name = "criterionGroup")
	}
    )
@Override
public List<AuditEventCriterionGroup> getCriterionGroupList ()
    {
    return super.getCriterionGroupList();
    }

@Override
public void setCriterionGroupList(List<AuditEventCriterionGroup> criterionGroupList)
    {
    super.setCriterionGroupList(criterionGroupList);
    }

}
