package com.talnetix.base.settings.db;

import com.talnetix.base.settings.ChannelConfiguration;
import com.talnetix.base.settings.GeneralSettings;
import com.talnetix.base.settings.InternalDialPlan;
import com.talnetix.base.settings.RecordingServiceProviderSettings;
import com.talnetix.base.settings.RemoteManagerSettings;
import com.talnetix.base.settings.SignallingIDMap;
import com.talnetix.base.settings.SnifferProviderSettings;

import java.io.IOException;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.function.Consumer;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 *  This Singleton maintains the recorder's settings. On change the local
 *  storage is written and the registered listeners are notified. Settings
 *  without a stored file start with the beans' defaults; the xml folder is
 *  made when settings are first written.
 */
public class EmbeddedDB extends SettingsDB {

    public static EmbeddedDB getInstance() {
        return sInstance;
    }

    /**
     *  Registers a listener notified of settings changes
     */
    public void addListener(SettingsListener aListener) {
        listeners.add(aListener);
    }

    private EmbeddedDB() {
        generalSettings = load("GeneralSettings", GeneralSettings.class, new GeneralSettings());
        channelConfiguration = load("ChannelConfiguration", ChannelConfiguration.class, new ChannelConfiguration());
        remoteManagerSettings = load("RemoteManagerSettings", RemoteManagerSettings.class, new RemoteManagerSettings());
        recordingServiceProviderSettings = load("RecordingServiceProviderSettings", RecordingServiceProviderSettings.class,
                new RecordingServiceProviderSettings());
        snifferProviderSettings = load("SnifferProviderSettings", SnifferProviderSettings.class, new SnifferProviderSettings());
        signallingIDMap = load("SignallingIDMap", SignallingIDMap.class, new SignallingIDMap());
        internalDialPlan = load("InternalDialPlan", InternalDialPlan.class, new InternalDialPlan());
    }

    private <T> T load(String name, Class<T> settingsClass, T defaults) {
        try {
            return settingsClass.cast(loadSettings(name, settingsClass));
        } catch (IOException e) {
            logger.info("Using default " + name + ": " + e.getMessage());
            return defaults;
        }
    }

    private void store(String name, Object settings, Consumer<SettingsListener> notification) {
        writeSettings(name, settings);
        for (SettingsListener listener : listeners) {
            notification.accept(listener);
        }
    }

    public GeneralSettings getGeneralSettings() {
        return generalSettings;
    }

    public void setGeneralSettings(GeneralSettings settings) {
        generalSettings = settings;
        store("GeneralSettings", settings, SettingsListener::GeneralSettingsChanged);
    }

    public ChannelConfiguration getChannelConfiguration() {
        return channelConfiguration;
    }

    public void setChannelConfiguration(ChannelConfiguration settings) {
        channelConfiguration = settings;
        store("ChannelConfiguration", settings, SettingsListener::ChannelConfigurationChanged);
    }

    public RemoteManagerSettings getRemoteManagerSettings() {
        return remoteManagerSettings;
    }

    public RecordingServiceProviderSettings getRecordingServiceProviderSettings() {
        return recordingServiceProviderSettings;
    }

    public void setRecordingServiceProviderSettings(RecordingServiceProviderSettings settings) {
        recordingServiceProviderSettings = settings;
        store("RecordingServiceProviderSettings", settings, SettingsListener::RecordingServiceProviderSettingsChanged);
    }

    public SnifferProviderSettings getSnifferProviderSettings() {
        return snifferProviderSettings;
    }

    public SignallingIDMap getSignallingIDMap() {
        return signallingIDMap;
    }

    public void setSignallingIDMap(SignallingIDMap settings) {
        signallingIDMap = settings;
        store("SignallingIDMap", settings, SettingsListener::SignallingIDMapChanged);
    }

    public InternalDialPlan getInternalDialPlan() {
        return internalDialPlan;
    }

    public void setInternalDialPlan(InternalDialPlan settings) {
        internalDialPlan = settings;
        store("InternalDialPlan", settings, SettingsListener::InternalDialPlanChanged);
    }

    /**
     *  Recreates the singleton instance, reloading the stored settings
     */
    static void restartSingleton() {
        sInstance = new EmbeddedDB();
    }

    private GeneralSettings generalSettings;
    private ChannelConfiguration channelConfiguration;
    private RemoteManagerSettings remoteManagerSettings;
    private RecordingServiceProviderSettings recordingServiceProviderSettings;
    private SnifferProviderSettings snifferProviderSettings;
    private SignallingIDMap signallingIDMap;
    private InternalDialPlan internalDialPlan;
    private List<SettingsListener> listeners = new CopyOnWriteArrayList<SettingsListener>();

    private static Logger logger = LoggerFactory.getLogger("com.talnetix.base.settings");
    private static EmbeddedDB sInstance = new EmbeddedDB();
}
