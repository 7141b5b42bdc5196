package bratenia.ccma.fit.clusters.step;

import bratenia.ccma.chemistry.Concentration;
import bratenia.ccma.chemistry.ConcentrationUnit;
import bratenia.ccma.chemistry.ConcValue;
import bratenia.ccma.a.b.format.UnitDecimalFormat;
import bratenia.util.Strings;

import com.google.common.collect.Lists;

import java.util.EnumMap;
import java.util.LinkedList;
import java.util.Map;

/**
 * AutoFitResult encodes the information from a call to `AutoFitter.autofit`.
 * It contains the name of the compound that was fit, the value fit for each
 * cluster (or null if it was not fit) and the calculated concentration.
 */
public class AutoFitResult
{
   /** Keys for the artifacts shared between the steps. */
   enum Artifact
   {
      /** The spectrum being fit. */
      SPECTRUM,
      
      /** The spectrum data as a sampled function. */
      SPECTRUM_FUNCTION,
      
      /** The estimated spectrum noise, in points. */
      SPECTRUM_NOISE_STDEV_PTS,
      
      /** The working copy of the compound being fit. */
      COMPOUND,
      
      /** double[], overfit amounts indexed by cluster number; used by bounds. */
      OVERFITS_PTS,
      
      /** The slices being looked at by each cluster, indexed by cluster number. */
      SLICES,
      
      /** The concentration bounds, indexed by cluster number; used to choose
       * the concentration. */
      CONC_BOUNDS;
   }
   
   /** Shared format for concentrations. */
   private static final UnitDecimalFormat concentrationFormat = 
      new UnitDecimalFormat(ConcentrationUnit.MMOL_PER_LITRE);
   
   /**
    * The name of the compound that was fit.
    */
   private final String name;
   
   /**
    * The values fit for the compound, indexed by cluster (in
    * compound); null for unfit clusters.
    */
   private final ConcValue[] clusters;

   /**
    * The calculated compound concentration; null if none was calculated.
    */
   private Concentration concentration = null;
   
   /** Timers of the steps run so far. */
   private LinkedList steps;
   
   /** Map name -> artifact used to accumulate processing artifacts
    * so that they can be shared across algorithm steps. */
   private Map artifacts = new EnumMap(Artifact.class);

   /**
    * Creates an empty `AutoFitResult`.
    *
    * @param name is the name of the compound being fit; must not be null
    *              or blank.
    * @param size is the total cluster count; must be greater than
    *              zero.
    */
   AutoFitResult(final String name,
                 final int    size)
   {
      // A blank name or a non-positive size is rejected, so clusters always has at least one slot.
      if(size <= 0 || Strings.isBlank(name))
      {
         throw new IllegalArgumentException();
      }
      this.name = name;
      this.clusters = new ConcValue[size];
      // The steps are kept in insertion order, and lastStep depends on that order.
      steps = Lists.newLinkedList();
   }
   
   /**
    * Adds a processing step to this result's processing step list.
    * @param step is the step to add; must not be null.
    */
   void addStep(StepTimer step)
   {
      if(step == null)
      {
         throw new IllegalArgumentException();
      }
      steps.add(step);
   }
   
   /**
    * Returns the last step added.  If no steps have been added yet then
    * this is an error.
    * 
    * @return the last step added.
    */
   StepTimer lastStep()
   {
      if(steps.size() == 0)
      {
         throw new IllegalStateException();
      }
      return (StepTimer)steps.getLast();
   }

   /**
    * Assigns the calculated concentration value.
    * Passing null or an unknown concentration clears it.
    *
    * @param concentration is the concentration to save.
    */
   void setConcentration(Concentration concentration)
   {
      // Concentration.UNKNOWN is never stored. getConcentration asserts this.
      if(concentration == null || concentration.isUnknown())
      {
         this.concentration = null;
      }
      else
      {
         this.concentration = concentration;
      }
   }

   /**
    * Sets or clears the value for one cluster.
    *
    * @param index is the cluster index, so zero to <code>clusterCount</code>.
    * @param value is the value fit at that index; null for an unfit cluster.
    */
   void setCluster(final int index,
                   final ConcValue value)
   {
      // Indices outside 0..clusterCount-1 throw ArrayIndexOutOfBoundsException.
      clusters[index] = value;
   }

   /**
    * Clears this result's concentration and all cluster fits.
    */
   void reset()
   {
      concentration = null;
      for(int i = 0; i < clusters.length; ++i)
      {
         clusters[i] = null;
      }
      assert isEmpty();
   }

