/*
 * Works out where the application keeps its files: a per-user profile directory, a system-wide
 * profile directory, the install directory and a resources directory, with named files and folders
 * under each. initProfileDir must run first. It sets the profile root from a JVM property or an OS
 * data folder, checks that files can be created and read there, and decides whether resources come
 * from an external folder. Most getters resolve a fixed name against one of these roots and cache
 * it in a static field on first call. Getters under the profile throw through Preconditions while
 * the profile root is still null.
 */
package bratenia.ccma.application;

import static bratenia.ccma.application.prefs.Prefs.getString;
import static bratenia.ccma.application.prefs.Prefs.isDefault;
import static bratenia.util.OperatingSystem.isMac;
import static bratenia.util.OperatingSystem.isWindows;
import static bratenia.util.jna.win.WinShellUtils.getKnownFolderPath;
import static bratenia.util.log.Log.log;
import static bratenia.util.log.Log.logWithCause;
import static java.nio.file.Files.createDirectories;
import static java.nio.file.Files.createFile;
import static java.nio.file.Files.deleteIfExists;
import static java.nio.file.Files.exists;
import static java.nio.file.Files.isDirectory;
import static java.nio.file.Files.move;

import bratenia.ccma.application.os.OsSupportDirs;
import bratenia.util.file.PathUtil;

import com.google.common.base.Preconditions;

import java.io.IOException;
import java.net.JarURLConnection;
import java.net.URL;
import java.net.URLConnection;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;

import javax.swing.filechooser.FileSystemView;

public final class AppPaths {
    //@formatter:off
    private static final Path suiteDirName                 = Paths.get( "NMR Suite");
    /**
     * Relative "Bratenia/NMR Suite" path, resolved against the Windows data folder for both the
     * user and the system profile.
     */
    private static final Path programDataDirName           = Paths.get( "Bratenia").resolve( suiteDirName);
    /**
     * Same relative path as programDataDirName, used under the Mac data folder.
     */
    private static final Path defaultProfileDirName        = programDataDirName;
    /**
     * Linux and other systems put the profile under the home directory; the leading dot hides it
     * in normal listings.
     */
    private static final Path hiddenProfileDirName         = Paths.get( ".bratenia").resolve( suiteDirName);

    /**
     * Resolved under /etc for the system profile on systems that are neither Windows nor Mac.
     */
    private static final Path systemProfileDirName         = Paths.get( "bratenia").resolve( suiteDirName);
    private static final Path preferencesFileName          = Paths.get( "preferences");
    private static final Path preferencesOverrideFileName  = Paths.get( "preferences.override");
    private static final Path compoundLibrariesDirName     = Paths.get( "Compound Libraries");
    private static final Path libraryLogFileName           = Paths.get( "library.log");
    private static final Path compoundLibraryDirName       = Paths.get( "Compound Library");
    private static final Path licensesDirName              = Paths.get( "Licenses");

    private static final Path resourcesDirName             = Paths.get( "resources");
    /**
     * If "resources/external" exists under the program directory when initProfileDir runs, it
     * replaces the plain "resources" folder for every resource getter.
     */
    private static final Path externalResourcesDirName     = resourcesDirName.resolve( "external");
    private static final Path packsDirName                 = Paths.get( "packs");
    private static final Path metaCompoundsDirName         = Paths.get( "metacompounds");
    private static final Path tutorialDirName              = Paths.get( "tutorial");
    private static final Path splashImageFileName          = Paths.get( "splash.png");
    private static final Path welcomeDirName               = Paths.get( "welcome");

    private static final Path lockFileName                 = Paths.get( "lockfile");
    private static final Path profilerRecentFilesFileName  = Paths.get( "profiler.recentfiles");
    private static final Path processorRecentFilesFileName = Paths.get( "processor.recentfiles");
    private static final Path customizerRecentFilesFileName = Paths.get( "customizer.recentfiles");
    private static final Path simulatorRecentFilesFileName = Paths.get( "simulator.recentfiles");
    private static final Path csIndicatorsDirName          = Paths.get( "csindicators");
    private static final Path profilerSelectionFileName    = Paths.get( "profiler.selection");
    private static final Path autosavesDirName             = Paths.get( "Autosaves");
    //@formatter:on

