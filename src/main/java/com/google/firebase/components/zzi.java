package com.google.firebase.components;

import com.google.firebase.events.Event;

import java.util.Map;

/**
 * The task zzh hands to a handler's executor: delivers one event to one subscribed handler.
 */
final class zzi implements Runnable {
   private final Map.Entry zza;
   private final Event zzb;

   private zzi(Map.Entry entry, Event event) {
      this.zza = entry;
      this.zzb = event;
   }

   static Runnable zza(Map.Entry entry, Event event) {
      return new zzi(entry, event);
   }

   public final void run() {
      zzh.access$2700(this.zza, this.zzb);
   }
}
