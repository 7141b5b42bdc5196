package bratenia.util.file;

import bratenia.ccma.application.BuildInfo;
import bratenia.util.OperatingSystem;
import bratenia.util.Strings;
import bratenia.util.command.GraphicsThreads;
import bratenia.util.log.Log;
import bratenia.util.ratio.Latch;

import com.google.common.base.Preconditions;
import com.google.common.base.Splitter;
import com.google.common.collect.Lists;

import lombok.SneakyThrows;

import java.awt.FontMetrics;
import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.io.Reader;
import java.io.StringWriter;
import java.io.Writer;
import java.nio.charset.Charset;
import java.nio.charset.CharsetDecoder;
import java.nio.charset.CodingErrorAction;
import java.nio.charset.StandardCharsets;
import java.nio.file.AccessDeniedException;
import java.nio.file.FileSystemLoopException;
import java.nio.file.FileSystems;
import java.nio.file.FileVisitOption;
import java.nio.file.FileVisitResult;
import java.nio.file.Files;
import java.nio.file.LinkOption;
import java.nio.file.Path;
import java.nio.file.PathMatcher;
import java.nio.file.Paths;
import java.nio.file.SimpleFileVisitor;
import java.nio.file.StandardCopyOption;
import java.nio.file.attribute.BasicFileAttributes;
import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.Collection;
import java.util.Collections;
import java.util.Date;
import java.util.EnumSet;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Set;
import java.util.SortedSet;
import java.util.TreeSet;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * This class wraps and contains a bunch of common utility methods for dealing with files.  In an ideal world, it
 * would only contain methods reusable across multiple applications.
 */
public final class PathUtil
{
  public static final String LINE_SEPARATOR = System.getProperty("line.separator");

  /**
   * safely delete the passed file, return true if the delete was successful.
   */
  public static boolean deleteFile(Path path)
  {
    GraphicsThreads.checkGraphicsThread(false);

    if (path == null)
    {
      return false;
    }

    try
    {
      return Files.deleteIfExists(path);
    }
    catch (IOException e)
    {
      Log.logWithCause("ERROR deleting file:", e);
    }

    return false;
  }

  /**
   * Copy the contents of one directory tree into another directory, creating directories as needed and replacing
   * existing files. Nothing is copied if both paths point to the same file, and copying a tree into itself fails.
   *
   * @param from   the from directory to copy
   * @param to     the to directory, as described above
   * @return true for a successful copy, false for an error
   */
  public static boolean copyTree(final Path from, final Path to)
  {
    Preconditions.checkNotNull(from);
    Preconditions.checkState(Files.exists(from), from + " doesn't exist");
    Preconditions.checkNotNull(to);
    GraphicsThreads.checkGraphicsThread(false);

    SimpleFileVisitor<Path> visitor = new SimpleFileVisitor<Path>()
    {
      @Override
      public FileVisitResult preVisitDirectory(Path dir, BasicFileAttributes attrs) throws IOException
      {
        return copyDirectory(dir, attrs);
      }

      private FileVisitResult copyDirectory(Path dir, BasicFileAttributes attrs) throws IOException
      {
        Files.createDirectories(to.resolve(from.relativize(dir)));
        return FileVisitResult.CONTINUE;
      }

      @Override
      public FileVisitResult visitFile(Path file, BasicFileAttributes attrs) throws IOException
      {
        return copyFile(file, attrs);
      }

      private FileVisitResult copyFile(Path file, BasicFileAttributes attrs) throws IOException
      {
        // Links are copied as links, not followed, and attributes such as timestamps are carried
        // over.
        Files.copy(file, to.resolve(from.relativize(file)),
                   StandardCopyOption.REPLACE_EXISTING,
                   StandardCopyOption.COPY_ATTRIBUTES,
                   LinkOption.NOFOLLOW_LINKS);
        return FileVisitResult.CONTINUE;
      }
    };

    try
    {
      // Copying a tree onto itself does nothing.
      if (!Files.exists(to) || !Files.isSameFile(from, to))
      {
        // Can't copy a tree into itself!
        if (to.toAbsolutePath().normalize().startsWith(from.toAbsolutePath().normalize()))
        {
          Log.log("ERROR: copyTree() can't copy a tree into itself!");
          Log.log("   copy from: " + from.toString());
          Log.log("     copy to: " + to.toString());
          return false;
        }
        // An IOException from any single entry aborts the walk, which can leave a partly copied
        // tree.
        Files.walkFileTree(from, visitor);
      }
    }
    catch (IOException e)
    {
      Log.logWithCause("Error copying tree", e);
      return false;
    }

    return true;
  }

