package com.talnetix.dom.telephony.genv.ni;

import java.util.ArrayList;
import java.util.List;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * The GenV network interface: the connectors of the embedded media servers,
 * started and stopped together. A connector whose server is not part of the
 * build is left out.
 *
 */
public class GenVNetworkInterface {
	private static Logger logger = LoggerFactory.getLogger("com.talnetix.dom.telephony.genv");

	private static final String[] CONNECTOR_CLASSES = {
		"com.talnetix.dom.telephony.genv.ni.GenVRtpmsConnector",
		"com.talnetix.dom.telephony.genv.ni.GenVRtspmsConnector",
		"com.talnetix.dom.telephony.genv.ni.GenVSipmsConnector",
		"com.talnetix.dom.telephony.genv.ni.GenVVrpmsConnector"
	};

	private List<GenVConnector> connectors = new ArrayList<GenVConnector>();

	public GenVNetworkInterface() {
		for (String className : CONNECTOR_CLASSES) {
			try {
				connectors.add((GenVConnector) Class.forName(className).getDeclaredConstructor().newInstance());
			} catch (ClassNotFoundException | NoClassDefFoundError e) {
				logger.warn("GenV connector not available: " + className);
			} catch (ReflectiveOperationException e) {
				logger.error("Cannot create GenV connector " + className, e);
			}
		}
	}

	/**
	 * Configure and start the media servers.
	 */
	public void start(GenVConnectorContext conContext) {
		for (GenVConnector connector : connectors) {
			connector.init(conContext);
			connector.startProcessing();
		}
	}

	/**
	 * Stop the media servers.
	 */
	public void stop() {
		for (GenVConnector connector : connectors) {
			connector.stopProcessing();
			connector.fini();
		}
	}
}
