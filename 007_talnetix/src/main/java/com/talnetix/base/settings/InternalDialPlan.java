package com.talnetix.base.settings;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;
import java.util.regex.Pattern;

/**
 * The internal numbers of the site, as regular expressions a whole number must match.
 */
public class InternalDialPlan implements Serializable {
    private static final long serialVersionUID = 1L;

    private List<String> patterns = new ArrayList<String>();

    public InternalDialPlan() {
    }

    public List<String> getPatterns() {
        return patterns;
    }

    public void setPatterns(List<String> patterns) {
        this.patterns = patterns;
    }

    /**
     * Tells whether a number is internal.
     *
     * @param number the (mapped) number of a call party
     * @return true if it matches one of the plan's patterns
     */
    public boolean isInternal(String number) {
        if (number == null) {
            return false;
        }
        for (String pattern : patterns) {
            if (Pattern.matches(pattern, number)) {
                return true;
            }
        }
        return false;
    }

    @Override
    public String toString() {
        return "InternalDialPlan " + patterns;
    }
}
