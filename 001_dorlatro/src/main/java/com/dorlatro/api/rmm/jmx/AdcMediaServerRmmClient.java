/*
 * Gives callers JMX proxies for the ADC media server's daemon control, service control and service
 * configuration beans. onConnect builds all three proxies over the connection held by RmmClient,
 * using object names from RmmJmxUtility under fixed names, and onDisconnect clears them. The
 * getters hand out a proxy only while the client status is ONLINE and that proxy exists, so
 * callers must connect first and should expect an IllegalStateException after a disconnect.
 */
package com.dorlatro.api.rmm.jmx;

import java.io.IOException;

import javax.management.JMX;
import javax.management.ObjectName;
import javax.management.remote.rmi.RMIServer;

public class AdcMediaServerRmmClient
  extends RmmClient
  {
  public static ObjectName getDaemonControlObjectName()
    {
    return RmmJmxUtility.getDaemonControlObjectName("AdcMediaServerDaemon");
    }

  public static ObjectName getServiceControlObjectName()
    {
    return RmmJmxUtility.getServiceControlObjectName("AdcMediaServer");
    }

  public static ObjectName getServiceConfigurationObjectName()
    {
    return RmmJmxUtility.getServiceConfigurationObjectName("AdcMediaServerConfiguration");
    }

  private DaemonControlMXBean daemonControlMXBean;
  private AdcMediaServerControlMXBean serviceControlMXBean;
  private AdcMediaServerConfigurationMXBean serviceConfigMXBean;

  /**
   * A null object name leaves that proxy null, which makes its getter throw. JMX.newMXBeanProxy
   * does not check that the bean is registered, so a missing bean surfaces only on the first proxy
   * call.
   */
  @Override
  protected void onConnect()
    throws IOException
    {
    ObjectName on;

    on = getDaemonControlObjectName();
    this.daemonControlMXBean = on == null
        ? null : JMX.newMXBeanProxy(this.mbeanServerConnection, on, DaemonControlMXBean.class);

    on = getServiceControlObjectName();
    this.serviceControlMXBean = on == null
        ? null : JMX.newMXBeanProxy(this.mbeanServerConnection, on, AdcMediaServerControlMXBean.class);

    on = getServiceConfigurationObjectName();
    this.serviceConfigMXBean = on == null
        ? null : JMX.newMXBeanProxy(this.mbeanServerConnection, on, AdcMediaServerConfigurationMXBean.class);
    }

  /**
   * Clearing the proxies keeps stale references to a closed connection from being returned.
   */
  @Override
  protected void onDisconnect()
    {
    this.daemonControlMXBean = null;
    this.serviceControlMXBean = null;
    this.serviceConfigMXBean = null;
    }

  protected AdcMediaServerRmmClient(String bindName)
    {
    this(bindName, null);
    }

  protected AdcMediaServerRmmClient(String bindName, RMIServer jmxRmiServer)
    {
    super(bindName, jmxRmiServer);
    }

  public DaemonControlMXBean getDaemonControlMXBean()
    {
    // Throws with no message whenever the client is not ONLINE or the proxy was never built. The
    // other two getters apply the same check.
    if (getClientStatus() != RmmClientStatus.ONLINE || this.daemonControlMXBean == null)
      {
      throw new IllegalStateException();
      }
    return this.daemonControlMXBean;
    }

  public AdcMediaServerControlMXBean getServiceControlMXBean()
    {
    if (getClientStatus() != RmmClientStatus.ONLINE || this.serviceControlMXBean == null)
      {
      throw new IllegalStateException();
      }
    return this.serviceControlMXBean;
    }

  public AdcMediaServerConfigurationMXBean getServiceConfigurationMXBean()
    {
    if (getClientStatus() != RmmClientStatus.ONLINE || this.serviceConfigMXBean == null)
      {
      throw new IllegalStateException();
      }
    return this.serviceConfigMXBean;
    }

  }