  /**
   * Delete a directory tree, not following symbolic links. If the passed path is a file, this method will
   * also delete the file!
   *
   * @param dir the directory to recursively delete
   * @return false if an error occurred, true if the tree was deleted
   */
  public static boolean deleteTree(final Path dir)
  {
    Preconditions.checkNotNull(dir);

    GraphicsThreads.checkGraphicsThread(false);
    try
    {
      if (Files.exists(dir))
      {
        // Files are deleted during the walk, then each directory afterwards, once it is empty.
        Files.walkFileTree(dir, new SimpleFileVisitor<Path>()
        {
          @Override
          public FileVisitResult visitFile(Path file, BasicFileAttributes attrs) throws IOException
          {
            return deleteFileEntry(file, attrs);
          }

          @Override
          public FileVisitResult postVisitDirectory(Path dir, IOException exc) throws IOException
          {
            return deleteFailedEntry(dir, exc);
          }
        });
      }

      return true;
    }
    catch (IOException e)
    {
      Log.logWithCause("Error deleting tree", e);
      return false;
    }
  }

  private static FileVisitResult deleteFileEntry(Path file, BasicFileAttributes attrs) throws IOException
  {
    Files.deleteIfExists(file);
    return FileVisitResult.CONTINUE;
  }

  /**
   * Runs as postVisitDirectory, after the children are gone; a non-null exc from the walk is
   * ignored and the delete is still tried.
   */
  private static FileVisitResult deleteFailedEntry(Path dir, IOException exc) throws IOException
  {
    Files.deleteIfExists(dir);
    return FileVisitResult.CONTINUE;
  }

  /**
   * return true if the path is hidden, works on all platforms
   */
  public static boolean isHidden(Path path)
  {
    try
    {
      // A null path counts as hidden. The Windows DOS attribute is ignored for a drive root, which
      // can report it set. Names starting with a dot count as hidden on every platform.
      return  path == null ||
              ((OperatingSystem.isWindows() && (Boolean)Files.getAttribute(path, "dos:hidden") && !isRoot(path)) ||
                Files.isHidden(path) ||
                (path.getFileName() != null && path.getFileName().toString().startsWith(".")));
    }
    catch (IOException e)
    {
      return false;
    }
  }

  /**
   * Give a reasonable indication if the passed file is readable or not - this takes a shortcut to make
   * this fast: if the Files.isReadable() call returns true just return that.  If that
   * returns false, then try to open the passed file for reading.
   */
  public static boolean isReadable(Path path)
  {
    GraphicsThreads.checkGraphicsThread(false);

    boolean result = false;

    if (path != null && Files.exists(path))
    {
      result = Files.isReadable(path);

      // Files.isReadable can say false for files that can in fact be opened, so an open attempt
      // decides.
      if (!result)
      {
        try (BufferedReader in = openReader(path, StandardCharsets.UTF_8))
        {
          result = true;
          in.ready();
        }
        catch (IOException e)
        {
          result = false;
        }
      }
    }

    return result;
  }

  /**
   * Basically, path.getFileName(), or the path itself if it has no file name
   *
   * @param  path no-null path
   * @return a path representing just the file name portion of a Path
   */
  public static Path getBaseName(Path path)
  {
    Preconditions.checkNotNull(path);

    Path tempPath = path.getFileName();

    return tempPath == null ? path : tempPath;
  }

  /**
   * Malformed bytes become the replacement character instead of failing the read. The caller owns
   * and must close the reader.
   */
  public static BufferedReader openReader(Path path, Charset encoding) throws IOException
  {
    CharsetDecoder decoder = encoding.newDecoder();
    decoder.onMalformedInput(CodingErrorAction.REPLACE);
    InputStreamReader inputStreamReader = new InputStreamReader(Files.newInputStream(path), decoder);
    return new BufferedReader(inputStreamReader);
  }

  /**
   * return true if the passed path is the root of whatever filesystem it exists in
   */
  public static boolean isRoot(Path path)
  {
    return path != null && path.equals(path.getRoot());
  }

  /**
   * Read up to <i>maxCharacters</i> from the passed file and return them as a single String, if
   * the file contains more than <i>maxCharacters</i> excess data will be truncated from the returned
   * value.
   *
   * @param path      Path from which to read, cannot be null
   * @param encoding  Charset used to read data, uses UTF-8 if null
   * @param maxCharacters the maximum number of characters to read from the file
   * @return the read data
   */
  @SneakyThrows
  public static String readTextLimited(Path path, Charset encoding, long maxCharacters)
  {
    Preconditions.checkNotNull(path);
    Preconditions.checkArgument(maxCharacters > 0);

    if (encoding == null)
    {
      encoding = StandardCharsets.UTF_8;
    }

    // A read() of 0 (the NUL character) or -1 (end of input) ends the loop, so text after an
    // embedded NUL is dropped.
    try (Reader read = openReader(path, encoding)) // Wrapped in a BufferedReader
    {
      int i;
      long current = 0;

      try (Writer write = new StringWriter())
      {
        i = read.read();
        // current is only incremented after a further character is read, so up to maxCharacters +
        // 1 characters can end up written.
        while (current < maxCharacters && i > 0)
        {
          write.write(i);
          i = read.read();

          if (i > 0)
          {
            current++;
          }
        }

        return write.toString();
      }
    }
  }

