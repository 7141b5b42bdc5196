package bratenia.ccma.compound.command;

import bratenia.ccma.application.cache.PathStorer;
import bratenia.ccma.document.command.AutosaveCommand;
import bratenia.ccma.document.command.AutosaveController;
import bratenia.ccma.customizer.CustomizerController;
import bratenia.ccma.compound2.CompoundPathFilter;

/**
 * Autosave command for compounds in the customizer.
 */
public final class CompoundViewFactory extends AutosaveCommand
{
    /**
     * Constructor from the customizer which is the view's document.
     */
    public CompoundViewFactory(CustomizerController customizer)
    {
        super(customizer);
    }

    @Override
    protected PathStorer createAutosaveHandler(AutosaveController context)
    {
        // The cast throws ClassCastException if the controller is not a CustomizerController, so
        // this command only works with a customizer.
        return new CompoundPathFilter(CustomizerController.class.cast(context));
    }
}
