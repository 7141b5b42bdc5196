package bratenia.ccma.core.io.reader;

import bratenia.ccma.analysis.AnalysisSource;
import bratenia.ccma.spectrum.AcquisitionSettings;
import bratenia.util.log.Log;
import bratenia.util.output.ZipArchive;

import java.io.IOException;
import java.nio.file.Path;

/**
 * Reads the spectrum of a .cnx document; must not run on the graphics thread.
 */
public final class SpectrumReader
{
    private SpectrumReader()
    {
    }

    /**
     * @return the spectrum of the document, or null if it can't be read
     */
    public static AcquisitionSettings readSettings(final Path path)
    {
        // Resources close in reverse order: the source first, then the archive.
        try (ZipArchive zip = new ZipArchive(path); AnalysisSource source = new AnalysisSource(zip))
        {
            return source.readSpectrum();
        } catch (IOException | RuntimeException ex)
        {
            Log.logWithCause("ERROR: can't read the spectrum of " + path, ex);
            return null;
        }
    }

    /**
     * Same as readSettings.
     */
    public static AcquisitionSettings read(final Path path)
    {
        return readSettings(path);
    }
}
