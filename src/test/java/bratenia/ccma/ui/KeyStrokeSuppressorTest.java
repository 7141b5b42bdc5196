package bratenia.ccma.ui;

import static org.junit.jupiter.api.Assertions.assertTimeoutPreemptively;

import java.time.Duration;

import javax.swing.SwingUtilities;

import org.junit.jupiter.api.Test;

/** Autofit first touches the suppressor from a worker while the event thread may touch it too. */
class KeyStrokeSuppressorTest
{
    @Test
    void firstUseFromAWorkerDoesNotBlockTheEventThread()
    {
        // The timeout turns a deadlock between the worker and the event thread into a failure
        // instead of a hang.
        assertTimeoutPreemptively(Duration.ofSeconds(20), () -> SwingUtilities.invokeAndWait(() -> {
            new Thread(() -> KeyStrokeSuppressor.suppressKeyStroke(null)).start();
            try {
                // Gives the worker time to begin its first use before the event thread calls in.
                Thread.sleep(300);
            } catch (InterruptedException e) {
                throw new IllegalStateException(e);
            }
            KeyStrokeSuppressor.unsuppressKeyStroke(null);
        }));
    }
}
