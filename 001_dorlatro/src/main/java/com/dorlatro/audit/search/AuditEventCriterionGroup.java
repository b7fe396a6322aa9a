package com.dorlatro.audit.search;

import com.dorlatro.search.ConjunctionType;
import com.dorlatro.search.CriterionGroup;
import com.dorlatro.search.Joinable;

import java.util.List;

import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlElementRef;
import javax.xml.bind.annotation.XmlElementRefs;
import javax.xml.bind.annotation.XmlRootElement;

@XmlRootElement(name = "criterionGroup")
public class AuditEventCriterionGroup extends CriterionGroup
{
public AuditEventCriterionGroup ()
  {
  super ();
  }

@Override
@XmlElement
public ConjunctionType getConjunction () 
{
return super.getConjunction();
}

@Override
public void setConjunction (ConjunctionType conjunction)
{
super.setConjunction(conjunction);
}

@Override
@XmlElementRefs
    (value = 
	{
	@XmlElementRef (type = AuditEventCategoryCriterion.class, name = "auditEventCategoryCriterion"),
	@XmlElementRef (type = AuditEventPriorityCriterion.class, name = "auditEventPriorityCriterion"),
	@XmlElementRef (type = AuditEventDateCriterion.class, name = "auditEventDateCriterion"),
	@XmlElementRef (type = AuditEventStringCriterion.class, name = "auditEventStringCriterion"),
	@XmlElementRef (type = AuditEventCriterionGroup.class, name = "criterionGroup")
	}
    )
public List<Joinable> getCriterionList ()
{
return super.getCriterionList();
}

@Override
public void setCriterionList (List<Joinable> criterionList)
{
super.setCriterionList(criterionList);
}

}
