package bratenia.ccma.application.prefs;

import bratenia.ccma.application.AppPaths;
import bratenia.util.GuiUtils;
import bratenia.util.log.Log;

import com.google.common.collect.Lists;
import com.google.common.collect.Maps;

import java.lang.reflect.Method;
import java.nio.file.Path;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.Iterator;
import java.util.Map;
import java.util.SortedMap;
import java.util.TreeMap;

/*
 * "User" prefs are what the application itself persists in the prefs file.
 * Entries of the file that aren't known prefs are kept and written back.
 */
public final class UserPrefs
extends TreeMap
implements PrefStore {


    private final SortedMap unknownPrefs = Maps.newTreeMap();


    //constructor
    UserPrefs() {
    }


    @Override
    public void load() {
        // Clears the known prefs only; unknownPrefs is not cleared, so it keeps entries from
        // earlier loads.
        clear();

          final Path prefs = AppPaths.getPrefsFile();
          assert (prefs != null);
          final Map props = PropertyFiles.readProperties(prefs);
          for (final Iterator itor = props.keySet().iterator(); itor.hasNext();) {
            final String key = (String) itor.next();
            final String value = (String) props.get(key);
            // A null result means unknown key or unparsable value; either way the raw text is kept
            // and written back on save.
            final Object prefValue = PrefDefaults.parseValue(key, value);
            if (prefValue != null) { //is this a known preference?
                assert (PrefDefaults.hasPref(key));
                put(key, prefValue);
            } else {
                unknownPrefs.put(key, value);
            }
        }
    }


    @Override
    public void save() {
        //first, collect the list of preferences that will be excluded
        Collection hiddenPrefs = collectHiddenPrefs();

        // Built as a TreeMap so the file is written sorted by pref name, which makes the grouping
        // by prefix work.
        TreeMap out = Maps.newTreeMap();
        Map defaults = PrefDefaults.getDefaults();
        for (Iterator iterator = defaults.keySet().iterator(); iterator.hasNext();) {
            String key = (String) iterator.next();
            Object value = get(key);
            // A pref never set by the user counts as default as well.
            boolean isDefault =  (value == null || GuiUtils.safeEquals(value, defaults.get(key)) );
            // Hidden prefs are written only when they differ from the default; all other known
            // prefs are always written, defaults included.
            if ( ! hiddenPrefs.contains(key) || ! isDefault ) {
                if (value == null) value = defaults.get(key);
                if (value != null) {
                    out.put(key, value.toString());
                }
            }
        }

        //add any unknown prefs read in when they were loaded
        out.putAll(unknownPrefs);

        //Write file; a failure is only logged.
        final boolean okay = PropertyFiles.writeProperties(AppPaths.getPrefsFile(), out, true);
        // Failure only logs, so shutdown continues even if the user file can't be written.
        if ( ! okay )
            Log.log("WARNING: could not write user preferences file");
    }


    /* returns the unknown prefs read in when the file was loaded. The returned map
       is unmodifiable.
     */
    Map getUnknownPrefs() {
        return Collections.unmodifiableMap(unknownPrefs);
    }


    //PRIVATE
    private Collection collectHiddenPrefs() {
        Collection hiddenPrefs = Lists.newArrayList();
        for (Iterator iter = PrefDefaults.prefClasses.iterator(); iter.hasNext(); ) {
            Class prefClass = (Class)iter.next();
            try {
                Method method = prefClass.getMethod("getHiddenPrefs");
                // The method is static, so the receiver argument is ignored.
                String[] entries = (String[])method.invoke(prefClass);
                hiddenPrefs.addAll(Arrays.asList(entries));
            } catch (Throwable e) { //e.g. a pref class without getHiddenPrefs
                Log.logWithCause("Error building persistent prefs", e);
            }
        }
        assert (hiddenPrefs != null);
        return hiddenPrefs;
    }

}
