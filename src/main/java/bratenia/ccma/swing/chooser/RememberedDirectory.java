/*
 * Holds the starting directory for file choosers in one of three modes, fixed by the factory that
 * built it. An in-memory path is updated by setDirectory, and a preference key is written by
 * setDirectory and read by getDirectory. A transient fallback path is left unchanged by
 * setDirectory. Every path read or written passes through resolveDirectory, which turns a file
 * into its folder and a missing path into the desktop directory. Reads and writes are
 * synchronized, and checkState asserts that only one mode's fields are set.
 */
package bratenia.ccma.swing.chooser;

import bratenia.ccma.application.AppPaths;
import bratenia.ccma.application.prefs.Prefs;

import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;

/**
 * RememberedDirectory is a directory holder that has built in awareness of
 * application preferences.
 *
 * A RememberedDirectory keeps its directory either in memory, in preference
 * keys so that it persists, or as a fixed transient path that setDirectory()
 * does not change. Paths that do not exist resolve to the application's
 * default directory.
 *
 */
public final class RememberedDirectory
{
  private Path path = null;
  private String prefKey = null;
  private String prefFlagKey = null;
  private String prefPathKey = null;
  private Path fallbackPath = null;

  public static final RememberedDirectory createDefault()
  {
    return create( null );
  }

  public static final RememberedDirectory create( Path path )
  {
    RememberedDirectory dir = new RememberedDirectory();
    dir.path = resolveDirectory( path );
    assert dir.path != null;
    dir.checkState();
    return dir;
  }

  public static final RememberedDirectory createPersisted( String prefKey, String prefFlagKey, String prefPathKey )
  {
    Prefs.getString( prefKey );
    RememberedDirectory dir = new RememberedDirectory();
    dir.prefKey = prefKey;
    // With a flag key, getDirectory can prefer a separate fixed path preference, while
    // setDirectory still writes only to prefKey.
    if( null != prefFlagKey )
    {
      Prefs.getBoolean( prefFlagKey );
      Prefs.getString( prefPathKey );
      dir.prefPathKey = prefPathKey;
      dir.prefFlagKey = prefFlagKey;
    }
    assert dir.prefKey != null;
    dir.checkState();
    return dir;
  }

  public static final RememberedDirectory createTransientDefault()
  {
    return createTransient( null );
  }

  public static final RememberedDirectory createTransient( Path path )
  {
    RememberedDirectory dir = new RememberedDirectory();
    dir.fallbackPath = resolveDirectory( path );
    dir.checkState();
    return dir;
  }

  private RememberedDirectory()
  {
  }

  private void checkState()
  {
    if( null != fallbackPath )
    {
      assert this.path == null;
      assert this.prefKey == null;
      assert this.prefFlagKey == null;
      assert this.prefPathKey == null;
    }
    else if( null != this.path )
    {
      assert this.fallbackPath == null;
      assert this.prefKey == null;
      assert this.prefFlagKey == null;
      assert this.prefPathKey == null;
    }
    else if( null != this.prefKey )
    {
      assert this.fallbackPath == null;
      assert this.path == null;
      if( null != this.prefFlagKey )
      {
        assert this.prefPathKey != null;
      }
    }
  }

  public synchronized void setDirectory( Path path )
  {
    // The argument is resolved first, so a null or missing path stores the desktop directory.
    path = resolveDirectory( path );
    // Transient mode has neither path nor prefKey set, so the call falls through and changes
    // nothing.
    if( null != this.path )
    {
      this.path = resolveDirectory( path );
      return;
    }
    else if( null != this.prefKey )
    {
      Prefs.setValue( prefKey, path.toAbsolutePath().toString() );
    }
  }

  public synchronized Path getDirectory()
  {
    if( null != fallbackPath )
    {
      return fallbackPath;
    }
    else if( null != this.path )
    {
      return this.path;
    }
    else if( null != this.prefKey )
    {
      // e.g. when the flag preference is true, the path under prefPathKey is used; otherwise the
      // last remembered path under prefKey is used.
      boolean useSpecific = (null != prefFlagKey) && Prefs.getBoolean( prefFlagKey ) == true;
      if( useSpecific )
      {
        return resolveDirectory( Paths.get( Prefs.getString( prefPathKey ) ) );
      }
      return resolveDirectory( Paths.get( Prefs.getString( prefKey ) ) );
    }
    else
    {
      throw new IllegalStateException();
    }
  }

  private static Path resolveDirectory( Path path )
  {
    Path result = null;
    if( null != path )
    {
      Path absPath = path.toAbsolutePath();
      if( Files.exists( absPath ) )
      {
        // e.g. an existing /a/b/report.txt resolves to /a/b, an existing /a/b stays as it is, and
        // null or a missing path gives the desktop directory.
        if( Files.isRegularFile( absPath ) )
        {
          result = absPath.getParent();
        }
        else
        {
          result = absPath;
        }
      }
    }
    if( null == result )
    {
      result = AppPaths.getDesktopDir();
    }
    assert null != result;
    return result;
  }
}
