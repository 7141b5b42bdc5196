/*
 * Logs uncaught errors and shows at most one error dialog at a time. An instance stores a thread
 * name and a throwable, then run() logs them through logError. Unless another report already holds
 * the dialog, it then opens ErrorDialogs.showError with the stored Window or FrameController as
 * parent. A class-wide counter numbers each logged error, a class-wide flag guards the dialog, and
 * both are changed only under the class lock.
 */
package bratenia.ccma.dialogs;

import bratenia.ccma.a.c.window.FrameController;
import bratenia.ccma.application.ModuleId;
import bratenia.ccma.application.launcher.LaunchedModule;
import bratenia.ccma.application.launcher.ModuleLauncher;
import bratenia.util.GuiUtils;
import bratenia.util.command.GraphicsThreads;
import bratenia.util.command.SimpleCommand;
import bratenia.util.log.Log;

import com.google.common.base.Preconditions;

import java.awt.Window;
import java.util.Date;
import java.util.List;

public class UncaughtErrorHandler extends SimpleCommand implements Thread.UncaughtExceptionHandler {

	public UncaughtErrorHandler() {
		this((Object) null);
	}

	public UncaughtErrorHandler(FrameController possibleContext) {
		this((Object) possibleContext);
	}

	public UncaughtErrorHandler(Window possibleContext) {
		this((Object) possibleContext);
	}

	private UncaughtErrorHandler(Object possibleContext) {
		super( false, false );
		context = possibleContext;
		error = null;
		threadName = null;
	}

	public void setError(Throwable t) {
		error = t;
	}

	public void setThreadName(String name) {
		threadName = name;
	}

	@Override
	public void uncaughtException(Thread t, Throwable e) {
		// A null thread leaves any previously stored name in place.
		if ( t != null ) setThreadName( t.getName() );
		setError( e );
		run();
	}

	public void handle(Throwable e) {
		GraphicsThreads.checkGraphicsThread( true );
		uncaughtException( Thread.currentThread(), e );
	}

	@Override
	public void run() {
		try {
			// run reads the fields filled by setError and setThreadName, so those must be set
			// first; on a fresh instance both are null.
			reportError( context, error, threadName );
		}
		catch (Throwable t) {
			// Failures while reporting are caught and logged here instead of propagating to the
			// thread whose error is being handled.
			Log.logWithCause( "Error while handling Error: ", t );
		}
	}

	private void reportError(Object context, Throwable t, String threadName) {
		if ( isReportable( t ) ) {
			logError( t, threadName );
			boolean start = false;
			// The test and set of reporting share one locked block, so of two concurrent errors
			// only one opens a dialog; the other is logged but shows nothing.
			synchronized (UncaughtErrorHandler.class) {
				if ( !reporting ) {
					start = true;
					reporting = true;
				}
			}
			if ( start ) {
				try {
					if ( context instanceof FrameController )
						ErrorDialogs.showError( (FrameController) context );
					else if ( context instanceof Window )
						ErrorDialogs.showError( (Window) context );
					else
						ErrorDialogs.showError();
				}
				finally {
					// This reset is in a finally block, so reporting is cleared even if showError throws.
					synchronized (UncaughtErrorHandler.class) {
						reporting = false;
					}
				}
			}
		}
	}

	public static void logError(Throwable t, String threadName) {
		long count;
		synchronized (UncaughtErrorHandler.class) {
			// Post-increment under the class lock gives each logged error a distinct number,
			// starting at 0.
			count = errorCount++;
		}
		// logs the error
		if ( t instanceof OutOfMemoryError ) {
			if ( threadName == null )
				Log.log( "OUTOFMEMORY ERROR OCCURRED (" + count + "):" );
			else
				Log.log( "OUTOFMEMORY ERROR on thread '" + threadName + "' (" + count + "):" );
			Log.log( "Time of Error: " + new Date() );
			Log.log( GuiUtils.getMemoryUsage() );
			String modules = "Open Modules: ";
			ModuleLauncher launcher = ModuleLauncher.getInstance();
			for ( ModuleId moduleId : ModuleId.values() ) {
				List<LaunchedModule> launchedModules = launcher.getModules( moduleId );
				for ( LaunchedModule module : launchedModules ) {
					modules += "" + module.getModuleType().getModuleName() + ", ";
				}
			}
			// Strips the trailing ", ", so with no open modules "Open Modules: " becomes "Open
			// Modules".
			Log.log( modules.substring( 0, modules.length() - 2 ) );
			Log.logException( t );
		}
		else if ( t == null ) {
			if ( threadName == null )
				Log.log( "UNEXPECTED ERROR OCCURRED (no additional information available) (" + count + ")" );
			else
				Log.log( "UNEXPECTED ERROR on thread '" + threadName + "' (no Throwable available) (" + count + ")" );
		}
		else {
			if ( threadName == null )
				Log.log( "UNEXPECTED ERROR OCCURRED (" + count + "):" );
			else
				Log.log( "UNEXPECTED ERROR on thread '" + threadName + "' (" + count + "):" );

			Log.logException( t );
		}
	}

	/**
	 * Builds a handler with no parent context, so the dialog falls back to the active or focused
	 * window.
	 */
	public static void handleError(Throwable t, Thread thread) {
	   UncaughtErrorHandler ueh = new UncaughtErrorHandler();
	   if ( thread != null ) {
		   ueh.setThreadName( thread.getName() );
	   }
	   ueh.setError( t );
	   ueh.run();
	}

	private static boolean isReportable(Throwable t) {
		// Every throwable, including null, is considered reportable.
		Preconditions.checkArgument(t == null || t != null);
		return true;
	}

	private static long errorCount = 0;
	private static boolean reporting = false;
	private Object context;
	private Throwable error;
	private String threadName;
}
