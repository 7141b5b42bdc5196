/*
 * FileFilter that hands matching to an ExtensionMatcher built from the given patterns and shows
 * the matcher's extensions after its description.
 */
package bratenia.ccma.swing.chooser;

import bratenia.util.file.ExtensionMatcher;

import com.google.common.base.Preconditions;

import java.io.File;
import java.nio.file.InvalidPathException;
import java.util.List;

import javax.swing.filechooser.FileFilter;

/**
 * PatternFileFilter provides a file filter that accepts all files that match one of
 * its patterns.
 *
 */
public class PatternFileFilter extends FileFilter
{
  private final ExtensionMatcher matcher;
  private final String description;

  public PatternFileFilter( String description, String... patterns )
  {
    Preconditions.checkNotNull( description );
    matcher = new ExtensionMatcher( patterns );
    // e.g. "Images" with a matcher reporting png and jpg becomes "Images (png jpg) " with a
    // trailing space, while no extensions leaves the description unchanged.
    String joinString = joinPatterns();
    if( joinString.isEmpty() )
    {
      this.description = description;
    }
    else
    {
      this.description = description + " (" + joinString + ") ";
    }
  }

  protected String joinPatterns()
  {
    StringBuffer result = new StringBuffer();
    for( String s : (List<String>)matcher.getExtensions() )
    {
      result.append( s + " " );
    }
    return result.toString().trim();
  }

  @Override
  public boolean accept( File file )
  {
    try
    {
      // A null File is passed on as a null path, and a name the file system cannot turn into a
      // Path is accepted rather than hidden.
      return matcher.matches( file == null ? null : file.toPath() );
    }
    catch( InvalidPathException ex )
    {
      return true; // this file path is invalid, so accept it
    }
  }

  @Override
  public String getDescription()
  {
    return description;
  }

  public String firstPattern()
  {
    // Throws if the matcher holds no extensions.
    return (String)matcher.getExtensions().get( 0 );
  }

}
