/*
 * Wraps the JMX connection from RmmClient with typed proxies for the connector's daemon control,
 * service control and configuration MXBeans. The static methods turn fixed keys into ObjectNames
 * through RmmJmxUtility. onConnect builds one proxy per name on the inherited
 * mbeanServerConnection, and onDisconnect clears all three. Each getter returns its proxy only
 * while getClientStatus() is ONLINE and the proxy exists; otherwise it throws
 * IllegalStateException.
 */
package com.dorlatro.api.rmm.jmx;

import java.io.IOException;

import javax.management.JMX;
import javax.management.ObjectName;
import javax.management.remote.rmi.RMIServer;

public class AuditIpcConnectorRmmClient extends RmmClient {

   /**
    * These fields stay null before onConnect and after onDisconnect, and that null is what the
    * getters test.
    */
   private DaemonControlMXBean daemonControlMXBean;
   private AuditIpcConnectorControlMXBean serviceControlMXBean;
   private AuditIpcConnectorConfigurationMXBean serviceConfigMXBean;

   public static ObjectName getDaemonControlObjectName() {
      return RmmJmxUtility.getDaemonControlObjectName("AuditIpcConnectorDaemon");
   }

   public static ObjectName getServiceControlObjectName() {
      return RmmJmxUtility.getServiceControlObjectName("AuditIpcConnector");
   }

   public static ObjectName getServiceConfigurationObjectName() {
      return RmmJmxUtility.getServiceConfigurationObjectName("AuditIpcConnectorConfiguration");
   }

   @Override
   protected void onConnect() throws IOException {
      final ObjectName on1 = getDaemonControlObjectName();
      // If RmmJmxUtility yields no name, the field stays null and the getter reports the bean as
      // unavailable. newMXBeanProxy only builds a local stub, so a missing remote bean is first
      // noticed when a method is called.
      daemonControlMXBean = (on1 == null) ? null :
            JMX.newMXBeanProxy(this.mbeanServerConnection, on1, DaemonControlMXBean.class);

      final ObjectName on2 = getServiceControlObjectName();
      serviceControlMXBean =  (on2 == null) ? null :
            JMX.newMXBeanProxy(this.mbeanServerConnection, on2, AuditIpcConnectorControlMXBean.class);

      final ObjectName on3 = getServiceConfigurationObjectName();
      serviceConfigMXBean = (on3 == null) ? null :
            JMX.newMXBeanProxy(this.mbeanServerConnection, on3, AuditIpcConnectorConfigurationMXBean.class);
   }

   @Override
   protected void onDisconnect() {
      daemonControlMXBean = null;
      serviceControlMXBean = null;
      serviceConfigMXBean = null;
   }

   protected AuditIpcConnectorRmmClient(final String bindName) {
      this(bindName, null);
   }

   protected AuditIpcConnectorRmmClient(final String bindName, final RMIServer jmxRmiServer) {
      super(bindName, jmxRmiServer);
   }

   public DaemonControlMXBean getDaemonControlMXBean() {
      // Callers must hold an ONLINE client. After the status changes, even a proxy built earlier
      // is withheld, and the exception carries no message.
      if ((getClientStatus() == RmmClientStatus.ONLINE) && (daemonControlMXBean != null))
         return daemonControlMXBean;
      else
         throw new IllegalStateException();
   }

   public AuditIpcConnectorControlMXBean getServiceControlMXBean() {
      if ((getClientStatus() == RmmClientStatus.ONLINE) && (serviceControlMXBean != null))
         return serviceControlMXBean;
      else
         throw new IllegalStateException();
   }

   public AuditIpcConnectorConfigurationMXBean getServiceConfigurationMXBean() {
      if ((getClientStatus() == RmmClientStatus.ONLINE) && (serviceConfigMXBean != null))
         return serviceConfigMXBean;
      else
         throw new IllegalStateException();
   }

}