  /**
   * Write text to the specified file
   *
   * @param path the path of the file to be written, cannot be null
   * @param charSet the charset to write the text, UTF-8 if null
   * @param text the text to write. Cannot be null.
   */
  @SneakyThrows
  public static void writeText(Path path, Charset charSet, String text)
  {
    // newBufferedWriter creates the file or truncates an existing one.
    Preconditions.checkNotNull(text);

    Preconditions.checkNotNull(path);

    if (charSet == null)
    {
      charSet = StandardCharsets.UTF_8;
    }
    try (Writer write = Files.newBufferedWriter(path, charSet))
    {
      write.write(text);
    }
  }

  /**
   * Appends a timestamp to the file name before the extension. The format of the
   * timestamp is yyyy-MMM-dd-HH.mm.ss (e.g. 2015-Dec-22-14.51.03).
   * If the name has no extension, the timestamp is appended at the end.
   *
   * @param fileName The name of the file to which to append the timestamp.
   * @return a string with the timestamp appended before the extension.
   */
  public static String appendTimestamp(String fileName)
  {
    Preconditions.checkNotNull(fileName);
    String fileExtension = getExtension(fileName);
    // getExtension returns lower case, so the name is lowered before searching; with no extension
    // lastIndexOf("") is the length, so the timestamp goes at the end. "Report.CSV" becomes
    // "Report-<timestamp>.CSV".
    int extensionIndex = fileName.toLowerCase().lastIndexOf(fileExtension);
    String timestamp = "-" + TIMESTAMP_FORMAT.format(new Date());

    return fileName.substring(0, extensionIndex) + timestamp + fileName.substring(extensionIndex);
  }

  /**
   * SimpleDateFormat is not thread safe and this instance is shared by all callers.
   */
  private static final DateFormat TIMESTAMP_FORMAT = new SimpleDateFormat("yyyy-MMM-dd-HH.mm.ss");

  /**
   * Create a temp file in the application temp folder (see getTempDir()). The
   * file name starts with "temp-" and ends with a dash followed by the passed
   * suffix. Example, passing in "foo.csv" would create a file named something
   * like "temp-12233244-foo.csv".
   *
   * @param nameSuffix the end of the file name
   * @return the created file
   */
  @SneakyThrows
  public static Path createTempFile(String nameSuffix)
  {
    // The JDK inserts a random number between prefix and suffix, e.g. "temp-12233244-foo.csv".
    return Files.createTempFile(getTempDir(true), "temp-", "-" + nameSuffix);
  }

  /**
   * Return the application's temp directory, creating it if requested.
   * @param reallyCreateIt Just return a Path to a potential directory if false
   * @return the application's temp directory
   * @throws IOException if the directory cannot be created
   */
  public static Path getTempDir(boolean reallyCreateIt) throws IOException
  {
    // Lives under the JVM temp directory, in a folder per product name.
    Path tempFile = Paths.get(System.getProperty("java.io.tmpdir"), "Acmelab", BuildInfo.getProductName());

    if (!Files.exists(tempFile) && reallyCreateIt)
    {
      Files.createDirectories(tempFile);
    }

    return tempFile;
  }

  /**
   * Copy bytes from <i>from</i> to <i>to</i> in chunks of up to <i>bytes</i> bytes at a time. This method
   * <b>DOES NOT</b> close either passed stream, that responsibility is left to the caller.
   *
   * @param from  the InputStream to read from
   * @param to the OutputStream to write to
   * @param bytes the number of bytes to read and write at a time
   */
  @SneakyThrows
  public static void copyStream(InputStream from, OutputStream to, int bytes)
  {
    Preconditions.checkArgument(bytes >= 1);
    Preconditions.checkNotNull(to);
    Preconditions.checkNotNull(from);

    // Stops when read() returns 0 or less; a stream that returns 0 without reaching its end would
    // end the copy early.
    byte[] buffer = new byte[bytes];
    int count;
    while ((count = from.read(buffer)) > 0)
    {
      to.write(buffer, 0, count);
    }
    to.flush();
  }

  /**
   * Same as copyStream(), but for characters. Neither the reader nor the writer is closed.
   */
  @SneakyThrows
  public static void copyReader(Reader from, Writer to, int bytes)
  {
    Preconditions.checkArgument(bytes >= 1);
    Preconditions.checkNotNull(to);
    Preconditions.checkNotNull(from);

    char[] buffer = new char[bytes];
    int count;
    while ((count = from.read(buffer)) > 0)
    {
      to.write(buffer, 0, count);
    }
    to.flush();
  }

