package com.dorlatro.api.rmm.jmx;

//@startuml { MetaDataRestServiceConfigurationMXBean.png }

/**
 * Configuration MBean for the meta data REST service.
 * 
 * This interface should be used to define Xxx "set" and "get" pairs. 
 *
 * Note the "set" methods can be safely deleted if the corresponding variable
 *  can only be changed via the configuration file and there is a conflict 
 *  when changing via JMX that results in the new values not be persisted
 *  in the configuration file.
 */
public interface MetaDataRestServiceConfigurationMXBean {

	/**
	 * Each get/set pair forms one read-write JMX attribute named after the methods, here HttpIp.
	 * Renaming either method changes or splits the attribute that clients see.
	 */
	String getHttpIp();
	void setHttpIp(String ip);
	
	int getHttpPort();
	void setHttpPort(int port);
	
	/**
	 * A boolean getter takes the "is" prefix and pairs with setHttpTrace to form the HttpTrace
	 * attribute.
	 */
	boolean isHttpTrace();
	void setHttpTrace(boolean b);
	
	String getKeyStoreFile();
	void setKeyStoreFile(String s);
	
	String getKeyStorePassword();
	void setKeyStorePassword(String s);
	
	String getTrustStoreFile();
	void setTrustStoreFile(String s);

	String getTrustStorePassword();
	void setTrustStorePassword(String s);

	/////////////////////////////////////////////

	String getDbUri();
	void setDbUri(String s);
	
	String getDbUser();
	void setDbUser(String s);
	
	String getDbPassword();
	void setDbPassword(String s);
	
	/**
	 * DbCapacity is a long attribute. The interface sets no range, so any bounds check is left to
	 * the implementation.
	 */
	long getDbCapacity();
	void setDbCapacity(long value);

	/////////////////////////////////////////////

	String getIpcUri();
	void setIpcUri(String s);
	
	String getIpcAuditTopic();
	void setIpcAuditTopic(String s);
	
	String getIpcAuditTopicClientId();
	void setIpcAuditTopicClientId(String s);	
	
	boolean isIpcAuditTopicTrace();
	void setIpcAuditTopicTrace(boolean b);
}
//@enduml
