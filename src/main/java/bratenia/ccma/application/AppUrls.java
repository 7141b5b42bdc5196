/*
 * Maps application modules to their online support pages and checks that the hard-coded addresses
 * carry the current build's version. At class load, a static block uses reflection to gather the
 * values of public static String fields into a read-only sorted set.
 */
package bratenia.ccma.application;

import bratenia.util.log.Log;

import com.google.common.collect.Sets;

import java.lang.reflect.Field;
import java.lang.reflect.Modifier;
import java.util.Collections;
import java.util.Set;

/**
 * Support URLs
 */

public final class AppUrls {
    /**
     * Filled once by the static block below and exposed only as an unmodifiable view.
     */
    private static final Set knownUrls;
    static {
        Set set = Sets.newTreeSet();
        // getFields returns only public fields, so private or non-String fields are skipped;
        // get(null) works because each field taken is static.
        for( Field field : AppUrls.class.getFields()) {
            if( Modifier.isStatic( field.getModifiers())
                && String.class.equals( field.getType())) {
                try {
                    String s = (String) field.get( null);
                    set.add( s);
                } catch( IllegalAccessException e) {
                    Log.logException( e);
                }
            }
        }
        // The union with an empty set is a view over the sorted set, wrapped so it cannot be
        // changed.
        knownUrls = Collections.unmodifiableSet( Sets.union( Sets.newHashSet(), set));
    }

    /**
     * Returns null for a null module and for modules without a support page.
     */
    public static String getSupportUrl( ModuleId module) {
        String url = null;
        if( module != null) {
            switch( module) {
            case PROFILER:
                url = "http://www.nmrsupport.example/support/nmrsuite/7.7/profiler"; //$NON-NLS-1$
                break;
            case PROCESSOR:
                url = "http://www.nmrsupport.example/support/nmrsuite/7.7/processor"; //$NON-NLS-1$
                break;
            case LIBMAN:
                url = "http://www.nmrsupport.example/support/nmrsuite/7.7/librarymanager"; //$NON-NLS-1$
                break;
            case CUSTOMIZER:
                url = "http://www.nmrsupport.example/support/nmrsuite/7.7/compoundbuilder"; //$NON-NLS-1$
                break;
            case SIMULATOR:
                url = "http://www.nmrsupport.example/support/nmrsuite/7.7/spinsimulator"; //$NON-NLS-1$
                break;
            case LAUNCHER:
            case LICMAN:
            case REFEDITOR:
            case PREFMAN:
                url = null;
                break;
            default:
                break;
            }
        }
        return url;
    }

    /**
     * Builds the profiler address from the build version: the full version for milestone builds,
     * otherwise the marketing number, lowercased. If it differs from the hard-coded address, the
     * expected and current forms are logged and IllegalStateException is thrown, so every
     * hard-coded address must be updated together.
     */
    public static void verifySupportUrls() {
        BuildInfo.ReleaseType releaseType = BuildInfo.getReleaseType();
        String version = releaseType == BuildInfo.ReleaseType.MILESTONE ?
            BuildInfo.formatVersion( true) : BuildInfo.formatMarketingNumber( true);
        String url = "http://www.nmrsupport.example/support/nmrsuite/" + version.toLowerCase() + "/profiler"; //$NON-NLS-1$

        // quick and dirty way to remind developers to check and update URLs
        if( !url.equals( "http://www.nmrsupport.example/support/nmrsuite/7.7/profiler")) {
            Log.log( "\nERROR: application URLs are out of date and must be updated in " //$NON-NLS-1$
                + AppUrls.class.getSimpleName()
                + ".java.\nFor example, '" //$NON-NLS-1$
                + "http://www.nmrsupport.example/support/nmrsuite/7.7/profiler" //$NON-NLS-1$
                + "' \nshould now be '" //$NON-NLS-1$
                + url + "', etc, etc.\n"); //$NON-NLS-1$
            throw new IllegalStateException();
        }
    }

    /**
     * Throwing here blocks instances even when the constructor is reached by reflection.
     */
    private AppUrls() {
        throw new UnsupportedOperationException();
    }
}
