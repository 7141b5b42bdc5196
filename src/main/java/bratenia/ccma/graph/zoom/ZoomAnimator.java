/*
 * Moves a plot's zoom to a target ViewBox, either at once or through a queue of intermediate boxes
 * played by a background thread. At most one animation thread is kept per plot in a weak map; a
 * new request for a plot that is animating replaces that thread's pending steps instead of
 * starting another thread. The shared lock guards the map and every step queue. The animation
 * thread waits on that lock between frames, which releases it so new requests can swap the queue
 * mid-animation. Each step is posted to the graphics thread, and a frame timer records the frame
 * count, frame rate and average paint time of the last finished animation for getLastStats.
 */
package bratenia.ccma.graph.zoom;

import bratenia.ccma.graph.view.AnimationListener;
import bratenia.util.command.GraphicsThreads;
import bratenia.util.command.NamedThread;
import bratenia.util.log.Log;

import com.google.common.collect.Lists;

import java.util.LinkedList;
import java.util.List;
import java.util.WeakHashMap;

/**  Animates changes to the zoom state of a plot */
class ZoomAnimator {
	private static final Object lock = new Object();
	/**
	 * Maps each plot to its running ZoomAnimation; the thread removes its own entry once its queue
	 * is empty.
	 */
	private static WeakHashMap animations = new WeakHashMap();
	/**
	 * Index 0 is frame count, 1 frames per second, 2 average frame time, written at the end of
	 * each animation.
	 */
	private static int[] lastStats = new int[3];
	
	/** Instantly changes the zoom state of the given plot */
	static final synchronized void zoomTo(ZoomableGraph plot, ViewBox zoom) {
		GraphicsThreads.checkGraphicsThread(true);
		if(plot == null || zoom == null) throw new IllegalArgumentException();
		synchronized(lock) {
			// Clearing the queue of a running animation means it posts no further steps after this
			// instant zoom.
			ZoomAnimation animation = (ZoomAnimation) animations.get(plot);
			if(animation != null) {
				animation.clearSteps();
			}
			plot.getZoomController().setCurrentZoom(zoom);
		}
	}

	/** Animates the zoom state of the given plot */
	static final synchronized void animateTo(ZoomableGraph plot, ViewBox zoom) {
		GraphicsThreads.checkGraphicsThread(true);		
		if(plot == null || zoom == null) throw new IllegalArgumentException();
		synchronized(lock) {
			LinkedList steps = null;
			// A target equal to FULL is set instantly through zoomTo, and steps stays null so
			// nothing is queued.
			if(zoom.equals(ViewBox.FULL)) {
				zoomTo(plot, zoom);
			} else {
				ViewBox currentZoom = plot.getZoomController().getCurrentZoom();
				double area = currentZoom.getWidth() * currentZoom.getHeight();
				double deltaArea = area - (zoom.getWidth() * zoom.getHeight());
				// Example: a current box of 0.5 by 0.5 has area 0.25; a target of 0.4 by 0.5 has
				// area 0.2, a change of 0.05, which is 20%, under the 45% limit.
				double percentChange = Math.abs(deltaArea) / area;

//overlapping views with a small change in area are treated as panning
				boolean panningOnly = (currentZoom.intersects(zoom) && percentChange < 0.45);
				if(panningOnly) {
					steps = zoomSteps(currentZoom, zoom, plot);
				} else {								
					steps = linearSteps(currentZoom, zoom, plot);
				}
			}		
			if(steps != null && steps.size() > 0) {		
				// An existing thread is reused: addSteps drops its unplayed steps and queues the
				// new path, which starts from the current zoom.
				ZoomAnimation animation = (ZoomAnimation) animations.get(plot);
				if(animation != null) {
					animation.addSteps(steps);
				} else {
					animation = new ZoomAnimation(plot, steps);
					animations.put(plot, animation);
					animation.start();					
				}
			}
		}
	}
	
	static final boolean isAnimating(ZoomableGraph plot) {
		synchronized(lock) {
			return animations.get(plot) != null;
		}
	}

	static final int[] getLastStats() {
		return lastStats.clone();
	}
	
