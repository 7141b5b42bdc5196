/*
 * Provides a fixed, read-only table of numeric expression variables keyed by name, built either
 * from constant defaults or from a FourierSpectrum. Each constructor fills a sorted map with the
 * same twelve names; si, sw, dssh and dssw copy the values of ppsi and ppsw. The Map methods
 * delegate to the wrapped map, and the Object-typed get, put and remove pass through their
 * Number-typed counterparts.
 */
package bratenia.ccma.compound;

import bratenia.ccma.application.ParameterRanges;
import bratenia.ccma.chemistry.PHValue;
import bratenia.ccma.spectrum.FourierSpectrum;

import com.google.common.base.Preconditions;
import com.google.common.collect.ImmutableSet;
import com.google.common.collect.Maps;

import java.util.Collection;
import java.util.Collections;
import java.util.Map;
import java.util.Set;
import java.util.SortedMap;

/**
 * Unmodifiable map of variable bindings for expressions, holding exactly the keys in <tt>KEYS</tt>.
 * Mutating methods throw an <tt>UnsupportedOperationException</tt>.
 */

public final class CompoundVariables
    implements Map
{
    /**
     * The assertion at the end of each constructor checks that the map's key set equals this set,
     * so adding a variable means changing this set and both constructors.
     */
    public static final Set KEYS = ImmutableSet.of("ph", "ppsw", "ppsi", "pphz", "true", "false",
                                                   "phdelta", "minxform", "dssh", "dssw", "sw", "si");
    private final SortedMap values;
    public CompoundVariables()
    {
        // A TreeMap keeps the keys in natural String order, which sets the iteration order of
        // keySet, values and entrySet.
        final SortedMap<String, Number> defValues = Maps.newTreeMap();
        defValues.put("ph",        PHValue.DEFAULT.getValue());
        defValues.put("ppsw",      10.0);
        defValues.put("ppsi",      20.0);
        defValues.put("pphz",       1.0);
        defValues.put("true",       1.0);
        defValues.put("false",      0.0);
        defValues.put("phdelta",    0.5);
        defValues.put("minxform",   ParameterRanges.halfWindowMin);
        // Aliases are read back from entries already put, so they must come after ppsi and ppsw;
        // with the defaults, si and dssh are 20.0 and sw and dssw are 10.0.
        defValues.put("si",         defValues.get("ppsi"));
        defValues.put("sw",         defValues.get("ppsw"));
        defValues.put("dssh",       defValues.get("ppsi"));
        defValues.put("dssw",       defValues.get("ppsw"));
        // The unmodifiable wrapper makes put, putAll, remove and clear throw
        // UnsupportedOperationException, including calls made through this class.
        values = Collections.unmodifiableSortedMap(defValues);
        assert values.keySet().equals(KEYS);
    }
    
    /**
     * The spectrum supplies ph, ppsw, ppsi, pphz and phdelta; true, false and minxform take the
     * same values as in the default constructor.
     */
    public CompoundVariables(final FourierSpectrum spectrum)
    {
        Preconditions.checkNotNull(spectrum);
        final SortedMap<String, Number> defValues = Maps.newTreeMap();
        defValues.put("ph",       spectrum.getPhase().getValue());
        defValues.put("ppsw",     spectrum.spanPoint());
        defValues.put("ppsi",     spectrum.widthPoint());
        defValues.put("pphz",     spectrum.hzPerPoint());
        defValues.put("true",     1.0);
        defValues.put("false",    0.0);
        defValues.put("phdelta",  spectrum.getPhUncertain());
        defValues.put("minxform", ParameterRanges.halfWindowMin);
        defValues.put("si",       defValues.get("ppsi"));
        defValues.put("sw",       defValues.get("ppsw"));
        defValues.put("dssh",     defValues.get("ppsi"));
        defValues.put("dssw",     defValues.get("ppsw"));
        values = Collections.unmodifiableSortedMap(defValues);
        assert values.keySet().equals(KEYS);
    }

    @Override
    public int size()
    {
        return values.size();
    }
    
    @Override
    public boolean isEmpty()
    {
        return values.isEmpty();
    }
    
    @Override
    public boolean containsKey(final Object key)
    {
        return values.containsKey(key);
    }

    @Override
    public boolean containsValue(final Object o)
    {
        return values.containsValue(o);
    }
    
    public Number getNumber(final Object key)
    {
        // Returns null for a name that is not in KEYS.
        return (Number) values.get(key);
    }

    public Number putNumber(final String key, final Number value)
    {
        return (Number) values.put(key, value);
    }

    @Override
    public Set keySet()
    {
        return values.keySet();
    }

    public Number removeNumber(final Object key)
    {
        throw new UnsupportedOperationException();
    }

    @Override
    public Collection values()
    {
        return values.values();
    }

    @Override
    public Set entrySet()
    {
        return values.entrySet();
    }

    @Override
    public void putAll(final Map t)
    {
        values.putAll(t);
    }

    @Override
    public void clear()
    {
        values.clear();
    }

    @Override
    public boolean equals(final Object o)
    {
        boolean result = false;
        if (o instanceof CompoundVariables) {
            // Only another CompoundVariables can be equal, so a plain Map holding the same entries
            // is not equal to this one.
            result = values.equals(((CompoundVariables)o).values);
        }
        return result;
    }

    @Override
    public int hashCode()
    {
        return values.hashCode();
    }

    @Override
    public Object remove(final Object key) { return removeNumber(key); }
    @Override
    public Object put(final Object key, final Object value) { return putNumber((String) key, (Number) value); }
    @Override
    public Object get(final Object key) { return getNumber(key); }
}
