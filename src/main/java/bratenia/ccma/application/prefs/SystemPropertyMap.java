package bratenia.ccma.application.prefs;

import bratenia.util.Strings;

import java.util.Enumeration;
import java.util.Properties;
import java.util.TreeMap;

/**
 * A data store for the (read-only) subset of System properties represented by the preference
 * keys known to {@link PrefDefaults}.
 */
public final class SystemPropertyMap extends TreeMap implements PrefStore {

    SystemPropertyMap() {
    }

    /**
     * Loads this instance from existing sources.
     */
    @Override
    public void load() {
        // Starts from an empty map so a property removed since the last load does not linger here.
        clear();

        Properties props = System.getProperties();
        Enumeration propNames = props.keys();
        while (propNames.hasMoreElements()) {
            String propName = (String) propNames.nextElement();
            if (propName == null) {
                continue;
            }
            // Keys are matched trimmed and lower-cased, so " Foo.Bar " on the command line finds
            // the preference "foo.bar"; the stored key is this normalized form.
            String propNameTmp = propName.trim().toLowerCase();
            if (!PrefDefaults.hasPref(propNameTmp)) {
                continue;
            }
            // The value is read with the original, untrimmed name, since that is the key the
            // properties actually hold.
            String propValue = (String) props.get(propName);
            // A blank value is skipped rather than stored, so it never overrides a default with
            // nothing.
            if (Strings.isBlank(propValue)) {
                continue;
            }
            Object pref = PrefDefaults.parseValue(propNameTmp, propValue);
            // A value that parseValue rejects (null) is left out rather than stored.
            if (pref != null) {
                put(propNameTmp, pref);
            }
        }
        // any spelling of the debug properties turns the platform debug flags on
        String debug1 = System.getProperty("debug");
        String debug2 = System.getProperty("DEBUG");
        String debug3 = System.getProperty("Debug");
        // Only presence counts: -Ddebug=false still turns the flag on.
        boolean setDebugFlag = (debug1 != null || debug2 != null || debug3 != null);
        if (setDebugFlag) {
            // Written after the loop, so this overrides any value parsed for the same key above.
            put("platform.debug.mode", true);
        }
        String debugMem1 = System.getProperty("debugmem");
        String debugMem2 = System.getProperty("DEBUGMEM");
        boolean setDebugMemFlag = (debugMem1 != null || debugMem2 != null);
        if (setDebugMemFlag) {
            put("platform.debug.mem", true);
        }
    }

    /**
     * System properties are never written back.
     */
    @Override
    public void save() {
        // no impl.
    }
}
