package bratenia.ccma.compound3;

import bratenia.ccma.metacompound.model.MetaCompoundModel;
import bratenia.util.command.GraphicsThreads;

import java.nio.file.Files;
import java.nio.file.Paths;

/**
 * Checks off the graphics thread whether the structure file of the reference card exists, then
 * flags the panel and refreshes its status, unless the structure path has changed meanwhile.
 */
final class OverrideFileCheck extends Thread
{
    private final FieldChangeListener listener;
    private final String path;

    OverrideFileCheck(FieldChangeListener listener, String path)
    {
        super("structure file check");
        // A daemon, so a pending check does not keep the application running.
        setDaemon(true);
        this.listener = listener;
        this.path = path;
    }

    @Override
    public void run()
    {
        boolean exists;
        try
        {
            // An invalid path makes Paths.get throw, which counts as a missing file.
            exists = Files.isRegularFile(Paths.get(path));
        } catch (RuntimeException ex)
        {
            exists = false;
        }
        final boolean missing = !exists;
        GraphicsThreads.invokeLater(new Runnable()
        {
            @Override
            public void run()
            {
                // This runs on the graphics thread, where the panel is changed. The result applies
                // only if the structure field still holds this path, so an answer for an older
                // path is dropped.
                if (path.equals(listener.compound.getOptFields().get(MetaCompoundModel.IdentifierKind.STRUCTURE)))
                {
                    listener.owner.structureMissing = missing;
                    listener.owner.updateStatus();
                }
            }
        });
    }
}
