/*
 * Static wrappers around the JOptionPane show methods. Each one raises the parent window on macOS,
 * shows the modal dialog, and then writes the message and the user's answer to the log between
 * dashed header and footer lines. Confirm results are turned into fixed text, and option results
 * into the text of the chosen option. For message and confirm dialogs, a JTextComponent message is
 * logged as its text content, and any HTML is converted by Strings.fromHtml before being split
 * into indented lines.
 */
package bratenia.ccma.swing;

import bratenia.util.OperatingSystem;
import bratenia.util.Strings;
import bratenia.util.log.Log;

import java.awt.Component;
import java.awt.Window;

import javax.swing.Icon;
import javax.swing.JOptionPane;
import javax.swing.text.JTextComponent;

public class LoggedOptionPane extends JOptionPane
{
  public static int confirm( Component parentComponent,
      Object message,
      String title,
      int optionType)
  {
    bringToFront( parentComponent );
    int result = showConfirmDialog( parentComponent, message, title, optionType );
    logConfirm( message, result );
    return result;
  }

  public static int confirmWithOptions( Component parentComponent,
      Object message,
      String title,
      int optionType,
      int messageType )
  {
    bringToFront( parentComponent );
    int result = showConfirmDialog( parentComponent, message, title, optionType, messageType );
    logConfirm( message, result );
    return result;
  }

  public static int confirmWithIcon( Component parentComponent,
      Object message,
      String title,
      int optionType,
      int messageType,
      Icon icon )
  {
    bringToFront( parentComponent );
    int result = showConfirmDialog( parentComponent, message, title, optionType, messageType, icon );
    logConfirm( message, result );
    return result;
  }

  public static void message( Component parentComponent, Object message, String title, int messageType )
  {
    bringToFront( parentComponent );
    showMessageDialog( parentComponent, message, title, messageType );
    // Logging comes after showMessageDialog returns, because that call blocks until the dialog is
    // closed.
    logMessage( message );
  }

  public static int option( Component parentComponent,
      Object message,
      String title,
      int optionType,
      int messageType,
      Icon icon,
      Object[] options,
      Object initialValue )
  {
    bringToFront( parentComponent );
    int result = showOptionDialog( parentComponent, message, title, optionType, messageType, icon,
        options, initialValue );
    logOption( message, result, options );
    return result;
  }

  private static void logMessage( Object message )
  {
    Log.log( Strings.centerWithDashes( "MESSAGE DIALOG" ) );
    if( message instanceof JTextComponent )
    {
      message = ((JTextComponent)message).getText();
    }
    logLines( message.toString() );
    Log.log( Strings.centerWithDashes( null ) );
  }

  private static void logConfirm( Object message, int result )
  {
    Log.log( Strings.centerWithDashes( "CONFIRM DIALOG" ) );
    logLines( message instanceof JTextComponent
        ? ((JTextComponent)message).getText()
            : message.toString() );
    Log.log( describeConfirmResult( result ) );
    Log.log( Strings.centerWithDashes( null ) );
  }

  private static String describeConfirmResult( int result )
  {
    // The cases are JOptionPane's CLOSED_OPTION (-1), YES_OPTION/OK_OPTION (0), NO_OPTION (1) and
    // CANCEL_OPTION (2); any other value throws.
    switch( result )
    {
      case -1:
        return "  [User closed dialog without selecting anything]";

      case 0:
        return "  [User selected YES/OK]";

      case 1:
        return "  [User selected NO]";

      case 2:
        return "  [User selected CANCEL]";
    }
    throw new IllegalStateException( "this should never happen" );
  }

  private static void logOption( Object message, int result, Object[] options )
  {
    Log.log( Strings.centerWithDashes( "OPTION DIALOG" ) );
    logLines( message.toString() );
    Log.log( describeOption( result, options ) );
    Log.log( Strings.centerWithDashes( null ) );
  }

  private static String describeOption( int result, Object[] options )
  {
    // With an options array the result is an index into it, e.g. options {"Save", "Discard"} and
    // result 1 logs 'Discard'. A closed dialog (-1) or a null array falls back to the confirm
    // wording.
    if( null != options && -1 != result )
    {
      if( (result < 0) || (result >= options.length) )
      {
        throw new IllegalStateException( "this should never happen" );
      }
      return "  [User selected '" + options[result].toString() + "']";
    }
    else
    {
      return describeConfirmResult( result );
    }
  }

  private static void logLines( String message )
  {
    if( null != message )
    {
      // Each line is logged with a two-space indent under the header; a null message logs nothing.
      String[] lines = Strings.fromHtml( message ).split( "\n" );
      for( String _s : lines )
      {
        Log.log( "  " + _s );
      }
    }
  }

  private static void bringToFront( Component c )
  {
    // Only Window parents are raised, and only on macOS; other components go to JOptionPane
    // unchanged.
    if( OperatingSystem.isMac() && (c instanceof Window) )
    {
      ((Window)c).toFront();
    }
  }
}
