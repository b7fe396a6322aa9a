package com.dorlatro.api.rmm.jmx;

//@startuml { MonitoringServiceConfigurationMXBean.png }

/**
 * Configuration MBean for the monitoring service.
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
public interface MonitoringServiceConfigurationMXBean {

	/**
	 * Each get/set pair forms a read-write JMX attribute named after the methods, here RtspIp.
	 * Removing the setter makes the attribute read-only over JMX, as the type comment allows.
	 */
	String getRtspIp();
	void setRtspIp(String ip);
	
	int getRtspPort();
	void setRtspPort(int port);
	
	boolean isRtspTrace();
	void setRtspTrace(boolean trace);
	
	/////////////////////////////////////////////
	
	String getRtpIp();
	void setRtpIp(String ip);
	
	/**
	 * The interface puts no bounds on the port values. Any range check for RtspPort, RtpPortBase
	 * and the public ports is left to the implementation.
	 */
	int getRtpPortBase();
	void setRtpPortBase(int portBase);
	
	/**
	 * The public address and port attributes are separate from the bind values above, so each one
	 * is read and written on its own.
	 */
	String getPublicRtspIp();
	void setPublicRtspIp(String ip);
	
	int getPublicRtspPort();
	void setPublicRtspPort(int port);

	String getPublicRtpIp();
	void setPublicRtpIp(String ip);
	
	int getPublicRtpPortBase();
	void setPublicRtpPortBase(int portBase);
	
	/////////////////////////////////////////////

	String getIpcUri();
	void setIpcUri(String s);
	
	String getIpcSessionTopic();
	void setIpcSessionTopic(String s);
	
	String getIpcSessionTopicClientId();
	void setIpcSessionTopicClientId(String s);	
	
	String getIpcSessionTopicGroupId();
	void setIpcSessionTopicGroupId(String s);	
	
	boolean isIpcSessionTopicTrace();
	void setIpcSessionTopicTrace(boolean b);
	
	/////////////////////////////////////////////

	String getIpcMetaDataTopic();
	void setIpcMetaDataTopic(String s);
	
	String getIpcMetaDataTopicClientId();
	void setIpcMetaDataTopicClientId(String s);	

	String getIpcMetaDataTopicGroupId();
	void setIpcMetaDataTopicGroupId(String s);	

	boolean isIpcMetaDataTopicTrace();
	void setIpcMetaDataTopicTrace(boolean b);

	/////////////////////////////////////////////
	
	String getIpcAuditTopic();
	void setIpcAuditTopic(String s);
	
	String getIpcAuditTopicClientId();
	void setIpcAuditTopicClientId(String s);	
	
	boolean isIpcAuditTopicTrace();
	void setIpcAuditTopicTrace(boolean b);
}
//@enduml
