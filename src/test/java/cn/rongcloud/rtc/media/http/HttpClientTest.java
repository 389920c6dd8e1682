package cn.rongcloud.rtc.media.http;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;
import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.ConnectException;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.nio.charset.StandardCharsets;
import java.security.KeyStore;
import java.util.Scanner;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;
import javax.net.ssl.SSLException;

import org.junit.After;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** Issue job 3: HttpClient, Request and Headers against servers on 127.0.0.1; https via SSLUtils. */
@RunWith(RobolectricTestRunner.class)
public class HttpClientTest {
    /**
     * Store and key password for every generated PKCS12 file; startHttps and the trust store
     * properties reuse it to open them.
     */
    private static final String PASSWORD = "changeit";

    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();

    /**
     * The running server of the current test, replaced by each start call, so a test that starts a
     * second server must stop the first itself.
     */
    private HttpServer server;
    /**
     * Written on the server's handler thread and read on the test thread, hence volatile; these
     * fields hold only the last request seen.
     */
    private volatile String lastMethod;
    private volatile String lastAccept;
    private volatile String lastBody;
    private volatile boolean lastHadSkipped;

    /** Answers "echo:" + the request body; "/status/N" answers with status N. */
    private final HttpHandler handler = exchange -> {
        lastMethod = exchange.getRequestMethod();
        // getFirst returns the first Accept value; the test expects repeated adds to arrive as one
        // comma-joined value, so this one value holds both.
        lastAccept = exchange.getRequestHeaders().getFirst("Accept");
        lastHadSkipped = exchange.getRequestHeaders().containsKey("Skipped");
        // The whole body is read before answering; an empty body gives an empty string, so
        // lastBody stays null only if no request reached the handler.
        lastBody = read(exchange.getRequestBody());
        String path = exchange.getRequestURI().getPath();
        // "/status/" is 8 characters, so for /status/404 substring(8) gives "404" and the response
        // status is 404; any other path answers 200.
        int code = path.startsWith("/status/") ? Integer.parseInt(path.substring(8)) : 200;
        byte[] body = ("echo:" + lastBody).getBytes(StandardCharsets.UTF_8);
        // The length is the byte count, not the char count: "echo:héllo" is 11 bytes in UTF-8
        // because é takes two.
        exchange.sendResponseHeaders(code, body.length);
        exchange.getResponseBody().write(body);
        exchange.close();
    };

    @After
    public void stopServer() {
        // Null when a test failed before starting any server; stop(0) closes without waiting for
        // open exchanges.
        if (server != null) server.stop(0);
    }

    @Test
    public void postReachesServerWithJoinedHeadersAndBodyComesBack() throws Exception {
        String base = startHttp();
        // The lowercase method is expected to reach the server as POST, and the header with a null
        // value must not be sent at all.
        Request request = new Request.Builder().url(base + "/post").method("post")
                .header("Skipped", null).body("héllo").build();
        // Headers added after build still take effect; the two Accept values must arrive
        // comma-joined in the order they were added.
        request.getHeaders().add("Accept", "text/plain");
        request.getHeaders().add("Accept", "application/json");

        Result result = send(request);

        // The body makes a round trip through UTF-8 in both directions, so the non-ASCII character
        // survives.
        assertEquals("echo:héllo", result.data);
        assertEquals("POST", lastMethod);
        assertEquals("héllo", lastBody);
        assertEquals("text/plain,application/json", lastAccept);
        assertFalse(lastHadSkipped); // a header without a value is not sent
    }

    @Test
    public void non200StatusGoesToOnFailureAndRefusedConnectionToOnError() throws Exception {
        String base = startHttp();
        // A 404 goes to onFailure with the code and leaves data null; a request with no method or
        // body is expected to go out as GET.
        Result failure = send(new Request.Builder().url(base + "/status/404").build());
        assertEquals(404, failure.code);
        assertNull(failure.data);
        assertEquals("GET", lastMethod);

        // Binding port 0 gets a free port, and closing the socket at once leaves that port with
        // nothing listening, so the connection is refused and reported through onError.
        ServerSocket socket = new ServerSocket(0, 1, InetAddress.getByName("127.0.0.1"));
        int closedPort = socket.getLocalPort();
        socket.close();
        Result refused = send(new Request.Builder().url("http://127.0.0.1:" + closedPort + "/").build());
        assertTrue(String.valueOf(refused.error), refused.error instanceof ConnectException);
    }

    @Test
    public void httpsRefusesSelfSignedCertificateNotInDefaultTrustStore() throws Exception {
        File keyStore = keyStore("ip:127.0.0.1");
        String base = startHttps(keyStore);
        Result result = send(new Request.Builder().url(base + "/post").method("POST").body("x").build());
        assertTrue(String.valueOf(result.error), result.error instanceof SSLException);
        // The handshake fails before any request reaches the handler, so lastBody keeps its
        // initial null.
        assertNull(lastBody);
    }

