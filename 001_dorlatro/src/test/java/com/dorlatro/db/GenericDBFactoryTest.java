package com.dorlatro.db;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.dorlatro.audit.AuditEvent;
import com.dorlatro.audit.AuditEventCategory;
import com.dorlatro.audit.AuditEventPersistenceService;
import com.dorlatro.audit.AuditEventPriority;
import com.dorlatro.metadata.Participant;
import com.dorlatro.metadata.SessionMetaData;
import com.dorlatro.metadata.SessionMetaDataPersistenceService;

import java.io.Closeable;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.net.URI;
import java.net.UnixDomainSocketAddress;
import java.nio.ByteBuffer;
import java.nio.channels.SocketChannel;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.Statement;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.Date;
import java.util.List;

import javax.persistence.EntityManager;

import org.apache.derby.drda.NetworkServerControl;
import org.apache.openjpa.jdbc.conf.JDBCConfiguration;
import org.apache.openjpa.jdbc.identifier.DBIdentifier;
import org.apache.openjpa.jdbc.schema.Sequence;
import org.apache.openjpa.jdbc.sql.DBDictionary;
import org.apache.openjpa.persistence.OpenJPAPersistence;
import org.junit.After;
import org.junit.Assume;
import org.junit.Test;

/**
 * C3: GenericDBFactory opens a DB by JDBC URI and both persistence units store and read back.
 * Derby runs embedded and over its network client against Derby's own network server on loopback.
 * PostgreSQL and MariaDB run when test.db.postgresql.url / test.db.mariadb.url (env
 * TEST_DB_POSTGRESQL_URL / TEST_DB_MARIADB_URL) name a server; user and password come from
 * test.db.user / test.db.password (env TEST_DB_USER / TEST_DB_PASSWORD). Inside the test host the
 * servers' loopback is not this one's: with test.db.postgresql.socket set, the PostgreSQL URL's
 * host and port are served by a relay to the server's Unix socket (MariaDB's URL names its own).
 */
public class GenericDBFactoryTest {

    private Path dir;
    private List<Closeable> relayed = new ArrayList<>();

    @After
    public void tearDown() throws Exception {
        for (Closeable c : relayed) c.close();
        if (dir != null) Files.walk(dir).sorted(Comparator.reverseOrder()).forEach(p -> p.toFile().delete());
    }

    private static void copy(InputStream in, SocketChannel out) {
        byte[] b = new byte[8192];
        try (Closeable c = out) {
            for (int n; (n = in.read(b)) > 0; ) out.write(ByteBuffer.wrap(b, 0, n));
        } catch (IOException e) {
            // connection closed
        }
    }

    private static void copy(SocketChannel in, OutputStream out, Socket s) {
        ByteBuffer b = ByteBuffer.allocate(8192);
        try (Closeable c = s) {
            while (in.read(b) > 0) {
                out.write(b.array(), 0, b.position());
                b.clear();
            }
        } catch (IOException e) {
            // connection closed
        }
    }

    /** Serves loopback TCP connections from the server's Unix socket; returns the relay's port */
    private int relay(Path socket) throws IOException {
        ServerSocket ss = new ServerSocket(0, 8, InetAddress.getLoopbackAddress());
        relayed.add(ss);
        Thread t = new Thread(() -> {
            try {
                while (true) {
                    Socket c = ss.accept();
                    SocketChannel u = SocketChannel.open(UnixDomainSocketAddress.of(socket));
                    relayed.add(c);
                    relayed.add(u);
                    InputStream in = c.getInputStream();
                    OutputStream out = c.getOutputStream();
                    new Thread(() -> copy(in, u)).start();
                    new Thread(() -> copy(u, out, c)).start();
                }
            } catch (IOException e) {
                // relay closed
            }
        }, "pg-relay");
        t.setDaemon(true);
        t.start();
        return ss.getLocalPort();
    }

    private static String setting(String name) {
        String v = System.getProperty(name);
        return v != null ? v : System.getenv(name.toUpperCase().replace('.', '_'));
    }

