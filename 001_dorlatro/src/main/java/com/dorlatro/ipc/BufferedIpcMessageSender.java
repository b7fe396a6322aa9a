package com.dorlatro.ipc;

import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.Map;
import java.util.Queue;
import java.util.Set;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.Future;

/**
 * Buffered IPC message sender, queuing messages per route when sending fails
 * and resending them on subsequent requests.
 * 
 *
 */
public class BufferedIpcMessageSender implements IpcMessageSender {

	private IpcMessageSender ipcMsgSender;
	private String msgSourceTag;

	private IpcMessageTracer ipcMsgTracer;

	/**
	 * An open route's queue holds messages that failed or wait behind a failure. A closed route
	 * keeps its queue until it drains, then the route is closed with the underlying sender.
	 */
	private Map<String,Queue<IpcMessage>> openRoutesCache;
	private Map<String,Queue<IpcMessage>> closedRoutesCache;

	/**
	 * Guards every public entry point; flushCache relies on the caller holding it.
	 */
	private Object requestLock;

	// flush allows to resubmit entries from both closed and open routes caches for further sending
	private void flushCache() {
		// Closed routes drain first so they can be released, then open routes. Any failure stops
		// the whole flush and leaves the remaining messages queued in order for the next call.
		if (closedRoutesCache.isEmpty() && openRoutesCache.isEmpty())
			return;
		// flush messages sent to closed routes first, then messages from open routes
		Set<String> tagSet = closedRoutesCache.keySet();
		Iterator<String> tagIterator = tagSet.iterator();
		while (tagIterator.hasNext()) {
			String msgRoutingTag = tagIterator.next();
			Queue<IpcMessage> q = closedRoutesCache.get(msgRoutingTag);
			Iterator<IpcMessage> msgIterator = q.iterator();
			// send all messages under this routing tag
			while (msgIterator.hasNext()) {
				IpcMessage msg = msgIterator.next();
				if (ipcMsgTracer != null) {
					ipcMsgTracer.traceResentMessage(msg, msgRoutingTag);
				}
				// messages sent from the cache get resent using the specific routing tag derived topic
				Future<IpcMessageMetadata> f = ipcMsgSender.route(msg, msgSourceTag, msgRoutingTag);
				// wait for the delivery to finish
				try {
					// Waiting on each send keeps a route's messages in queue order. A message is
					// removed only after delivery succeeds.
					f.get();
				} catch (ExecutionException | InterruptedException e) {
					// message sending failed, break immediately
					return;
			    }
				// once the packet has been successfully sent, remove it from the buffer
				msgIterator.remove();
			}
			// if emptied whole queue, discard it and close the route tag
			if (q.isEmpty()) {
				// The route is closed with the sender only once its whole backlog has been
				// delivered.
				tagIterator.remove();
				// close the routing topic with the message sender
				ipcMsgSender.closeRoute(msgRoutingTag);				
			}
			
		}
		// flush messages sent to open routes next
		tagSet = openRoutesCache.keySet();
		tagIterator = tagSet.iterator();
		while (tagIterator.hasNext()) {
			String msgRoutingTag = tagIterator.next();
			Queue<IpcMessage> q = openRoutesCache.get(msgRoutingTag);
			Iterator<IpcMessage> msgIterator = q.iterator();
			// send all messages under this routing tag
			while (msgIterator.hasNext()) {
				IpcMessage msg = msgIterator.next();
				if (ipcMsgTracer != null) {
					ipcMsgTracer.traceResentMessage(msg, msgRoutingTag);
				}
				// messages sent from the cache get resent using the specific routing tag derived topic
				Future<IpcMessageMetadata> f = ipcMsgSender.route(msg, msgSourceTag, msgRoutingTag);
				// wait for the delivery to finish
				try {
					// An open route's queue stays in the map even when emptied, so the route
					// remains open.
					f.get();
				} catch (ExecutionException | InterruptedException e) {
					// message sending failed, break immediately
					return;
			    }
				// once the packet has been successfully sent, remove it from the buffer
				msgIterator.remove();
			}
		}
	}
	
	/**
	 * Class constructor.
	 * Calling this constructor creates an instance of an IPC message sender that buffers up
	 * messages it failed to send on open routes.
	 * 
	 * @param ipcMsgSender		Foundational IPC message sender to use for actual message sending
	 * @param msgSourceTag		Name of the source of the messages to be sent
	 */
	public BufferedIpcMessageSender(IpcMessageSender ipcMsgSender, String msgSourceTag) {
		if (ipcMsgSender == null) {
			throw new IllegalArgumentException("Specify an IPC message sender");
		}
		// The source tag is required because every message is routed under it.
		if (msgSourceTag == null || "".compareTo(msgSourceTag) == 0) {
			throw new IllegalArgumentException("Specify a message source tag");
		}
		this.ipcMsgSender = ipcMsgSender;
		this.msgSourceTag = msgSourceTag;
		this.ipcMsgTracer = null;
		this.openRoutesCache = new HashMap<String,Queue<IpcMessage>>();
		this.closedRoutesCache = new HashMap<String,Queue<IpcMessage>>();
		this.requestLock = new Object();
	}
	