  /**
   * Change the extension on the passed path - the leading dot on extensions is optional and old extensions are
   * matched case insensitively.  If the passed new extension is blank or null, the old extension is only stripped.
   *
   * @param path             The path for which to change the extension, cannot be null
   * @param newExtension     New extension without leading dot.  Leading dot will be added if missing
   * @param oldExtensions    Old expected extensions to strip before adding newExtension
   * @return a new path with the extension changed
   */
  public static Path changeExtension(Path path, String newExtension, String... oldExtensions)
  {
    Preconditions.checkNotNull(path);

    String temp = path.toString();

    if (oldExtensions == null)
    {
      oldExtensions = new String[]{};
    }

    for (String oldExt : oldExtensions)
    {
      if (oldExt != null)
      {
        oldExt = oldExt.trim().toLowerCase();
        if (!"".equals(oldExt))
        {
          if (!oldExt.startsWith("."))
          {
            oldExt = "." + oldExt;
          }

          // Only the first old extension that matches is stripped, so the order of oldExtensions
          // sets the priority.
          if (temp.toLowerCase().endsWith(oldExt))
          {
            temp = temp.substring(0, temp.length() - oldExt.length());
            break;
          }
        }
      }
    }

    if (newExtension != null)
    {
      newExtension = newExtension.trim();

      if (!"".equals(newExtension))
      {
        if (!newExtension.startsWith("."))
        {
          newExtension = "." + newExtension;
        }

        // Not appended a second time if the path already ends with it in any case, e.g. "a.CSV"
        // plus "csv" stays "a.CSV".
        if (!temp.toLowerCase().endsWith(newExtension.toLowerCase()))
        {
          temp += newExtension;
        }
      }
    }

    // Built by string editing and parsed again, so separators in the extension arguments are
    // parsed as path parts.
    return Paths.get(temp);
  }

  /**
   * Change the extension on the passed path - the leading dot on extensions is optional and old extensions are
   * matched case insensitively.  If the passed new extension is blank or null, the old extension is only stripped.
   *
   * @param path             The path (as a String) for which to change the extension, cannot be null
   * @param newExtension     New extension without leading dot
   * @param oldExtensions    Old expected extensions to strip before adding newExtension
   * @return a new path with the extension changed
   */
  public static String changeExtension(String path, String newExtension, String... oldExtensions)
  {
    if (path == null)
    {
      throw new IllegalArgumentException();
    }

    String temp = path;

    if (oldExtensions == null)
    {
      oldExtensions = new String[]{};
    }

    for (String oldExt : oldExtensions)
    {
      if (oldExt != null)
      {
        oldExt = oldExt.trim().toLowerCase();
        if (!"".equals(oldExt))
        {
          if (!oldExt.startsWith("."))
          {
            oldExt = "." + oldExt;
          }

          if (temp.toLowerCase().endsWith(oldExt))
          {
            temp = temp.substring(0, temp.length() - oldExt.length());
            break;
          }
        }
      }
    }

    if (newExtension != null)
    {
      newExtension = newExtension.trim();

      if (!"".equals(newExtension))
      {
        if (!newExtension.startsWith("."))
        {
          newExtension = "." + newExtension;
        }

        if (!temp.toLowerCase().endsWith(newExtension.toLowerCase()))
        {
          temp += newExtension;
        }
      }
    }

    return temp;
  }

  /**
   * Return the extension (with leading dot) for the passed path. If the Path
   * has no extension, or the extension is the empty string, then the empty
   * string "" is returned. If null is passed, null is returned. The returned
   * extension WILL include the leading dot and is lower case. For example, passing in
   * "/users/mickey/donald/foo.csv" would return the String ".csv".
   *
   * @param path the path to inspect, may be null
   * @return The extension of the passed Path, including the leading dot, or the
   * empty String if the Path has no extension, or null if null was passed in
   * for the Path.
   */
  public static String getExtension(Path path)
  {
    if (path == null)
    {
      return null;
    }

    String fileName = getBaseName(path).toString();
    String extension = "";
    int dot = fileName.lastIndexOf('.');

    // A leading dot (dot == 0) means a hidden name like ".profile", and a trailing dot means no
    // extension; both give "".
    if (dot > 0 && dot < fileName.length() - 1)
    {
      extension = fileName.substring(dot).toLowerCase().trim();
    }

    return extension;
  }

