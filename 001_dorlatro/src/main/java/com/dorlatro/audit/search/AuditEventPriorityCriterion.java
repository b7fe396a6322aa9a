package com.dorlatro.audit.search;

import com.dorlatro.audit.AuditEventPriority;
import com.dorlatro.search.ComparatorType;
import com.dorlatro.search.ConjunctionType;

import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlRootElement;

@XmlRootElement(name = "auditEventPriorityCriterion")
public class AuditEventPriorityCriterion extends AuditEventCriterion<AuditEventPriority>

{
public AuditEventPriorityCriterion ()
  {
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
@XmlElement
public AuditEventAttribute getAttribute ()
{
return super.getAttribute();
}

@Override
public void setAttribute (AuditEventAttribute attribute)
{
super.setAttribute(attribute);
}

@Override
@XmlElement
public void setComparator (ComparatorType comparator)
  {
  super.setComparator (comparator);
  }

@Override
public ComparatorType getComparator ()
  {
  return super.getComparator();
  }

@Override
@XmlElement
public AuditEventPriority getValue ()
{
return super.getValue();
}

@Override
public void setValue (AuditEventPriority value)
{
super.setValue(value);
}

}
