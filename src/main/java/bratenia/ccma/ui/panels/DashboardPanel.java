package bratenia.ccma.ui.panels;

import bratenia.ccma.effects.Effect;
import bratenia.ccma.effects.ReverseSpectrum;
import bratenia.ccma.spectrum.AcquisitionSettings;
import bratenia.ccma.spectrum.FourierSpectrum;
import bratenia.ccma.state.ObservableState;
import bratenia.ccma.state.StateListener;
import bratenia.ccma.ui.swing.StatusLabel;
import bratenia.ccma.swing.ListeningAction;
import bratenia.ccma.swing.MinWidthButton;
import bratenia.ccma.processor.ActionManager;
import bratenia.ccma.processor.Processor;
import bratenia.ccma.processor.ProcessorMessages;
import bratenia.ccma.effect.EffectTab;
import bratenia.util.ImageUtils;
import bratenia.util.OperatingSystem;

import com.google.common.base.Preconditions;

import java.awt.BorderLayout;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.GridLayout;
import java.awt.Insets;
import java.util.List;

import javax.swing.BorderFactory;
import javax.swing.JPanel;
import javax.swing.SwingConstants;

/**
 * Panel used in toolbar to show dashboard with Processing and Calibration buttons
 */
public final class DashboardPanel extends ToolbarPanel
{
    //--------------------------------------------------------------
    // Instance Variables
    //--------------------------------------------------------------

    private final Processor project;

    private AcquisitionSettings.Listener historyListener;
    private StateListener dirtyListener;

    //--------------------------------------------------------------
    // Constructor
    //--------------------------------------------------------------

    /**
     * Create DashboardPanel
     * @param cmd batch command
     */
    public DashboardPanel(Processor cmd)
    {
        // A null processor throws NullPointerException here.
        Preconditions.checkNotNull(cmd);

        project = cmd;
        // Listeners come first; buildLayout finishes with updateStatus, so the label is correct
        // from the start.
        layoutComponents();
        buildLayout();
    }

    //--------------------------------------------------------------
    // Private-scope Methods
    //--------------------------------------------------------------

    /**
     * Register listeners
     */
    private void layoutComponents()
    {
        final EffectTab processorState = project.getProcessorState();

        // Mark the CSI dirty whenever the effect history changes,
        // unless processing made the change (the Processing tools keep
        // the CSI where it is; reversing the spectrum moves it)
        historyListener = new AcquisitionSettings.Listener()
        {
            @Override public void onSettingChanged(AcquisitionSettings settings, String id)
            {
                List<Effect> effects = settings.getEffects();
                // The empty check prevents get(-1); only a ReverseSpectrum as the last effect
                // marks the CSI dirty.
                if (id.equals("effhist") && !effects.isEmpty() && effects.get(effects.size() - 1) instanceof ReverseSpectrum)
                {
                    project.getProcessorState().setCsiDirty(true);
                }
            }
        };
        // Only changes of the effect history reach this listener.
        processorState.getListenerRegistry().addListener(historyListener, "effhist");

        // Update the status label whenever the dirty flag may have changed
        dirtyListener = new StateListener()
        {
            @Override public void onStateChanged(ObservableState state, String id)
            {
                updateStatus();
            }
        };
        // Every change of csi_dirty triggers updateStatus.
        processorState.addPropertyListener(dirtyListener, "csi_dirty");
    }

    /**
     * Unregister listeners
     */
    private void unregisterListeners()
    {
        final EffectTab processorState = project.getProcessorState();
        processorState.getListenerRegistry().removeListener(historyListener, null);
        processorState.removeListener(dirtyListener);
    }

    /**
     * Unregister listeners and clear the toolbar content.
     */
    @Override public void release()
    {
        unregisterListeners();
        super.release();
    }

