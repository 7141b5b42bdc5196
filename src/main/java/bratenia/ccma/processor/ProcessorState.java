package bratenia.ccma.processor;

import bratenia.ccma.graph.view.GraphStatusBar;

/**
 * Processor status bar for displaying status messages received from commands.
 *
 */
public final class ProcessorState extends GraphStatusBar {

    /**
     * Constructor
     */
    public ProcessorState(Processor processor) {
        // The processor is passed to the base status bar, which receives status messages from
        // commands.
        super(processor); 
    }

    @Override
    public void clear() {
        super.clear();
    }

}
