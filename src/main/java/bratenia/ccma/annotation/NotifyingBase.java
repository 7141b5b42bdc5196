/*
 * Holds a FlagSet whose hasFlags result is exposed as isActive, and forwards its onFlagsChanged
 * callback as onBatchChanged to the listeners from getMembers(true) and getMembers(false). Flags
 * change only through setFlag on the graphics thread, and the callback checks it runs there.
 */
package bratenia.ccma.annotation;

import bratenia.ccma.compound.CompoundKey;
import bratenia.ccma.state.FlagSet;
import bratenia.util.command.GraphicsThreads;

import java.util.Set;

abstract class NotifyingBase
{
   protected NotifyingBase()
   {
      listener = new FlagSet()
      {
         @Override
         public void onFlagsChanged(boolean hasFlags)
         {
            GraphicsThreads.checkGraphicsThread(true);
            for (ProfileListener listener : (Set<ProfileListener>)getMembers(true)) {
               listener.onBatchChanged(hasFlags);
            }
            for (ProfileListener listener : (Set<ProfileListener>)getMembers(false)) {
               listener.onBatchChanged(hasFlags);
            }
         }
      };
   }

   public final boolean isActive()
   {
      return listener.hasFlags();
   }

   /**
    * The change is deferred to the graphics thread, so isActive may not reflect it right after
    * this returns.
    */
   public final void setFlag(final String flag, final boolean value)
   {
      GraphicsThreads.runOnGraphicsThread(new Runnable()
      {
         @Override
         public void run()
         {
            if (value) {
               listener.addFlag(flag);
            } else {
               listener.removeFlag(flag);
            }
         }
      });
   }

   /**
    * Called after the stored state for the given key has changed.
    *
    * @param key the CompoundKey that changed
    */
   protected abstract void fireChanged(CompoundKey key);

   /**
    * Returns the listener set to notify; callers cast it to Set<ProfileListener> and query true
    * before false.
    */
   protected abstract Set getMembers(boolean all);

   private FlagSet listener;
}
