/*
 * Holds the binning wizard's choices and converts them to and from a BinningSpec. Each setter
 * checks or copies its argument on the caller's thread, then hands the change to runOnUiThread.
 * There the field is replaced, and listeners are notified under a "bs.*" key, only when the new
 * value differs from the stored one. loadFrom fills the settings from a spec, toSpec builds a spec
 * back, and getLabel renders a text summary. The nested enums give the method, target line and
 * normalization choices; the last two carry numeric uids that round-trip through strings.
 */
package bratenia.ccma.binning3;

import bratenia.ccma.application.ParameterRanges;
import bratenia.ccma.compoundset2.CompoundSet;
import bratenia.ccma.compoundset.store.CompoundLibrary;
import bratenia.ccma.core.model.binning.BinningSpec;
import bratenia.ccma.wizard.LabeledItem;
import bratenia.util.GuiUtils;
import bratenia.util.command.GraphicsResultTask;
import bratenia.util.log.Log;
import bratenia.util.range.DoubleRange;

import com.google.common.base.Preconditions;
import com.google.common.collect.ImmutableList;
import com.google.common.collect.Sets;

import java.math.BigDecimal;
import java.nio.file.Path;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.Set;
import java.util.UUID;

/**
 * Holds the settings which affect the binning operation.
 */
public final class BinningSettings extends LabeledItem
{
   /**
    * Default binning range, kept until setBinningRange or loadFrom replaces it.
    */
   public static final DoubleRange DEFAULT_RANGE = new DoubleRange(0.0, 10.0);
   public static final DoubleRange DEFAULT_NORMALIZED_RANGE = ParameterRanges.ppmRange;
   /**
    * Never null: setSourceFiles turns null into an empty array, and getSourceFiles hands out a
    * clone.
    */
   private Path[] sourceFiles = new Path[0];
   /**
    * Stored by reference; setBinnedFiles rejects null, so getLabel can always call size() on it.
    */
   private Set binnedFiles = Sets.newHashSet();
   private BinningMethod method = BinningMethod.STANDARD;
   private TargetLine targetLine = TargetLine.SPECTRUM;
   private double binSize = 0.04;
   private boolean isNumberOfBins = false;
   /**
    * Never null because setBinningRange rejects null, which lets setBinningRange and
    * getNumberOfBins call its methods without checks.
    */
   private DoubleRange binningRange = DEFAULT_RANGE;
   /**
    * Starts null and is only used by the TARGETED method; getLabel shows "none" when no compound
    * set matches it.
    */
   private UUID compoundSet;
   /**
    * Starts as the shared ExcludeRegionsStep.exampleRange array; setExcludedRegions stores a copy,
    * but getExcludedRegions returns the stored array itself.
    */
   private DoubleRange[] excludedRegions = ExcludeRegionsStep.exampleRange;
   private Normalization normalization = Normalization.STANDARDIZED_AREA;
   private Path outputDir;
   private Path customBinFile = null;
   /**
    * setCustomBins always stores an ImmutableList, so the list returned by getCustomBins cannot be
    * changed through it.
    */
   private List customBins = Collections.emptyList();
   /**
    * Read and written only through isImportConfig and setImportConfig; none of the spec
    * conversions or resetToDefaults here use it.
    */
   private boolean importConfig = false;
   
   BinningSettings() {
      // NOTE: package private
   }
   
   /** {@inheritDoc} */
   @Override
   public void dispose() {
      super.dispose();
   }

