package bratenia.ccma.e.license.action.undo;

import bratenia.ccma.licman.LicManApplication;
import bratenia.ccma.license3.LicenseSettings;
import bratenia.util.Strings;
import bratenia.util.command.GraphicsThreads;
import bratenia.util.command.SimpleCommand;
import bratenia.util.log.Log;

/**
 * Base class for commands that change the License.
 */
abstract class LicenseChangeCommand extends SimpleCommand
{
    /**
     * Subclasses use this to build the inverse command on the same document.
     */
    protected final LicManApplication licenseDoc;
    private final String description;
    private final Object value;
    /**
     * The value applyChange returned, which is the prior state; getInverse reapplies it as undo.
     */
    protected Object result;

    /**
     * Create a new LicenseChangeCommand.
     * 
     * @param doc
     *            LicManDoc whose State should be affected
     * @param action
     *            English description of what the command does
     */
    protected LicenseChangeCommand(final LicManApplication doc, final Object dataValue, final String action,
            final boolean silent)
    {
        // Nulls or a blank description are rejected, since undo needs a non-null value to restore.
        super(true, true, silent);

        // validate args
        if (doc == null || dataValue == null || Strings.isBlank(action)) {
            throw new IllegalArgumentException();
        }
        else {
            // initialize the instance
            this.licenseDoc = doc;
            this.description = action;
            this.value = dataValue;
        }
    }

    @Override
    public final void run()
    {
        super.run();
        // Changes to the chart must happen on the graphics thread.
        GraphicsThreads.checkGraphicsThread(true);

        // change the doc's state
        final LicenseSettings lic = this.licenseDoc.getChart();
        // Subclasses may call setSilent(true) here when nothing changed, which suppresses the
        // modified flag below.
        this.result = applyChange(lic, this.value);
        assert (this.result != null);
        // mark the doc as dirty (unless we're doing a silent update)
        if (!isSilent()) {
            // Only non-silent runs mark the document modified and log, so undo/redo of no-op
            // changes leave it clean.
            lic.setModified(true);
            Log.log("LICENSE CHANGE: " + this.description);
        }
    }

    /**
     * Applies newValue to lic and returns the previous value, never null, used by getInverse.
     */
    protected abstract Object applyChange(LicenseSettings lic, Object newValue);
}
