package bratenia.ccma.h.f.quickfilter;

import bratenia.ccma.a.b.f.quickfilter.QuickFilterMatcher;
import bratenia.ccma.a.b.i.quickfilter.Filter;
import bratenia.ccma.a.b.i.quickfilter.QuickFilterField;
import bratenia.ccma.a.b.i.quickfilter.FilterType;
import bratenia.ccma.chemistry.FrequencyUnit;
import bratenia.ccma.cluster.AbstractPeakCompound;
import bratenia.ccma.cluster.PeakCompound;
import bratenia.ccma.compound.Compound;
import bratenia.ccma.compound.CompoundKey;
import bratenia.ccma.compoundset.store.Compoundlet;
import bratenia.ccma.h.cache.CompoundCache;
import bratenia.ccma.model.compound.RegionCompound;
import bratenia.ccma.profiler.ProfilerMessages;
import bratenia.ccma.profiler.ProfilerWindow;
import bratenia.ccma.spectrum.FourierSpectrum;
import bratenia.util.Strings;
import bratenia.util.range.DoubleRange;
import bratenia.util.range.Range;

import com.google.common.base.Preconditions;

/**
 * Implementation of QuickFilters for location filters like "@ 1.5 to 2.0"
 * Created to encapsulate simple filters like "@ 1" or "@ 1.3 to 1.2" in the text filter of the name column.
 * If the parsed range is null (filter = "@ doh!" or any other non float string) simply not match anything here.
 *
 * The label shows the whole point range of the current spectrum converted to PPM,
 * in the form "@ start to  end".
 */
final class RangeQuickFilter extends FilterType
{
    @Override
    public Filter createFilter (QuickFilterField filterField, String filterText)
    {
        Filter newFilter = null;
        
        if (matchesText(filterText))
        {
            // Text that passes matchesText but holds no number still yields a filter, with a null
            // range, so it matches no row rather than leaving the filter unset.
            DoubleRange location = parseRange(filterText);
            // The cast assumes this type is only offered by a TrackFilterHandler, whose filter
            // list is the one that registers it.
            newFilter = new RangeFilter(((TrackFilterHandler)filterField).getProfiler(), filterText, location);
        }
        return newFilter;
    }
    
    @Override
    public String getLabel(QuickFilterField filterField)
    {
        String filter = new String();

        // Same cast as in createFilter; with no spectrum loaded the label stays an empty string.
        FourierSpectrum spec = ((TrackFilterHandler)filterField).getProfiler().getSettings().getSpectrum();
        // only change when you can extract a scale relevant info
        if (spec != null)
        {
            int   nrOfPoint = spec.getPointCount();

            // Point index nrOfPoint maps to start and index 0 to end, so the label runs from the
            // last point to the first.
            double start = spec.convertScale(FrequencyUnit.PTS, FrequencyUnit.PPM, nrOfPoint);
            double end   = spec.convertScale(FrequencyUnit.PTS, FrequencyUnit.PPM,  0.0);

            filter = ProfilerMessages.printf("@ %.3f to  %.3f", start, end);
        }

        return filter;
    }
    
    @Override
    public boolean matchesText(String text)
    {
        // Any non-blank text starting with "@" is claimed by this type, even "@" alone or "@abc".
        return !Strings.isBlank(text) && text.startsWith("@");
    }

    @Override
    public String getLabel()
    {
        return ProfilerMessages.quickFilterLocationQFTypeName$;
    }
    
    /**
     * turn filter string into proper DoubleRange for processing in the filter
     * @return the parsed range, or null if the text holds no valid numbers
     */
    private DoubleRange parseRange (String filter)
    {
        DoubleRange range = null;
        
        if (filter != null)
        {
            // All spaces go before splitting, so "@ 1.5 to 2.0" gives the chunks "@1.5" and "2.0".
            // A split on "to" yields three or more chunks when "to" appears more than once, and
            // that case leaves the range null.
            String[] chunks = filter.replaceAll(" ", "").split("to");
            
            for (int indx = 0; indx < chunks.length; indx++)
            {
                chunks[indx] = chunks[indx].trim();
                
                if (chunks[indx].startsWith("@"))
                {
                    // Every "@" in the chunk is removed, not just the leading one.
                    chunks[indx] = chunks[indx].replace("@", "");
                }
            }
            
            try
            {
                // One number becomes a zero-width range, so "@ 1" gives 1.0 to 1.0.
                if (chunks.length == 1)
                {
                    double value = Double.parseDouble(chunks[0]);
                    range = new DoubleRange(value, value);
                }
                else if (chunks.length == 2)
                {
                    double value1 = Double.parseDouble(chunks[0]);
                    double value2 = Double.parseDouble(chunks[1]);
                    // The bounds are passed in the order typed, so "@ 1.3 to 1.2" gives a range
                    // from 1.3 to 1.2.
                    range = new DoubleRange(value1, value2);
                }
            }
            catch (NumberFormatException nfe)
            {
                // Text that is not a number gives a null range instead of an exception, and a null
                // range never matches.
                range = null;
            }
        }
        
        return range;
    }
    
