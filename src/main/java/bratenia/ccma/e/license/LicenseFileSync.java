package bratenia.ccma.e.license;

import bratenia.ccma.document.command.DocumentState;
import bratenia.ccma.document.command.OpenCommand;
import bratenia.ccma.state.ObservableState;
import bratenia.ccma.state.StateListener;
import bratenia.ccma.ui.FileType;
import bratenia.ccma.licman.LicManApplication;
import bratenia.ccma.licman.LicManMessages;
import bratenia.ccma.license3.LicenseSettings;
import bratenia.util.Strings;
import bratenia.util.file.PathUtil;

import java.nio.file.Paths;

/**
 * Keeps the license doc's file in sync with the licensee.
 */
public final class LicenseFileSync implements StateListener
{
    /**
     * Chart of this application; all reads and writes below go through it.
     */
    private final LicManApplication doc;

    // Constructors

    public LicenseFileSync(final LicManApplication doc)
    {
        // A null doc would fail later inside the listener calls, so reject it here.
        if (doc == null) {
            throw new IllegalArgumentException();
        }
        this.doc = doc;
        // Listeners go in before the first update so no licensee change is missed after
        // construction.
        registerListeners();
        updateLicenseFile();
    }

    // Instance methods: StateListener abstract methods

    @Override
    public void onStateChanged(final ObservableState src, final String name)
    {
        // Other property names are ignored; only these two can change which file name the document
        // should carry.
        if (name.equals("licensee") || name.equals("doc_real_file")) {
            updateLicenseFile();
        }
    }

    // Instance methods: other

    public void dispose()
    {
        // Removes this listener from the chart; call it when the document goes away, or the chart
        // keeps a reference to this object.
        unregisterListeners();
    }

    private void registerListeners()
    {
        this.doc.getChart().addPropertyListener(this, "licensee");
        this.doc.getChart().addPropertyListener(this, "doc_real_file");
    }

    private void unregisterListeners()
    {
        this.doc.getChart().removeListener(this);
    }

    private void updateLicenseFile()
    {
        // Replace the license doc's file when it is missing, virtual or not read only
        final LicenseSettings lic = this.doc.getChart();
        final DocumentState.DocumentFile f = lic.getFile();

        // A read-only file is left alone, as is any file whose path is something other than the
        // virtual path; a missing file, the virtual path or a writable file all get a freshly
        // generated name.
        final boolean dirty = (f == null || f.getPath().equals(OpenCommand.VIRTUAL_FILE_PATH) || !f.isReadOnly());

        if (dirty) {
            // attempt to get the license owner
            String title = lic.getLicensee();

            // no owner is set
            if (Strings.isBlank(title)) {
                // generate the default title for the LicMan doc
                title = LicManMessages.printf(LicManMessages.openLicenseDefaultNewFilename$,
                        DocumentState.defaultUnbackedFilename);
            }

            // assign a new file, named after the title, to the license doc
            final String path = PathUtil.changeExtension(title, FileType.CNXLIC.getExtension(), (String[]) null);

            // The new file is marked not read-only, so every later licensee change renames it
            // again.
            lic.setFile(new DocumentState.DocumentFile(Paths.get(path), false));
        }
    }
}
