/*
 * Runs one host for the whole class with its services published, a sync handler and a static
 * folder, and drives it through one client as a caller would. The nested service classes and the
 * handler store what they last saw in static or volatile fields, which the tests read back once
 * the remote call returns; volatile matters because the host serves calls on its own threads.
 * logIn restores the credentials before every test, since some tests change or clear them on the
 * shared client.
 */
package com.ti.education.shiny;

import static com.ti.education.shiny.ShinyHostTest.assertRefused;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import java.awt.Image;
import java.awt.image.BufferedImage;
import java.awt.image.PixelGrabber;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.security.Principal;
import java.util.Arrays;

import org.junit.AfterClass;
import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.ClassRule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

import com.ti.education.shiny.service.IScreenCaptureV1;
import com.ti.education.shiny.service.ISyncHandler;
import com.ti.education.shiny.service.ISyncV1;
import com.ti.education.shiny.service.IUtilitiesV1;
import com.ti.education.shiny.service.SyncService;

/** One started host with services published as a caller does, called through one client. */
public class ShinyServicesTest {

    /**
     * Holds the keystore, and the files the sync test reads and writes.
     */
    @ClassRule
    public static final TemporaryFolder FOLDER = new TemporaryFolder();

    /**
     * The payload compared on every file round trip.
     */
    private static final byte[] DATA = "Shiny data".getBytes(StandardCharsets.UTF_8);
    private static final ShinyTestSupport.RecordingAuthenticator AUTHENTICATOR = new ShinyTestSupport.RecordingAuthenticator();
    private static final RecordingSyncHandler SYNC_HANDLER = new RecordingSyncHandler();

    private static Shiny host;
    private static ShinyClient client;

    /** Answers whether its caller is in the roles Teacher and Student. */
    public static class Utilities implements IUtilitiesV1 {
        /**
         * Set during getCurrentSessionName so the realm test can later hand this Principal to
         * logutUser and reauthenticate.
         */
        static volatile Principal caller;

        public void ping() {}

        public String getCurrentSessionName() {
            caller = ShinyServiceUtils.getUserPrincipal();
            // Reports both roles as text, for example "true,false" for USER, whom
            // RecordingAuthenticator grants only Teacher, and "false,false" when no one is logged
            // in.
            return ShinyUserRealm.isUserInRole("Teacher") + "," + ShinyUserRealm.isUserInRole("Student");
        }
    }

    public static class ScreenCapture implements IScreenCaptureV1 {
        /**
         * Set by the test before the remote call; getScreen returns whatever is stored, including
         * null.
         */
        static volatile IShinyImageIcon screen;

        public IShinyImageIcon getScreen() {
            return screen;
        }
    }

    /**
     * One instance serves every test through SyncService.setHandler, and each field keeps only the
     * most recent call.
     */
    static class RecordingSyncHandler implements ISyncHandler {
        volatile String worker;
        volatile String receiver;
        volatile File file;
        volatile String filePath;

        public void workMyQueue(final String user) {
            worker = user;
        }

        public void receivedFile(final String user, final File file, final String filePath) {
            receiver = user;
            this.file = file;
            this.filePath = filePath;
        }
    }

    @BeforeClass
    public static void startHost() throws Exception {
        host = ShinyTestSupport.newHost(ShinyTestSupport.sslValues(FOLDER.getRoot()), AUTHENTICATOR);
        host.addInterface(IUtilitiesV1.URL_SUFFIX, IUtilitiesV1.class, Utilities.class, true);
        // The same pair is added again with false; unauthenticatedServiceAnswersWithoutCredentials
        // calls IUtilitiesV1 under Shiny.NON_AUTHENTICATED_CONTEXT_PATH with no credentials.
        host.addInterface(IUtilitiesV1.URL_SUFFIX, IUtilitiesV1.class, Utilities.class, false);
        host.addInterface(ISyncV1.URL_SUFFIX, ISyncV1.class, SyncService.class, true);
        host.addInterface(IScreenCaptureV1.URL_SUFFIX, IScreenCaptureV1.class, ScreenCapture.class, true);
        // setHandler is called on the class, so this handler serves every SyncService call made to
        // the host.
        SyncService.setHandler(SYNC_HANDLER);
        // A single relative directory name, as a caller may give it; the tests run in target/.
        host.setStaticContentDirectoryRoot("served");
        host.start();
        // The client is made after start; url reads the port from the running host.
        client = ShinyTestSupport.newClient();
    }

    @AfterClass
    public static void stopHost() {
        host.stop();
    }

    @Before
    public void logIn() {
        // The client is shared by all tests, and some of them clear or change these values.
        client.setUser(ShinyTestSupport.USER);
        client.setPassword(ShinyTestSupport.PASSWORD);
    }

    private static String url(final String suffix) {
        // Calls go to loopback on the port the started host reports.
        return client.getShinyHostUrl("127.0.0.1", host.getPort(), suffix);
    }

    private static <T> T proxy(final Class<T> api, final String suffix) throws Exception {
        // create returns an untyped proxy; cast gives the typed one and throws ClassCastException
        // if it is not an instance of api.
        return api.cast(client.create(api, url(suffix)));
    }