   /** {@inheritDoc} */
   @Override
   public String getLabel() {
      // The summary is assembled in a fixed order: output directory and binned-file count, then
      // the method-specific lines, then the excluded regions, then target line and normalization.
      String dialogDownSummary =
            "         Output Dir:       " + getOutputDir() +
            "\n     # Binned Files:       " + getBinnedFiles().size();
      String specificSummary = "\n     Binning Method:       " + getMethod();
      // For TARGETED the compound set is looked up on the graphics thread. If no set matches the
      // stored id, cset may be null and "none" is shown.
      if (getMethod() == BinningMethod.TARGETED) {
         // Get compound set name
         GraphicsResultTask<CompoundSet> task = new GraphicsResultTask<CompoundSet>() {
            @Override
            public CompoundSet compute() {
               return fetchCompoundSet();
            }
            
            public CompoundSet fetchCompoundSet() {
               // Look up the selected compound set
               CompoundLibrary compoundLibrary = CompoundLibrary.getInstance();
               return compoundLibrary.getCompoundSet(getCompoundSet());
            }
         };
         CompoundSet cset = task.computeOnGraphicsThread();
         String csetNickname = cset == null ? "none" : cset.getName();
         specificSummary +=
               "\n       Compound Set:       " + csetNickname;
      } else if (getMethod() == BinningMethod.STANDARD) {
         // The bin count shown here is computed by getNumberOfBins from the current range and
         // size, not stored.
         specificSummary +=
               "\n      Binning Range:       " + getBinningRange().getLower() + " - " + getBinningRange().getUpper() + " ppm" +
               "\n       Size of Bins:       " + getBinSize() +
               "\n     Number of Bins:       " + getNumberOfBins();
      } else {
         // CUSTOM, and any method not matched above, lists the custom bin file path and how many
         // custom bins are held.
         specificSummary +=
               "\n   Custom Bins File:       " + getCustomBinFile() +
               "\n   # of Custom Bins:       " + getCustomBins().size();
      }
      String excludedRegions = "\n   Excluded Regions:       ";
      DoubleRange[] dark = getExcludedRegions();
      // Each region is followed by ", ", including the last; for example a single region 4.7 to
      // 5.0 renders as "4.7-5.0 ppm, ". An empty array renders as "none".
      if (dark.length > 0) {
         for (DoubleRange region : dark) {
            excludedRegions += region.getLower() + "-" + region.getUpper() + " ppm, ";
         }
      } else {
         excludedRegions += "none";
      }
      String dialogUpSummary =
            "\n        Target Line:       " + getTargetLine() +
            "\n      Normalization:       " + getNormalization();

      return dialogDownSummary + specificSummary + excludedRegions + dialogUpSummary;
   }

   /**
    * Builds a throwaway instance only to read the default field values, then pushes each through
    * its setter, so only values that differ from the current ones trigger listener notifications.
    * importConfig is not among the copied values.
    */
   public void resetToDefaults() {
      BinningSettings bs = new BinningSettings();
      setSourceFiles(bs.sourceFiles);
      setBinnedFiles(bs.binnedFiles);
      setMethod(bs.method);
      setTargetLine(bs.targetLine);
      setNumberOfBins(bs.isNumberOfBins);
      setBinSize(bs.binSize);
      setBinningRange(bs.binningRange);
      setCompoundSet(bs.compoundSet);
      setExcludedRegions(bs.excludedRegions);
      setNormalization(bs.normalization);
      setOutputDir(bs.outputDir);
      setCustomBinFile(bs.customBinFile);
      setCustomBins(bs.customBins);
      bs.dispose();
      bs = null;
   }
   
   /**
    * Copies method-specific values only for the branch chosen by the switch, so fields belonging
    * to the other methods keep their earlier values. Excluded regions, target line and
    * normalization are copied for every method, while source files, binned files, output directory
    * and custom bins are left as they are.
    */
   public void loadFrom(BinningSpec spec) {
      setMethod(spec.getMethod());

      switch (method) {
         case STANDARD:
            setBinSize(spec.getBinSize());
            setNumberOfBins(spec.isNumberOfBins());
            setBinningRange(spec.getBinningRange());
            break;
         case TARGETED:
            setCompoundSet(spec.getCompoundSet());
            break;
         case CUSTOM:
            setCustomBinFile(spec.getCustomBinFile());
            break;
         default:
            break;
      }

      setExcludedRegions(spec.getExcludedRegions());
      setTargetLine(spec.getTargetLine());
      setNormalization(spec.getNormalization());
   }
   
