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
 * with. Events published before zza() runs are queued and not delivered.
 */
class zzh implements Publisher, Subscriber {
   private final Map<Class<?>, ConcurrentHashMap<EventHandler<Object>, Executor>> zza = new HashMap();
   private final Executor zzc;
   // Holds published events until zza() delivers them; null afterwards
   private Queue<Event<?>> zzb = new ArrayDeque<>();

   zzh(Executor executor) {
      this.zzc = executor;
   }

   /**
    * Hands back the live entry set of a ConcurrentHashMap, so publish can iterate it outside the
    * lock while others subscribe. A type with no subscribers gives an empty set.
    */
   private synchronized Set<Entry<EventHandler<Object>, Executor>> zza(Event<?> event) {
      Map<EventHandler<Object>, Executor> res = this.zza.get(event.getType());
      return (Set<Entry<EventHandler<Object>, Executor>>)(res == null ? Collections.emptySet() : res.entrySet());
   }

   static void access$2700(Entry entry, Event event) {
      ((EventHandler) entry.getKey()).handle(event);
   }

   public void publish(Event<?> event) {
      Preconditions.checkNotNull(event);
      synchronized(this) {
         // While the queue exists, events are only buffered. Once zza() has nulled it, events go
         // straight to handlers.
         if (this.zzb != null) {
            this.zzb.add(event);
            return;
         }
      }

      Iterator<Entry<EventHandler<Object>, Executor>> iterator = this.zza(event).iterator();

      while(iterator.hasNext()) {
         Entry<EventHandler<Object>, Executor> entry = iterator.next();
         entry.getValue().execute(zzi.zza(entry, event));
      }

   }

   public <T> void subscribe(Class<T> type, EventHandler<? super T> handler) {
      this.subscribe(type, this.zzc, handler);
   }

   /**
    * Registering the same handler again for a type replaces its executor, not adds a second entry.
    */
   public synchronized <T> void subscribe(Class<T> type, Executor executor, EventHandler<? super T> handler) {
      Preconditions.checkNotNull(type);
      Preconditions.checkNotNull(handler);
      Preconditions.checkNotNull(executor);
      if (!this.zza.containsKey(type)) {
         this.zza.put(type, new ConcurrentHashMap());
      }

      ((ConcurrentHashMap)this.zza.get(type)).put(handler, executor);
   }

   public synchronized <T> void unsubscribe(Class<T> type, EventHandler<? super T> handler) {
      Preconditions.checkNotNull(type);
      Preconditions.checkNotNull(handler);
      if (this.zza.containsKey(type)) {
         ConcurrentHashMap<EventHandler<Object>, Executor> handlersForType = this.zza.get(type);
         handlersForType.remove(handler);
         // A type whose last handler leaves is dropped, so zza holds only non-empty maps.
         if (handlersForType.isEmpty()) {
            this.zza.remove(type);
         }

      }
   }

   /**
    * Swaps the queue to null under the lock so later publish calls deliver directly. Replay
    * happens outside the lock. A second call finds null and does nothing.
    */
   final void zza() {
      Queue<Event<?>> localPendingEvents = null;
      synchronized(this) {
         if (this.zzb != null) {
            localPendingEvents = this.zzb;
            this.zzb = null;
         }
      }

      if (localPendingEvents != null) {
         Iterator<Event<?>> iterator = localPendingEvents.iterator();

         while(iterator.hasNext()) {
            Event<?> event = iterator.next();
            this.publish(event);
         }
      }

   }
}
