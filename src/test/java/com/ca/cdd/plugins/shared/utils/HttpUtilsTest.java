package com.ca.cdd.plugins.shared.utils;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.ca.cdd.plugins.shared.common.PluginEndpointApiParameters;
import com.ca.cdd.plugins.shared.exceptions.PluginConnectionException;
import com.ca.cdd.plugins.shared.exceptions.PluginInvalidInputException;
import com.ca.cdd.plugins.shared.exceptions.PluginMissingInputException;
import com.ca.cdd.plugins.shared.exceptions.PluginNonJsonException;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;
import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;

import java.io.File;
import java.io.FileInputStream;
import java.io.InputStream;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.security.KeyStore;
import java.util.Collections;
import java.util.Map;
import java.util.concurrent.atomic.AtomicInteger;
import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;
import javax.net.ssl.SSLException;

import org.apache.commons.io.IOUtils;
import org.apache.http.client.HttpResponseException;
import org.json.simple.JSONObject;
import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

class HttpUtilsTest {
    /**
     * Started once in startServer and shared by every test in the class.
     */
    private static HttpServer server;
    /**
     * Built only after start, because the port is chosen by the OS and read back from the bound
     * address.
     */
    private static String baseUrl;
    // what the server saw last
    private static String method;
    /**
     * Each handler call overwrites all four fields, so a test must assert on them right after the
     * call whose request it means, before sending another.
     */
    private static String body;
    private static String authorization;
    private static String trace;

    @BeforeAll
    static void startServer() throws Exception {
        // Port 0 lets the OS pick a free port, and a backlog of 0 asks for the system default.
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        // "/array" serves a JSON array, which getsSingleObjectWithBasicAuthAndHeaders also reads
        // as a single object. "/unauthorized" and "/error" feed the failure test, and "/text"
        // returns a body that is not JSON.
        serve(server, "/object", 200, "{\"id\":1,\"name\":\"one\"}");
        serve(server, "/array", 200, "[{\"id\":1},{\"id\":2}]");
        serve(server, "/echo", 201, "ok");
        serve(server, "/unauthorized", 401, "");
        serve(server, "/error", 500, "boom");
        serve(server, "/text", 200, "not json");
        server.start();
        baseUrl = "http://127.0.0.1:" + server.getAddress().getPort();
    }

    private static void serve(HttpServer httpServer, String path, int status, String responseBody) {
        httpServer.createContext(path, exchange -> {
            method = exchange.getRequestMethod();
            // The whole body is read as UTF-8 so the POST and PUT tests can compare text holding
            // non-ASCII characters.
            body = IOUtils.toString(exchange.getRequestBody(), StandardCharsets.UTF_8);
            authorization = exchange.getRequestHeaders().getFirst("Authorization");
            trace = exchange.getRequestHeaders().getFirst("X-Trace");
            respond(exchange, status, responseBody);
        });
    }

    private static void respond(HttpExchange exchange, int status, String responseBody) throws java.io.IOException {
        byte[] bytes = responseBody.getBytes(StandardCharsets.UTF_8);
        // For sendResponseHeaders, -1 means no body and 0 would mean a chunked body of unknown
        // length. So "" (length 0) is sent as -1, while "ok" is sent with length 2.
        exchange.sendResponseHeaders(status, bytes.length == 0 ? -1 : bytes.length);
        exchange.getResponseBody().write(bytes);
        // Closing the exchange ends the response, so the client sees the end of the body.
        exchange.close();
    }

    @AfterAll
    static void stopServer() {
        // A delay of 0 stops the server without waiting for open exchanges.
        server.stop(0);
    }

    @AfterEach
    void closeClient() throws Exception {
        HttpUtils.closeHttpClient();
    }

    @Test
    void getsSingleObjectWithBasicAuthAndHeaders() throws Throwable {
        JSONObject object = HttpUtils.executeGetSingleObject(baseUrl + "/object", "user", "pass",
                Collections.singletonMap("X-Trace", "abc"));
        assertEquals("one", object.get("name"));
        // The expected value is "Basic " plus the encoded form that
        // masksSecretsAndEncodesCredentials pins for user and pass.
        assertEquals("Basic dXNlcjpwYXNz", authorization);
        assertEquals("abc", trace);

        // "/array" returns two objects, and the single-object call is expected to yield the first.
        // json-simple parses whole numbers as Long, hence 1L.
        assertEquals(1L, HttpUtils.executeGetSingleObject(baseUrl + "/array", "user", "pass").get("id"));
    }

