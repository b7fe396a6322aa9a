package com.dorlatro.appliance.sipms.sua.siprec.fsm;

import com.dorlatro.appliance.sipms.sua.SipServiceType;
import com.dorlatro.appliance.sipms.sua.SipServiceUAContext;
import com.dorlatro.fsm.Fsm;
import com.dorlatro.fsm.FsmAction;
import com.dorlatro.fsm.FsmActionSequence;
import com.dorlatro.fsm.FsmBasicAction;
import com.dorlatro.fsm.FsmEvent;
import com.dorlatro.fsm.FsmState;
import com.dorlatro.fsm.FsmTransition;
import com.dorlatro.fsm.FsmTransitionAction;
import com.dorlatro.util.LogUtility;

import gov.nist.javax.sip.Utils;

import java.util.Hashtable;

import javax.sip.RequestEvent;
import javax.sip.message.Request;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Per-call state machine for a SIPREC recording session: INVITING, then ACTIVE after the ACK, then
 * FINAL, which releases the RTP ports on entry.
 */
public class SiprecRSServiceUAFsm 
	extends Fsm
{
    /* These constants define additional event identifiers */
	public static final int END_PROCESSING_EVENT_ID   = 1025;
    /**
     * Every event id must differ from the others, since each state's getAction switches on them.
     */
    public static final int SIP_REQUEST_EVENT_ID      = 1026;
    public static final int SIP_RESPONSE_EVENT_ID     = 1027;
    public static final int SIP_TX_END_EVENT_ID       = 1028;
    public static final int SIP_DLG_END_EVENT_ID      = 1029;
    public static final int SIP_TIMEOUT_EVENT_ID      = 1030;
    public static final int SIP_IOEXCEPTION_EVENT_ID  = 1031;
    public static final int RTP_EVENT_ID              = 1032;

	/**
	 * State ids must stay distinct because getState switches on them. ACTIVE reuses the value
	 * 1025, which stays apart from 1 and 2.
	 */
	private static final int INVITING_STATE_ID = 1;
    private static final int ACTIVE_STATE_ID  = SiprecRSServiceUAFsm.END_PROCESSING_EVENT_ID;
    private static final int FINAL_STATE_ID   = 2;

	private SiprecRSServiceUAFsmContext fsmContext;
	
    /**
     * This inner class implements some definitions that are unique to the 
     * INVITING state.
     */
	private class InvitingState
		extends FsmState
	{
		/**
		 * This method performs the entry action that is used if the entry 
		 * action is not overridden. 
		 */
		protected FsmBasicAction getEntryAction()
		{
			if (logger.isDebugEnabled()) {
				LogUtility.debug(logger, fsmContext.sipCallId, "SIPrec Recording Session UA in INVITING state");
			}
					
			// Null means no entry action beyond the debug log.
			return null;
		}
		
	    /**
	     * This method defines the actions for the state identified by the id 
	     * parameter. 
	     */
	    protected FsmAction getAction(FsmEvent<?> e)
	    {
	        switch (e.getId())
	        {
	          /* Define the actions that can be performed in the INVITING state */
		      case SiprecRSServiceUAFsm.END_PROCESSING_EVENT_ID:
		        {
		      	  /* Terminate the SIP dialog */
		          FsmActionSequence actionSequence = new FsmActionSequence();
		          actionSequence.add(new EndProcessingAction(fsmContext));
			      // The session ends first, then the machine moves to FINAL, whose entry action
			      // releases the RTP ports.
			      actionSequence.add(new FsmTransitionAction(SiprecRSServiceUAFsm.FINAL_STATE_ID));
			      return actionSequence;
		        }
	            
	          case SiprecRSServiceUAFsm.SIP_REQUEST_EVENT_ID:
	            {
	          	  /* Get the request and take the appropriate actions. */
	      		  RequestEvent sipEvent = (RequestEvent)e.getArgument();
	              Request sipRequest = sipEvent.getRequest();
	            	
	              // Methods are matched exactly and case-sensitively against the javax.sip
	              // constants.
	              if (sipRequest.getMethod().compareTo(Request.INVITE) == 0) 
	              {
	              	/* An INVITE was received. Accept/Reject the INVITE. */
	                return new OnSipInviteAction(fsmContext, null, new FsmTransition(FINAL_STATE_ID));
	              }
	              else if (sipRequest.getMethod().compareTo(Request.ACK) == 0) 
	              {
	            	/* This request is an ACK */
	                return new FsmTransitionAction(SiprecRSServiceUAFsm.ACTIVE_STATE_ID);
	              } 
	              else if (sipRequest.getMethod().compareTo(Request.CANCEL) == 0) 
	              {
	            	/* This request is a CANCEL */
	                return new OnSipCancelAction(fsmContext, 
	                    new FsmTransition(FINAL_STATE_ID),	// SIP CANCEL failed 
	                    new FsmTransition(FINAL_STATE_ID));	// SIP state transition 
	              } 
	              else 
	              {
	                /* Log a warning message */
	                LogUtility.warn(logger, fsmContext.sipCallId, 
	                		"SIPrec Recording Service UA in INVITING state received unexpected SIP " + 
	                		sipRequest.getMethod());
	            	    
	                /* Reject the request */
	                return new OnSipUnexpectedAction(fsmContext);
	              }
	            }
	        }
	          
	     	/* Otherwise, the event is not supported from this state */
	    	return null;
	    }
	    
	    /**
	     * This constructor simply calls the super class constructor with the 
	     * state id as its argument.
	     */
		public InvitingState()
		{
			super(INVITING_STATE_ID);
		}
	}
	
    /**
     * This inner class implements some definitions that are unique to the 
     * ACTIVE state.
     */
	private class ActiveState
		extends FsmState
	{
		/* Define some commonly used actions */
		private ReadRtpAction readRtpAction;
		
		/**
		 * This method performs the entry action that is used if the entry 
		 * action is not overridden. 
		 */
		protected FsmBasicAction getEntryAction()
		{
			if (logger.isDebugEnabled()) {
				LogUtility.debug(logger, fsmContext.sipCallId, "SIPrec Recording Session UA in ACTIVE state");
			}
					
			return null;
		}
		
	    /**
	     * This method defines the actions for the state identified by the id 
	     * parameter. 
	     */
	    protected FsmAction getAction(FsmEvent<?> e)
	    {
	        switch (e.getId())
	        {
	          /* Define the actions that can be performed in the ACTIVE state */
		      case SiprecRSServiceUAFsm.END_PROCESSING_EVENT_ID:
		        {
		      	  /* Terminate the SIP dialog */
		          FsmActionSequence actionSequence = new FsmActionSequence();
		          actionSequence.add(new EndProcessingAction(fsmContext));
			      actionSequence.add(new FsmTransitionAction(SiprecRSServiceUAFsm.FINAL_STATE_ID));
			      return actionSequence;
		        }
		        
	          case SiprecRSServiceUAFsm.SIP_REQUEST_EVENT_ID:
	            {
	          	  /* Get the request and take the appropriate actions. */
	      		  RequestEvent sipEvent = (RequestEvent)e.getArgument();
	              Request sipRequest = sipEvent.getRequest();
	            	
	              // A BYE leads to FINAL even when sending the 200 fails.
	              if (sipRequest.getMethod().compareTo(Request.BYE) == 0) 
	              {
	                /* This request is a BYE */
	            	return new OnSipByeAction(fsmContext, 
	                    new FsmTransition(FINAL_STATE_ID),	// SIP 200 failed 
	                    new FsmTransition(FINAL_STATE_ID));	// SIP state transition 
	              } 
	              else if (sipRequest.getMethod().compareTo(Request.UPDATE) == 0) 
	              {
	            	/* This request is a UPDATE */
	                return new OnSipUpdateAction(fsmContext, 
		                    null, 
	                    new FsmTransition(FINAL_STATE_ID));	// SIP state transition
	              } 
	              else if (sipRequest.getMethod().compareTo(Request.INVITE) == 0) 
	              {
	            	/* This request is a RE-INVITE */
	            	  return new OnSipReinviteAction(fsmContext, null, new FsmTransition(FINAL_STATE_ID));
	              } 
	              else if (sipRequest.getMethod().compareTo(Request.ACK) == 0) 
	              {
	            	/* Simply ignore the ACK. It is expected, but has no 
	            	 * action. */
	                return null;
	              } 
	              else 
	              {
	                /* Log a warning message */
	                LogUtility.warn(logger, fsmContext.sipCallId, 
	                		"SIPrec Recording Service UA in ACTIVE state received unexpected SIP " +
	                		sipRequest.getMethod());
	            	    
	                /* Reject the request */
	                return new OnSipUnexpectedAction(fsmContext);
	              }
	          }
	          
	          case SiprecRSServiceUAFsm.RTP_EVENT_ID:
	        	{
	        	  // The same action instance is returned for every RTP event on this state object.
	        	  return readRtpAction;
	        	}
	        }
	          
	     	/* Otherwise, the event is not supported from this state */
	    	return null;
	    }
	    
	    /**
	     * This constructor simply calls the super class constructor with the 
	     * state id as its argument.
	     */
		public ActiveState()
		{
			// Uses the outer fsmContext, so that field must be assigned before any ActiveState is
			// built.
			super(ACTIVE_STATE_ID);
			
			/* Create instances of common actions */
			readRtpAction = new ReadRtpAction(fsmContext);
		}
		
	}
	
	/**
     * This inner class implements the final state. 
     */
	private class FinalState
		extends FsmState
	{
		/**
		 * This method performs the entry action that is used if the entry 
		 * action is not overridden. 
		 */
		protected FsmBasicAction getEntryAction()
		{
			// FinalState overrides no getAction, so any event after the end falls to the base
			// class.
			if (logger.isDebugEnabled()) {
				LogUtility.debug(logger, fsmContext.sipCallId, "SIPrec Recording Session UA in FINAL state");
			}
			
			/* Release the RTP ports on entering the final state. */
			return new ReleaseRtpPortsAction(fsmContext);
		}
		
	    /**
	     * This constructor simply calls the super class constructor with the 
	     * state id as its argument.
	     */
		public FinalState()
		{
			super(FINAL_STATE_ID);
		}
	}
	  
	/**
	 * This method provides the state factory method for the 
	 * SiprecRSServiceUAFsm implementation. 
	 */
	protected FsmState getState(int stateId)
	{
	    // A new state object is made on each call. Any id other than the three known ones gives
	    // null.
	    switch (stateId)
	    {
		  case INVITING_STATE_ID:
		    return new InvitingState();
		  case ACTIVE_STATE_ID:
		    return new ActiveState();
		  case FINAL_STATE_ID:
		    return new FinalState();
	    }
	    
	    /* Otherwise, the state id is invalid. */
		return null;
	}
	
	/**
	 * This constructor creates an instance of the SIPrec 
	 * Recording Service UA FSM. 
	 */
    public SiprecRSServiceUAFsm(SipServiceUAContext suaContext, String callId)
    {
		/* Create the FSM context */
        fsmContext = new SiprecRSServiceUAFsmContext(this);

        /* Update the FSM context */
        fsmContext.suaContext = suaContext;
        // suaContext must be non-null, because it is dereferenced here.
        fsmContext.sipHeaders = fsmContext.suaContext.sipHelper.getAdditionalHeaders(SipServiceType.SIPREC_RECORDER);
        // The To tag is generated once per machine, so every response in this dialog carries the
        // same tag.
        fsmContext.sipToTag = Utils.getInstance().generateTag();
        fsmContext.sipCallId = callId;
        fsmContext.sessionManager = null;
        // The maps start empty but non-null. The session manager, dialog, SDPs and pipe vector
        // start null.
        fsmContext.rtpBrokerMap = new Hashtable<>();
        fsmContext.audioMediaFormatMap = new Hashtable<>();
    }
    
    public boolean isProcessingComplete()
    {
		// Reads the inherited currentState under the inherited requestLock, so the answer reflects
		// a completed transition.
		synchronized (requestLock) {
    		return (currentState.getId() == FINAL_STATE_ID);
		}
    }

	private static Logger logger = LoggerFactory.getLogger(SiprecRSServiceUAFsm.class);

}
