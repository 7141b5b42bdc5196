/*
 * Writes one spectrum trace to a user-chosen text file, one number per line in UTF-8. run begins a
 * named operation and, when no path is stored yet, asks for one through ExportTraceDialog on the
 * graphics thread. The choice is remembered in a static field shared by all instances and becomes
 * the next dialog's starting path. Both modes read getFrequencyData: frequency mode converts it
 * with FidTransforms.buildFidFromSpectrum and writes real parts, while the other mode writes it
 * unchanged. Any failure is logged, and the operation ends in a finally block.
 */
package bratenia.ccma.processor.ui.commands.tools;

import bratenia.ccma.spectrum.FourierSpectrum;
import bratenia.ccma.buttondialog.ButtonDialog;
import bratenia.ccma.ui.swing.FileChooser;
import bratenia.ccma.swing.DelegatingAction;
import bratenia.ccma.swing.chooser.ConfirmingFileChooser;
import bratenia.ccma.desktop.FidTransforms;
import bratenia.ccma.processor.Processor;
import bratenia.ccma.processor.ProcessorMessages;
import bratenia.ccma.effect.EffectTab;
import bratenia.math.ComplexNumber;
import bratenia.util.command.GraphicsResultTask;
import bratenia.util.command.GraphicsThreads;
import bratenia.util.command.SimpleCommand;
import bratenia.util.log.Log;

import java.awt.BorderLayout;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.io.BufferedWriter;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;

import javax.swing.AbstractButton;
import javax.swing.BorderFactory;
import javax.swing.JComponent;
import javax.swing.JFrame;
import javax.swing.JPanel;

public final class ExportTraceCommand extends SimpleCommand
{
    private final Processor session;
    /**
     * Once set, later runs of the same command reuse it and skip the dialog.
     */
    private Path exportPath;               // file to export
    /**
     * True converts the data before writing; false writes it as read.
     */
    private boolean frequencyMode;
    /**
     * Shared across instances; it seeds the next dialog's starting path.
     */
    private static Path lastExportPath;     // path where last export was saved

    public ExportTraceCommand(Processor session, boolean frequencyMode)
    {
        super(false, false);
        if (session == null) {
            throw new IllegalArgumentException();
        }
        this.session = session;
        this.frequencyMode = frequencyMode;
    }

    @Override
    public void run()
    {
        super.run();
        // Passes false: the dialog runs through computeOnGraphicsThread, while the file is written
        // on the calling thread.
        GraphicsThreads.checkGraphicsThread(false);
        final String operation = this.getClass().getName();
        session.getProcessorState().beginOperation(operation);
        try {
            if (exportPath == null) {
                // Stays null if the dialog was cancelled, so nothing is written and the next run
                // asks again.
                exportPath = (Path) new GraphicsResultTask() {
                    public Path computePath() {
                        ExportTraceDialog dialog = new ExportTraceDialog(
                            session.getWindow(), lastExportPath);
                        dialog.show();
                        Path selected = null;
                        if (!dialog.isCancelled()) {
                            selected = (Path) dialog.getValue();
                        }
                        return selected;
                    }
                    @Override
                    public Object compute()
                    {
                        return computePath();
                    }

                }.computeOnGraphicsThread();
            }
            if (exportPath != null) {
                // Updated only after a path was chosen, so cancelling keeps the earlier remembered
                // path.
                lastExportPath = exportPath;
                final EffectTab tab = session.getProcessorState();
                FourierSpectrum spectrum = tab.getSpectrum();
                // Creates the file, or truncates it if it already exists.
                BufferedWriter writer = Files.newBufferedWriter(exportPath, StandardCharsets.UTF_8);

                if (frequencyMode) {
                    double[] rawData = spectrum.getFrequencyData();
                    assert (rawData != null) && (rawData.length > 0);
                    ComplexNumber[] converted = FidTransforms.buildFidFromSpectrum(rawData);
                    for (int i = 0; i < converted.length; i++) {
                        String value = converted[i].getReal() + "\n";
                        writer.write(value);
                    }
                } else {
                    double[] rawData = spectrum.getFrequencyData();
                    // Only checked with assertions enabled; otherwise an empty array writes an
                    // empty file, and null throws at rawData.length into the catch below.
                    assert rawData != null && rawData.length > 0;
                    for (int i = 0; i < rawData.length; i++) {
                        writer.write(rawData[i] + "\n");
                    }
                }
                writer.close();
            }
        } catch (Throwable err) {
            Log.logWithCause("Encountered an error", err);
        } finally {
            // Runs on every path with the same class-name key given to beginOperation.
            session.getProcessorState().endOperation(operation);
        }
    }