    private static Path profileRoot = null;
    /**
     * Set once by getProgramDir and never recomputed.
     */
    private static Path programRoot = null;

    /**
     * Path caches: each stays null until its getter first runs and then keeps that value.
     */
    private static Path systemProfileRoot = null;
    private static Path preferencesFile = null;
    private static Path preferencesOverrideFile = null;
    private static Path libraryLogFile = null;
    private static Path metaCompoundsDir = null;
    private static Path tutorialDir = null;
    private static Path splashImageFile = null;
    private static Path licensesDir = null;
    private static Path systemLicensesDir = null;
    private static Path packsDir = null;
    private static Path welcomeDir = null;
    private static Path lockFile = null;
    private static Path profilerRecentFiles = null;
    private static Path processorRecentFiles = null;
    private static Path customizerRecentFiles = null;
    private static Path simulatorRecentFiles = null;
    private static Path csIndicatorsDir = null;
    private static Path profilerSelectionFile = null;
    private static Path ignoredUpdatesFile = null;
    private static Path autosavesDir = null;
    /**
     * Set only by initProfileDir; null means resources come from the program directory's
     * "resources" folder.
     */
    private static Path externalResourcesDir = null;

    /**
     * False only when the profile location came from the platform.profile.location system
     * property.
     */
    private static boolean usingDefaultProfile = true;

    /**
     * Returns true when a profile root was found and passed checkProfileWritable, false when no OS
     * folder could be found or the check failed. Once profileRoot is set, later calls return at
     * once.
     */
    public static boolean initProfileDir() {
        boolean result = true;

        if( profileRoot != null) {
            return result;
        }

        Path path = null;
        String s = System.getProperty( "platform.profile.location");
        // A blank or whitespace-only property counts as unset, so the OS default is used.
        if( s != null && !"".equals( s.trim())) {           // allow profile location to be set as jvm system property
            path = Paths.get( s);
            usingDefaultProfile = false;
        } else {
            if( isWindows()) {
                // true asks for the per-user folder; getSystemProfileDir passes false for the
                // global one.
                Path p = getKnownFolderPath( true);         // data dir through jna
                if( p != null) {
                    path = p.resolve( programDataDirName);
                }
            } else if( isMac()) {
                Path p = OsSupportDirs.getDataDir( true);
                if( p != null) {
                    path = p.resolve( defaultProfileDirName);
                }
            } else {                                        // linux and others
                Path p = Paths.get( System.getProperty( "user.home"));
                if( p != null) {
                    path = p.resolve( hiddenProfileDirName);
                }
            }
            usingDefaultProfile = true;
        }

        // With no path, profileRoot stays null, so later profile getters throw.
        if( path != null) {
            profileRoot = path;
            // May throw IllegalArgumentException out of this method if the path exists as a
            // regular file.
            result = checkProfileWritable();
        } else {
            result = false;
        }

        // figure out external resources
        externalResourcesDir = getProgramDir().resolve( externalResourcesDirName).toAbsolutePath();
        if( !Files.exists( externalResourcesDir)) {
            externalResourcesDir = null;
        }

        return result;
    }