    private static void storeAndRead(String uri, String user, String password) throws Exception {
        GenericDB db = new GenericDBFactory().getDb("AuditDB", URI.create(uri), user, password);
        try {
            AuditEventPersistenceService ps = new AuditEventPersistenceService(db.createEntityManager());
            long before = ps.count();
            AuditEvent ae = new AuditEvent();
            ae.setEventCategory(AuditEventCategory.ERROR);
            ae.setEventPriority(AuditEventPriority.CRITICAL);
            ae.setEventSource("c3");
            ae.setEventActor("test");
            ae.setEventAction("open " + uri);
            ae.setActionSubject("db");
            ae.setEventDateTime(new Date());
            ae = ps.create(ae);
            // a second entity manager reads it from the DB
            AuditEvent read = new AuditEventPersistenceService(db.createEntityManager()).get(ae.getId());
            assertEquals(AuditEventCategory.ERROR, read.getEventCategory());
            assertEquals(before + 1, ps.count());
            ps.remove(ae.getId());
            assertEquals(before, ps.count());
        } finally {
            db.close();
        }
        db = new GenericDBFactory().getDb("MetaDataDB", URI.create(uri), user, password);
        try {
            SessionMetaData smd = new SessionMetaData();
            smd.setSessionId("c3");
            smd.setStartDateTime(new Date(1_600_000_000_000L));
            smd.setUnicast(true);
            smd.setMulticast(false);
            smd.setBroadcast(false);
            smd.setEmergency(false);
            Participant p = new Participant();
            p.setAddress("sip:a@b");
            p.setDisplayName("a");
            p.setOriginator(true);
            p.setAsserted(false);
            p.setJoinDateTime(smd.getStartDateTime());
            smd.getParticipants().add(p);
            SessionMetaDataPersistenceService ps = new SessionMetaDataPersistenceService(db.createEntityManager());
            smd = ps.create(smd);
            EntityManager em2 = db.createEntityManager();
            SessionMetaData read = new SessionMetaDataPersistenceService(em2).get(smd.getId());
            assertEquals("sip:a@b", read.getParticipants().get(0).getAddress());
            assertEquals(smd.getStartDateTime().getTime(), read.getStartDateTime().getTime());
            ps.remove(smd.getId());
        } finally {
            db.close();
        }
    }

    @Test
    public void h2File() throws Exception {
        dir = Files.createTempDirectory("c3");
        storeAndRead("jdbc:h2:" + dir.toUri().getPath() + "h2db", "sa", "sa");
        assertTrue(Files.exists(dir.resolve("h2db.mv.db")));
    }

    @Test
    public void derbyEmbedded() throws Exception {
        dir = Files.createTempDirectory("c3");
        storeAndRead("jdbc:derby:" + dir.toUri().getPath() + "derbydb", "app", "app");
        assertTrue(Files.isDirectory(dir.resolve("derbydb")));
    }

    @Test
    public void derbyNetwork() throws Exception {
        dir = Files.createTempDirectory("c3");
        int port;
        try (ServerSocket ss = new ServerSocket(0, 1, InetAddress.getLoopbackAddress())) {
            port = ss.getLocalPort();
        }
        NetworkServerControl server = new NetworkServerControl(InetAddress.getLoopbackAddress(), port);
        server.start(null);
        try {
            for (int i = 0; ; ++i) {
                try {
                    server.ping();
                    break;
                } catch (Exception e) {
                    if (i == 50) throw e;
                    Thread.sleep(100);
                }
            }
            storeAndRead("jdbc:derby://127.0.0.1:" + port + "/" + dir.resolve("derbydb") + ";create=true", "app", "app");
            assertTrue(Files.isDirectory(dir.resolve("derbydb")));
        } finally {
            server.shutdown();
        }
    }

    @Test
    public void postgreSql() throws Exception {
        String url = setting("test.db.postgresql.url");
        Assume.assumeNotNull(url);
        String socket = setting("test.db.postgresql.socket");
        if (socket != null) {
            JdbcURI ju = JdbcURI.create(url);
            url = url.replace(ju.getHost() + ":" + ju.getPort(), "127.0.0.1:" + relay(Paths.get(socket)));
        }
        storeAndRead(url, setting("test.db.user"), setting("test.db.password"));
    }

    @Test
    public void mariaDb() throws Exception {
        String url = setting("test.db.mariadb.url");
        Assume.assumeNotNull(url);
        storeAndRead(url, setting("test.db.user"), setting("test.db.password"));
        // OpenJPA's dictionary finds a sequence by its name alone
        GenericDB db = new GenericDBFactory().getDb("AuditDB", URI.create(url), setting("test.db.user"), setting("test.db.password"));
        try (Connection c = DriverManager.getConnection(url, setting("test.db.user"), setting("test.db.password"));
                Statement s = c.createStatement()) {
            s.execute("CREATE OR REPLACE SEQUENCE c3_seq");
            DBDictionary dict = ((JDBCConfiguration) OpenJPAPersistence.cast(db.getEmf()).getConfiguration()).getDBDictionaryInstance();
            Sequence[] found = dict.getSequences(c.getMetaData(), DBIdentifier.NULL, DBIdentifier.NULL, DBIdentifier.newSequence("c3_seq"), c);
            assertEquals(1, found.length);
            assertEquals("c3_seq", found[0].getIdentifier().getName());
            s.execute("DROP SEQUENCE c3_seq");
        } finally {
            db.close();
        }
    }
}
