package com.dorlatro.audit.search;

import com.dorlatro.search.ComparatorType;
import com.dorlatro.search.ConjunctionType;
import com.dorlatro.search.Criterion;

import javax.xml.bind.annotation.XmlTransient;

@XmlTransient
public class AuditEventCriterion<V> extends Criterion<AuditEventAttribute, V>
{
public AuditEventCriterion ()
  {
  super ();
  }

public AuditEventCriterion 
    (AuditEventAttribute attribute, 
     ComparatorType comparator, 
     V value)
  {
  super (attribute, comparator, value);
  }

public AuditEventCriterion 
    (ConjunctionType conjunction, 
     AuditEventAttribute attribute, 
     ComparatorType comparator,  
     V value)
  {
  super (conjunction, attribute, comparator, value);
  }

}
