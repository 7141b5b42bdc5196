/*
 * Acts as the running copy with a loopback server socket whose port is written into the lockfile
 * of a fresh temporary profile. It then calls sendArgumentsToRunningInstance and reads what
 * arrives. The expected text shows that file arguments become absolute against the working
 * directory, that a path with a space is quoted, and that module flags pass unchanged.
 */
package bratenia.ccma.application;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;

import org.junit.jupiter.api.Test;

/** A second launch relays its arguments to the running copy through the lockfile's port. */
class ArgumentPortServiceTest {

    @Test
    void relaysFileArgumentsAsAbsolutePaths() throws Exception {
        // The profile location is set before initProfileDir so the lockfile is created in a
        // temporary directory.
        System.setProperty("platform.profile.location", Files.createTempDirectory("profile").toString());
        assertTrue(AppPaths.initProfileDir());
        // Port 0 lets the system pick a free port, a backlog of 1 is enough for the single relay,
        // and getByName(null) gives the loopback address.
        try (ServerSocket runningCopy = new ServerSocket(0, 1, InetAddress.getByName(null))) {
            // the running copy's lockfile: its port, written from byte 3 on
            Files.write(AppPaths.getLockFile(),
                    ("\0\0\0" + runningCopy.getLocalPort()).getBytes(StandardCharsets.US_ASCII));

            // The send is made before accept; the connection waits in the backlog until the test
            // accepts it.
            assertTrue(ArgumentPortService.sendArgumentsToRunningInstance(
                    new String[] {"-simulator", "alpha.xss", "-processor", "two words.cnx"}));
            // readAllBytes returns only once the sender closes its side, so the whole relayed line
            // is compared at once.
            try (Socket relayed = runningCopy.accept()) {
                String received = new String(relayed.getInputStream().readAllBytes(), StandardCharsets.UTF_8);
                // The absolute form of the empty path is the working directory, so alpha.xss is
                // expected as that directory joined with alpha.xss.
                Path cwd = Paths.get("").toAbsolutePath();
                assertEquals("-simulator " + cwd.resolve("alpha.xss") + " -processor \"" + cwd.resolve("two words.cnx") + "\"",
                        received);
            }
        }
    }
}
