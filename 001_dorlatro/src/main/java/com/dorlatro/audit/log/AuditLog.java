/*
 * Keeps callers apart from slow sinks. logEvent puts events on a queue bounded at 100, and a
 * single background task polls it and passes each event to every registered logger whose isLogging
 * is true. open closes and reopens all loggers, then starts that task. close stops the task, hands
 * any events still queued straight to every logger, and closes them. Public methods lock on
 * requestLock, while the worker loops over eventLoggers under the synchronized list's own monitor.
 */
package com.dorlatro.audit.log;

import com.dorlatro.audit.AuditEvent;
import com.dorlatro.audit.xml.AuditEventXmlUtility;
import com.dorlatro.util.NamedThreadFactory;

import java.util.Collections;
import java.util.LinkedList;
import java.util.List;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.Callable;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicBoolean;

import javax.xml.bind.JAXBException;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class AuditLog
{
private static Logger logger =	
    LoggerFactory.getLogger(AuditLog.class);

private void startLogging()
{
// Restarting ends the previous task first, so only one worker drains the queue.
if (loggingFuture!=null)
    {
    endLogging();
    }
// The flag is reset so the new task's loop runs.
endLoggig.getAndSet(false);
executorService = Executors.newSingleThreadExecutor
    (new NamedThreadFactory ("audit-logger", "task", true));
loggingFuture = executorService.submit
    (new Callable<Void>()
    {
    @Override
    public Void call () throws Exception
	{
	if (logger.isDebugEnabled()) logger.debug ("Audit Logger task startend");
	while (!endLoggig.get())
	    {
	    try
		{
		// The 1-second timeout lets the loop recheck endLoggig at most about a second after
		// endLogging sets it.
		AuditEvent ae = eventQueue.poll (1, TimeUnit.SECONDS);
		if (ae==null) continue;
		synchronized (eventLoggers)
		    {
		    for (AuditEventLogger l:eventLoggers)
			{
			try
			    {
			    // A failure in one logger is swallowed, so the remaining loggers still get the
			    // event and the worker keeps running.
			    if (l.isLogging()) l.logEvent (ae);
			    }
			catch (Throwable e)
			    {
			    }
			}
		    }
		}
	    catch (InterruptedException e)
		{
		break;
		}
	    }
	if (logger.isDebugEnabled()) logger.debug ("Audit Logger task done");
	return null;
	}
    });
}

private void endLogging()
{
if (loggingFuture==null) return;
// Sets the flag, stops new submissions, then waits in 5-second steps until the task finishes; if
// interrupted, shutdownNow interrupts the worker instead.
endLoggig.getAndSet (true);
executorService.shutdown();
try
    {
    while (!loggingFuture.isDone())
	{
	executorService.awaitTermination(5, TimeUnit.SECONDS);
	}
    }
catch (InterruptedException e)
    {
    executorService.shutdownNow();
    }
executorService = null;
loggingFuture = null;
}

private boolean isStarted ()
{
// Started means a task was submitted and has not yet finished.
return loggingFuture!=null && !loggingFuture.isDone();
}

private BlockingQueue<AuditEvent>eventQueue = new LinkedBlockingQueue<AuditEvent>(100);
private List<AuditEventLogger>eventLoggers = Collections.synchronizedList(new LinkedList<AuditEventLogger>());
private ExecutorService executorService = null;
private Future<Void>loggingFuture = null;
private AtomicBoolean endLoggig = new AtomicBoolean (false);
private Object requestLock = new Object();

public void addLogger (AuditEventLogger l)
{
synchronized (requestLock)
    {
    eventLoggers.add(l);
    }
}

public void removeAllLoggers ()
{
synchronized (requestLock)
    {
    // close runs first, so queued events reach the current loggers before the list is emptied.
    close();
    eventLoggers.clear();
    }
}
    
public void open ()
{
synchronized (requestLock)
    {
    if (isLogging()) return;
    if (isStarted()) endLogging();
    for (AuditEventLogger l:eventLoggers)
	{
	l.close();
	}
    // With no loggers no worker starts, so isLogging stays false.
    if (eventLoggers.isEmpty()) return;
    for (AuditEventLogger l:eventLoggers)
	{
	try
	    {
	    l.open();
	    }
	catch (Throwable e)
	    {
	    logger.error ("Could not open audit event logger", e);
	    }
	}
    startLogging();
    logger.info("Audit log ready");
    }
  }

public void close ()
{
synchronized (requestLock)
    {
    // When not logging, nothing is drained or closed.
    if (!isLogging()) return;
    if (isStarted()) endLogging();
    // The worker has stopped by now, so leftover events go to every logger here, whatever its
    // isLogging returns.
    while (!eventQueue.isEmpty())
	{
	AuditEvent ae = eventQueue.remove();
	for (AuditEventLogger l:eventLoggers)
	    {
	    l.logEvent (ae);
	    }
	}
    for (AuditEventLogger l:eventLoggers)
	{
	l.close();
	}
    logger.info("Audit log done");
    }
  }

public boolean isLogging()
{
synchronized (requestLock)
    {
    return !eventLoggers.isEmpty() && isStarted();
    }
}

public void logEvent (AuditEvent ae)
{
synchronized (requestLock)
    {
    // offer does not block: once 100 events are waiting, the event is written as XML to the
    // warning log instead, and it is dropped silently if XML conversion fails.
    if (!eventQueue.offer (ae))
	{
	try
	    {
	    logger.warn ("Could not log audit event\n" + AuditEventXmlUtility.toXml(ae));
	    }
	catch (JAXBException e)
	    {
	    }
	}
    }
}

}
