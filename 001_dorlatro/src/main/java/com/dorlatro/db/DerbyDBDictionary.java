package com.dorlatro.db;

import org.apache.openjpa.jdbc.identifier.DBIdentifier;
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

    /**
     * The base dictionary lists no sequences, so every open tried to create them again.
     */
    @Override
    protected String getSequencesSQL(DBIdentifier schemaName, DBIdentifier sequenceName) {
        final StringBuilder buf = new StringBuilder(sequenceSQL);
        if (!DBIdentifier.isNull(schemaName) || !DBIdentifier.isNull(sequenceName)) {
            buf.append(" WHERE ");
        }
        if (!DBIdentifier.isNull(schemaName)) {
            buf.append(sequenceSchemaSQL);
            if (!DBIdentifier.isNull(sequenceName)) {
                buf.append(" AND ");
            }
        }
        if (!DBIdentifier.isNull(sequenceName)) {
            buf.append(sequenceNameSQL);
        }
        return buf.toString();
    }
}
