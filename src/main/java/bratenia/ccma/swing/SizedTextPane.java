/*
 * Text pane whose preferred size can be set in rows and columns of its current font. When its
 * editability changes it can take the background of an editor field. It owns one TextPopupMenu
 * helper, installed at construction.
 */
package bratenia.ccma.swing;

import bratenia.ccma.field.range.StringField;
import bratenia.ccma.ui.popup.TextPopupMenu;
import bratenia.util.GuiUtils;

import java.awt.Dimension;
import java.awt.Insets;

import javax.swing.JTextPane;

/**
 * SizedTextPane is a version of JTextPane which provides a user settable preferred size.
 *
 */
public class SizedTextPane extends JTextPane
{
  private boolean useEditorColors;
  private TextPopupMenu helper = null;

  public SizedTextPane()
  {
    useEditorColors = false;
    installHelper();
  }

  public void setRowsAndColumns( int rows, int columns )
  {
    // Width is columns em-widths and height is rows line heights, each plus the border insets;
    // e.g. 5 rows at a 16-pixel line height with insets of 2 top and bottom gives 84. The size is
    // not recomputed if the font changes later.
    int width = GuiUtils.measureEmWidth( this, getFont(), columns );
    int height = (getFontMetrics( getFont() ).getHeight() * rows );
    Insets insets = getInsets();
    setPreferredSize( new Dimension( width + insets.left + insets.right, height + insets.top + insets.bottom ) );
  }

  public void setUseEditorColors( boolean useEditorColors )
  {
    this.useEditorColors = useEditorColors;
  }

  @Override
  public void setEditable( boolean editable )
  {
    super.setEditable( editable );
    if( useEditorColors )
    {
      // A throwaway StringField with the same editability supplies the background colour that such
      // a field shows in that state.
      StringField f = new StringField();
      f.setEditable( editable );
      setBackground( f.getBackground() );
      f = null;
    }
  }

  public void setHelper( TextPopupMenu helper )
  {
    // release() is called on the helper being replaced, before the new one is stored.
    if( null != this.helper )
    {
      this.helper.release();
    }
    this.helper = helper;
  }


  private void installHelper()
  {
    setHelper( new TextPopupMenu( this ) );
  }

}