   /**
    * Only the fields of the current method go into the spec. For example, a STANDARD spec carries
    * bin size, the number-of-bins flag and range, but not the compound set or the custom bin file.
    * Excluded regions, target line and normalization are passed for every method.
    */
   public BinningSpec toSpec() {
      BinningSpec spec = null;
    
      switch (method) {
      case STANDARD:
         spec = BinningSpec.forStandard(binSize, isNumberOfBins, binningRange, excludedRegions, targetLine, normalization);
         break;
      case TARGETED:
         spec = BinningSpec.forTargeted(compoundSet, excludedRegions, targetLine, normalization);
         break;
      case CUSTOM:
         spec = BinningSpec.forCustom(customBinFile, excludedRegions, targetLine, normalization);
         break;
      }
    
      // Each of the three BinningMethod constants has a branch, so this throws
      // NullPointerException only for a constant that has no branch.
      Preconditions.checkNotNull(spec);
      
      return spec;
   }

   Path[] getSourceFiles() {
      assert sourceFiles != null;
      // Returns a clone so callers cannot alter the stored array; the assert states that the
      // setter never stores null.
      return sourceFiles.clone();
   }

   void setSourceFiles(final Path[] srcFiles) {
      // The copy is taken on the calling thread before the deferred update, so later changes the
      // caller makes to its own array do not reach the stored value.
      final Path[] copy;
      if (srcFiles == null) {
         copy = new Path[0];
      } else {
         copy = srcFiles.clone();
      }
      runOnUiThread(new Runnable() {
         @Override
         public void run() {
            // Arrays.equals compares element by element, so an array with the same paths in the
            // same order sends no "bs.source" notification.
            if (!Arrays.equals(copy, sourceFiles)) {
               sourceFiles = copy;
               notifyListeners("bs.source");
            }
         }
      });
   }
   
   public Set getBinnedFiles() {
      // Returns the stored set itself, not a copy.
      return this.binnedFiles;
   }

   void setBinnedFiles(final Set binnedFiles) {
      if (binnedFiles == null) {
         throw new IllegalArgumentException();
      }
      runOnUiThread(new Runnable() {
         @Override
         public void run() {
            // Set equality ignores order, so a set with the same members causes no "bs.cnx"
            // notification; a differing set is kept by reference.
            if (!BinningSettings.this.binnedFiles.equals(binnedFiles)) {
               BinningSettings.this.binnedFiles = binnedFiles;
               notifyListeners("bs.cnx");
            }
         }
      });
   }

   public BinningMethod getMethod() {
      return method;
   }

   void setMethod(final BinningMethod method) {
      if (method == null) {
         throw new IllegalArgumentException();
      }
      runOnUiThread(new Runnable() {
         @Override
         public void run() {
            // Enum constants are compared by identity, and listeners hear about "bs.method" only
            // on an actual change.
            if (BinningSettings.this.method != method) {
               BinningSettings.this.method = method;
               notifyListeners("bs.method");
            }
         }
      });
   }

   public TargetLine getTargetLine() {
      return targetLine;
   }

   void setTargetLine(final TargetLine targetLine) {
      if (targetLine == null) {
         throw new IllegalArgumentException();
      }
      runOnUiThread(new Runnable() {
         @Override
         public void run() {
            if (BinningSettings.this.targetLine != targetLine) {
               BinningSettings.this.targetLine = targetLine;
               notifyListeners("bs.target");
            }
         }
      });
   }

   public DoubleRange[] getExcludedRegions() {
      // Unlike getSourceFiles, this returns the stored array without cloning it.
      return excludedRegions;
   }

   void setExcludedRegions(final DoubleRange[] darkRegions) {
      // Null becomes an empty array, which getLabel renders as "none".
      final DoubleRange[] copy;
      if (darkRegions == null) {
         copy = new DoubleRange[0];
      } else {
         copy = darkRegions.clone();
      }
      runOnUiThread(new Runnable() {
         @Override
         public void run() {
            // Element-wise comparison, so equal regions in the same order send no "bs.darkregions"
            // notification.
            if (!Arrays.equals(excludedRegions, copy)) {
               BinningSettings.this.excludedRegions = copy;
               notifyListeners("bs.darkregions");
            }
         }
      });
   }

   public Normalization getNormalization() {
      return normalization;
   }

   void setNormalization(final Normalization normalization) {
      if (normalization == null) {
         throw new IllegalArgumentException();
      }
      runOnUiThread(new Runnable() {
         @Override
         public void run() {
            if (BinningSettings.this.normalization != normalization) {
               BinningSettings.this.normalization = normalization;
               notifyListeners("bs.normalization");
            }
         }
      });
   }
   