    /**
     * Asks the class loader for this class's own .class resource; when it is loaded from a jar the
     * URL protocol is "jar", and the JarURLConnection names the jar file, whose parent is the
     * program directory. For example, a jar at /opt/app/lib/x.jar gives /opt/app/lib.
     */
    public static Path getProgramDir() {
        if( programRoot == null) {
            String s = AppPaths.class.getSimpleName() + ".class";
            URL url = AppPaths.class.getResource( s);
            if( url != null && "jar".equals( url.getProtocol())) {
                try {
                    URLConnection uc = url.openConnection();
                    if( uc instanceof JarURLConnection) {
                        JarURLConnection connection = (JarURLConnection) uc;
                        programRoot = Paths.get( connection.getJarFile().getName());
                        programRoot = programRoot.toAbsolutePath().getParent();
                    } else {
                        // Lands in the catch below, so the failure is logged and the user.dir
                        // fallback applies.
                        throw new IllegalStateException();
                    }
                } catch( Exception e) {
                    logWithCause( "ERROR: trying to determine program directory:", e);
                }
            }

            /*
             * If the running jar wasn't found referenced by the URL above, fall back to the
             * working directory given by user.dir.
             */
            if( programRoot == null || !isDirectory( programRoot)) {
                String userdir = System.getProperty( "user.dir");
                // Also covers running from class folders, where the resource URL is not a jar URL.
                programRoot = Paths.get( userdir).toAbsolutePath();
            }
        }
        return programRoot;
    }

    /* Creates the profile directory if needed and checks that files can be created and read in it. */
    private static boolean checkProfileWritable() {
        // A profile path that exists but is not a directory is rejected with
        // IllegalArgumentException rather than reported as false.
        if( exists( profileRoot) && !isDirectory( profileRoot)) {
            throw new IllegalArgumentException();
        }

        boolean ok = true;
        // make sure it exists to begin with
        if( !exists( profileRoot)) {
            try {
                createDirectories( profileRoot);
            } catch( Exception e) {
                // A failed create sets ok to false, which skips the probe-file test below.
                ok = false;
                log( "ERROR: cannot create profile directory: " + profileRoot);
            }
        }
        // make sure it is writable

        // TEST create temp file name for writability check
        if( ok) {
            // The probe file is named from the current time in milliseconds and passed through
            // PathUtil.uniquePath; it is created, read-tested and then deleted.
            String s = "" + System.currentTimeMillis();
            Path p = profileRoot.resolve( s);
            p = PathUtil.uniquePath( p);
            // TEST create, test, delete
            try {
                createFile( p);
            } catch( Exception e) {
                ok = false;
                logWithCause( "ERROR: can't create files in: " + profileRoot, e);
            }

            // TEST make sure the file is readable
            if( !PathUtil.isReadable( p)) {
                log( "ERROR: cannot read files in: " + profileRoot);
                ok = false;
            }

            // A failed delete is only logged and does not change the result.
            try {
                deleteIfExists( p);
            } catch( Exception e) {
                logWithCause( "ERROR: cannot write files in: " + profileRoot, e);
            }
        }
        return ok;
    }

    /**
     * Profile root
     * @return profile root directory
     */
    public static Path getProfileDir() {
        // Throws NullPointerException with this message until initProfileDir has set the root.
        Preconditions.checkNotNull( profileRoot, "class not initialized");
        return profileRoot;
    }

    public static boolean isDefaultProfile() {
        Preconditions.checkNotNull( profileRoot, "class not initialized");
        return usingDefaultProfile;
    }

    /**
     * Needs no initProfileDir. On Windows and Mac it stays null when the OS lookup fails, and the
     * lookup is retried on the next call; elsewhere it is /etc/bratenia/NMR Suite.
     */
    public static Path getSystemProfileDir() {
        if( systemProfileRoot == null) {
            // properly initialize depending on the os
            if( isWindows()) {
                Path p = getKnownFolderPath( false);        // ask windows for global data dir
                if( p != null) {
                    systemProfileRoot = p.resolve( programDataDirName);
                }
            } else if( isMac()) {
                Path p = OsSupportDirs.getDataDir( false);
                if( p != null) {
                    systemProfileRoot = p.resolve( defaultProfileDirName);
                }
            } else {
                // linux and others
                systemProfileRoot = Paths.get( "/etc").resolve( systemProfileDirName);
            }
        }
        return systemProfileRoot;
    }

