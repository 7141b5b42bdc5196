/*
 * Keeps a sorted set of CompoundKeys as members and reports each real membership change through
 * the fireChanged hook. It also queues an onXformChanged notification on the graphics thread. All
 * reads and writes lock the set, and the bulk setter works out additions and removals on the
 * graphics thread and applies them one key at a time.
 */
package bratenia.ccma.annotation;

import bratenia.ccma.compound.CompoundKey;
import bratenia.util.command.GraphicsThreads;

import com.google.common.base.Preconditions;
import com.google.common.collect.ImmutableSet;
import com.google.common.collect.Sets;

import java.util.Set;
import java.util.SortedSet;

abstract class StarSet extends NotifyingBase
{
   protected StarSet()
   {
      starred = Sets.newTreeSet();
   }

   public final void setMember(CompoundKey key, boolean value)
   {
      Preconditions.checkNotNull(key);
      synchronized (starred) {
         // Does nothing when membership already matches, so repeated calls fire no events.
         if (value != containsMember(key)) {
            if (value) {
               starred.add(key);
            } else {
               starred.remove(key);
            }
            fireChanged(key);
            notifyMemberChanged(key, value);
         }
      }
   }

   public final boolean containsMember(CompoundKey key)
   {
      synchronized (starred) {
         boolean result = false;
         // A null key is never a member.
         if (key != null) {
            result = starred.contains(key);
         }
         return result;
      }
   }

   public final void setAllMembers(final Set members)
   {
      GraphicsThreads.runOnGraphicsThread(new Runnable()
      {
         @Override
         public void run()
         {
            synchronized (starred) {
               // Immutable copies are needed because Sets.difference returns views and setMember
               // changes starred during the loops, and ImmutableSet.copyOf rejects null elements.
               // For example, existing {A, B} with members {B, C} adds C first, then removes A.
               ImmutableSet existing = ImmutableSet.copyOf(starred);
               ImmutableSet newMembers = members == null ? ImmutableSet.of() : ImmutableSet.copyOf(members);
               for (CompoundKey key : (Set<CompoundKey>)Sets.difference(newMembers, existing)) {
                  setMember(key, true);
               }
               for (CompoundKey key : (Set<CompoundKey>)Sets.difference(existing, newMembers)) {
                  setMember(key, false);
               }
            }
         }
      });
   }

   /**
    * Returns a copy, so callers can iterate it without holding the lock.
    */
   public final SortedSet snapshotMembers()
   {
      synchronized (starred) {
         return Sets.newTreeSet(starred);
      }
   }

   public final boolean isMemberStarred(CompoundKey key)
   {
      synchronized (starred) {
         return containsMember(key);
      }
   }

   public final int memberCount()
   {
      synchronized (starred) {
         return starred.size();
      }
   }

   /**
    * Notify all registered listeners of a membership change, invoked on the graphics thread.
    *
    * @param key  the CompoundKey whose membership changed
    * @param flag true if the key is now a member, false if not
    */
   private synchronized void notifyMemberChanged(final CompoundKey key, final boolean flag)
   {
      Preconditions.checkNotNull(key);
      GraphicsThreads.runOnGraphicsThread(new Runnable()
      {
         @Override
         public void run()
         {
            // isActive is read when the runnable runs on the graphics thread, not when membership
            // changed.
            for (ProfileListener listener : (Set<ProfileListener>)getMembers(true)) {
               listener.onXformChanged(key, flag, isActive());
            }
            for (ProfileListener listener : (Set<ProfileListener>)getMembers(false)) {
               listener.onXformChanged(key, flag, isActive());
            }
         }
      });
   }

   private final SortedSet starred;
}
