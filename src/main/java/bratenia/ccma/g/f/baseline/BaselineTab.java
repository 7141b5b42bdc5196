/*
 * Offers two baseline corrections for the current spectrum in a controls tab. The linear endpoint
 * baseline is computed directly on the event thread. The automatic spline baseline is computed by
 * a command submitted to the processor and applied back on the graphics thread. Both results go to
 * the owning plot through applyChange, and updateFromTarget disables the button whose own result
 * is the plot's current target. The spline run brackets its work with pushInput and popInput under
 * this class name, so the processor state holds that input until the result has been applied.
 */
package bratenia.ccma.g.f.baseline;

import bratenia.ccma.spectrum.FourierSpectrum;
import bratenia.ccma.autophase.BaselineCorrector;
import bratenia.ccma.effects.BaselineCorrection;
import bratenia.ccma.desktop.UiHelper;
import bratenia.ccma.delaydialog.DelayDialog;
import bratenia.ccma.swing.MinWidthButton;
import bratenia.ccma.processor.Processor;
import bratenia.ccma.processor.ProcessorFrame;
import bratenia.ccma.processor.ProcessorMessages;
import bratenia.ccma.modulet.ModuletControls;
import bratenia.util.OperatingSystem;
import bratenia.util.command.GraphicsThreads;
import bratenia.util.command.SimpleCommand;
import bratenia.util.log.Log;

import java.awt.BorderLayout;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.InputEvent;

import javax.swing.JButton;
import javax.swing.JLabel;
import javax.swing.JPanel;

final class BaselineTab extends ModuletControls {
    private final BaselinePlot owner;
    private final JButton linearButton = new MinWidthButton(ProcessorMessages.baselineTabLinearButtonText$);
    private final JButton splineButton = new MinWidthButton(ProcessorMessages.baselineTabSplineButtonText$);

    /**
     * The last linear result, compared with equals against the plot target; it is recomputed on
     * every linear click.
     */
    private BaselineCorrection linearBaseline;
    /**
     * The last spline result. It is null until an automatic run finishes, and null again if a run
     * produced nothing; in either case the spline button stays enabled.
     */
    private BaselineCorrection splineBaseline;
    private ActionListener buttonListener = null; // Kept so the listener can be removed from the buttons on dispose
    private final String className = this.getClass().getName(); // Name for this class; used when setting or clearing activeModule

    public BaselineTab(BaselinePlot owner) {
        super(owner);
        if (owner == null) {
            throw new IllegalArgumentException();
        }

        this.owner = owner;

        FourierSpectrum spectrum = this.owner.getHost().getProcessorState().getSpectrum();
        // Computed up front so the first updateFromTarget can already tell whether the plot's
        // target is this linear baseline.
        linearBaseline = BaselineCorrector.endpointBaseline(spectrum);

        // The buttons are laid out before their enabled state is first computed, and the listeners
        // are attached last.
        setContent(buildMainPanel());

        updateFromTarget();
        addListeners();
    }

    @Override
    public void release() {
        // The stored listener reference is removed from both buttons before the parent release.
        removeListeners();
        super.release();
    }

