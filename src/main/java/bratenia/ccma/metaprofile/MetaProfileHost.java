package bratenia.ccma.metaprofile;

import bratenia.ccma.annotation.MetaProfile;
import bratenia.ccma.graph.view.ListenerRegistry;
import bratenia.ccma.a.c.subtraction.SubtractionContext;
import bratenia.ccma.a.c.subtraction.SubtractionState;
import bratenia.ccma.core.io.cnx.PersistentState;

/**
 * Holds the current MetaProfile and conversion details, and notifies listeners
 * when either of them changes.
 */
public abstract class MetaProfileHost
   extends
   SubtractionState
{
   // maintain current Profile state
   private final static MetaProfile defaultProfile = null;
   /**
    * Null defaults mean reset clears both the profile and the conversion details.
    */
   private static final PersistentState defaultCnxDetails = null;

   private MetaProfile profile = defaultProfile;
   private PersistentState cnxDetails = defaultCnxDetails;

   public MetaProfileHost(SubtractionContext context)
   {
      super(context, true);
   }

   /**
    * Reverts data model to defaults.
    */
   @Override
   public void reset()
   {
      // Both setters go through runTask and only fire a change event if the value actually differs
      // from the current one.
      setProfile(defaultProfile);
      setPersistentState(defaultCnxDetails);
      super.reset();
   }

   /**
    * Sets new conversion details.
    * 
    * @param details
    *            the details
    */
   public void setPersistentState(final PersistentState details)
   {
      runOnUiThread(new Runnable() {
         @Override
         public void run()
         {
            // Reference comparison: an equal but distinct details object still counts as a change
            // and fires "cnx_ver".
            if ( details != cnxDetails )
            {
               cnxDetails = details;
               notifyListeners("cnx_ver");
            }
         }
      });
   }

   /**
    * Gets the current conversion details.
    */
   public PersistentState getCnxDetails()
   {
      return cnxDetails;
   }

   /**
    * Set the new current meta profile.
    * 
    * @param profile
    */
   public void setProfile(final MetaProfile profile)
   {
      runOnUiThread(new Runnable() {
         @Override
         public void run()
         {
            if ( MetaProfileHost.this.profile != profile )
            {
               MetaProfileHost.this.profile = profile;
               // This event name must match the property MetaProfileCache watches, or listeners
               // are never moved to the new profile.
               notifyListeners("metaprofile");
            }
         }
      });
   }

   /** Get the current meta profile. */
   public MetaProfile getProfile()
   {
      return profile;
   }

   public abstract MetaProfileCache createProfileCache();

   @Override
   public ListenerRegistry getListenerRegistry()
   {
      // Every registry built for this host is a MetaProfileCache, so listeners follow profile
      // changes.
      return createProfileCache();
   }
}
