package com.talnetix.dom.telephony.genv.ri;

import com.talnetix.dom.telephony.CallEventListener;
import com.talnetix.dom.telephony.CallEventListenerRegistrar;
import com.talnetix.dom.telephony.TelephonyProviderException;
import com.talnetix.dom.telephony.voip.ChannelAllocator;
import com.dorlatro.fsm.FsmEvent;
import com.dorlatro.ipc.IpcException;
import com.dorlatro.ipc.IpcMessage;
import com.dorlatro.ipc.IpcMessageDispatcher;
import com.dorlatro.ipc.IpcMessageListener;
import com.dorlatro.ipc.IpcMessageReceiver;
import com.dorlatro.ipc.IpcMessageReceiverFactory;
import com.dorlatro.ipc.IpcMessageReceiverTimer;
import com.dorlatro.ipc.topic.session.MediaIpcMessage;
import com.dorlatro.ipc.topic.session.SessionIpcMessage;
import com.dorlatro.ipc.topic.session.SessionIpcMessageType;

import java.net.URI;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ScheduledFuture;
import java.util.concurrent.TimeUnit;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * The GenV recording interface: takes the session and media IPC messages the
 * embedded media servers send on the session topic, records each announced
 * session on a recorder channel and runs a {@link GenVSessionFsm} per session,
 * which turns its messages into the call events of the channel.
 *
 */
public class GenVRecordingInterface implements IpcMessageListener {
	private static Logger logger = LoggerFactory.getLogger("com.talnetix.dom.telephony.genv.ri");

	private static final long POLL_TIMEOUT = 100;

	private ChannelAllocator channelAllocator;
	private CallEventListenerRegistrar registrar;
	private SessionTopicSeqNoValidator seqNoValidator = new SessionTopicSeqNoValidator();
	private Map<String, Session> sessionMap = new ConcurrentHashMap<String, Session>();
	private Map<Integer, Session> channelMap = new ConcurrentHashMap<Integer, Session>();
	private IpcMessageReceiver receiver;
	private IpcMessageReceiverTimer receiverTimer;
	private ScheduledFuture<?> dispatcherFuture;

	/** A session recorded on a channel and its FSM */
	private static class Session {
		final GenVSessionContext sContext;
		final GenVSessionFsm fsm;

		Session(GenVSessionContext sContext) {
			this.sContext = sContext;
			this.fsm = new GenVSessionFsm(sContext);
		}
	}

	public GenVRecordingInterface(ChannelAllocator channelAllocator, CallEventListenerRegistrar registrar) {
		this.channelAllocator = channelAllocator;
		this.registrar = registrar;
	}

	/**
	 * Start taking the messages of a session topic.
	 *
	 * @param ipcUri broker, embedded:/// for the embedded media servers
	 * @param ipcTopic session topic
	 */
	public synchronized void start(URI ipcUri, String ipcTopic) throws TelephonyProviderException {
		if (receiver != null) {
			return;
		}
		try {
			receiver = new IpcMessageReceiverFactory().getReceiver(ipcUri, ipcTopic, "genv-ri", "genv-ri");
			receiver.open();
		} catch (IpcException e) {
			receiver = null;
			throw new TelephonyProviderException("Cannot receive GenV sessions from " + ipcUri + " " + ipcTopic, e);
		}
		receiverTimer = new IpcMessageReceiverTimer();
		dispatcherFuture = receiverTimer.scheduleWithFixedDelay(new IpcMessageDispatcher(receiver, this, POLL_TIMEOUT),
				0, 1, TimeUnit.MILLISECONDS);
		logger.info("GenV recording interface receiving " + ipcTopic + " from " + ipcUri);
	}

	@Override
	public void onIpcMessage(IpcMessage ipcMsg) {
		if (ipcMsg instanceof SessionIpcMessage) {
			SessionIpcMessage sessionMsg = (SessionIpcMessage) ipcMsg;
			Session session = sessionMap.get(sessionMsg.sessionId);
			if (session == null) {
				if (sessionMsg.messageType != SessionIpcMessageType.ANNOUNCEMENT) {
					logger.debug(sessionMsg.sessionId + ": ignoring message of unknown session");
					return;
				}
				int channelId = channelAllocator.allocateChannel();
				if (channelId == -1) {
					logger.warn(sessionMsg.sessionId + ": no free channel, session not recorded");
					return;
				}
				session = new Session(new GenVSessionContext(sessionMsg.sessionId, channelId, seqNoValidator, registrar));
				sessionMap.put(sessionMsg.sessionId, session);
				channelMap.put(channelId, session);
				logger.info(sessionMsg.sessionId + ": recorded on channel " + channelId);
			}
			process(session, new FsmEvent<SessionIpcMessage>(GenVSessionFsm.SESSION_EVENT_ID, sessionMsg));
		} else if (ipcMsg instanceof MediaIpcMessage) {
			MediaIpcMessage mediaMsg = (MediaIpcMessage) ipcMsg;
			Session session = sessionMap.get(mediaMsg.sessionId);
			if (session != null) {
				process(session, new FsmEvent<MediaIpcMessage>(GenVSessionFsm.MEDIA_EVENT_ID, mediaMsg));
			}
		}
	}

	private void process(Session session, FsmEvent<?> e) {
		session.fsm.processEvent(e);
		if (session.fsm.isProcessingComplete()) {
			GenVSessionContext sContext = session.sContext;
			sessionMap.remove(sContext.sessionId);
			if (channelMap.remove(sContext.channelId, session)) {
				channelAllocator.releaseChannel(sContext.channelId);
			}
			logger.info(sContext.sessionId + ": channel " + sContext.channelId + " released");
		}
	}

	private void process(int channelId, int eventId, CallEventListener listener) {
		Session session = channelMap.get(channelId);
		if (session != null) {
			process(session, new FsmEvent<CallEventListener>(eventId, listener));
		}
	}

	/**
	 * A listener joined a channel: it is told of the call in progress there.
	 */
	public void handleCallListenerJoined(CallEventListener listener, int channelId) {
		process(channelId, GenVSessionFsm.CALL_LISTENER_JOINED_EVENT_ID, listener);
	}

	/**
	 * A listener left a channel: the call in progress there ends for it.
	 */
	public void handleCallListenerLeft(CallEventListener listener, int channelId) {
		process(channelId, GenVSessionFsm.CALL_LISTENER_LEFT_EVENT_ID, listener);
	}

	/**
	 * A listener starts taking the media of a channel: it is told of the streams in progress.
	 */
	public void startRecording(CallEventListener listener, int channelId) {
		process(channelId, GenVSessionFsm.START_RECORDING_EVENT_ID, listener);
	}

	/**
	 * A listener stops taking the media of a channel: the streams in progress end for it.
	 */
	public void stopRecording(CallEventListener listener, int channelId) {
		process(channelId, GenVSessionFsm.STOP_RECORDING_EVENT_ID, listener);
	}

	/**
	 * Stop taking messages and end the sessions in progress.
	 */
	public synchronized void shutdown() {
		if (receiver == null) {
			return;
		}
		dispatcherFuture.cancel(false);
		receiverTimer.shutdown();
		receiver.close();
		receiver = null;
		for (Session session : sessionMap.values()) {
			process(session, new FsmEvent<Object>(GenVSessionFsm.SHUTDOWN_EVENT_ID));
		}
		logger.info("GenV recording interface stopped");
	}
}