    @Test
    public void httpsAcceptsTrustedCertificateAndChecksHostName() throws Exception {
        File matching = keyStore("ip:127.0.0.1");
        File otherName = keyStore("dns:rtc.example.invalid");
        // the default trust store is the one named by these properties, read when SSLUtils builds its context
        String store = System.getProperty("javax.net.ssl.trustStore");
        String password = System.getProperty("javax.net.ssl.trustStorePassword");
        // The properties are process-wide, so the finally block restores the saved values even
        // when an assertion fails, keeping later tests on the usual trust store.
        try {
            System.setProperty("javax.net.ssl.trustStorePassword", PASSWORD);
            // The test relies on the generated store's certificate being trusted when the same
            // file also serves as the trust store.
            System.setProperty("javax.net.ssl.trustStore", matching.getPath());
            String base = startHttps(matching);
            assertEquals("echo:x", send(new Request.Builder().url(base + "/").method("POST").body("x").build()).data);
            // The first server is stopped here because the next start overwrites server, and
            // stopServer would then reach only the second one.
            server.stop(0);

            // trusted, but issued to another name: the platform hostname verifier says no
            System.setProperty("javax.net.ssl.trustStore", otherName.getPath());
            base = startHttps(otherName);
            Result wrongName = send(new Request.Builder().url(base + "/").build());
            // Only the message is checked, for the word hostname; the error must also be non-null,
            // or the message call would throw.
            assertTrue(String.valueOf(wrongName.error), wrongName.error != null
                    && wrongName.error.getMessage().contains("hostname"));
        } finally {
            restore("javax.net.ssl.trustStore", store);
            restore("javax.net.ssl.trustStorePassword", password);
        }
    }

    private String startHttp() throws IOException {
        // Port 0 picks a free port, which is read back from getAddress to build the base URL;
        // backlog 0 leaves the system default.
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/", handler);
        server.start();
        return "http://127.0.0.1:" + server.getAddress().getPort();
    }

    private String startHttps(File keyStore) throws Exception {
        // Loads the generated store with the shared password and builds a TLS context whose key
        // manager presents the store's key; the null trust managers and random source take the
        // defaults.
        KeyStore ks = KeyStore.getInstance("PKCS12");
        try (InputStream in = new FileInputStream(keyStore)) {
            ks.load(in, PASSWORD.toCharArray());
        }
        KeyManagerFactory kmf = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
        kmf.init(ks, PASSWORD.toCharArray());
        SSLContext context = SSLContext.getInstance("TLS");
        context.init(kmf.getKeyManagers(), null, null);
        HttpsServer https = HttpsServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        https.setHttpsConfigurator(new HttpsConfigurator(context));
        https.createContext("/", handler);
        https.start();
        // Stored in server too, since HttpsServer extends HttpServer, so stopServer covers it.
        server = https;
        return "https://127.0.0.1:" + https.getAddress().getPort();
    }

    /** A PKCS12 store with one self-signed key, made by the JDK's keytool. */
    private File keyStore(String san) throws Exception {
        File file = new File(tmp.getRoot(), san.replace(':', '_') + ".p12");
        // Uses the keytool under java.home of the running JVM, not whatever is on the PATH.
        String keytool = System.getProperty("java.home") + File.separator + "bin" + File.separator + "keytool";
        // -ext sets the subject alternative name that the hostname check compares against;
        // -validity 2 makes the certificate valid for two days, long enough for a test run.
        Process p = new ProcessBuilder(keytool, "-genkeypair", "-alias", "server", "-keyalg", "RSA",
                "-keysize", "2048", "-validity", "2", "-dname", "CN=rtc-test", "-ext", "SAN=" + san,
                "-storetype", "PKCS12", "-keystore", file.getPath(), "-storepass", PASSWORD,
                "-keypass", PASSWORD).redirectErrorStream(true).start();
        // The merged output is read before waitFor, so a full pipe cannot block keytool; it
        // doubles as the assertion message when the exit code is not 0.
        String output = read(p.getInputStream());
        assertEquals(output, 0, p.waitFor());
        return file;
    }

    private static void restore(String key, String value) {
        // System.setProperty rejects a null value, so a property that was unset before is cleared
        // instead.
        if (value == null) System.clearProperty(key); else System.setProperty(key, value);
    }

    private static Result send(Request request) throws InterruptedException {
        Result result = new Result();
        // The callback arrives on another thread; the 20-second limit turns a missing callback
        // into a failure instead of a hang.
        HttpClient.getDefault().request(request, result);
        assertTrue("no callback in time", result.done.await(20, TimeUnit.SECONDS));
        return result;
    }

    private static String read(InputStream in) {
        // The \A delimiter matches only at the start of input, so next returns the whole stream;
        // an empty stream has no token and gives an empty string.
        Scanner scanner = new Scanner(in, "UTF-8").useDelimiter("\\A");
        return scanner.hasNext() ? scanner.next() : "";
    }

    /** The one callback a request reports. */
    private static class Result implements HttpClient.ResultCallback {
        /**
         * Counted down by whichever callback fires first, which releases send; a later callback is
         * not waited for.
         */
        final CountDownLatch done = new CountDownLatch(1);
        volatile String data;
        /**
         * -1 means onFailure has not run.
         */
        volatile int code = -1;
        volatile IOException error;

        @Override public void onResponse(String data) { this.data = data; done.countDown(); }
        @Override public void onFailure(int code) { this.code = code; done.countDown(); }
        @Override public void onError(IOException exception) { error = exception; done.countDown(); }
    }
}
