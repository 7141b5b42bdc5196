/*
 * Undoable replacement of the calibration peak on the current spectrum. run compares the
 * spectrum's present peak with the requested one; if they are equal the command goes silent,
 * otherwise it records an inverse that reinstates the old peak, sets the new one and marks the
 * effect tab modified. Inverses come from the private constructor with the long-description flag
 * flipped.
 */
package bratenia.ccma.g.commands.csi;

import bratenia.ccma.spectrum.CalibrationPeak;
import bratenia.ccma.spectrum.FourierSpectrum;
import bratenia.ccma.processor.Processor;
import bratenia.ccma.processor.ProcessorMessages;
import bratenia.ccma.effect.EffectTab;
import bratenia.util.command.Command;
import bratenia.util.command.GraphicsThreads;
import bratenia.util.command.SimpleCommand;

import com.google.common.base.Preconditions;

public final
class ChangeCsiCommand extends SimpleCommand {
    public ChangeCsiCommand(Processor document, CalibrationPeak csi) {
        this(document, csi, false);
    }

    //////////////////////////////////////////////////////////////////////////////
    // Constructors (private)
    //////////////////////////////////////////////////////////////////////////////

    private ChangeCsiCommand(Processor document, CalibrationPeak csi, boolean useLongDescription) {
        super(true, true, useLongDescription);

        Preconditions.checkNotNull(document);
        // A null peak fails here at construction rather than later in run.
        Preconditions.checkNotNull(csi);

        this.document = document;
        this.csi = csi;

        getInt(ProcessorMessages.changeCSIUndoMenuName$);
        getLong(ProcessorMessages.changeCSIRedoMenuName$);
    }

    @Override
    public void run() {
        super.run();
        GraphicsThreads.checkGraphicsThread(true);

        // tab and spectrum must be bound (e.g. not null)
        EffectTab effectTab = document.getProcessorState();
        FourierSpectrum spectrum = effectTab.getSpectrum();
        CalibrationPeak oldCsi = spectrum.getCalibPeak();

        // The current peak must be non-null for equals; equality alone decides between going
        // silent and recording an undo.
        if (oldCsi.equals(csi)) {
            setSilent(true);
            return;
        } else {
            // Built before setCalibPeak so it holds the old peak; getInverse returns null until
            // run has taken this branch.
            undoCommand = new ChangeCsiCommand(document, oldCsi, !isUseLongDescription());
        }

        spectrum.setCalibPeak(csi);

        effectTab.setModified(true);
    }

    @Override
    public Command getInverse() {
        return undoCommand;
    }

    private Processor document;
    private final CalibrationPeak csi;
    private ChangeCsiCommand undoCommand;
}
