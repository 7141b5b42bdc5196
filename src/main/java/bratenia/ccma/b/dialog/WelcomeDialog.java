/*
 * Adapts the shared welcome dialog to the compound customizer. The constructor passes a formatted
 * main message, the sample-file opener and a key string to the base class. isOpenable also lets a
 * file replace the current document when that document holds only an untouched default compound.
 * The nested opener turns launch parameters into an OpenCompoundCommand.
 */
package bratenia.ccma.b.dialog;

import bratenia.ccma.application.launcher.params.LaunchParams;
import bratenia.ccma.document.command.AutosaveController;
import bratenia.ccma.document.command.OpenCommand;
import bratenia.ccma.a.c.window.FrameController;
import bratenia.ccma.cluster.PeakCompound;
import bratenia.ccma.compound.Compound;
import bratenia.ccma.customizer.CustomizerController;
import bratenia.ccma.customizer.Messages;
import bratenia.ccma.compound.command.OpenCompoundCommand;
import bratenia.util.Strings;

import java.util.Map;

public final class WelcomeDialog extends bratenia.ccma.dialog2.WelcomeDialog
{
    /**
     * One shared opener instance, created when the class loads and handed to the base constructor.
     */
    public static final FileOpener info = new WelcomeInfo();
    
    public WelcomeDialog(CustomizerController builder)
    {
        super(builder,
                Strings.format(Messages.welcomeDialogMainText$,
                        "http://www.vendor.example/support/nmrsuite/7.7/compoundbuilder",
                        "%s"),
                info,
                "customizer.welcome.dialog");
    }
    
    @Override
    protected boolean isOpenable(AutosaveController document)
    {
        // Assumes every document passed here is a CustomizerController.
        CustomizerController ccc = (CustomizerController)document;
        Compound c = ccc.getCompoundNavigator().getCompound();
        // A fresh PeakCompound is built only to read the default name. For example, a compound
        // that was renamed, or that holds one item, fails this rule.
        Compound defaultCompound = new PeakCompound();
        
        // an empty, unnamed default compound may be replaced
        boolean openable = c != null &&
                c.getName().equals(defaultCompound.getName()) &&
                c.size() == 0;
        // The base class's own answer is kept, and this rule can only add to it.
        return super.isOpenable(document) || openable;
    }

    /**
     * Names the sample text and two sample files for the base opener. createTask wraps the raw
     * parameter map in LaunchParams and builds an OpenCompoundCommand for the given controller.
     */
    private static final class WelcomeInfo extends FileOpener
    {
        public WelcomeInfo()
        {
            super(Messages.welcomeDialogSampleText$,
                    "compound.xcpd",
                    "overlay.cnx");
        }

        @Override
        protected OpenCommand createTask(FrameController controller, Map params)
        {
            LaunchParams parms = new LaunchParams(params);
            // The cast assumes the controller is the customizer.
            return new OpenCompoundCommand((CustomizerController)controller, parms);
        }
    }
}