    /**
     * Build layout
     */
    private void buildLayout()
    {
        final ActionManager actions = project.getActionManager();

        // No bottom padding on Mac
        final int bottomPaddingAdjustment = OperatingSystem.isMac() ? 0 : 5;

        // Add buttons for processing
        JPanel procTopPanel = new JPanel(new GridLayout(0, 2, 8, 2));
        procTopPanel.setBorder(BorderFactory.createEmptyBorder(0, 8, bottomPaddingAdjustment, 8));
        procTopPanel.add(createButton(actions.installPhasingAction));
        procTopPanel.add(createButton(actions.installBcAction));
        procTopPanel.add(createButton(actions.installScAction));
        procTopPanel.add(createButton(actions.installLbAction));

        // Create border and add top to it
        final JPanel procPanelWithBorder = new JPanel(new BorderLayout());
        procPanelWithBorder.setBorder(ImageUtils.createTitledBorder(ProcessorMessages.dashboardProcBorderText$));
        procPanelWithBorder.add(procTopPanel, BorderLayout.CENTER);

        // Add buttons for calibration
        JPanel calibTopPanel = new JPanel(new GridLayout(0, 2, 8, 2));
        calibTopPanel.setBorder(BorderFactory.createEmptyBorder(0, 8, bottomPaddingAdjustment, 8));
        // The two calibration buttons fill one row of the same two-column grid.
        calibTopPanel.add(createButton(actions.installCsiAction));
        calibTopPanel.add(createButton(actions.installPhAction));

        // Create border
        final JPanel calibPanelWithBorder = new JPanel(new BorderLayout());
        calibPanelWithBorder.setBorder(ImageUtils.createTitledBorder(ProcessorMessages.dashboardCalibBorderText$));
        calibPanelWithBorder.add(calibTopPanel, BorderLayout.CENTER);

        // Layout top and bottom panels with borders and a gap between them
        final JPanel topPanelWithGap = new JPanel(new GridBagLayout());
        GridBagConstraints gbc = new GridBagConstraints();
        topPanelWithGap.add(procPanelWithBorder, gbc);
        gbc.gridy = 1;
        // Places a 3-pixel gap above the calibration box; HORIZONTAL fill stretches it to the
        // column width of the processing box.
        gbc.insets = new Insets(3, 0, 0, 0);
        gbc.fill = GridBagConstraints.HORIZONTAL;
        topPanelWithGap.add(calibPanelWithBorder, gbc);

        // Center the panel containing the borders in a resizable panel
        final JPanel topPanel = new JPanel(new GridBagLayout());
        GridBagConstraints gbc2 = new GridBagConstraints();       // empty constraints centers widget
        topPanel.add(topPanelWithGap, gbc2);
        topPanel.setBorder(BorderFactory.createEmptyBorder(3, 0, 0, 0));
        setContent(topPanel);

        // Sets the initial status after the content is in place.
        updateStatus();
    }

    /**
     * Create button for provided ListeningAction
     * @param action to create button for
     * @return new MinWidthButton
     */
    private MinWidthButton createButton(ListeningAction action)
    {
        MinWidthButton button = new MinWidthButton(action);
        button.setHorizontalAlignment(SwingConstants.LEFT);
        button.setHorizontalTextPosition(SwingConstants.RIGHT);  // text to the right of the icon
        button.setIconTextGap(8);
        // Removes every period from the action name, so "Phasing..." becomes "Phasing".
        button.setText(action.getActionName().replaceAll("\\.*", ""));
        if (OperatingSystem.isWindows() || OperatingSystem.isLinux())
        {
            // Widen the button margins on Windows and Linux
            Insets margin = (Insets) button.getMargin().clone();
            margin.left = 20;
            margin.right = 20;
            button.setMargin(margin);
        }
        return button;
    }

    /**
     * Update status bar label
     */
    private void updateStatus()
    {
        EffectTab processorState = project.getProcessorState();
        FourierSpectrum spectrum = processorState.getSpectrum();

        StatusLabel statusLabel = getMessagePanel();
        // The warning appears only when there is a spectrum and isEffectReady() is true; otherwise
        // the label is cleared.
        if (spectrum != null && processorState.isEffectReady())
        {
            statusLabel.setMessage(ProcessorMessages.csiTabDirtyCSIText$, StatusLabel.Severity.WARN);
        }
        else
        {
            statusLabel.clear();
        }
    }
}
