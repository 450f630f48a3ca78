/*
 * Checks a host's life cycle and setup rules without any service traffic: starting, refusing a
 * repeated start or stop, starting again after stop, failing on a missing keystore, refusing bad
 * interface registrations, and turning a refused connection into an IOException. The SSL map is
 * built once per class in a shared temporary folder, and each test makes its own host from it.
 * assertRefused passes when the call throws any Exception, so it checks only that a call fails,
 * not how.
 */
package com.ti.education.shiny;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import java.io.IOException;
import java.net.ServerSocket;
import java.util.HashMap;
import java.util.Map;

import org.junit.BeforeClass;
import org.junit.ClassRule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

import com.ti.education.shiny.service.ISyncV1;
import com.ti.education.shiny.service.IUtilitiesV1;
import com.ti.education.shiny.service.SyncService;

public class ShinyHostTest {

    @ClassRule
    public static final TemporaryFolder FOLDER = new TemporaryFolder();

    private static Map<String, Object> ssl;

    /**
     * Runs keytool once for the whole class; tests read this shared map and must copy it before
     * changing anything, as missingKeystoreFailsStart does.
     */
    @BeforeClass
    public static void makeKeystore() throws Exception {
        ssl = ShinyTestSupport.sslValues(FOLDER.getRoot());
    }

    @Test
    public void hostStartsOnAFreePortStopsAndStartsAgain() throws Exception {
        final Shiny host = ShinyTestSupport.newHost(ssl, new ShinyTestSupport.RecordingAuthenticator());
        // Before start the port is expected to be unavailable, and a second start or a second stop
        // in a row is expected to fail.
        assertRefused(host::getPort);
        host.start();
        assertTrue(host.getPort() > 0);
        assertRefused(host::start);
        host.stop();
        assertRefused(host::stop);
        // A stopped host is expected to start again and get a port.
        host.start();
        assertTrue(host.getPort() > 0);
        host.stop();
    }

    @Test(expected = ShinyInitException.class)
    public void missingKeystoreFailsStart() throws Exception {
        // Copies the shared map so the bad file name cannot reach the other tests.
        final Map<String, Object> missing = new HashMap<String, Object>(ssl);
        missing.put("SSL_KSFNAME", "missing.jks");
        ShinyTestSupport.newHost(missing, new ShinyTestSupport.RecordingAuthenticator()).start();
    }

    @Test
    public void addInterfaceRefusesWrongTypesAndTheSameInterfaceTwice() {
        final Shiny host = ShinyTestSupport.newHost(ssl, new ShinyTestSupport.RecordingAuthenticator());
        // Expected refusals: an interface given as the implementation, an implementation that is
        // not taken for IUtilitiesV1, and a class given as the API.
        assertRefused(() -> host.addInterface("/a", ISyncV1.class, ISyncV1.class, true));
        assertRefused(() -> host.addInterface("/a", IUtilitiesV1.class, SyncService.class, true));
        assertRefused(() -> host.addInterface("/a", SyncService.class, SyncService.class, true));
        host.addInterface("/sync", ISyncV1.class, SyncService.class, true);
        // After ISyncV1 is registered once, a second registration is refused even under a path
        // that differs only in letter case.
        assertRefused(() -> host.addInterface("/SYNC", ISyncV1.class, SyncService.class, true));
    }

    @Test
    public void refusedConnectionBecomesConnectionLost() throws Exception {
        final int closedPort;
        // Binding to port 0 lets the system pick a free port, and closing the socket at once
        // leaves a port nothing listens on, so the ping cannot connect.
        try (ServerSocket socket = new ServerSocket(0)) {
            closedPort = socket.getLocalPort();
        }
        final ShinyClient client = ShinyTestSupport.newClient();
        final IUtilitiesV1 utilities = (IUtilitiesV1) client.create(IUtilitiesV1.class,
                client.getShinyHostUrl("127.0.0.1", closedPort, IUtilitiesV1.URL_SUFFIX));
        try {
            utilities.ping();
            fail("ping reached a closed port");
        } catch (Exception e) {
            // fromHessianException is expected to map the failed connection to an IOException with
            // this fixed message.
            final Exception converted = Shiny.fromHessianException(e);
            assertTrue(converted instanceof IOException);
            assertEquals("Connection lost in either host or client...", converted.getMessage());
        }
    }

    interface Call {
        void run() throws Exception;
    }

    /**
     * Throws AssertionError only when the call returns normally; any Exception counts as the
     * expected refusal.
     */
    static void assertRefused(final Call call) {
        try {
            call.run();
        } catch (Exception e) {
            return;
        }
        fail("expected a refusal");
    }
}
