/*
 * Autosave command for a profiler window that supplies a ProfileFileFilter as the handler storing
 * the window's profile.
 */
package bratenia.ccma.h.cnxfile.actions;

import bratenia.ccma.application.cache.PathStorer;
import bratenia.ccma.document.command.AutosaveCommand;
import bratenia.ccma.document.command.AutosaveController;
import bratenia.ccma.profiler.ProfilerWindow;
import bratenia.ccma.profiler.settings.ProfileFileFilter;

public final class CloseSpectrumTaskFactory extends AutosaveCommand
{
    public CloseSpectrumTaskFactory(ProfilerWindow window)
    {
        super(window);
    }


    @Override
    protected PathStorer createAutosaveHandler(AutosaveController controller)
    {
        // The controller must be a ProfilerWindow; any other type fails here with
        // ClassCastException.
        return new ProfileFileFilter(ProfilerWindow.class.cast(controller));
    }
}