    private class RangeFilter extends QuickFilterMatcher
    {
        private final DoubleRange range;
        private final CompoundCache  trackSettings;

        private RangeFilter (ProfilerWindow profiler, String filterText, DoubleRange range)
        {
            super(filterText);

            if (profiler == null)
            {
                throw new IllegalArgumentException();
            }
            // The compound lookup comes from the selection model held by the profiler settings at
            // the time the filter is built.
            this.trackSettings = profiler.getSettings().getSelectionModel();
            this.range  = range;
        }

        @Override
        public boolean matches (Compoundlet track)
        {
            CompoundKey   key   = track.getKey();
            Compound      item  = trackSettings.getIndexSet(key);
            boolean       match = false;

            // Keys with no cached compound, and filters with no parsed range, never match.
            if (item != null && range != null)
            {
                if (item.isPeak())
                {
                    // isPeak decides the cast: peak compounds are taken as PeakCompound and every
                    // other compound as RegionCompound.
                    match = matchesContinuous((PeakCompound)item);
                }
                else
                {
                    match = matchesDiscrete((RegionCompound)item);
                }
            }
            return match;
        }

        @Override
        public boolean equals (Object obj)
        {
            // Equality also needs the same runtime class, so a plain QuickFilterMatcher with the
            // same text is never equal to this one.
            return super.equals(obj) && getClass().equals(obj.getClass());
        }
        
        @Override
        public int hashCode()
        {
            // The class-name hash keeps hashCode in step with equals.
            return super.hashCode() + getClass().getName().hashCode();
        }
        
        /**
         * is this region in this range
         *
         * @return true if region overlaps range
         */
        private boolean matchesDiscrete (RegionCompound region)
        {
            Preconditions.checkNotNull(region);
            Preconditions.checkNotNull(range);

            boolean matches = false;

            int size = region.size();

            // The region matches as soon as any one of its sub-ranges overlaps the filter range.
            for (int i = 0; i < size; i++)
            {
                Range rangeWithAllPeak = region.rangeAt(i);
                if (rangeWithAllPeak.overlaps((Range)range))
                {
                    matches = true;
                    break;
                }
            }

            return matches;
        }

        /**
         * determines if a peak intersects a range, simply
         * 1. build the range the peak would have if all were at the
         *    maximum intensity value
         * 2. build the range the peak would have if all were at the
         *    minimum intensity value
         * 3. if these overlap the given range -> the peak is 'in range'
         *
         * @return true if compound overlaps range
         */
        private final boolean matchesContinuous (PeakCompound contCompound)
        {
            Preconditions.checkNotNull(contCompound);
            Preconditions.checkNotNull(range);

            boolean matches = false;

            int size = contCompound.size();
            for (int i = 0; i < size; i++)
            {
                double maxAmpl = Double.NEGATIVE_INFINITY;
                double minAmpl = Double.POSITIVE_INFINITY;

                // The peak count for cluster i comes from AbstractPeakCompound, so every
                // PeakCompound passed here must also be an AbstractPeakCompound.
                int maxIdx = ((AbstractPeakCompound)contCompound).getPeakCount(i);
                
                // With zero peaks the loop never runs, so maxAmpl stays at -infinity and minAmpl
                // at +infinity.
                for (int j = 0; j < maxIdx; j++)
                {
                    double value = contCompound.valueAt(i, j);
                    if (value > maxAmpl)
                    {
                        maxAmpl = value;
                    }
                    if (value < minAmpl)
                    {
                        minAmpl = value;
                    }
                }
                
                double peakMam = contCompound.midpoint(i);
                DoubleRange peakRange = contCompound.rangeAt(i);

                double maxDeltaPos = peakRange.getUpper() - peakMam;
                double maxDeltaNeg = peakMam - peakRange.getLower();

                // Example: values 1.0 to 1.2, midpoint 2.0 and range 1.9 to 2.3 give top = 1.2 +
                // 0.3 = 1.5 and bot = 1.0 - 0.1 = 0.9.
                double top = maxAmpl + maxDeltaPos;
                double bot = minAmpl - maxDeltaNeg;

                // The range is built with top first and bot second, so the lower bound is passed
                // second.
                if (new DoubleRange(top, bot).overlaps((Range)range))
                {
                    matches = true;
                    break;
                }
            }
            return matches;
        }
    }
}