    private void addListeners() {
        buttonListener = new ActionListener() {
            @Override
            public void actionPerformed( final ActionEvent event ) {
                Object source = event.getSource();
                Processor batch = BaselineTab.this.owner.getHost();
                
                // Recomputes from the spectrum at click time rather than reusing the constructor's
                // result, so a changed spectrum gets a fresh endpoint baseline.
                if (source == linearButton) {
                    FourierSpectrum spectrum = batch.getProcessorState().getSpectrum();
                    linearBaseline = BaselineCorrector.endpointBaseline(spectrum);
                    BaselineTab.this.owner.applyChange(linearBaseline, true);
                    batch.getStatusBar().setTextDelayed(ProcessorMessages.baselineTabLinearStatusText$);
                    batch.getProcessorPipeline().requestFocusInWindow();
                }
                else if (source == splineButton) {
                    // Pushes this class name onto the processor input; the matching popInput runs
                    // in AutoBaselineTask's graphics-thread callback.
                    batch.getProcessorState().pushInput( className );
                    int m = event.getModifiers();
                    // Either Ctrl or Meta held makes this true; a Ctrl-click, for example, leaves
                    // a nonzero value after masking.
                    boolean showDialog = 0 != (m & (InputEvent.CTRL_MASK | InputEvent.META_MASK));
                    // The flag passed as smooth is true only in debug mode with that modifier
                    // held, so a plain click always runs the unsmoothed automatic baseline.
                    batch.submit( new AutoBaselineTask( UiHelper.isDebugMode() && showDialog ), false );
                }
            }
        };

        linearButton.addActionListener( buttonListener );
        splineButton.addActionListener( buttonListener );
    }
    
    private void removeListeners() {
        linearButton.removeActionListener( buttonListener );
        splineButton.removeActionListener( buttonListener );
    }

    @Override
    public void setEnabled(boolean value) {
        // Re-running updateFromTarget after the parent change keeps each button's own rule on top
        // of the tab-wide enabled state.
        super.setEnabled(value);
        updateFromTarget();
    }

    /**
     * A button is disabled while its own baseline is the current target, so re-applying the same
     * correction is not offered. The cancel button needs a non-null target, because isIdentity is
     * called on it without a null check.
     */
    void updateFromTarget() {
        boolean enabled = isEnabled();

        BaselineCorrection selection = (BaselineCorrection) owner.getTarget();

        boolean linearSelected = selection != null && linearBaseline != null &&
                linearBaseline.equals(selection);
        boolean splineSelected = selection != null && splineBaseline != null &&
                splineBaseline.equals(selection);

        linearButton.setEnabled(enabled && !linearSelected);
        splineButton.setEnabled(enabled && !splineSelected);

        getCancelButton().setEnabled(enabled && !selection.isIdentity());
    }

    private JPanel buildMainPanel() {
        // Extra horizontal space is split 3 to 1 between the info text and the button column.
        final double infoWeight = 0.75;
        final double buttonWeight = 0.25;

        JPanel mainPanel = new JPanel(new GridBagLayout());

        JPanel infoPanel = buildInfoPanel();
        // gridx keeps its default, so each add goes into the next column and info and buttons sit
        // side by side in one row.
        GridBagConstraints c = new GridBagConstraints();
        c.weightx = infoWeight;
        mainPanel.add(infoPanel, c);

        JPanel buttonPanel = buildButtonPanel();
        c.weightx = buttonWeight;
        mainPanel.add(buttonPanel, c);

        JPanel content = new JPanel(new BorderLayout());
        content.add(mainPanel, BorderLayout.CENTER);

        return content;
    }

    private JPanel buildInfoPanel() {
        JPanel panel = new JPanel(new GridBagLayout());

        JLabel line1Label = new JLabel(ProcessorMessages.baselineTabLine1LabelText$);
        JLabel line2Label = new JLabel(ProcessorMessages.baselineTabLine2LabelText$);

        // The shortcut key named in the third line is taken from one message on Mac and another
        // elsewhere.
        String key = (OperatingSystem.isMac() ? ProcessorMessages.baselineTabLine3OSXKeyText$ : ProcessorMessages.baselineTabLine3KeyText$);
        String line3Str = ProcessorMessages.printf( ProcessorMessages.baselineTabLine3LabelText$, key );
        JLabel line3Label = new JLabel(line3Str);
        JLabel line4Label = new JLabel(ProcessorMessages.baselineTabLine4LabelText$);

        Insets labelInsets = new Insets(5, 5, 5, 0);

        GridBagConstraints c = new GridBagConstraints();
        // A fixed gridx of 0 with gridy left relative stacks each added label below the previous
        // one in a single left-aligned column.
        c.gridx = 0;
        c.anchor = GridBagConstraints.WEST;
        c.insets = labelInsets;

        // A line is left out when its text is empty or only whitespace, so blank messages take no
        // room; the third line is tested after formatting.
        if (!"".equals(ProcessorMessages.baselineTabLine1LabelText$.trim())) {
            panel.add(line1Label, c);
        }
        if (!"".equals(ProcessorMessages.baselineTabLine2LabelText$.trim())) {
            panel.add(line2Label, c);
        }
        if (!"".equals(line3Str.trim())) {
            panel.add(line3Label, c);
        }
        if (!"".equals(ProcessorMessages.baselineTabLine4LabelText$.trim())) {
            panel.add(line4Label, c);
        }

        return panel;
    }

