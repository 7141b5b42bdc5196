package bratenia.ccma.core.data.legacy;

import bratenia.ccma.library.LibraryFile;

import java.nio.file.Path;

/**
 * Tells legacy files apart by their content.
 */
public final class LegacyFiles
{
    private LegacyFiles()
    {
    }

    /**
     * @return true if the file is a legacy library file, i.e. it holds library information
     */
    public static boolean isCompoundFile(final Path path)
    {
        // A null result means the file is not a library file; otherwise the handle is closed at
        // once, as only the test matters.
        final LibraryFile file = LibraryFile.open(path);
        if (file == null)
            return false;
        file.close();
        return true;
    }
}
