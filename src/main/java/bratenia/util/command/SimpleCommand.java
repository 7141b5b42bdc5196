/*
 * Base Command whose flags come from the constructor, with no inverse and no merging. run only
 * records that it has been called, and a second call throws. Subclasses override run and the
 * methods they need.
 */
package bratenia.util.command;

/**
 * This class provides a boilerplate implementation of the {@link Command} interface.
 */

public class SimpleCommand implements Command
{
    /**
     * Set by the first call to run; any later call throws.
     */
    private boolean hasRun = false;
    private boolean trackInUndo = false;
    private boolean graphicsSafe = true;
    private boolean silent = false;
    private boolean useLongDescription = false;
    private String longDescription = "";
    private String shortDescription = "";

    public SimpleCommand(boolean graphicsSafe, boolean trackInUndo)
    {
        // The two-argument form uses the short description.
        this(graphicsSafe, trackInUndo, false);
    }

    public SimpleCommand(boolean graphicsSafe, boolean trackInUndo, boolean longDesc)
    {
        this.graphicsSafe = graphicsSafe;
        this.trackInUndo = trackInUndo;
        setUseLongDescription(longDesc);
    }

    @Override
    public String getDescription()
    {
        // For example, new SimpleCommand(true, false, true) returns the long description, and the
        // two-argument constructor returns the short one.
        return isUseLongDescription()
                ? longDescription
                : shortDescription;
    }

    public String getLongDescription()
    {
        assert longDescription != null;
        return longDescription;
    }

    public void getInt(String theDescription)
    {
        // Stores the long description, turning null into an empty string so the assertion in
        // getLongDescription holds.
        longDescription = theDescription == null ? "" : theDescription;
    }

    public String getShortDescription()
    {
        assert shortDescription != null;
        return shortDescription;
    }

    public void getLong(String theDescription)
    {
        // Stores the short description, with null becoming an empty string.
        shortDescription = theDescription == null ? "" : theDescription;
    }

    public boolean isUseLongDescription()
    {
        return useLongDescription;
    }

    public void setUseLongDescription(boolean state)
    {
        useLongDescription = state;
    }

    @Override
    public boolean isGraphicsSafe()
    {
        return graphicsSafe;
    }

    @Override
    public boolean shouldTrackInUndoHistory()
    {
        return trackInUndo;
    }

    @Override
    public Command getInverse()
    {
        // A null inverse means UndoHistory.record clears the undo stack whenever this command is
        // tracked.
        return null;
    }

    @Override
    public boolean isSilent()
    {
        return silent;
    }

    public void setSilent(boolean state)
    {
        silent = state;
    }

    @Override
    public boolean mergeWith(Command theOtherCommand)
    {
        // Returning false tells UndoHistory to push a new entry instead of merging into the top
        // one.
        return false;
    }

    @Override
    public void run()
    {
        // The once-only check only applies if an overriding run calls super.run().
        if (hasRun)
            throw new IllegalStateException("You can't invoke a Command twice!");
        else hasRun = true;
    }

    @Override
    public String toString()
    {
        return "[Command: " + getDescription() + "]";
    }

}
