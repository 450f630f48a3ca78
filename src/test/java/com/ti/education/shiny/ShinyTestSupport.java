/*
 * Builds the fixtures for the host, services and zeroconf tests: a keystore made by the running
 * JDK's keytool, the SSL map that points at it, hosts and clients with fixed settings, and an
 * authenticator that records each call. USER with PASSWORD is the only login the authenticator
 * grants, and every client sends CLIENT_ID, so tests compare what reached the host with these
 * constants.
 */
package com.ti.education.shiny;

import static org.junit.Assert.assertEquals;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/** Builds hosts and clients the way a caller does, on loopback, with a keystore made by keytool. */
final class ShinyTestSupport {

    static final String USER = "teacher";
    static final String PASSWORD = "secret";
    static final byte[] CLIENT_ID = "client-1".getBytes(StandardCharsets.UTF_8);

    private ShinyTestSupport() {}

    /** Makes shiny.jks in dir and returns the SSL map that the Shiny constructor reads. */
    static Map<String, Object> sslValues(final File dir) throws Exception {
        // Uses the keytool of the JDK running the tests; the store and key password must match
        // SSL_KSPWD below, and inheritIO shows keytool's output in the test log.
        final Process keytool = new ProcessBuilder(System.getProperty("java.home") + "/bin/keytool",
                "-genkeypair", "-keystore", new File(dir, "shiny.jks").getPath(), "-storetype", "JKS",
                "-storepass", "changeit", "-keypass", "changeit", "-alias", "shiny", "-keyalg", "RSA",
                "-dname", "CN=localhost", "-validity", "365").inheritIO().start();
        // A nonzero exit fails the setup before any host is built.
        assertEquals(0, keytool.waitFor());
        final Map<String, Object> ssl = new HashMap<String, Object>();
        ssl.put("SSL_KSPTH", dir.getPath());
        ssl.put("SSL_KSFNAME", "shiny.jks");
        ssl.put("SSL_KSPWD", "changeit");
        ssl.put("JTY_ACCPTRS", 1);
        return ssl;
    }

    static Shiny newHost(final Map<String, Object> ssl, final IShinyAuthenticator authenticator) {
        // Every test host gets these same settings; only the SSL map and the authenticator vary.
        return new Shiny("ShinyTest", 0, 4, true, 200, 5000, authenticator, true, ssl);
    }

    static ShinyClient newClient() {
        return new ShinyClient("ShinyTestClient", CLIENT_ID, true, 200, 5000, true, true, null);
    }

    /** Grants USER with PASSWORD the role Teacher and records what it is asked. */
    static class RecordingAuthenticator implements IShinyAuthenticator {
        volatile String username;
        volatile String password;
        volatile String remoteHost;
        volatile byte[] clientID;
        /**
         * Synchronized because the host adds to them from its own threads while the test reads
         * them.
         */
        final List<String> loggedOut = Collections.synchronizedList(new ArrayList<String>());
        final List<String> reauthenticated = Collections.synchronizedList(new ArrayList<String>());

        /**
         * Records the arguments of every call, failed ones included, so the fields hold only the
         * latest attempt; null is returned for any other user or password.
         */
        public List<String> authenticate(final String username, final String password,
                final String remoteHost, final byte[] clientID) {
            this.username = username;
            this.password = password;
            this.remoteHost = remoteHost;
            this.clientID = clientID;
            if (USER.equals(username) && PASSWORD.equals(password)) {
                return Collections.singletonList("Teacher");
            }
            return null;
        }

        public boolean reauthenticate(final String sessionId) {
            reauthenticated.add(sessionId);
            return true;
        }

        public void logout(final String sessionId) {
            loggedOut.add(sessionId);
        }
    }
}
