/*
 * Keeps loaded compounds in step with edits to the profile model. A cluster value change is
 * written into the cached peak compound. A flag change updates a cached peak's unit, or, for an
 * uncached compound whose new value is nonzero, queues it for loading. Each lookup holds the cache
 * map's lock.
 */
package bratenia.ccma.h.cache;

import bratenia.ccma.chemistry.ConcValue;
import bratenia.ccma.chemistry.Concentration;
import bratenia.ccma.annotation.NoOpListener;
import bratenia.ccma.compound.Compound;
import bratenia.ccma.compound.CompoundKey;
import bratenia.ccma.cluster.ClusterKey;
import bratenia.ccma.cluster.PeakCompound;
import bratenia.util.command.GraphicsThreads;

import java.util.Arrays;

class CompoundListener extends NoOpListener {

    final CompoundCache cache;

    CompoundListener(CompoundCache cache) {
        this.cache = cache;
    }

    @Override
    public void onValueChanged(ClusterKey key, ConcValue oldv, ConcValue newv, boolean batching) {

        // The cluster's top-level key selects the cache entry, so a change to a compound that is
        // unloaded or not a peak is ignored.
        CompoundKey toplvl = key.getCluster();
        synchronized(cache.compoundCache) {
            Compound compound = cache.compoundCache.get(toplvl);
            if((compound != null) && compound.isPeak()) {
                ((PeakCompound)compound).setCluster(key.getIndex(), newv);
            }
        }
    }

    @Override
    public void onFlagChanged(CompoundKey key, Concentration oldv, Concentration newv, boolean batching) {

        synchronized(cache.compoundCache) {
            Compound compound = cache.compoundCache.get(key);

            // Load the compound if it's not in the cache
            // and its new value is not zero
            if(compound == null) {
                if(!newv.isZero()) {
                    // Posting the enqueue means it is not called while this thread holds the cache
                    // lock; enqueue takes the queue lock, and elsewhere the cache takes the queue
                    // lock first.
                    GraphicsThreads.invokeLater(new Runnable() {

                        final CompoundKey compoundKey = key;

                        @Override
                        public void run() {
                            cache.enqueue(Arrays.asList(new CompoundKey[] { compoundKey }));
                        }
                        
                    });
                }
            }
            // Otherwise, just alter the model
            else if(compound.isPeak()) {
                ((PeakCompound)compound).setUnit(newv);
            }
        }
    }
}
