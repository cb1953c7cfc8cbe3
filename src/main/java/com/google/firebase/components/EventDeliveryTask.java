/*
 * Pairs one handler entry with one event as a Runnable, so EventRouter can hand delivery to the
 * executor registered with that handler; run() just calls EventRouter.deliver with the pair.
 */
package com.google.firebase.components;

import com.google.firebase.events.Event;

import java.util.Map;

/**
 * The task EventRouter hands to a handler's executor: delivers one event to one subscribed handler.
 */
final class EventDeliveryTask implements Runnable {
   /**
    * A raw entry whose key is the EventHandler; the executor held as its value is not read here.
    */
   private final Map.Entry handlerEntry;
   private final Event event;

   private EventDeliveryTask(Map.Entry entry, Event event) {
      this.handlerEntry = entry;
      this.event = event;
   }

   static Runnable of(Map.Entry entry, Event event) {
      return new EventDeliveryTask(entry, event);
   }

   public final void run() {
      EventRouter.deliver(this.handlerEntry, this.event);
   }
}
