/*
 * Connects to the cockpit over RmmClient's JMX link and exposes two proxies, one for control and
 * one for configuration; there is no daemon bean. The static methods build both ObjectNames
 * through RmmJmxUtility. onConnect makes the proxies, and each getter returns its proxy only while
 * getClientStatus() is ONLINE and the proxy is non-null.
 */
package com.dorlatro.api.rmm.jmx;

import java.io.IOException;

import javax.management.JMX;
import javax.management.ObjectName;
import javax.management.remote.rmi.RMIServer;

public class CockpitRmmClient extends RmmClient {

   private CockpitControlMXBean controlMXBean;
   private CockpitConfigurationMXBean configMXBean;

   public static ObjectName getConfigurationObjectName() {
      return RmmJmxUtility.getServiceConfigurationObjectName("CockpitConfiguration");
   }

   public static ObjectName getControlObjectName() {
      return RmmJmxUtility.getServiceControlObjectName("Cockpit");
   }

   @Override
   protected void onConnect() throws IOException {
      final ObjectName on1 = getControlObjectName();
      // A null name leaves the proxy null, and the getter then throws. Building the proxy does not
      // reach the server.
      controlMXBean = (on1 == null) ? null :
            JMX.newMXBeanProxy(this.mbeanServerConnection, on1, CockpitControlMXBean.class);

      final ObjectName on2 = getConfigurationObjectName();
      configMXBean = (on2 == null) ? null :
            JMX.newMXBeanProxy(this.mbeanServerConnection, on2, CockpitConfigurationMXBean.class);
   }

   @Override
   protected void onDisconnect() {
      configMXBean = null;
   }

   protected CockpitRmmClient(final String bindName) {
      this(bindName, null);
   }

   protected CockpitRmmClient(final String bindName, final RMIServer jmxRmiServer) {
      super(bindName, jmxRmiServer);
   }

   public CockpitControlMXBean getControlMXBean() {
      // The status is checked on each call, so holding a proxy alone is not enough to get it back.
      if ((getClientStatus() == RmmClientStatus.ONLINE) && (controlMXBean != null))
         return controlMXBean;
      else
         throw new IllegalStateException();
   }

   public CockpitConfigurationMXBean getConfigurationMXBean() {
      if ((getClientStatus() == RmmClientStatus.ONLINE) && (configMXBean != null))
         return configMXBean;
      else
         throw new IllegalStateException();
   }

}
