package bratenia.util.log;

import bratenia.util.Strings;
import bratenia.util.file.PathUtil;

import com.google.common.collect.Maps;
import com.google.common.collect.Sets;

import java.io.ByteArrayOutputStream;
import java.io.OutputStream;
import java.io.PrintStream;
import java.io.PrintWriter;
import java.io.StringWriter;
import java.util.Iterator;
import java.util.Map;
import java.util.Set;

import org.xml.sax.SAXException;

/**
 * Log captures everything written to System.out and System.err and
 * sends copies to any registered recorder streams.  This class also
 * provides basic logging functions.
 * <p/>
 * USAGE:
 * <pre>
 * Log.install( true );
 * try { ... }
 * finally { Log.uninstall(); }
 * </pre>
 * <p/>
 * Logging without an explicit install installs the log automatically.
 */
public final class Log {

    /**
     * console output can be turned off with this flag
     */
    private static boolean suppressConsole = true;

    /**
     * all output streams that will receive a
     * copy of the log output
     * constraint: Set{ OutputStream }
     */
    private static final Set recorders = Sets.newHashSet();

    /**
     * A PrintStream that copies everything written to it to all
     * recorders and, unless the console is suppressed, to the
     * original stream.
     */
    private static class TeePrintStream extends PrintStream {

        /**
         * Kept so uninstall can put this exact stream back on System.out or System.err.
         */
        private final PrintStream original;

        /**
         * a TeePrint stream must always contain a
         * reference to the original print stream
         *
         * @param original the print stream prior
         *                 to installing the tee
         */
        public TeePrintStream( PrintStream original ) {
            // the superclass buffer is not used; all output goes
            // through the overridden write methods.
            super( new ByteArrayOutputStream( 1024 ) );
            // Without an original stream the unsuppressed path and uninstall would have nothing to
            // restore or write to.
            if( original == null )
                throw new IllegalArgumentException();
            this.original = original;
        }


        @Override
        public void write( byte buf[],
                           int off,
                           int len ) {

            // the original stream only gets output if the console is not suppressed
            if( !Log.suppressConsole ) {
                original.write( buf, off, len );
            }

            // Recorders get a copy whether or not the console is suppressed; -1 and false select
            // the array form in fanOut.
            this.fanOut( -1, buf, off, len, false );
        }


        @Override
        public void write( int b ) {

            // the original stream only gets output if the console is not suppressed
            if( !Log.suppressConsole ) {
                original.write( b );
            }

            // True selects the single-byte form; the array arguments are ignored then.
            this.fanOut( b, null, -1, -1, true );
        }

        /**
         * The state flag chooses between writing the single byte b and writing buf from off for
         * len bytes.
         */
        private void fanOut( int b, byte[] buf, int off, int len, boolean state ) {
            // Created lazily so the common case of no failures allocates nothing.
            Map maybeBroken = null;
            // Lock the recorders so they cannot be changed
            // while we are writing to them.
            synchronized( recorders ) {
                for( Iterator iter = recorders.iterator(); iter.hasNext(); ) {
                    OutputStream log = (OutputStream) iter.next();
                    try {
                        if( state ) {
                            log.write( b );
                        } else {
                            log.write( buf, off, len );
                        }
                    } catch( Throwable t ) {
                        // a failing recorder must never break the application;
                        // remember it so it can be removed below
                        if( maybeBroken == null ) {
                            maybeBroken = Maps.newHashMap();
                        }
                        // Keyed by stream, so a recorder is listed once and keeps the last failure
                        // it threw.
                        maybeBroken.put( log, t );
                    }
                }
                // Removal is done after the loop because removing during iteration over recorders
                // would break the iterator.
                if( null != maybeBroken ) {
                    // remove  broken recorders from the pool
                    for( Iterator iter = maybeBroken.keySet().iterator(); iter.hasNext(); ) {
                        OutputStream o = (OutputStream) iter.next();
                        // The lock on recorders is already held here, and Java monitors are
                        // reentrant, so removeRecorder does not deadlock.
                        Log.removeRecorder( o );
                    }
                }
            }
            // Logged after the recorders lock is released, so it is never held while the Log
            // class lock is taken.
            if( null != maybeBroken ) {
                // explain why the recorders were taken offline
                for( Iterator iter = maybeBroken.keySet().iterator(); iter.hasNext(); ) {
                    OutputStream o = (OutputStream) iter.next();
                    // These log calls write to System.out again and so re-enter fanOut; the
                    // broken recorders must already be removed or the same failure would
                    // repeat.
                    Log.log( "ERROR: removing broken Log recorder:" );
                    Log.log( "   ---> " + o );
                    Log.log( maybeBroken.get( o ) );
                }
            }
        }
    }


