package bratenia.ccma.core.io.cnx;

import bratenia.ccma.a.a.metaprofile.io.MetaProfileFormat;
import bratenia.ccma.analysis.AnalysisSource;
import bratenia.ccma.annotation.MetaProfile;
import bratenia.ccma.cnxdetails.CnxDetailsConverter;
import bratenia.ccma.spectrum.FourierSpectrum;
import bratenia.util.log.Log;
import bratenia.util.output.XmlWriter;
import bratenia.util.output.ZipArchive;

import com.google.common.base.Preconditions;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardCopyOption;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

/**
 * Reads and writes .cnx documents. A document is a zip archive holding the persistent state
 * ("cnxDetails.xml"), the spectrum ("spectrum.stat" and "fid.dat", see {@link AnalysisSource})
 * and, once the document has been profiled, the metaprofile ("metaprofile.xml").
 */
public final class CnxFiles {
    private static final String DETAILS_ENTRY = "cnxDetails.xml";
    private static final String PROFILE_ENTRY = "metaprofile.xml";

    private CnxFiles() {
    }

    /**
     * Reads a document; must not run on the graphics thread. A document without metaprofile gets
     * an empty one.
     *
     * @return the document, or null if the file can't be read
     */
    public static ConnectionModel load(Path file) {
        Preconditions.checkNotNull(file);
        ConnectionModel result = null;
        // The archive is closed on every path, including the early failures below.
        try (ZipArchive zip = new ZipArchive(file)) {
            PersistentState state = null;
            ZipEntry details = zip.getEntry(DETAILS_ENTRY);
            if (details == null) {
                Log.log("ERROR: " + file + " holds no " + DETAILS_ENTRY);
            } else {
                try (InputStream in = zip.getInputStream(details)) {
                    state = new CnxDetailsConverter().parse(in);
                }
            }
            FourierSpectrum spectrum = null;
            // The spectrum is only read once the header has parsed, since without it no model can
            // be built.
            if (state != null) {
                try (AnalysisSource source = new AnalysisSource(zip)) {
                    spectrum = source.readSpectrum();
                }
            }
            // An empty profile is the default, so documents stored before profiling still load.
            MetaProfile profile = new MetaProfile();
            ZipEntry profileEntry = zip.getEntry(PROFILE_ENTRY);
            if (profileEntry != null) {
                try (InputStream in = zip.getInputStream(profileEntry)) {
                    // If the parser gives null, the check below makes the whole load fail.
                    profile = new MetaProfileFormat().parseMetaProfile(in);
                }
            }
            if (state != null && spectrum != null && profile != null) {
                result = new ConnectionModel(state, spectrum, profile);
            }
        } catch (IOException | RuntimeException ex) {
            Log.logWithCause("ERROR: can't read " + file, ex);
            result = null;
        }
        return result;
    }

    /**
     * Writes a document. The file is written beside the target and then moved over it, so a
     * failed write leaves an existing file as it was.
     *
     * @return true if the document was written
     */
    public static boolean store(Path file, ConnectionModel model) {
        Preconditions.checkNotNull(file);
        Preconditions.checkNotNull(model);
        // The path is made absolute so that a bare file name still has a parent folder.
        Path dir = file.toAbsolutePath().getParent();
        Path temp = null;
        boolean result = false;
        try {
            // The batch conversion's default output folder is new, so the writer makes it.
            Files.createDirectories(dir);
            // The temporary file lies in the target's folder, so the move below stays on one file
            // system.
            temp = Files.createTempFile(dir, "cnx", ".tmp");
            // Both streams are closed before the move, so the zip is complete when it replaces the
            // target.
            try (OutputStream os = Files.newOutputStream(temp); ZipOutputStream zip = new ZipOutputStream(os)) {
                zip.putNextEntry(new ZipEntry(DETAILS_ENTRY));
                XmlWriter out = XmlWriter.create(zip);
                new CnxDetailsConverter().write(out, model.getPersistentState());
                out.finish();
                // Only the entry is closed, not the stream, so the next entry can follow.
                zip.closeEntry();

                AnalysisSource.writeSpectrum(zip, model.getSpectrum());

                if (model.getProfile() != null) {
                    zip.putNextEntry(new ZipEntry(PROFILE_ENTRY));
                    out = XmlWriter.create(zip);
                    new MetaProfileFormat().writeMetaProfile(out, model.getProfile());
                    out.finish();
                    zip.closeEntry();
                }
            }
            // An existing file is replaced only after the new archive has been fully written.
            Files.move(temp, file, StandardCopyOption.REPLACE_EXISTING);
            result = true;
        } catch (IOException | RuntimeException ex) {
            Log.logWithCause("ERROR: can't write " + file, ex);
        } finally {
            // On success the temporary file has already been moved away, so it is deleted only
            // after a failure.
            if (!result && temp != null) {
                try {
                    Files.deleteIfExists(temp);
                } catch (IOException ex) {
                    Log.logException(ex);
                }
            }
        }
        return result;
    }

    /**
     * @return true if the file is a document of the current (zip) form; the first form was plain
     *         text
     */
    public static boolean isV2(Path file) {
        byte[] magic = new byte[4];
        try (InputStream in = Files.newInputStream(file)) {
            // The zip local header signature "PK\3\4". A short read, such as a file under four
            // bytes, counts as not current form.
            return in.read(magic) == 4 && magic[0] == 'P' && magic[1] == 'K' && magic[2] == 3 && magic[3] == 4;
        } catch (IOException ex) {
            return false;
        }
    }
}
