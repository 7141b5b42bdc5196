/*
 * Base for choosers that build a fresh ConfirmingFileChooser on each call through createChooser,
 * show it on the graphics thread, and return the approved paths. The chooser and its result are
 * kept in fields, so getChooser and getResult can inspect the last dialog afterwards; both assert
 * that choose has already run. confirmOverwrite is a separate helper that asks the user before
 * existing files are replaced.
 */
package bratenia.ccma.swing.chooser;

import bratenia.ccma.dialogs.CommonMessages;
import bratenia.ccma.swing.LoggedOptionPane;
import bratenia.util.command.GraphicsResultTask;
import bratenia.util.command.GraphicsThreads;

import com.google.common.collect.Lists;

import java.awt.Component;
import java.awt.Window;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;

import javax.swing.JFileChooser;

public abstract class FileChooserBase
{
  private ConfirmingFileChooser fc = null;
  private Integer result = null;

  protected abstract ConfirmingFileChooser createChooser();

  public final Path[] choose( final Component parent )
  {
    // The task returns the chooser and its int result together in one list because compute yields
    // a single value; the two are unpacked by position below.
    List<Object> objects = new GraphicsResultTask<List<Object>>()
    {
      @Override
      public List<Object> compute()
      {
        List<Object> result;
        ConfirmingFileChooser _fc = createChooser();
        int _result = _fc.chooseAndLog( parent );
        result = Lists.newArrayList();
        result.add( _fc );
        result.add( new Integer( _result ) );
        return result;
      }
    }.computeOnGraphicsThread();
    fc = (ConfirmingFileChooser)objects.get( 0 );
    result = (Integer)objects.get( 1 );

    // Any result other than approve, including an empty selection turned into a cancel, yields an
    // empty array rather than null.
    Path[] paths = new Path[0];
    if( result == JFileChooser.APPROVE_OPTION )
    {
      paths = fc.getSelectedPaths();
    }
    return paths;
  }

  public final ConfirmingFileChooser getChooser()
  {
    assert null != fc : "Do not call this method without calling show() first";
    return fc;
  }

  public final int getResult()
  {
    assert null != fc && result != null : "Do not call this method without calling show() first";
    return result;
  }

  public static boolean confirmOverwrite( Window parent, Path... paths )
  {
    GraphicsThreads.checkGraphicsThread( false );
    boolean proceed = true;
    boolean confirmOverwrite = false;
    if( null != paths )
    {
      for( Path _path : paths )
      {
        // One existing path is enough to ask. The plural wording depends only on more than one
        // path being passed, whether or not each of them exists.
        if( Files.exists( _path ) )
        {
          confirmOverwrite = true;
          break;
        }
      }
    }
    if( confirmOverwrite )
    {
      String text = CommonMessages.pluralize( CommonMessages.fileutilsOverwriteText$, paths.length > 1 );
      int result = LoggedOptionPane.confirmWithOptions( parent,
          text,
          CommonMessages.fileutilsOverwriteTitle$,
          LoggedOptionPane.YES_NO_OPTION,
          LoggedOptionPane.WARNING_MESSAGE );
      // Only YES lets the caller proceed; NO or closing the dialog cancels.
      if( result == LoggedOptionPane.NO_OPTION || result == LoggedOptionPane.CLOSED_OPTION )
      {
        proceed = false;
      }
    }
    return proceed;
  }


}
