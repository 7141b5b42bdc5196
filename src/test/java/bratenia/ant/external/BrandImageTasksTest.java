/*
 * Registers the two branding tasks in a fresh Ant project, writes plain white PNG sources into the
 * temporary folder, and runs the wordmark task twice: first expecting a build exception about the
 * font, then, once a TrueType file from stubs/ is registered with the local graphics environment,
 * expecting success. The splash task then runs too. Both outputs are read back and judged only by
 * how many pixels are not pure white. Font registration lasts for the whole JVM, so the refusal
 * has to be checked before the font is registered.
 */
package bratenia.ant.external;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.awt.Color;
import java.awt.Font;
import java.awt.Graphics2D;
import java.awt.GraphicsEnvironment;
import java.awt.image.BufferedImage;
import java.io.File;
import java.nio.file.Path;

import javax.imageio.ImageIO;

import org.apache.tools.ant.BuildException;
import org.apache.tools.ant.Project;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/** The branding tasks need the brand font; with the stand-in in stubs/ registered they brand images. */
class BrandImageTasksTest {
    @TempDir
    Path dir;

    @Test
    void brandASplashAndAWordmarkOnceTheBrandFontIsThere() throws Exception {
        Project project = new Project();
        project.init();
        project.addTaskDefinition("brandsplash", BrandSplashImage.class);
        project.addTaskDefinition("brandwordmark", BrandWordmarkImage.class);
        // The splash source is 600 by 300 and the wordmark source 400 by 60. Their file names come
        // from their sizes, so the two never overwrite each other.
        File source = image(600, 300);
        // This one configured task object is executed again after the font is registered, so the
        // second run differs from the refused one only by the font.
        BrandWordmarkImage wordmark = (BrandWordmarkImage) project.createTask("brandwordmark");
        wordmark.setSrcFile(image(400, 60));
        wordmark.setTargetFile(dir.resolve("wordmark.png").toFile());
        wordmark.setX("20");
        wordmark.setY("45");
        wordmark.setSize("30");

        // the check stays: without the brand font nothing is branded
        BuildException refused = assertThrows(BuildException.class, wordmark::execute);
        assertTrue(refused.getMessage().contains("Error cannot create necessary font!"), refused.getMessage());

        // registerFont answers false when a font of that name is already present, so this also
        // proves the font was missing during the refused run.
        assertTrue(GraphicsEnvironment.getLocalGraphicsEnvironment().registerFont(
                Font.createFont(Font.TRUETYPE_FONT, new File("stubs/TradeGothicLTStd-Light.ttf"))));
        wordmark.execute();
        BrandSplashImage splash = (BrandSplashImage) project.createTask("brandsplash");
        splash.setSrcFile(source);
        splash.setTargetFile(dir.resolve("splash.png").toFile());
        splash.execute();

        BufferedImage branded = ImageIO.read(dir.resolve("wordmark.png").toFile());
        // The output keeps the 400-pixel width of its source, so the wordmark is drawn onto the
        // given image, not onto a new canvas.
        assertEquals(400, branded.getWidth());
        assertTrue(ink(branded) > 200, "wordmark drawn");
        assertTrue(ink(ImageIO.read(dir.resolve("splash.png").toFile())) > 1000, "splash branded");
    }

    private File image(int width, int height) throws Exception {
        BufferedImage image = new BufferedImage(width, height, BufferedImage.TYPE_INT_RGB);
        Graphics2D g = image.createGraphics();
        g.setColor(Color.WHITE);
        g.fillRect(0, 0, width, height);
        g.dispose();
        File file = dir.resolve(width + "x" + height + ".png").toFile();
        ImageIO.write(image, "png", file);
        return file;
    }

    private static int ink(BufferedImage image) {
        int count = 0;
        for (int i = 0; i < image.getWidth(); i++) {
            for (int j = 0; j < image.getHeight(); j++) {
                // getRGB returns ARGB; masking with 0xFFFFFF drops alpha so that only pixels whose
                // colour is exactly white are left uncounted.
                if ((image.getRGB(i, j) & 0xFFFFFF) != 0xFFFFFF) {
                    count++;
                }
            }
        }
        return count;
    }
}
