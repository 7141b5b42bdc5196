package bratenia.ccma.application.prefs;

import bratenia.ccma.application.AppPaths;
import bratenia.util.GuiUtils;
import bratenia.util.command.GraphicsThreads;
import bratenia.util.file.PathUtil;

import com.google.common.collect.Maps;

import java.awt.Color;
import java.util.Iterator;
import java.util.Map;
import java.util.Set;
import java.util.SortedMap;
import java.util.TreeSet;
import java.util.concurrent.CopyOnWriteArraySet;

/******************************************************************************
 * This class is a front to all of the preferences of the application. It
 * keeps the consumers of these properties from any knowledge of where the
 * data is coming from.
 * 
 * How does this work?:
 * <ol>
 *     <li>A call to {@link #load()} reads in the preferences. A value is looked
 *         up first in the JVM system properties, then in the override file, then
 *         in the user prefs file, and finally in the factory defaults. Every known
 *         pref has a factory default.</li>
 *     <li> Only one method is used for returning any type of value:
 *           {@link #getValue} which returns an Object.</li>
 *     <li> All of the typed get methods cast the Object as appropriate. These
 *           methods include {@link #getBoolean(String)},
 *           {@link #getDouble(String)}, {@link #getString(String)}.</li>
 * </ol><p>
 * 
 *  Also note that there is more than one map used! See also the respective
 *   classes: DefaultPrefs, UserPrefs, FilePrefs and SystemPropertyMap.
 *******************************************************************************
 */

public final class Prefs {

    /**
     * Singleton instance of this class
     */
    private final static Prefs INSTANCE = new Prefs();

    /**
     * Maps a pref name to the set of listeners for exactly that name.
     */
    private final SortedMap listenersByKey = Maps.newTreeMap();
    private final Set globalListeners = new CopyOnWriteArraySet();

    private boolean loaded = false;
    private boolean saved = false;

    //THE prefs, in the order in which they are checked to determine
    //the current value -- i.e. JVM override, file override, user
    //file, factory default.
    private final PrefStore systemProps;
    private final FilePrefs fileOverrides;
    private final PrefStore userPrefs;
    /**
     * Lookup order is systemProps, fileOverrides, userPrefs, defaults; getValue depends on it.
     */
    private final PrefStore defaults = new DefaultPrefs();


    private Prefs() {

        userPrefs = new UserPrefs();
        systemProps = new SystemPropertyMap();
        fileOverrides = new FilePrefs();

    }


    /**********************************************************
     * Reads the preferences. May only be called once, and not
     * after {@link #save()}.
     */
    public final static void load() {
        // The saved flag also blocks a reload after save, so a load never replaces settings that
        // were already written.
        if (INSTANCE.loaded || INSTANCE.saved) {
            throw new IllegalStateException("You can't call this method twice");
        }

        INSTANCE.systemProps.load();
        INSTANCE.fileOverrides.load();
        INSTANCE.userPrefs.load();
        INSTANCE.defaults.load();

        INSTANCE.loaded = true;
    }


    /**********************************************************
     * MUST be called at shutdown. If this method isn't called, the
     * user's settings will be lost!
     */
    public final static void save() {
        if (!INSTANCE.loaded) {
            throw new IllegalStateException("You haven't yet called loadPrefs()");
        }

        // Listeners are told first so they can store their state as prefs before the user file is
        // written.
        notifyListeners("prefs.about.to.save");

        INSTANCE.defaults.save();
        INSTANCE.userPrefs.save();
        INSTANCE.fileOverrides.save();
        INSTANCE.systemProps.save();

        INSTANCE.saved = true;
    }


    /**********************************************************
     * This method allows a PrefListener to register
     * itself for any and all prefs changed events. Note that
     * you must call {@link #removeListener(PrefListener)}! when you are
     * done listening for prefs changed events!
     */
    public final static void addGlobalListener(PrefListener listener) {
        if (listener != null) INSTANCE.globalListeners.add(listener);
    }


    /**********************************************************
     * This method allows a PrefListener to register itself to be
     * notified when an event is fired to indicate that a
     * particular (specific) preference has changed. Use
     * this method when your object only needs to know about
     * certain changes.
     */
    public final static void addListener(PrefListener listener, String key) {
        // A null key would never be notified, since notifyListeners rejects null; global listeners
        // use addGlobalListener.
        if (key == null) throw new IllegalArgumentException("Use universal pref listener!");

        if (listener != null) {
            Set set = (Set) INSTANCE.listenersByKey.get(key);
            if (set == null) {
                set = new CopyOnWriteArraySet();
                INSTANCE.listenersByKey.put(key, set);
            }
            set.add(listener);
        }
    }


