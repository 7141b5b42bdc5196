/*
 * Holds the four prefs-window commands built for a PrefManager and recomputes their enabled state
 * from the PrefsModel in onChange, which also runs once from the constructor.
 */
package bratenia.ccma.modes;

import bratenia.ccma.a.c.window.ModelObserver;
import bratenia.ccma.prefs.command.ClosePrefManCommand;
import bratenia.ccma.prefs.command.OpenAdvancedPrefsCommand;
import bratenia.ccma.prefs.command.UpdateCheckCommand;
import bratenia.ccma.prefs.model.PrefsModel;

/**
 * Class {@code PrefManActions} defines the actions which can be taken
 * for the preferences mode.
 */
public final class PrefManActions extends ModelObserver
{
    public final ClosePrefManCommand.CancelClosePrefManCommand okAction;
    public final ClosePrefManCommand.CommitClosePrefManCommand cancelAction;
    public final OpenAdvancedPrefsCommand.AdvancedPrefsCommand advancedPrefsAction;
    public final UpdateCheckCommand.ManualUpdateCheckCommand manualUpdateCheckAction;

    private final PrefManager owner_;

    PrefManActions(PrefManager owner)
    {
        super(owner);
        if(owner == null)
        {
            throw new IllegalArgumentException("received null param!");
        }

        okAction = new ClosePrefManCommand.CancelClosePrefManCommand(owner);
        cancelAction = new ClosePrefManCommand.CommitClosePrefManCommand(owner);
        advancedPrefsAction = new OpenAdvancedPrefsCommand.AdvancedPrefsCommand(owner);
        manualUpdateCheckAction = new UpdateCheckCommand.ManualUpdateCheckCommand(owner);

        // Must be set before onChange, which reads the model through it.
        owner_ = owner;

        // The first onChange call gives the buttons the right state before any change is observed.
        onChange();
    }

    @Override
    protected void onChange()
    {
        super.onChange();

        PrefsModel model = owner_.getModel();
        // Without pending input, OK, Cancel and Advanced are all disabled; manualUpdateCheckAction
        // is not touched here.
        boolean active = model.hasPendingInput();

        // OK is enabled only when there is pending input, changes have been made and OK is not
        // blocked.
        okAction.setEnabled(active && model.isDirty() && false == model.isOkBlocked());
        cancelAction.setEnabled(active);

        advancedPrefsAction.setEnabled(active);
    }
}
