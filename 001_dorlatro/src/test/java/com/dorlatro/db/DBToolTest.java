package com.dorlatro.db;

import static org.junit.Assert.assertTrue;

import java.nio.file.Files;
import java.nio.file.Path;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.ResultSet;
import java.util.Comparator;
import java.util.Properties;

import org.junit.After;
import org.junit.Test;

/** C13: a caller's DBTool creates a local H2 audit DB from its configuration, then repairs it. */
public class DBToolTest {

    private Path dir;

    @After
    public void tearDown() throws Exception {
        Files.walk(dir).sorted(Comparator.reverseOrder()).forEach(p -> p.toFile().delete());
    }

    /** The caller's tool: the DB settings come from its application properties */
    static class AuditDBTool extends DBTool {
        protected String getPuName(Properties p) {
            return p.getProperty("db.pu");
        }

        protected String getDbUri(Properties p) {
            return p.getProperty("db.uri");
        }

        protected String getDbUser(Properties p) {
            return p.getProperty("db.user");
        }

        protected String getDbPassword(Properties p) {
            return p.getProperty("db.password");
        }
    }

    private boolean hasAuditTable(String url) throws Exception {
        try (Connection c = DriverManager.getConnection(url, "sa", "secret");
                ResultSet rs = c.getMetaData().getTables(null, null, "AUDITEVENT", null)) {
            return rs.next();
        }
    }

    @Test
    public void createAndRepairLocalDb() throws Exception {
        dir = Files.createTempDirectory("c13");
        String db = dir.toUri().getPath() + "audit";
        Path app = dir.resolve("app.properties");
        Files.write(app, ("db.pu=AuditDB\ndb.uri=jdbc:h2:" + db + "\ndb.user=sa\ndb.password=secret\n").getBytes());
        Path log = dir.resolve("log4j2.xml");
        Files.write(log, ("<Configuration><Appenders><Console name=\"c\"/></Appenders>"
                + "<Loggers><Root level=\"info\"><AppenderRef ref=\"c\"/></Root></Loggers></Configuration>").getBytes());
        String[] args = { "-logcfg", log.toString(), "-appcfg", app.toString(), "-mode", "local", "-action", "create" };

        new AuditDBTool().cliMain(args);
        assertTrue(hasAuditTable("jdbc:h2:" + db));

        args[7] = "repair";
        new AuditDBTool().cliMain(args);
        assertTrue(Files.exists(dir.resolve("audit.mv.db.bak")));
        assertTrue(hasAuditTable("jdbc:h2:" + db));
    }
}
