package bratenia.ccma.g.cnxfile;

import bratenia.ccma.swing.chooser.ConfirmingFileChooser;
import bratenia.ccma.swing.chooser.PathFileChooser;
import bratenia.ccma.swing.LoggedOptionPane;
import bratenia.ccma.ui.FileChooser;
import bratenia.ccma.annotation.MetaProfile;
import bratenia.ccma.processor.Processor;
import bratenia.ccma.processor.ProcessorMessages;
import bratenia.ccma.effect.EffectTab;
import bratenia.ccma.document.command.AutosaveController;
import bratenia.ccma.metaprofile.CnxFileLoader;
import bratenia.ccma.core.io.cnx.ConnectionModel;
import bratenia.ccma.core.io.cnx.PersistentState;
import bratenia.ccma.spectrum.FourierSpectrum;
import bratenia.ccma.conversion.ConversionError;
import bratenia.ccma.conversion.ConversionOutcome;
import bratenia.ccma.application.launcher.params.LaunchParams;
import bratenia.ccma.swing.chooser.PatternFileFilter;
import bratenia.util.command.Command;
import bratenia.util.command.GraphicsThreads;
import bratenia.util.GuiUtils;
import bratenia.ccma.swing.DelegatingAction;

import java.awt.event.ActionListener;
import java.util.Set;

import javax.swing.JFileChooser;
import javax.swing.JOptionPane;

import static com.google.common.base.Preconditions.checkNotNull;

public final class OpenCnxFile extends CnxFileLoader {
  /** Used for marking cnx document as needing CSI */
  private boolean csiFailed = false;

  public OpenCnxFile(
      Processor controller,
      LaunchParams arguments ) {
    super( controller, arguments );
  }

  @Override
  public void run() {
    // The inherited load runs first; checkDetails may set csiFailed during it, and the flag is
    // read only afterwards.
    super.run();
    if( !isSilent() ) {
      // A silent load leaves the tab's CSI dirty flag untouched.
      getCommand().getProcessorState().setCsiDirty(csiFailed);
    }
  }

  /**
   *
   * @return the task to save the file, if needed
   */
  @Override
  protected Command createSaveCommand() {
    return new bratenia.ccma.g.cnxfile.SaveCnxFile(getCommand(), false);
  }

  /**
   * Creates a file chooser to allow the user to select a CNX file
   * to open.
   *
   * @return a file chooser for the open dialog
   */
  @Override
  protected ConfirmingFileChooser createFileChooser() {
    final FileChooser chooser = FileChooser.openFileChooser(getCommand().getSavePersister());
    chooser.setDialogTitle(ProcessorMessages.openSpectrumFileChooserTitle$);
    chooser.setFileSelectionMode(JFileChooser.FILES_ONLY);

    // The described filter is added first and also made the selected one, so it is the default,
    // with the plain CNX filter as an alternative.
    final PatternFileFilter filter = chooser.spectrumDataFilter();
    chooser.addChoosableFilter(filter);
    chooser.addChoosableFilter(FileChooser.cnxFilter);
    ((PathFileChooser)chooser).setFilter(filter);
    return chooser;
  }

  /**
   * Creates the command to perform the close of the cnx file
   * when opening a new CNX file
   * @return a close CNX file command
   */
  @Override
  protected Command createCloseCommand() {
    return new CloseCnxFile( getCommand(), false );
  }


  /**
   * @return the text of the loading delay dialog, or null if no
   *         delay dialog is needed
   */
  @Override
  protected String getFileName() {
    // Returns dialog text, not a file name: null means no loading delay dialog is shown.
    return getSettings().needsLoadDelay() ?
        ProcessorMessages.openSpectrumLoadingDelayDialogText$ :
        null;
  }

