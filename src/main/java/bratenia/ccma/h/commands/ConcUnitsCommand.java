/*
 * Applies one chosen concentration unit to a profiler window's settings and reports the change in
 * that window's status bar. Static helpers read and write the unit preference, and three menu
 * actions each name one unit. run checks that it is on the graphics thread before it changes
 * anything. loadUnits and mergeWith use the same preference name, so a unit stored by mergeWith is
 * the one loadUnits returns later.
 */
package bratenia.ccma.h.commands;

import bratenia.ccma.application.prefs.Prefs;
import bratenia.ccma.chemistry.ConcentrationUnit;
import bratenia.ccma.swing.DelegatingAction;
import bratenia.ccma.profiler.ProfilerMessages;
import bratenia.ccma.profiler.ProfilerStatusBar;
import bratenia.ccma.profiler.ProfilerWindow;
import bratenia.ccma.profiler.settings.ProfileSettings;
import bratenia.util.command.GraphicsThreads;
import bratenia.util.command.SimpleCommand;

import java.awt.event.ActionListener;

public final class ConcUnitsCommand extends SimpleCommand
{
    private final ProfilerWindow       context;
    private final ConcentrationUnit    units;

    /**/

    public ConcUnitsCommand(ProfilerWindow pContext, ConcentrationUnit pUnits)
    {
        super(true, false);

        // Both arguments are required because run dereferences them with no further checks.
        if (pContext == null || pUnits == null)
            throw new IllegalArgumentException("received null parameter");

        context = pContext;
        units   = pUnits;
    }

    /**/

    @Override
    public void run()
    {
        super.run();

        // The thread check comes before the settings and the status bar are touched, because both
        // are driven from the graphics thread.
        GraphicsThreads.checkGraphicsThread(true);

        ProfileSettings settings  = context.getSettings();
        ProfilerStatusBar statusBar = context.getStatusBar();

        settings.setConcentrationUnit(units);
        // The status text is a formatted message with the new unit's label filled in, so it always
        // matches the unit just stored.
        statusBar.setStatusText(ProfilerMessages.printf(ProfilerMessages.toggleConcUnitsStatusBarText$, units.getLabel()));
    }

    /**/

    // ================ static methods ================

    static public ConcentrationUnit loadUnits()
    {
        ConcentrationUnit units = ConcentrationUnit.fromString(Prefs.getString("profiler.concentration.units"));
        // Falls back to millimoles per litre when the lookup of the stored string yields null, so
        // callers never receive null.
        if (units == null) units = ConcentrationUnit.MMOL_PER_LITRE;

        return units;
    }

    /**/

    static public void mergeWith(ConcentrationUnit pBeingExiled)
    {
        // A null unit is ignored, which leaves any stored preference as it was.
        if (pBeingExiled != null)
            Prefs.setValue("profiler.concentration.units", pBeingExiled.getKey());
    }

    /**/

    //
    // UI classes
    //

    static public class SwitchToMmItem extends DelegatingAction
    {
        public SwitchToMmItem(ActionListener pListener)
        {
            super(pListener);

            // Each item is labelled with the label of the unit it stands for and has its own
            // action command key, so the three items differ only in these two values.
            name      = ConcentrationUnit.MMOL_PER_LITRE.getLabel();
            actionCommandKey = "switch-to-mm-command";

            applyPending();
        }
    }

    /**/

    static public class SwitchToUmItem extends DelegatingAction
    {
        public SwitchToUmItem(ActionListener pListener)
        {
            super(pListener);

            name      = ConcentrationUnit.MICROMOL_PER_LITRE.getLabel();
            actionCommandKey = "switch-to-um-command";

            applyPending();
        }
    }

    /**/

    static public class SwitchToMgdlItem extends DelegatingAction
    {
        public SwitchToMgdlItem(ActionListener pListener)
        {
            super(pListener);

            name      = ConcentrationUnit.MG_PER_DLITRE.getLabel();
            actionCommandKey = "switch-to-mgdl-command";

            applyPending();
        }
    }
}
