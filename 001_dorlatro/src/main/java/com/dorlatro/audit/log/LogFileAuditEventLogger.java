/*
 * Writes each audit event as XML to the SLF4J log at the level matching its category; open and
 * close do nothing and isLogging always returns true.
 */
package com.dorlatro.audit.log;

import com.dorlatro.audit.AuditEvent;
import com.dorlatro.audit.xml.AuditEventXmlUtility;

import javax.xml.bind.JAXBException;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class LogFileAuditEventLogger implements AuditEventLogger
{
private static Logger logger =	
    LoggerFactory.getLogger(LogFileAuditEventLogger.class);

@Override
public void open()
{
}

@Override
public void close()
{
}

@Override
public boolean isLogging()
{
return true;
}

@Override
public void logEvent(AuditEvent ae)
{
try
    {
    // Any other category writes nothing, and an event that fails XML conversion is skipped
    // silently.
    switch (ae.getEventCategory())
	{
	case INFO:
	    logger.info("Audit event\n" + AuditEventXmlUtility.toXml(ae));
	    break;
	case WARN:
	    logger.warn("Audit event\n" + AuditEventXmlUtility.toXml(ae));
	    break;
	case ERROR:
	    logger.error("Audit event\n" + AuditEventXmlUtility.toXml(ae));
	    break;
	}
    }
catch (JAXBException e)
    {
    }
}

}
