/*
 * Adapts OpenJPA's MariaDB dictionary so sequences are found through INFORMATION_SCHEMA.TABLES
 * rows whose TABLE_TYPE is 'SEQUENCE', and next values are read with NEXT VALUE FOR. The String
 * overload wraps both names as identifiers and delegates to the DBIdentifier version, and
 * newSequence reads the TABLE_SCHEMA and TABLE_NAME columns that this query selects.
 */
package com.dorlatro.db;

import java.sql.ResultSet;
import java.sql.SQLException;

import org.apache.openjpa.jdbc.identifier.DBIdentifier;
import org.apache.openjpa.jdbc.schema.Sequence;
import org.apache.openjpa.jdbc.sql.MariaDBDictionary;
import org.apache.openjpa.lib.util.StringUtil;

public class MariaDbDictionary extends MariaDBDictionary {
	
	
	public MariaDbDictionary() {
		super();
		// {0} is a placeholder for the sequence name.
		nextSequenceQuery = "SELECT NEXT VALUE FOR {0}" ;
	}


    protected String getSequencesSQL(String schemaName, String sequenceName) {
    	return getSequencesSQL(DBIdentifier.newSchema(schemaName), DBIdentifier.newSequence(sequenceName));
    }
    
     /**
     * Return SQL to get sequence meta data.
     */
    protected String getSequencesSQL(DBIdentifier schemaName, DBIdentifier sequenceName) {
        StringBuilder buf = new StringBuilder();
        buf.append("SELECT TABLE_SCHEMA,TABLE_NAME FROM INFORMATION_SCHEMA.TABLES");
        buf.append(" WHERE TABLE_TYPE = 'SEQUENCE'");
        // A ? placeholder is added only for a non-null name, schema first and then table, so the
        // values bound must match in count and order.
        if (!DBIdentifier.isNull(schemaName)) {
            buf.append(" AND TABLE_SCHEMA = ?");
        }
        if (!DBIdentifier.isNull(sequenceName))
            buf.append(" AND TABLE_NAME = ?");
        return buf.toString();
    }
    
    /**
     * Construct the appropriate kind of sequence from meta data.
     */
    protected Sequence newSequence(ResultSet sequenceMeta)
        throws SQLException {
        Sequence seq = new Sequence();
        // Trailing whitespace is stripped from each column value before it becomes a schema or
        // sequence identifier.
        seq.setSchemaIdentifier(fromDBName(StringUtil.stripEnd(sequenceMeta.getString("TABLE_SCHEMA"), null), DBIdentifier.DBIdentifierType.SCHEMA));        
        seq.setIdentifier(fromDBName(StringUtil.stripEnd(sequenceMeta.getString("TABLE_NAME"), null), DBIdentifier.DBIdentifierType.SEQUENCE));
        return seq;
    }

}
