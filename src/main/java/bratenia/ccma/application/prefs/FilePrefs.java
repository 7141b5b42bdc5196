/*
 * Keeps the override file's raw text and, as a TreeMap, only those entries of it that are known
 * prefs converted to their default's type. load reads the file and setContents replaces the text;
 * both go through parseContents, which rebuilds the map from scratch. save persists the text, not
 * the map, so removing a key from the map leaves the saved file unchanged.
 */
package bratenia.ccma.application.prefs;

import bratenia.ccma.application.AppPaths;
import bratenia.util.Strings;
import bratenia.util.command.GraphicsThreads;
import bratenia.util.file.PathUtil;
import bratenia.util.log.Log;

import java.io.StringReader;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Iterator;
import java.util.Map;
import java.util.TreeMap;

/*
 * Prefs overridden in the override file -- keeps the text of the file and
 * the known prefs parsed from it.
 */
public final class FilePrefs
extends TreeMap
implements PrefStore {


    /**
     * Null until a read succeeds or setContents is called; getContents turns null into an empty
     * string.
     */
    private String fileContents = null;


    //constructor
    FilePrefs() {
    }


    @Override
    public void load() {
        Path file = AppPaths.getPrefsOverrideFile();

        try {
            if ( Files.exists(file) ) {
                // The read is capped at 1024 * 1024; if the file doesn't exist the previous text
                // is kept.
                fileContents = PathUtil.readTextLimited(file, StandardCharsets.UTF_8, 1024 * 1024);
            }
        } catch (Throwable thr) { // logged, not rethrown
            Log.logWithCause("Couldn't read " + file, thr);
            fileContents = null;
        }

        // Runs even after a failed read, so the map is cleared rather than left with stale
        // entries.
        parseContents();
    }


    @Override
    public void save() {
        GraphicsThreads.checkGraphicsThread(false);

        Path file = AppPaths.getPrefsOverrideFile();
        if (Strings.isBlank(fileContents)) {
            // Blank text means no overrides, so the file is deleted instead of written empty.
            PathUtil.deleteFile(file);
        } else {
          try {
            PathUtil.writeText(file, StandardCharsets.UTF_8, fileContents);
          } catch (Throwable thr) {
            //logged, not rethrown
            Log.logWithCause("WARNING: couldn't write file: " + file, thr);
          }
        }
    }


    public void setContents(final String newContents) {
        fileContents = newContents;
        parseContents();
    }


    public String getContents() {
        return (fileContents == null) ? "" : fileContents;
    }


    //private
    private void parseContents() {
        // Cleared first, so keys that vanished from the text also vanish from the map.
        clear();

        if (Strings.isBlank(fileContents)) return;

        StringReader sr = new StringReader(fileContents);
        Map props = PropertyFiles.parseProperties(sr);
        for (Iterator iterator = props.keySet().iterator(); iterator.hasNext();) {
            String key = (String) iterator.next();

            // Unknown keys are dropped silently; a known key whose text won't convert, e.g. 'abc'
            // for an Integer pref, gets null from parseValue and is skipped too.
            if (PrefDefaults.hasPref(key)) {
                final Object value = PrefDefaults.parseValue(key,
                                       (String)props.get(key));
                if (value != null) {
                    assert (PrefDefaults.hasPref(key));
                    put(key, value);
                }
            }
        }
        sr.close();

    }

}