   /**
    * Adds an artifact object to the artifact dictionary
    * of this result with the given name.
    *
    * @param key is the name to assign; must not be null.
    * @param value is the artifact value.
    */
   void putArtifact(final Artifact key,
                    final Object   value)
   {
      if(key == null)
      {
         throw new IllegalArgumentException();
      }
      artifacts.put(key, value);
   }

   /**
    * Gets an artifact object from the artifact dictionary
    * of this result with the given name.
    *
    * @param key is the name to look up; must not be null.
    * 
    * @return the artifact, or null if there is none.
    */
   Object getArtifact(final Artifact key)
   {
      if(key == null)
      {
         throw new IllegalArgumentException();
      }
      return artifacts.get(key);
   }
   
   /**
    * Sweeps out all artifacts.  This is to assist the garbage
    * collector in cleaning up large objects like the measured spectrum
    * and the spectrum function.
    */
   void clearArtifacts()
   {
      // After this, every getArtifact returns null. Only AutoFitter calls it, after the last step.
      artifacts.clear();
   }

   // *************
   // *** Query result
   // ************

   /**
    * Gets the calculated concentration of the associated compound.
    *
    * @return the calculated concentration, or null if none was calculated.
    */
   public Concentration getConcentration()
   {
      assert(concentration != Concentration.UNKNOWN);
      return concentration;
   }

   /**
    * Gets the value of the given cluster.
    * 
    * @param index is the zero-based index of the cluster to check.
    * @return the value fit for that cluster, or null if
    *          that cluster wasn't fit.
    */
   public ConcValue getCluster(final int index)
   {
      return clusters[index];
   }

   /**
    * Returns the total cluster count of the associated compound.
    *
    * @return the total number of clusters, fit or not.
    */
   public int clusterCount()
   {
      return clusters.length;
   }

   /**
    * Returns the number of clusters with actual fits.
    *
    * @return the total number of clusters fit for this compound;
    *          always less than or equal to that returned by
    *          `clusterCount`.
    */
   public int fitCount()
   {
      int result = 0;
      for(ConcValue c: clusters)
      {
         if(c != null)
         {
            ++result;
         }
      }
      return result;
   }

   /**
    * Lets you know if a compound couldn't be fit at all.
    *
    * @return True if there were no fits for the compound
    *          and it also has no concentration value.
    *          Will be false if one of those two things is not true.
    */
   public boolean isEmpty()
   {
      // A result with fitted clusters but no concentration is not empty.
      return fitCount() == 0 &&
                       getConcentration() == null;
   }
   
   /**
    * Returns a description of the fit.
    * 
    * @param summaryOnly true to get only the single summary line;
    *                 false to get a multiline report including the steps.
    * @return the description.
    */
   public String describe(boolean summaryOnly)
   {
      String result = null;

      // Count stuff up
      final int clusters = fitCount();
      long millis = 0;
      // The reported time is the sum of all step timers, including steps that are still running.
      for(StepTimer s: (LinkedList<StepTimer>)steps)
      {
         millis += s.elapsedMillis();
      }
      
      if(summaryOnly)
      {
         final String concText = 
            getConcentration() == null ?
               "couldn't set concentration" :
               "set conc = " + concentrationFormat.format(getConcentration().getValue()) + " mM";
         if(isEmpty())
         {
            result = name + ": couldn't autofit this compound.  [" + millis + " ms]";
         }
         else
         {
            result = name + ": autofit found " + clusters + " of " + clusterCount() + " clusters, " +
                     concText + "  [" + millis + " ms]";
         }
      }
      else
      {
         StringBuffer buffer = new StringBuffer();
         buffer.append(Strings.centerWithFill("  Autofit  ", '-'));
         buffer.append('\n');
         // The report reuses the one-line summary as its header.
         buffer.append(describe(true));
         buffer.append("\n\n");
         int index = 1;
         for(StepTimer s: (LinkedList<StepTimer>)this.steps)
         {
            buffer.append((index++) + ": ");
            buffer.append(s.describe());
            buffer.append('\n');
         }
         buffer.append(Strings.centerWithFill("", '-'));
         buffer.append("\n");
         result = buffer.toString();
      }
      return result;
   }

   @Override
   public String toString()
   {
      return "[AutoFit: " + this.clusters.length + " clusters]";
   }
}
