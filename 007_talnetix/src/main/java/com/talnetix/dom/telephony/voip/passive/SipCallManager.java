package com.talnetix.dom.telephony.voip.passive;

import com.talnetix.base.settings.SnifferProviderSettings;
import com.talnetix.base.settings.db.EmbeddedDB;
import com.talnetix.dom.telephony.CallEventListener;
import com.talnetix.dom.telephony.TelephonyProviderException;
import com.talnetix.dom.telephony.voip.CallManager;
import com.talnetix.dom.telephony.voip.ChannelAllocator;
import com.talnetix.dom.telephony.voip.MediaProcessorPool;
import com.talnetix.dom.telephony.voip.Packet;
import com.talnetix.tech.timer.SafeTimer;
import com.talnetix.tech.timer.SafeTimerTask;
import com.dorlatro.debug.HexDumpUtility;

import java.util.Enumeration;

import javax.sip.header.CallIdHeader;
import javax.sip.message.Message;
import javax.sip.message.Request;
import javax.sip.message.Response;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Follows passively observed SIP calls, keyed by Call-ID and endpoint pair. Each message goes to
 * its SipCall, and every call is aged on a fixed timer tick.
 */
public class SipCallManager extends CallManager {
	public SipCallManager(ChannelAllocator channelAllocator, MediaProcessorPool medproPool) throws TelephonyProviderException {
		this(channelAllocator, medproPool, SnifferProviderTimer.getInstance());
		// This must come after this(...), because that constructor resets traceSignalling to false
		// and would overwrite an earlier value.
		SnifferProviderSettings sps = EmbeddedDB.getInstance().getSnifferProviderSettings();
		traceSignalling = sps.isTraceSignalling();
	}
	
	public SipCallManager(ChannelAllocator channelAllocator, MediaProcessorPool medproPool, SafeTimer timer) throws TelephonyProviderException {
		super(channelAllocator, medproPool);
		
		logger.info ("SIP Call Manager starting.");
		callMap = new SipCallMap();
		traceSignalling = false;
		shutingDown = false;
		
		timerTask = new SipCallManagerTimerTask();
		// The first tick runs one period (8 s) after construction, then every 8 s.
		timer.scheduleAtFixedRate(timerTask, TIMER_TICK_PERIOD, TIMER_TICK_PERIOD);
		
		logger.info ("SIP Call Manager ready.");
	}
	
	@Override
	public void shutdown() {
		// Set before calls are torn down so that processPacket drops packets arriving in the
		// meantime.
		shutingDown = true;
		Enumeration e = callMap.getCallRefs();
		while (e.hasMoreElements()) {
			String callRef = (String)e.nextElement();
			SipCall call = callMap.getCall(callRef);
			call.shutdown();
		}
		timerTask.cancel();
		callMap.clear();
	}

	/**
	 * At most one new call is reported per channel, even when several calls share it. Nothing is
	 * sent if no call holds the channel.
	 */
	@Override
	public void handleCallListenerJoined(CallEventListener monitor, int channelId) {
		Enumeration e = callMap.getCallRefs();
		while (e.hasMoreElements()) {
			String callRef = (String)e.nextElement();
			if (callMap.getCall(callRef).getChannelId() == channelId) {
				long timeNow = System.currentTimeMillis();
				monitor.handleNewCall(timeNow, channelId);	
				return;
			}			
		}
	}
	
	/**
	 * Calls with channel -1 have no channel and are not reported.
	 */
	@Override
	public void handleCallListenerJoined(CallEventListener monitor) {
		long timeNow = System.currentTimeMillis();
		Enumeration e = callMap.getCallRefs();
		while (e.hasMoreElements()) {
			String callRef = (String)e.nextElement();
			int channelId = callMap.getCall(callRef).getChannelId();
			if (channelId != -1) {
				monitor.handleNewCall(timeNow, channelId);
			}
		}
	}
	
	/**
	 * Mirrors the joined case: at most one completion per matching channel.
	 */
	@Override
	public void handleCallListenerLeft(CallEventListener monitor, int channelId) {
		Enumeration e = callMap.getCallRefs();
		while (e.hasMoreElements()) {
			String callRef = (String)e.nextElement();
			if (callMap.getCall(callRef).getChannelId() == channelId) {
				long timeNow = System.currentTimeMillis();
				monitor.handleCallComplete(timeNow, channelId);	
				return;
			}			
		}
	}

