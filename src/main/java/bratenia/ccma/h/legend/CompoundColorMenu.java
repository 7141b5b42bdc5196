/*
 * A color picker button for compound legend entries that offers the colors already assigned in the
 * window's meta profile as its recent colors. The constructor runs updateGradient and then
 * installListeners on the graphics thread. updateGradient registers listeners that call
 * installListeners again after meta-profile changes and after non-adjusting annotation changes,
 * and installListeners refills the recent colors. release removes those listeners through
 * fireActionPerformed. The static findColor and getColor look up a compound's color without
 * needing a button.
 */
package bratenia.ccma.h.legend;

import bratenia.ccma.application.prefs.Prefs;
import bratenia.ccma.desktop.IconLoader;
import bratenia.ccma.annotation.Annotations;
import bratenia.ccma.annotation.MetaProfile;
import bratenia.ccma.annotation.NoOpListener;
import bratenia.ccma.annotation.ProfileListener;
import bratenia.ccma.compound.CompoundKey;
import bratenia.ccma.state.ObservableState;
import bratenia.ccma.state.StateListener;
import bratenia.ccma.colorpicker.ColorButton;
import bratenia.ccma.profiler.ProfilerMessages;
import bratenia.ccma.profiler.ProfilerWindow;
import bratenia.ccma.profiler.settings.ProfileSettings;
import bratenia.util.ColorComparator;
import bratenia.util.command.GraphicsThreads;

import java.awt.Color;
import java.util.Iterator;
import java.util.Set;
import java.util.TreeSet;

import javax.swing.JMenuItem;

public class CompoundColorMenu extends ColorButton {
   private final ProfilerWindow profile;
   private ProfileListener compoundListener;
   private StateListener metaListener;
   static final boolean assertionsDisabled = !CompoundColorMenu.class.desiredAssertionStatus();

   /**
    * Every lookup and listener goes through the window's settings, so a null window is rejected. A
    * null color is allowed, matching the clear item set up below.
    */
   public CompoundColorMenu(ProfilerWindow window) {
      if (window == null) {
         throw new IllegalArgumentException();
      } else {
         this.profile = window;
         this.setNullAllowed(true);
         this.setCustomColor(Prefs.getColor("profiler.color.selectline"));
         JMenuItem clearItem = this.getMenu().getClearItem();
         clearItem.setIcon(IconLoader.load("/graphics/icons/profiler/24x24/clear.custom.color.png"));
         clearItem.setText(ProfilerMessages.compoundColorPickerClearName$);
         // updateGradient registers the listeners before installListeners first reads the profile.
         GraphicsThreads.runOnGraphicsThread(new Runnable() {
            @Override
            public void run() {
               CompoundColorMenu.this.updateGradient();
               CompoundColorMenu.this.installListeners();
            }
         });
      }
   }

   /**
    * Falls back to the select-line preference when findColor gives null, so a compound whose
    * annotation has no color gets the preference color. With assertions on, null from both sources
    * raises AssertionError.
    */
   public static final Color getColor(ProfilerWindow window, CompoundKey key) {
      Color customColor = findColor(window, key);
      Color color;
      if (customColor != null) {
         color = customColor;
      } else {
         color = Prefs.getColor("profiler.color.selectline");
      }

      if (!assertionsDisabled && color == null) {
         throw new AssertionError();
      } else {
         return color;
      }
   }

   /**
    * A null key stands for the currently selected compound. Returns null when there is no meta
    * profile, when neither a key nor a selection exists, or when the annotation has no color; it
    * never uses the preference.
    */
   public static final Color findColor(ProfilerWindow window, CompoundKey key) {
      ProfileSettings settings = window.getSettings();
      MetaProfile metaProfile = settings.getMetaProfile();
      if (key == null) {
         key = settings.getSelectedCompound();
      }

      Color color = null;
      if (metaProfile != null && key != null) {
         color = metaProfile.getAnnotation(key).getColor();
      }

      return color;
   }

   /**
    * The listeners are detached on the graphics thread when the button is released.
    */
   @Override
   public void release() {
      GraphicsThreads.runOnGraphicsThread(new Runnable() {
         @Override
         public void run() {
            CompoundColorMenu.this.fireActionPerformed();
            CompoundColorMenu.super.release();
         }
      });
   }

   /**
    * Collects every non-null annotation color from a snapshot of the meta profile. ColorComparator
    * orders the set and drops duplicates, so colors red, none, red and blue give two entries.
    * Without a meta profile the recent colors are left unchanged.
    */
   private void installListeners() {
      MetaProfile metaProfile = this.profile.getSettings().getMetaProfile();
      Set colors = new TreeSet(new ColorComparator());
      if (metaProfile != null) {
         Iterator annotationsIterator = metaProfile.snapshot().values().iterator();

         while(annotationsIterator.hasNext()) {
            Annotations annotations = (Annotations)annotationsIterator.next();
            Color color = annotations.getColor();
            if (color != null) {
               colors.add(color);
            }
         }

         this.setRecentColors(colors);
      }

   }

   /**
    * Both listeners are kept in fields so fireActionPerformed can remove them. Adjusting events
    * are ignored, so the list is only rebuilt for non-adjusting changes.
    */
   private void updateGradient() {
      ProfileSettings settings = this.profile.getSettings();
      this.metaListener = new StateListener() {
         @Override
         public void onStateChanged(ObservableState state, String property) {
            CompoundColorMenu.this.installListeners();
         }
      };
      settings.addPropertyListener(this.metaListener, "metaprofile");
      this.compoundListener = new NoOpListener() {
         @Override
         public void onBatchChanged(boolean adjusting) {
            if (!adjusting) {
               CompoundColorMenu.this.installListeners();
            }

         }

         @Override
         public void onAnnotationChanged(CompoundKey key, Annotations oldAnnotations, Annotations newAnnotations, boolean adjusting) {
            if (!adjusting) {
               CompoundColorMenu.this.installListeners();
            }

         }
      };
      settings.getFilterAdapter().putProfile(this.compoundListener, false);
   }

   /**
    * Removes the two listeners that updateGradient stored.
    */
   private void fireActionPerformed() {
      ProfileSettings settings = this.profile.getSettings();
      settings.removeListener(this.metaListener);
      settings.getFilterAdapter().removeProfile(this.compoundListener);
   }
}