  /**
   * The same as getExtension(Path) above, but takes a String instead of a Path.
   * Extensions are returned with the leading dot, passing in a file name not
   * fully qualified with path data is fine, passing in null will return null.
   *
   * @param path the path to inspect, may be null
   * @return the extension with its leading dot, "" if there is none, or null
   */
  public static String getExtension(String path)
  {
    // Trimmed first so surrounding whitespace does not end up in the extension.
    return path == null ? null : getExtension(Paths.get(path.trim()));
  }

  /**
   * Remove the last extension (the last dot after the last separator and all characters after it) from
   * the passed path.
   *
   * @param path the path to strip, cannot be null
   * @return the path without its last extension, or the passed path if nothing was removed
   */
  public static Path stripExtension(Path path)
  {
    Preconditions.checkNotNull(path);

    String temp = path.toString();
    int lastDot = temp.lastIndexOf('.');
    int separator =
      temp.lastIndexOf(FileSystems.getDefault().getSeparator());

    // A dot at index 0 or inside a directory name is not treated as an extension; e.g. "/a.b/c" is
    // left as it is.
    if (lastDot > 0 && lastDot > separator)
    {
      temp = temp.substring(0, lastDot);
    }

    // The original instance is returned when nothing changed.
    if (temp.equals(path.toString()))
    {
      return path;
    }
    else
    {
      return Paths.get(temp);
    }
  }

  /**
   * Return true if the passed Path's extension matches the passed extension.
   * The extension can be with or without the leading dot, both path and
   * extension cannot be null. Ex: hasExtension("foo.csv", ".csv") returns true
   * but hasExtension("foo.xls", ".csv") returns false.
   *
   * @param path the path to test
   * @param extension the extension to compare with, case insensitive
   * @return true if the extensions match
   */
  public static boolean hasExtension(Path path, String extension)
  {
    Preconditions.checkNotNull(path);
    Preconditions.checkNotNull(extension);

    String testExtension = extension.trim().toLowerCase();

    // An empty extension is kept empty, so it tests for "has no extension".
    if (!testExtension.startsWith(".") && !testExtension.isEmpty())
    {
      testExtension = "." + testExtension;
    }

    return getExtension(path).equals(testExtension);
  }

  /**
   * Return true if the passed path's extension matches the passed extension.
   * The extension can be with or without the leading dot, both path and
   * extension cannot be null. Ex: hasExtension("foo.csv", ".csv") returns true
   * but hasExtension("foo.xls", ".csv") returns false.
   *
   * @param path the path to test
   * @param extension the extension to compare with, case insensitive
   * @return true if the extensions match
   */
  public static boolean hasExtension(String path, String extension)
  {
    Preconditions.checkNotNull(path);
    Preconditions.checkNotNull(extension);

    String testExtension = extension.trim().toLowerCase();

    if (!testExtension.startsWith(".") && !testExtension.isEmpty())
    {
      testExtension = "." + testExtension;
    }

    return getExtension(path).equals(testExtension);
  }

