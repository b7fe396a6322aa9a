/*
 * Builds and runs an embedded VRP media server from the stored recording-service settings. init
 * reads the settings, picks the IP address to bind, writes a fresh properties file carrying an
 * activation license sized to the licensed channel count, and fills in a server configuration.
 * startProcessing creates and starts a server from that configuration, stopProcessing terminates
 * it and waits for its sessions to drain, and fini drops the configuration. The two fields are the
 * shared state: a non-null appConfig means init ran with the service enabled, and a non-null
 * vrpMediaServer means a server exists, so calls are expected in the order init, startProcessing,
 * stopProcessing, fini.
 */
package com.talnetix.dom.telephony.genv.ni;

import com.talnetix.base.settings.InetInterface;
import com.talnetix.base.settings.RecordingServiceProviderSettings;
import com.talnetix.base.settings.VrpAddressType;
import com.talnetix.base.settings.VrpFleet;
import com.talnetix.base.settings.VrpServiceSettings;
import com.talnetix.base.settings.db.EmbeddedDB;
import com.talnetix.tech.util.FileMgr;
import com.dorlatro.api.rmm.jmx.RadioAddressSchemeType;
import com.dorlatro.api.rmm.jmx.RadioAnnFleet;
import com.dorlatro.api.rmm.jmx.RadioMpt1343Fleet;
import com.dorlatro.appliance.vrpms.VrpMediaServer;
import com.dorlatro.appliance.vrpms.VrpMediaServerConfiguration;
import com.dorlatro.appliance.vrpms.VrpMediaServerProperties;
import com.dorlatro.license.tral.ActivationLicense;

