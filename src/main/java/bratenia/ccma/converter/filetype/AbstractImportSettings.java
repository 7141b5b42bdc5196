/*
 * Reads and writes the shared import preferences a conversion needs: the channel expression code,
 * its concentration, an optional pH and the pH uncertainty. Each load helper takes a flag; when it
 * is true the stored preference is read, otherwise a built-in default is returned. saveSettings
 * writes the same four keys the loaders read, so a saved set is what a later load with the flag
 * set gives back.
 */
package bratenia.ccma.converter.filetype;

import bratenia.ccma.application.prefs.Prefs;
import bratenia.ccma.application.prefs2.ImportDefaults;
import bratenia.ccma.chemistry.ChannelType;
import bratenia.ccma.chemistry.Concentration;
import bratenia.ccma.chemistry.CsiExpression;
import bratenia.ccma.chemistry.PHValue;
import bratenia.ccma.conversion.ConversionConditions;

/**
 * Conversion settings that are specific to a particular FileType.
 */
public abstract class AbstractImportSettings {
   // Initialization

   protected AbstractImportSettings() {
   }

   /**
    * If the stored code maps to no expression, this falls back to the default code, so an unknown
    * code still yields a usable expression; the assert checks that the default itself resolves.
    */
   protected CsiExpression loadCsi(final boolean loaded) {
      int csiCode;
      if (loaded) {
         csiCode = Prefs.getInt("converter.import.csi");
      } else {
         csiCode = ImportDefaults.DEFAULT_CSI;
      }

      CsiExpression csi = ChannelType.fromCode(csiCode);
      if (csi == null) {
         csi = ChannelType.fromCode(ImportDefaults.DEFAULT_CSI);
         assert csi != null;
      }

      return csi;
   }

   // Operations

   protected Concentration loadConcentration(final boolean loaded) {
      Concentration concentration;
      if (loaded) {
         concentration = Concentration.of(Prefs.getDouble("converter.import.csi.concentration"));
      } else {
         concentration = Concentration.of(0.5);
      }

      return concentration;
   }

   /**
    * Returns null when no pH is set. With the flag false the marker is kept. With the flag true, a
    * null pH saved by saveSettings was written as -999.0, which fails the range check, so the next
    * load also returns null.
    */
   protected PHValue loadPh(final boolean loaded) {
      // -999.0 marks "no pH"; it lies outside the valid range
      double ph = -999.0;
      if (loaded) {
         ph = Prefs.getDouble("converter.import.ph");
      }

      PHValue result = null;
      if (PHValue.RANGE.contains(ph)) {
         result = new PHValue(ph);
      }

      return result;
   }

   protected double loadPhUncertainty(final boolean loaded) {
      double uncertainty;
      if (loaded) {
         uncertainty = Prefs.getDouble("converter.import.ph.uncertainty");
      } else {
         uncertainty = 0.5;
      }

      return uncertainty;
   }

   public ConversionConditions getSettings() {
      throw new UnsupportedOperationException();
   }

   public ConversionConditions getDefaultSettings() {
      throw new UnsupportedOperationException();
   }

   public void saveSettings(final ConversionConditions settings) {
      if (settings == null) {
         throw new IllegalArgumentException();
      }

      Prefs.setInt("converter.import.csi", ChannelType.toCode(settings.getSource()));
      Prefs.setDouble("converter.import.csi.concentration", settings.getConcentration().getValue());

      PHValue ph = settings.getPh();
      Prefs.setDouble("converter.import.ph", (ph == null ? -999.0 : ph.getValue()));
      Prefs.setDouble("converter.import.ph.uncertainty", settings.getPhError());
   }
}