    /**********************************************************
     * This method allows a PrefListener to remove itself from the
     * list (or lists) for which it was registered.
     * Note that this call removes the listener if it was registered
     * under more than one key or was registered as a global
     * listener.
     */
    public final static void removeListener(PrefListener listener) {
        if (listener != null) {
            for (Iterator itor = INSTANCE.listenersByKey.keySet().iterator(); itor.hasNext();) {
                String key = (String) itor.next();
                Set set = (Set) INSTANCE.listenersByKey.get(key);
                // Empty sets are left in the map; notifying then just loops over nothing.
                set.remove(listener);
                assert (!set.contains(listener));
            }
            INSTANCE.globalListeners.remove(listener);
        }
    }


        /******************************************************************
         * Notifies, on the graphics thread, the listeners registered for
         * exactly 'key' and then all global listeners that the preference
         * property described by 'key' has changed.
         */
    private static final void notifyListeners(final String key) {
        if (key == null) throw new IllegalArgumentException();

        //get the listeners for events fired for this specific key!
        //If none are registered, just go on to the next part of the method.
        final Set listeners = (Set) INSTANCE.listenersByKey.get(key);

        // The listener sets are read inside the Runnable, so listeners added or removed before it
        // runs are seen there.
        GraphicsThreads.runOnGraphicsThread(new Runnable() {

            @Override
            public void run() {
                if (listeners != null) {
                    for (final Iterator listenerIter = listeners.iterator(); listenerIter.hasNext();) {
                        final PrefListener listener = (PrefListener) listenerIter.next();
                        listener.prefChanged(key);
                    }
                }

                //now, notify the listeners interested in ALL preference changes.
                for (final Iterator allListenerIter = INSTANCE.globalListeners.iterator(); allListenerIter.hasNext();) {
                    final PrefListener listener = (PrefListener) allListenerIter.next();
                    listener.prefChanged(key);
                }
            }//run method
        });
    }


    /**********************************************************
     * Returns the value of the specified property. If the property is
     * not known (i.e. there is no entry in the defaults map for this key)
     * the IllegalArgumentException is thrown.
     */
    public final static boolean getBoolean(String key) {
        Object value = getValue(key);
        // A type mismatch throws; an Integer pref read with getLong fails rather than widening.
        if (value instanceof Boolean) return ((Boolean) value).booleanValue();
        throw new UnsupportedOperationException("The preference '" + key + "' is not Boolean," +
                " it's a " + PrefDefaults.typeOf(key).getSimpleName());
    }


    /**********************************************************
     * Returns the value of the specified property. If the property is
     * not known (i.e. there is no entry in the defaults map for this key)
     * the IllegalArgumentException is thrown.
     */
    public final static int getInt(String key) {
        Object value = getValue(key);
        if (value instanceof Integer) return ((Integer) value).intValue();
        throw new UnsupportedOperationException("The preference '" + key + "' is not an Integer," +
                " it's a " + PrefDefaults.typeOf(key).getSimpleName());
    }


    /**********************************************************
     * Returns the value of the specified property. If the property is
     * not known (i.e. there is no entry in the defaults map for this key)
     * the IllegalArgumentException is thrown.
     */
    public final static long getLong(String key) {
        Object value = getValue(key);
        if (value instanceof Long) return ((Long) value).longValue();
        throw new UnsupportedOperationException("The preference '" + key + "' is not a Long," +
                " it's a " + PrefDefaults.typeOf(key).getSimpleName());
    }


    public final static Color getColor(String key) {
        // The int is passed as packed RGB with no alpha, so alpha is dropped; 0xFF0000 gives red.
        return new Color(getInt(key));
    }


    /**********************************************************
     * Returns the value of the specified property. If the property is
     * not known (i.e. there is no entry in the defaults map for this key)
     * the IllegalArgumentException is thrown.
     */
    public final static double getDouble(String key) {
        Object value = getValue(key);
        if (value instanceof Double) return ((Double) value).doubleValue();
        throw new UnsupportedOperationException("The preference '" + key + "' is not a Double," +
                " it's a " + PrefDefaults.typeOf(key).getSimpleName());
    }


    /**********************************************************
     * Returns the value of the specified property. If the property is
     * not known (i.e. there is no entry in the defaults map for this key)
     * the IllegalArgumentException is thrown.
     */
    public final static String getString(String key) {
        Object value = getValue(key);
        if (value instanceof String) return (String) value;
        throw new UnsupportedOperationException("The preference '" + key + "' is not a String," +
                " it's a " + PrefDefaults.typeOf(key).getSimpleName());
    }


