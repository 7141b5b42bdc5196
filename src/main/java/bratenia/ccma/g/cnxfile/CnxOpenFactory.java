package bratenia.ccma.g.cnxfile;

import bratenia.ccma.document.command.AutosaveController;
import bratenia.ccma.application.cache.PathStorer;
import bratenia.ccma.processor.Processor;
import bratenia.ccma.g.batch.BatchConvertFilter;
import bratenia.ccma.document.command.AutosaveCommand;

/**
 * Autosave command for the processor; the document is stored
 * with a {@link BatchConvertFilter}.
 */
public final class CnxOpenFactory extends AutosaveCommand {
  public CnxOpenFactory(Processor controller) {
    super(controller);
  }

  @Override
  protected PathStorer createAutosaveHandler(
      AutosaveController controller ) {
    // The cast relies on the controller passed in always being a Processor; any other
    // AutosaveController throws ClassCastException here.
    return new BatchConvertFilter(
        (Processor)controller );
  }
}
