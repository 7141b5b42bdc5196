/*
 * Base for Reference Panel sections: gives each section a transparent grid-bag layout and holds
 * the inset and font constants that subclasses and the expandable title panel use.
 */
package bratenia.ccma.reference.panel;

import java.awt.Font;
import java.awt.GridBagLayout;
import java.awt.Insets;

import javax.swing.JPanel;
import javax.swing.UIManager;

/**
 * Super class used to create configured sections in the Reference Panel.
 *
 */
public abstract class RefPanelSection extends JPanel implements CompoundObserver
{
    static final Insets defaultInsets = new Insets(5, 10, 0, 10);
    /**
     * Cloned so that raising top to 10 below gives (10, 10, 0, 10) and leaves defaultInsets at (5,
     * 10, 0, 10).
     */
    static final Insets topInsets = ( Insets )defaultInsets.clone();
    static final Insets sectionInsets;
    static final Insets indentedInsets;
    static final Font labelFont;

    static
    {
        topInsets.top = 10;

        sectionInsets = new Insets(5, 10, 0, 10);
        indentedInsets = new Insets(5, 20, 0, 10);
        labelFont = UIManager.getFont("Label.font").deriveFont(Font.BOLD);
    }

    public RefPanelSection()
    {
        setLayout(new GridBagLayout());
        setOpaque(false);
    }
}