    /**
     * Inner, not static, so its chooser can read the enclosing command's session; the chosen path
     * comes back through setValue and is read with getValue.
     */
    private class ExportTraceDialog extends ButtonDialog
    {
        private Path outputPath;
        private TraceFileChooser fileChooser;
        private ActionListener chooserListener;
        /**
         * Creates the export dialog.
         *
         * @param parent dialog's parent window
         * @param initialPath initial selected path
         */
        public ExportTraceDialog(final JFrame parent, Path initialPath)
        {
            // Assigned first, since createContent presets the chooser from outputPath.
            outputPath = initialPath;
            initializeDialog2(parent, false);
            setTitle2(ProcessorMessages.exportTraceDialogTitle$);
            this.addChooserListener();

            // Sets the starting state of the OK button; the chooser listener keeps it current
            // afterwards.
            this.updateOkButton();
        }

        @Override
        protected JComponent createContent()
        {
            JPanel panel = new JPanel(new BorderLayout());
            panel.setBorder(BorderFactory.createEmptyBorder(10, 10, 10, 10));

            fileChooser = new TraceFileChooser();
            fileChooser.setPath(outputPath);
            panel.add(fileChooser, BorderLayout.CENTER);
            return panel;
        }

        @Override
        protected void cleanup()
        {
            super.cleanup();
            // Detaches the listener added in the constructor.
            this.removeChooserListener();
        }

        private void addChooserListener()
        {
            chooserListener = new ActionListener() {
                @Override
                public void actionPerformed(ActionEvent event)
                {
                    updateOkButton();
                }
            };
            this.fileChooser.addSelectionListener(chooserListener);
        }

        private void removeChooserListener()
        {
            this.fileChooser.removeSelectionListener(chooserListener);
        }

        @Override
        protected void handleButton(AbstractButton button)
        {
            // OK passes the chooser's path to setValue and closes with false; any other button
            // closes with true and sets no value.
            if (button == getOkButton()) {
                setValue(fileChooser.getPath());
                close(false);
            } else {
                close(true);
            }
        }

        private void updateOkButton()
        {
            // OK is enabled only while the chooser holds a path.
            getOkButton().setEnabled(fileChooser.getPath() != null);
        }

        private class TraceFileChooser extends FileChooser
        {

            public TraceFileChooser()
            {
                // Opens in SAVE mode, using the session's remembered document directory.
                super(ProcessorMessages.exportTraceFileLabelText$,
                      session.getSavePersister(),
                      Mode.SAVE);
            }

            @Override
            protected void configureChooser(ConfirmingFileChooser chooser,
                Path[] roots)
            {
                // Keeps the base setup, then replaces only the approve button text and the dialog
                // title.
                super.configureChooser(chooser, roots);
                chooser.setApproveButtonText(ProcessorMessages.exportTraceFileChooserOKButtonText$);
                chooser.setDialogTitle(ProcessorMessages.exportTraceFileChooserTitle$);
            }
        }
    }
    /**
    * ExportFreqTraceAction is a delegating action for export frequency trace
    * commands.
    */
    public static class ExportFreqTraceAction extends DelegatingAction
    {
        public ExportFreqTraceAction(ActionListener listener)
        {
            super(listener);
            name = ProcessorMessages.exportFreqTraceActionName$;
            actionCommandKey = "export-freqtrace-command";
            iconName = "/graphics/icons/common/24x24/debug.yellow.png";
            applyPending();
        }
    }
    /**
    * ExportTimeTraceAction is a delegating action for export time domain trace
    * commands.
    */
    public static class ExportTimeTraceAction extends DelegatingAction
    {
        public ExportTimeTraceAction(ActionListener listener)
        {
            super(listener);
            name = ProcessorMessages.exportTimeTraceActionName$;
            actionCommandKey = "export-timetrace-command";
            iconName = "/graphics/icons/common/24x24/debug.green.png";
            // Same icon as ShowConverterLogAction.
            applyPending();
        }
    }
}