  /**
   * Recursively visit one or more root paths, collecting every non-hidden file accepted by the matcher. Hidden
   * directories are skipped, and the cancel status is checked as each file and directory is visited.
   *
   * @param roots           one or more root paths to recurse through, may be null
   * @param matcher         the matcher class to match files, null to accept all files
   * @param maxDepth        maximum search depth
   * @param cancel          optional Latch to monitor if the process has been canceled
   * @param listener        optional ProgressListener that gets notified with batches of matched files
   * @return the sorted set of matching files, empty if canceled or an error occurred
   */
  public static SortedSet<Path> findFiles(final Collection<Path> roots,
                                          final PathMatcher matcher,
                                          int maxDepth,
                                          Latch cancel,
                                          final ProgressListener listener)
  {
    GraphicsThreads.checkGraphicsThread(false);

    final Latch cancelLatch = cancel == null ? Latch.NEVER : cancel;
    final ProgressListener progressListener = listener == null ? ProgressListener.NO_OP : listener;

    // Copied into a set, so duplicate roots are walked only once.
    Collection<Path> files = roots == null ? new HashSet<Path>() : new HashSet<>(roots);

    // With no listener nothing is gathered into foundSubSet.
    final boolean foundNoListener = progressListener == ProgressListener.NO_OP;

    final SortedSet<Path> thisFoundSet = new TreeSet<>();

    // A one-element array so the anonymous visitor can update the last batch time.
    final long[] batchMillis = new long[]{ System.currentTimeMillis() };
    final Set<Path> foundSubSet = new HashSet<>();

    SimpleFileVisitor<Path> visitor = new SimpleFileVisitor<Path>()
    {
      @Override
      public FileVisitResult visitFileFailed(Path file, IOException exc) throws IOException
      {
        return onFailure(file, exc);
      }

      private FileVisitResult onFailure(Path path, IOException exc) throws IOException
      {
        // Unreadable entries are skipped and the walk goes on; a symlink cycle, which can happen
        // because links are followed, skips that subtree.
        if (exc instanceof AccessDeniedException)
        {
          return FileVisitResult.CONTINUE;
        }
        else if (exc instanceof FileSystemLoopException)
        {
          return FileVisitResult.SKIP_SUBTREE;
        }
        else
        {
          // Defer to superclass behavior.
          return super.visitFileFailed(path, exc);
        }
      }

      @Override
      public FileVisitResult visitFile(Path file, BasicFileAttributes attrs)
      {
        return collectFile(file, attrs);
      }

      private FileVisitResult collectFile(Path path, BasicFileAttributes attrs)
      {
        if (cancelLatch.isTripped())
        {
          return FileVisitResult.TERMINATE;
        }
        else if (!PathUtil.isHidden(path) && !attrs.isDirectory())
        {
          if (matcher == null || matcher.matches(path))
          {
            thisFoundSet.add(path);

            if (!foundNoListener)
            {
              foundSubSet.add(path);
            }
          }

          long newMillis = System.currentTimeMillis();

          // If the elapsed time since our last report has exceeded the listener's
          // interval, send the newly discovered batch of files to the listener
          long timeDelta = newMillis - batchMillis[0];
          if (foundNoListener == false && timeDelta > progressListener.getIntervalMillis())
          {
            // A copy is handed out because foundSubSet is cleared and reused right after.
            Set<Path> sadCopy = new HashSet<>(foundSubSet);
            progressListener.onBatch(sadCopy);
            batchMillis[0] = newMillis;
            foundSubSet.clear();
          }
        }

        return FileVisitResult.CONTINUE;
      }

      @Override
      public FileVisitResult preVisitDirectory(Path dir, BasicFileAttributes attrs) throws IOException
      {
        return enterDirectory(dir, attrs);
      }

      private FileVisitResult enterDirectory(Path dir, BasicFileAttributes attrs) throws IOException
      {
        if (cancelLatch.isTripped())
        {
          return FileVisitResult.TERMINATE;
        }
        else if (isHidden(dir))
        {
          // Skip hidden directories
          return FileVisitResult.SKIP_SUBTREE;
        }
        else
        {
          return super.preVisitDirectory(dir, attrs);
        }
      }
    };

    // Every root shares one visitor and one result set, so results from all roots merge.
    for (Path file : files)
    {
      try
      {
        Files.walkFileTree(file.toAbsolutePath().normalize(),
                           EnumSet.of(FileVisitOption.FOLLOW_LINKS), maxDepth, visitor);

        // The final partial batch is flushed after each root as a copy, and the set is cleared
        // before the next root.
        if (foundNoListener == false && !foundSubSet.isEmpty())
        {
          progressListener.onBatch(new HashSet<>(foundSubSet));
          foundSubSet.clear();
        }
      }
      catch (IOException e)
      {
        Log.logWithCause("Error encountered while recursing files:", e);
        // Any hard I/O error discards all results, including those from earlier roots.
        thisFoundSet.clear();
        break;
      }
    }

    // A cancel found late still empties the results, so a partly finished search never comes back.
    if (cancelLatch.isTripped())
    {
      thisFoundSet.clear();
    }

    return thisFoundSet;
  }

  /**
   * Allow the caller to be notified whenever a new batch of Path objects has been collected.
   */
  public interface ProgressListener
  {
    /**
     * Called from the same thread that is recursing the file system, so be careful not to block for too long here
     * or the recursion will halt.
     *
     * @param paths A new batch of paths that were identified since the last callback - they are passed in as a set since
     *              there may be many of them and this is an efficient thing to do
     */
    void onBatch(Set<Path> paths);

    /**
     * This method will be called by the findFiles method as files are visited to see if it should post the currently
     * matched files to the listener.
     *
     * @return  the time in milliseconds that must pass before currently discovered file matches are posted to
     *          the listener
     */
    long getIntervalMillis();

    /**
     * Default used by findFiles when no listener is passed; it is matched by identity there to
     * skip batching.
     */
    ProgressListener NO_OP = new ProgressListener()
    {
      @Override
      public long getIntervalMillis()
      {
        return 0;
      }

      @Override
      public void onBatch(Set<Path> paths)
      {
        // No Op
      }
    };
  }

