package bratenia.ccma.j.definition;

import bratenia.ccma.desktop.IconLoader;
import bratenia.ccma.sidebar.ScrollExemptPanel;
import bratenia.ccma.sidebar.SidebarItem;
import bratenia.ccma.simulator.SimulatorMessages;
import bratenia.ccma.simulator.SimulatorController;

import java.awt.BorderLayout;

import javax.swing.ImageIcon;
import javax.swing.JPanel;

public final class SimPanel extends JPanel implements ScrollExemptPanel
{
/**
 * Sidebar entry for this panel.
 */
public static final SidebarItem sideBarEntry;

private static final ImageIcon simIcon = IconLoader.load("/graphics/icons/simulator/24x24/sim.panel.png");

private final SimulatorController owner;
private final SpinSystemPanel header;
private DefinitionPanel body = null;

static {
    final String tag = "simpanel";
    final String description = SimulatorMessages.simPanelSideBarName$;
    
    // Builds the sidebar entry once per class, using the panel's tag, icon and the value 20.
    sideBarEntry = new SidebarItem(description, tag, simIcon, 20);
}

/**
 * Creates the panel.
 * 
 * @param owner the simulator window
 */
public SimPanel(SimulatorController owner) 
{
    if(owner == null) 
        { throw new IllegalArgumentException(); }
    
    this.owner = owner;
    
    this.header = new SpinSystemPanel(owner);
    this.body = new DefinitionPanel(owner); 
    
    layoutComponents();
    initListeners();
}

/**
 * Should be called when the panel is being swapped out.
 */
public void dispose()
{
    header.dispose();
    // The body is released rather than disposed here; only the header is disposed.
    body.release();
    
    this.clearListeners();
}


/**
 * Nothing is registered yet; these hooks are kept paired with clearListeners.
 */
private void initListeners()
{
}

private void clearListeners()
{
}

private void layoutComponents()
{
    setLayout(new BorderLayout());
    // The spin system header sits above the definition body, which fills the remaining space.
    add(header, BorderLayout.NORTH);
    add(body, BorderLayout.CENTER);
}
}
