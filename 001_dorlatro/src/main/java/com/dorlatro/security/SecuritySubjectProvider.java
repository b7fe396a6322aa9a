package com.dorlatro.security;

/**
 * Supplied by the caller (e.g. backed by a user database) to look up the subjects that may sign in.
 */
public interface SecuritySubjectProvider {

    /**
     * @param userName the user's name
     * @return the subject of that name, or null if there is none
     * @throws javax.persistence.PersistenceException if the subjects cannot be read
     */
    SecuritySubject getSubject(String userName);

}
