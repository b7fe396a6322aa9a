package com.dorlatro.stream.rtsp;

import com.dorlatro.stream.rtsp.nio.RtspClientTcpSocket;
import com.dorlatro.stream.rtsp.nio.RtspDataTcpSocket;
import com.dorlatro.stream.rtsp.nio.RtspDataUdpSocket;
import com.dorlatro.stream.rtsp.nio.RtspListener;
import com.dorlatro.stream.rtsp.nio.RtspListenerFactory;
import com.dorlatro.stream.rtsp.nio.RtspServerTcpSocket;
import com.dorlatro.util.NamedThreadFactory;

import io.netty.channel.nio.NioEventLoopGroup;
import io.netty.util.concurrent.Future;

import java.io.IOException;
import java.net.InetSocketAddress;
import java.util.concurrent.RejectedExecutionException;
import java.util.concurrent.ScheduledFuture;
import java.util.concurrent.ScheduledThreadPoolExecutor;
import java.util.concurrent.TimeUnit;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * The RTSP stack implements all the boilerplate around NIO connections,
 * event loops, channel handlers and socket creation, encapsulating it with
 * a single instance to which the calling application can interface with
 * RTSP.
 *
 * The RTSP has 2 thread sources: an event loop group for NIO activities (the
 * sending and receiving of RTSP messages) and a scheduler for running
 * operations managed by RTSP.
 */
public class RtspStack {
    private static Logger logger = LoggerFactory.getLogger(RtspStack.class);

    /**
     * Return {@code true} if the stack is started.
     *
     * @return the started state
     */
    private boolean isStarted() {
	// The started state depends only on the RTSP event loop group. Starting with a null RTSP group
	// leaves the stack reporting itself as stopped.
	return rtspEventLoopGroup != null;
    }

    /**
     * The event loop group for RTSP sockets
     */
    private NioEventLoopGroup rtspEventLoopGroup = null;

    /**
     * The event loop group for RTSP data sockets
     */
    private NioEventLoopGroup dataEventLoopGroup = null;

    /**
     * Executor for running all operations for this stack. This is instantiated when the stack is started.
     */
    private ScheduledThreadPoolExecutor rtspTimer = null;

    /**
     * The RTSP tracer, which logs all activity that arises
     */
    private RtspTracer rtspTracer = new RtspTracer(false);

    /**
     * Accessor for the tracer so the calling application can decide whether it wants to configure it.
     * By default it is disabled. By obtaining a access to the tracer, the calling application can
     * invoke setter methods on it.
     *
     * @return the rtsp tracer instance
     */
    public RtspTracer getRtspTracer() {
	return rtspTracer;
    }

    /**
     * Start the RTSP stack using its own event loop groups.
     */
    public void start() {
	// Create the event loop groups, giving the threads friendly names and ensuring daemonisation
	NamedThreadFactory tf = new NamedThreadFactory("rtsp", "eventloop", true);
	// Event loop threads run at maximum priority to keep message and media handling ahead of other
	// application work.
	tf.setPriority(Thread.MAX_PRIORITY);
	// Each group has one thread, so every socket in a group shares a single event loop. A blocking
	// handler stalls all of them.
	NioEventLoopGroup rg = new NioEventLoopGroup(1, tf);
	tf = new NamedThreadFactory("rtsp-data", "eventloop", true);
	tf.setPriority(Thread.MAX_PRIORITY);
	NioEventLoopGroup dg = new NioEventLoopGroup(1, tf);

	// Now use the provided groups to start
	start(rg, dg);
    }

    /**
     * Start the RTSP stack using the provided event loop group.
     *
     * @param rtspEventLoopGroup The Netty event loop group
     * @param dataEventLoopGroup The Netty event loop group for RTSP data sockets
     */
    public void start(NioEventLoopGroup rtspEventLoopGroup, NioEventLoopGroup dataEventLoopGroup) {
	logger.info("RTSP stack starting ...");

	// Stop it first, if started
	if (isStarted()) {
	    // Restarting shuts down the previously stored groups, including any that a caller passed
	    // in. Those groups cannot be reused after this.
	    stop();
	}

	// Store the RTSP and data event loop groups
	this.rtspEventLoopGroup = rtspEventLoopGroup;
	// The data group is stored without a check and is used by every data socket factory method
	// below.
	this.dataEventLoopGroup = dataEventLoopGroup;

	// A single thread for managing RTSP operations
	rtspTimer = new ScheduledThreadPoolExecutor(1, new NamedThreadFactory("rtsp", "timer", true));
	// Both policies are false, so on shutdown, pending delayed tasks and periodic tasks are
	// dropped instead of being run.
	rtspTimer.setExecuteExistingDelayedTasksAfterShutdownPolicy(false);
	rtspTimer.setContinueExistingPeriodicTasksAfterShutdownPolicy(false);
	logger.info("RTSP stack started");
    }

