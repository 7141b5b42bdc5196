/*
 * Builds the sorted, unmodifiable table of every known pref name mapped to its factory default,
 * once at class initialization, by reflecting over the public static final fields of the listed
 * pref classes. The other methods answer questions against that table. hasPref tests membership,
 * typeOf derives a pref's type from the class of its default, and parseValue uses that type to
 * turn file text into a typed value. Because the type comes from the default, the default decides
 * both what Prefs.setValue accepts and how file text is converted.
 */
package bratenia.ccma.application.prefs;

import bratenia.ccma.application.prefs2.ImportDefaults;
import bratenia.ccma.application.prefs2.LibmanPrefKeys;
import bratenia.ccma.application.prefs2.LicmanPrefKeys;
import bratenia.ccma.application.prefs2.PlatformPrefKeys;
import bratenia.ccma.application.prefs2.ProcessorPrefKeys;
import bratenia.ccma.application.prefs2.ProfilerPrefKeys;
import bratenia.ccma.application.prefs2.RefEditorPrefs;
import bratenia.ccma.application.prefs2.SimulatorPrefs;
import bratenia.ccma.application.prefs2.ViewerDefaults;
import bratenia.util.Strings;
import bratenia.util.log.Log;

import com.google.common.collect.Maps;

import java.lang.reflect.Field;
import java.lang.reflect.Modifier;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.Iterator;
import java.util.Map;
import java.util.SortedMap;

/*******************************************************************************
 * This class has the sole purpose of <pre>
 * (1) creating the Map of default preferences, and
 * (2) handling basic pref manipulation
 *
 *     Providing low-level information (like type) for prefs.
 *       - note that there is no way to alter a pref at the low level!
 *
 *     Determining whether a Preference is a known Preference.
 *        - We don't allow properties to be set for unknown prefs.
 * </pre>
 *
 ******************************************************************************
 */

final class PrefDefaults {

    /**
     * buildDefaults scans these classes in list order, and UserPrefs asks each of them for
     * getHiddenPrefs; a pref name defined in two of them makes class initialization fail.
     */
    public static final Collection prefClasses = Collections.unmodifiableList(
            Arrays.asList(new Class[] {ImportDefaults.class,
                                       ViewerDefaults.class,
                                       LibmanPrefKeys.class,
                                       LicmanPrefKeys.class,
                                       RefEditorPrefs.class,
                                       PlatformPrefKeys.class,
                                       ProcessorPrefKeys.class,
                                       ProfilerPrefKeys.class,
                                       SimulatorPrefs.class}));

    //Preferences are stored and retrieved via a map. The keys are the exact values of the string keys
    //and the value is the preference's default value.
    private static final SortedMap defaults = Collections.unmodifiableSortedMap(buildDefaults());

    private PrefDefaults() { //no instances
    }

    /**
     * The wrapper rejects writes, so callers such as DefaultPrefs can't alter the defaults.
     */
    static final SortedMap  getDefaults() {
        return defaults;
    }

    /*
      Converts the string form of a known preference into an instance of its
      type. Returns null for unknown prefs, a null value, or a number that
      can't be parsed.
    */
    static final Object parseValue(final String key, final String value) {
        Object result = null;

        // An unknown key or a null value skips conversion and returns null, which FilePrefs and
        // UserPrefs treat as not a usable pref.
        if (hasPref(key) && value != null) {
            Class type = typeOf(key);
            try {
                if (type.equals(Boolean.class)) {
                    // Boolean.valueOf never fails: any text other than a case-insensitive 'true',
                    // e.g. 'yes', becomes false.
                    result = Boolean.valueOf(value);
                } else if (type.equals(Integer.class)) {
                    // Decimal text such as '42' converts; '4.2' or 'abc' throws
                    // NumberFormatException, which is caught below and turned into null.
                    result = new Integer(value);
                } else if (type.equals(Long.class)) {
                    result = new Long(value);
                } else if (type.equals(Float.class)) {
                    result = new Float(value);
                } else if (type.equals(Double.class)) {
                    result = new Double(value);
                } else if (type.equals(String.class)) {
                    result = value;
                } else throw new IllegalStateException("This should never happen!");
            } catch (NumberFormatException nfe) {
                Log.log("WARNING: couldn't convert '" + value + "' into instance of " + type
                         + " (preference '" + key + "')");
                result = null;
            }
        }
        return result;
    }


    static final Class typeOf(final String key) {
        // Unknown keys fail loudly here, unlike parseValue, which returns null for them.
        if (!hasPref(key)) throw new IllegalArgumentException("Unrecognized preference: " + key);

        Class type = String.class; //default!
        if (key != null) {
            Object value = defaults.get(key);
            // buildDefaults never stores a null default, so this fallback only guards; it would
            // make the type String.
            if (value == null) value = "";//most generic

            // The check order maps, e.g., a default of Integer 5 to Integer.class, and any
            // non-numeric, non-Boolean default to String.class.
            if (value instanceof Boolean) type = Boolean.class;
            else if (value instanceof Integer) type = Integer.class;
            else if (value instanceof Long) type = Long.class;
            else if (value instanceof Float) type = Float.class;
            else if (value instanceof Double) type = Double.class;
            else type = String.class;
        }

        return type;
    }


