package bratenia.ccma.binning;

import static bratenia.ccma.profiler.ProfilerMessages.*;

import bratenia.ccma.library.task.ExportCompounds;
import bratenia.ccma.annotation.MetaProfile;
import bratenia.ccma.swing.DelegatingAction;
import bratenia.ccma.profiler.ProfilerWindow;
import bratenia.util.command.SimpleCommand;

import java.awt.event.ActionListener;

/**
 * A task to export a set of compounds from the profile as a compound library.
 */
public final class ExportProfiledPackTask extends SimpleCommand {

  public ExportProfiledPackTask(final ProfilerWindow context) {
    super(false, false);
    if (context == null) {
      throw new IllegalArgumentException();
    }
    this.context = context;
  }

  private final ProfilerWindow context;


  @Override
  public void run() {
    super.run();
    final MetaProfile metaProfile = context.getSettings().getProfile();
    assert metaProfile != null;
    // refresh moves the profile's entries to the library's current keys, so the active set holds
    // the keys that the library export looks up.
    metaProfile.refresh();
    final var profilesAsCompoundsWithReindexedColorIDs = metaProfile.getActiveSet();
    final ExportCompounds task =
        new ExportCompounds(context, profilesAsCompoundsWithReindexedColorIDs, exportProfiledPackSuggPackName$);
    // The library export runs as a separate submitted task; this command only prepares its input.
    context.submit(task, true);
  }

  public static class ExportProfiledPackAction extends DelegatingAction {

    public ExportProfiledPackAction(final ActionListener target) {
      super(target);
      name = exportProfiledPackActionName$;
      actionCommandKey = "export-profiled-pack-command";
      iconName = "/graphics/icons/common/24x24/export.compound.pack.png";
      applyPending();
    }
  }
}