    /**
     * Stop the RTSP stack.
     */
    public void stop() {
	logger.info("RTSP stack stopping ...");

	// Do nothing if not yet started
	if (!isStarted())
	    return;

	// Stop the local timer service first
	rtspTimer.shutdownNow();

	// Start to stop the event loops, but don't wait for completion
	Future<?> f1 = rtspEventLoopGroup.shutdownGracefully(0, 100, TimeUnit.MILLISECONDS);
	// Both shutdowns begin before either wait, so the two groups drain in parallel. The quiet
	// period is 0 and each has a 100 ms limit.
	Future<?> f2 = dataEventLoopGroup.shutdownGracefully(0, 100, TimeUnit.MILLISECONDS);

	// Wait until event loops have been stopped
	f1.awaitUninterruptibly();
	// The wait ignores interrupts. A failed shutdown is only logged, and the reference is cleared
	// regardless, so stop() always leaves the stack in the stopped state.
	if (!f1.isSuccess()) {
	    String error = "Failed to stop event loops for RTSP sockets";
	    if (f1.cause() != null) {
		logger.error(error, f1.cause());
	    }
	    else {
		logger.error(error);
	    }
	}
	else {
	    logger.info("Event loop for RTSP sockets stopped");
	}

	// Remove the reference
	rtspEventLoopGroup = null;

	// Wait until data event loops have been stopped
	f2.awaitUninterruptibly();
	if (!f2.isSuccess()) {
	    String error = "Failed to stop event loops for RTSP data sockets";
	    if (f2.cause() != null) {
		logger.error(error, f2.cause());
	    }
	    else {
		logger.error(error);
	    }
	}
	else {
	    logger.info("Event loop for RTSP data sockets stopped");
	}

	// Remove the reference
	dataEventLoopGroup = null;

	logger.info("RTSP stack stopped");
    }

    /**
     * Schedule the provided runnable for one execution only, using the current configured timer.
     *
     * @param r The callback
     * @param initialDelay param for {@link ScheduledThreadPoolExecutor#schedule(Runnable, long, TimeUnit)}
     * @param unit parameter for {@link ScheduledThreadPoolExecutor#schedule(Runnable, long, TimeUnit)}
     * @return a ScheduledFuture for the scheduled event
     *
     * @throws RejectedExecutionException if the stack is not started or the task cannot be scheduled
     */
    public ScheduledFuture<?> schedule(Runnable r, long initialDelay, TimeUnit unit) throws RejectedExecutionException {
	// After stop() the timer has been shut down and a new one exists only after start(). The
	// started check rejects scheduling in the gap instead of reaching a dead executor.
	if (!isStarted())
	    throw new RejectedExecutionException();

	// The returned future is the only handle for cancelling the task before stop().
	return rtspTimer.schedule(r, initialDelay, unit);
    }

    /**
     * Schedule the provided runnable for repeated execution, using the current configured timer.
     *
     * @param r The callback
     * @param initialDelay param for {@link ScheduledThreadPoolExecutor#scheduleWithFixedDelay(Runnable, long, long, TimeUnit)}
     * @param fixedDelay param for {@link ScheduledThreadPoolExecutor#scheduleWithFixedDelay(Runnable, long, long, TimeUnit)}
     * @param unit param for {@link ScheduledThreadPoolExecutor#scheduleWithFixedDelay(Runnable, long, long, TimeUnit)}
     * @return a ScheduledFuture for the scheduled event
     *
     * @throws RejectedExecutionException if the stack is not started or the task cannot be scheduled
     */
    public ScheduledFuture<?> scheduleWithFixedDelay(Runnable r, long initialDelay, long fixedDelay, TimeUnit unit) throws RejectedExecutionException {
	if (!isStarted())
	    throw new RejectedExecutionException();

	return rtspTimer.scheduleWithFixedDelay(r, initialDelay, fixedDelay, unit);
    }

    /**
     * Schedule the provided runnable for repeated execution, using the current configured timer.
     *
     * @param r The callback
     * @param initialDelay param for {@link ScheduledThreadPoolExecutor#scheduleAtFixedRate(Runnable, long, long, TimeUnit)}
     * @param taskPeriod param for {@link ScheduledThreadPoolExecutor#scheduleAtFixedRate(Runnable, long, long, TimeUnit)}
     * @param unit param for {@link ScheduledThreadPoolExecutor#scheduleAtFixedRate(Runnable, long, long, TimeUnit)}
     * @return a ScheduledFuture for the scheduled event
     *
     * @throws RejectedExecutionException if the stack is not started or the task cannot be scheduled
     */
    public ScheduledFuture<?> scheduleAtFixedRate(Runnable r, long initialDelay, long taskPeriod, TimeUnit unit) throws RejectedExecutionException {
	if (!isStarted())
	    throw new RejectedExecutionException();

	return rtspTimer.scheduleAtFixedRate(r, initialDelay, taskPeriod, unit);
    }

