/*
 * Tool bar that cannot be dragged off and that styles each button added to it. Under the Metal
 * look and feel a button gets the look and feel's rollover border, and every button loses
 * focusability and its mnemonic. Both add overrides route buttons through styleButton, and
 * addSeparator wraps a Separator in rigid spacers sized by platform.
 */
package bratenia.ccma.swing;

import bratenia.util.OperatingSystem;

import java.awt.Component;
import java.awt.Dimension;

import javax.swing.AbstractButton;
import javax.swing.Action;
import javax.swing.Box;
import javax.swing.JButton;
import javax.swing.JToolBar;
import javax.swing.SwingConstants;
import javax.swing.UIManager;
import javax.swing.border.Border;

/**
 * A JToolBar that cannot float and keeps focus and mnemonics off its buttons.
 */
public class NonFloatingToolBar extends JToolBar
{
  private boolean clearMnemonics = true;
  private boolean disableFocus = true;

  /**
   * Shared by every instance and fetched once from UIManager on first use under Metal, so a later
   * look-and-feel change does not refresh it.
   */
  private static Border rolloverBorder = null;

  public NonFloatingToolBar()
  {
    super();
    setFloatable( false );
    setFocusable( false );
  }

  public NonFloatingToolBar( int orientation )
  {
    super( orientation );
    setFloatable( false );
    setFocusable( false );
  }

  @Override
  public JButton add( Action a )
  {
    JButton result = super.add( a );
    styleButton( result );
    return result;
  }

  @Override
  public Component add( Component c )
  {
    Component result = super.add( c );
    if( result instanceof AbstractButton )
    {
      styleButton( (AbstractButton)result );
    }
    return result;
  }

  private void styleButton( AbstractButton b )
  {
    if( "metal".equals( UIManager.getLookAndFeel().getID().toLowerCase().trim() ) )
    {
      if( null == rolloverBorder )
      {
        rolloverBorder = UIManager.getBorder( "ToolBar.rolloverBorder" );
      }
      b.setBorder( rolloverBorder );
    }
    if( disableFocus )
    {
      b.setFocusable( false );
    }
    if( clearMnemonics )
    {
      b.setMnemonic( 0 );
    }
  }

  @Override
  public void addSeparator()
  {
    // Horizontal bars get an 8-pixel (Linux) or 14-pixel wide gap before the separator and a
    // zero-width strut after it. Vertical bars use the same values as heights. The spacers pass
    // through add(Component) but are not buttons, so they are not styled.
    int height = OperatingSystem.isLinux() ? 8 : 14;
    Dimension top = (getOrientation() == SwingConstants.HORIZONTAL) ? new Dimension( height, 1 ) : new Dimension( 1, height );
    Dimension bottom = (getOrientation() == SwingConstants.HORIZONTAL) ? new Dimension( 0, 1 ) : new Dimension( 1, 0 );
    add( Box.createRigidArea( top ) );
    add( new Separator() );
    add( Box.createRigidArea( bottom ) );
  }
}
