package com.dorlatro.audit.log;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.dorlatro.audit.AuditEvent;
import com.dorlatro.audit.AuditEventCategory;
import com.dorlatro.audit.AuditEventPriority;
import com.dorlatro.audit.xml.AuditEventXmlUtility;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import org.apache.logging.log4j.Level;
import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.core.LogEvent;
import org.apache.logging.log4j.core.Logger;
import org.apache.logging.log4j.core.appender.AbstractAppender;
import org.apache.logging.log4j.core.config.Property;
import org.junit.Test;

/** C5: events built by AuditEventBuilder go through AuditLog to its loggers and the log file logger as XML. */
public class AuditLogTest {

    @Test
    public void buildLogAndXml() throws Exception {
        List<String> lines = new CopyOnWriteArrayList<>();
        AbstractAppender appender = new AbstractAppender("c5", null, null, true, Property.EMPTY_ARRAY) {
            @Override
            public void append(LogEvent e) {
                lines.add(e.getLevel() + " " + e.getMessage().getFormattedMessage());
            }
        };
        appender.start();
        Logger log = (Logger) LogManager.getLogger(LogFileAuditEventLogger.class);
        log.addAppender(appender);
        log.setLevel(Level.INFO);

        AuditEventBuilder b = new AuditEventBuilder() {
            @Override
            protected String getLocalEventSource() {
                return "host-1";
            }

            @Override
            protected String getLocalActor() {
                return "recorder";
            }
        };
        b.addStickyActionData("service", "rtpms");
        b.newEvent(AuditEventPriority.HIGH, AuditEventCategory.WARN, "licence", "expired");
        b.addActionData("channels", new String[] { "1", "2" });
        AuditEvent ae = b.getAuditEvent();
        assertEquals("service", ae.getActionDataSet().get(0).getTag());
        assertEquals("1 | 2", ae.getActionDataSet().get(1).getValue());

        List<AuditEvent> received = new CopyOnWriteArrayList<>();
        AuditLog auditLog = new AuditLog();
        auditLog.addLogger(new LogFileAuditEventLogger());
        auditLog.addLogger(new AuditEventLogger() {
            public void open() {
            }

            public void close() {
            }

            public boolean isLogging() {
                return true;
            }

            public void logEvent(AuditEvent e) {
                received.add(e);
            }
        });
        auditLog.open();
        assertTrue(auditLog.isLogging());
        auditLog.logEvent(ae);
        for (int i = 0; i < 100 && received.isEmpty(); i++) Thread.sleep(50);
        auditLog.close();
        log.removeAppender(appender);

        assertEquals(1, received.size());
        assertEquals(1, lines.size());
        assertTrue(lines.get(0).startsWith("WARN Audit event"));
        AuditEvent back = AuditEventXmlUtility.fromXml(lines.get(0).substring(lines.get(0).indexOf('\n') + 1));
        assertEquals(ae.getEventDateTime(), back.getEventDateTime());
        assertEquals(AuditEventXmlUtility.toXml(ae), AuditEventXmlUtility.toXml(back));
        assertEquals(AuditEventXmlUtility.toXml(ae),
                AuditEventXmlUtility.toXml(AuditEventXmlUtility.fromXmlBytes(AuditEventXmlUtility.toXmlBytes(ae))));
    }
}
