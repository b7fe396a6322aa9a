package com.talnetix.base.settings.db;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.talnetix.base.settings.GeneralSettings;
import com.talnetix.base.settings.InternalDialPlan;
import com.talnetix.base.settings.RecordingServiceProviderSettings;
import com.talnetix.base.settings.RtpStreamServiceSettings;
import com.talnetix.base.settings.RtpType;
import com.talnetix.base.settings.SignallingIDMap;
import com.talnetix.tech.util.FileMgr;

import java.util.concurrent.atomic.AtomicInteger;

import org.junit.After;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

/**
 * T5 (recorder settings): EmbeddedDB writes its beans as XML, notifies its
 * listeners, and a restarted EmbeddedDB reloads what was stored.
 */
public class EmbeddedDBTest {

    @Rule
    public TemporaryFolder folder = new TemporaryFolder();

    @After
    public void tearDown() {
        System.clearProperty(FileMgr.TEMPORARY_PATH_PROPERTY);
        EmbeddedDB.restartSingleton();
    }

    @Test
    public void storesNotifiesAndReloads() {
        System.setProperty(FileMgr.TEMPORARY_PATH_PROPERTY, folder.getRoot().getPath());
        EmbeddedDB.restartSingleton();
        EmbeddedDB db = EmbeddedDB.getInstance();
        AtomicInteger changes = new AtomicInteger();
        db.addListener(new SettingsListener() {
            @Override
            public void GeneralSettingsChanged() {
                changes.incrementAndGet();
            }
        });

        GeneralSettings general = db.getGeneralSettings();
        general.setRecorderID(42);
        db.setGeneralSettings(general);
        assertEquals(1, changes.get());

        RecordingServiceProviderSettings rsps = db.getRecordingServiceProviderSettings();
        RtpStreamServiceSettings rss = new RtpStreamServiceSettings();
        rss.setUdpPort("6000-6010");
        rss.setRtpType(RtpType.HYTERA.getType());
        rsps.getRtpStreamServices().add(rss);
        rsps.getSipMediaServer().setEnabled(true);
        db.setRecordingServiceProviderSettings(rsps);
        SignallingIDMap idMap = new SignallingIDMap();
        idMap.getMappings().put("Alice", "1001");
        db.setSignallingIDMap(idMap);
        InternalDialPlan dialPlan = new InternalDialPlan();
        dialPlan.getPatterns().add("1\\d{3}");
        db.setInternalDialPlan(dialPlan);

        EmbeddedDB.restartSingleton();
        db = EmbeddedDB.getInstance();
        assertEquals(42, db.getGeneralSettings().getRecorderID());
        rss = db.getRecordingServiceProviderSettings().getRtpStreamServices().get(0);
        assertEquals("6000-6010", rss.getUdpPort());
        assertEquals(RtpType.HYTERA.getType(), rss.getRtpType());
        assertTrue(db.getRecordingServiceProviderSettings().getSipMediaServer().isEnabled());
        assertEquals("1001", db.getSignallingIDMap().getMappedSignallingID("Alice"));
        assertEquals("Bob", db.getSignallingIDMap().getMappedSignallingID("Bob"));
        assertTrue(db.getInternalDialPlan().isInternal("1001"));
        assertFalse(db.getInternalDialPlan().isInternal("21001"));
    }
}
