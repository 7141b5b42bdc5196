package bratenia.ccma.modes;

import bratenia.ccma.application.ModuleId;
import bratenia.ccma.application.launcher.params.LaunchParams;
import bratenia.ccma.application.launcher.params.PrefManParams;
import bratenia.ccma.a.c.window.FrameController;
import bratenia.ccma.a.c.window.InputController;
import bratenia.ccma.a.c.window.ModuleFrame;
import bratenia.ccma.prefs.command.ClosePrefManCommand;
import bratenia.ccma.prefs.command.OpenAdvancedPrefsCommand;
import bratenia.ccma.prefs.command.ShowPrefModeCommand;
import bratenia.ccma.prefs.command.UpdateCheckCommand;
import bratenia.ccma.prefs.model.PrefsModel;
import bratenia.util.command.Command;

import com.google.common.base.Preconditions;

/**
 * Class {@code PrefManager} defines the main class for the preferences
 * mode. It manages the model {@link PrefsModel} and the view
 * {@link PrefManWindow}.
 */
public final class PrefManager extends FrameController
{
    private final PrefsModel model_ = new PrefsModel(this);
    private final PrefManActions actions_;
    private final PrefManWindow window_;

    public PrefManager()
    {
        // Creation order matters: the actions and window read the model, which is built in the
        // field initializer, and the actions start only after the window exists.
        super(ModuleId.PREFMAN);

        actions_ = new PrefManActions(this);
        window_ = new PrefManWindow(this);

        installHierarchyListener();

        actions_.start();
    }

    /**
     * Releases the actions and window before the model they listen to, then the frame itself.
     */
    @Override
    public void dispose()
    {
        actions_.dispose();
        window_.dispose();
        model_.dispose();

        super.dispose();
    }

    /**
     * Closing the window goes through the same commit-close command as the Cancel button instead
     * of disposing directly, so the pending changes are dropped.
     */
    @Override
    public void stop()
    {
        submit(new ClosePrefManCommand(this, false), false);
    }

    /**
     * Accepts only PrefManParams; it shows the window, brings it to the front and switches
     * to the requested page.
     */
    @Override
    public void setParams(LaunchParams baseParams)
    {
        Preconditions.checkNotNull(baseParams);
        Preconditions.checkArgument(baseParams instanceof PrefManParams);

        PrefManParams params = (PrefManParams) baseParams;
        window_.setVisible(true);
        window_.toFront();
        showPrefMode(params.getPrefMode());
    }

    public void showPrefMode(PrefMode mode)
    {
        Preconditions.checkNotNull(mode);
        submit(new ShowPrefModeCommand(this, mode), false);
    }

    public PrefManActions getActions()
    {
        return actions_;
    }

    public PrefManWindow getWindow()
    {
        return window_;
    }

    public PrefsModel getModel()
    {
        return model_;
    }

    /**
     * Maps menu action names to commands; names it does not know are passed to the superclass.
     */
    @Override
    protected Command findMenuAction(String action)
    {
        Command command;

        if(action.equals("commit-close-prefman-command"))
        {
            // The boolean passed to ClosePrefManCommand tells whether the pending changes are
            // saved (true) or dropped (false) on close.
            command = new ClosePrefManCommand(this, false);
        }
        else if(action.equals("cancel-close-prefman-command"))
        {
            command = new ClosePrefManCommand(this, true);
        }
        else if(action.equals("advanced-prefs-command"))
        {
            command = new OpenAdvancedPrefsCommand(this);
        }
        else if(action.equals("manual-update-check-command"))
        {
            command = new UpdateCheckCommand(this);
        }
        else
        {
            command = super.findMenuAction(action);
        }

        return command;
    }

    /**
     * The preferences model doubles as this module's input controller.
     */
    @Override
    public InputController getInputController()
    {
        return getModel();
    }

    @Override
    public ModuleFrame createFrame()
    {
        return getWindow();
    }
}
