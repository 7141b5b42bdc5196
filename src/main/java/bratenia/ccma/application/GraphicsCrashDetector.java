/*
 * Runs one daemon thread that posts a task to the Swing event queue every five seconds to stamp
 * the current time, then checks how old the last stamp is. start and stop share the watcher field
 * under the class lock, so a second start is ignored and stop lets a later start create a fresh
 * thread.
 */
package bratenia.ccma.application;

import bratenia.util.log.Log;

import java.awt.EventQueue;
import java.util.concurrent.atomic.AtomicLong;

/**
 * Watches the graphics thread: when it has not run a posted check for a while, a warning with
 * the graphics thread's stack is written to the log.
 */
final class GraphicsCrashDetector {

    private static final long INTERVAL_MS = 5000L;
    private static final long STALL_MS = 20000L;

    private static Thread watcher = null;

    private GraphicsCrashDetector() {}

    static synchronized void start() {
        if (watcher != null) {
            return;
        }
        watcher = new Thread("GraphicsCrashDetector") {
            @Override
            public void run() {
                final AtomicLong answered = new AtomicLong(System.currentTimeMillis());
                boolean reported = false;
                while (!isInterrupted()) {
                    EventQueue.invokeLater(() -> answered.set(System.currentTimeMillis()));
                    try {
                        Thread.sleep(INTERVAL_MS);
                    } catch (InterruptedException e) {
                        return;
                    }
                    final long silent = System.currentTimeMillis() - answered.get();
                    // If the last stamp was set at 0 s and none after it, the check at 25 s sees
                    // 25000 ms, which is over 20000, and warns once; the flag holds back repeats
                    // until a check finds the stamp fresh again.
                    if (silent > STALL_MS && !reported) {
                        Log.log("WARNING: the graphics thread has not answered for " + silent + " ms");
                        logGraphicsThread();
                        reported = true;
                    } else if (silent <= STALL_MS) {
                        reported = false;
                    }
                }
            }
        };
        watcher.setDaemon(true);
        watcher.start();
    }

    static synchronized void stop() {
        if (watcher != null) {
            watcher.interrupt();
            watcher = null;
        }
    }

    private static void logGraphicsThread() {
        for (java.util.Map.Entry<Thread, StackTraceElement[]> entry : Thread.getAllStackTraces().entrySet()) {
            // Picks the event threads by their name prefix, so the stack of each matching thread
            // is logged.
            if (entry.getKey().getName().startsWith("AWT-EventQueue")) {
                for (StackTraceElement element : entry.getValue()) {
                    Log.log("    at " + element);
                }
            }
        }
    }
}
