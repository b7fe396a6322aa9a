/*
 * Builds, checks, repairs and serializes search criteria over session metadata. A criteria holds a
 * list of criterion groups, and each group holds joinable items, which are either single criteria
 * or nested groups. isValid requires every such list to start with an item that has no
 * conjunction, followed only by items that carry one. The typed getCriterion factories create
 * single criteria only for attributes of the matching value type, and the period and duration
 * helpers combine them into ranged groups. getValid rebuilds structures that break the layout
 * rule, and toXml/fromXml convert criteria to and from XML through JAXB.
 */
package com.dorlatro.metadata.search;

import com.dorlatro.metadata.CaptureEndReason;
import com.dorlatro.metadata.DataType;
import com.dorlatro.metadata.SessionEndReason;
import com.dorlatro.metadata.SessionMetaData;
import com.dorlatro.search.ComparatorType;
import com.dorlatro.search.ConjunctionType;
import com.dorlatro.search.Joinable;

import java.io.StringReader;
import java.io.StringWriter;
import java.time.LocalDateTime;
import java.time.ZoneId;
import java.util.Date;
import java.util.EnumMap;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;

import javax.xml.bind.JAXBContext;
import javax.xml.bind.JAXBException;
import javax.xml.bind.Marshaller;
import javax.xml.bind.Unmarshaller;
import javax.xml.stream.XMLInputFactory;
import javax.xml.stream.XMLStreamException;
import javax.xml.stream.XMLStreamReader;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class MetaDataCriteriaUtility {

  private static Logger logger = LoggerFactory.getLogger(MetaDataCriteriaUtility.class);

  /**
   * Returns one group with no items. isMatchAllCriteria recognizes exactly this shape, and isValid
   * and getValid accept it as is, even though the empty group on its own would fail
   * isValid(group).
   */
  public static MetaDataCriteria getMatchAllCriteria() {
    MetaDataCriteria c = new MetaDataCriteria();
    MetaDataCriterionGroup cg = new MetaDataCriterionGroup();
    c.getCriterionGroupList().add(cg);
    return c;
  }

  /**
   * Holds the XML for the match-all criteria once getMatchAllCriteriaXml has computed it. If
   * marshalling fails it stays null, so the next call tries again.
   */
  private static String matchAllCriteriaXml = null;

  /**
   * Serializes without formatting so the cached text is compact; once set, later calls return the
   * same String.
   */
  public static String getMatchAllCriteriaXml() {
    if (matchAllCriteriaXml == null) {
      MetaDataCriteria c = getMatchAllCriteria();
      matchAllCriteriaXml = toXml(c, false);
    }
    return matchAllCriteriaXml;
  }

  /**
   * Builds a single group whose only criterion requires a session duration of at least zero. The
   * criterion has no conjunction because it is the first item of its group.
   */
  public static MetaDataCriteria getCompletedCriteria() {
    MetaDataCriterionGroup cg = new MetaDataCriterionGroup();
    MetaDataLongCriterion ce =
        getCriterion(
            MetaDataAttribute.SESSION_DURATION, ComparatorType.IS_OR_MORE, Long.valueOf(0L));
    cg.getCriterionList().add(ce);
    MetaDataCriteria c = new MetaDataCriteria();
    c.getCriterionGroupList().add(cg);
    return c;
  }

  /**
   * Describes one stored session as a single group: session id IS the given id, then AND-joined
   * group id, start time AT and end time AT. Group id and end time are added only when non-null,
   * so a session with no end time is matched on id and start alone.
   */
  public static MetaDataCriteria getExistingCriteria(SessionMetaData smd) {
    MetaDataCriterionGroup cg = new MetaDataCriterionGroup();
    // Uses the overload without a conjunction, so this first criterion is the group's single
    // leading item.
    MetaDataStringCriterion sc =
        getCriterion(MetaDataAttribute.SESSION_SESSION_ID, ComparatorType.IS, smd.getSessionId());
    cg.getCriterionList().add(sc);
    if (smd.getGroupId() != null) {
      sc =
          getCriterion(
              ConjunctionType.AND,
              MetaDataAttribute.SESSION_GROUP_ID,
              ComparatorType.IS,
              smd.getGroupId());
      cg.getCriterionList().add(sc);
    }
    MetaDataDateCriterion dc =
        getCriterion(
            ConjunctionType.AND,
            MetaDataAttribute.SESSION_START_AT,
            ComparatorType.AT,
            smd.getStartDateTime());
    cg.getCriterionList().add(dc);
    if (smd.getEndDateTime() != null) {
      dc =
          getCriterion(
              ConjunctionType.AND,
              MetaDataAttribute.SESSION_END_AT,
              ComparatorType.AT,
              smd.getEndDateTime());
      cg.getCriterionList().add(dc);
    }
    MetaDataCriteria c = new MetaDataCriteria();
    c.getCriterionGroupList().add(cg);
    return c;
  }

  /**
   * True only for exactly one group holding no items, the shape getMatchAllCriteria builds. A
   * criteria with zero groups does not count as match-all.
   */
  public static boolean isMatchAllCriteria(MetaDataCriteria c) {
    return c.getCount() == 1 && c.getCriterionGroupList().get(0).getCount() == 0;
  }

  /**
   * Checks the top-level layout, then every group. The toXml calls run only when debug logging is
   * on, since each one builds a new JAXB context.
   */
  public static boolean isValid(MetaDataCriteria c) {
    if (isMatchAllCriteria(c)) return true;
    if (c.getCount() <= 0) { // some groups
      if (logger.isDebugEnabled())
        logger.debug("Invalid criteria - does not have any groups:\n" + toXml(c, true));
      return false;
    }
    // Checked before counting because the count alone would accept a list whose single
    // conjunction-free group sits second, such as [OR A, B].
    if (c.getCriterionGroupList().get(0).getConjunction() != null) {
      if (logger.isDebugEnabled())
        logger.debug("Invalid criteria - 1st group has conjunction:\n" + toXml(c, true));
      return false;
    }
    // Since the first group lacks a conjunction and only one may, every later group must have one.
    // For example [A, AND B, OR C] passes, but [A, B] fails.
    int cnt = 0;
    for (MetaDataCriterionGroup cg : c.getCriterionGroupList())
      if (cg.getConjunction() == null) cnt++;
    if (cnt != 1) { // one and only one group without conjunction
      if (logger.isDebugEnabled())
        logger.debug("Invalid criteria - groups without conjunction:\n" + toXml(c, true));
      return false;
    }
    for (MetaDataCriterionGroup cg : c.getCriterionGroupList())
      if (!isValid(cg)) {
        if (logger.isDebugEnabled())
          logger.debug("Invalid criteria - invalid groups:\n" + toXml(c, true));
        return false;
      }
    return true;
  }

  /**
   * Applies the same layout rule inside a group, then recurses into nested groups. Plain criteria
   * are checked only for their conjunction; their attribute, comparator and value are not
   * inspected here.
   */
  public static boolean isValid(MetaDataCriterionGroup cg) {
    if (cg.getCount() <= 0) return false; // some criteria
    if (cg.getCriterionList().get(0).getConjunction() != null) return false;
    int cnt = 0;
    for (Joinable j : cg.getCriterionList()) if (j.getConjunction() == null) cnt++;
    if (cnt != 1) return false; // one and only one criterion without conjunction
    for (Joinable j : cg.getCriterionList())
      if (j instanceof MetaDataCriterionGroup) {
        MetaDataCriterionGroup jcg = (MetaDataCriterionGroup) j;
        if (!isValid(jcg)) return false;
      }
    return true;
  }

  /**
   * Returns the input itself when it is already match-all or valid. Otherwise it builds a new
   * criteria from repaired copies of the groups, drops groups that cannot be repaired, and returns
   * null when none remain.
   */
  public static MetaDataCriteria getValid(MetaDataCriteria c) {
    if (isMatchAllCriteria(c)) return c;
    if (isValid(c)) return c;
    MetaDataCriteria cn = new MetaDataCriteria();
    for (MetaDataCriterionGroup cg : c.getCriterionGroupList()) {
      MetaDataCriterionGroup ncg = getValid(cg);
      if (ncg != null) cn.getCriterionGroupList().add(ncg);
    }
    if (cn.getCount() <= 0) return null;
    // Repaired groups can still break the top-level layout, so the conjunction repair below runs
    // only when this check fails.
    if (isValid(cn)) return cn;
    // With no conjunction-free group, the first group's conjunction is cleared, so [OR A, AND B]
    // becomes [A, AND B]. With exactly one, that group moves to the front, so [OR A, B, AND C]
    // becomes [B, OR A, AND C]. With two or more nothing changes, and the final check returns
    // null.
    int cnt = 0;
    for (MetaDataCriterionGroup cg : cn.getCriterionGroupList()) if (cg.getConjunction() == null)
      cnt++;
    // This mutates the group object itself. Because getValid(group) returns valid groups
    // unchanged, that object can belong to the caller's input.
    if (cnt <= 0) cn.getCriterionGroupList().get(0).setConjunction(null);
    else if (cnt == 1) {
      // The group is removed through the iterator, reinserted at index 0, and the loop breaks at
      // once, so the iterator is never advanced after the list has changed.
      for (Iterator<MetaDataCriterionGroup> i = cn.getCriterionGroupList().iterator();
          i.hasNext(); ) {
        MetaDataCriterionGroup cg = i.next();
        if (cg.getConjunction() == null) {
          i.remove();
          cn.getCriterionGroupList().add(0, cg);
          break;
        }
      }
    }
    return isValid(cn) ? cn : null;
  }

  /**
   * Keeps a valid group as is. Otherwise it copies the group with the same conjunction, replaces
   * nested groups with repaired copies (dropping those that return null), keeps plain criteria,
   * and then applies the same conjunction repair as the criteria version.
   */
  public static MetaDataCriterionGroup getValid(MetaDataCriterionGroup cg) {
    if (isValid(cg)) return cg;
    if (cg.getCount() <= 0) return null;
    MetaDataCriterionGroup ncg = new MetaDataCriterionGroup();
    // The group's own conjunction decides how it joins its parent list. isValid(group) does not
    // look at it, so it is carried over untouched.
    ncg.setConjunction(cg.getConjunction());
    for (Joinable j : cg.getCriterionList()) {
      if (j instanceof MetaDataCriterionGroup) {
        MetaDataCriterionGroup jcg = (MetaDataCriterionGroup) j;
        jcg = getValid(jcg);
        if (jcg != null) ncg.getCriterionList().add(jcg);
      } else ncg.getCriterionList().add(j);
    }
    // Returns null when every nested group was dropped, since an empty group can never pass
    // isValid(group).
    if (ncg.getCount() <= 0) return null;
    if (isValid(ncg)) return ncg;
    int cnt = 0;
    for (Joinable j : ncg.getCriterionList()) if (j.getConjunction() == null) cnt++;
    if (cnt <= 0) ncg.getCriterionList().get(0).setConjunction(null);
    else if (cnt == 1) {
      for (Iterator<Joinable> i = ncg.getCriterionList().iterator(); i.hasNext(); ) {
        Joinable j = i.next();
        if (j.getConjunction() == null) {
          i.remove();
          ncg.getCriterionList().add(0, j);
          break;
        }
      }
    }
    return isValid(ncg) ? ncg : null;
  }

  /**
   * Returns null when the value is null or the attribute is not one of the listed boolean
   * attributes, so callers must be ready for null. The overload without a conjunction is meant for
   * the first item of a list.
   */
  public static MetaDataBooleanCriterion getCriterion(
      MetaDataAttribute a, ComparatorType c, Boolean v) {
    MetaDataBooleanCriterion ac = null;
    if (v == null) return ac;
    switch (a) {
      case SESSION_UNICAST:
      case SESSION_MULTICAST:
      case SESSION_BROADCAST:
      case SESSION_EMERGENCY:
      case SESSION_LOCKED:
      case PARTICIPANT_ORIGINATOR:
      case PARTICIPANT_ASSERTED:
        ac = new MetaDataBooleanCriterion(a, c, v);
        break;
      default:
    }
    return ac;
  }

  /**
   * Same checks as above, but the criterion carries conjunction j, for items placed after the
   * first.
   */
  public static MetaDataBooleanCriterion getCriterion(
      ConjunctionType j, MetaDataAttribute a, ComparatorType c, Boolean v) {
    MetaDataBooleanCriterion ac = null;
    if (v == null) return ac;
    switch (a) {
      case SESSION_UNICAST:
      case SESSION_MULTICAST:
      case SESSION_BROADCAST:
      case SESSION_EMERGENCY:
      case SESSION_LOCKED:
      case PARTICIPANT_ORIGINATOR:
      case PARTICIPANT_ASSERTED:
        ac = new MetaDataBooleanCriterion(j, a, c, v);
        break;
      default:
    }
    return ac;
  }

  /**
   * Accepts only CAPTURE_END_REASON; any other attribute yields null.
   */
  public static MetaDataCaptureEndReasonCriterion getCriterion(
      MetaDataAttribute a, ComparatorType c, CaptureEndReason v) {
    MetaDataCaptureEndReasonCriterion ac = null;
    if (v == null) return ac;
    switch (a) {
      case CAPTURE_END_REASON:
        ac = new MetaDataCaptureEndReasonCriterion(a, c, v);
        break;
      default:
    }
    return ac;
  }

  public static MetaDataCaptureEndReasonCriterion getCriterion(
      ConjunctionType j, MetaDataAttribute a, ComparatorType c, CaptureEndReason v) {
    MetaDataCaptureEndReasonCriterion ac = null;
    if (v == null) return ac;
    switch (a) {
      case CAPTURE_END_REASON:
        ac = new MetaDataCaptureEndReasonCriterion(j, a, c, v);
        break;
      default:
    }
    return ac;
  }

  /**
   * Accepts only the seven timestamp attributes listed; a null date or any other attribute yields
   * null.
   */
  public static MetaDataDateCriterion getCriterion(MetaDataAttribute a, ComparatorType c, Date v) {
    MetaDataDateCriterion ac = null;
    if (v == null) return ac;
    switch (a) {
      case SESSION_START_AT:
      case SESSION_END_AT:
      case PARTICIPANT_JOIN_AT:
      case PARTICIPANT_LEAVE_AT:
      case CAPTURE_START_AT:
      case CAPTURE_END_AT:
      case TAG_AT:
        ac = new MetaDataDateCriterion(a, c, v);
        break;
      default:
    }
    return ac;
  }

  public static MetaDataDateCriterion getCriterion(
      ConjunctionType j, MetaDataAttribute a, ComparatorType c, Date v) {
    MetaDataDateCriterion ac = null;
    if (v == null) return ac;
    switch (a) {
      case SESSION_START_AT:
      case SESSION_END_AT:
      case PARTICIPANT_JOIN_AT:
      case PARTICIPANT_LEAVE_AT:
      case CAPTURE_START_AT:
      case CAPTURE_END_AT:
      case TAG_AT:
        ac = new MetaDataDateCriterion(j, a, c, v);
        break;
      default:
    }
    return ac;
  }

  /**
   * Accepts only TAG_TYPE; any other attribute yields null.
   */
  public static MetaDataDataTypeCriterion getCriterion(
      MetaDataAttribute a, ComparatorType c, DataType v) {
    MetaDataDataTypeCriterion ac = null;
    if (v == null) return ac;
    switch (a) {
      case TAG_TYPE:
        ac = new MetaDataDataTypeCriterion(a, c, v);
        break;
      default:
    }
    return ac;
  }

  public static MetaDataDataTypeCriterion getCriterion(
      ConjunctionType j, MetaDataAttribute a, ComparatorType c, DataType v) {
    MetaDataDataTypeCriterion ac = null;
    if (v == null) return ac;
    switch (a) {
      case TAG_TYPE:
        ac = new MetaDataDataTypeCriterion(j, a, c, v);
        break;
      default:
    }
    return ac;
  }

  /**
   * Accepts only the four numeric attributes listed; any other attribute yields null.
   */
  public static MetaDataLongCriterion getCriterion(MetaDataAttribute a, ComparatorType c, Long v) {
    MetaDataLongCriterion ac = null;
    if (v == null) return ac;
    switch (a) {
      case SESSION_DURATION:
      case PARTICIPANT_DURATION:
      case CAPTURE_DURATION:
      case CAPTURE_ORDINAL_POSITION:
        ac = new MetaDataLongCriterion(a, c, v);
        break;
      default:
    }
    return ac;
  }

  public static MetaDataLongCriterion getCriterion(
      ConjunctionType j, MetaDataAttribute a, ComparatorType c, Long v) {
    MetaDataLongCriterion ac = null;
    if (v == null) return ac;
    switch (a) {
      case SESSION_DURATION:
      case PARTICIPANT_DURATION:
      case CAPTURE_DURATION:
      case CAPTURE_ORDINAL_POSITION:
        ac = new MetaDataLongCriterion(j, a, c, v);
        break;
      default:
    }
    return ac;
  }

  /**
   * Rejects an empty string as well as null, so an empty identifier produces no criterion at all
   * instead of matching the empty value.
   */
  public static MetaDataStringCriterion getCriterion(
      MetaDataAttribute a, ComparatorType c, String v) {
    MetaDataStringCriterion ac = null;
    if (v == null || v.length() <= 0) return ac;
    switch (a) {
      case SESSION_SESSION_ID:
      case SESSION_GROUP_ID:
      case PARTICIPANT_ADDRESS:
      case PARTICIPANT_DISPLAY_NAME:
      case CAPTURE_SOURCE_ID:
      case TAG_DATA:
        ac = new MetaDataStringCriterion(a, c, v);
        break;
      default:
    }
    return ac;
  }

  public static MetaDataStringCriterion getCriterion(
      ConjunctionType j, MetaDataAttribute a, ComparatorType c, String v) {
    MetaDataStringCriterion ac = null;
    if (v == null || v.length() <= 0) return ac;
    switch (a) {
      case SESSION_SESSION_ID:
      case SESSION_GROUP_ID:
      case PARTICIPANT_ADDRESS:
      case PARTICIPANT_DISPLAY_NAME:
      case CAPTURE_SOURCE_ID:
      case TAG_DATA:
        ac = new MetaDataStringCriterion(j, a, c, v);
        break;
      default:
    }
    return ac;
  }

  /**
   * Accepts only SESSION_END_REASON; any other attribute yields null.
   */
  public static MetaDataSessionEndReasonCriterion getCriterion(
      MetaDataAttribute a, ComparatorType c, SessionEndReason v) {
    MetaDataSessionEndReasonCriterion ac = null;
    if (v == null) return ac;
    switch (a) {
      case SESSION_END_REASON:
        ac = new MetaDataSessionEndReasonCriterion(a, c, v);
        break;
      default:
    }
    return ac;
  }

  public static MetaDataSessionEndReasonCriterion getCriterion(
      ConjunctionType j, MetaDataAttribute a, ComparatorType c, SessionEndReason v) {
    MetaDataSessionEndReasonCriterion ac = null;
    if (v == null) return ac;
    switch (a) {
      case SESSION_END_REASON:
        ac = new MetaDataSessionEndReasonCriterion(j, a, c, v);
        break;
      default:
    }
    return ac;
  }

  /**
   * Converts each LocalDateTime in the JVM default time zone, so the same input gives different
   * instants on hosts in different zones. A null endpoint stays null and leaves that side of the
   * period open.
   */
  public static MetaDataCriterionGroup getPeriodCriterionGroup(
      MetaDataAttribute fromAttribute,
      MetaDataAttribute toAttribute,
      LocalDateTime fromLdt,
      LocalDateTime toLdt) {
    Date fromDate =
        fromLdt == null ? null : Date.from(fromLdt.atZone(ZoneId.systemDefault()).toInstant());
    Date toDate = toLdt == null ? null : Date.from(toLdt.atZone(ZoneId.systemDefault()).toInstant());
    return (getPeriodCriterionGroup(fromAttribute, toAttribute, fromDate, toDate));
  }

  /**
   * Matches records whose span runs from fromAttribute to toAttribute against the range fromDate
   * to toDate. Both bounds are inclusive, and null dates leave a side open.
   */
  public static MetaDataCriterionGroup getPeriodCriterionGroup(
      MetaDataAttribute fromAttribute,
      MetaDataAttribute toAttribute,
      Date fromDate,
      Date toDate) {
    MetaDataCriterionGroup cgPeriod = new MetaDataCriterionGroup();
    // The first subgroup requires overlap: the record ends at or after fromDate and starts at or
    // before toDate. The OR subgroup matches records that start inside the range. With a range of
    // 10:00–11:00, a record running 09:00–10:30 matches through the first subgroup, while one
    // starting at 11:30 fails both.
    if (fromDate != null && toDate != null) {
      MetaDataCriterionGroup cg1 = new MetaDataCriterionGroup();
      cgPeriod.getCriterionList().add(cg1);
      MetaDataDateCriterion ac =
          getCriterion(toAttribute, ComparatorType.AT_OR_AFTER, fromDate);
      cg1.getCriterionList().add(ac);
      ac =
          getCriterion(
              ConjunctionType.AND, fromAttribute, ComparatorType.AT_OR_BEFORE, toDate);
      cg1.getCriterionList().add(ac);
      // The second subgroup carries OR because it follows the first; the first subgroup has no
      // conjunction, as isValid requires.
      MetaDataCriterionGroup cg2 = new MetaDataCriterionGroup(ConjunctionType.OR);
      cgPeriod.getCriterionList().add(cg2);
      ac = getCriterion(fromAttribute, ComparatorType.AT_OR_AFTER, fromDate);
      cg2.getCriterionList().add(ac);
      ac =
          getCriterion(
              ConjunctionType.AND, fromAttribute, ComparatorType.AT_OR_BEFORE, toDate);
      cg2.getCriterionList().add(ac);
    } else if (fromDate != null) {
      MetaDataDateCriterion ac =
          getCriterion(toAttribute, ComparatorType.AT_OR_AFTER, fromDate);
      cgPeriod.getCriterionList().add(ac);
    } else if (toDate != null) {
      MetaDataDateCriterion ac =
          getCriterion(fromAttribute, ComparatorType.AT_OR_BEFORE, toDate);
      cgPeriod.getCriterionList().add(ac);
    }
    // Returns null when both dates are null, so callers can skip adding an empty group, which
    // isValid would reject.
    return (cgPeriod.getCount() > 0 ? cgPeriod : null);
  }

  public static MetaDataCriterionGroup getPeriodCriterionGroup(
      MetaDataAttribute periodAttribute, LocalDateTime fromLdt, LocalDateTime toLdt) {
    Date fromDate =
        fromLdt == null ? null : Date.from(fromLdt.atZone(ZoneId.systemDefault()).toInstant());
    Date toDate = toLdt == null ? null : Date.from(toLdt.atZone(ZoneId.systemDefault()).toInstant());
    return (getPeriodCriterionGroup(periodAttribute, fromDate, toDate));
  }

  /**
   * Inclusive range on one timestamp. From 10:00 to 11:00 gives attribute ≥ 10:00 AND attribute ≤
   * 11:00, so both boundary instants match.
   */
  public static MetaDataCriterionGroup getPeriodCriterionGroup(
      MetaDataAttribute periodAttribute, Date fromDate, Date toDate) {
    MetaDataCriterionGroup cgPeriod = new MetaDataCriterionGroup();
    if (fromDate != null && toDate != null) {
      MetaDataDateCriterion ac =
          getCriterion(periodAttribute, ComparatorType.AT_OR_AFTER, fromDate);
      cgPeriod.getCriterionList().add(ac);
      ac =
          getCriterion(
              ConjunctionType.AND, periodAttribute, ComparatorType.AT_OR_BEFORE, toDate);
      cgPeriod.getCriterionList().add(ac);
    } else if (fromDate != null) {
      MetaDataDateCriterion ac =
          getCriterion(periodAttribute, ComparatorType.AT_OR_AFTER, fromDate);
      cgPeriod.getCriterionList().add(ac);
    } else if (toDate != null) {
      MetaDataDateCriterion ac =
          getCriterion(periodAttribute, ComparatorType.AT_OR_BEFORE, toDate);
      cgPeriod.getCriterionList().add(ac);
    }
    return (cgPeriod.getCount() > 0 ? cgPeriod : null);
  }

  /**
   * Inclusive numeric range. From 60 to 120 gives ≥ 60 AND ≤ 120, so 60 and 120 themselves match.
   * A from value larger than the to value still returns a group, which no value can satisfy.
   */
  public static MetaDataCriterionGroup getDurationCriterionGroup(
      MetaDataAttribute durationAttribute, Long fromDuration, Long toDuration) {
    MetaDataCriterionGroup cgDuration = new MetaDataCriterionGroup();
    if (fromDuration != null && toDuration != null) {
      MetaDataLongCriterion ac =
          getCriterion(durationAttribute, ComparatorType.IS_OR_MORE, fromDuration);
      cgDuration.getCriterionList().add(ac);
      ac =
          getCriterion(
              ConjunctionType.AND,
              durationAttribute,
              ComparatorType.IS_OR_LESS,
              toDuration);
      cgDuration.getCriterionList().add(ac);
    } else if (fromDuration != null) {
      MetaDataLongCriterion ac =
          getCriterion(durationAttribute, ComparatorType.IS_OR_MORE, fromDuration);
      cgDuration.getCriterionList().add(ac);
    } else if (toDuration != null) {
      MetaDataLongCriterion ac =
          getCriterion(durationAttribute, ComparatorType.IS_OR_LESS, toDuration);
      cgDuration.getCriterionList().add(ac);
    }
    return (cgDuration.getCount() > 0 ? cgDuration : null);
  }

  /**
   * Maps each attribute to the comparators allowed for it. Each list is shared by all attributes
   * registered with it in the block below, so changing one list changes it for the whole set.
   */
  private static final Map<MetaDataAttribute, List<ComparatorType>> COMPARATORS_MAP =
      new EnumMap<>(MetaDataAttribute.class);

  static {
    // Boolean and enum-valued attributes allow only equality and inequality.
    List<ComparatorType> l = new LinkedList<>();
    l.add(ComparatorType.IS);
    l.add(ComparatorType.IS_NOT);
    COMPARATORS_MAP.put(MetaDataAttribute.SESSION_UNICAST, l);
    COMPARATORS_MAP.put(MetaDataAttribute.SESSION_MULTICAST, l);
    COMPARATORS_MAP.put(MetaDataAttribute.SESSION_BROADCAST, l);
    COMPARATORS_MAP.put(MetaDataAttribute.SESSION_EMERGENCY, l);
    COMPARATORS_MAP.put(MetaDataAttribute.SESSION_LOCKED, l);
    COMPARATORS_MAP.put(MetaDataAttribute.PARTICIPANT_ORIGINATOR, l);
    COMPARATORS_MAP.put(MetaDataAttribute.PARTICIPANT_ASSERTED, l);
    COMPARATORS_MAP.put(MetaDataAttribute.SESSION_END_REASON, l);
    COMPARATORS_MAP.put(MetaDataAttribute.CAPTURE_END_REASON, l);
    COMPARATORS_MAP.put(MetaDataAttribute.TAG_TYPE, l);
    // Timestamp attributes allow equality and the four ordering comparators.
    l = new LinkedList<>();
    l.add(ComparatorType.AT);
    l.add(ComparatorType.NOT_AT);
    l.add(ComparatorType.BEFORE);
    l.add(ComparatorType.AT_OR_BEFORE);
    l.add(ComparatorType.AFTER);
    l.add(ComparatorType.AT_OR_AFTER);
    COMPARATORS_MAP.put(MetaDataAttribute.SESSION_START_AT, l);
    COMPARATORS_MAP.put(MetaDataAttribute.SESSION_END_AT, l);
    COMPARATORS_MAP.put(MetaDataAttribute.PARTICIPANT_JOIN_AT, l);
    COMPARATORS_MAP.put(MetaDataAttribute.PARTICIPANT_LEAVE_AT, l);
    COMPARATORS_MAP.put(MetaDataAttribute.CAPTURE_START_AT, l);
    COMPARATORS_MAP.put(MetaDataAttribute.CAPTURE_END_AT, l);
    COMPARATORS_MAP.put(MetaDataAttribute.TAG_AT, l);
    // Numeric attributes allow equality and ordering under their own comparator names.
    l = new LinkedList<>();
    l.add(ComparatorType.IS);
    l.add(ComparatorType.IS_NOT);
    l.add(ComparatorType.LESS);
    l.add(ComparatorType.IS_OR_LESS);
    l.add(ComparatorType.MORE);
    l.add(ComparatorType.IS_OR_MORE);
    COMPARATORS_MAP.put(MetaDataAttribute.SESSION_DURATION, l);
    COMPARATORS_MAP.put(MetaDataAttribute.PARTICIPANT_DURATION, l);
    COMPARATORS_MAP.put(MetaDataAttribute.CAPTURE_DURATION, l);
    COMPARATORS_MAP.put(MetaDataAttribute.CAPTURE_ORDINAL_POSITION, l);
    // String attributes allow equality, inequality and PATTERN.
    l = new LinkedList<>();
    l.add(ComparatorType.IS);
    l.add(ComparatorType.IS_NOT);
    l.add(ComparatorType.PATTERN);
    COMPARATORS_MAP.put(MetaDataAttribute.SESSION_SESSION_ID, l);
    COMPARATORS_MAP.put(MetaDataAttribute.SESSION_GROUP_ID, l);
    COMPARATORS_MAP.put(MetaDataAttribute.PARTICIPANT_ADDRESS, l);
    COMPARATORS_MAP.put(MetaDataAttribute.PARTICIPANT_DISPLAY_NAME, l);
    COMPARATORS_MAP.put(MetaDataAttribute.CAPTURE_SOURCE_ID, l);
    COMPARATORS_MAP.put(MetaDataAttribute.TAG_DATA, l);
  }

  /**
   * The attribute must be one registered in the static block, because cList is used without a null
   * check. A new array is returned on each call, so callers cannot alter the shared lists through
   * it.
   */
  public static ComparatorType[] getSupportedComparators(MetaDataAttribute a) {
    List<ComparatorType> cList = COMPARATORS_MAP.get(a);
    return cList.toArray(new ComparatorType[cList.size()]);
  }

  /**
   * Builds a new context on every call, since nothing is cached. It lists each criterion class so
   * that any of them can be bound when it appears in a criterion or group list.
   */
  private static JAXBContext getJAXBContext() throws JAXBException {
    return (JAXBContext.newInstance(
        MetaDataAttribute.class,
        MetaDataCriterion.class,
        MetaDataBooleanCriterion.class,
        MetaDataCaptureEndReasonCriterion.class,
        MetaDataCriteria.class,
        MetaDataCriterionGroup.class,
        MetaDataDataTypeCriterion.class,
        MetaDataDateCriterion.class,
        MetaDataLongCriterion.class,
        MetaDataSessionEndReasonCriterion.class,
        MetaDataStringCriterion.class));
  }

  public static String toXml(MetaDataCriteria c) {
    return toXml(c, true);
  }

  /**
   * JAXB_FRAGMENT leaves out the XML declaration. On a JAXBException the error is logged and null
   * is returned, which callers such as getMatchAllCriteriaXml must handle.
   */
  public static String toXml(MetaDataCriteria c, boolean formatedOutput) {
    try {
      JAXBContext context = getJAXBContext();
      Marshaller m = context.createMarshaller();
      m.setProperty(Marshaller.JAXB_FORMATTED_OUTPUT, formatedOutput);
      m.setProperty(Marshaller.JAXB_FRAGMENT, Boolean.TRUE);
      StringWriter sw = new StringWriter();
      m.marshal(c, sw);
      return (sw.toString());
    } catch (JAXBException e) {
      logger.error("Unexpected JAXB problem", e);
    }
    return null;
  }

  /**
   * Unmarshals through a StAX reader instead of the raw string so that the factory settings below
   * apply to parsing. Parse and binding errors are logged and return null.
   */
  public static MetaDataCriteria fromXml(String xml) {
    try {
      JAXBContext context = getJAXBContext();
      Unmarshaller u = context.createUnmarshaller();
      StringReader sr = new StringReader(xml);
      // parse without DTDs or external entities
      XMLInputFactory xif = XMLInputFactory.newFactory();
      xif.setProperty(XMLInputFactory.SUPPORT_DTD, false);
      xif.setProperty(XMLInputFactory.IS_SUPPORTING_EXTERNAL_ENTITIES, false);
      XMLStreamReader xsr = xif.createXMLStreamReader(sr);
      // The cast assumes the root element binds to MetaDataCriteria.
      Object o = u.unmarshal(xsr);
      return ((MetaDataCriteria) o);
    } catch (JAXBException | XMLStreamException e) {
      logger.error("Unexpected JAXB problem", e);
    }
    return null;
  }
}
