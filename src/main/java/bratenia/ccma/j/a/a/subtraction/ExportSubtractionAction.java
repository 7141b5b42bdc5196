package bratenia.ccma.j.a.a.subtraction;

import bratenia.ccma.core.io.cnx.ConnectionModel;
import bratenia.ccma.core.io.cnx.CnxFiles;
import bratenia.ccma.delaydialog.DelayDialog;
import bratenia.ccma.desktop.FidTransforms;
import bratenia.ccma.document.command.DocumentState;
import bratenia.ccma.effects.EffectHistory;
import bratenia.ccma.overlay2.OverlayManager;
import bratenia.ccma.simulator.SimulatorController;
import bratenia.ccma.spectrum.FourierSpectrum;
import bratenia.ccma.spectrum.SampleBuffer;
import bratenia.ccma.spin.ValidatedSpinModel;
import bratenia.ccma.swing.DelegatingAction;
import bratenia.ccma.swing.chooser.ConfirmingFileChooser;
import bratenia.ccma.swing.chooser.FileChooserBase;
import bratenia.ccma.ui.FileChooser;
import bratenia.ccma.ui.FileType;
import bratenia.ccma.workload.curve.Curve;
import bratenia.ccma.workload.curve.SetCurve;
import bratenia.ccma.j.coupling.ResultCache;
import bratenia.ccma.j.coupling.Simulator;
import bratenia.math.ComplexNumber;
import bratenia.util.command.SimpleCommand;
import bratenia.util.file.PathUtil;

import com.google.common.base.Preconditions;
import com.google.common.collect.Maps;

import java.awt.event.ActionListener;
import java.nio.file.Path;
import java.util.Map;

/**
 * --------------------------------------------------------------------------------------
 * Exports the subtraction line being used as a part of a spectrum file
 */
public final class ExportSubtractionAction extends SimpleCommand
{
    /**
     * Creates an instance associated with the given project.
     */
    public ExportSubtractionAction(SimulatorController project)
    {
        // Super
        super(false, false);

        // Initialize
        Preconditions.checkNotNull(project);
        this.project = project;
    }

    /**
     * {@inheritDoc}
     */
    @Override public void run()
    {
        // Run the superclass implementation
        super.run();

        // Get simulator
        final Simulator simulator = project.getSimulationModel();

        // Find the file to read from
        Path inPath = null;
        // Silent mode doubles as the abort flag: each stage below runs only if no earlier stage
        // set it, so the first missing input stops the export without any further dialog.
        if (!isSilent())
        {
            OverlayManager overlay = simulator.getStack();
            // The source spectrum is taken from the overlay only when exactly one is loaded; with
            // zero or several overlays there is no unambiguous input and the export is skipped.
            if (overlay.size() == 1)
            {
                Integer id = overlay.sortedIds().first();
                inPath = overlay.pathOf(id);
            }
            // Both an input file and a spin system are required, since the subtraction line is
            // built from the spin model's intensities.
            if (inPath == null || simulator.getSpinSystem() == null)
                setSilent(true);
        }

        // Find the file to write to
        Path outPath = null;
        if (!isSilent())
        {
            // This returns the output path chosen by the user; a cancelled or
            // multiple selection gives null and aborts the export.
            outPath = findOutputPath();
            if (outPath == null)
                setSilent(true);
        }

        // Export the data
        if (!isSilent())
        {
            // Begin and end operation are paired through the finally block, so an exception while
            // reading or writing still closes the delay dialog and ends the operation.
            simulator.pushInput(getClass().getSimpleName());
            final DelayDialog delayDlg = DelayDialog.show("Exporting...", project.getSimulatorFrame());
            try
            {
                ConnectionModel data = CnxFiles.load(inPath);

                // Apply the subtraction
                applySubtraction(data);

                // Write the output object to a new file
                CnxFiles.store(outPath, data);
            }
            finally
            {
                delayDlg.close();
                simulator.popInput(getClass().getSimpleName());
            }
        }
    }

