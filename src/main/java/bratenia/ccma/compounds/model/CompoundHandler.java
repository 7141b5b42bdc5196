package bratenia.ccma.compounds.model;

import bratenia.ccma.compound.Compound;
import bratenia.ccma.cluster.PeakCompound;
import bratenia.ccma.model.compound.RegionCompound;
import bratenia.ccma.compoundset.store.Compoundlet;
import bratenia.ccma.regioncompound.xml.ClusterCompoundRuleSet;
import bratenia.ccma.regioncompound.xml.CompoundRuleSet;
import bratenia.ccma.regioncompound.xml.CompoundletRuleSet;
import bratenia.ccma.regioncompound.xml.RegionCompoundRuleSet;
import bratenia.util.output.XmlHandler;
import bratenia.util.output.XmlWriter;

import com.google.common.base.Preconditions;

import java.io.IOException;
import java.util.LinkedList;
import java.util.List;

import lombok.SneakyThrows;

import org.apache.commons.digester3.RuleSet;

/**
 * Unmarshal or marshal a single compound from a CCMA compound definition
 * file.
 *
 * Peak compounds, compoundlets and region compounds are recognized.
 */
public final class CompoundHandler extends XmlHandler<Compound> {

   /**
    * Unmarshal a {@link Compound} from a single xml file.
    *
    * @param   in the source object to pull xml data from
    * @return  the unmarshalled compound, null if parsing fails or the input
    *          does not hold exactly one compound
    * @throws  IllegalArgumentException if the param is null
    */
   @Override
   public Compound parse(Object in) {
      if (in == null) {
         throw new IllegalArgumentException();
      }
      // All four rule sets are registered at once so a single pass recognises whichever compound
      // form the file holds.
      RuleSet[] sets = {
         new ClusterCompoundRuleSet(), new CompoundletRuleSet(),
         new CompoundRuleSet(), new RegionCompoundRuleSet()
      };
      List builders = new LinkedList();
      Compound cmp = null;
      // Anything other than exactly one builder, zero or several, gives null.
      if (this.digest(in, builders, sets) && builders.size() == 1) {
         cmp = ((CompoundBuilder)builders.get(0)).getCompound();
      }
      return cmp;
   }

   @Override
   @SneakyThrows
   public void write(XmlWriter writer, Compound compound) {
      Preconditions.checkNotNull(compound);
      Preconditions.checkNotNull(writer);
      // PeakCompound is tested first; reordering these checks could send an instance to the wrong
      // writer if the types overlap.
      if (compound instanceof PeakCompound) {
         ClusterCompoundRuleSet.writeCompound(writer, (PeakCompound)compound);
      } else if (compound instanceof Compoundlet) {
         CompoundRuleSet.writeCompoundlet(writer, (Compoundlet)compound);
      } else if (compound instanceof RegionCompound) {
         RegionCompoundRuleSet.writeRegionCompound(writer, (RegionCompound) compound);
      } else {
         // Any other Compound subclass raises this IOException.
         throw new IOException("Unrecognized Compound subclass: " + compound.getClass().getSimpleName());
      }
   }
} // end
