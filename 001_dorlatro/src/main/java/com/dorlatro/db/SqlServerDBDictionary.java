package com.dorlatro.db;

import org.apache.openjpa.jdbc.sql.SQLServerDictionary;

/**
 * SQL Server dictionary for the project's entities: they take their ids from named sequences,
 * which SQL Server has had since 2012 ("SELECT NEXT VALUE FOR seq", listed in sys.sequences).
 */
public class SqlServerDBDictionary extends SQLServerDictionary {

    public SqlServerDBDictionary() {
        super();
        nextSequenceQuery = "SELECT NEXT VALUE FOR {0}";
        sequenceSQL = "SELECT SCHEMA_NAME(schema_id) AS SEQUENCE_SCHEMA, name AS SEQUENCE_NAME"
            + " FROM sys.sequences";
        sequenceSchemaSQL = "SCHEMA_NAME(schema_id) = ?";
        sequenceNameSQL = "name = ?";
    }
}
