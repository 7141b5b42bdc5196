package bratenia.ccma.document.command;

import bratenia.ccma.application.ModuleId;
import bratenia.ccma.application.prefs.Prefs;
import bratenia.ccma.dialogs.UncaughtErrorHandler;
import bratenia.ccma.state.ObservableState;
import bratenia.ccma.state.StateListener;
import bratenia.ccma.sidebar.SidebarHost;
import bratenia.ccma.sidebar.SidebarState;
import bratenia.ccma.a.c.window.InputController;
import bratenia.ccma.a.c.window.ModuleFrame;
import bratenia.util.command.GraphicsThreads;
import bratenia.util.log.Log;

import com.google.common.collect.ImmutableSet;
import com.google.common.collect.Sets;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.util.Set;
import java.util.Timer;
import java.util.TimerTask;

/**
 * Common base for controllers of documents that can be saved to disk.  It tracks edits of its document and
 * periodically triggers autosaves.
 */
public abstract class AutosaveController extends SidebarHost {

    /**
     * Static, so every controller shares one timer thread and one schedule; cancelling it stops
     * autosave for all modules.
     */
    private static final HeartbeatTask heartbeat = new HeartbeatTask();  // global board for dispatching autosave job
    /**
     * Long.MAX_VALUE means "no pending edit"; currentTimeMillis minus it is negative, so the wait
     * tests below hold and no save happens.
     */
    private long lastEditTime = Long.MAX_VALUE;  // time of the last edit
    private long pendingSince = Long.MAX_VALUE;  // when first edit occurred past last save
    private StateListener documentListener = null;  // interprets some events and update save time
    private ActionListener heartbeatListener = null;  // autosaves

    /**
     * Creates a new controller for a document-backed module.
     *
     * @param moduleId the module's identifier
     */
    protected AutosaveController( ModuleId moduleId ) {
        super( moduleId );
        // Listeners are attached only once the module is shown, since isVisible() is abstract and
        // may not be ready during construction.
        runWhenShown( new Runnable() {
            @Override
            public void run() {
                registerListeners();
            }
        } );
    }

    /**
     * {@inheritDoc} Stops listening for events, and then closes down the module.
     */
    @Override
    public void dispose() {
        unregisterListeners();

        // Clearing the timestamps keeps a heartbeat that is already running from autosaving a
        // module that is shutting down.
        pendingSince = Long.MAX_VALUE;
        lastEditTime = Long.MAX_VALUE;
        super.dispose();
    }

    /**
     * Begins listening for document state changes and autosaves.
     */
    private void registerListeners() {
        // periodically check whether an autosave is due
        heartbeatListener = new ActionListener() {
            @Override
            public void actionPerformed( ActionEvent e ) {
                GraphicsThreads.checkGraphicsThread( false );

                // do we save now or wait?  we wait if:
                // its been less than 10 seconds since the last edit AND
                // its been less than 120 seconds since the first edit
                boolean save = !( System.currentTimeMillis() - lastEditTime <= 10000L && System.currentTimeMillis() -
                        pendingSince <= 120000L );
                if ( save ) {
                    // reset to last edited (we are up to date now)
                    lastEditTime = Long.MAX_VALUE;
                    pendingSince = Long.MAX_VALUE;

                    // autosave
                    runAutosave();
                }
            }
        };
        heartbeat.addListener( heartbeatListener );

        // listen to document state changes
        documentListener = new StateListener() {
            @Override
            public void onStateChanged( ObservableState source, String whichProperty ) {
                if ( "doc_changed".equals( whichProperty ) ) {
                    lastEditTime = System.currentTimeMillis();
                    // Only the first edit after a save sets pendingSince, which gives the 120s
                    // upper bound.
                    if ( pendingSince == Long.MAX_VALUE ) {
                        pendingSince = System.currentTimeMillis();
                    }
                }
                else if ( "doc_needs_sv".equals( whichProperty ) ) {
                    if ( isVisible().isModified() ) {
                        // Setting this to zero makes the next heartbeat treat the document as long
                        // overdue and save at once.
                        pendingSince = 0;
                    }
                }
            }
        };
        isVisible().addPropertyListener( documentListener, "doc_changed" );
        isVisible().addPropertyListener( documentListener, "doc_needs_sv" );
    }

