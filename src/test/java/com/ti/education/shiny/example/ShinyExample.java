/*
 * Runs a host and a client in one process as a caller would: the host publishes SyncService behind
 * a fixed-credential authenticator and announces itself over mDNS. Once the client's listener sees
 * the host, it logs in with the given user name and password, asks the host to work its queue and
 * prints the requested file. The main thread waits on a latch that the listener releases after one
 * attempt, successful or not, then deregisters, stops both ends and exits.
 */
package com.ti.education.shiny.example;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

import com.ti.education.shiny.IShinyAuthenticator;
import com.ti.education.shiny.Shiny;
import com.ti.education.shiny.ShinyClient;
import com.ti.education.shiny.service.ISyncHandler;
import com.ti.education.shiny.service.ISyncV1;
import com.ti.education.shiny.service.SyncService;
import com.ti.education.shiny.utils.ServiceInHostListener;

/**
 * Does a caller's part: starts a host that publishes SyncService, finds it
 * with a client over mDNS and fetches a file from it.
 * <p>
 * Arguments: keystore directory (holding shiny.jks, password changeit), user
 * name, password, path of the file to fetch. The host grants only the user
 * "teacher" with the password "secret".
 */
public class ShinyExample {

    private static final String SERVICE_TYPE = "shinyexample";
    private static final String SERVICE_NAME = "Example";
    private static final long FIND_TIMEOUT_SECONDS = 30;

    public static void main(final String[] args) throws Exception {
        // The keystore directory comes from args[0] and must hold shiny.jks with the password
        // changeit.
        final Map<String, Object> ssl = new HashMap<String, Object>();
        ssl.put("SSL_KSPTH", args[0]);
        ssl.put("SSL_KSFNAME", "shiny.jks");
        ssl.put("SSL_KSPWD", "changeit");
        ssl.put("JTY_ACCPTRS", 1);

        final Shiny host = new Shiny("ShinyExample", 0, 4, true, 1000, 5000,
                new IShinyAuthenticator() {
                    public List<String> authenticate(final String username, final String password,
                            final String remoteHost, final byte[] clientID) {
                        if ("teacher".equals(username) && "secret".equals(password)) {
                            return Collections.singletonList("Teacher");
                        }
                        return null;
                    }

                    // Refuses every reauthentication and ignores logout.
                    public boolean reauthenticate(final String sessionId) {
                        return false;
                    }

                    public void logout(final String sessionId) {}
                }, false, ssl);
        // The handler only prints what the host reports.
        SyncService.setHandler(new ISyncHandler() {
            public void workMyQueue(final String user) {
                System.out.println("Host: workMyQueue from " + user);
            }

            public void receivedFile(final String user, final File file, final String filePath) {
                System.out.println("Host: received " + filePath + " from " + user);
            }
        });
        host.addInterface(ISyncV1.URL_SUFFIX, ISyncV1.class, SyncService.class, true);
        host.start();
        // Registration comes after start; ShinyZeroconfTest expects it to be refused before.
        host.registerZeroConf(SERVICE_TYPE, SERVICE_NAME, "Shiny example host");

        final ShinyClient client = new ShinyClient("ShinyExampleClient",
                "example-client".getBytes(StandardCharsets.UTF_8), true, 1000, 5000, true, true, null);
        final CountDownLatch done = new CountDownLatch(1);
        client.addListener(new ServiceInHostListener() {
            public void serviceInHostFound(final String devDnsName, final int portNumber,
                    final String serviceType, final String serviceName) {
                System.out.println("Client: found " + serviceName + " (" + serviceType + ") at "
                        + devDnsName + ":" + portNumber);
                // Credentials come from the arguments, so a wrong user name or password lands in
                // the catch below.
                client.setUser(args[1]);
                client.setPassword(args[2]);
                final String url = client.getShinyHostUrl(devDnsName, portNumber, ISyncV1.URL_SUFFIX);
                try {
                    final ISyncV1 sync = (ISyncV1) client.create(ISyncV1.class, url);
                    sync.workMyQueue();
                    final byte[] data = sync.getFile(args[3]);
                    System.out.println("Client: " + args[3] + " holds:");
                    System.out.println(new String(data, StandardCharsets.UTF_8));
                } catch (Exception e) {
                    // Prints the converted exception with the last HTTP status for this URL, for
                    // example 401 after a wrong password.
                    System.out.println("Client: " + Shiny.fromHessianException(e) + " (HTTP status "
                            + client.getLastKnownStatus4Connection2Url(url) + ")");
                }
                // Released after success and after failure, so main waits the full timeout only
                // when no host is found; a later call finds the latch at zero and changes nothing.
                done.countDown();
            }

            public void serviceInHostLost(final String devDnsName, final int portNumber,
                    final String serviceType, final String serviceName) {}
        });
        client.start();
        client.findZeroConf(SERVICE_TYPE);

        // await returns false when the 30 s pass with the latch still at one.
        if (!done.await(FIND_TIMEOUT_SECONDS, TimeUnit.SECONDS)) {
            System.out.println("Client: no host was found within " + FIND_TIMEOUT_SECONDS + " s");
        }
        host.deregisterZeroConf(SERVICE_TYPE, SERVICE_NAME);
        client.stop();
        host.stop();
        System.out.println("Example done.");
        // Ends the process whatever threads are still running.
        System.exit(0);
    }
}
