package com.dorlatro.util;

public class LikeToRegexStringConverter
{
    /**
     * Maps % and * to .* and _ to . in the pattern. Other characters are copied unquoted, so regex
     * metacharacters keep their regex meaning. For example a\%b_ becomes a%b.
     */
    public String getRegex(String like) {
        StringBuffer sb = new StringBuffer();
        for (int idx = 0, inc = 1; idx < like.length(); idx += inc) {
            inc = 1;
            char c1 = like.charAt(idx);
            if (c1 == '%') {
                sb.append(".*");
            } else if (c1 == '_') {
                sb.append(".");
            } else if (c1 == '*') {
                sb.append(".*");        // Add globbing (not sql spec, but easier for us techies)
            } else if (c1 == '\\') {                    // Check for sql escaping
                if (idx + 1 < like.length()) {
                    inc = 2;                            // Will move pointer further along, but ensure at least one.
                    char c2 = like.charAt(idx + 1);
                    if (c2 == '%' || c2 == '_') {
                        sb.append(c2);                  // Escaped sql wild card.
                    } else {
                        // A backslash before any other character, such as \*, stays a regex
                        // escape.
                        sb.append(c1);                  // Not sql wild card escaping, just reg back slash
                        sb.append(c2);                  // and the next character
                    }
                } else {
                    sb.append(c1);                      // Done, so reg back slash
                }
            } else {
                sb.append(c1);
            }
        }
        return sb.toString();
    }
}