    @Test
    public void authenticatedCallReachesAuthenticatorAndWrongPasswordFails() throws Exception {
        // A successful ping shows the authenticator got the client's user name, password and
        // CLIENT_ID, with loopback as the remote host.
        proxy(IUtilitiesV1.class, IUtilitiesV1.URL_SUFFIX).ping();
        assertEquals(ShinyTestSupport.USER, AUTHENTICATOR.username);
        assertEquals(ShinyTestSupport.PASSWORD, AUTHENTICATOR.password);
        assertEquals("127.0.0.1", AUTHENTICATOR.remoteHost);
        assertArrayEquals(ShinyTestSupport.CLIENT_ID, AUTHENTICATOR.clientID);

        // With a wrong password the call is expected to fail, convert to an
        // IllegalArgumentException with this fixed message, and leave 401 as the last status for
        // the URL.
        client.setPassword("wrong");
        try {
            proxy(IUtilitiesV1.class, IUtilitiesV1.URL_SUFFIX).ping();
            fail("a wrong password was accepted");
        } catch (Exception e) {
            final Exception converted = Shiny.fromHessianException(e);
            assertTrue(converted instanceof IllegalArgumentException);
            assertEquals("Authentication failed, wrong user name or password...", converted.getMessage());
        }
        assertEquals(401, client.getLastKnownStatus4Connection2Url(url(IUtilitiesV1.URL_SUFFIX)));

        // The status recorded for the URL is expected to follow each call, going back to 200 once
        // the right password is used.
        client.setPassword(ShinyTestSupport.PASSWORD);
        proxy(IUtilitiesV1.class, IUtilitiesV1.URL_SUFFIX).ping();
        assertEquals(200, client.getLastKnownStatus4Connection2Url(url(IUtilitiesV1.URL_SUFFIX)));
    }

    @Test
    public void unauthenticatedServiceAnswersWithoutCredentials() throws Exception {
        // Clearing both values leaves the client with no credentials for this call.
        client.setUser(null);
        client.setPassword(null);
        final IUtilitiesV1 utilities = (IUtilitiesV1) client.create(IUtilitiesV1.class, client.getShinyHostUrl(
                "127.0.0.1", host.getPort(), Shiny.NON_AUTHENTICATED_CONTEXT_PATH, IUtilitiesV1.URL_SUFFIX));
        assertEquals("false,false", utilities.getCurrentSessionName());
    }

    @Test
    public void realmAnswersRolesInsideACallAndHandsLogoutAndReauthenticationOn() throws Exception {
        // The authenticated path yields "true,false", since RecordingAuthenticator grants USER
        // only Teacher.
        assertEquals("true,false", proxy(IUtilitiesV1.class, IUtilitiesV1.URL_SUFFIX).getCurrentSessionName());
        final Principal caller = Utilities.caller;
        // Both calls are expected to reach the authenticator with the user name as the session ID;
        // this is the only test that calls them, so each list holds exactly one entry.
        host.logutUser(caller);
        assertEquals(Arrays.asList(ShinyTestSupport.USER), AUTHENTICATOR.loggedOut);
        assertTrue(host.reauthenticate(caller));
        assertEquals(Arrays.asList(ShinyTestSupport.USER), AUTHENTICATOR.reauthenticated);
    }

    /**
     * Opens a plain HTTP connection outside Hessian, adding the client's basic auth header only
     * when asked, so the static content can be fetched with and without credentials.
     */
    private static HttpURLConnection get(final String suffix, final boolean authenticated) throws Exception {
        final HttpURLConnection connection = (HttpURLConnection) new URL(url(suffix)).openConnection();
        if (authenticated) {
            connection.setRequestProperty("Authorization", client.getBasicAuth());
        }
        return connection;
    }

    @Test
    public void staticFilesAreServedBehindBasicAuthAndOnlyInsideTheirDirectory() throws Exception {
        // file.txt lies inside the served directory; secret.txt lies one level above it in the
        // resource base, where a request should not reach.
        Files.write(new File(host.getResourceBase(), "served/file.txt").toPath(), DATA);
        Files.write(new File(host.getResourceBase(), "secret.txt").toPath(), DATA);

        final HttpURLConnection served = get("/served/file.txt", true);
        assertEquals(200, served.getResponseCode());
        try (InputStream in = served.getInputStream()) {
            assertArrayEquals(DATA, readAll(in));
        }
        assertEquals(401, get("/served/file.txt", false).getResponseCode());
        // %252e decodes once to %2e and twice to a dot, so this path tries to climb out of served/
        // to secret.txt; a 404 is expected.
        assertEquals(404, get("/served/%252e%252e/secret.txt", true).getResponseCode());
    }

    private static byte[] readAll(final InputStream in) throws Exception {
        final ByteArrayOutputStream out = new ByteArrayOutputStream();
        final byte[] buffer = new byte[4096];
        // read returns -1 at end of stream, which ends the loop.
        for (int n; (n = in.read(buffer)) > 0;) {
            out.write(buffer, 0, n);
        }
        return out.toByteArray();
    }

