/*
 * Registers a started host for mDNS discovery under a test service type, has a client search for
 * that type, and waits for the client's listener to report the host found and then lost after
 * deregistration. Registration is expected to fail before start, on a second registration of the
 * same name and on deregistering an unknown name. The listener runs on the client's threads, so it
 * hands each event to a blocking queue that the test polls with a timeout.
 */
package com.ti.education.shiny;

import static com.ti.education.shiny.ShinyHostTest.assertRefused;
import static org.junit.Assert.assertEquals;

import java.util.Arrays;
import java.util.List;
import java.util.concurrent.ArrayBlockingQueue;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.TimeUnit;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

import com.ti.education.shiny.utils.ServiceInHostListener;

public class ShinyZeroconfTest {

    private static final String TYPE = "shinytest";

    /**
     * A fresh folder per test, so keytool writes into an empty directory.
     */
    @Rule
    public final TemporaryFolder folder = new TemporaryFolder();

    @Test
    public void clientFindsARegisteredHostAndLosesItAfterDeregistration() throws Exception {
        final Shiny host = ShinyTestSupport.newHost(ShinyTestSupport.sslValues(folder.getRoot()),
                new ShinyTestSupport.RecordingAuthenticator());
        assertRefused(() -> host.registerZeroConf(TYPE, "Lab", "Lab host"));
        host.start();
        final ShinyClient client = ShinyTestSupport.newClient();
        try {
            host.registerZeroConf(TYPE, "Lab", "Lab host");
            assertRefused(() -> host.registerZeroConf(TYPE, "Lab", "Lab host"));
            assertRefused(() -> host.deregisterZeroConf(TYPE, "Unknown"));

            // add throws IllegalStateException once a queue holds 8 events.
            final BlockingQueue<List<Object>> found = new ArrayBlockingQueue<List<Object>>(8);
            final BlockingQueue<List<Object>> lost = new ArrayBlockingQueue<List<Object>>(8);
            client.addListener(new ServiceInHostListener() {
                public void serviceInHostFound(final String devDnsName, final int portNumber,
                        final String serviceType, final String serviceName) {
                    found.add(Arrays.<Object>asList(devDnsName, portNumber, serviceType, serviceName));
                }

                public void serviceInHostLost(final String devDnsName, final int portNumber,
                        final String serviceType, final String serviceName) {
                    lost.add(Arrays.<Object>asList(devDnsName, portNumber, serviceType, serviceName));
                }
            });
            client.start();
            client.findZeroConf(TYPE);

            final int port = host.getPort();
            final List<Object> expected = Arrays.<Object>asList("127.0.0.1", port, "Lab",
                    "Lab@127.0.0.1:" + port);
            // poll returns null after 30 s without an event, which fails the comparison.
            assertEquals(expected, found.poll(30, TimeUnit.SECONDS));
            host.deregisterZeroConf(TYPE, "Lab");
            assertEquals(expected, lost.poll(30, TimeUnit.SECONDS));
        } finally {
            // Both ends are stopped even when an assertion fails.
            client.stop();
            host.stop();
        }
    }
}
