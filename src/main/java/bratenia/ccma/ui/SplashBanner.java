package bratenia.ccma.ui;

import bratenia.ccma.application.AppPaths;
import bratenia.ccma.application.BuildInfo;
import bratenia.ccma.desktop.IconLoader;
import bratenia.ccma.desktop.UiHelper;

import java.awt.Color;
import java.awt.Font;
import java.awt.Graphics2D;
import java.awt.Image;
import java.awt.font.TextLayout;
import java.awt.geom.Rectangle2D;
import java.awt.image.BufferedImage;
import java.nio.file.Files;
import java.nio.file.Path;

import javax.swing.ImageIcon;
import javax.swing.UIManager;

/**
 * A banner based on the splash image.
 */
public final class SplashBanner {

	// image can be null if the splash image file doesn't exist
	private static ImageIcon splashImage;

	static {
		Path SPLASH_IMAGE = AppPaths.getSplashImage();
		// A missing splash file leaves the image null, and createBanner then returns null.
		if (Files.exists(SPLASH_IMAGE)) {
			splashImage = IconLoader.loadIcon(SPLASH_IMAGE.toString());
		} else {
			splashImage = null;
		}
	}

	/**
	 * Returns a scaled-down version of the splash image, or null if that's not
	 * available. In debug mode, the application version and the Java version
	 * are painted in the upper-right corner of the image.
	 * 
	 * @return The banner image.
	 */
	public static BufferedImage createBanner() {
		BufferedImage result = null;
		if (splashImage != null) {
			Image img = splashImage.getImage();
			// Scales the splash image down to fit a 283 by 141 box.
			result = IconLoader.scaleImage(img, 283, 141, 66.55);
			if (UiHelper.isDebugMode()) {
				String debugString = "Oddjob " + BuildInfo.getVersionString();
				Font banner = UIManager.getFont("Label.font").deriveFont(14f).deriveFont(Font.BOLD);
				Graphics2D graphics = (Graphics2D) result.getGraphics();
				graphics.setFont(banner);
				graphics.setColor(Color.RED.darker());
				final int PADDING = 10;
				Rectangle2D fontDims = measureText(debugString, graphics);
				// Right-aligns the text 10 pixels in from the right edge; the baseline sits 10
				// pixels plus the text height below the top.
				double xpos = result.getWidth() - fontDims.getWidth() - PADDING;
				double ypos = PADDING + fontDims.getHeight();
				graphics.drawString(debugString, (float) xpos, (float) ypos);
				String javaVersion = System.getProperty("java.version") + " ("
						+ System.getProperty("os.arch")+")";
				fontDims = measureText(javaVersion, graphics);
				// The second line sits below the first line, with another 10 pixels of padding
				// between them.
				graphics.drawString(javaVersion, (float) (result.getWidth() - fontDims.getWidth() - PADDING),
						(float) (ypos + fontDims.getHeight() + PADDING));
			}
		}
		return result;
	}

	private static Rectangle2D measureText(String string, Graphics2D graphics) {
		TextLayout text = new TextLayout(string, graphics.getFont(), graphics.getFontRenderContext());
		return text.getBounds();
	}

}
