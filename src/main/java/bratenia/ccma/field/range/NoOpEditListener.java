package bratenia.ccma.field.range;

/**
 * Empty implementation of an EditListener. Subclasses override only the methods they need.
 */
public class NoOpEditListener implements EditListener {

    /**
     * @inheritDoc
     */
    @Override
    public void onValueChanged(Object source) {
        // no-op
    }

    /**
     * @inheritDoc
     */
    @Override
    public void onEdit(TextChangeEvent event) {
        // no-op
    }
}