    /*******************************************************************
     * This method looks for the preference first in the system list (i.e. command line
     * properties), then in the overrides file, then in the user defined map, then
     * in the defaults. An unknown preference throws an IllegalArgumentException.
     */
    private final static Object getValue(String key) {

        // Unknown keys throw here; each store lookup below then only sees known keys.
        if (!PrefDefaults.hasPref(key)) throw new IllegalArgumentException("Unrecognized Preference: " + key);

        Object value = null;

        //check whether this is a system override
        if (value == null) value = INSTANCE.systemProps.get(key);

        //check whether this is a file override
        if (value == null) value = INSTANCE.fileOverrides.get(key);

        //check in our local map -- i.e. persistent user prefs
        if (value == null) value = INSTANCE.userPrefs.get(key);

        //check for the factory default
        if (value == null) value = INSTANCE.defaults.get(key);

        // Every known pref has a non-null default, so the chain always finds a value.
        assert (value != null) : "preference doesn't have a default??";
        assert (GuiUtils.safeEquals(value.getClass(), PrefDefaults.typeOf(key)));

        return value;
    }


    /********************************************************************
     * Sets the preference 'key' to 'value' in the user prefs, dropping any
     * system or file override of it. A null value removes the user setting.
     * The value must be an instance of the preference's type. Listeners are
     * notified only if the effective value changed.
     */
    public final static void setValue(final String key, final Object value) {

        if (!PrefDefaults.hasPref(key)) throw new IllegalArgumentException("Unrecognized Preference: " + key);

        //get the previous value. If the new value is the SAME as this, don't bother with listeners...
        Object previous = getValue(key);
        assert (previous != null);

        //remove it if it exists (i.e. if it's a system or file override)
        INSTANCE.systemProps.remove(key);
        INSTANCE.fileOverrides.remove(key);

        //the set command as the value for this key
        if (value == null) {
            // A null value drops the user setting, so the pref reverts to its factory default.
            INSTANCE.userPrefs.remove(key);
        } else {

            Class type = PrefDefaults.typeOf(key);
            assert (type != null);

            // An exact class match is needed; setting an Integer pref with a Long throws.
            if (value.getClass().equals(type)) {
                INSTANCE.userPrefs.put(key, value);
            } else throw new UnsupportedOperationException("The property '" + key + "' is an instance of " + type
                    + ", so it can't be set as though it were an instance of " + value.getClass());
        }

        // Compares effective values, so setting a pref to its current value sends no notice.
        boolean changed = !GuiUtils.safeEquals(getValue(key), previous);

        //only notify if it's different from before
        if (changed) notifyListeners(key);
    }


    /****************************************************************
     * Set the preference named by <code>key</code> to have a
     * <code>double</code> value equal to <code>value</code>.
     */
    public final static void setDouble(final String key, final double value) {
        setValue(key, new Double(value));
    }


    /**
     * Set the preference named by <code>key</code> to have a
     * <code>boolean</code>  value equal to <code>value</code>.
     */
    public final static void setBoolean(final String key, final boolean value) {
        setValue(key, new Boolean(value));
    }


    /**
     * Set the preference named by <code>key</code> to have an
     * <code>int</code> value equal to <code>value</code>.
     */
    public final static void setInt(final String key, final int value) {
        setValue(key, new Integer(value));
    }


    /**
     * Set the preference named by <code>key</code> to have a
     * <code>long</code> value equal to <code>value</code>.
     */
    public final static void setLong(final String key, final long value) {
        setValue(key, new Long(value));
    }


    public final static void setColor(final String key, final Color color) {
        // getRGB packs alpha into the high byte, so an opaque color is stored as a negative int.
        setValue(key, new Integer(color.getRGB()));
    }


    public final static boolean isKnown(final String key) {
        return PrefDefaults.hasPref(key);
    }


    /**
     * Return true if the current value of this preference equals the factory
     * default value, false otherwise -- no matter whether the current value
     * comes from the system properties, the overrides file or the user file.
     */
    public final static boolean isDefault(final String key) {
        Object value = getValue(key);
        // Compares against the factory default, not the user file, so a system override equal to
        // the default still counts as default.
        return value.equals(INSTANCE.defaults.get(key));
    }


