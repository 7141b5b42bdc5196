/*
 * Gives empty bodies for eight EntryListener callbacks, so subclasses such as the listeners in
 * EntryColorPicker and LegendPanel override only the events they react to and ignore the rest.
 */
package bratenia.ccma.a.b.panel;

import java.awt.Color;

public class NoOpLegendListener implements EntryListener
{
    public void onColorChanged(int entryId, Color color)
    {
    }

    public void onTextChanged(int entryId, String text)
    {
    }

    public void onTitleChanged(int entryId, String text)
    {
    }

    public void onEntryAdded(int entryId)
    {
    }

    public void onEntryRemoved(int entryId, LabelStyle entry)
    {
    }

    public void onEnabledChanged(int entryId, boolean enabled)
    {
    }

    public void onSelectedChanged(int entryId, boolean selected)
    {
    }

    public void onVisibleChanged(int entryId, boolean visible)
    {
    }
}
