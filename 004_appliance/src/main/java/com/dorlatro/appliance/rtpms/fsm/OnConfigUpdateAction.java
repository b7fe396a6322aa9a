/*
 * Reacts to configuration-change notifications by re-reading the session-topic trace flag and
 * applying it to the shared tracer. Only the exact key "rtpms.ipc.session.topic.trace" has an
 * effect, and list-change notifications are accepted but ignored.
 */
package com.dorlatro.appliance.rtpms.fsm;

import com.dorlatro.config.ApplicationPropertyChangeNotification;
import com.dorlatro.config.ApplicationPropertyListChangeNotification;
import com.dorlatro.fsm.FsmGenericAction;
import com.dorlatro.fsm.FsmTransition;

import javax.management.Notification;

class OnConfigUpdateAction
extends FsmGenericAction<Notification>
{
   private RtpMediaServerFsmContext fsmContext;

   public OnConfigUpdateAction(RtpMediaServerFsmContext fsmContext) {
      this.fsmContext = fsmContext;
   }

   @Override
   public FsmTransition execute(Notification notification) {
      if (notification instanceof ApplicationPropertyChangeNotification) {
         ApplicationPropertyChangeNotification apcn =
            (ApplicationPropertyChangeNotification)notification;
         // The new value is read from appConfig instead of the notification, so the tracer always
         // matches the current configuration.
         if (apcn.getKey().compareTo("rtpms.ipc.session.topic.trace") == 0) {
            fsmContext.sessionTopicTracer.setIpcTrace(
               fsmContext.appConfig.isIpcSessionTopicTrace());
         }
      }
      else if (notification instanceof ApplicationPropertyListChangeNotification) {
      }
      // No configuration change ever causes a state transition.
      return null;
   }
}
