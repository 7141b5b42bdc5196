/*
 * File chooser that checks the selection when the user presses approve and keeps the dialog open
 * with a warning if the check fails. It starts in a RememberedDirectory and stores the parent
 * directory of an accepted path back into it. Dialogs must be opened through chooseAndLog, which
 * checks the graphics thread, calls the inherited showDialog, and logs the dialog type, selection
 * mode, title and outcome; the standard show methods throw. The default validator requires files
 * to exist for open dialogs and their parent directories to exist for save dialogs.
 */
package bratenia.ccma.swing.chooser;

import bratenia.ccma.dialogs.CommonMessages;
import bratenia.ccma.swing.LoggedOptionPane;
import bratenia.util.Strings;
import bratenia.util.command.GraphicsThreads;
import bratenia.util.log.Log;

import java.awt.Component;
import java.nio.file.Files;
import java.nio.file.InvalidPathException;
import java.nio.file.Path;

import javax.swing.JFileChooser;
import javax.swing.filechooser.FileSystemView;

/**
 * ConfirmingFileChooser adds path validation to PathFileChooser that checks
 * the user's chosen file paths before the dialog is closed, and remembers the
 * directory of an approved selection.
 *
 */
public class ConfirmingFileChooser extends PathFileChooser
{
  /**
   * Set to OpenSaveValidator in the constructor; approveSelection skips validation only when this
   * is null.
   */
  private PathValidator validator;
  private final RememberedDirectory directory;

  /**
   * Returns null when the paths are acceptable, otherwise the text to show the user.
   */
  public interface PathValidator
  {
    public String validate( Path... paths );
  }

  public ConfirmingFileChooser( FileSystemView fsv, RememberedDirectory directory )
  {
    super( fsv );
    if( null == directory )
    {
      // A RememberedDirectory is required because the constructor reads the starting path from it
      // and approveSelection writes to it.
      throw new IllegalArgumentException();
    }
    this.validator = new OpenSaveValidator();
    this.directory = directory;
    setCurrentPath( this.directory.getDirectory() );
  }

  /**
   * Shows the file chooser dialog and logs the user's response.
   *
   * This method shows the file chooser dialog and handles the various states.
   * If the user chooses a path and presses the approve button, this method logs the response.
   * If the user presses the cancel button and the dialog is closed, this method logs the response.
   *
   * @return the dialog result, CANCEL_OPTION if nothing was selected.
   */
  public int chooseAndLog( Component parent )
  {
    int result;
    GraphicsThreads.checkGraphicsThread( true );
    // super.showDialog is used because this class's own showDialog override throws.
    result = super.showDialog( parent, null );
    Path singleTarget = getSelectedPath();
    Path[] allTargets = getSelectedPaths();
    // An approve with no path at all is reported as a cancel, so callers see APPROVE_OPTION only
    // with something selected.
    if( null == singleTarget && (null == allTargets || allTargets.length == 0) )
    {
      result = JFileChooser.CANCEL_OPTION;
    }
    Log.log( Strings.centerWithDashes( "FILE CHOOSER---" + describeState() ) );
    Log.log( "  Title: \"" + getDialogTitle() + "\"" );
    if( result == APPROVE_OPTION )
    {
      if( null == allTargets )
      {
        Log.log( "  Unexepected error! No files selected." );
      }
      else if( allTargets.length == 1 || !isMultiSelectionEnabled() )
      {
        Log.log( "  User chose: " + singleTarget );
      }
      else
      {
        if( null != singleTarget )
        {
          Log.log( "  User chose " + allTargets.length + " files." );
        }
      }
    }
    else
    {
      Log.log( "  Dialog was cancelled." );
    }
    Log.log( Strings.centerWithDashes( null ) );
    return result;
  }

  @Override
  public int showOpenDialog( Component parent )
  {
    throw new UnsupportedOperationException( "use showDialog() instead" );
  }

  @Override
  public int showSaveDialog( Component parent )
  {
    throw new UnsupportedOperationException( "use showDialog() instead" );
  }

  @Override
  public int showDialog( Component parent, String approveButtonText )
  {
    throw new UnsupportedOperationException( "use showDialog() instead" );
  }

  @Override
  public void approveSelection()
  {
    boolean proceed = true;
    if( null != validator )
    {
      String text = null;
      try
      {
        // Multi-selection validates every selected path and single selection validates the one
        // path. A path string the file system cannot parse produces the invalid-save-file message
        // instead of an exception.
        if( isMultiSelectionEnabled() )
        {
          Path[] files = getSelectedPaths();
          text = validator.validate( files );
        }
        else
        {
          Path file = getSelectedPath();
          text = validator.validate( file );
        }
      }
      catch( InvalidPathException ex )
      {
        text = CommonMessages.iFileChooserErrorDialogInvalidSaveFileText$;
      }
      if( null != text )
      {
        LoggedOptionPane.message( this, text, CommonMessages.iFileChooserErrorDialogTitle$, LoggedOptionPane.WARNING_MESSAGE );
        proceed = false;
      }
    }
    if( proceed )
    {
      Path file = getSelectedPath();
      if( null != file )
      {
        // e.g. approving /home/u/docs/a.txt stores /home/u/docs, which RememberedDirectory then
        // resolves again.
        directory.setDirectory( file.getParent() );
      }
      super.approveSelection();
    }
  }

  private class OpenSaveValidator implements PathValidator
  {
    @Override
    public String validate( Path... files )
    {
      String result = null;
      // A null or empty selection always fails, while custom dialogs accept any non-empty
      // selection.
      if( null != files && files.length > 0 )
      {
        switch( getDialogType() )
        {
          case OPEN_DIALOG:
            for( Path f : files )
            {
              // One missing or null path fails the whole selection; break leaves only the loop,
              // and the case's own break then ends the switch.
              if( null == f || !Files.exists( f ) )
              {
                result = CommonMessages.iFileChooserErrorDialogText$;
                break;
              }
            }
            break;
          case SAVE_DIALOG:
            for( Path f : files )
            {
              // Save targets need not exist yet, only the folder that holds them; a path without a
              // parent, such as a bare root, fails.
              Path parent = null == f ? null : f.getParent();
              if( null == parent || !Files.exists( parent ) )
              {
                result = CommonMessages.iFileChooserErrorDialogText$;
                break;
              }
            }
            break;
          default:
            break;
        }
      }
      else
      {
        result = CommonMessages.iFileChooserErrorDialogText$;
      }
      return result;
    }
  }

  /**
   * Builds the bracketed summary for the log header, e.g. "[type: open, sel: single, files only]";
   * an unknown type or mode throws.
   */
  private String describeState()
  {
    StringBuffer sb = new StringBuffer( "[type: " );
    switch( getDialogType() )
    {
      case OPEN_DIALOG:
        sb.append( "open" );
        break;
      case SAVE_DIALOG:
        sb.append( "save" );
        break;
      case CUSTOM_DIALOG:
        sb.append( "cust" );
        break;
      default:
        throw new IllegalStateException( "unexpected filechooser type!" );
    }
    sb.append( ", sel: " );
    sb.append( isMultiSelectionEnabled() ? "multi,  " : "single, " );
    switch( getFileSelectionMode() )
    {
      case FILES_ONLY:
        sb.append( "files only" );
        break;
      case DIRECTORIES_ONLY:
        sb.append( "dirs only " );
        break;
      case FILES_AND_DIRECTORIES:
        sb.append( "files+dirs" );
        break;
      default:
        throw new IllegalStateException( "unexpected fileselection type!" );
    }
    sb.append( "]" );
    return sb.toString();
  }


}