    /**
     * replaces System.out and System.err with streams
     * that feed the log.
     * <p/>
     * throws if the log is already installed
     */
    public static synchronized void install( boolean suppressConsole ) {
        // A second install would wrap the tee in another tee, and uninstall would then restore a
        // tee instead of the real stream.
        if( isInstalled() )
            throw new RuntimeException( "must uninstall before you can reinstall!" );
        System.setOut( new TeePrintStream( System.out ) );
        System.setErr( new TeePrintStream( System.err ) );
        // Set after the tees are in place; the flag is shared by both streams.
        Log.suppressConsole = suppressConsole;
        // Also fails if another thread replaced System.out or System.err between the two setters.
        if( false == isInstalled() ) {
            throw new IllegalStateException( "install failed!" );
        }
    }


    /**
     * restores the System.out and System.err
     * that were in place before install.
     * <p/>
     * throws if the log is not installed
     */
    public static synchronized void uninstall() {
        if( isInstalled() ) {

            // restore stdout & stderr
            System.setOut( ((TeePrintStream) System.out).original );
            System.setErr( ((TeePrintStream) System.err).original );
            if( isInstalled() ) {
                throw new IllegalStateException( "uninstall failed!" );
            }
        } else {
            throw new RuntimeException( "must install before you can uninstall!" );
        }
    }


    /**
     * checks to see whether the log is active
     *
     * @return true if install has been invoked.
     */
    private static synchronized boolean isInstalled() {

        // Both streams must be tees; with only one replaced the log counts as not installed, and
        // install then wraps that one again.
        return System.out instanceof TeePrintStream &&
                System.err instanceof TeePrintStream;
    }


    /**
     * log will tee its output stream into
     * all streams that have been added through
     * this method.
     */
    public static void addRecorder( OutputStream recorder ) {
        if( recorder != null ) {
            synchronized( recorders ) {
                recorders.add( recorder );
            }
        }
    }


    /**
     * remove a recorder added with addRecorder()
     */
    public static void removeRecorder( OutputStream recorder ) {
        if( recorder != null ) {
            synchronized( recorders ) {
                recorders.remove( recorder );
            }
        }
    }


    /**
     * remove all recorders
     */
    public static synchronized void clearRecorders() {
        // Also locks recorders, so it cannot run during a concurrent fanOut or addRecorder.
        synchronized( recorders ) {
            recorders.clear();
        }
    }


    /**
     * logs a blank line to the output stream
     */
    public static void logBlankLine() {
        log( "" );
    }


    /**
     * logs the object, followed by the cause if one is given
     *
     * @param o     the object to be logged
     * @param cause the throwable to be logged after the object, may be null
     */
    public static void logWithCause( Object o, Throwable cause ) {
        log( o );
        if( cause != null ) {
            log( cause );
        }
    }


    /**
     * logs the specified object. If the object is a Throwable, its stack
     * trace is logged; for a SAXException the embedded exception is
     * logged as well.<p>
     * <p/>
     * All data is ultimately emitted using System.out
     * <p/>
     * log always inserts a newline at the end of
     * every object logged.
     *
     * @param o the object to be logged. The object <code>toString()</code>
     *          method is invoked on the object to get its string form. If
     *          the object is a <code>Throwable</code>, the input <code>Object</code>
     *          is interpreted as a request to print a stack trace of the
     *          <code>Throwable</code>
     */
    public static void log( Object o ) {
        // Checked before Throwable because SAXException is itself a Throwable and would otherwise
        // skip the embedded exception.
        if( o instanceof SAXException ) {
            SAXException sax = (SAXException) o;
            logException( sax );

            // log any embedded exception in the sax exception
            Exception cause = sax.getException();
            if( cause != null ) {
                emit( "SaxException had embedded exception:", false, null, true );
                logException( cause );
            }
        } else if( o instanceof Throwable ) {
            logException( (Throwable) o );
        } else {
            // A null object prints the text "null" instead of failing on toString.
            String message = o == null ? "null" : o.toString();
            emit( message, false, null, true );
        }
    }


