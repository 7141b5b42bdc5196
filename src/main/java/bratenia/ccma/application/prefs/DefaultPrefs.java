/*
 * Presents the shared table of factory defaults from PrefDefaults as a read-only PrefStore. Every
 * query and sorted-map view is delegated to PrefDefaults.getDefaults(), load and save do nothing,
 * and every mutator throws UnsupportedOperationException. The class holds no state of its own, so
 * all instances see the same entries. Prefs consults it last, after the system, file and user
 * stores.
 */
package bratenia.ccma.application.prefs;

import java.util.Collection;
import java.util.Comparator;
import java.util.Map;
import java.util.Set;
import java.util.SortedMap;

/*
 * If a preference isn't overridden in the JVM, in the override file, or
 * in the user file, we fall back to the built-in defaults. This store is
 * read-only.
 */
public final class DefaultPrefs
implements PrefStore {


    //constructor
    DefaultPrefs() {
    }


    //PrefStore implementation

    @Override
    public void load() {
        //don't bother...
    }


    /**
     * Has no effect, so Prefs.save can call it in turn with the other stores without failing.
     */
    @Override
    public void save() {
        //unsupported...
    }


    //Map implementation stuff
    //override with read-only
    @Override
    public void clear() {
        throw new UnsupportedOperationException();
    }


    @Override
    public Object remove(final Object name) {
        throw new UnsupportedOperationException();
    }


    /**
     * Also the target of put(Object, Object), so both write paths end in the same exception.
     */
    public Object putValue(final String key, final Object value) {
        throw new UnsupportedOperationException();
    }


    @Override
    public void putAll(final Map all) {
        throw new UnsupportedOperationException();
    }


    @Override
    public boolean containsKey(final Object key) {
        return PrefDefaults.getDefaults().containsKey(key);
    }


    @Override
    public boolean containsValue(final Object value) {
        return PrefDefaults.getDefaults().containsValue(value);
    }


    @Override
    public Set entrySet() {
        return PrefDefaults.getDefaults().entrySet();
    }


    @Override
    public Object get(final Object key) {
        // Returns null for a key without a default, because the underlying map only holds known
        // prefs.
        return PrefDefaults.getDefaults().get(key);
    }


    @Override
    public boolean isEmpty() {
        return PrefDefaults.getDefaults().isEmpty();
    }


    @Override
    public Set keySet() {
        return PrefDefaults.getDefaults().keySet();
    }


    @Override
    public int size() {
        return PrefDefaults.getDefaults().size();
    }


    @Override
    public Collection values() {
        return PrefDefaults.getDefaults().values();
    }


    public String firstName(){
      // Keys are in natural String order, so this is the alphabetically smallest pref name; on an
      // empty map the underlying firstKey throws NoSuchElementException.
      return (String)PrefDefaults.getDefaults().firstKey();
    }


    public String lastName(){
      return (String)PrefDefaults.getDefaults().lastKey();
    }


    public SortedMap subPrefs(final String from, final String to) {
        // Views come from the unmodifiable map, so they reject writes too; from must not sort
        // after to.
        return PrefDefaults.getDefaults().subMap(from, to);
    }


    public SortedMap headPrefs(final String toKey) {
        return PrefDefaults.getDefaults().headMap(toKey);
    }


    public SortedMap tailPrefs(final String fromKey) {
        return PrefDefaults.getDefaults().tailMap(fromKey);
    }


    @Override
    public Comparator comparator() {
        return PrefDefaults.getDefaults().comparator();
    }


    @Override
    public Object lastKey() {
        return lastName();
    }


    @Override
    public Object firstKey() {
        return firstName();
    }


    @Override
    public SortedMap tailMap(Object fromKey) {
        // A non-String key fails here with ClassCastException before reaching the map.
        return tailPrefs((String) fromKey);
    }


    @Override
    public SortedMap headMap(Object toKey) {
        return headPrefs((String) toKey);
    }


    @Override
    public SortedMap subMap(Object fromKey, Object toKey) {
        return subPrefs((String) fromKey, (String) toKey);
    }


    @Override
    public Object put(final Object key, final Object value) {
        return putValue((String) key, value);
    }

}
