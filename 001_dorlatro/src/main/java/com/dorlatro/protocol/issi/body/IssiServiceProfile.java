package com.dorlatro.protocol.issi.body;

/**
 * The service profile provides an access point to querying and laying out
 * attributes held in an issi body.
 */
class IssiServiceProfile {
    
    /**
     * Core Issi body.
     */
    private IssiBody issiBody;
    
    /**
     * Add an attribute within core body to this service profile.
     * 
     * @param issiBodyAttribute
     *            Attribute to add within core body.
     */
    protected void addAttribute(IssiBodyAttribute issiBodyAttribute) {
        issiBody.addAttribute(issiBodyAttribute);
    }

    /**
     * Retrieve an attribute from a core Issi body.
     * 
     * @param field
     *            Field to retrieve attribute from.
     * @return Issi body attribute.
     */
    protected IssiBodyAttribute getAttribute(String field) {
        return issiBody.getAttribute(field);
    }

    /**
     * Construct an service profile using an existing issi body instance.
     * 
     * @param issiBody
     *            Issi body to use within the service profile.
     */
    public IssiServiceProfile(IssiBody issiBody) {
        // The field is private and set only in this constructor. Rejecting null therefore means
        // addAttribute, getAttribute and getIssiBody never meet a missing body.
        if (issiBody == null)
            throw new IllegalArgumentException("ISSI body not specified");

        this.issiBody = issiBody;
    }
    
    /**
     * Retrieve the issi body associated with this service profile.  The body
     * associated with the profile may be modified in order to describe service
     * attributes.  
     * 
     * @return Core Issi body.
     */
    public IssiBody getIssiBody() {
        // The live body is returned, not a copy. Edits made through it and through a profile's
        // setters are seen by both.
        return issiBody;
    }
}
