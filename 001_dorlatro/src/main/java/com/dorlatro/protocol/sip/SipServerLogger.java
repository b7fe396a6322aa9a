package com.dorlatro.protocol.sip;

import gov.nist.core.ServerLogger;
import gov.nist.javax.sip.message.SIPMessage;

import java.util.Properties;

import javax.sip.SipStack;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * SIP message trace of the JAIN-SIP stack (gov.nist.javax.sip.SERVER_LOGGER),
 * written to slf4j at debug level.
 */
public class SipServerLogger implements ServerLogger {
    private static Logger logger = LoggerFactory.getLogger(SipServerLogger.class);

    public void closeLogFile() {
        // Nothing to close, slf4j owns the output
    }

    public void logMessage(SIPMessage message, String from, String to, boolean sender, long time) {
        logMessage(message, from, to, null, sender, time);
    }

    public void logMessage(SIPMessage message, String from, String to, String status, boolean sender, long time) {
        if (!logger.isDebugEnabled()) {
            return;
        }
        StringBuilder sb = new StringBuilder();
        sb.append(sender ? "SIP sent " : "SIP received ").append(from).append(" -> ").append(to);
        if (status != null) {
            sb.append(" (").append(status).append(")");
        }
        sb.append(" at ").append(time).append(":\n").append(message.encode());
        logger.debug(sb.toString());
    }

    public void logMessage(SIPMessage message, String from, String to, String status, boolean sender) {
        logMessage(message, from, to, status, sender, System.currentTimeMillis());
    }

    public void logException(Exception e) {
        logger.error("SIP stack exception", e);
    }

    public void setStackProperties(Properties p) {
        if (logger.isDebugEnabled()) {
            logger.debug("SIP stack properties: " + p);
        }
    }

    public void setSipStack(SipStack sipStack) {
        if (logger.isDebugEnabled()) {
            logger.debug("SIP server logger attached to stack " + sipStack.getStackName()
                    + ((SipStackObjects.stackLogger != null) ? " (stack logger " + SipStackObjects.stackLogger.getLoggerName() + ")" : ""));
        }
    }
}
