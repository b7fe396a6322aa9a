/*
 * Adapts the NIST SIP stack's StackLogger interface onto an slf4j logger. Every write requires
 * both a local on/off switch and the matching slf4j level. The first instance constructed
 * registers itself in SipStackObjects.stackLogger, and later instances leave that field as it is.
 */
package com.dorlatro.protocol.sip;

import gov.nist.core.StackLogger;

import java.util.Properties;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class SipStackLogger implements StackLogger {
    /**
     * The logger is static, so all instances write under this class's name and share its level
     * settings.
     */
    private static Logger logger = LoggerFactory.getLogger(SipStackLogger.class);
    /**
     * The switch is per instance and starts on. disableLogging silences every method below,
     * whatever the slf4j level.
     */
    private boolean loggingEnabled = true;
    public SipStackLogger() {
        if (SipStackObjects.stackLogger == null) {
            SipStackObjects.stackLogger = this;
        }
    }
    
    public String getLoggerName() {
        return logger.getName();
    }
    
    public void disableLogging() {
        this.loggingEnabled = false;
    }
    public void enableLogging() {
        this.loggingEnabled = true;
    }
    
    @Override
    public boolean isLoggingEnabled() {
        return this.loggingEnabled;
    }
    /**
     * SIP levels map to slf4j levels: 2 and 4 map to error, 8 to warn, 16 to info, 32 to debug and
     * 64 to trace. Any other value, such as 0 or 1, yields false.
     */
    public boolean isLoggingEnabled(int sipLogLevel) {
        if (this.loggingEnabled == false) return false;
        // Map the SIP stack log level onto the slf4j levels
        switch (sipLogLevel) {
        case 0:
            return false;
        case 2:
        case 4:
            return logger.isErrorEnabled();
        case 8:
            return logger.isWarnEnabled();
        case 16:
            return logger.isInfoEnabled();
        case 32:
            return logger.isDebugEnabled();
        case 64:
            return logger.isTraceEnabled();
        }
        return false;
    }
    
    /**
     * Always zero, since lines are not counted.
     */
    public int getLineCount() {
        return 0;
    }
    
    /**
     * slf4j has no fatal level, so fatal messages are written at error level.
     */
    public void logFatalError(String msg) {
        if (this.loggingEnabled && logger.isErrorEnabled()) {
            logger.error(msg);
        }
    }
    public void logException(Throwable t) {
        if (this.loggingEnabled && logger.isErrorEnabled()) {
            // An empty message is passed so that slf4j records the throwable with its stack trace.
            logger.error("", t);
        }
    }
    public void logError(String msg) {
        if (this.loggingEnabled && logger.isErrorEnabled()) {
            logger.error(msg);
        }
    }
    public void logError(String msg, Exception e) {
        if (this.loggingEnabled && logger.isErrorEnabled()) {
            logger.error(msg, e);
        }
    }
    public void logWarning(String msg) {
        if (this.loggingEnabled && logger.isWarnEnabled()) {
            logger.warn(msg);
        }
    }
    public void logInfo(String msg) {
        if (this.loggingEnabled && logger.isInfoEnabled()) {
            logger.info(msg);
        }
    }
    public void logDebug(String msg) {
        if (this.loggingEnabled && logger.isDebugEnabled()) {
            logger.debug(msg);
        }
    }
    public void logDebug(String msg, Exception e) {
        if (this.loggingEnabled && logger.isDebugEnabled()) {
            logger.debug(msg, e);
        }
    }
    public void logTrace(String msg) {
        if (this.loggingEnabled && logger.isTraceEnabled()) {
            logger.trace(msg);
        }
    }
    public void logStackTrace() {
        if (this.loggingEnabled && logger.isTraceEnabled()) {
            // A fresh exception captures the current call stack, so the trace shows where this was
            // called from.
            Exception e = new Exception();
            logger.trace("Stack trace", e);
        }
    }
    public void logStackTrace(int sipLogLevel) {
        // Both the SIP level check and the trace level must pass before anything is written.
        if (this.isLoggingEnabled(sipLogLevel)) {
            logStackTrace();
        }
    }
    
    /**
     * The time stamp is only logged, not stored.
     */
    public void setBuildTimeStamp(String ts) {
        if (this.loggingEnabled && logger.isInfoEnabled()) {
            logger.info("SIP build time stamp: " + ts);
        }
    }
    
    public void setStackProperties(Properties p) {
        if (this.loggingEnabled && logger.isInfoEnabled()) {
            logger.info("SIP stack properties: " + p);
        }
    }
}