   public Path getOutputDir() {
      return outputDir;
   }

   /**
    * Null is accepted; getLabel then prints "null" as the output directory.
    */
   void setOutputDir(final Path outputDir) {
      runOnUiThread(new Runnable() {
         @Override
         public void run() {
            // Paths are compared by reference, not with equals, so a distinct but equal Path
            // object still replaces the field and notifies "bs.outputdir".
            if (BinningSettings.this.outputDir != outputDir) {
               BinningSettings.this.outputDir = outputDir;
               notifyListeners("bs.outputdir");
            }
         }
      });
   }

   public UUID getCompoundSet() {
      return compoundSet;
   }

   void setCompoundSet(final UUID compoundSet) {
      runOnUiThread(new Runnable() {
         @Override
         public void run() {
            // GuiUtils.safeEquals is used instead of equals because the stored id starts as null
            // and resetToDefaults passes null.
            if (!GuiUtils.safeEquals(BinningSettings.this.compoundSet, compoundSet)) {
               BinningSettings.this.compoundSet = compoundSet;
               notifyListeners("bs.cset");
            }
         }
      });
   }

   public DoubleRange getBinningRange() {
      return binningRange;
   }

   void setBinningRange(final DoubleRange range) {
      if (range == null) {
         throw new IllegalArgumentException();
      }
      runOnUiThread(new Runnable() {
         @Override
         public void run() {
            // The stored range is never null, so equals is called on it directly.
            if (!BinningSettings.this.binningRange.equals(range)) {
               BinningSettings.this.binningRange = range;
               notifyListeners("bs.range");
            }
         }
      });
   }
   
   public double getBinSize() {
      return binSize;
   }
   
   void setBinSize(final double binSize) {
      runOnUiThread(new Runnable() {
         @Override
         public void run() {
            // Plain double comparison: any change in value notifies "bs.sizeofbins". Zero and
            // negative sizes are stored as given.
            if (BinningSettings.this.binSize != binSize) {
               BinningSettings.this.binSize = binSize;
               notifyListeners("bs.sizeofbins");
            }
         }
      });
   }
   
   int getNumberOfBins() {      
      // Double.toString gives the shortest decimal form, so 0.04 becomes exactly 0.04 as a
      // BigDecimal. Dividing the binary doubles instead could leave a remainder of almost a whole
      // bin and count an extra bin.
      BigDecimal binSize = new BigDecimal(Double.toString(this.binSize));
      BigDecimal span = new BigDecimal(Double.toString(this.binningRange.getUpper()))
            .subtract(new BigDecimal(Double.toString(this.binningRange.getLower())));
      // Index 0 holds the whole-number quotient and index 1 the remainder; a bin size of zero
      // makes this throw ArithmeticException.
      BigDecimal[] divAndRem = span.divideAndRemainder(binSize);
      // intValue keeps only the low 32 bits, so a quotient too large for an int wraps.
      int bins = divAndRem[0].intValue();
      // A leftover part of a bin still counts as one more bin, but only when it is not negligible.
      // The remainder itself is compared with the 0.0001 threshold. Example: a span
      // of 10.0 with bin size 0.04 divides exactly, giving 250 bins. A span of 10.01 with the same
      // size gives 250 plus one partial bin, so 251.
      if (divAndRem[1].doubleValue() >= 0.0001) {
         ++bins;
      }
      return bins;
   }
   
   public boolean isNumberOfBins() {
      return isNumberOfBins;
   }
   
   void setNumberOfBins(final boolean isNumberOfBins) {
      runOnUiThread(new Runnable() {
         @Override
         public void run() {
            if (BinningSettings.this.isNumberOfBins != isNumberOfBins) {
               BinningSettings.this.isNumberOfBins = isNumberOfBins;
               notifyListeners("bs.isnumberofbins");
            }
         }
      });
   }
   
   public Path getCustomBinFile() {
      return customBinFile;
   }
   
