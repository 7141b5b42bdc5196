package bratenia.ccma.metaprofile;

import bratenia.ccma.annotation.MetaProfile;
import bratenia.ccma.annotation.ProfileListener;
import bratenia.ccma.graph.view.ListenerRegistry;

import com.google.common.collect.Maps;

import java.util.Map;
import java.util.Set;

/**
 * MetaProfileCache allows listeners to be registered persistently on the current
 * MetaProfile. If the MetaProfile changes for any reason, the new MetaProfile
 * will automatically be given the registered listeners.
 * <p>
 * Implementing classes should call putProfile(...) and removeProfile(...) any
 * time listeners need to be added to or removed from the current MetaProfile.
 * This class will take care of transferring the registrations to new MetaProfiles
 * as necessary.
 */
public class MetaProfileCache
   extends
   ListenerRegistry
{
   private final MetaProfileHost host;
   private MetaProfile profile;
   /**
    * Maps each registered listener to its hard flag, so the flag can be replayed when listeners
    * are moved to a new MetaProfile.
    */
   private final Map<ProfileListener, Boolean> entries = Maps.newHashMap();

   public MetaProfileCache(
         final MetaProfileHost host)
   {
      super(host);
      this.host = host;
      // Watching "metaprofile" is what routes host profile changes into handleProperty and so into
      // rebind.
      watchProperty("metaprofile");
   }

   @Override
   public void unbind()
   {
      // Clearing under the same lock as putProfile and rebind keeps a concurrent rebind from
      // re-adding listeners during unbind.
      synchronized ( this )
      {
         // Listeners are removed from the old profile before the reference and the
         // registrations are dropped.
         if ( profile != null )
         {
            for ( final ProfileListener listener : entries.keySet() )
            {
               profile.removeListener(listener);
            }
         }
         profile = null;
         entries.clear();
         super.unbind();
      }
   }

   @Override
   protected boolean handleProperty(String property)
   {
      // The superclass still gets to handle every property; "metaprofile" is additionally treated
      // as handled even if the superclass ignored it.
      boolean handled = super.handleProperty(property);
      if ( "metaprofile".equals(property) )
      {
         rebind();
         handled = true;
      }
      return handled;
   }

   /**
    * Adds the ProfileListener to entries, and if profile is defined adds it to
    * the current MetaProfile.
    * 
    * @param listener
    * @param hard
    */
   public synchronized void putProfile(ProfileListener listener, boolean hard)
   {
      if ( listener != null )
      {
         // A repeated put of the same listener overwrites its hard flag, so only the latest flag
         // is replayed on rebind.
         entries.put(listener, hard);
         if ( profile != null )
         {
            profile.addListener(listener, hard);
         }
      }
   }

   /**
    * Removes the ProfileListener from entries, and if profile is defined removes
    * it from the current MetaProfile.
    * 
    * @param listener
    */
   public synchronized void removeProfile(ProfileListener listener)
   {
      if ( listener != null )
      {
         entries.remove(listener);
         if ( profile != null )
         {
            profile.removeListener(listener);
         }
      }
   }

   /**
    * When the MetaProfile changes, all current listeners are moved to the new
    * MetaProfile.
    */
   private synchronized void rebind()
   {
      final MetaProfile newProfile = host.getProfile();

      // Starts true so that with no previous profile nothing is removed and every listener is
      // added to the new one.
      boolean changed = true;
      if ( profile != null )
      {
         if ( newProfile != profile )
         {
            changed = true;
         }
         else
         {
            changed = false;
         }
      }

      // When the profile is unchanged, the removal step is skipped, but the loop below still
      // re-adds every listener to the same profile.
      if ( changed == true
           && profile != null )
      {
         for ( final ProfileListener listener : (Set<ProfileListener>) entries.keySet() )
         {
            profile.removeListener(listener);
         }
      }

      if ( newProfile != null )
      {
         for ( final ProfileListener listener : (Set<ProfileListener>) entries.keySet() )
         {
            newProfile.addListener(listener, entries.get(listener));
         }
      }

      // Assigned last so the removal loop above still sees the old profile.
      profile = newProfile;
   }
}
