package com.talnetix.dom.monitor.rtsp;

import com.talnetix.app.services.NetworkService;
import com.talnetix.base.settings.InetInterface;
import com.talnetix.base.settings.RemoteManagerSettings;
import com.talnetix.base.settings.db.EmbeddedDB;
import com.dorlatro.stream.rtsp.RtspStack;
import com.dorlatro.stream.rtsp.nio.RtspServerTcpSocket;

import java.io.IOException;
import java.net.InetSocketAddress;
import java.util.List;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * This class represents the RTSP Server singleton used for controlling and monitoring
 * RTSP streams.
 * 
 */
public class RtspMonitorServer {
	
	/**
	 * Logging services
	 */
	private static Logger logger = LoggerFactory
		.getLogger("com.talnetix.dom.monitor.rtsp");
	
	/**
	 * Singleton instance
	 */
	private static RtspMonitorServer instance = new RtspMonitorServer(); 
					
	/**
	 * Get singleton instance
	 * 
	 * @return singleton instance
	 */
	public static RtspMonitorServer getInstance() {
		return instance;
	}

	/**
	 * RTSP Stack
	 */
	private RtspStack rtspStack;
	
	/**
	 * RTSP Server Socket
	 */
	private RtspServerTcpSocket serverSocket;
	
	/**
	 * Constructor.
	 * 
	 */
	private RtspMonitorServer() {	
		rtspStack = null;
		serverSocket = null;
	}
	
	/**
	 * Start the RTSP services.
	 * 
	 */
	public void start() {
		if( logger.isDebugEnabled() ) {
			logger.debug("RTSP Monitor Server starting."); 
		}
		
		// The IP address to bind to comes from the Remote Manager settings.
		RemoteManagerSettings rmSettings = 
			EmbeddedDB.getInstance().getRemoteManagerSettings();
		
		List inetList = NetworkService.getInstance().getInetInterfaces();
	
		// Attempt to match...
		InetInterface inet;
		boolean myIpMatch = false;
		for(int idx=0; idx<inetList.size(); idx++) {
			inet = (InetInterface)inetList.get(idx);
			if(inet.getIpAddress() != null) {
				myIpMatch = 
					inet.getIpAddress().compareTo(rmSettings.getIpAddress())==0;
			}
			if(myIpMatch) {
				break;
			}
		}
				
		if(myIpMatch == false) {
			logger.error("Cannot bind RMI services to " + 
				rmSettings.getIpAddress() +	". " + 
				rmSettings.getIpAddress() +	" is not one of my IP addresses.");
			
			// use the IP address associated with eth0
			for(int idx=0; idx<inetList.size(); idx++) {
				inet = (InetInterface)inetList.get(idx);
				if(inet.getName().startsWith("eth0") && 
					inet.getIpAddress() != null) {
					
					rmSettings.setIpAddress(inet.getIpAddress());
					logger.warn("Binding to IP of " + inet.getName() + " instead: " + 
						inet.getIpAddress());
				}
			}
		}		
		// begin listening on port base +1
		InetSocketAddress rtspServerIsa = new InetSocketAddress(
			rmSettings.getIpAddress(),
			rmSettings.getPortBase() + 1);  

		rtspStack = new RtspStack();
		rtspStack.start();
		try {
			serverSocket = rtspStack.createServerSocket(
				new RtspMonitorListenerFactory(rtspStack), 
				rtspServerIsa);
			if( logger.isDebugEnabled() ) {
				logger.debug("RTSP Monitor Server ready. Listening on: " +
					serverSocket.getLocalAddress().toString());
			}		
		} catch(IOException e) {
			rtspStack.stop();
			rtspStack = null;
			serverSocket = null;
			logger.error("Cannot start RTSP Monitor Server", e);
		}
	}
	
	/**
	 * Stop the RTSP services.
	 * 
	 */
	public void shutdown() {
		if( logger.isDebugEnabled() ) {
			logger.debug("RTSP Monitor Server stopping."); 
		}
		if(serverSocket != null) {
			serverSocket.close();
		}
		if(rtspStack != null) {
			rtspStack.stop();		
		}
		rtspStack = null;
		serverSocket = null;
		if( logger.isDebugEnabled() ) {
			logger.debug("RTSP Monitor Server done."); 
		}
	}
}


// end of file