    public static boolean hasPref(final String key) {
        boolean want = false;
        // Keys that Strings.isBlank rejects are reported unknown without a map lookup.
        if (!Strings.isBlank(key)) want = defaults.containsKey(key);
        return want;
    }


    /*********************************************************************
     * Builds the default pref map from the public static final fields of
     * the pref classes: each String key field needs a matching DEFAULT_ field.
     */
    private static SortedMap buildDefaults() {
        // A natural-order TreeMap, so prefs are sorted by name; DefaultPrefs' firstKey, lastKey
        // and sub-maps depend on that.
        SortedMap result = Maps.newTreeMap();

        for (Iterator iter = prefClasses.iterator(); iter.hasNext();) {
            Class clazz = (Class)iter.next();
            // For each class, prefKeys maps a String field's name to its value, the pref name, and
            // defaultValues maps each DEFAULT_ field's name to its boxed value.
            Map<String, String> prefKeys = Maps.newHashMap();
            Map<String, Object> defaultValues = Maps.newHashMap();

            //Collect all of the Keys defined in this class
            for (Field field : Arrays.asList(clazz.getFields())) {
                final String name = field.getName();
                final Class type = field.getType();
                int modifiers = field.getModifiers();
                boolean isFinalStatic = Modifier.isStatic(modifiers)
                        && Modifier.isPublic(modifiers)
                        && Modifier.isFinal(modifiers);
                if ( isFinalStatic ) {
                    // DEFAULT_ fields are checked before the String test, so a String field named
                    // DEFAULT_X is a default, not a key.
                    if (name.startsWith("DEFAULT_")) {
                        Object value = fieldDefault(field);
                        // Only checked with assertions enabled; a null default is caught later as
                        // a missing default.
                        assert ( value != null );
                        defaultValues.put(name, value);
                        continue;
                    }

                    try {
                        // Constants of other types that aren't DEFAULT_ fields are ignored, so a
                        // pref class can hold helper constants.
                        if (type.equals(String.class)) {
                            prefKeys.put(name, (String)field.get(null));
                        }
                    } catch (IllegalAccessException iae) {
                        Log.log("Error building property defaults: " + iae);
                    }
                }
            }

            // Pairs keys with defaults by field name: a field FOO = "a.foo" with DEFAULT_FOO = 3
            // gives the entry a.foo -> Integer 3.
            for (Iterator iterator = prefKeys.keySet().iterator(); iterator.hasNext();) {
                String keyFieldName = (String) iterator.next();
                String prefName = prefKeys.get(keyFieldName);
                Object value = defaultValues.get("DEFAULT_" + keyFieldName);
                // result spans all classes scanned so far, so this catches a pref name repeated
                // across classes as well as within one.
                if (result.containsKey(prefName)) {
                    throw new UnsupportedOperationException("duplicate pref property encountered: " + prefName);
                }
                // Thrown during static initialization, so one key without a DEFAULT_ partner makes
                // the whole class fail to load.
                if (value == null) throw new UnsupportedOperationException("pref is missing its default: " + keyFieldName);
                // A String key field holding null is skipped without error.
                if (prefName != null && value != null) result.put(prefName, value);
            }

        }

        return result;
    }


    /**
     * Boxes primitive fields and returns wrapper or String fields as they are, so a wrapper field
     * holding null yields null.
     */
    private static Object fieldDefault ( Field field ) {
        if ( field == null ) {
            throw new IllegalArgumentException();
        }
        Class type = field.getType();
        Object result = null;
        try {
            if ( boolean.class.equals(type) ) {
                result = Boolean.valueOf(field.getBoolean(null));
            } else if ( Boolean.class.equals(type) ) {
                result = field.get(null);
            } else if ( float.class.equals(type) ) {
                result = Float.valueOf(field.getFloat(null));
            } else if ( Float.class.equals(type) ) {
                result = field.get(null);
            } else if ( double.class.equals(type) ) {
                result = Double.valueOf(field.getDouble(null));
            } else if ( Double.class.equals(type) ) {
                result = field.get(null);
            } else if ( int.class.equals(type) ) {
                result = Integer.valueOf(field.getInt(null));
            } else if ( Integer.class.equals(type) ) {
                result = field.get(null);
            } else if ( long.class.equals(type) ) {
                result = Long.valueOf(field.getLong(null));
            } else if ( Long.class.equals(type) ) {
                result = field.get(null);
            } else if ( String.class.equals(type) ) {
                result = field.get(null);
            } else {
                // Any other field type, e.g. char, makes initialization fail.
                throw new IllegalStateException(
                    "The field " + field.getName() + " must be either a String, " +
                    "Boolean, or Number!");
            }
        } catch ( IllegalAccessException iae ) {
            // On an access failure the result stays null, which buildDefaults then reports as a
            // missing default.
            Log.log("Error building property defaults: " + iae);
        }
        return result;
    }



}