    @Test
    void getsMultipleObjects() throws Throwable {
        // Null user, password and headers are accepted. The result has one entry per array
        // element, here 2.
        assertEquals(2, HttpUtils.executeGetMultipleObjects(baseUrl + "/array", null, null, null).size());
    }

    @Test
    void getsPostsAndPutsToTargetUrl() throws Throwable {
        PluginEndpointApiParameters parameters = new PluginEndpointApiParameters();
        parameters.setTargetUrl(baseUrl + "/echo");
        Map<String, String> headers = Collections.singletonMap("X-Trace", "t1");

        // "/echo" always answers "ok" with status 201, so the checks that follow test only what
        // was sent: the method, the body and the X-Trace header.
        assertEquals("ok", HttpUtils.readResponse(HttpUtils.executeGet(parameters, headers)));
        assertEquals("GET", method);
        assertEquals("t1", trace);
        // The non-ASCII characters check that the body reaches the server unchanged in UTF-8.
        assertEquals("ok", HttpUtils.readResponse(HttpUtils.executePost(parameters, headers, "{\"a\":\"\u00fc\u65e5\"}")));
        assertEquals("POST", method);
        assertEquals("{\"a\":\"\u00fc\u65e5\"}", body);
        assertEquals("ok", HttpUtils.readResponse(HttpUtils.executePut(parameters, headers, "{\"b\":\"\u00fc\u65e5\"}")));
        assertEquals("PUT", method);
        assertEquals("{\"b\":\"\u00fc\u65e5\"}", body);
    }

    @Test
    void goesThroughProxyWithCredentials() throws Throwable {
        // An atomic counter is used because the handler runs on the proxy server's thread, not the
        // test thread.
        AtomicInteger requests = new AtomicInteger();
        HttpServer proxy = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        // The context "/" makes this one handler take every request the client sends through the
        // proxy.
        proxy.createContext("/", exchange -> {
            requests.incrementAndGet();
            String credentials = exchange.getRequestHeaders().getFirst("Proxy-Authorization");
            // A request without the matching Basic credentials gets 407 and a Proxy-Authenticate
            // challenge, which the client is expected to answer with a second request.
            if (!("Basic " + HttpUtils.getEncodedCredentials("puser", "ppass")).equals(credentials)) {
                exchange.getResponseHeaders().add("Proxy-Authenticate", "Basic realm=\"proxy\"");
                respond(exchange, 407, "");
                return;
            }
            respond(exchange, 200, "proxied " + exchange.getRequestURI());
        });
        proxy.start();
        try {
            PluginEndpointApiParameters parameters = new PluginEndpointApiParameters();
            // Names under .invalid never resolve, so a successful response shows the request went
            // through the proxy.
            parameters.setTargetUrl("http://backend.invalid/items");
            parameters.setUseProxy("true");
            parameters.setProxyUrl("http://127.0.0.1:" + proxy.getAddress().getPort());
            parameters.setProxyUsername("puser");
            parameters.setProxyPassword("ppass");
            HttpUtils.initHttpClient(parameters);

            // The proxy echoes the request URI, which holds the full target URL because a client
            // sends absolute URLs to a proxy.
            assertEquals("proxied http://backend.invalid/items",
                    HttpUtils.readResponse(HttpUtils.executeGet(parameters, null)));
            // Two requests: the first has no credentials and gets 407, the second sends them and
            // gets 200.
            assertEquals(2, requests.get());
        } finally {
            proxy.stop(0);
        }
    }