	@Override
	public void handleCallListenerLeft(CallEventListener monitor) {
		long timeNow = System.currentTimeMillis();
		Enumeration e = callMap.getCallRefs();
		while (e.hasMoreElements()) {
			String callRef = (String)e.nextElement();
			int channelId = callMap.getCall(callRef).getChannelId();
			if (channelId != -1) {
				monitor.handleCallComplete(timeNow, channelId);
			}
		}
	}
	
	public void processPacket(Packet packet) {
		
		if(shutingDown) {
			return;
		}
		
		Message sipMessage = null;
		// payload type 1 carries SIP signalling
		if (packet.getPayloadType() == 1) {
			sipMessage = packet.getSipMessage();
			if (sipMessage == null) {
				logger.error ("SIP Call Manager cannot parse SIP packet - ignoring it:\n" + 
							  packet.toString() +
							  "Payload:\n" +
							  HexDumpUtility.format(packet.getPayload(), 0) +
							  "\n");
				return;
			}
			if (traceSignalling) {
				logger.info("\n" + packet.toString() + "\n" + sipMessage.toString());
			}
		} else {
			logger.error ("SIP Call Manager received a non SIP packet\n" + packet.toString());
			return;
		}
		
		CallIdHeader callIdHeader = (CallIdHeader) sipMessage.getHeader("Call-ID");
		if (callIdHeader == null || callIdHeader.getCallId() == null || "".compareTo(callIdHeader.getCallId()) == 0) {
			logger.error ("Ignoring SIP message, mandatory parameter 'Call-ID' not present:\n" + sipMessage.toString());	
			return;
		}
		
		// The lookup tries both source/destination orders, so a reply from the far end finds the
		// call opened by the request.
		SipCall call = callMap.getCall(callIdHeader.getCallId(), packet.getSource().getHostString(), packet.getDestination().getHostString());
		if (call == null) {
			// Only an INVITE opens a call. Responses and other requests for unknown calls are
			// dropped.
			if (sipMessage instanceof Response) {
				if (logger.isDebugEnabled()) {
					logger.debug ("SIP Call Manager ignoring SIP message:\n" + sipMessage.toString());
				}
				return;
			}
			
			Request sipRequest = (Request) sipMessage;
			if(sipRequest.getMethod().compareTo("INVITE") != 0) {
				if (logger.isDebugEnabled()) {
					logger.debug ("SIP Call Manager ignoring SIP message:\n" + sipMessage.toString());
				}
				return;
			}
			
			call = new SipCall(channelAllocator, medproPool, callIdHeader.getCallId());
			callMap.addCall(call, call.getCallId(), packet.getSource().getHostString(), packet.getDestination().getHostString());
		}
		
		call.processMessage(sipMessage, packet.getSource(), packet.getDestination());
		
		if (call.isProcessingComplete()) {
			// Removal uses the same two-order lookup, so the final message from either side can
			// close the call.
			callMap.removeCall(call.getCallId(), packet.getSource().getHostString(), packet.getDestination().getHostString());
		}
	}
	
	private void handleTimeout() {
		Enumeration e = callMap.getCallRefs();
		while (e.hasMoreElements()) {
			String callRef = (String)e.nextElement();
			SipCall call = callMap.getCall(callRef);
			// Each tick reports the full period, 8000 ms, as elapsed time.
			call.handleTimerTick(TIMER_TICK_PERIOD);
			if (call.isProcessingComplete()) {
				callMap.removeCall(callRef);
			}
		}
	}
	
	private class SipCallManagerTimerTask extends SafeTimerTask {
        public SipCallManagerTimerTask() {
	        super("SIP Call Manager Timer Task");
        }
        public void run() {
        	handleTimeout();
        }
	}
	
	private final long TIMER_TICK_PERIOD = 8000;
	
	private SipCallMap callMap;
	private SafeTimerTask timerTask;
	private boolean traceSignalling;
	private boolean shutingDown;
	
	private static Logger logger = LoggerFactory.getLogger("com.talnetix.dom.telephony.sniffer");
}
