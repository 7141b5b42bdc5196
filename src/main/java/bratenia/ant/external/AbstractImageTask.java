package bratenia.ant.external;

import java.awt.image.BufferedImage;
import java.io.BufferedOutputStream;
import java.io.File;
import java.io.OutputStream;
import java.nio.file.Files;
import java.nio.file.Path;

import javax.imageio.ImageIO;

import org.apache.tools.ant.BuildException;
import org.apache.tools.ant.Task;

/**
 * Base class to implement image load, modify (eg. draw on) and save.
 */
public abstract class AbstractImageTask extends Task {

	private Path targetFile_;
	private String format_;
	
	public AbstractImageTask() {
		super();
		format_ = "PNG";
	}

	/**
	 * Target file to write image to. If the file already exists it will be overwritten.
	 * Required.
	 */
	public void setTargetFile(File targetFile) {
		targetFile_ = (targetFile == null) ? null : targetFile.toPath();
	}

	/**
	 * Format that targetFile is written in. This needs to be a format that ImageIO provides a writer for.
	 * Default is PNG.
	 */
	public void setFormat(String format) {
		format_ = format;
	}

	@Override
    public void execute() {

		// Checks run in this order: the inherited execute first, then targetfile.
		super.execute();

		if ( targetFile_ == null ) {
            throw new BuildException("targetfile attribute was not set.");
        }

		// Image work runs headless so the build needs no display; the property is set to true only
		// when it is unset or "false", and is then set back to "false" afterwards, so an unset
		// value does not come back unset.
		boolean restoreHeadless = false;
		String headlessFlag = System.getProperty("java.awt.headless");
		if ( headlessFlag==null || "false".equals(headlessFlag) ) {
			System.setProperty("java.awt.headless", "true");
			restoreHeadless = true;
		}

		// The target file is opened, and so truncated, before createImage runs, so a failure while
		// building the image can leave an empty or partial file behind.
		try (
			OutputStream fos = Files.newOutputStream(targetFile_);
			BufferedOutputStream bos = new BufferedOutputStream(fos);
		){
			BufferedImage image = createImage();

			if ( !ImageIO.write(maybeConvertImage(image), format_, bos) ) {
				throw new BuildException("No ImageIO writer can write this image in format: "+format_);
			}

			log("Wrote modified image to: "+targetFile_);
        }
		catch (Exception e) {
            // Every failure, including a BuildException from createImage, is wrapped again so the
            // message always starts with this prefix.
            throw new BuildException("Error reading or writing image: "+e.getMessage(), e);
        }
		finally {
			if (restoreHeadless) {
				System.setProperty("java.awt.headless", "false");
			}
		}
    }

	/**
	 * If the image is written as BMP but has an alpha channel, it is first copied into
	 * an image without alpha; otherwise the image is returned unchanged.
	 */
	private BufferedImage maybeConvertImage(BufferedImage image) {
		// Images with alpha are copied onto a 3-byte BGR image before a BMP write, since ImageIO's
		// BMP writer may not take an alpha image; where the copy is transparent it comes out
		// black.
		if ( "bmp".equals(format_.toLowerCase()) && image.getColorModel().hasAlpha() ) {
			BufferedImage convertedImage = new BufferedImage(image.getWidth(), image.getHeight(), BufferedImage.TYPE_3BYTE_BGR);
			convertedImage.getGraphics().drawImage(image, 0, 0, null);
			return convertedImage;
		} else {
			return image;
		}
	}
	
	/**
	 * Concrete class overrides this to create the image to be written to targetFile.
	 */
	protected abstract BufferedImage createImage();
	
}
