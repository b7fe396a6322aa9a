package com.dorlatro.security;

/**
 * A permission held by a subject: the actions permitted on a domain.
 * The permission string checked by a {@link SecurityProvider} is <i>domain</i>:<i>actions</i>,
 * where actions may be a comma separated list or *.
 */
public class SecurityPermission {

    private final String domain;
    private final String actions;

    public SecurityPermission(String domain, String actions) {
	this.domain = domain;
	this.actions = actions;
    }

    public String getDomain() {
	return domain;
    }

    public String getActions() {
	return actions;
    }

}