    @Test
    public void syncServiceMovesFilesForTheCaller() throws Exception {
        final ISyncV1 sync = proxy(ISyncV1.class, ISyncV1.URL_SUFFIX);
        // workMyQueue sends no user name, yet the handler is expected to receive USER, so the
        // service takes it from the call's caller.
        sync.workMyQueue();
        assertEquals(ShinyTestSupport.USER, SYNC_HANDLER.worker);

        final File source = FOLDER.newFile();
        Files.write(source.toPath(), DATA);
        // Host and client share this machine's file system, so a path the test creates can be read
        // back through the host.
        assertArrayEquals(DATA, sync.getFile(source.getPath()));

        final File target = new File(FOLDER.getRoot(), "put.txt");
        sync.putFile(target.getPath(), "put.txt", new ByteArrayInputStream(DATA));
        assertArrayEquals(DATA, Files.readAllBytes(target.toPath()));

        // With a null path the host picks where the file goes; the handler is expected to get the
        // caller, a file named as sent, its absolute path and the stored bytes.
        sync.putFile(null, "unprompted.txt", new ByteArrayInputStream(DATA));
        assertEquals(ShinyTestSupport.USER, SYNC_HANDLER.receiver);
        assertEquals("unprompted.txt", SYNC_HANDLER.file.getName());
        assertEquals(SYNC_HANDLER.file.getAbsolutePath(), SYNC_HANDLER.filePath);
        assertArrayEquals(DATA, Files.readAllBytes(SYNC_HANDLER.file.toPath()));

        try {
            // A name with a parent part is expected to throw IOException and create nothing in the
            // directory above the one where unprompted.txt landed.
            sync.putFile(null, "../escaped.txt", new ByteArrayInputStream(DATA));
            fail("a file name with a parent part was accepted");
        } catch (IOException e) {
            assertFalse(new File(SYNC_HANDLER.file.getParentFile().getParentFile(), "escaped.txt").exists());
        }
    }

    @Test
    public void syncServiceRefusesFileSystemCallsFromClients() throws Exception {
        final ISyncV1 sync = proxy(ISyncV1.class, ISyncV1.URL_SUFFIX);
        // Each call is expected to fail with the same refusal message, not to touch the file
        // system.
        assertRefusedUnchanged(() -> sync.deleteFile("x"));
        assertRefusedUnchanged(() -> sync.mkDir("x"));
        assertRefusedUnchanged(() -> sync.doesPathExist("x"));
        assertRefusedUnchanged(() -> sync.isFile("x"));
        assertRefusedUnchanged(() -> sync.isFolder("x"));
    }

    /**
     * Unlike assertRefused, this checks the message and that fromHessianException returns the same
     * exception; the AssertionError from fail is not a RuntimeException, so it is not caught.
     */
    private static void assertRefusedUnchanged(final ShinyHostTest.Call call) throws Exception {
        try {
            call.run();
            fail("expected a refusal");
        } catch (RuntimeException e) {
            assertTrue(e.getMessage().startsWith("The client should not be calling this"));
            assertSame(e, Shiny.fromHessianException(e));
        }
    }

    @Test
    public void imageReachesClientWithItsSizeAndPixels() throws Exception {
        // A 3 by 2 ARGB image is filled in row order with a scan size of 3; one pixel has alpha
        // 0x80, so alpha must survive the transfer too.
        final BufferedImage image = new BufferedImage(3, 2, BufferedImage.TYPE_INT_ARGB);
        final int[] pixels = { 0xff000000, 0xffff0000, 0xff00ff00, 0xff0000ff, 0x80ffffff, 0xff123456 };
        image.setRGB(0, 0, 3, 2, pixels, 0, 3);
        ScreenCapture.screen = new PlainShinyImageIcon(image);

        final IShinyImageIcon icon = proxy(IScreenCaptureV1.class, IScreenCaptureV1.URL_SUFFIX).getScreen();
        final Image received = icon.getImage();
        // Widths of -1 grab the whole image, and true forces the default RGB model so the grabbed
        // ints compare directly with the values given to setRGB.
        final PixelGrabber grabber = new PixelGrabber(received, 0, 0, -1, -1, true);
        assertTrue(grabber.grabPixels(10000));
        assertEquals(3, grabber.getWidth());
        assertEquals(2, grabber.getHeight());
        assertArrayEquals(pixels, (int[]) grabber.getPixels());
        // After dispose the icon is expected to hand out no image.
        icon.dispose();
        assertNull(icon.getImage());
    }

    @Test
    public void statisticsCountRequestsAndConnections() throws Exception {
        final int requests = host.getRequests();
        final int connections = host.getConnections();
        proxy(IUtilitiesV1.class, IUtilitiesV1.URL_SUFFIX).ping();
        // The connector counts a connection and its requests once the connection closes.
        final long deadline = System.currentTimeMillis() + 10000;
        while ((host.getRequests() <= requests || host.getConnections() <= connections)
                && System.currentTimeMillis() < deadline) {
            Thread.sleep(50);
        }
        assertTrue(host.getRequests() > requests);
        assertTrue(host.getConnections() > connections);
    }
}
