/*
 * Flips the visibility of the left or right sidebar in a SidebarState each time it runs. Before
 * flipping, it calls super.run() and checks that it is on the graphics thread. The two nested
 * ManagedComponent classes describe the left and right toggle actions with a name, a command key
 * and a property. Their attachTo reads the current visibility and picks the icon and tooltip: the
 * hide icon with the plural tooltip form when the side is shown, and the show icon with the
 * singular form when it is hidden.
 */
package bratenia.ccma.sidebar;

import bratenia.ccma.dialogs.CommonMessages;
import bratenia.ccma.a.c.window.InputController;
import bratenia.ccma.a.c.window.ManagedComponent;
import bratenia.util.command.GraphicsThreads;
import bratenia.util.command.SimpleCommand;

/**
 * Used to Show or Hide a SideBar
 */
public final class ToggleSideBarCommand extends SimpleCommand
{
    private final SidebarState sideBarModel;
    private final boolean left;

    public ToggleSideBarCommand(SidebarState sideBarModel, boolean left)
    {
        super(true, false);
        // A null model is rejected at construction, so run never works on a missing state.
        if (sideBarModel == null)
        {
            throw new IllegalArgumentException("received null parameter");
        }
        else
        {
            this.sideBarModel = sideBarModel;
            this.left = left;
        }
    }

    @Override
    public void run()
    {
        super.run();

        GraphicsThreads.checkGraphicsThread(true);

        // The current flag is read and its negation written back; a shown left sidebar, for
        // example, gets setLeftShown(false).
        if (left)
        {
            boolean visible = !sideBarModel.isLeftShown();
            sideBarModel.setLeftShown(visible);
        }
        else
        {
            boolean visible = !sideBarModel.isRightShown();
            sideBarModel.setRightShown(visible);
        }
    }

    public static class ShowLeftSideBarAction extends ManagedComponent
    {
        public ShowLeftSideBarAction(SidebarHost context)
        {
            // This property name matches the show_left_sidebar property that SideBarPanel listens
            // to on the same state.
            super(context, "show_left_sidebar");
            name = CommonMessages.printf(CommonMessages.toggleSideBarActionName$,
                    CommonMessages.toggleSideBarLeftText$);
            actionCommandKey = "toggle-left-sidebar-command";
            // attachTo is called directly here so the icon and description match the state's
            // visibility from the start.
            attachTo(context.getSidebarState(), "show_left_sidebar");
        }

        @SuppressWarnings("synthetic-access")
        @Override
        protected void attachTo(InputController controller, String property)
        {
            // The cast assumes the controller passed in is a SidebarState, as context.getSidebarState()
            // supplies.
            SidebarState state = (SidebarState) controller;
            boolean isLeftOn = state.isLeftShown();
            if (isLeftOn)
            {
                iconName = "/graphics/icons/common/24x24/hide.left.sidebar.png";
                description = CommonMessages.printf(
                        CommonMessages.plural(CommonMessages.toggleSideBarActionToolTipText$),
                        CommonMessages.toggleSideBarLeftText$);
            }
            else
            {
                iconName = "/graphics/icons/common/24x24/show.left.sidebar.png";
                description = CommonMessages.printf(
                        CommonMessages.singular(CommonMessages.toggleSideBarActionToolTipText$),
                        CommonMessages.toggleSideBarLeftText$);
            }
            // applyPending runs only after both iconName and description have been set for the
            // current state.
            applyPending();
        }
    }

    public static class ShowRightSideBarAction extends ManagedComponent
    {
        public ShowRightSideBarAction(SidebarHost context)
        {
            super(context, "show_right_sidebar");
            name = CommonMessages.printf(CommonMessages.toggleSideBarActionName$,
                    CommonMessages.toggleSideBarRightText$);
            actionCommandKey = "toggle-right-sidebar-command";
            attachTo(context.getSidebarState(), "show_right_sidebar");
        }

        @SuppressWarnings("synthetic-access")
        @Override
        protected void attachTo(InputController controller, String property)
        {
            // The same cast as on the left side; the constructor passes context.getSidebarState()
            // here.
            SidebarState state = (SidebarState) controller;
            boolean isRightOn = state.isRightShown();
            if (isRightOn)
            {
                iconName = "/graphics/icons/common/24x24/hide.right.sidebar.png";
                description = CommonMessages.printf(
                        CommonMessages.plural(CommonMessages.toggleSideBarActionToolTipText$),
                        CommonMessages.toggleSideBarRightText$);
            }
            else
            {
                iconName = "/graphics/icons/common/24x24/show.right.sidebar.png";
                description = CommonMessages.printf(
                        CommonMessages.singular(CommonMessages.toggleSideBarActionToolTipText$),
                        CommonMessages.toggleSideBarRightText$);
            }
            applyPending();
        }
    }
}