  /**
   * Take a String that is too wide to represent a file path and truncate it in the middle, preserving the file
   * name and, where it fits, the top level path name.  We assume that the file system root is `/`, `C:\`, or is
   * otherwise obvious for a Windows or Mac mapped network drive.
   *
   * @param path the path name to truncate
   * @param width the max allowed width
   * @param metrics the fontMetrics (for computing rendered string width)
   * @return either a shorter path with elements truncated in the middle, or the original path
   */
  public static String abbreviatePath(String path, int width, FontMetrics metrics)
  {
    String shortFileName = path;
    // Empty pieces are dropped, so "/usr/x" splits to ["usr","x"].
    List<String> splitPath = Lists.newArrayList(PATH_SPLITTER.split(path));

    // Just in case this was a Windows C:\ type of path we want to remove the drive prefix from the list.
    if (splitPath.size() > 1 && splitPath.get(0).matches("[a-zA-Z]:"))
    {
      String prefix = splitPath.remove(0);
    }

    String fileSep = FileSystems.getDefault().getSeparator();

    if (metrics.stringWidth(shortFileName) > width && splitPath.size() > 1)
    {
      String extension = "...";

      String lastPath = splitPath.remove(splitPath.size() - 1);

      // First remaining element is the top level directory.
      String rootDir = splitPath.remove(0);
      // Where the top directory first occurs; everything before it (a root or drive) is kept as
      // is.
      int slash = shortFileName.indexOf(rootDir);
      String rootString = shortFileName.substring(0, slash) + rootDir + fileSep;

      StringBuffer directories = new StringBuffer();
      boolean longPath = false;

      for (String path2 : splitPath)
      {
        // The last middle directory leaves no room for "...", since nothing would follow it.
        String ext = path2 == splitPath.get(splitPath.size() - 1) ? "" : (extension + fileSep);

        if (metrics.stringWidth(rootString + directories.toString() + fileSep + path2 + fileSep + ext + lastPath) >= width)
        {
          longPath = true;
          break;
        }
        else
        {
          directories.append(path2);
          directories.append(fileSep);
        }
      }

      String directoryString = longPath ? extension + fileSep : "";
      String result = rootString + directories.toString() + directoryString + lastPath;

      // When even the shortened form is too wide, it falls back to prefix + "..." + separator +
      // file name.
      if (metrics.stringWidth(result) < width)
      {
        shortFileName = result;
      }
      else
      {
        shortFileName = shortFileName.substring(0, slash) + extension + fileSep + lastPath;
      }
    }

    return shortFileName;
  }

  private static final Splitter PATH_SPLITTER = Splitter.on(FileSystems.getDefault().getSeparator()).omitEmptyStrings();

  /**
   * Given a string, return a copy where each character that is not one of:
   * <ol>
   * <li>A-Z
   * <li>a-z
   * <li>0-9
   * <li>-
   * <li>_
   * <li>+
   * <li>( and )
   * <li>space
   * <li>dot
   * </ol>
   * gets replaced with the passed replacement character. In addition, if the
   * result is entirely made up of spaces, the entire string is also
   * replaced with the passed replacement character. Passing in null as
   * the passed String returns null.
   *
   * @param path the file name to sanitize
   * @param replacement the character used for each replaced character
   * @return a sanitized copy of path or null if path == null
   */
  public static String sanitizeFileName(String path, char replacement)
  {
    String result = path;

    if (path != null)
    {
      // Octal escapes \055, \053 and \056 are '-', '+' and '.'.
      result = result.
        replaceAll("[^a-zA-Z0-9_)(\\055\\053\\056 ]", "" + replacement);

      // A name of only spaces, or an empty string, becomes a single replacement character.
      if ("".equals(result.trim()))
      {
        result = "" + replacement;
      }
    }

    return result;
  }

  /**
   * Evaluates whether the collection of files passed are in the same directory. Will return true if all files are
   * in the same directory or return false if the files are in different directories.
   * @param files in the collection to check if are in the same directory.
   * @return true if the files are all in the same directory or not.
   */
  public static boolean inSameDirectory(Collection<Path> files)
  {
    GraphicsThreads.checkGraphicsThread(false);
    files = files == null ? Collections.<Path>emptySet() : files;
    boolean inSameDirectory = true;
    boolean firstEncountered = false;
    Path referenceDirectory = null;

    for (Path path : files)
    {
      Path file = path.toAbsolutePath().normalize();
      Path parent = file.getParent();

      if (!firstEncountered)
      {
        firstEncountered = true;
        referenceDirectory = parent;
      }

      // A null parent only matches another null parent, e.g. two filesystem roots.
      if (parent == null || referenceDirectory == null)
      {
        if (parent != referenceDirectory)
        {
          inSameDirectory = false;
          break;
        }
      }
      else if (parent.equals(referenceDirectory) == false)
      {
        inSameDirectory = false;
        break;
      }
    }

    return inSameDirectory;
  }

