package bratenia.util.file;

import ch.randelshofer.quaqua.osx.OSXFile;

import bratenia.util.OperatingSystem;

import com.google.common.base.Preconditions;
import com.google.common.collect.ImmutableList;
import com.google.common.collect.Lists;

import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.PathMatcher;
import java.util.LinkedList;
import java.util.List;

/**
 * Simple tool to match filesystem paths on specific extensions.
 */
public class ExtensionMatcher implements PathMatcher
{
  /**
   * Normalized at construction: lower case, trimmed and dot-prefixed, so matching is a plain
   * equals against getExtension() output.
   */
  private final List<String> extensions;

  /**
   * Create a new PathMatcher instance to match files based on extension.
   *
   * @param _extensions  One or more extensions - the leading period is optional - case insensitive (cannot be null)
   */
  public ExtensionMatcher(String... _extensions)
  {
    Preconditions.checkNotNull(_extensions);
    Preconditions.checkArgument(_extensions.length > 0);
    Preconditions.checkArgument(!Lists.newArrayList(_extensions).contains(""));
    Preconditions.checkArgument(!Lists.newArrayList(_extensions).contains(null));

    List<String> temp = new LinkedList<>();
    for (String e : _extensions)
    {
      if (e != null)
      {
        String value = e.toLowerCase().trim();

        if (!value.startsWith("."))
        {
          value = "." + value;
        }

        // An input of "." or " ." becomes "", which matches files with no extension, because
        // getExtension() returns "" for them.
        if (".".equals(value))
        {
          value = "";
        }

        temp.add(value);
      }
    }

    // Immutable, so getExtensions() can hand out the list without callers altering the matcher.
    extensions = ImmutableList.copyOf(temp);
  }

  @Override
  public boolean matches(Path path)
  {
    if (path == null)
    {
      return false;
    }

    if (Files.isDirectory(path))
    {
      // Directories always match, except on Macs where only traversable ones do.
      return !OperatingSystem.isMac() || OSXFile.isTraversable(path.toFile());
    }

    // Already lower case with a leading dot, e.g. "Data.CSV" gives ".csv", matching the stored
    // form.
    String ext = PathUtil.getExtension(path);
    if (ext != null)
    {
      for (String e : extensions)
      {
        if (ext.equals(e))
        {
          return true;
        }
      }
    }

    return false;
  }

  public List getExtensions()
  {
    return extensions;
  }
}
