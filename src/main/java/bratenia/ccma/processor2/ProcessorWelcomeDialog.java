/*
 * Welcome dialog for the Processor window. It pairs formatted main text with one sample-file
 * opener, shared as a static field, and a "processor.welcome.dialog" key. The opener turns launch
 * arguments into LaunchParams and returns an OpenCnxFile command for the frame.
 */
package bratenia.ccma.processor2;

import bratenia.ccma.application.launcher.params.LaunchParams;
import bratenia.ccma.a.c.window.FrameController;
import bratenia.ccma.dialog2.WelcomeDialog;
import bratenia.ccma.document.command.OpenCommand;
import bratenia.ccma.g.cnxfile.OpenCnxFile;
import bratenia.ccma.processor.Processor;
import bratenia.ccma.processor.ProcessorMessages;
import bratenia.util.Strings;

import java.util.Map;

public final class ProcessorWelcomeDialog extends WelcomeDialog {
	
    /**
     * A single stateless instance is shared by every dialog.
     */
    public static final WelcomeDialog.FileOpener sampleDescriptor = new SampleProcessorWelcome();

    public ProcessorWelcomeDialog(final Processor command)
    {
    	  // The second format argument is the literal "%s", so the formatted text can keep a %s
    	  // marker for later formatting.
    	  super(command, Strings.format(ProcessorMessages.welcomeDialogMainText$,
    	          new Object[]{"http://www.vendor.example/support/nmrsuite/7.7/processor", "%s"}), sampleDescriptor,
                  "processor.welcome.dialog");
    }
    
	    private static final class SampleProcessorWelcome extends WelcomeDialog.FileOpener
	    {
	        public SampleProcessorWelcome()
	        {
	            // The arguments are the sample label, "processor.cnx" and an empty string.
	            super(ProcessorMessages.welcomeDialogSampleText$, "processor.cnx", "");
	        }

	        @Override
	        protected OpenCommand createTask(final FrameController frame, final Map arguments)
	        {
	            // Wraps the raw argument map in LaunchParams before building the open command.
	            final LaunchParams params = new LaunchParams(arguments);
	            // The frame must be a Processor, or this cast throws ClassCastException.
	            return new OpenCnxFile((Processor) frame, params);
	        }
	    }
}
