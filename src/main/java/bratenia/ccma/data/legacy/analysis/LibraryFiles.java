package bratenia.ccma.data.legacy.analysis;

import bratenia.ccma.library.CompoundLibrary;
import bratenia.ccma.library.LibraryFile;

import java.nio.file.Path;

/**
 * Reads the compound library held in a legacy (multi-stream) file.
 */
public final class LibraryFiles
{
    private LibraryFiles()
    {
    }

    /**
     * Must not be called from the graphics thread.
     *
     * @return the library of the file, or null if the file holds none or can't be read
     */
    public static CompoundLibrary open(final Path path)
    {
        final LibraryFile file = LibraryFile.open(path);
        if (file == null)
            return null;
        // The file is closed whether loadLibrary returns or throws; anything it throws goes to the
        // caller.
        try
        {
            return file.loadLibrary();
        } finally
        {
            file.close();
        }
    }
}
