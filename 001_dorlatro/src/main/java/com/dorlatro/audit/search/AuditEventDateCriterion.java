package com.dorlatro.audit.search;

import com.dorlatro.search.ComparatorType;
import com.dorlatro.search.ConjunctionType;
import com.dorlatro.util.XmlUrlDateFormatAdapter;

import java.util.Date;

import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlRootElement;
import javax.xml.bind.annotation.adapters.XmlJavaTypeAdapter;

@XmlRootElement(name = "auditEventDateCriterion")
public class AuditEventDateCriterion extends AuditEventCriterion<Date>

{
public AuditEventDateCriterion ()
  {
  }

public AuditEventDateCriterion 
    (AuditEventAttribute attribute, 
     ComparatorType comparator, 
     Date value)
  {
  super (attribute, comparator, value);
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
@XmlJavaTypeAdapter(XmlUrlDateFormatAdapter.class)
public Date getValue ()
{
return super.getValue();
}

@Override
public void setValue (Date value)
{
super.setValue(value);
}

}
