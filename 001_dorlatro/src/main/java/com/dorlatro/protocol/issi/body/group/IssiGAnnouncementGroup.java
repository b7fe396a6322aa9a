package com.dorlatro.protocol.issi.body.group;

import com.dorlatro.protocol.issi.IssiSubscriberGroupId;
import com.dorlatro.protocol.issi.body.IssiBodyAttribute;

/** <doc
 * <h3>g-agroup (g-ag)</h3>
 * Group announcement group.<br>
 * Datatype: ISSI ID (hex)<br>
 * <br>The group's announcement group.
 * doc>
 */
public class IssiGAnnouncementGroup
    extends IssiBodyAttribute
{
    public final static String FIELD = "g-agroup";
    public final static String COMPACT_FIELD = "g-ag";

    private IssiSubscriberGroupId agid;


    /** Constructor from an announcement group ID, which may be null.
     */
    public IssiGAnnouncementGroup(IssiSubscriberGroupId agid)
    {
        // A null ID gives a null text value and a null stored ID, so getAnnouncementGroupId can
        // return null.
        super(agid==null ? null : agid.toHexString());
        this.agid = agid;
    }

    /** Constructor from a hex string value.
     * @throws IllegalArgumentException if the value is not valid hex
     */
    public IssiGAnnouncementGroup(String value)
    {
        // The base is built before parsing, so bad text fails only after super has already run.
        super(value);
        try
        {
            this.agid = new IssiSubscriberGroupId(Long.parseLong(value, 16));
        }
        catch (NumberFormatException err)
        {
            // parseLong also throws NumberFormatException on null, or on hex beyond the long
            // range. Those cases reach callers as IllegalArgumentException too.
            throw new IllegalArgumentException("Bad AGID: "+value);
        }
    }


    /** Get the announcement group ID, or null if none was given.
     */
    public IssiSubscriberGroupId getAnnouncementGroupId()
    {
        return agid;
    }


    @Override public String getField() { return FIELD; }
    @Override public String getCompactField() { return COMPACT_FIELD; }
}
