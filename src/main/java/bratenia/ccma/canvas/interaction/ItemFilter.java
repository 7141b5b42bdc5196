package bratenia.ccma.canvas.interaction;

/**
 Tests <code>CanvasItem</code>s for being displayed in a
 {@link GraphPanel}.
 */
public interface ItemFilter {

    /**
     Determines whether the <code>CanvasItem</code> is acceptable.
     This method is called before the item is displayed in its <code>GraphPanel</code>.
     If for any reason any of the attached <code>ItemFilter</code>s return false,
     the <code>CanvasItem</code> will not be displayed.
     @param item The item under query.  Provided for completion, this method is not
     guaranteed to receive a non-null canvas item.
     @return {@code true} for display-ability; {@code false} otherwise
     */
    boolean accepts(CanvasItem item);

}
