package com.dorlatro.db;

import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Time;
import java.sql.Timestamp;
import java.util.Calendar;

import org.apache.openjpa.jdbc.sql.H2Dictionary;

/**
 * H2 dictionary that reads TIME columns (the entities' time-of-day fields) as TIME:
 * H2 1.4.200 fails reading a TIME column through getTimestamp, which OpenJPA uses for Date fields.
 */
public class HTwoDBDictionary extends H2Dictionary {

    @Override
    public Timestamp getTimestamp(ResultSet rs, int column, Calendar cal) throws SQLException {
        Object o = rs.getObject(column);
        if (o instanceof Time) {
            return new Timestamp(((Time) o).getTime());
        }
        return super.getTimestamp(rs, column, cal);
    }
}