    /**
     * Not cached; before initProfileDir runs, externalResourcesDir is null, so this yields the
     * program directory's "resources" folder.
     */
    private static Path getResourcesDir() {
        return externalResourcesDir == null ? getProgramDir().resolve( resourcesDirName)
            : externalResourcesDir;
    }

    /**
     * Not cached; Swing's FileSystemView is asked on every call.
     */
    public static Path getDesktopDir() {
        return FileSystemView.getFileSystemView().getDefaultDirectory().toPath().toAbsolutePath();
    }

    /**
     * This and the other resource getters cache their first answer, so calling one before
     * initProfileDir fixes it to the non-external resources folder for good.
     */
    public static Path getPacksDir() {
        if( packsDir == null) {
            packsDir = getResourcesDir().resolve( packsDirName);
        }
        return packsDir;
    }

    public static Path getMetaCompoundsDir() {
        if( metaCompoundsDir == null) {
            metaCompoundsDir = getResourcesDir().resolve( metaCompoundsDirName);
        }
        return metaCompoundsDir;
    }

    public static Path getTutorialDir() {
        if( tutorialDir == null) {
            tutorialDir = getResourcesDir().resolve( tutorialDirName);
        }
        return tutorialDir;
    }

    public static Path getSplashImage() {
        if( splashImageFile == null) {
            splashImageFile = getResourcesDir().resolve( splashImageFileName);
        }
        return splashImageFile;
    }

    public static Path getWelcomeDir() {
        if( welcomeDir == null) {
            welcomeDir = getResourcesDir().resolve( welcomeDirName);
        }
        return welcomeDir;
    }

    /**
     * Not cached, so the preference is reread on every call. A non-default value is trimmed and
     * made absolute, so a relative value resolves against the working directory; a value that
     * Paths.get rejects is logged and the profile's "Compound Libraries" folder is used.
     */
    public static Path getLibraryDir() {
        Path path = null;
        // Allow overriding of compound libraries directory through preference:
        String s = "platform.library.directory";
        if( !isDefault( s)) {
            String str = getString( s).trim();
            try {
                path = Paths.get( str).toAbsolutePath();
            } catch( Throwable t) {
                logWithCause( "Bad pref: " + s, t);
                path = null;
            }
        }
        if( path == null) {
            path = getProfileDir();
            path = path.resolve( compoundLibrariesDirName);
        }
        return path;
    }

    /**
     * Same scheme as getLibraryDir; passing true skips the preference and always gives the
     * profile's "Compound Library" folder.
     */
    public static Path getLibraryDbDir( boolean ign) {
        Path path = null;
        // Allow overriding of compound library database directory through preference:
        String s = "platform.library.db.directory";
        if( !ign && !isDefault( s)) {
            String str = getString( s).trim();
            try {
                path = Paths.get( str).toAbsolutePath();
            } catch( Throwable t) {
                logWithCause( "Bad pref: " + s, t);
                path = null;
            }
        }
        if( path == null) {
            path = getProfileDir();
            path = path.resolve( compoundLibraryDirName);
        }
        return path;
    }

    public static Path getLogFile() {
        if( libraryLogFile == null) {
            libraryLogFile = getProfileDir().resolve( libraryLogFileName);
        }
        return libraryLogFile;
    }

    /**
     * On first call an empty preferences file is created if none exists; a creation failure is
     * logged and the path is still returned and cached.
     */
    public static Path getPrefsFile() {
        if( preferencesFile == null) {
            preferencesFile = getProfileDir().resolve( preferencesFileName);
            if( !exists( preferencesFile)) {
                try {
                    createFile( preferencesFile);
                } catch( IOException e) {
                    log( "ERROR creating new prefs file: +" + preferencesFile);
                }
            }
        }
        return preferencesFile;
    }

