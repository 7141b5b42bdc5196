package bratenia.ccma.application.update;

import static org.junit.jupiter.api.Assertions.assertEquals;

import bratenia.ccma.application.BehindLicenceCheck;

import java.io.IOException;
import java.net.URL;
import java.net.URLConnection;
import java.net.URLStreamHandler;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import org.junit.jupiter.api.Test;

/** Where the update check asks for its list of updates, without going online. */
class UpdateSourceTest {

    @Test
    void defaultManifestIsRequestedOverHttps() {
        BehindLicenceCheck.start();
        // Records each web request and answers none, so nothing leaves the machine.
        List<URL> requested = new CopyOnWriteArrayList<>();
        URL.setURLStreamHandlerFactory(protocol -> !protocol.startsWith("http") ? null : new URLStreamHandler() {
            @Override
            protected URLConnection openConnection(URL url) throws IOException {
                requested.add(url);
                throw new IOException("offline");
            }
        });

        UpdateSource.refresh(true);

        URL manifest = requested.stream().filter(u -> u.getPath().endsWith(".xml")).findFirst().orElseThrow();
        assertEquals("https", manifest.getProtocol(), manifest.toString());
    }
}
