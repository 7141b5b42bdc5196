package bratenia.ccma.swing;

import bratenia.util.EnumerationIterable;
import bratenia.util.Platform;

import java.awt.Font;
import java.util.Dictionary;

import javax.swing.JLabel;
import javax.swing.JSlider;
import javax.swing.UIManager;

/**
 * A version of a JSlider that asks for an arrow-shaped thumb.
 *
 */
public class ArrowThumbSlider extends JSlider
{

  public ArrowThumbSlider()
  {
    super();
    configure();
  }

  public ArrowThumbSlider( int min, int max, int value )
  {
    super( min, max, value );
    configure();
  }

  public ArrowThumbSlider( int orientation, int min, int max, int value )
  {
    super( orientation, min, max, value );
    configure();
  }

  private void configure()
  {
    // Client property read by the look and feel; one that does not know this key ignores it.
    putClientProperty( "Slider.paintThumbArrowShape", Boolean.TRUE );
  }

  /**
   * Overridden to give the slider's labels the "LabelFont" font of the
   * look and feel on platforms that need it.
   */
  @Override
  protected void updateLabelUIs()
  {
    super.updateLabelUIs();

    // The base class has already built the labels, so the font is applied afterwards and replaces
    // whatever font they were given.
    if( Platform.usesCustomLabelFont() )
    {
      Dictionary d = getLabelTable();
      Font f = UIManager.getFont( "LabelFont" );
      // A slider with no label table, or a look and feel without "LabelFont", keeps its existing
      // label fonts.
      if( d != null && f != null )
      {
        for( JLabel l : new EnumerationIterable<JLabel>( d.elements() ) )
        {
          l.setFont( f );
        }
      }
    }
  }

}
