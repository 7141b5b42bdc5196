/*
 * Closes the spectrum open in a profiler window. The inherited close flow asks needsSave whether
 * saving may be offered, gets a SaveCnxFileTask from createSaveCommand to perform that save, and
 * calls doClose to drop the document data held by the window's profile settings. The nested action
 * binds the close command to a name, icon and hot key.
 */
package bratenia.ccma.h.cnxfile.actions;

import bratenia.ccma.application.activation.Activation;
import bratenia.ccma.document.command.CloseCommand;
import bratenia.ccma.core.io.cnx.PersistentState;
import bratenia.ccma.annotation.MetaProfile;
import bratenia.ccma.compound.CompoundKey;
import bratenia.ccma.spectrum.FourierSpectrum;
import bratenia.ccma.swing.DelegatingAction;
import bratenia.ccma.profiler.ProfilerMessages;
import bratenia.ccma.profiler.ProfilerWindow;
import bratenia.ccma.profiler.settings.ProfileSettings;
import bratenia.util.GuiUtils;
import bratenia.util.command.Command;

import java.awt.event.ActionListener;
import java.util.Set;

public final class CloseSpectrumTask extends CloseCommand
{
    public CloseSpectrumTask(ProfilerWindow window, boolean silent)
    {
        super(window, silent);
    }


    @Override
    protected boolean needsSave()
    {
        // Saving is offered only when activation allows profiler saves.
        return Activation.getInstance().isProfilerSaveAllowed();
    }


    @Override
    protected Command createSaveCommand()
    {
        ProfilerWindow window = (ProfilerWindow)getController();
        // Non-silent, so the save can show its own chooser and dialogs.
        return new SaveCnxFileTask(window, false);
    }


    @Override
    protected void doClose()
    {
        // The controller is the window given to the constructor, hence the cast.
        ProfileSettings settings = ((ProfilerWindow)getController()).getProfileSettings();

        // Clear out document data
        settings.setSelectedCompounds((Set<CompoundKey>)null);
        // Each null is cast to the setter's parameter type, which fixes the overload that is
        // chosen if the setter has several.
        settings.setPersistentState((PersistentState)null);
        settings.setSpectrum((FourierSpectrum)null);
        settings.setProfile((MetaProfile)null);
        settings.setAcSets(null);
    }


    /**
     * Close action under the close-cnxfile command key with a hot key from the messages;
     * applyPending runs after all fields are set.
     */
    public static class CloseSpectrumAction extends DelegatingAction
    {
        public CloseSpectrumAction(ActionListener listener)
        {
            super(listener);
            name = ProfilerMessages.closeSpectrumActionName$;
            actionCommandKey = "close-cnxfile-command";
            iconName = "/graphics/icons/common/24x24/folder.closed.png";
            acceleratorKey = GuiUtils.getKeyStroke(ProfilerMessages.closeSpectrumActionHotKey$);
            applyPending();
        }
    }
}
