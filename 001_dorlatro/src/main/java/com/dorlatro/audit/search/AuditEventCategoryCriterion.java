/*
 * A search criterion whose value is an audit event category. Its overrides only delegate to the
 * superclass and carry @XmlElement, so JAXB writes the conjunction, attribute, comparator and
 * value as child elements; for the comparator the annotation sits on the setter. The root element
 * name lets criterion lists pick this subtype out by tag.
 */
package com.dorlatro.audit.search;

import com.dorlatro.audit.AuditEventCategory;
import com.dorlatro.search.ComparatorType;
import com.dorlatro.search.ConjunctionType;

import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlRootElement;

@XmlRootElement(name = "auditEventCategoryCriterion")
public class AuditEventCategoryCriterion extends AuditEventCriterion<AuditEventCategory>

{
/**
 * JAXB needs a no-argument constructor to create instances while unmarshalling.
 */
public AuditEventCategoryCriterion ()
  {
  }

public AuditEventCategoryCriterion 
    (AuditEventAttribute attribute, 
     ComparatorType comparator, 
     AuditEventCategory value)
  {
  super (attribute, comparator, value);
  }

 /**
  * Same as the three-argument form, but also sets the conjunction.
  */
 public AuditEventCategoryCriterion 
    (ConjunctionType conjunction, 
     AuditEventAttribute attribute, 
     ComparatorType comparator,  
     AuditEventCategory value)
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

/**
 * JAXB accepts the annotation on either accessor of a property.
 */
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
public AuditEventCategory getValue ()
{
return super.getValue();
}

@Override
public void setValue (AuditEventCategory value)
{
super.setValue(value);
}

}