   void setCustomBinFile(final Path customBinFile) {
      runOnUiThread(new Runnable() {
         @Override
         public void run() {
            // Compared with GuiUtils.safeEquals because the stored file starts as null and
            // resetToDefaults sets it back to null.
            if (!GuiUtils.safeEquals(customBinFile, BinningSettings.this.customBinFile)) {
               BinningSettings.this.customBinFile = customBinFile;
               notifyListeners("bs.custombinfile");
            }
         }
      });
   }

   public List getCustomBins() {
      return customBins;
   }

   void setCustomBins(List customBins) {
      // Null is treated as an empty list.
      if (customBins == null) {
         customBins = Collections.emptyList();
      }
      // Copied before the deferred update, so the stored list does not follow later changes to the
      // caller's list; ImmutableList.copyOf throws NullPointerException on a null element.
      final ImmutableList copy = ImmutableList.copyOf(customBins);
      runOnUiThread(new Runnable() {
         @Override
         public void run() {
            if (!GuiUtils.safeEquals(BinningSettings.this.customBins, copy)) {
               BinningSettings.this.customBins = copy;
               notifyListeners("bs.custombins");
            }
         }
      });
   }
   
   boolean isImportConfig() {
      return importConfig;
   }
   
   void setImportConfig(final boolean importConfig) {
      runOnUiThread(new Runnable() {
         @Override
         public void run() {
            if (BinningSettings.this.importConfig != importConfig) {
               BinningSettings.this.importConfig = importConfig;
               notifyListeners("bs.importconfig");
            }
         }
      });
   }




   
   /**
    * Selects which branch applies in getLabel, loadFrom and toSpec.
    */
   public enum BinningMethod {
      STANDARD,
      TARGETED,
      CUSTOM
   }

   /**
    * fromUid matches on the uid, not the ordinal, so reordering the constants does not change
    * which string maps to which constant.
    */
   public enum TargetLine {
      SPECTRUM(1000),
      SUBTRACTION(2000);

      private final int uid;
      
      TargetLine(int uid) {
         this.uid = uid;
      }
      
      /**
       * Parses a decimal uid and returns the matching constant, or null. For example, "2000" gives
       * SUBTRACTION; "abc" logs a parse warning and returns null; "3000" logs that no constant
       * matches and returns null. "-5" returns null with no warning, because the lookup runs only
       * for num >= 0.
       */
      public static TargetLine fromUid(String s) {
         TargetLine tl = null;
         // -1 marks a failed parse; no constant has a negative uid, so the lookup is skipped.
         int num = -1;
         try {
            num = Integer.parseInt(s);
         } catch (NumberFormatException nfe) {
            Log.logWithCause("WARNING: unable to parse target line:", nfe);
         }
         if (num >= 0) {
            for (TargetLine each : TargetLine.values()) {
               if (each.uid == num) {
                  tl = each;
                  break;
               }
            }
            if (tl == null) {
               Log.log("WARNING: no parseable target line exists for uid: " + num);
            }
         }
         return tl;
      }
      
      /**
       * Returns the uid as a decimal string, the form fromUid accepts, so fromUid(x.getUid())
       * gives back x.
       */
      public String getUid() {
         return Integer.toString(this.uid);
      }
   }

   public enum Normalization {
      STANDARDIZED_AREA(100),
      TOTAL_AREA(200);

      private final int uid;
      
      Normalization(int uid) {
         this.uid = uid;
      }
      
      /**
       * Same parsing as TargetLine.fromUid: "100" gives STANDARDIZED_AREA and "200" gives
       * TOTAL_AREA. Unparsable text or an unknown non-negative uid logs a warning and returns
       * null; negative values return null silently.
       */
      public static Normalization fromUid(String s) {
         Normalization n = null;
         int num = -1;
         try {
            num = Integer.parseInt(s);
         } catch (NumberFormatException nfe) {
            Log.logWithCause("WARNING: unable to parse normalization:", nfe);
         }
         if (num >= 0) {
            for (Normalization each : Normalization.values()) {
               if (each.uid == num) {
                  n = each;
                  break;
                  
               }
            }
            if (n == null) {
               Log.log("WARNING: no parseable normalization exists for uid: " + num);
            }
         }
         return n;
      }

      /**
       * Decimal string form of the uid, accepted back by fromUid.
       */
      public String getUid() {
         return Integer.toString(this.uid);
      }
   }
}
