/*
 * Declares the cockpit's settings as read-write MXBean attributes, one per get/set pair. They
 * cover the main database and audit log connections, email, locale and time zone, media playlist
 * and cache directories with cache watermarks, and key and trust stores. Clients reach it through
 * CockpitRmmClient.
 */
package com.dorlatro.api.rmm.jmx;

public interface CockpitConfigurationMXBean {

   String getDbUri();

   void setDbUri(String dbUri);

   String getDbUser();

   void setDbUser(String dbUser);

   String getDbPassword();

   void setDbPassword(String dbPassword);

   String getAuditLogUri();

   void setAuditLogUri(String auditLogUri);

   String getAuditLogUser();

   void setAuditLogUser(String auditLogUser);

   String getAuditLogPassword();

   void setAuditLogPassword(String auditLogPassword);

   /**
    * An int here, while AuditRestServiceConfigurationMXBean uses a long for its database capacity.
    */
   int getAuditLogCapacity();

   void setAuditLogCapacity(int auditLogCapacity);

   String getEmailHostname();

   void setEmailHostname(String emailHostname);

   String getEmailUser();

   void setEmailUser(String emailUser);

   String getEmailPassword();

   void setEmailPassword(String emailPassword);

   String getLocaleCountry();

   void setLocaleCountry(String localeCountry);

   String getLocaleLanguage();

   void setLocaleLanguage(String localeLanguage);

   String getTimeZoneId();

   void setTimeZoneId(String timeZoneId);

   String getMediaPlaylistDir();

   void setMediaPlaylistDir(String playlistDir);

   /**
    * The cache directories travel as one array-of-String attribute, so the whole list is replaced
    * in a single set.
    */
   String[] getMediaCacheDirs();

   void setMediaCacheDirs(String[] cacheDirs);

   /**
    * The high and low watermarks are independent attributes, so changing both takes two separate
    * set calls.
    */
   int getMediaCacheHighWatermark();

   void setMediaCacheHighWatermark(int highWatermark);

   int getMediaCacheLowWatermark();

   void setMediaCacheLowWatermark(int lowWatermark);

   String getKeyStoreFile();

   void setKeyStoreFile(String keyStoreFile);

   String getKeyStorePassword();

   void setKeyStorePassword(String keyStorePassword);

   /**
    * This is a password of its own, separate from the key store password above, and it is set
    * independently.
    */
   String getKeyStoreKeyPassword();

   void setKeyStoreKeyPassword(String keyStoreKeyPassword);

   String getTrustStoreFile();

   void setTrustStoreFile(String trustStoreFile);

   String getTrustStorePassword();

   void setTrustStorePassword(String trustStorePassword);

}
