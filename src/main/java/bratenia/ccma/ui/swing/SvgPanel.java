/*
 * Parses an SVG string into a diagram and paints it according to a ScaleMode. The diagram-to-panel
 * transform is cached, set to null on resize, on scale-mode change and on every load, and rebuilt
 * lazily by computeTransform during the next paint. The setters fire svgString and scaling
 * property changes and repaint only when the value actually changes.
 */
package bratenia.ccma.ui.swing;

import bratenia.util.GuiUtils;
import bratenia.util.log.Log;

import com.google.common.base.Preconditions;
import com.kitfox.svg.SVGDiagram;
import com.kitfox.svg.SVGException;
import com.kitfox.svg.SVGUniverse;

import java.awt.Dimension;
import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.RenderingHints;
import java.awt.event.ComponentAdapter;
import java.awt.event.ComponentEvent;
import java.awt.geom.AffineTransform;
import java.awt.geom.Rectangle2D;
import java.io.StringReader;
import java.net.URI;

import javax.swing.JPanel;

/**
 * Panel that renders an SVG document.
 */
public class SvgPanel extends JPanel
{
	public enum ScaleMode
	{
		/** No scaling, draw at actual size */
		NONE,

		/** Preserve aspect ratio, but as large as possible */
		PROPORTIONAL,

		/** Stretch/shrink to fill the panel */
		BEST_FIT
	}


	private String svgSource = null;
	private ScaleMode scaleMode = ScaleMode.NONE;
	/**
	 * loadDiagram clears this universe before each parse, so it holds at most the current diagram.
	 */
	private SVGUniverse universe = new SVGUniverse();
	private SVGDiagram diagram = null;

	/**
	 * The constructor's load resets this to null, so the first paint computes a real transform.
	 */
	private AffineTransform transform = new AffineTransform();

	public SvgPanel()
	{
		this(null, ScaleMode.NONE);
	}

	/**
	 * Both constructors end here, so every panel listens for resizes.
	 */
	public SvgPanel(final String initialSvgSource, final ScaleMode initialScaling)
	{
		// Can't have null scaling
		Preconditions.checkNotNull(initialScaling);

		svgSource = initialSvgSource;
		diagram = loadDiagram(initialSvgSource);
		scaleMode = initialScaling;
		addComponentListener(new ComponentAdapter()
		{
			@Override
			public void componentResized(ComponentEvent ce)
			{
				if (ce.getID() == ComponentEvent.COMPONENT_RESIZED)
				{
					// The cached transform depends on the panel size in every mode, so it is
					// dropped here.
					transform = null;
					repaint();
				}
			}
		});
	}

	public String getSvgSource()
	{
		return svgSource;
	}

	public void setSvgSource(String svgSource)
	{
		if (!GuiUtils.safeEquals(this.svgSource, svgSource))
		{
			String previous = this.svgSource;
			this.svgSource = svgSource;
			diagram = loadDiagram(svgSource);
			firePropertyChange("svgString", previous, svgSource);
			repaint();
		}
	}

	public void setScaleMode(ScaleMode scaling)
	{
		// Can't have null scaling
		Preconditions.checkNotNull(scaling);

		if (this.scaleMode != scaling)
		{
			ScaleMode previous = this.scaleMode;
			this.scaleMode = scaling;
			transform = null;
			firePropertyChange("scaling", previous, scaling);
			repaint();
		}
	}

	public int getSvgWidth()
	{
		int width = 0;
		if (diagram != null)
		{
			width = (int) diagram.getWidth();
		}
		return width;
	}

	public int getSvgHeight()
	{
		int height = 0;
		if (diagram != null)
		{
			height = (int) diagram.getHeight();
		}
		return height;
	}


	@Override
	public Dimension getPreferredSize()
	{
		// Unless a preferred size was set, the panel asks for the diagram's own size.
		if (!isPreferredSizeSet() && diagram != null)
		{
			return new Dimension(getSvgWidth(), getSvgHeight());
		}
		else
		{
			return super.getPreferredSize();
		}
	}



	@Override
	protected void paintComponent(Graphics g)
	{
		super.paintComponent(g);
		// A copy, so the hints and transform set below do not leak into the caller's Graphics.
		Graphics2D g2d = (Graphics2D) g.create();
		if (diagram == null)
		{
			g2d.setBackground(getBackground());
			g2d.clearRect(0, 0, getWidth(), getHeight());
		}
		else
		{
			// Set anti-aliasing
			g2d.setRenderingHint(RenderingHints.KEY_ANTIALIASING, RenderingHints.VALUE_ANTIALIAS_ON);

			// Set scaling
			AffineTransform originalTransform = g2d.getTransform();
			g2d.transform(computeTransform());
			try
			{
				diagram.render(g2d);
			}
			catch (SVGException e)
			{
				throw new RuntimeException(e);
			}
			g2d.setTransform(originalTransform);
		}
	}


	protected AffineTransform computeTransform()
	{
		if (transform == null)
		{
			transform = new AffineTransform();

			Rectangle2D.Double viewRect = new Rectangle2D.Double();
			Dimension panelSize = getSize();
			diagram.getViewRect(viewRect);
			double translateX = 0;
			double translateY = 0;

			switch (scaleMode)
			{
				case NONE:
					transform.setToScale(1, 1);
					// NONE centres at actual size: a 100x50 view in a 300x200 panel is shifted by
					// (100, 75).
					translateX = (getWidth() - viewRect.getWidth()) / 2;
					translateY = (getHeight() - viewRect.getHeight()) / 2;
					transform.translate(translateX, translateY);
					break;
				case PROPORTIONAL:
					double paneRatio = panelSize.getWidth() / panelSize.getHeight();
					double viewRatio = viewRect.getWidth() / viewRect.getHeight();
					double scale;
					// The side with the tighter fit sets the scale: a 100x100 view in a 400x200
					// panel has view ratio 1 below panel ratio 2, so scale = 200 / 100 = 2.
					if (viewRatio > paneRatio)
					{
						scale = panelSize.getWidth() / viewRect.getWidth();
					}
					else
					{
						scale = panelSize.getHeight() / viewRect.getHeight();
					}

					// Ensure scaled view rectangle is rendered in center of panel
					double scaledWidth = viewRect.getWidth() * scale;
					double scaledHeight = viewRect.getHeight() * scale;
					translateX = (getWidth() - scaledWidth) / 2;
					translateY = (getHeight() - scaledHeight) / 2;
					transform.translate(translateX, translateY);
					// Translate comes before scale, so the shift is in panel pixels: the 200x200
					// result moves right by (400 - 200) / 2 = 100.
					transform.scale(scale, scale);
					break;
				case BEST_FIT:
					// Independent scales with no centring: a 100x100 view in a 400x200 panel gets
					// factors 4 and 2.
					transform.setToScale(panelSize.width / viewRect.width, panelSize.height / viewRect.height);
					break;
				default:
					break;
			}
		}
		return transform;
	}

	protected SVGDiagram loadDiagram(String svgString)
	{
		SVGDiagram result = null;
		// Clearing first drops the old diagram even when the new string is null or fails to parse.
		universe.clear();
		transform = null;
		if (svgString != null)
		{
			try
			{
				URI diagramUri = universe.loadSVG(new StringReader(svgString), "SVGPanel-Diagram");
				result = (diagramUri == null) ? null : universe.getDiagram(diagramUri);
			}
			catch (Throwable t)
			{
				result = null;
				Log.logWithCause("WARNING: SVGPanel unable to parse source string!", t);
			}
		}
		return result;
	}
}