	/**
	 * Set an IPC message tracer to be used with this channel.
	 * Message tracers can be used for diagnostic purposes, tracing message flows in and out of the
	 * messaging system.
	 * Only one message tracer can be set at any one time.
	 * If an IPC message tracer is already set on the channel,
	 * the tracer will be replaced with the new one.
	 * 
	 * @param ipcMsgTracer	New tracer to use on this channel.
	 */
	public void setIpcMessageTracer(IpcMessageTracer ipcMsgTracer) {
		synchronized (requestLock) {
			this.ipcMsgTracer = ipcMsgTracer;
		}
	}

	@Override
	public String getTopic() {
		synchronized (requestLock) {
			return ipcMsgSender.getTopic();
		}
	}

	@Override
	public void open() throws IpcException {
		synchronized (requestLock) {
			ipcMsgSender.open();
		}
	}

	@Override
	public void close() {
		synchronized (requestLock) {
			ipcMsgSender.close();
		}
	}

	@Override
	public void flush() {
		synchronized (requestLock) {
			flushCache();
			ipcMsgSender.flush();
		}
	}

	@Override
	public void openRoute(String msgRoutingTag) {
		synchronized (requestLock) {
			// Null or empty tags are ignored; messages without a tag go out unqueued in route.
			if (msgRoutingTag == null || msgRoutingTag.isEmpty()) {
				return;
			}
			// if a route for this tag is already open, return immediately
			if (openRoutesCache.containsKey(msgRoutingTag)) {
				return;
			}
			// open the routing topic with the broker
			ipcMsgSender.openRoute(msgRoutingTag);
			// install a clear buffer for this route into the cache
			openRoutesCache.put(msgRoutingTag, new LinkedList<IpcMessage>());
		}
	}

	@Override
	public void closeRoute(String msgRoutingTag) {
		synchronized (requestLock) {
			if (msgRoutingTag == null || msgRoutingTag.isEmpty()) {
				return;
			}
			// if a route for this tag is not already open, return immediately
			Queue<IpcMessage> q = openRoutesCache.remove(msgRoutingTag);
			// A tag that is not open is ignored.
			if (q == null) {
				return;
			}
			// if the queue is empty, close the routing topic with the broker
			if (q.isEmpty()) {
				// close the routing topic with the message sender
				ipcMsgSender.closeRoute(msgRoutingTag);
			}
			// otherwise, retain the cache queue in the list of closed routes
			// and try sending the queued messages immediately
			else {
				closedRoutesCache.put(msgRoutingTag, q);
				flushCache();
			}
		}
	}

	@Override
	public Future<IpcMessageMetadata> route(IpcMessage msg, String msgRoutingTag) {
		// the method is synchronized!
		synchronized (requestLock) {
			// first, for each message received, attempt to flush the cache
			flushCache();
			// only an open route with a specified tag has a queue
			Queue<IpcMessage> q = null;
			if (msgRoutingTag != null && !msgRoutingTag.isEmpty()) {
				q = openRoutesCache.get(msgRoutingTag);
			}
			// if the queue exists and is not empty, earlier messages are still pending,
			// enqueue the message
			if (q != null && !q.isEmpty()) {
				if (ipcMsgTracer != null) {
					ipcMsgTracer.traceQueuedMessage(msg, msgRoutingTag);
				}
				q.offer(msg);
				return null;
			}
			// if the queue does not exist or it is empty, try to send it
			if (ipcMsgTracer != null) {
				ipcMsgTracer.traceMessage(msg, msgRoutingTag);
			}
			// route the message first
			Future<IpcMessageMetadata> f = ipcMsgSender.route(msg, msgSourceTag, msgRoutingTag);
			// wait for the delivery to finish
			try {
				// Waiting makes route synchronous; the returned future is already complete.
				f.get();
				// return the future
				return f;
			} catch (ExecutionException | InterruptedException e) {
				if (e instanceof InterruptedException) {
					Thread.currentThread().interrupt();
				}
				// failed to dispatch the message, queue it if the route has a queue
				if (q != null) {
					if (ipcMsgTracer != null) {
						ipcMsgTracer.traceQueuedMessage(msg, msgRoutingTag);
					}
					q.offer(msg);
				} else {
					// without a route queue, hand the future back so the caller sees the failure
					return f;
				}
		    }
			return null;
		}
	}

	@Override
	public Future<IpcMessageMetadata> route(IpcMessage msg, String msgSourceTag, String msgRoutingTag) {
		// The source tag is fixed at construction, so this form is not supported.
		throw new UnsupportedOperationException();
	}
	
	@Override
	public Future<IpcMessageMetadata> send(IpcMessage msg) {
		synchronized (requestLock) {
			// Send is route with no tag: it never queues, and a failed future goes back to the
			// caller.
			return route(msg, null);
		}
	}

	@Override
	public Future<IpcMessageMetadata> send(IpcMessage msg, String msgSourceTag) {
		throw new UnsupportedOperationException();
	}
}
