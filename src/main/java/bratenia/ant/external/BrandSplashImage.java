/*
 * Loads the source image and fails unless the brand font resolved to the expected face name. It
 * then draws the wordmark and a label at fixed positions and returns the result for
 * AbstractImageTask.execute to write.
 */
package bratenia.ant.external;

import bratenia.ccma.desktop.IconLoader;
import bratenia.util.OperatingSystem;

import java.awt.image.BufferedImage;
import java.io.BufferedInputStream;
import java.io.File;
import java.io.InputStream;
import java.nio.file.Files;
import java.nio.file.Path;

import javax.imageio.ImageIO;

import org.apache.tools.ant.BuildException;

public class BrandSplashImage extends AbstractImageTask {
	
	private Path srcFile_;
	
	public void setSrcFile(File srcFile) {
		srcFile_= (srcFile==null) ? null : srcFile.toPath();
	}
	
	@Override
    protected BufferedImage createImage() {
		try (
			InputStream is = Files.newInputStream(srcFile_);
			BufferedInputStream bis = new BufferedInputStream(is);
		){
			BufferedImage bufferedImage = ImageIO.read(bis);
			// ImageIO.read returns null when no installed reader recognises the stream, so an
			// unsupported source format stops the build here.
			if ( bufferedImage==null ) {
				throw new BuildException("cannot modify null image!");
			}
			
			if ( !IconLoader.getBrandFont().getFontName().equals("TradeGothicLTStd-Light") ) {
				String msg = "Error cannot create necessary font!";
				if ( OperatingSystem.isMac() ) {
					msg += "\nOn OS X this means the user running the build is not logged in locally (owning the display) OR the font is not installed on the system!";
				}
				throw new BuildException(msg);
			}
	
			bufferedImage = IconLoader.drawWordmark(bufferedImage, 283, 141, 66.55, false);
			bufferedImage = IconLoader.drawLabel(bufferedImage, 235, 250, 10);
			
			return bufferedImage;
		}
		catch (Exception e) {
			// Every failure is rewrapped with the original as cause, including the BuildExceptions
			// above and an unset srcFile.
			throw new BuildException(e);
		}
    }

}