    /**
     * Create and return an RTSP socket listening on the given transport address.
     *
     * @param listenerFactory RTSP listener factory for responding to incoming connections and requests
     * @param localAddress address on which to listen
     * @return the configured but not yet connected socket
     *
     * @throws IOException if there was an exception opening the connection
     */
    public RtspServerTcpSocket createServerSocket(RtspListenerFactory listenerFactory, InetSocketAddress localAddress) throws IOException {
	if (!isStarted())
	    throw new IOException();

	// Create the socket, passing the provided listener and connect to the local address
	RtspServerTcpSocket s = new RtspServerTcpSocket(listenerFactory);
	// Control sockets use the RTSP group. Data sockets use the separate data group so that media
	// traffic cannot delay RTSP message handling.
	s.open(localAddress, rtspEventLoopGroup);
	return s;
    }

    /**
     * Create and return an RTSP socket connected to the given transport address.
     *
     * @param rtspListener receiver of responses and messages
     * @param remoteAddress address to which to connect
     * @return the connected socket
     *
     * @throws IOException if there was an exception opening the connection
     */
    public RtspClientTcpSocket createClientSocket(RtspListener rtspListener, InetSocketAddress remoteAddress) throws IOException {
	// A null local address lets the platform choose the local endpoint.
	return createClientSocket(rtspListener, null, remoteAddress);
    }

    /**
     * Create and return an RTSP socket connected to the given transport address.
     *
     * @param rtspListener receiver of responses and messages
     * @param localAddress local endpoint for the connect. If {@code null}, a suitable local end point is allocated automatically.
     * @param remoteAddress address to which to connect
     * @return the connected socket
     *
     * @throws IOException if there was an exception opening the connection
     */
    public RtspClientTcpSocket createClientSocket(RtspListener rtspListener, InetSocketAddress localAddress, InetSocketAddress remoteAddress) throws IOException {
	if (!isStarted())
	    throw new IOException();

	// Create the socket, passing the provided listener and connect to the remote address
	RtspClientTcpSocket s = new RtspClientTcpSocket(rtspListener);
	s.open(localAddress, remoteAddress, rtspEventLoopGroup);
	return s;
    }

    /**
     * Create and return an RTSP data socket using the given transport address. The created socket is UDP.
     *
     * @param localAddress address to which to open the data socket
     * @param remoteAddress remote address (not used)
     * @return the opened socket
     *
     * @throws IOException if there was an exception opening the connection
     */
    public RtspDataUdpSocket createDataUdpSocket(InetSocketAddress localAddress, InetSocketAddress remoteAddress) throws IOException {
	if (!isStarted())
	    throw new IOException();

	// The remote address is not passed to the socket. Only the local address is bound.
	RtspDataUdpSocket s = new RtspDataUdpSocket();
	s.open(localAddress, dataEventLoopGroup);
	return s;
    }

    /**
     * Create and return an RTSP data socket listening on the given transport address. The created socket is TCP.
     * This can be used for interleaved traffic.
     *
     * @param localAddress address to which to open the data socket listener
     * @return the configured but not yet connected socket
     *
     * @throws IOException if there was an exception opening the listener
     */
    public RtspDataTcpSocket createDataTcpSocket(InetSocketAddress localAddress) throws IOException {
	// Framing is off unless it is requested explicitly.
	return createDataTcpSocket(localAddress, false);
    }

    /**
     * Create and return an RTSP data socket listening on the given transport address. The created socket is TCP.
     * This can be used for interleaved traffic or simple binary protocols.
     *
     * @param localAddress address to which to open the data socket listener
     * @param framedData framing mode passed to the data socket
     * @return the configured but not yet connected socket
     *
     * @throws IOException if there was an exception opening the listener
     */
    public RtspDataTcpSocket createDataTcpSocket(InetSocketAddress localAddress, boolean framedData) throws IOException {
	if (!isStarted())
	    throw new IOException();

	RtspDataTcpSocket s = new RtspDataTcpSocket();
	s.open(localAddress, dataEventLoopGroup, framedData);
	return s;
    }

    /**
     * Create and return an RTSP data socket connected to the given transport address. The created socket is TCP.
     * This can be used for interleaved traffic or simple binary protocols.
     *
     * @param localAddress local address to use to open the socket (optional: may be null)
     * @param remoteAddress address to which to connect
     * @return the connected socket
     *
     * @throws IOException if there was an exception opening the connection
     */
    public RtspDataTcpSocket createDataTcpSocket(InetSocketAddress localAddress, InetSocketAddress remoteAddress) throws IOException {
	// Framing is off unless it is requested explicitly, matching the listener variant.
	return createDataTcpSocket(localAddress, remoteAddress, false);
    }

    /**
     * Create and return an RTSP data socket connected to the given transport address. The created socket is TCP.
     * This can be used for interleaved traffic.
     *
     * @param localAddress local address to use to open the socket (optional: may be null)
     * @param remoteAddress address to which to connect
     * @param framedData framing mode passed to the data socket
     * @return the connected socket
     *
     * @throws IOException if there was an exception opening the connection
     */
    public RtspDataTcpSocket createDataTcpSocket(InetSocketAddress localAddress, InetSocketAddress remoteAddress, boolean framedData) throws IOException {
	if (!isStarted())
	    throw new IOException();

	RtspDataTcpSocket s = new RtspDataTcpSocket();
	s.open(localAddress, remoteAddress, dataEventLoopGroup, framedData);
	return s;
    }
}