  /**
   * Puts the persistent state, spectrum and profile of the connection
   * into the processor state.
   *
   * @return true if the connection was accepted
   */
  @Override
  protected boolean acceptsCnx( ConnectionModel connection ) {
    checkNotNull( connection );

    boolean accept = true;
    final PersistentState state = connection.getPersistentState();
    final FourierSpectrum spectrum
        = new FourierSpectrum(connection.getSpectrumData() );
    final MetaProfile profile = connection.getProfile();
    // The spectrum is recalculated before it is placed on the tab, so the tab never holds an
    // unrecalculated spectrum from this path.
    spectrum.recalculate( true, true );


    // accept is always true here, so the connection is always taken into the tab.
    if( accept ) {
      final EffectTab tab = getCommand().getProcessorState();
      tab.setPersistentState( state );
      tab.setSpectrum( spectrum );
      tab.setProfile( profile );
    }

    return accept;
  }

  /**
   * Checks if autoPh, csi or shim correction failed and warns the user
   * @param outcome the auto conversion value
   * @return the result of the inherited check
   */
  @Override
  protected boolean checkDetails( final ConversionOutcome outcome ) {
    final Set<ConversionError> errors = outcome.getErrors();
    // The dialogs must be shown on the graphics thread; the inherited check below runs without
    // waiting for them.
    GraphicsThreads.runOnGraphicsThread( new Runnable() {
      @Override
      public void run() {
        // A CSI failure also marks the document as needing CSI; a failed pH alone only warns.
        if (errors.contains(ConversionError.AUTO_CSI_FAILED)){

          // When both CSI and pH failed, one combined warning replaces the two separate ones.
          if (errors.contains(ConversionError.AUTO_PH_FAILED)){
            LoggedOptionPane.message( getCommand().getWindow(),
                ProcessorMessages.openSpectrumNoCsiOrPhDialogText$,
                ProcessorMessages.openSpectrumWarningDialogTitle$,
                JOptionPane.WARNING_MESSAGE );
          } else{
            LoggedOptionPane.message( getCommand().getWindow(),
                ProcessorMessages.openSpectrumNoCsiDialogText$,
                ProcessorMessages.openSpectrumWarningDialogTitle$,
                JOptionPane.WARNING_MESSAGE );
          }
          csiFailed = true;
        } else if (errors.contains(ConversionError.AUTO_PH_FAILED)){
          LoggedOptionPane.message( getCommand().getWindow(),
              ProcessorMessages.openSpectrumNoPhDialogText$,
              ProcessorMessages.openSpectrumWarningDialogTitle$,
              JOptionPane.WARNING_MESSAGE );
        }

        // The shim warning is independent and can follow a CSI or pH warning.
        if( errors.contains( ConversionError.AUTO_SHIM_FAILED ) ){
          LoggedOptionPane.message( getCommand().getWindow(),
              ProcessorMessages.openSpectrumCantShimCorrectDialogText$,
              ProcessorMessages.openSpectrumWarningDialogTitle$,
              JOptionPane.WARNING_MESSAGE );
        }

      }
    } );

    return super.checkDetails( outcome );
  }

  protected Processor getCommand() {
    return (Processor)super.getController();
  }

  /**
   * Both accessors return the same object, which must be a Processor.
   */
  @Override
  protected AutosaveController getController() {
    return getCommand();
  }

  public static class OpenRecentAction extends DelegatingAction {
    public OpenRecentAction( ActionListener controller ) {
      super( controller );
      name = ProcessorMessages.openSpectrumOpenRecentActionName$;
      actionCommandKey = "open-recent-command";
      iconName = "/graphics/icons/common/24x24/open.png";
      applyPending();
    }
  }

  /** Provides menu option for opening file */
  public static class OpenAction extends DelegatingAction {
    public OpenAction( ActionListener controller ) {
      super( controller );
      name = ProcessorMessages.openSpectrumOpenActionName$;
      actionCommandKey = "open-cnxfile-command";
      iconName = "/graphics/icons/common/24x24/open.png";
      acceleratorKey = GuiUtils.getKeyStroke(ProcessorMessages.openSpectrumOpenActionHotKey$);
      applyPending();
    }
  }
}
