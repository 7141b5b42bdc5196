package bratenia.ccma.a.c.prefman;

import bratenia.ccma.a.c.tutorial.HelpActions;

public class PrefManToolItem extends HelpActions {

    public final PrefManCommand.PrefManAction prefManItem;
    private final PrefManContext context;

    public PrefManToolItem(PrefManContext context) {
        super(context);
        this.prefManItem = new PrefManCommand.PrefManAction(context);
        this.context = context;
    }

    @Override
    protected void onChange() {
        super.onChange();
        // The menu item is enabled only while the context accepts user input, and this is
        // re-evaluated on every change.
        boolean opened = context.getInputController().hasPendingInput();
        prefManItem.setEnabled(opened);
    }

}
