/*
 * Command-line diagnostic that lists every name bound in an RMI registry at the given host and
 * port and prints each bound object's class. For each entry whose class is exactly the JMX RMI
 * server stub, it opens a JMX connector over that stub, prints the MBean count, and walks the
 * MBeans in the com.dorlatro domain, printing their names, classes and attribute metadata. Beans
 * that are instances of DaemonControlMXBean are also queried through a typed proxy for
 * isRunning(), and any attribute named Version has its value read. Errors are printed per entry or
 * per bean and the loop moves on, so one bad entry does not end the dump.
 */
package com.dorlatro.debug;

import com.dorlatro.api.rmm.jmx.DaemonControlMXBean;

import java.io.IOException;
import java.rmi.NotBoundException;
import java.rmi.Remote;
import java.rmi.RemoteException;
import java.rmi.registry.LocateRegistry;
import java.rmi.registry.Registry;
import java.util.Set;

import javax.management.AttributeNotFoundException;
import javax.management.InstanceNotFoundException;
import javax.management.IntrospectionException;
import javax.management.JMX;
import javax.management.MBeanAttributeInfo;
import javax.management.MBeanException;
import javax.management.MBeanInfo;
import javax.management.MBeanServerConnection;
import javax.management.MalformedObjectNameException;
import javax.management.ObjectInstance;
import javax.management.ObjectName;
import javax.management.ReflectionException;
import javax.management.remote.rmi.RMIConnector;
import javax.management.remote.rmi.RMIServer;
import javax.management.remote.rmi.RMIServerImpl_Stub;

public class RmiRegistryDumper
{
  public static void main(String[] args)
  {
    // Expects the host as the first argument and the port as the second; fewer arguments or a
    // non-numeric port throw before any connection is made.
    String host = args[0];
    int port = Integer.parseInt(args[1]);
    try
    {
      Registry registry = LocateRegistry.getRegistry(host, port);

      for(String name : registry.list())
      {
        Remote o = null;
        try
        {
          o = registry.lookup(name);
        }
        catch(NotBoundException|RemoteException e)
        {
          e.printStackTrace();
          continue;
        }
        System.out.println(name + " -> " + o.getClass().getName());
        // The exact-class test skips every other remote object, including subclasses of the stub.
        if (!o.getClass().equals(RMIServerImpl_Stub.class))
        {
          continue;
        }
        RMIServer rs = (RMIServer) o;
        // A null environment map means the connector uses its defaults and sends no credentials.
        RMIConnector rc = new RMIConnector(rs, null);
        System.out.println("+-(rc)-> " + rc.getClass().getName());
        try
        {
          rc.connect();
          MBeanServerConnection mc = rc.getMBeanServerConnection();
          System.out.println("+-(mc)-> " + mc.getMBeanCount());
          try
          {
            // The pattern matches every MBean in the com.dorlatro domain; the null query adds no
            // further filter.
            Set<ObjectInstance> nSet = mc.queryMBeans(new ObjectName("com.dorlatro:*"), null);
            for(ObjectInstance oi : nSet)
            {
              System.out.println("+-(oi)-> " + oi.getObjectName());
              try
              {
                MBeanInfo bi = mc.getMBeanInfo(oi.getObjectName());
                System.out.println("+-(oi)-> " + bi.getClassName());
                if (mc.isInstanceOf(oi.getObjectName(), DaemonControlMXBean.class.getName()))
                {
                  Object pxy = JMX.newMBeanProxy(mc, oi.getObjectName(), DaemonControlMXBean.class);
                  DaemonControlMXBean dpxy = (DaemonControlMXBean) pxy;
                  System.out.println("+-(oi)-> is DaemonControlMXBean, isRunning(): " + dpxy.isRunning());
                }
                MBeanAttributeInfo[] ai = bi.getAttributes();
                for (MBeanAttributeInfo i : ai)
                {
                  System.out.println("+-( i)-> " + i.getName() + ": " + i);
                  // Only the Version attribute is fetched remotely; the others are printed from
                  // their metadata alone.
                  if ("Version".equals(i.getName()))
                  {
                    Object v = mc.getAttribute(oi.getObjectName(), i.getName());
                    System.out.println("+-( a)-> " + v);
                  }
                }
              }
              catch(InstanceNotFoundException|IntrospectionException|ReflectionException|AttributeNotFoundException|MBeanException e)
              {
                e.printStackTrace();
              }
            }
          }
          catch(MalformedObjectNameException e)
          {
            e.printStackTrace();
          }
        }
        catch(IOException e)
        {
          e.printStackTrace();
        }
        finally
        {
          // Runs even when connect fails, and close errors are dropped so the next registry entry
          // is still processed.
          try
          {
            rc.close();
          }
          catch(IOException e)
          {
          }
        }
      }
    }
    catch(RemoteException e)
    {
      e.printStackTrace();
    }
  }
}
