package com.dorlatro.appliance.arrs;

import com.dorlatro.api.audit.rest.AuditRestApiConstants;
import com.dorlatro.api.rmm.jmx.AuditRestServiceControlMXBean;
import com.dorlatro.appliance.arrs.fsm.AuditRestServiceFsm;
import com.dorlatro.appliance.license.ApplianceLicenseConstants;
import com.dorlatro.appliance.license.ApplianceLicenseValidator;
import com.dorlatro.config.ApplicationPropertyChangeNotification;
import com.dorlatro.fsm.FsmEvent;
import com.dorlatro.license.LicenseValidator;

import javax.management.Notification;
import javax.management.NotificationListener;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Implements the Audit REST Service: serves the audit events 
 * of the audit DB over HTTP.
 *
 */
public class AuditRestService implements AuditRestServiceControlMXBean, NotificationListener {
    private static Logger logger = LoggerFactory.getLogger(AuditRestService.class);

    private Object requestLock;
    private AuditRestServiceConfiguration appConfig;
    private AuditRestServiceFsm fsm;

    public AuditRestService(AuditRestServiceConfiguration appConfig) {
        if (appConfig == null) {
            throw new IllegalArgumentException("Missing Audit REST Service configuration");
        }

        requestLock = new Object();
        this.appConfig = appConfig;
        fsm = new AuditRestServiceFsm(appConfig);
        // init event
        fsm.processEvent(new FsmEvent(1));
    }

    // -- Audit REST Service Control interface
    public void start() {
        synchronized (requestLock) {
            if (logger.isDebugEnabled()) {
                logger.debug("Audit REST Service starting ...");
            }

            fsm.processEvent(new FsmEvent(AuditRestServiceFsm.START_EVENT_ID));
        }
    }

    public void shutdown() {
        synchronized (requestLock) {
            if (logger.isDebugEnabled()) {
                logger.debug("Audit REST Service shuting down ...");
            }

            fsm.processEvent(new FsmEvent(AuditRestServiceFsm.SHUTDOWN_EVENT_ID));
        }
    }

    public void terminate() {
        synchronized (requestLock) {
            if (logger.isDebugEnabled()) {
                logger.debug("Audit REST Service terminating ...");
            }

            fsm.processEvent(new FsmEvent(AuditRestServiceFsm.TERMINATE_EVENT_ID));
        }
    }

    public boolean isActive() {
        synchronized (requestLock) {
            return fsm.isActive();
        }
    }

    public boolean isProcessing() {
        synchronized (requestLock) {
            return fsm.isActive();
        }
    }

    public String getVersion() {
        return appConfig.getVersion();
    }

    public String getBaseUrl() {
        return "http://" + appConfig.getHttpIp() + ":" + appConfig.getHttpPort() + AuditRestApiConstants.PATH_CONTEXT;
    }

    public int getLicensedSessionCount() {
        synchronized (requestLock) {
            if (!fsm.isActive()) {
                return 0;
            }
            // the licence the activation accepted
            LicenseValidator licenseValidator = new LicenseValidator(appConfig);
            if (!licenseValidator.isValid()) {
                licenseValidator = new ApplianceLicenseValidator();
            }
            return licenseValidator.isValid() ? licenseValidator.getSessions(ApplianceLicenseConstants.SCF_ARRS_SESSIONS) : 0;
        }
    }

    public int getActiveSessionCount() {
        return AuditRestResourceFactory.getActiveRequestCount();
    }

    // -- Notification Listener implementation
    @Override
    public void handleNotification(Notification notification, Object handback) {
        synchronized (requestLock) {
            if (notification instanceof ApplicationPropertyChangeNotification) {
                // property change event
                fsm.processEvent(new FsmEvent(AuditRestServiceFsm.CONFIG_UPDATE_EVENT_ID, notification));
            }
        }
    }
}
