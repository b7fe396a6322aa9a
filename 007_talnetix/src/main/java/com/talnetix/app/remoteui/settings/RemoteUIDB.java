/*
 * Keeps one shared copy of the remote UI display and configuration settings. It loads them from
 * storage when the class initializes and falls back to new default objects when loading throws an
 * IOException. Setters replace the held object, write it back through the inherited writeSettings,
 * and then call each registered listener for the kind of setting that changed. The package-private
 * restartSingleton and removeFiles let same-package code delete the stored files and build a fresh
 * instance, whose listener list starts empty.
 */
package com.talnetix.app.remoteui.settings;

import com.talnetix.base.settings.db.SettingsDB;
import com.talnetix.base.settings.db.SettingsListener;
import com.talnetix.tech.util.FileMgr;

import java.io.File;
import java.io.IOException;
import java.util.Iterator;
import java.util.Vector;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 *  This Singleton maintains the UI display and configuration settings. On
 *  change the local storage is written and the registered listeners are
 *  notified.
 */
public class RemoteUIDB extends SettingsDB {

    /**
     * Codes passed to notifyListeners to pick which listener callback runs.
     */
    private static final int ST_DISPLAY_SETTINGS = 1;
    private static final int ST_CONFIGURATION_SETTINGS = 2;
    private static Logger logger = LoggerFactory.getLogger("com.talnetix.base.settings");


    public static RemoteUIDB getInstance() {
        return sInstance;
    }

    /**
     *  All clients must register as listener
     */
    public void addListener(SettingsListener aListener) {
        // Listeners are kept in registration order, and a listener added twice is notified twice.
        listeners.add(aListener);
    }

    private RemoteUIDB() {
        try {
            // An IOException from making the xml directory or from loading leaves display settings
            // at their defaults; the configuration load below is tried either way.
            String fullPathName = FileMgr.getTemporaryPath() + File.separator + "xml";
            FileMgr.makeDirs(fullPathName);
            System.out.println("### RemoteUIDB - Loading UI display DB ...");
            displaySettings = (UIDisplaySettings) loadSettings("UIDisplaySettings", UIDisplaySettings.class);
        } catch (IOException e) {
            System.out.println("### RemoteUIDB - Using DEFAULT UI display settings...");
            displaySettings = new UIDisplaySettings();
        }

        try {
            System.out.println("### RemoteUIDB - Loading UI configuration DB...");
            configurationSettings = (UIConfigurationSettings) loadSettings("UIConfigurationSettings", UIConfigurationSettings.class);
        } catch (IOException e) {
            System.out.println("### RemoteUIDB - Using DEFAULT UI configuration settings...");
            e.printStackTrace();
            configurationSettings = new UIConfigurationSettings();
        }

    }


    /**
     * Calls, in registration order, the callback matching the code; any other code calls nothing.
     */
    private void notifyListeners(int settingChanged) {
        Iterator iter = listeners.iterator();
        while (iter.hasNext()) {
            SettingsListener listener = (SettingsListener) iter.next();
            switch (settingChanged) {
                case ST_DISPLAY_SETTINGS:
                    listener.UIDisplaySettingsChanged();
                    break;
                case ST_CONFIGURATION_SETTINGS:
                    listener.UIConfigurationSettingsChanged();
                default:
                    break;
            }
        }
    }

    public UIDisplaySettings getUIDisplaySettings() {
        return displaySettings;
    }


    public UIConfigurationSettings getUIConfigurationSettings() {
        return configurationSettings;
    }


    /**
     * The field is set before writing and notifying, so a listener that calls getUIDisplaySettings
     * already sees the new object.
     */
    public void setUIDisplaySettings(UIDisplaySettings aUIDisplaySettings) {
        displaySettings = aUIDisplaySettings;
        writeSettings("UIDisplaySettings", aUIDisplaySettings);
        notifyListeners(ST_DISPLAY_SETTINGS);
    }


    public void setUIConfigurationSettings(UIConfigurationSettings configuration) {
        configurationSettings = configuration;
        writeSettings("UIConfigurationSettings", configurationSettings);
        notifyListeners(ST_CONFIGURATION_SETTINGS);
    }

    /**
     *  Recreates the singleton instance
     */
    void restartSingleton() {
        // Listeners registered on the old instance are not carried over, and callers still holding
        // the old reference keep using it.
        sInstance = new RemoteUIDB();
    }

    /**
     *  Deletes the settings files
     */
    void removeFiles() {
        // The boolean result of delete is ignored, so a file that does not exist is passed over
        // without notice.
        File file = getSettingsFile("UIDisplaySettings");
        file.delete();
        file = getSettingsFile("UIConfigurationSettings");
        file.delete();
    }

    private UIDisplaySettings displaySettings;
    private UIConfigurationSettings configurationSettings;
    private Vector listeners = new Vector();
    /**
     * Created during class initialization, so the settings are loaded once, on first use of the
     * class.
     */
    private static RemoteUIDB sInstance = new RemoteUIDB();

}
