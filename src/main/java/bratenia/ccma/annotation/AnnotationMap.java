/*
 * Stores a per-key Annotations value in a sorted map where a missing key means
 * Annotations.DEFAULT, so only non-default values are ever kept. Each change that really alters
 * the stored value calls the inherited fireChanged hook. It then queues a listener notification on
 * the graphics thread with the old and new values. Readers and writers all lock the entries map,
 * and the bulk setter replays single sets on the graphics thread so each key gets its own event.
 */
package bratenia.ccma.annotation;

import bratenia.ccma.compound.CompoundKey;
import bratenia.util.command.GraphicsThreads;

import com.google.common.collect.Maps;

import java.util.Map;
import java.util.Set;
import java.util.SortedMap;
import java.util.TreeMap;
import java.util.TreeSet;

abstract class AnnotationMap extends ConcMapBase
{
   public final void setAnnotation(CompoundKey key, Annotations annotation)
   {
      if (key == null) {
         throw new IllegalArgumentException();
      }
      // Null and default-equal values become the DEFAULT instance, so clearing a key is the same
      // as setting the default.
      if (annotation == null || annotation.equals(Annotations.DEFAULT)) {
         annotation = Annotations.DEFAULT;
      }
      synchronized (entries) {
         final Annotations oldValue = getAnnotation(key);
         if (!oldValue.equals(annotation)) {
            // Defaults are removed rather than stored, which keeps the rule that entries holds no
            // default value.
            if (annotation.isDefault()) {
               entries.remove(key);
            } else {
               entries.put(key, annotation);
            }
            fireChanged(key);
            notifyAnnotationChanged(key, oldValue, annotation);
         }
      }
   }

   public final Annotations getAnnotation(final CompoundKey key)
   {
      synchronized (entries) {
         Annotations result = null;
         if (key != null) {
            result = (Annotations)entries.get(key);
            assert result != Annotations.DEFAULT;
         }
         // A null key and a missing key both yield DEFAULT, so callers never get null.
         if (result == null) {
            result = Annotations.DEFAULT;
         }
         return result;
      }
   }

   public final void setAllAnnotations(final Map<CompoundKey, Annotations> annotations)
   {
      GraphicsThreads.runOnGraphicsThread(new Runnable()
      {
         @Override
         public void run()
         {
            // The key set is copied because setAnnotation changes entries while the loops run. For
            // example, stored {A, B} with argument {B, C} sets B and C and resets A.
            synchronized (entries) {
               // Set all in annotations map, then reset the rest to defaults.
               Set<CompoundKey> toDefaults = new TreeSet<>(entries.keySet());
               if (annotations != null) {
                  for (CompoundKey key : annotations.keySet()) {
                     Annotations annotation = annotations.get(key);
                     // Pairs with a null key or null value are skipped, so an existing key given
                     // only a null value is reset to default.
                     if (key != null && annotation != null) {
                        toDefaults.remove(key);
                        setAnnotation(key, annotation);
                     }
                  }
               }
               for (CompoundKey key : toDefaults) {
                  setAnnotation(key, Annotations.DEFAULT);
               }
            }
         }
      });
   }

   public final SortedMap snapshot()
   {
      synchronized (entries) {
         return new TreeMap<>(entries);
      }
   }

   /**
    * True only for keys with a non-default annotation, since defaults are never stored.
    */
   public final boolean hasEntry(CompoundKey key)
   {
      synchronized (entries) {
         return entries.containsKey(key);
      }
   }

   public final int entryCount()
   {
      synchronized (entries) {
         return entries.size();
      }
   }

   /**
    * Notify all registered listeners of an annotation change, invoked on the graphics thread.
    *
    * @param key      the CompoundKey whose annotations changed
    * @param oldValue the old annotations
    * @param newValue the new annotations
    */
   private synchronized void notifyAnnotationChanged(final CompoundKey key,
                                                     final Annotations oldValue,
                                                     final Annotations newValue)
   {
      if (oldValue == null || newValue == null) {
         throw new IllegalArgumentException();
      }
      GraphicsThreads.runOnGraphicsThread(new Runnable()
      {
         @Override
         public void run()
         {
            // isActive is read when this runnable runs on the graphics thread, not at the time of
            // the change.
            for (ProfileListener listener : (Set<ProfileListener>)getMembers(true)) {
               listener.onAnnotationChanged(key, oldValue, newValue, isActive());
            }
            for (ProfileListener listener : (Set<ProfileListener>)getMembers(false)) {
               listener.onAnnotationChanged(key, oldValue, newValue, isActive());
            }
         }
      });
   }

   private final Map entries = Maps.newTreeMap();
}
