package com.dorlatro.audit.search;

import com.dorlatro.search.Joinable;

/**
 * Checks audit event criteria (mirrors MetaDataCriteriaUtility).
 */
public class AuditEventCriteriaUtility
{

/** One group with no criteria matches every event */
public static boolean isMatchAllCriteria (AuditEventCriteria c)
  {
  return c.getCount() == 1 && c.getCriterionGroupList().get(0).getCount() == 0;
  }

/**
 * Valid criteria have groups, each valid, and only the first without a conjunction
 * (or are the match-all criteria).
 */
public static boolean isValid (AuditEventCriteria c)
  {
  if (isMatchAllCriteria(c)) return true;
  if (c.getCount() <= 0) return false;
  if (c.getCriterionGroupList().get(0).getConjunction() != null) return false;
  int cnt = 0;
  for (AuditEventCriterionGroup cg : c.getCriterionGroupList())
    if (cg.getConjunction() == null) cnt++;
  if (cnt != 1) return false;
  for (AuditEventCriterionGroup cg : c.getCriterionGroupList())
    if (!isValid(cg)) return false;
  return true;
  }

/**
 * A valid group has criteria, only the first without a conjunction, and valid nested groups.
 */
public static boolean isValid (AuditEventCriterionGroup cg)
  {
  if (cg.getCount() <= 0) return false;
  if (cg.getCriterionList().get(0).getConjunction() != null) return false;
  int cnt = 0;
  for (Joinable j : cg.getCriterionList())
    if (j.getConjunction() == null) cnt++;
  if (cnt != 1) return false;
  for (Joinable j : cg.getCriterionList())
    if (j instanceof AuditEventCriterionGroup && !isValid((AuditEventCriterionGroup) j)) return false;
  return true;
  }

}
