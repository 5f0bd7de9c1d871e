/*
 * As a JUnit RunListener, testRunStarted starts an HttpsServer from the key store path in the
 * listings.keystore property. It then stores a Consumer<Boolean> in the system properties, so
 * tests can control the server without a reference to this listener.
 */
import java.nio.file.Path;
import java.util.function.Consumer;

import com.sun.net.httpserver.HttpsServer;

import org.junit.runner.Description;
import org.junit.runner.notification.RunListener;

/**
 * Starts the listings server stand-in before any test, outside Robolectric's sandbox. Tests reach
 * it through the system property "listings.server": accept(false) stops it, accept(true) starts it
 * again with the ads it holds.
 */
public class ServerListener extends RunListener {

    private HttpsServer server;

    @Override
    public void testRunStarted(Description description) throws Exception {
        Path keyStore = Path.of(System.getProperty("listings.keystore"));
        server = ListingsServer.start(keyStore);
        // Each call stops the current server at once (delay 0). Only true starts a new one, and
        // the field is reassigned so a later call stops the newest server.
        System.getProperties().put("listings.server", (Consumer<Boolean>) up -> {
            try {
                server.stop(0);
                if (up) {
                    server = ListingsServer.start(keyStore);
                }
            } catch (Exception e) {
                // start throws checked exceptions, and Consumer.accept cannot, so they are wrapped
                // in an unchecked exception.
                throw new IllegalStateException(e);
            }
        });
    }
}
