/*
 * Wraps one non-null image for the clipboard, offering only DataFlavor.imageFlavor and handing
 * back that same image object when it is asked for.
 */
package bratenia.ccma.export.graph;

import java.awt.Image;
import java.awt.datatransfer.DataFlavor;
import java.awt.datatransfer.Transferable;
import java.awt.datatransfer.UnsupportedFlavorException;

/**
 * Carries an image to the clipboard in the standard image flavor.
 */
public final class ImageTransferable implements Transferable
{
    private final Image image;

    public ImageTransferable(Image image)
    {
        if (image == null) throw new IllegalArgumentException();
        this.image = image;
    }

    @Override
    public DataFlavor[] getTransferDataFlavors()
    {
        return new DataFlavor[] { DataFlavor.imageFlavor };
    }

    @Override
    public boolean isDataFlavorSupported(DataFlavor flavor)
    {
        return DataFlavor.imageFlavor.equals(flavor);
    }

    @Override
    public Object getTransferData(DataFlavor flavor) throws UnsupportedFlavorException
    {
        // Any flavor other than imageFlavor, including null, is refused with
        // UnsupportedFlavorException, so callers never get an object of an unexpected type.
        if (!isDataFlavorSupported(flavor)) throw new UnsupportedFlavorException(flavor);
        return image;
    }
}
