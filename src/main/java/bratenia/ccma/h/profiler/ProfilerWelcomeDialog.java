/*
 * Sets up the profiler's welcome dialog with formatted main text and a shared sample-file opener.
 * The opener's createTask wraps the given parameters in LaunchParams and builds an
 * OpenSpectrumTask for the profiler window.
 */
package bratenia.ccma.h.profiler;

import bratenia.ccma.application.launcher.params.LaunchParams;
import bratenia.ccma.document.command.OpenCommand;
import bratenia.ccma.a.c.window.FrameController;
import bratenia.ccma.dialog2.WelcomeDialog;
import bratenia.ccma.profiler.ProfilerMessages;
import bratenia.ccma.profiler.ProfilerWindow;
import bratenia.ccma.h.cnxfile.actions.OpenSpectrumTask;
import bratenia.util.Strings;

import java.util.Map;

/**
 * The profiler's welcome dialog.
 *
 */
public final class ProfilerWelcomeDialog extends WelcomeDialog
{
    public static final FileOpener SAMPLE_OPENER = new SampleStep();  

	public ProfilerWelcomeDialog(ProfilerWindow parent)
	{
		super(parent, Strings.format(ProfilerMessages.welcomeDialogMainText$, "http://www.nmr-software.example/support/nmrsuite/7.7/profiler", "%s"), SAMPLE_OPENER, "profiler.welcome.dialog");		
	}
	
    private static final class SampleStep extends FileOpener
    {
        public SampleStep()
        {
            super(ProfilerMessages.welcomeDialogSampleText$, "profiler.cnx", "");
        }

        /**
         * The FrameController is cast to ProfilerWindow, so this opener works only with a profiler
         * window; any other controller throws ClassCastException.
         */
        @Override
        protected OpenCommand createTask(FrameController parent, Map params)
        {
            LaunchParams p = new LaunchParams(params);
            return new OpenSpectrumTask((ProfilerWindow)parent, p);
        }
    }    
}
