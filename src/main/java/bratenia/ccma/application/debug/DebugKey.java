package bratenia.ccma.application.debug;

/**
 * One operation bound to a function key by the debug key dispatcher, described by a title and a
 * description.
 */
interface DebugKey
{
    /**
     * Returns the name of this debug key operation.
     *
     * @return the name of this debug key operation.
     */
    public String getTitle();

    /**
     * Returns a human-readable description of this debug key operation.  This should
     * describe purpose and impact.
     *
     * @return the description of this debug key operation.
     */
    public String getDescription();

    /**
     * Goes ahead and does whatever it is this operation does.
     */
    public void execute();
}