	/**
	 * Each step covers 40% of the remaining gap, so motion slows near the end: an xMin going from
	 * 0 to 0.5 passes 0.2, 0.32, 0.392. It stops once within 1% of the target's size or after 30
	 * steps, then appends the exact target so the last frame lands on it.
	 */
	private static final LinkedList linearSteps(ViewBox from, ViewBox to, ZoomableGraph plot) {
		final double STEP_PERCENT = 0.4;
		final double WITHIN_TOLERANCE = 0.01;
		final int MAX_STEPS = 30;
		LinkedList steps = Lists.newLinkedList();		
		ViewBox lastZoom = from;
		int currentIteration = 0;
		boolean withinTolerance = isClose(lastZoom, to, WITHIN_TOLERANCE);
		while(!withinTolerance && currentIteration < MAX_STEPS) {
			currentIteration++;
			double newXMin = lastZoom.getXMin() + (to.getXMin() - lastZoom.getXMin()) * STEP_PERCENT;
			double newXMax = lastZoom.getXMax() + (to.getXMax() - lastZoom.getXMax()) * STEP_PERCENT;
			double newYMax = lastZoom.getYMax() + (to.getYMax() - lastZoom.getYMax()) * STEP_PERCENT;
			double newYMin = lastZoom.getYMin() + (to.getYMin() - lastZoom.getYMin()) * STEP_PERCENT;			
			lastZoom = new ViewBox(newXMin, newXMax, newYMin, newYMax);
			steps.add(new ZoomStep(plot, lastZoom));
  			withinTolerance = lastZoom.equals(to) || isClose(lastZoom, to, WITHIN_TOLERANCE);
		}
		steps.add(new ZoomStep(plot, to));
		return steps;
	}

	/**
	 * Step i moves i/30 of the gap left after the previous step, so motion starts slow and speeds
	 * up: the first step covers 1/30 of the gap, the second 2/30 of what remains. At most 29
	 * intermediate boxes come before the exact target is appended.
	 */
	private static final LinkedList zoomSteps(ViewBox from, ViewBox to, ZoomableGraph plot) {
		final double WITHIN_TOLERANCE = 0.01;
		final int STEPS = 30;
		LinkedList steps = Lists.newLinkedList();
		ViewBox lastZoom = from;
		boolean withinTolerance = isClose(lastZoom, to, WITHIN_TOLERANCE);
		int i = 0;
		while(!withinTolerance && i < STEPS-1) {
			i++;
			double newXMin = lastZoom.getXMin() + (to.getXMin() - lastZoom.getXMin()) * i/STEPS;
			double newXMax = lastZoom.getXMax() + (to.getXMax() - lastZoom.getXMax()) * i/STEPS;
			double newYMax = lastZoom.getYMax() + (to.getYMax() - lastZoom.getYMax()) * i/STEPS;
			double newYMin = lastZoom.getYMin() + (to.getYMin() - lastZoom.getYMin()) * i/STEPS;			
			lastZoom = new ViewBox(newXMin, newXMax, newYMin, newYMax);
			steps.add(new ZoomStep(plot, lastZoom));
  			withinTolerance = lastZoom.equals(to) || isClose(lastZoom, to, WITHIN_TOLERANCE);
		}
		steps.add(new ZoomStep(plot, to));
		return steps;
	}
	
	/**
	 * Each bound and both sizes are compared relative to the target's own width or height, so a
	 * 0.01 tolerance means within 1% of the target's size, not of the whole data range.
	 */
	private static final boolean isClose(ViewBox from, ViewBox to, double tolerance) {
		boolean xMaxClose = Math.abs((from.getXMax() - to.getXMax()) / to.getWidth()) <= tolerance;
		boolean xMinClose = Math.abs((from.getXMin() - to.getXMin()) / to.getWidth()) <= tolerance;
		boolean yMaxClose = Math.abs((from.getYMax() - to.getYMax()) / to.getHeight()) <= tolerance;
		boolean yMinClose = Math.abs((from.getYMin() - to.getYMin()) / to.getHeight()) <= tolerance;
		boolean heightClose = Math.abs((from.getHeight() - to.getHeight()) / to.getHeight()) <= tolerance;
		boolean widthClose = Math.abs(Math.abs(from.getWidth() - to.getWidth()) / to.getWidth()) <= tolerance;
		return xMinClose && xMaxClose && yMinClose && yMaxClose && widthClose && heightClose;
	}
	
	private static class ZoomStep implements Runnable {
		private final ZoomableGraph panel;
		private final ViewBox target;
		
		ZoomStep(ZoomableGraph panel, ViewBox target) {
			this.panel = panel;
			this.target = target;
		}
		
		@Override
		public void run() {
			GraphicsThreads.checkGraphicsThread(true);
			panel.getZoomController().setCurrentZoom(target);
		}
	}
	