    /**
     * behaves like <code>log()</code>, but only if the condition
     * is <code>false</code>
     *
     * @param cond the condition to test
     * @param msg  the message if the condition is false
     */
    public static void logUnless( boolean cond, Object msg ) {
        if( !cond ) {
            log( msg );
        }
    }


    /**
     * logs a message formatted with <code>Strings.format()</code>.
     * Unlike <code>log()</code>, no newline is added to the message.
     *
     * @param msg  the format of the message to be written to the log
     * @param args the arguments for Strings.format
     */
    public static void logFormat( String msg, Object... args ) {
        // A null format is logged as the text "null" rather than passed on.
        if( msg == null ) {
            msg = "null";
        }
        emit( msg, true, args, false );
    }


    /**
     * behaves like <code>logFormat()</code> unless the condition
     * is <code>true</code>
     *
     * @param cond the condition to test
     * @param msg  the format of the message to be written to the log
     * @param args the arguments for Strings.format
     */
    public static void logFormatUnless( boolean cond, String msg, Object... args ) {
        if( !cond ) {
            logFormat( msg, args );
        }
    }


    /**
     * logStackTrace() logs a stack trace for the current thread. Similar
     * to a Throwable.printStackTrace, but the stack is not an exception
     * <p/>
     * Access to this method should be controlled with restraint to
     * avoid overloading the log.
     */
    public static void logStackTrace() {
        Thread cur = Thread.currentThread();
        log( "DebugStackTrace for Thread: " + cur.getName() );
        StackTraceElement[] stack = cur.getStackTrace();
        // The first three frames are skipped as frames of the stack-walking call itself; fewer
        // frames than that prints the fallback line.
        if( null != stack && stack.length > 3 ) {
            for( int i = 3; i < stack.length; i++ ) {
                log( "\tat " + stack[ i ] );
            }
        } else {
            log( "\tNO STACK TRACE INFORMATION AVAILABLE" );
        }
    }


    /**
     * logException prints a stack trace to the output stream. It is
     * separated from <code>log()</code> so that <code>log()</code> can
     * also log the embedded exception of a SAXException.
     *
     * @param t the exception to be logged
     */
    public static void logException( Throwable t ) {
        if( t != null ) {
            StringWriter writer = new StringWriter();
            try (PrintWriter wr = new PrintWriter( writer )) {
                // The writer is closed only after emit has copied its text out.
                t.printStackTrace( wr );
                emit( writer.toString(), false, null, true );
            }
        }
    }


    /**
     * Emits a message to the log. Installs the log first if that
     * has not been done.
     *
     * @param msg       the message to be logged
     * @param format    if true, the message is formatted with
     *                  Strings.format and the args
     * @param args      if format is true, these are the
     *                  args passed to the Strings.format call.
     * @param separator if true, the message is followed by a line break
     */
    private synchronized static void emit( String msg, boolean format, Object[] args, boolean separator ) {

        // for some reason, the log wasn't installed!
        if( false == isInstalled() ) {
            // Installs with the console not suppressed, so output still reaches the real console.
            install( false );
            // This recursive call finds the log installed and does not loop.
            log( "WARNING: Log was not explicitly installed." );
            assert( Log.isInstalled() );
        }

        // Checked after the auto-install, so even a null message installs the log.
        if( msg == null )
            return;

        // force the line separators to LF first...
        msg = msg.replaceAll(PathUtil.LINE_SEPARATOR, "\n" );
        // ...and then xlate to operating system line separator.
        msg = msg.replaceAll( "\n", PathUtil.LINE_SEPARATOR );

        // format message using Strings.format
        if( format ) {
            // Formatting runs after newline translation, so newlines inside args are left as they
            // are.
            msg = Strings.format( msg, args );
        }


        // log the message
        if( separator ) {
            System.out.println( msg );
        } else {
            System.out.print( msg );
        }
    }

}
