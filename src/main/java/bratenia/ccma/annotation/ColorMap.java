/*
 * Keeps a sorted map from CompoundKey to Concentration in which Concentration.UNKNOWN is never
 * stored and means no entry. Setting a value that differs from the current one updates the map,
 * calls the fireChanged hook and queues an onFlagChanged notification on the graphics thread. All
 * access locks the colors map. The bulk setter runs on the graphics thread and replays single
 * sets, so each changed key gets its own event.
 */
package bratenia.ccma.annotation;

import bratenia.ccma.chemistry.Concentration;
import bratenia.ccma.compound.CompoundKey;
import bratenia.util.command.GraphicsThreads;

import com.google.common.base.Preconditions;
import com.google.common.collect.Maps;
import com.google.common.collect.Sets;

import java.util.Map;
import java.util.Set;
import java.util.SortedMap;

abstract class ColorMap extends StarSet
{
   protected ColorMap()
   {
      colors = Maps.newTreeMap();
   }

   public final void setColor(final CompoundKey key, Concentration color)
   {
      // Null is treated as UNKNOWN, which clears the key.
      if (null == color) {
         color = Concentration.UNKNOWN;
      }
      Preconditions.checkNotNull(key);
      // Only peak keys may hold a known value, while any key may be cleared; a non-peak key with a
      // known value throws IllegalArgumentException before anything changes.
      Preconditions.checkArgument(key.isPeak() || color.isUnknown());
      synchronized (colors) {
         final Concentration oldValue = getColor(key);
         assert oldValue != null && color != null;
         if (!oldValue.equals(color)) {
            if (color.isUnknown()) {
               colors.remove(key);
            } else {
               colors.put(key, color);
            }
            fireChanged(key);
            notifyColorChanged(key, oldValue, color);
         }
      }
   }

   public final Concentration getColor(final CompoundKey key)
   {
      Concentration color;
      synchronized (colors) {
         // Null or missing keys give UNKNOWN, so callers never get null.
         color = Concentration.UNKNOWN;
         if (key != null) {
            Concentration result = (Concentration)colors.get(key);
            if (result != null) {
               assert !result.isUnknown();
               color = result;
            }
         }
      }
      return color;
   }

   /**
    * Set the values from the given map on the graphics thread, and reset all keys that are not
    * in the map.
    *
    * @param colorMap the values to set
    */
   public final void setAllColors(final Map<CompoundKey, Concentration> colorMap)
   {
      GraphicsThreads.runOnGraphicsThread(new Runnable()
      {
         @Override
         public void run()
         {
            // The key set is copied because setColor changes colors inside the loops. Keys mapped
            // to null in colorMap are skipped; e.g. stored {A, B} with colorMap {B: x, C: null}
            // sets B to x, leaves C unset and clears A.
            synchronized (colors) {
               // Set all in color map, then reset the rest to null.
               Set<CompoundKey> toNulls = Sets.newTreeSet(colors.keySet());
               if (colorMap != null) {
                  for (CompoundKey key : colorMap.keySet()) {
                     Concentration color = colorMap.get(key);
                     if (color != null) {
                        toNulls.remove(key);
                        // An exception from setColor here, such as a known value for a non-peak
                        // key, ends the runnable with earlier keys already applied.
                        setColor(key, color);
                     }
                  }
               }
               for (CompoundKey key : toNulls) {
                  setColor(key, null);
               }
            }
         }
      });
   }

   public final SortedMap snapshotColors()
   {
      synchronized (colors) {
         return Maps.newTreeMap(colors);
      }
   }

   public final boolean hasColorFor(CompoundKey key)
   {
      synchronized (colors) {
         return colors.containsKey(key);
      }
   }

   public final int colorCount()
   {
      synchronized (colors) {
         return colors.size();
      }
   }

   /**
    * Notify all registered listeners of a value change, invoked on the graphics thread.
    *
    * @param key      the CompoundKey whose value changed
    * @param oldValue the old value
    * @param newValue the new value
    */
   private synchronized void notifyColorChanged(final CompoundKey key,
                                                final Concentration oldValue,
                                                final Concentration newValue)
   {
      Preconditions.checkNotNull(oldValue);
      Preconditions.checkNotNull(newValue);
      Preconditions.checkNotNull(key);
      Preconditions.checkArgument(key.isPeak());
      GraphicsThreads.runOnGraphicsThread(new Runnable()
      {
         @Override
         public void run()
         {
            // isActive is evaluated when the runnable runs, and listeners from getMembers(true)
            // are told before those from getMembers(false).
            for (ProfileListener listener : (Set<ProfileListener>)getMembers(true)) {
               listener.onFlagChanged(key, oldValue, newValue, isActive());
            }
            for (ProfileListener listener : (Set<ProfileListener>)getMembers(false)) {
               listener.onFlagChanged(key, oldValue, newValue, isActive());
            }
         }
      });
   }

   private final SortedMap colors;
}
