package com.talnetix.app.remoteui.settings;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.talnetix.base.settings.db.SettingsListener;
import com.talnetix.base.util.SimpleStringEncrypter;
import com.talnetix.tech.util.FileMgr;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.PrintStream;
import java.util.concurrent.atomic.AtomicInteger;

import org.junit.After;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

/**
 * T5 (remote UI settings) and G3: RemoteUIDB stores the UI configuration, notifies,
 * reloads it, UIConfigurationSettings' main prints the stored profiles, and
 * removing the files brings back the defaults.
 */
public class RemoteUIDBTest {

    @Rule
    public TemporaryFolder folder = new TemporaryFolder();

    @After
    public void tearDown() {
        System.clearProperty(FileMgr.TEMPORARY_PATH_PROPERTY);
    }

    @Test
    public void storesNotifiesReloadsAndPrints() throws Exception {
        System.setProperty(FileMgr.TEMPORARY_PATH_PROPERTY, folder.getRoot().getPath());
        RemoteUIDB.getInstance().restartSingleton();
        RemoteUIDB db = RemoteUIDB.getInstance();
        assertEquals(1, db.getUIConfigurationSettings().getNumberAdminUsers());

        AtomicInteger changes = new AtomicInteger();
        db.addListener(new SettingsListener() {
            @Override
            public void UIConfigurationSettingsChanged() {
                changes.incrementAndGet();
            }
        });
        UIConfigurationSettings settings = new UIConfigurationSettings(db.getUIConfigurationSettings());
        UserProfile operator = new UserProfile();
        operator.setUserName("operator");
        operator.setPassword(SimpleStringEncrypter.getInstance().encrypt("secret"));
        operator.setAdminUser(false);
        settings.addUserProfile(operator);
        settings.setManagerBasePort(12001);
        db.setUIConfigurationSettings(settings);
        assertEquals(1, changes.get());
        assertTrue(new File(folder.getRoot(), "xml/UIConfigurationSettings.xml").isFile());

        db.restartSingleton();
        UIConfigurationSettings reloaded = RemoteUIDB.getInstance().getUIConfigurationSettings();
        assertEquals(2, reloaded.getNumberOfUsers());
        assertEquals(1, reloaded.getNumberAdminUsers());
        assertEquals("operator", reloaded.getLastUser());
        assertEquals(12001, reloaded.getManagerBasePort());
        assertTrue(reloaded.approveUser("operator", "secret"));
        assertFalse(reloaded.approveUser("operator", "wrong"));

        PrintStream out = System.out;
        ByteArrayOutputStream printed = new ByteArrayOutputStream();
        System.setOut(new PrintStream(printed, true));
        try {
            UIConfigurationSettings.main(new String[0]);
        } finally {
            System.setOut(out);
        }
        assertTrue(printed.toString(), printed.toString().contains("User 1 *** operator"));

        RemoteUIDB.getInstance().removeFiles();
        RemoteUIDB.getInstance().restartSingleton();
        assertEquals(1, RemoteUIDB.getInstance().getUIConfigurationSettings().getNumberOfUsers());
    }
}
