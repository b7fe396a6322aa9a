package com.dorlatro.db;

import org.apache.openjpa.jdbc.sql.DerbyDictionary;

/**
 * Derby dictionary for the project's entities: they take their ids from named sequences,
 * which Derby has had since 10.6 ("VALUES (NEXT VALUE FOR seq)", listed in SYS.SYSSEQUENCES).
 */
public class DerbyDBDictionary extends DerbyDictionary {

    public DerbyDBDictionary() {
        super();
        nextSequenceQuery = "VALUES (NEXT VALUE FOR {0})";
        sequenceSQL = "SELECT SCHEMANAME AS SEQUENCE_SCHEMA, SEQUENCENAME AS SEQUENCE_NAME"
            + " FROM SYS.SYSSEQUENCES INNER JOIN SYS.SYSSCHEMAS"
            + " ON SYS.SYSSEQUENCES.SCHEMAID = SYS.SYSSCHEMAS.SCHEMAID";
        sequenceSchemaSQL = "SCHEMANAME = ?";
        sequenceNameSQL = "SEQUENCENAME = ?";
    }
}
