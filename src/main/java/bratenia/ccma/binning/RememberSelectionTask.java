/*
 * Saves the compounds currently selected in the profiler to the application's profiler selection
 * file and has RestoreSelection load that saved selection again. It then posts a status bar
 * message with the count to the graphics thread.
 */
package bratenia.ccma.binning;

import static bratenia.ccma.profiler.ProfilerMessages.*;

import bratenia.ccma.application.AppPaths;
import bratenia.ccma.common.io.selection.SelectionSaver;
import bratenia.ccma.swing.DelegatingAction;
import bratenia.ccma.profiler.ProfilerWindow;
import bratenia.util.command.GraphicsThreads;
import bratenia.util.command.SimpleCommand;

import com.google.common.base.Preconditions;

import java.awt.event.ActionListener;

/**
 * Remembers the currently selected compounds.
 *
 */
public final class RememberSelectionTask extends SimpleCommand {


  public RememberSelectionTask(final ProfilerWindow context) {
    super(false, false);
    Preconditions.checkNotNull(context);
    this.context = context;
  }


  private final ProfilerWindow context;


  @Override
  public void run() {
    super.run();
    final var selection = context.getSettings().getSelectedCompounds();
    // An empty selection throws IllegalArgumentException before anything is written.
    Preconditions.checkArgument(!selection.isEmpty());
    new SelectionSaver().save(selection, AppPaths.getProfilerSelectionFile());
    RestoreSelection.loadSavedSelection();
    GraphicsThreads.invokeLater(new Runnable() {

      @Override
      public void run() {
        // The singular text is used only for exactly one compound; two compounds give the plural
        // form filled with 2.
        final int selectionSize = selection.size();
        context.getStatusBar().setStatusText(printf(pluralize(rememberSelectionStatusText$, selectionSize != 1), selectionSize));
      }
    });
  }


  /**
   * Associates an action with this task.
   *
   */
  public static class RememberSelectionAction extends DelegatingAction {


    /**
     * @param target the listener for invocation events
     */
    public RememberSelectionAction(final ActionListener target) {
      super(target);
      name = rememberSelectionActionName$;
      actionCommandKey = "remember-selection-command";
      iconName = "/graphics/icons/profiler/24x24/remember.selection.png";
      applyPending();
    }
  }

}