    public static Path getPrefsOverrideFile() {
        if( preferencesOverrideFile == null) {
            preferencesOverrideFile = getProfileDir().resolve( preferencesOverrideFileName);
        }
        return preferencesOverrideFile;
    }

    /**
     * true gives the profile's Licenses folder and false the system profile's, each cached in its
     * own field.
     */
    public static Path getLicensesDir( boolean ign) {
        boolean profile = ign;
        if( profile && licensesDir == null) {
            licensesDir = getProfileDir().resolve( licensesDirName);
        } else if( !profile && systemLicensesDir == null) {
            systemLicensesDir = getSystemProfileDir().resolve( licensesDirName);
        }
        return profile ? licensesDir : systemLicensesDir;
    }

    public static Path getLockFile() {
        if( lockFile == null) {
            Path path = getProfileDir();
            lockFile = path.resolve( lockFileName);
        }
        return lockFile;
    }

    /**
     * Only the four modules with recent-files lists get a file; any other module throws
     * IllegalArgumentException, and null throws NullPointerException.
     */
    public static Path getRecentFilesFile( ModuleId moduleId) {
        Preconditions.checkNotNull( moduleId);
        Path path = getProfileDir();
        switch( moduleId) {
        case PROFILER:
            if( profilerRecentFiles == null) {
                profilerRecentFiles = path.resolve( profilerRecentFilesFileName);
            }
            return profilerRecentFiles;
        case PROCESSOR:
            if( processorRecentFiles == null) {
                processorRecentFiles = path.resolve( processorRecentFilesFileName);
            }
            return processorRecentFiles;
        case CUSTOMIZER:
            if( customizerRecentFiles == null) {
                customizerRecentFiles = path.resolve( customizerRecentFilesFileName);
            }
            return customizerRecentFiles;
        case SIMULATOR:
            if( simulatorRecentFiles == null) {
                simulatorRecentFiles = path.resolve( simulatorRecentFilesFileName);
            }
            return simulatorRecentFiles;
        case PREFMAN:
        case LICMAN:
        case REFEDITOR:
        case LIBMAN:
        case LAUNCHER:
        default:
            throw new IllegalArgumentException();
        }
    }

    /**
     * Retrieves file path for Profiler's selection file.
     * 
     * @return File to hold selected metacompounds.
     */
    public static Path getProfilerSelectionFile() {
        // On first call, a legacy "profiler.stars" file is renamed to the new name if no new file
        // exists yet. Failures are logged, and the path is cached either way, so the migration is
        // not retried.
        if( profilerSelectionFile == null) {
            Path path = getProfileDir();
            profilerSelectionFile = path.resolve( profilerSelectionFileName);
            Path old = getProfileDir().resolve( "profiler.stars");
            if( exists( old)) {
                try {
                    if( !exists( profilerSelectionFile)) {
                        move( old, profilerSelectionFile);
                        log( "Updated legacy 'remembered stars' file.");
                    }
                    // When both files exist, the legacy one is deleted and the newer file kept.
                    deleteIfExists( old);
                } catch( Exception e) {
                    logWithCause( "Warning: couldn't update legacy file", e);
                }
            }
        }
        return profilerSelectionFile;
    }

    /**
     * This getter and the two below resolve fixed names under the profile and cache them on first
     * call.
     */
    public static Path getIgnoredUpdatesFile() {
        if( ignoredUpdatesFile == null) {
            Path path = getProfileDir();
            ignoredUpdatesFile = path.resolve( "ignored.updates");
        }
        return ignoredUpdatesFile;
    }

    public static Path getAutosavesDir() {
        if( autosavesDir == null) {
            Path path = getProfileDir();
            autosavesDir = path.resolve( autosavesDirName);
        }
        return autosavesDir;
    }

    public static Path getCsIndicatorsDir() {
        if( csIndicatorsDir == null) {
            Path path = getProfileDir();
            csIndicatorsDir = path.resolve( csIndicatorsDirName);
        }
        return csIndicatorsDir;
    }
}
