/*
 * A command that flips the navigator's adding mode. When the mode is switched on, it moves focus
 * to the data view and may show an introduction message. The introduction appears only while a
 * preference flag is set, and that flag is cleared before the message is shown. The nested
 * AddModeAction chooses its label and icon from the current mode and the compound kind.
 */
package bratenia.ccma.b.toggle;

import bratenia.ccma.application.prefs.Prefs;
import bratenia.ccma.a.c.window.InputController;
import bratenia.ccma.a.c.window.ManagedComponent;
import bratenia.ccma.compound.Compound;
import bratenia.ccma.swing.LoggedOptionPane;
import bratenia.ccma.customizer.CustomizerController;
import bratenia.ccma.customizer.Messages;
import bratenia.ccma.compound2.SelectionController;
import bratenia.util.GuiUtils;
import bratenia.util.OperatingSystem;
import bratenia.util.command.GraphicsThreads;
import bratenia.util.command.SimpleCommand;

import javax.swing.JOptionPane;

public final class AddModeToggle extends SimpleCommand
{
    /**
     * Gives access to the navigator, the data view and the frame used for the message.
     */
    private final CustomizerController builder;
    
    public AddModeToggle(CustomizerController builder)
    {
        super(true, false);
        
        if (builder == null) throw new IllegalArgumentException();
        
        this.builder = builder;
    }
    
    @Override
    public void run()
    {
        super.run();
        
        // Must run on the graphics thread; the check is made after the base run step.
        GraphicsThreads.checkGraphicsThread(true);
        
        SelectionController cn = builder.getCompoundNavigator();
        Compound compound = cn.getCompound();
        // With no compound there is nothing to toggle, so the command goes silent and returns.
        if (compound == null)
        {
            setSilent(true);
            return;
        }

        boolean mode = cn.isAddingMode();
        mode = !mode;
        cn.setAddingMode(mode);
        
        // The focus request and the introduction happen only when the mode is switched on, not
        // when it is switched off.
        if (mode)
        {
            builder.getDataView().requestFocusInWindow();
            showAddModeIntroduction(builder);
        }
    }
    
    private void showAddModeIntroduction(CustomizerController compoundBuilder)
    {
        // Once this flag is cleared, later calls skip the message entirely.
        String pref = "customizer.introduce.addmode";
        boolean show = Prefs.getBoolean(pref);
        if (show)
        {
            Prefs.setBoolean(pref, false);
            SelectionController cn = compoundBuilder.getCompoundNavigator();
            String message = null;
            // Peak compounds get the peak text, filled with the modifier key name ("Command" on
            // Mac, "Ctrl" elsewhere) and the off-action name. All other compounds get the region
            // text and its off-action name.
            if (cn.isPeakCompound())
            {
                message =Messages.printf(Messages.toggleAddPeakModeIntroduceText$,
                        OperatingSystem.isMac() ? "Command" : "Ctrl",
                        Messages.toggleAddPeakModeOffActionName$);
                LoggedOptionPane.message(compoundBuilder.getCustomizerFrame(),
                        message,
                        Messages.toggleAddPeakModeIntroduceTitle$,
                        JOptionPane.INFORMATION_MESSAGE);
            }
            else 
            {
                message = Messages.printf(Messages.toggleAddRegionModeIntroduceText$,
                        Messages.toggleAddRegionModeOffActionName$);
                LoggedOptionPane.message(compoundBuilder.getCustomizerFrame(),
                        message,
                        Messages.toggleAddRegionModeIntroduceTitle$,
                        JOptionPane.INFORMATION_MESSAGE);
            }
        }
    }
    
    public static class AddModeAction extends ManagedComponent
    {
        public AddModeAction(CustomizerController builder)
        {
            super(builder, "adding_mode", "compound");

            actionCommandKey = "toggle-addmode-command";
            acceleratorKey = GuiUtils.getKeyStroke(Messages.toggleAddModeActionHotKey$);
            // The overridden attachTo runs during construction, so name and icon are set from the
            // mode as it is at that moment.
            attachTo(builder.getCompoundNavigator(), "adding_mode");
        }
        
        /**
         * Picks one of four label and icon pairs. While adding mode is on, the label offers the
         * "off" action, and while it is off, the "on" action. For example, adding mode on with a
         * peak compound gives the peak off name and the addpeak.off icon.
         */
        @Override
        protected void attachTo(InputController controller, String path)
        {
            SelectionController cn = (SelectionController)controller;
            boolean addingMode = cn.isAddingMode();
            String name;
            String icon;
            if (addingMode)
            {
                if (cn.isPeakCompound())
                {
                    name = Messages.toggleAddPeakModeOffActionName$;
                    icon = "/graphics/icons/customizer/24x24/addpeak.off.png";
                }
                else 
                {
                    name = Messages.toggleAddRegionModeOffActionName$;
                    icon = "/graphics/icons/customizer/24x24/addregion.off.png";
                }
            }
            else
            {
                if (cn.isPeakCompound())
                {
                    name = Messages.toggleAddPeakModeOnActionName$;
                    icon = "/graphics/icons/customizer/24x24/addpeak.on.png";
                }
                else 
                {
                    name = Messages.toggleAddRegionModeOnActionName$;
                    icon = "/graphics/icons/customizer/24x24/addregion.on.png";
                }
            }
            this.name = name;
            // The same text is used as both name and description before applyPending applies the
            // fields.
            description = name;
            iconName = icon;
            applyPending();
        }
     
    }

}
