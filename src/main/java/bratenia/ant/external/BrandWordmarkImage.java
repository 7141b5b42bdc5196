/*
 * Draws the wordmark onto a source image at the position and size given by the task's attributes,
 * after checking that the brand font is the expected face. AbstractImageTask.execute then writes
 * the returned image.
 */
package bratenia.ant.external;

import bratenia.ccma.desktop.IconLoader;
import bratenia.util.OperatingSystem;

import java.awt.Graphics2D;
import java.awt.RenderingHints;
import java.awt.image.BufferedImage;
import java.io.BufferedInputStream;
import java.io.File;
import java.io.InputStream;
import java.nio.file.Files;
import java.nio.file.Path;

import javax.imageio.ImageIO;

import org.apache.tools.ant.BuildException;

public final class BrandWordmarkImage extends AbstractImageTask {
	
	/**
	 * x_, y_ and size_ stay 0 when their attributes are not given, and are then passed to
	 * drawWordmark as 0.
	 */
	private int x_;
	private int y_;
	private float size_;
	
	private Path srcFile_;
	
	/**
	 * Attributes arrive as strings. A value such as "12.5" or "abc" throws NumberFormatException
	 * here, when Ant sets the attribute, before execute runs.
	 */
	public void setX(String x) {
		x_ = Integer.parseInt(x);
	}
	
	public void setY(String y) {
		y_ = Integer.parseInt(y);
	}
	
	public void setSize(String size) {
		size_ = Float.parseFloat(size);
	}
	
	public void setSrcFile(File srcFile) {
		srcFile_ = (srcFile==null) ? null : srcFile.toPath();
	}
	
	@Override
    protected BufferedImage createImage() {
		try (
			InputStream is = Files.newInputStream(srcFile_);
			BufferedInputStream bis = new BufferedInputStream(is);	
		){
			BufferedImage bufferedImage = ImageIO.read(bis);
			if ( bufferedImage==null ) {
				throw new BuildException("cannot modify null image!");
			}
			
			// The check runs before any drawing, so the build fails without touching the image
			// when the brand font did not resolve to the expected face.
			if ( !IconLoader.getBrandFont().getFontName().equals("TradeGothicLTStd-Light") ) {
	   		    String msg = "Error cannot create necessary font!";
	   		    if ( OperatingSystem.isMac() ) {
	   		    	msg = msg+"\nOn OS X this means the user running the build is not logged in locally (owning the display) OR the font is not installed on the system!";
	   		    }
	   		    throw new BuildException(msg);
			}
			
			Graphics2D g2d = bufferedImage.createGraphics();
			g2d.setRenderingHint(RenderingHints.KEY_TEXT_ANTIALIASING,
					RenderingHints.VALUE_TEXT_ANTIALIAS_ON);
			g2d.setRenderingHint(RenderingHints.KEY_ALPHA_INTERPOLATION,
					RenderingHints.VALUE_ALPHA_INTERPOLATION_QUALITY);
			g2d.setRenderingHint(RenderingHints.KEY_INTERPOLATION,
					RenderingHints.VALUE_INTERPOLATION_BICUBIC);
			return IconLoader.drawWordmark(bufferedImage, x_, y_, size_, false);
		}
		catch (Exception e) {
			// Every failure is rewrapped with the original as cause, including an unset srcFile
			// and the BuildExceptions above.
			throw new BuildException(e);
		}
    }
	
}
