/*
 * Adds an icon to the operating system's tray with a popup menu that has one entry per ModuleId
 * followed by a Quit entry. Nothing is added when the tray is unsupported, which is only logged.
 * Nothing is added when the tray already holds any icon, so repeated presses do not stack
 * duplicates.
 */
package bratenia.ccma.application.debug;

import bratenia.ccma.application.ModuleId;
import bratenia.ccma.application.launcher.ModuleLauncher;
import bratenia.ccma.desktop.IconLoader;
import bratenia.util.log.Log;

import java.awt.AWTException;
import java.awt.Image;
import java.awt.MenuItem;
import java.awt.PopupMenu;
import java.awt.SystemTray;
import java.awt.TrayIcon;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

class ShowTrayIcon implements DebugKey
{

    @Override
    public String getTitle()
    {
        return "EXPERIMENTAL: Show Tray Icon";
    }

    @Override
    public String getDescription()
    {
        return "Activates the prototype version of our System Tray Icon on operating systems that support it.";
    }

    @Override
    public void execute()
    {
        if (!SystemTray.isSupported())
        {
            Log.log("This system tray is not supported on this os");
        }
        else
        {
            SystemTray systemTray = SystemTray.getSystemTray();
            TrayIcon trayIcon = null;

            // This counts every icon in the tray, not just ones this class added.
            if (systemTray.getTrayIcons().length == 0)
            {
                Image image = IconLoader.forModule(ModuleId.LAUNCHER).getImage();
                trayIcon = new TrayIcon(image, "Welcome to Example Spectra Suite!");
                // Auto-sizing scales the launcher module's image to whatever icon size the
                // platform tray uses.
                trayIcon.setImageAutoSize(true);
                try
                {
                    systemTray.add(trayIcon);
                }
                catch (AWTException ex)
                {
                    // The exception is only logged. The menu is still built and attached
                    // afterwards.
                    Log.logException(ex);
                }
                // Create the tray icon menu
                PopupMenu popupMenu = new PopupMenu();
                MenuItem menuItem = null;


                // Each listener captures its own final module, so picking an entry asks
                // ModuleLauncher for that module's action when clicked, not when the menu is
                // built.
                for (final ModuleId module : ModuleId.values())
                {
                    menuItem = new MenuItem(module.getModuleName());
                    menuItem.addActionListener(new ActionListener()
                    {
                        @Override
                        public void actionPerformed(ActionEvent e)
                        {
                            ModuleLauncher.getInstance().getAction(module).performAction();
                        }
                    });

                    popupMenu.add(menuItem);
                }

                MenuItem quitMenuItem = new MenuItem("Quit");
                quitMenuItem.addActionListener(new ActionListener()
                {
                    @Override
                    public void actionPerformed(ActionEvent e)
                    {
                        ModuleLauncher.getInstance().getOverviewAction().performAction();
                    }
                });

                // The separator visually divides the module entries from Quit.
                popupMenu.addSeparator();
                popupMenu.add(quitMenuItem);
                trayIcon.setPopupMenu(popupMenu);


                Log.log("Activated system tray icon");
            }
        }
    }
}