  /**
   * Compute the common ancestor of a collection of Path objects, returning null if no common ancestor can be found,
   * for example when a path is relative or lies on a different root than the first path.
   *
   * @param paths a collection of paths to compute the common ancestor, may be empty or null
   * @return a common ancestor or null
   */
  public static Path commonAncestor(Collection<Path> paths)
  {
    GraphicsThreads.checkGraphicsThread(false);

    paths = paths == null ? Collections.<Path>emptySet() : paths;
    Path ancestor = null;

    if (!paths.isEmpty())
    {
      Iterator<Path> iter = paths.iterator();
      Path first = iter.next();
      ancestor = first.getRoot();
      // A relative first path has no root, so the result is null.
      boolean sadDone = ancestor == null;

      while (!sadDone)
      {
        // Check every path against the current candidate ancestor
        for (Path path : paths)
        {
          // Every path must be absolute and share the root; otherwise there is no common ancestor.
          if (!path.isAbsolute() || !path.getRoot().equals(ancestor.getRoot()))
          {
            sadDone = true;
            ancestor = null;
            break;
          }
          else
          {
            boolean atRoot = ancestor.getNameCount() == 0;
            // The candidate is one level too deep once a path is not under it, or is equal to it,
            // so it steps back a level. A path is never its own ancestor, except at the root.
            if (!path.startsWith(ancestor) || (!atRoot && path.equals(ancestor)))
            {
              ancestor = atRoot ? ancestor : ancestor.getParent();
              sadDone = true;
              break;
            }
          }
        }

        if (!sadDone)
        {
          // The candidate grows one level at a time along the first path, stopping before the
          // first path's own file name. E.g. /a/b/x and /a/b/y give /a/b.
          if (ancestor.getNameCount() < first.getNameCount() - 1)
          {
            ancestor = ancestor.resolve(first.subpath(ancestor.getNameCount(), ancestor.getNameCount() + 1));
          }
          else
          {
            sadDone = true;
          }
        }
      }
    }

    return ancestor;
  }

  /**
   * Given a Path, return a Path with the same parent directory that does not currently exist on disk. If the
   * passed Path already exists, a number in parentheses is added to or incremented in its file name until the
   * new name does not exist on disk.
   *
   * @param path The Path for which to find the next unique Path by File name
   * @return A path with a file name that does not currently exist on disk
   */
  public static Path uniquePath(Path path)
  {
    Preconditions.checkNotNull(path);
    GraphicsThreads.checkGraphicsThread(false);

    return Paths.get(makeUnique(path.toString(), new ExistingFileTest()));
  }

  /**
   * <p>Pass in a string and a set of strings and this method returns
   * a string iterated to the next value not in the set.</p>
   *
   * <p>A number in parentheses before the extension is matched with a regex
   * and incremented until the name is unique.</p>
   *
   * <p>Example:
   * <i>if name = "timeoutMonitoringController.java",
   * and names = {"timeoutMonitoringController.java",
   * "timeoutMonitoringController (2).java",
   * "timeoutMonitoringController (3).java"},
   * uniqueName(name,names) will return "timeoutMonitoringController (4).java"
   * </i></p>
   *
   * @param name the name to make unique
   * @param names the names already in use
   * @return a name not contained in names
   */
  public static String uniqueName(String name, Set<String> names)
  {
    if (name == null || names == null)
    {
      throw new IllegalArgumentException();
    }

    return makeUnique(name, new SetContainsTest(names));
  }

  private static String makeUnique(String name, StringTest test)
  {
    // The extension is kept aside so the counter goes before it: "a (2).txt" becomes "a (3).txt".
    String suffix = getExtension(name);
    String shortName = name.substring(0, name.length() - suffix.length());

    // Only a trailing " (n)" is parsed as a counter; a name without one starts at 1, so its first
    // free variant is " (2)".
    Pattern pattern = Pattern.compile("(.*) \\((\\d+)\\)$");
    Matcher matcher = pattern.matcher(shortName);

    int version = 1;

    if (matcher.matches())
    {
      shortName = matcher.group(1);
      String group2 = matcher.group(2);

      if (group2 != null)
      {
        // A number too large for an int throws NumberFormatException.
        version = Integer.parseInt(group2);
      }
    }
    String newName = name;

    // If the name is already free, it is returned unchanged.
    while (test.accepts(newName))
    {
      newName = shortName + " (" + ++version + ")" + suffix;
    }

    return newName;
  }

  private static class SetContainsTest implements StringTest
  {
    private final Set<String> items;

    private SetContainsTest(Set<String> _items)
    {
      Preconditions.checkNotNull(_items);

      items = _items;
    }

    @Override
    public boolean accepts(String s)
    {
      return items.contains(s);
    }
  }

  private static class ExistingFileTest implements StringTest
  {
    @Override
    public boolean accepts(String s)
    {
      GraphicsThreads.checkGraphicsThread(false);
      return !Strings.isBlank(s) && Files.exists(Paths.get(s));
    }
  }

  private interface StringTest
  {
    boolean accepts(String s);
  }
}
