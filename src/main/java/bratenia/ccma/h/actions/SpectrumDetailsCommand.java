/*
 * Shows a read-only details dialog for the loaded spectrum, holding an input lock on the profile
 * settings while the dialog is up; with no spectrum it only logs a warning. The nested action ties
 * this command's key, label and icon to a listener.
 */
package bratenia.ccma.h.actions;

import bratenia.ccma.dialog.SpectrumDetailsDialog;
import bratenia.ccma.swing.DelegatingAction;
import bratenia.ccma.spectrum.FourierSpectrum;
import bratenia.ccma.profiler.ProfilerMessages;
import bratenia.ccma.profiler.ProfilerWindow;
import bratenia.ccma.profiler.settings.ProfileSettings;
import bratenia.util.command.GraphicsThreads;
import bratenia.util.command.SimpleCommand;
import bratenia.util.log.Log;

import java.awt.event.ActionListener;

public final class SpectrumDetailsCommand extends SimpleCommand
{   
    private final ProfilerWindow profiler;
    
    public SpectrumDetailsCommand(ProfilerWindow profiler)
    {
        super(/* absorb = */ false, /* log = */ false);
        if (profiler == null)
        {
            throw new IllegalArgumentException("received null parameter");
        }
        
        this.profiler = profiler;
    }

    @Override
    public void run()
    {
        super.run();
        GraphicsThreads.checkGraphicsThread(false);
        
        ProfileSettings settings = profiler.getSettings();
        FourierSpectrum spectrum = settings.getSpectrum();

        // hold an input lock while we do this
        String inLock = getClass().getName();
        try
        {
            // The push sits inside the try, so popInput runs even when pushInput itself fails.
            settings.pushInput(inLock);
            
            // if there is a spectrum, show the dialog. Otherwise just log a warning
            if (spectrum == null)
            {
                Log.log("WARNING: can't show spec details with no spectrum loaded");
            }
            else
            {
                // editEnabled false opens the dialog for viewing only, with the profiler's main
                // frame as its parent.
                SpectrumDetailsDialog dialog =
                    new SpectrumDetailsDialog(profiler.getMainFrame(),
                        profiler.getSettings().getSpectrum(),
                        /* editEnabled = */ false);
                dialog.show();
            }
        }
        finally
        {
            settings.popInput(inLock);
        }
    }
    
    // INNER CLASSES

    /** the action that causes the spectrum detail dialog to appear */
    public static class SpectrumDetailsAction extends DelegatingAction
    {   
        public SpectrumDetailsAction(ActionListener target)
        {
            super(target);
            name = ProfilerMessages.showSpectrumDetailsActionName$;
            actionCommandKey = "spectrum-details-command";
            iconName = "/graphics/icons/profiler/24x24/spectrum.details.png";
            applyPending();
        }
    }
}
