package bratenia.ccma.application.activation;

import bratenia.util.command.NamedThread;

import java.awt.event.HierarchyEvent;
import java.awt.event.HierarchyListener;

/**
 * Starts a writability check of the system profile each time the dialog becomes showing.
 */
class ActivationDialogHierarchyListener implements HierarchyListener
{
    final ActivationDialog dialog ;

    ActivationDialogHierarchyListener(final ActivationDialog dialog)
    {
        this.dialog = dialog ;
    }

    @Override
    public void hierarchyChanged(final HierarchyEvent ev)
    {
        // If the dialog is now visible, use the system profile file path to determine if we can write to the profile.
        if ((ev.getChangeFlags() & HierarchyEvent.SHOWING_CHANGED) != 0 && dialog.getDialog().isShowing())
            new NamedThread("ActDialogSysProfileTester", new SystemProfileChecker(this)).start() ;
    }

}
