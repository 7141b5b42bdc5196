package bratenia.ccma.application.prefs;

import bratenia.ccma.application.AppPaths;
import bratenia.util.file.PathUtil;
import bratenia.util.log.Log;

import com.google.common.base.Preconditions;
import com.google.common.collect.Maps;

import java.io.LineNumberReader;
import java.io.Reader;
import java.io.Writer;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Iterator;
import java.util.Map;
import java.util.SortedMap;

/**
 * Contains static utility methods used to read/write property files.
 */
final class PropertyFiles
{


    //The head of each file -- cannot be modified!
    private final static String HEADER = new StringBuilder()
        .append( "// WARNING:  AUTOMATICALLY GENERATED FILE -- DO NOT EDIT!" )
            .append( PathUtil.LINE_SEPARATOR )
        .append( "//" )
            .append( PathUtil.LINE_SEPARATOR )
        .append( "// If you want to manually override some preferences, copy the ones" )
            .append( " you want" )
            .append( PathUtil.LINE_SEPARATOR )
        .append( "// to change into a file called '" )
            .append( PathUtil.getBaseName(AppPaths.getPrefsOverrideFile()) )
            .append( "', and edit them there." )
            .append( PathUtil.LINE_SEPARATOR )
            .append( PathUtil.LINE_SEPARATOR )
        .toString();


    /**
     * Use when a property file needs to be saved. If the file can't be saved
     * for whatever reason, the error is logged and false is returned.
     *
     * @param propsFile The file to save.
     * @param props A map of values to save---keys sorted by default
     * @param groupEntries If true, "entries" (key, value pairs) are
     *   separated by empty lines when the text before the first
     *   "." (dot) is different than the one encountered in the previous line.
     *   Otherwise, there is no empty line added.
     * @return true if the file was written out successfully, otherwise
     *   false is returned.
     */
    public static boolean writeProperties(final Path propsFile, final SortedMap props, final boolean groupEntries)
    {

        Preconditions.checkNotNull ( propsFile );
        Preconditions.checkNotNull ( props     );

        boolean okay = false;
        try ( Writer out = Files.newBufferedWriter(propsFile, StandardCharsets.UTF_8) ) {
            out.write( HEADER );

            String lastKey = "";
            String currentKey = null;
            String key = null;
            String value = null;
            for ( Iterator propsItor = props.keySet().iterator(); propsItor.hasNext(); ) {
                String rawKey = (String) propsItor.next();
                value = ( (String) props.get(rawKey) ).trim();
                key = rawKey.trim();
                if ( ! "".equals(key) && ! "".equals(value) ) {
                    if ( groupEntries ) {
                        int idx = key.indexOf('.');
                        if ( idx > 0 ) {
                            currentKey = key.substring(0, idx);
                            if ( !currentKey.equals(lastKey) ) {
                                out.write(PathUtil.LINE_SEPARATOR);
                                lastKey = currentKey;
                            }
                        }
                    }

                    out.write(key + "=" + value + PathUtil.LINE_SEPARATOR);
                }
            }

            okay = true;
        } catch ( Exception e ) {
            Log.logWithCause("ERROR saving property file: " + propsFile, e);
        }

        return okay;
    }


    /**
     * Reads a file as a property file--i.e. each line is key=value.
     * An empty map is returned if an error occurs.
     *
     * @param propsFile The file to read.
     */
    public static SortedMap readProperties(final Path propsFile)
    {
        Preconditions.checkNotNull(propsFile);

        SortedMap props = Maps.newTreeMap();
        try ( Reader in = PathUtil.openReader(propsFile, StandardCharsets.UTF_8) ) {
                props.putAll( parseProperties(in) );
        } catch ( Exception e ) {
            Log.logWithCause("ERROR reading property file: " + propsFile, e);
        }
        return props;
    }

    /**
     * Reads in properties from a reader - useful for reading from strings, URLs, etc...
     *
     * @param in The reader to read from; it is not closed here.
     */
    public static Map parseProperties(final Reader in) {
        Map props = Maps.newHashMap();

        LineNumberReader bin = new LineNumberReader(in);
        try {
            String line = null;
            int idx = -1, len = 0;
            do {
                line = bin.readLine();
                if ( line != null ) {
                    line = line.trim();
                    // skip blank lines and comments
                    if ( ! "".equals(line) && ! line.startsWith("//") ) {
                        idx = line.indexOf('=');
                        len = line.length();
                        if ( idx > 0 && idx <= len - 2 ) {
                            final String key = line.substring(0, idx);
                            final String value = line.substring(idx + 1, len);
                            props.put(key.trim(), value.trim());
                        }
                    }
                }
            } while ( line != null );
        } catch ( Exception thr ) {
            Log.logWithCause("ERROR parsing properties:", thr);
            props.clear ( );
        }

        return props;
    }

}
