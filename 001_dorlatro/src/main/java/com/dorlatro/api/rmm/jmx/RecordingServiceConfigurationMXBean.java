package com.dorlatro.api.rmm.jmx;

//@startuml { RecordingServiceConfigurationMXBean.png }

/**
 * Configuration MBean for the recording service.
 * 
 * This interface should be used to define Xxx "set" and "get"
 *  pairs. 
 *
 * Note the "set" methods can be safely deleted if the
 *  corresponding variable can only be changed via the
 *  configuration file and there is a conflict when
 *  changing via JMX that results in the new values not be
 *  persisted in the configuration file.
 */
public interface RecordingServiceConfigurationMXBean {

	/**
	 * Each get/set pair forms a read-write JMX attribute named after the methods. Removing a
	 * setter makes that attribute read-only over JMX.
	 */
	String getSourceId();
	void setSourceId(String s);
	
	/**
	 * The timeouts are long attributes. The interface states no unit or range for them.
	 */
	long getRolloverTimeout();
	void setRolloverTimeout(long rolloverTimeout);
	
	long getQuietSessionTimeout();
	void setQuietSessionTimeout(long quietSessionTimeout);
	
	/////////////////////////////////////////////

	String getIpcUri();
	void setIpcUri(String s);
	
	String getIpcSessionTopic();
	void setIpcSessionTopic(String s);
	
	String getIpcSessionTopicClientId();
	void setIpcSessionTopicClientId(String s);	
	
	/**
	 * The session and resource topics each take a group id, unlike the metadata and audit topics
	 * below.
	 */
	String getIpcSessionTopicGroupId();
	void setIpcSessionTopicGroupId(String s);	
	
	boolean isIpcSessionTopicTrace();
	void setIpcSessionTopicTrace(boolean b);
	
	/////////////////////////////////////////////
	
	String getIpcResourceTopic();
	void setIpcResourceTopic(String s);
	
	String getIpcResourceTopicClientId();
	void setIpcResourceTopicClientId(String s);	

	String getIpcResourceTopicGroupId();
	void setIpcResourceTopicGroupId(String s);	

	boolean isIpcResourceTopicTrace();
	void setIpcResourceTopicTrace(boolean b);

	/////////////////////////////////////////////
	
	String getIpcMetaDataTopic();
	void setIpcMetaDataTopic(String s);
	
	String getIpcMetaDataTopicClientId();
	void setIpcMetaDataTopicClientId(String s);	

	boolean isIpcMetaDataTopicTrace();
	void setIpcMetaDataTopicTrace(boolean b);

	/////////////////////////////////////////////	
	
	String getIpcAuditTopic();
	void setIpcAuditTopic(String s);
	
	String getIpcAuditTopicClientId();
	void setIpcAuditTopicClientId(String s);	
	
	boolean isIpcAuditTopicTrace();
	void setIpcAuditTopicTrace(boolean b);

	/////////////////////////////////////////////
	
	
	String getKeyStoreFile();
	void setKeyStoreFile(String s);
	
	String getKeyStorePassword();
	void setKeyStorePassword(String s);
	
	String getTrustStoreFile();
	void setTrustStoreFile(String s);

	String getTrustStorePassword();
	void setTrustStorePassword(String s);

	/////////////////////////////////////////////
	
	String getProfileUri();
	void setProfileUri(String s);
	
	String getProfileResourceGroup();
	void setProfileResourceGroup(String s);

	/////////////////////////////////////////////
	
	String[] getTmpCfsDirs();
	/**
	 * String[] attributes map to array types over JMX. The directory list is read and set as one
	 * whole array, not element by element.
	 */
	void setTmpCfsDirs(String[] s);

	String[] getCacheCfsDirs();
	void setCacheCfsDirs(String[] s);
}
//@enduml
