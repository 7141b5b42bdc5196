/*
 * Checks that DispatchQueue.invokeAndWait returns rather than hangs in two cases: when the queue
 * is stopped while the call is waiting, and when it is called after the queue's thread has ended.
 */
package bratenia.util.command;

import static org.junit.jupiter.api.Assertions.assertTimeoutPreemptively;

import java.time.Duration;

import org.junit.jupiter.api.Test;

class DispatchQueueTest {

    @Test
    void invokeAndWaitReturnsOnceTheQueueHasStopped() {
        final DispatchQueue queue = new DispatchQueue("DispatchQueueTest");
        queue.post(() -> {
            try {
                Thread.sleep(200);
            } catch (InterruptedException e) {
                Thread.currentThread().interrupt();
            }
        }, (thread, error) -> { });
        // Everything runs under a five-second limit, so a hang fails the test instead of blocking
        // it.
        assertTimeoutPreemptively(Duration.ofSeconds(5), () -> {
            // Stops the queue about 50 ms in, while the 200 ms task posted above is still running.
            final Thread stopper = new Thread(() -> {
                try {
                    Thread.sleep(50);
                } catch (InterruptedException ignored) {
                }
                queue.stop();
            });
            stopper.start();
            // queued behind the running task, then dropped by the stop
            queue.invokeAndWait(() -> { });
            // The test treats a null name as the sign that the queue's thread has finished, and
            // polls until it appears.
            while (queue.getName() != null) {
                Thread.sleep(10);
            }
            // the queue's thread has ended
            queue.invokeAndWait(() -> { });
        });
    }
}