    /**
     * Unlistens to state change and periodic autosave events.
     */
    private void unregisterListeners() {
        heartbeat.removeListener( heartbeatListener );
        isVisible().removeListener( documentListener );
    }

    //======================================= FACTORY METHODS =========================================================//

    /** {@inheritDoc} Implements the SidebarHost abstract method. */
    @Override
    public SidebarState getSidebarState() {
        return isVisible();
    }

    /** {@inheritDoc} Implements the SidebarHost abstract method. */
    @Override
    public InputController getInputController() {
        return isVisible();
    }

    /** {@inheritDoc} Implements the SidebarHost abstract class. */
    @Override
    public ModuleFrame createFrame() {
        return getPopupMenu();
    }

    /**
     * {@inheritDoc} Not while the document has unsaved changes.
     */
    @Override
    public boolean isRunning() {
        // Any unsaved change blocks closing regardless of the superclass answer.
        return !isVisible().isModified() && super.isRunning();
    }

    /**
     * Returns an autosave command.
     *
     * @return null if no autosave available
     */
    protected AutosaveCommand createAutosaveCommand() {
        // Returning null disables autosave for this controller; the heartbeat then does nothing.
        return null;
    }

    /**
     * Returns the state of the document.
     *
     * @return document state
     */
    public abstract DocumentState isVisible();

    /**
     * Returns the frame of the document.
     *
     * @return document frame
     */
    public abstract DocumentFrame getPopupMenu();

    //========================================= HELPER CLASSES ==========================================================//

    /**
     * Executes the heartbeat autosave event.
     */
    private final void runAutosave() {
        // autosave
        boolean failed = false;
        try {
            AutosaveCommand autosave = createAutosaveCommand();
            if ( autosave != null ) {
                // Submitted synchronously (true), so succeeded() is valid right after; otherwise
                // it could throw IllegalStateException.
                submit( autosave, true );
                failed = !autosave.succeeded();
            }
        }
        catch ( Throwable t ) {
            failed = true;
            UncaughtErrorHandler.handleError( t, Thread.currentThread() );
        }

        // cancel the heartbeat for all modules
        if ( failed ) {
            Log.log( "ERROR: cancelled autosave heartbeat for all modules" );
            heartbeat.cancel();
        }
    }

    /**
     * Vends autosave events to autosave listeners (AutosaveController's).  A single heartbeat is shared by all
     * modules.
     */
    private static class HeartbeatTask extends TimerTask {
        private final Timer timer = new Timer();
        private Set listeners = Sets.newHashSet();

        /**
         * Creates a new autosave action, scheduled only if autosave is enabled.
         */
        public HeartbeatTask() {
            if ( Prefs.getBoolean( "platform.autosave" ) ) {
                // First run after 2s, then every 2s on the Timer's own thread, not the Swing
                // thread. With autosave off the task is never scheduled and listeners are never
                // called.
                timer.schedule( this, 2000, 2000 );
            }
        }

        /**
         * Adds a periodic autosave listener.
         *
         * @param listener a listener
         */
        public void addListener( ActionListener listener ) {
            synchronized ( this ) {
                listeners.add( listener );
            }
        }

        /**
         * Removes an autosave listener.
         *
         * @param listener a listener to periodically be sent an event
         */
        public void removeListener( ActionListener listener ) {
            synchronized ( this ) {
                listeners.remove( listener );
            }
        }

        /**
         * {@inheritDoc} Extends the TimerTask abstract class.
         */
        @Override
        public void run() {
            Set snapshot;
            synchronized ( this ) {
                // Listeners are called on an unlocked copy, so they may add or remove listeners
                // without deadlock or ConcurrentModificationException.
                snapshot = ImmutableSet.copyOf( listeners );
            }

            for ( Object entry : snapshot ) {
                ActionListener l = (ActionListener) entry;
                // The event is always null; listeners must not read it.
                l.actionPerformed( null );
            }
        }
    }
}