    /**
     * Performs the subtraction on the imported spectrum. The exported model is modified directly.
     * @param model export model
     */
    private void applySubtraction(ConnectionModel model)
    {
        Preconditions.checkNotNull(model);

        //
        //  Store Model information locally
        final Simulator simulator = project.getSimulationModel();
        ValidatedSpinModel spinModel = simulator.getSpinSystem();
        ResultCache spinTracker = simulator.getSpinTracker();

        int spectrumCount = spinTracker.getSpectrumCount();
        // The spectrum is processed before the width point is read, because that width scales
        // every intensity put into the curve below.
        FourierSpectrum fid = new FourierSpectrum( model.getSpectrum() );
        fid.process( false, true );

        //
        //  Extract the refinement definitions from the simulation model
        Map refinementDefinitions = Maps.newHashMap();
        for ( int j = 0 ; j < spectrumCount ; j++ )
        {
            // Each cached entry maps to its intensity times the point width; an entry key seen
            // twice keeps only the later value.
            refinementDefinitions.put( spinTracker.getCachedEntry( j ), spinModel.getIntensity( j )*fid.widthPoint() );
        }

        //
        //  Build the subtraction curve
        Curve subtraction = new SetCurve( refinementDefinitions, null );

        //
        //  Subtract the curve from the spectrum
        double[] s = fid.getRealPart();
        // The curve is evaluated at the point index, so it must be defined over the same index
        // range as the processed real part.
        for ( int j = 0 ; j < s.length ; j++ )
        {
            s[j] -= subtraction.evaluate(j);
        }

        //
        //  Reconstruct the FID for the spectrum
        ComplexNumber[] rebuiltFid = FidTransforms.buildFidFromSpectrum( s );

        // Set spectrum
        model.getSpectrum().setReadoutFid( SampleBuffer.of( rebuiltFid ) );
        // The effect history is cleared because the recorded effects described the original data,
        // not the rebuilt signal.
        model.getSpectrum().setEffHist((EffectHistory) null);
    }

    /**
     * Finds the path to store the export to
     */
    private Path findOutputPath()
    {
        // Get initial file name
        DocumentState.DocumentFile state = project.getSimulationModel().getDocumentFile();
        // Only the base name of the current document is kept; the chooser below adds folder and
        // extension.
        String fileName = PathUtil.getBaseName(state.getPath()).toString();

        // Show the file chooser to select the output file
        ExportPathChooser chooser = this.new ExportPathChooser(fileName);
        // Anything other than exactly one chosen path is treated as no selection.
        Path[] paths = chooser.choose(project.getSimulatorFrame());

        // Extract path
        final Path path = paths.length == 1 ? paths[0] : null;

        // Return
        return path;
    }

    private final SimulatorController project;

    private final class ExportPathChooser extends FileChooserBase
    {
        public ExportPathChooser(String fName)
        {
            Preconditions.checkNotNull(fName);
            this.fName = fName;
        }

        @Override
        protected ConfirmingFileChooser createChooser()
        {
            ConfirmingFileChooser chooser = FileChooser.saveFileChooser(project.getSavePersister());
            // The suggested file sits in the chooser's current folder, with unsafe characters
            // replaced by '_' and the extension changed to the export type.
            chooser.setSelectedPath( chooser.getCurrentPath().resolve(
                    PathUtil.changeExtension( PathUtil.sanitizeFileName( fName, '_'), FileType.CNX.getExtension(), FileType.XSS.getExtension() ) ));
            chooser.setDialogTitle("Export Subtraction Line");
            chooser.setApproveButtonText("Export");
            return chooser;
        }

        private String fName;
    }

    /**
     * Toolbar/action item for this action
     */
    public static class ExportSubtractionItem extends DelegatingAction
    {
        /**
         * @param listener: Listener for this action's events
         */
        public ExportSubtractionItem( ActionListener listener )
        {
            super(listener);

            name = "Export Subtraction Line...";
            actionCommandKey = "export-subtraction-command";
            iconName = "/graphics/icons/common/24x24/debug.yellow.png";
            applyPending();
        }
    }
}