    @Test
    void trustsSelfSignedCertificateOnlyWhenAsked() throws Throwable {
        File keyStoreFile = new File(Files.createTempDirectory("tls").toFile(), "server.p12");
        // The JDK's keytool creates a self-signed RSA key pair, valid one day, in a throwaway
        // PKCS12 store.
        Process keytool = new ProcessBuilder(System.getProperty("java.home") + "/bin/keytool", "-genkeypair",
                "-alias", "server", "-keyalg", "RSA", "-dname", "CN=localhost", "-validity", "1",
                "-storetype", "PKCS12", "-keystore", keyStoreFile.getPath(), "-storepass", "secret")
                .inheritIO().start();
        // An exit code of 0 means the keystore was written. Loading it before then would fail.
        assertEquals(0, keytool.waitFor());
        KeyStore keyStore = KeyStore.getInstance("PKCS12");
        try (InputStream input = new FileInputStream(keyStoreFile)) {
            keyStore.load(input, "secret".toCharArray());
        }
        KeyManagerFactory keyManagers = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
        keyManagers.init(keyStore, "secret".toCharArray());
        SSLContext sslContext = SSLContext.getInstance("TLS");
        // The server needs only key managers to present its certificate. Null trust managers and a
        // null random source select the defaults.
        sslContext.init(keyManagers.getKeyManagers(), null, null);

        HttpsServer httpsServer = HttpsServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        httpsServer.setHttpsConfigurator(new HttpsConfigurator(sslContext));
        httpsServer.createContext("/", exchange -> respond(exchange, 200, "secure"));
        httpsServer.start();
        try {
            PluginEndpointApiParameters parameters = new PluginEndpointApiParameters();
            parameters.setTargetUrl("https://127.0.0.1:" + httpsServer.getAddress().getPort() + "/");
            // With "true", the self-signed certificate must be accepted and the body "secure"
            // read.
            parameters.setTrustAnySSL("true");
            HttpUtils.initHttpClient(parameters);
            assertEquals("secure", HttpUtils.readResponse(HttpUtils.executeGet(parameters, null)));

            // The client is closed and built again so that the changed trustAnySSL value is used.
            HttpUtils.closeHttpClient();
            parameters.setTrustAnySSL("false");
            HttpUtils.initHttpClient(parameters);
            // With "false", default trust does not know the self-signed certificate, so the
            // handshake is expected to fail.
            assertThrows(SSLException.class, () -> HttpUtils.executeGet(parameters, null));
        } finally {
            httpsServer.stop(0);
        }
    }

    @Test
    void turnsFailuresIntoLibraryExceptions() {
        // Status 401 is expected to map to PluginConnectionException with reason UNAUTHORIZED.
        PluginConnectionException unauthorized = assertThrows(PluginConnectionException.class,
                () -> HttpUtils.executeGetSingleObject(baseUrl + "/unauthorized", "user", "wrong"));
        assertTrue(unauthorized.getMessage().contains("UNAUTHORIZED"));

        // Any other error status is expected to surface as HttpResponseException carrying the
        // status code, with the response body "boom" in its message.
        HttpResponseException error = assertThrows(HttpResponseException.class,
                () -> HttpUtils.executeGetSingleObject(baseUrl + "/error", null, null));
        assertEquals(500, error.getStatusCode());
        assertTrue(error.getMessage().contains("boom"));

        // A host that cannot be resolved maps to reason UNKNOWN_HOST.
        PluginConnectionException unknownHost = assertThrows(PluginConnectionException.class,
                () -> HttpUtils.executeGetSingleObject("http://no-such-host.invalid/", null, null));
        assertTrue(unknownHost.getMessage().contains("UNKNOWN_HOST"));

        // A 200 response whose body is "not json" is expected to raise PluginNonJsonException.
        assertThrows(PluginNonJsonException.class,
                () -> HttpUtils.executeGetSingleObject(baseUrl + "/text", null, null));
    }

    @Test
    void rejectsMissingOrMalformedProxyUrl() {
        PluginEndpointApiParameters parameters = new PluginEndpointApiParameters();
        parameters.setUseProxy("true");
        // useProxy is "true" but no proxy URL is set.
        assertThrows(PluginMissingInputException.class, () -> HttpUtils.initHttpClient(parameters));
        parameters.setProxyUrl("not a url");
        // A value that cannot be parsed as a URL is rejected as invalid, not as missing.
        assertThrows(PluginInvalidInputException.class, () -> HttpUtils.initHttpClient(parameters));
    }

    @Test
    void masksSecretsAndEncodesCredentials() {
        // The expected result replaces the first two groups with x and keeps the dashes and the
        // last four characters. A null input gives the text "NULL".
        assertEquals("xxxx-xxxx-1234", HttpUtils.maskString("abcd-efgh-1234"));
        assertEquals("NULL", HttpUtils.maskString(null));
        assertEquals("dXNlcjpwYXNz", HttpUtils.getEncodedCredentials("user", "pass"));
    }
}
