/*
 * Keeps a concurrent map from handler to executor for each event type, and implements both
 * publishing and subscribing on it. Until deliverPendingEvents() runs, publish only queues events.
 * That call empties the queue and replays each event through publish, which from then on looks up
 * the handlers for the event's type and gives an EventDeliveryTask to each handler's executor.
 * Subscription changes and queue checks take the object's lock, but delivery runs outside it.
 */
package com.google.firebase.components;

import com.google.android.gms.common.internal.Preconditions;
import com.google.firebase.events.Event;
import com.google.firebase.events.EventHandler;
import com.google.firebase.events.Publisher;
import com.google.firebase.events.Subscriber;

import java.util.ArrayDeque;
import java.util.Collections;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;
import java.util.Map.Entry;
import java.util.Queue;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.Executor;

/**
 * Routes events by their type to subscribed handlers, each run on the executor it was registered
 * with. Events published before deliverPendingEvents() runs are queued and not delivered.
 */
class EventRouter implements Publisher, Subscriber {
   /**
    * The outer map is guarded by this object's lock, while the inner maps are concurrent so
    * publish can walk them unlocked. Lookup is by the event's exact type, so a handler registered
    * for a supertype does not receive subtypes.
    */
   private final Map<Class<?>, ConcurrentHashMap<EventHandler<Object>, Executor>> handlersByType = new HashMap();
   /**
    * Used by the subscribe overload that takes no executor.
    */
   private final Executor defaultExecutor;
   // Holds published events until deliverPendingEvents() delivers them; null afterwards
   private Queue<Event<?>> pendingEvents = new ArrayDeque<>();

   EventRouter(Executor executor) {
      this.defaultExecutor = executor;
   }

   /**
    * Hands back the live entry set of a ConcurrentHashMap, so publish can iterate it outside the
    * lock while others subscribe. A type with no subscribers gives an empty set.
    */
   private synchronized Set<Entry<EventHandler<Object>, Executor>> handlersFor(Event<?> event) {
      Map<EventHandler<Object>, Executor> res = this.handlersByType.get(event.getType());
      return res == null ? Collections.emptySet() : res.entrySet();
   }

   /**
    * Runs on the handler's executor; the raw cast lets one entry type carry handlers for any event
    * type.
    */
   static void deliver(Entry entry, Event event) {
      ((EventHandler) entry.getKey()).handle(event);
   }

   public void publish(Event<?> event) {
      Preconditions.checkNotNull(event);
      synchronized(this) {
         // While the queue exists, events are only buffered. Once deliverPendingEvents() has nulled it, events go
         // straight to handlers.
         if (this.pendingEvents != null) {
            this.pendingEvents.add(event);
            return;
         }
      }

      // The lookup happens after the lock is released, so a handler added or removed meanwhile may
      // or may not be seen by this pass.
      Iterator<Entry<EventHandler<Object>, Executor>> iterator = this.handlersFor(event).iterator();

      while(iterator.hasNext()) {
         Entry<EventHandler<Object>, Executor> entry = iterator.next();
         // Each handler gets its own task, so one slow executor does not hold up the others. Order
         // across handlers follows map iteration, not the order of subscription.
         entry.getValue().execute(EventDeliveryTask.of(entry, event));
      }

   }

   public <T> void subscribe(Class<T> type, EventHandler<? super T> handler) {
      // The handler then runs on the executor given to the constructor.
      this.subscribe(type, this.defaultExecutor, handler);
   }

   /**
    * Registering the same handler again for a type replaces its executor, not adds a second entry.
    */
   public synchronized <T> void subscribe(Class<T> type, Executor executor, EventHandler<? super T> handler) {
      Preconditions.checkNotNull(type);
      Preconditions.checkNotNull(handler);
      Preconditions.checkNotNull(executor);
      // The first subscriber for a type creates that type's inner map.
      if (!this.handlersByType.containsKey(type)) {
         this.handlersByType.put(type, new ConcurrentHashMap());
      }

      ((ConcurrentHashMap)this.handlersByType.get(type)).put(handler, executor);
   }

   public synchronized <T> void unsubscribe(Class<T> type, EventHandler<? super T> handler) {
      Preconditions.checkNotNull(type);
      Preconditions.checkNotNull(handler);
      if (this.handlersByType.containsKey(type)) {
         ConcurrentHashMap<EventHandler<Object>, Executor> handlersForType = this.handlersByType.get(type);
         handlersForType.remove(handler);
         // A type whose last handler leaves is dropped, so handlersByType holds only non-empty maps.
         if (handlersForType.isEmpty()) {
            this.handlersByType.remove(type);
         }

      }
   }

   /**
    * Swaps the queue to null under the lock so later publish calls deliver directly. Replay
    * happens outside the lock. A second call finds null and does nothing.
    */
   final void deliverPendingEvents() {
      Queue<Event<?>> localPendingEvents = null;
      synchronized(this) {
         if (this.pendingEvents != null) {
            localPendingEvents = this.pendingEvents;
            this.pendingEvents = null;
         }
      }

      if (localPendingEvents != null) {
         Iterator<Event<?>> iterator = localPendingEvents.iterator();

         while(iterator.hasNext()) {
            Event<?> event = iterator.next();
            // pendingEvents is now null, so publish delivers directly instead of queuing again,
            // and queued events keep their publish order. An event published on another thread
            // during the replay can reach handlers before older queued ones.
            this.publish(event);
         }
      }

   }
}
