/*
 * Forwards asynchronous image updates from this icon to a component, but only while that component
 * is showing. Once a frame has fully loaded, updates are passed on only while the observing flag
 * is set. disable clears the flag and swaps in an observer that turns every update down.
 */
package bratenia.ccma.desktop;

import bratenia.util.command.GraphicsThreads;

import com.google.common.base.Preconditions;

import java.awt.Component;
import java.awt.Graphics;
import java.awt.Image;
import java.awt.image.ImageObserver;

import javax.swing.ImageIcon;

public final class ObservedImageIcon extends ImageIcon {
	
	private boolean observing = true;
	
	ObservedImageIcon(final Component component, Image image) {
		super(image);
		Preconditions.checkNotNull(component);
		Preconditions.checkNotNull(image);
		setImageObserver(new ImageObserver() {
			
			@Override
			public boolean imageUpdate(Image img, int flags, int x, int y, int w, int h) {
				// FRAMEBITS marks a fully loaded frame; returning false tells the image producer
				// that this observer wants no further updates.
				final boolean isDone = (flags & ImageObserver.FRAMEBITS) != 0;
				if (component.isShowing() && (observing || !isDone))
					return component.imageUpdate(img, flags, x, y, w, h);
				return false;
			}
			
		});
	}
	
	/**
	 * Unlike setObserving, this also replaces the observer, so the component receives nothing more
	 * even while an image is still loading.
	 */
	public void disable() {
		observing = false;
		setImageObserver(new ImageObserver() {
			
			@Override
			public boolean imageUpdate(Image img, int flags, int x, int y, int w, int h) {
				return false;
			}
			
		});
	}
	
	public void setObserving(boolean observing) {
		GraphicsThreads.checkGraphicsThread(true);
		this.observing = observing;
	}
	
	@Override
	public synchronized void paintIcon(Component c, Graphics g, int x, int y) {
		super.paintIcon(c, g, x, y);
	}
	
	@Override
	public void setImageObserver(ImageObserver observer) {
		super.setImageObserver(observer);
	}
	
}
