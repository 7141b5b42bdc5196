/*
 * Saves the processor's current document as a CNX file and provides the Save and Save As menu
 * actions. The inherited SaveTask drives the flow, and this class supplies its pieces: the save
 * dialog, the path adjusted to the CNX extension, a check before saving, and the write itself.
 * prepare may ask the user whether to go on, and a No answer makes the task silent. writeFile
 * hands storage to BatchConvertFilter and clears the processor's CSI-dirty flag only when the
 * store succeeds.
 */
package bratenia.ccma.g.cnxfile;

import bratenia.ccma.swing.chooser.ConfirmingFileChooser;
import bratenia.ccma.swing.chooser.PathFileChooser;
import bratenia.ccma.swing.LoggedOptionPane;
import bratenia.ccma.ui.FileChooser;
import bratenia.ccma.ui.FileType;
import bratenia.ccma.document.command.SaveTask;
import bratenia.ccma.processor.Processor;
import bratenia.ccma.processor.ProcessorMessages;
import bratenia.ccma.g.batch.BatchConvertFilter;
import bratenia.ccma.effect.EffectTab;
import bratenia.ccma.spectrum.FourierSpectrum;
import bratenia.ccma.a.c.prefman.PrefManContext;
import bratenia.ccma.swing.DelegatingAction;
import bratenia.ccma.application.activation.Activation;
import bratenia.util.file.PathUtil;
import bratenia.util.command.GraphicsThreads;
import bratenia.util.GuiUtils;

import java.awt.event.ActionListener;
import java.nio.file.Path;

import javax.swing.JOptionPane;

public final class SaveCnxFile extends SaveTask {
  public SaveCnxFile( Processor controller, boolean silent ) {
    super( controller,silent );
  }

  @Override
  protected String getWriterName() {
    return ProcessorMessages.saveCNXFileDelayDialogText$;
  }

  /**
   * @return the file chooser to be shown for the save
   */
  @Override
  protected ConfirmingFileChooser createDataSource( Path path ) {
    final ConfirmingFileChooser chooser =
      FileChooser.saveFileChooser( getCommand().getSavePersister() );

    // Preselecting the given path makes the dialog open on the document's current name and folder.
    chooser.setSelectedPath(path);
    chooser.setDialogTitle(ProcessorMessages.saveCNXFileFileChooserTitle$);

    // The CNX filter is both added to the list and made the active one, so CNX files show by
    // default; the cast relies on saveFileChooser returning a PathFileChooser.
    chooser.addChoosableFilter( FileChooser.cnxFilter );
    ((PathFileChooser)chooser).setFilter( FileChooser.cnxFilter );

    return chooser;
  }

  public static class SaveAction extends DelegatingAction {
    public SaveAction( ActionListener controller ) {
      super( controller );
      name = ProcessorMessages.saveCNXFileSaveActionName$;
      actionCommandKey = "save-cnxfile-command";
      iconName = "/graphics/icons/common/24x24/save.png";
      acceleratorKey=GuiUtils.getKeyStroke(ProcessorMessages.saveCNXFileSaveActionHotKey$);
      applyPending();
    }
  }


  public static class SaveAsAction extends DelegatingAction {
    public SaveAsAction( ActionListener controller ) {
      super( controller );
      name = ProcessorMessages.saveCNXFileSaveAsActionName$;
      actionCommandKey = "save-as-cnxfile-command";
      iconName = "/graphics/icons/common/24x24/save.as.png";
      applyPending();
    }
  }

  @Override
  protected Path validatePath(Path path){
    // The chosen path always goes through changeExtension with the CNX extension before it is
    // written.
    return PathUtil.changeExtension(
        path,
        FileType.CNX.getExtension(),
        (String[])null );
  }

  @Override
  protected void prepare() {
    Processor controller = getCommand();
    final EffectTab tab = controller.getProcessorState();
    FourierSpectrum spec = tab.getSpectrum();
    // The warning appears only when the effect is ready, a spectrum exists and its calibration
    // nucleus is not enabled; with no spectrum the dialog is skipped rather than failing.
    if( tab.isEffectReady() && spec != null && !spec.getCalibPeak().getNucleus().isEnabled() ) {

      int result = LoggedOptionPane.confirmWithOptions( controller.getWindow(),
                                                        ProcessorMessages.saveCNXFileDirtyCSIText$,
                                                        ProcessorMessages.saveCNXFileDirtyCSITitle$,
                                                        JOptionPane.YES_NO_OPTION,
                                                        JOptionPane.WARNING_MESSAGE );

      // Only an explicit No sets silent; Yes, or closing the dialog (CLOSED_OPTION), leaves the
      // task as it was.
      if( result == JOptionPane.NO_OPTION ) {
        setSilent( true );
      }
    }
  }

  @Override
  protected boolean writeFile( Path path
                             ) {
    GraphicsThreads.checkGraphicsThread( false );
    boolean saved = new BatchConvertFilter( getCommand() )
        .store(path);
    // Clearing the CSI-dirty flag only after a successful store means a failed write leaves the
    // document still marked.
    if( saved ){
      getCommand().getProcessorState().setCsiDirty(false);
    }
    return saved;
  }

  protected Processor getCommand() {
    // The cast relies on the inherited context being a Processor; getContext below returns this
    // same object, only with a narrower type.
    return (Processor) super.getContext();
  }

  @Override
  protected boolean canSave() {
    // Uses the same activation check as CloseCnxFile.needsSave, so saving is allowed under the
    // same condition that asks for a save on close.
    return Activation.getInstance().isProcessorSaveAllowed();
  }

  @Override
  protected PrefManContext getContext() {
    return getCommand();
  }
}
