package com.dorlatro.audit.search;

import com.dorlatro.search.ComparatorType;
import com.dorlatro.search.ConjunctionType;

import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlRootElement;

@XmlRootElement(name = "auditEventStringCriterion")
public class AuditEventStringCriterion extends AuditEventCriterion<String>

{
public AuditEventStringCriterion ()
  {
  }

 public AuditEventStringCriterion 
    (ConjunctionType conjunction, 
     AuditEventAttribute attribute, 
     ComparatorType comparator,  
     String value)
  {
  super (conjunction, attribute, comparator, value);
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
public String getValue ()
{
return super.getValue();
}

@Override
public void setValue (String value)
{
super.setValue(value);
}

}