    private JPanel buildButtonPanel() {
        linearButton.setMnemonic(ProcessorMessages.firstChar(ProcessorMessages.baselineTabLinearButtonMnemonic$));
        splineButton.setMnemonic(ProcessorMessages.firstChar(ProcessorMessages.baselineTabSplineButtonMnemonic$));

        JPanel panel = new JPanel(new GridBagLayout());
        Insets insets = new Insets(5, 5, 5, 5);
        GridBagConstraints c = new GridBagConstraints();
        c.anchor = GridBagConstraints.CENTER;
        // The same single-column stacking puts the spline button under the linear button.
        c.gridx = 0;
        c.insets = insets;
        panel.add(linearButton, c);
        panel.add(splineButton, c);

        return panel;
    }

    // ------------------------------------------------------------------------
    //
    //  PRIVATE INNER CLASS
    //
    // ------------------------------------------------------------------------

    private final class AutoBaselineTask extends SimpleCommand {
        /**
         * True when the automatic baseline should be smoothed; it comes from the debug-mode
         * modifier click.
         */
        private final boolean smooth;

        private AutoBaselineTask(boolean smooth) {
            super(false, false);
            this.smooth = smooth;
        }

        @Override
        public void run() {
            super.run();

            Processor batch = BaselineTab.this.owner.getHost();
            // The spectrum is read when the command runs, not when it was submitted.
            final FourierSpectrum spectrum = batch.getProcessorState().getSpectrum();
            final ProcessorFrame frame = batch.getWindow();

            BaselineCorrection bc = null;
            if (spectrum == null) {
                Log.log("ERROR: no spectrum available to BC!");
            } else {
                // Starting from the null dialog lets the finally block call close even if showing
                // the real dialog throws.
                DelayDialog busy = DelayDialog.NULL_DIALOG;
                try {
                    busy = DelayDialog.show(ProcessorMessages.baselineTabAutoDelayDialogText$, frame);
                    bc = BaselineCorrector.autoBaseline(spectrum, smooth);
                } catch (Throwable t) {
                    Log.logWithCause("unexpected error in auto baseline:", t);
                } finally {
                    busy.close();
                }
            }
            
            final BaselineCorrection corrected = bc;
            // The tab fields, the plot and the status bar are touched only inside this runnable on
            // the graphics thread.
            GraphicsThreads.invokeLater( new Runnable() {
                @Override
                public void run() {
                    try {
                        // A null result also replaces the previous spline baseline and is passed
                        // to applyChange; only the status message is skipped.
                        splineBaseline = corrected;
                        BaselineTab.this.owner.applyChange( splineBaseline, true );
                        if (corrected != null) {
                            batch.getStatusBar().setTextDelayed( ProcessorMessages.baselineTabSplineStatusText$ );
                        }
                        BaselineTab.this.owner.getHost().getProcessorPipeline().requestFocusInWindow();
                    }
                    finally {
                        // Placed in finally so the input pushed at click time is popped even if
                        // applying the change or moving focus throws.
                        batch.getProcessorState().popInput( className );
                    }
                }
            });
       }

    }

}