	private static class ZoomAnimation extends NamedThread {
		private final List pendingSteps = Lists.newLinkedList();
		private final ZoomableGraph panel;

		private ZoomAnimation(ZoomableGraph panel, List steps) {
			super("GraphZoomAnimation");
			if(panel == null || steps == null) throw new IllegalArgumentException();
			this.panel = panel;
			setDaemon(false);
			synchronized(lock) {
				pendingSteps.addAll(steps);
			}
		}

		@Override
		public void run() {
			// The plot is disabled and put in animation mode before any step, and the finally
			// block restores both even if animate throws.
			super.run();
			try {
				GraphicsThreads.runOnGraphicsThread(new Runnable() {
					@Override
					public void run() {
						panel.setEnabled(false);
						panel.setAnimationEnabled(true);
					}
				});
				animate();
			} finally {
				GraphicsThreads.runOnGraphicsThread(new Runnable() {
					@Override
					public void run() {
						panel.setEnabled(true);
						panel.setAnimationEnabled(false);
					}
				});
			}
		}
		
		private void animate() {
			final FrameTimer frameTimer = new FrameTimer(panel);
			GraphicsThreads.runOnGraphicsThread(new Runnable() {
				@Override
				public void run() {
					frameTimer.register();
				}
			});
			
			// Zoom tracking stays off for the whole queue. It is resumed and the map entry removed
			// without releasing the lock, so animateTo can't queue steps on a thread that has
			// already left the loop.
			synchronized(lock) {
				panel.setZoomTracking(false);
				while(pendingSteps.size() > 0) {
					Runnable r = (ZoomStep) pendingSteps.remove(0);
					GraphicsThreads.invokeLater(r);
	  				try {
	  					// wait releases the lock for up to 30 ms, letting addSteps or clearSteps
	  					// change the queue between frames; an interruption is only logged and the
	  					// loop goes on.
	  					lock.wait(30); //pause between animation frames
	  				} catch(InterruptedException e) {
	  					Log.log("ERROR: unexpected interruption of animated zoom");
	  				}
  				}				
				panel.resumeZoomTracking();
				animations.remove(panel);
			}
			
			GraphicsThreads.invokeLater(new Runnable() {
				@Override
				public void run() {
					frameTimer.unregister();
					// Stats are copied after the listener is removed, so no later frame changes
					// them.
					lastStats[0] = (int) frameTimer.getFrameCount();
					lastStats[1] = frameTimer.getFramesPerSecond();
					lastStats[2] = frameTimer.getAverageFrameTime();
				}
			});
		}
		
		public void addSteps(List steps) {
			synchronized(lock) {
				// Steps are replaced, not appended, because the new path was computed from the
				// current zoom rather than from the end of the old queue.
				clearSteps();
				pendingSteps.addAll(steps);
			}
		}
		
		public void clearSteps() {
			synchronized(lock) {
				pendingSteps.clear();
			}
		}
	}

	private static class FrameTimer implements AnimationListener {
		private final ZoomableGraph panel;
		private long frameCount = 0L;
		private long totalTime = 0L; //in ms
		
		FrameTimer(ZoomableGraph panel) {
			if(panel == null) throw new IllegalArgumentException();
			this.panel = panel;
		}
		
		public void register() {
			GraphicsThreads.checkGraphicsThread(true);
			panel.addAnimationListener(this);
		}
		
		public void unregister() {
			GraphicsThreads.checkGraphicsThread(true);
			panel.removeAnimationListener(this);
		}
		
		public long getFrameCount() {
			return frameCount;
		}
		
		public int getFramesPerSecond() {
			if(totalTime == 0L) return 0;
			// Example: 60 frames in 1500 ms gives 60 / 1.5 = 40.
			return (int) Math.round(frameCount / (totalTime / 1000.));
		}

		public int getAverageFrameTime() {
			if(frameCount == 0L) return 0;
			// totalTime / frameCount is long division, so the average is truncated before
			// Math.round: 1000 ms over 60 frames gives 16.
			return Math.round(totalTime / frameCount);
		}

		@Override
		public void onFrame(long paintTime) {
			// A negative paint time still counts as a frame, but with zero length.
			if(paintTime < 0L) {
				paintTime = 0L;
				Log.log("WARNING: got negative repaint time??");
			}
			frameCount++;
			totalTime += paintTime;
		}
	}
}