    /**
     * Replaces the contents of the overrides file and notifies the listeners
     * of every pref whose value changed.
     *
     * @param contents The text of a preferences file.
     */
    public final static void setFileOverride(final String contents) {
        // Every current value is saved first, so only prefs whose value changes are reported.
        Map hold = Maps.newHashMap();
        for (Iterator iterator = PrefDefaults.getDefaults().keySet().iterator(); iterator.hasNext();) {
            String key = (String) iterator.next();
            hold.put(key, getValue(key));
        }

        // Overrides below the file, like system properties, can hide the change; those keys are
        // not notified.
        INSTANCE.fileOverrides.setContents(contents);

        //notify listeners for any prefs whose values changed
        for (Iterator iterator = PrefDefaults.getDefaults().keySet().iterator(); iterator.hasNext();) {
            String key = (String) iterator.next();
            if (!GuiUtils.safeEquals(hold.get(key), getValue(key))) {
                notifyListeners(key);
            }
        }
    }


    /**
     * Get the text of the overrides file.
     *
     * @return The text of a preferences file.
     */
    public final static String getFileContents() {

        return INSTANCE.fileOverrides.getContents();

    }


    /**
     * Produces a list of the preference settings, suitable for display by the
     * developers.
     *
     */
    public static final StringBuffer describe() {
        final StringBuffer buffer = new StringBuffer();

        //Collect the names of all the defaults, removing them as they show up
        final PrefStore defaultPrefs = INSTANCE.defaults;
        final Set unset = new TreeSet(defaultPrefs.keySet());

        //first check the JVM system property overrides
        final PrefStore systemValues = INSTANCE.systemProps;
        if (!systemValues.isEmpty()) {

            buffer.append("Overriden by JVM System Properties: \n");
            for (Iterator itor = systemValues.keySet().iterator(); itor.hasNext();) {
                String key = (String) itor.next();
                buffer.append("   " + describePref(key) + "\n");
            }
            buffer.append("\n");
            unset.removeAll(systemValues.keySet());
        }

        //next, the overrides file
        final PrefStore fileValues = INSTANCE.fileOverrides;
        if (!fileValues.isEmpty()) {
            buffer.append("Overridden in '" + PathUtil.getBaseName(AppPaths.getPrefsOverrideFile()) + "' File: \n");
            for (Iterator itor = fileValues.keySet().iterator(); itor.hasNext();) {
                String key = (String) itor.next();
                buffer.append("   " + describePref(key) + "\n");
            }//for each setting in file
            buffer.append("\n");
            unset.removeAll(fileValues.keySet());
        }

        final PrefStore userValues = INSTANCE.userPrefs;
        if (!userValues.isEmpty()) {
            buffer.append("Set by Application in '" + PathUtil.getBaseName(AppPaths.getPrefsFile()) + "' File: \n");
            for (Iterator itor = userValues.keySet().iterator(); itor.hasNext();) {
                String key = (String) itor.next();
                // User entries equal to the default stay in unset and are listed with the defaults
                // instead.
                if (!isDefault(key)) { // check if it's different from the factory default
                    buffer.append("   " + describePref(key) + "\n");
                    unset.remove(key);
                }
            }
            buffer.append("\n");
        }

        //now, the leftovers -- both unset and ones from the user file that are unchanged
        if (!unset.isEmpty()) {
            buffer.append("Not Set (i.e. Using Default Values):\n");
            for (Iterator iterator = defaultPrefs.keySet().iterator(); iterator.hasNext();) {
                String key = (String) iterator.next();
                if (unset.contains(key)) {
                    // Only checked when assertions are on.
                    assert (isDefault(key));
                        buffer.append("   " + describePref(key) + "\n");
                    unset.remove(key);
                }
            }
            buffer.append("\n");
        }

        // The check keeps describe working if userPrefs is another PrefStore.
        if (INSTANCE.userPrefs instanceof UserPrefs) {
            //now, add any unknown prefs that we found in the user's preferences file
            UserPrefs up = (UserPrefs) INSTANCE.userPrefs;
            Map unknown = up.getUnknownPrefs();
            if (!unknown.isEmpty()) {
                buffer.append("Unknown Prefs found in '" + PathUtil.getBaseName(AppPaths.getPrefsFile()) + "' File: \n");
                for (Iterator iterator = unknown.keySet().iterator(); iterator.hasNext();) {
                    String key = (String) iterator.next();
                    buffer.append("   " + key + " --> " + unknown.get(key) + "\n");
                }
            }
        }

        // Every default is listed in exactly one section before this point.
        assert (unset.isEmpty());

        return buffer;
    }


    /**
     * Helper method that describes the preference in the form:
     * <i>name</i> --> <i>value</i>.
     *
     * @param key the name of the pref
     * @return "key" --> "value" (like "a.pref.name --> something cool")
     */
    public static final String describePref(String key) {
        String value = "[NOT SET]";
        try {
            // Unknown keys throw in getValue and are shown as "[NOT SET]".
            value = getValue(key).toString();
        } catch (Exception e) {
        }
        return key + " --> " + value;
    }

}
