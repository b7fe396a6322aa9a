package com.talnetix.base.settings.db;

/**
 *  Notified by the settings stores (EmbeddedDB, RemoteUIDB) after a setting was
 *  changed and stored. A listener overrides the notifications it needs; the
 *  others do nothing.
 */
public interface SettingsListener {

    default void GeneralSettingsChanged() {
    }

    default void ChannelConfigurationChanged() {
    }

    default void RemoteManagerSettingsChanged() {
    }

    default void RecordingServiceProviderSettingsChanged() {
    }

    default void SnifferProviderSettingsChanged() {
    }

    default void SignallingIDMapChanged() {
    }

    default void InternalDialPlanChanged() {
    }

    default void UIDisplaySettingsChanged() {
    }

    default void UIConfigurationSettingsChanged() {
    }
}
