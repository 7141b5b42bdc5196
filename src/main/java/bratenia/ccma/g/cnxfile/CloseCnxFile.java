package bratenia.ccma.g.cnxfile;

import bratenia.ccma.annotation.MetaProfile;
import bratenia.ccma.application.activation.Activation;
import bratenia.ccma.document.command.CloseCommand;
import bratenia.ccma.processor.Processor;
import bratenia.ccma.processor.ProcessorMessages;
import bratenia.ccma.spectrum.FourierSpectrum;
import bratenia.ccma.swing.DelegatingAction;
import bratenia.ccma.effect.EffectTab;
import bratenia.ccma.core.io.cnx.PersistentState;
import bratenia.util.command.Command;
import bratenia.util.GuiUtils;

import java.awt.event.ActionListener;

/**
 * Closes the spectrum open in the processor.
 */
public final class CloseCnxFile extends CloseCommand {

  public CloseCnxFile( Processor controller,
                        boolean newDocument ) {
    super( controller, newDocument );
  }

  /**
   * @return true if the document may be saved before it closes
   */
  @Override
  protected boolean needsSave() {
    // Saving before close is offered only when activation allows processor saves.
    return Activation.getInstance().isProcessorSaveAllowed();
  }

  /**
   * @return the command to save this document
   */
  @Override
  protected Command createSaveCommand() {
    final Processor controller = (Processor)getController();
    // The save is not silent, so the user may still be prompted for a path.
    return new SaveCnxFile( controller, false );
  }

  /**
   * Performs the actual close.
   */
  @Override
  protected void doClose() {
    // Clearing profile, spectrum and persistent state together leaves the processor tab with no
    // document; setting only some of them would leave a stale part behind.
    final EffectTab tab
        = ((Processor)getController()).getProcessorState();
    tab.setProfile( (MetaProfile)null );
    tab.setSpectrum((FourierSpectrum)null);
    tab.setPersistentState( (PersistentState)null );
  }

  /** Provides the menu action for closing the spectrum */
  public static class CloseAction extends DelegatingAction {
    public CloseAction( ActionListener controller ) {
      super( controller );
      name = ProcessorMessages.closeSpectrumActionName$;
      actionCommandKey = "close-cnxfile-command";
      iconName = "/graphics/icons/common/24x24/folder.closed.png";
      acceleratorKey=GuiUtils.getKeyStroke(ProcessorMessages.closeSpectrumActionHotKey$);
      applyPending();
    }
  }
}