import java.util.Date;
import java.util.Iterator;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class GenVVrpmsConnector implements GenVConnector {
    private static Logger logger = LoggerFactory.getLogger("com.talnetix.dom.telephony.genv");

    private VrpMediaServerConfiguration appConfig = null;
    private VrpMediaServer vrpMediaServer = null;

    @Override
    public void init(GenVConnectorContext conContext) {
        // While a server exists, init returns at once, so the configuration cannot be rebuilt
        // under a live server.
        if (vrpMediaServer != null) {
            return;
        }
        logger.info("GenV VRPMS initialising ... ");

        RecordingServiceProviderSettings rsps = EmbeddedDB.getInstance().getRecordingServiceProviderSettings();
        VrpServiceSettings vss = rsps.getVrpService();
        // A disabled service leaves appConfig null, which later makes startProcessing return
        // without creating a server.
        if (!vss.isEnabled()) {
            appConfig = null;
            logger.info("GenV VRPMS disabled");
            return;
        }

        String vrpIpAddress = vss.getIpAddress();
        boolean vrpIpMatch = false;
        // The configured address must equal an interface address exactly as a string. Interfaces
        // without an address are skipped, and the loop stops at the first match.
        for (int idx = 0; idx < conContext.inetList.size(); idx++) {
            InetInterface inet = conContext.inetList.get(idx);
            if ((inet.getIpAddress() != null) && !vrpIpMatch) {
                vrpIpMatch = (inet.getIpAddress().compareTo(vrpIpAddress) == 0);
            }
            if (vrpIpMatch)
                break;
        }
        if (!vrpIpMatch) {
            // Fall back to the address of an eth1 interface
            logger.warn("Cannot bind VRP service to " + vrpIpAddress + " as it is not one of my IP addresses");
            // The loop does not break, so if several interface names start with "eth1" the last
            // one that has an address wins; if none has one, the configured address is kept
            // despite the warning.
            for (int idx = 0; idx < conContext.inetList.size(); idx++) {
                InetInterface inet = conContext.inetList.get(idx);
                if (inet.getName().startsWith("eth1")) {
                    if (inet.getIpAddress() != null) {
                        vrpIpAddress = inet.getIpAddress();
                        logger.warn("Binding VRP service to IP of " + inet.getName() + " instead: " + inet.getIpAddress());
                    }
                }
            }
        }

        // Any properties file left at this path by an earlier init is removed before the
        // properties object is created on it.
        String propertiesFile = FileMgr.getTemporaryPath() + "/xml/vrpms.properties";
        if (FileMgr.fileExists(propertiesFile)) {
            FileMgr.deleteFile(propertiesFile);
        }
        VrpMediaServerProperties appProperties = new VrpMediaServerProperties(propertiesFile);
        // The license carries the current date and the licensed channel count, and its string form
        // is stored as the activation.key property.
        ActivationLicense activationLicense = new ActivationLicense(new Date(), null, (short) 0, conContext.licensedChannelCnt);
        appProperties.setProperty("activation.key", activationLicense.toString());
        appConfig = new VrpMediaServerConfiguration(appProperties);

        appConfig.setVrpIp(vrpIpAddress);
        appConfig.setVrpPort(vss.getUdpPort());
        appConfig.setVrpTrace(vss.isTraceSignalling());
        // The stored VOX timeout is scaled by 1000, so a setting of 5 is passed on as 5000.
        appConfig.setVoxTimeout(vss.getVoxTimeout() * 1000);
        appConfig.setMaxStreams(2);

        // The scheme is matched by its type code. Only MPT1343 and ANN carry extra fleet data, and
        // a code matching none of the five branches sets no scheme type.
        if (vss.getAddressScheme() == VrpAddressType.MPT1327.getType()) {
            appConfig.setAddressSchemeType(RadioAddressSchemeType.MPT1327);
        }
        else if (vss.getAddressScheme() == VrpAddressType.MPT1343.getType()) {
            appConfig.setAddressSchemeType(RadioAddressSchemeType.MPT1343);
            // The array is sized to the fleet list and filled in list order, one RadioMpt1343Fleet
            // per stored fleet.
            RadioMpt1343Fleet genvFleets[] = new RadioMpt1343Fleet[vss.getFleetsList().size()];
            int genvFleetIdx = 0;
            for (Iterator itr = vss.getFleetsList().iterator(); itr.hasNext();) {
                VrpFleet vssFleet = (VrpFleet) itr.next();
                genvFleets[genvFleetIdx] = new RadioMpt1343Fleet(vssFleet.getNp(), vssFleet.getFin(), vssFleet.getFgn(), vssFleet.getUnCnt(), vssFleet.getGnCnt());
                genvFleetIdx += 1;
            }
            appConfig.setMpt1343Fleets(genvFleets);
        }
        else if (vss.getAddressScheme() == VrpAddressType.ANN.getType()) {
            appConfig.setAddressSchemeType(RadioAddressSchemeType.ANN);
            RadioAnnFleet genvFleet = new RadioAnnFleet(vss.getAnnFpp(), vss.getAnnMep());
            appConfig.setAnnFleet(genvFleet);
        }
        else if (vss.getAddressScheme() == VrpAddressType.DMR.getType()) {
            appConfig.setAddressSchemeType(RadioAddressSchemeType.DMR);
        }
        else if (vss.getAddressScheme() == VrpAddressType.RAW.getType()) {
            appConfig.setAddressSchemeType(RadioAddressSchemeType.RAW);
        }
        // The IPC endpoint and topic names are fixed; only session-topic tracing follows the
        // signalling trace setting.
        appConfig.setIpcUri("embedded:///");
        appConfig.setIpcSessionTopic("applianceSessionTopic");
        appConfig.setIpcSessionTopicTrace(vss.isTraceSignalling());
        appConfig.setIpcAuditTopic("applianceAuditTopic");

        logger.info("GenV VRPMS configuration: " + appProperties);
        logger.info("GenV VRPMS initialised");
    }

    @Override
    public void startProcessing() {
        if (vrpMediaServer != null) {
            return;
        }
        if (appConfig == null) {
            return;
        }

        logger.info("GenV VRPMS starting ...");

        // If the server does not become active, the failure is only logged and vrpMediaServer
        // stays set, so further startProcessing calls return early until stopProcessing clears it.
        vrpMediaServer = new VrpMediaServer(appConfig);
        vrpMediaServer.start();
        if (!vrpMediaServer.isActive()) {
            logger.error("GenV VRPMS failed to start");
        }
        else {
            logger.info("GenV VRPMS started");
        }
    }

    @Override
    public void stopProcessing() {
        if (vrpMediaServer == null) {
            return;
        }

        logger.info("GenV VRPMS terminating ...");

        vrpMediaServer.terminate();
        // Wait for all active sessions to finish
        while (vrpMediaServer.getActiveSessionCount() > 0) {
            try {
                Thread.sleep(1000);
            }
            catch (InterruptedException e) {
            }
        }
        // Clearing the field lets a later startProcessing or init run again.
        vrpMediaServer = null;

        logger.info("GenV VRPMS done");
    }

    @Override
    public void fini() {
        // Only the configuration is dropped; a running server is not stopped here, and
        // startProcessing stays a no-op until init builds a new configuration.
        appConfig = null;
    }
}
