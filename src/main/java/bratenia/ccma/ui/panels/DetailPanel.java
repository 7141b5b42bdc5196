package bratenia.ccma.ui.panels;

import bratenia.ccma.spectrum.FourierSpectrum;
import bratenia.ccma.state.ObservableState;
import bratenia.ccma.state.StateListener;
import bratenia.ccma.processor.Processor;
import bratenia.ccma.effect.EffectTab;
import bratenia.ccma.modulet.ModuletControls;

import com.google.common.base.Preconditions;

import java.awt.BorderLayout;
import java.awt.Component;
import java.awt.Dimension;

import javax.swing.JComponent;
import javax.swing.JPanel;

/**
 * Detail panel used to show Dashboard or a view selected for a Modulet.
 */
final public class DetailPanel extends JPanel
{
    //--------------------------------------------------------------
    // Instance Variables
    //--------------------------------------------------------------

    private final Processor project;
    private final DashboardPanel dashboard;

    /** State listener */
    private StateListener listener;

    //--------------------------------------------------------------
    // Constructors
    //--------------------------------------------------------------

    /**
     * Create DetailPanel
     * @param cmd BatchCommand
     */
    public DetailPanel(Processor cmd)
    {
        Preconditions.checkNotNull(cmd);
        this.project = cmd;
        // Each detail panel owns its own dashboard and releases it in release().
        dashboard = new DashboardPanel(cmd);
        // initLayout hides the panel and shows the dashboard before the children's enabled state
        // is set and listeners start.
        initLayout();
        updateEnabledState();
        registerListeners();
    }

    //--------------------------------------------------------------
    // Public-scope Methods
    //--------------------------------------------------------------

    /**
     * Unregister listeners and clear the dashboard.
     */
    public void release()
    {
        unregisterListeners();
        // Listeners are removed before the dashboard is released.
        dashboard.release();
    }

    //--------------------------------------------------------------
    // Private-scope Methods
    //--------------------------------------------------------------

    /**
     * Register listener
     */
    private void registerListeners()
    {
        final EffectTab processorState = this.project.getProcessorState();

        // Hide or show the details panel whenever the spectrum changes
        listener = new StateListener()
        {
            @Override public void onStateChanged(ObservableState state, String id)
            {
                FourierSpectrum spectrum = processorState.getSpectrum();
                // Enabled only with a spectrum present and user input enabled.
                boolean enable = spectrum != null && processorState.isUserInputEnabled();

                // Control visibility and enabledness based on spectrum
                if (id.equals("spctrum"))
                {
                    // Only a spectrum change affects visibility; user_input changes only the
                    // enabled state.
                    setVisible(spectrum != null);
                    setEnabled(enable);
                }
                else if (id.equals("user_input"))
                {
                    setEnabled(enable);
                }
            }
        };
        processorState.addPropertyListener(listener, "spctrum");
        processorState.addPropertyListener(listener, "user_input");
        processorState.addPropertyListener(listener, "mod_inst");
    }

    /**
     * Unregister listeners
     */
    private void unregisterListeners()
    {
        this.project.getProcessorState().removeListener(listener);
    }

    /**
     * Set the detail panel to the controls for the given modulet.
     *
     * @param controls The modulet controls to embed in this panel.
     */
    public void setControls(ModuletControls controls)
    {
        // The center always holds one child: the dashboard when controls is null, otherwise the
        // given controls.
        removeAll();
        if (controls == null)
        {
            add(dashboard, BorderLayout.CENTER);
        }
        else
        {
            add(controls, BorderLayout.CENTER);
        }
        // Validation after swapping children makes the new child lay out before the repaint.
        validate();
        repaint();
    }

    @Override public void setEnabled(boolean enabled)
    {
        super.setEnabled(enabled);
        // Children follow the panel's enabled state.
        updateEnabledState();
    }

    /**
     * Return the preferred size of the component
     * @return Dimension preferred size
     */
    @Override public Dimension getPreferredSize()
    {
        // Find the visible component
        JComponent visibleComp = null;
        // Every child is assumed to be a JComponent; if several are visible, the last one decides
        // the size.
        for (Component comp : getComponents())
        {
            if (comp.isVisible())
            {
                visibleComp = (JComponent) comp;
            }
        }

        // A hidden panel or one with no visible child reports 0x0 so it takes no space.
        if (visibleComp != null && isVisible())
        {
            return visibleComp.getPreferredSize();
        }
        else
        {
            return new Dimension(0, 0);
        }
    }

    /**
     * Initialize Layout
     */
    private void initLayout()
    {
        // Hidden until a spectrum is set.
        setVisible(false);
        setLayout(new BorderLayout());
        setControls(null);
    }

    /**
     * Update enabled state
     */
    private void updateEnabledState()
    {
        final boolean enabled = isEnabled();
        for (Component comp : getComponents())
        {
            comp.setEnabled(enabled);
        }
    }
}
