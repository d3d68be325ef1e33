/*
 * Sends GET, PUT and POST requests through one static Apache HttpClient and turns bad status codes
 * into plugin exceptions. initHttpClient builds the shared client from endpoint parameters:
 * timeouts, an optional proxy with credentials, and optional trust-all TLS. Both executeHttpCall
 * overloads build that client lazily if the field is null, then add and log headers, execute the
 * request and validate the status. The username/password overload adds a per-request context with
 * preemptive Basic auth for the target host. The JSON GET helpers parse the body through JsonUtils
 * and then close both the response and the shared client, so the next call builds a new client;
 * responses returned by executeGet, executePut and executePost stay open for the caller to close.
 */
package com.ca.cdd.plugins.shared.utils;

import com.ca.cdd.plugins.shared.common.PluginEndpointApiParameters;
import com.ca.cdd.plugins.shared.exceptions.PluginConnectionException;
import com.ca.cdd.plugins.shared.exceptions.PluginInvalidInputException;
import com.ca.cdd.plugins.shared.exceptions.PluginMissingInputException;

import java.io.IOException;
import java.net.MalformedURLException;
import java.net.URI;
import java.net.URL;
import java.net.UnknownHostException;
import java.nio.charset.StandardCharsets;
import java.util.Arrays;
import java.util.Base64;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.stream.Stream;

import org.apache.commons.lang3.StringUtils;
import org.apache.http.HttpHost;
import org.apache.http.HttpMessage;
import org.apache.http.HttpResponse;
import org.apache.http.ParseException;
import org.apache.http.auth.AuthScope;
import org.apache.http.auth.UsernamePasswordCredentials;
import org.apache.http.client.AuthCache;
import org.apache.http.client.ClientProtocolException;
import org.apache.http.client.CredentialsProvider;
import org.apache.http.client.HttpResponseException;
import org.apache.http.client.config.RequestConfig;
import org.apache.http.client.methods.CloseableHttpResponse;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.client.methods.HttpPut;
import org.apache.http.client.methods.HttpRequestBase;
import org.apache.http.client.methods.HttpUriRequest;
import org.apache.http.client.protocol.HttpClientContext;
import org.apache.http.conn.ssl.NoopHostnameVerifier;
import org.apache.http.conn.ssl.SSLConnectionSocketFactory;
import org.apache.http.conn.ssl.TrustStrategy;
import org.apache.http.entity.ContentType;
import org.apache.http.entity.StringEntity;
import org.apache.http.impl.auth.BasicScheme;
import org.apache.http.impl.client.BasicAuthCache;
import org.apache.http.impl.client.BasicCredentialsProvider;
import org.apache.http.impl.client.CloseableHttpClient;
import org.apache.http.impl.client.HttpClientBuilder;
import org.apache.http.impl.client.HttpClients;
import org.apache.http.ssl.SSLContextBuilder;
import org.apache.http.util.EntityUtils;
import org.json.simple.JSONArray;
import org.json.simple.JSONObject;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Utility methods to help with HTTP calls.
 */
public class HttpUtils {
    private static final Logger logger = LoggerFactory.getLogger(HttpUtils.class);
    // Acceptable HTTP codes
    private static final List<Integer> GoodStatuses = Arrays.asList(200, 202, 201, 204);
    private static final String AUTHORIZATION = "Authorization";
    private static final String PRIVATE_TOKEN = "Private-Token";
    /**
     * Defaults in seconds, used by setTimeoutToAPICall only when the given value is exactly zero;
     * they are multiplied by 1000 there.
     */
    public  static final int DEFAULT_CONNECTION_TIMEOUT = 40;
    public static final int DEFAULT_READ_TIMEOUT = 100;

    // Shared HTTP client
    private static CloseableHttpClient httpClient;

    /**
     * Registering a BasicScheme for the host in the auth cache makes HttpClient send Basic
     * credentials on the first request instead of waiting for a 401 challenge.
     */
    private static AuthCache createAuthCache(HttpHost httpHost){

        // Create AuthCache instance
        AuthCache authCache = new BasicAuthCache();

        // Generate BASIC scheme object and add it to the local auth cache
        BasicScheme basicAuth = new BasicScheme();
        authCache.put(httpHost, basicAuth);
        return authCache;
    }

    private static CredentialsProvider createCredentialsProvider(HttpHost httpHost, String username, String password){
        CredentialsProvider credProvider = null;
        // Returns null unless both username and password are non-blank; createClientContext treats
        // that null as "no authentication".
        if (StringUtils.isNoneBlank(username, password)) {
            // Providing creds for domain
            credProvider = new BasicCredentialsProvider();
            credProvider.setCredentials(new AuthScope(httpHost),
                    new UsernamePasswordCredentials(username, password));
        }
        return credProvider;
    }

    private static HttpClientContext createClientContext(CredentialsProvider credentialsProvider, HttpHost httpHost){
        HttpClientContext httpClientContext =null;
        // When no context is built, httpClient.execute receives null and uses its own default
        // context, so unauthenticated requests carry no auth cache.
        if (credentialsProvider!= null) {
            httpClientContext = HttpClientContext.create();
            httpClientContext.setAuthCache(createAuthCache(httpHost));
            httpClientContext.setCredentialsProvider(credentialsProvider);
        }
        return httpClientContext;
    }

    /**
     *
     * @param connectionTimeOut - connection timeout for connecting a server.
     * @param readTimeOut - The time to return a response.
     * @return  - Builder for RequestConfig.
     */
    private static RequestConfig.Builder setTimeoutToAPICall(int connectionTimeOut ,int readTimeOut){
        // Only zero selects the default; any other value, including a negative one, is used as
        // given. Example: connectionTimeOut 0 and readTimeOut 30 give 40000 ms connect and
        // connection-request timeouts and a 30000 ms socket timeout.
        if(connectionTimeOut == 0) {
            connectionTimeOut = DEFAULT_CONNECTION_TIMEOUT;
        }
        if(readTimeOut == 0){
            readTimeOut = DEFAULT_READ_TIMEOUT;
        }
        logger.debug("Connection timeout set to: [{}] second(s)", connectionTimeOut);
        logger.debug("Connection Request timeout set to: [{}] second(s)", connectionTimeOut);
        logger.debug("Socket/Read timeout set to: [{}] second(s)", readTimeOut);

        // The connection-request timeout, the wait for a pooled connection, reuses the connect
        // timeout value.
        return RequestConfig.custom()
                .setConnectTimeout(connectionTimeOut * 1000) // connection timeout in seconds to convert to ms
                .setConnectionRequestTimeout(connectionTimeOut * 1000) //  connection request timeout in seconds to convert to ms
                .setSocketTimeout(readTimeOut * 1000); // socket read timeout in seconds to convert to ms
    }

    /**
     * Creates and initializes the HTTP client.
     */
    public static void initHttpClient(PluginEndpointApiParameters apiParameters) {
        logger.info("****************Creating HTTP client****************");
        // The proxy must be set on configBuilder before build() is called on the next lines,
        // because the built RequestConfig does not see later changes to the builder;
        // trustAnySSLIfSpecified changes only clientBuilder.
        RequestConfig.Builder configBuilder = setTimeoutToAPICall(apiParameters.getConnectionTimeout(),apiParameters.getReadTimeout());
        HttpClientBuilder clientBuilder = HttpClients.custom();
        addProxyIfSpecified(configBuilder, clientBuilder, apiParameters);
        clientBuilder.setDefaultRequestConfig(configBuilder.build());
        trustAnySSLIfSpecified(clientBuilder, apiParameters);
        httpClient = clientBuilder.build();
    }

    /**
     * Closes HTTP client.
     * @throws IOException exception on close
     */
    public static void closeHttpClient()
            throws IOException {
        if (httpClient != null) {
            logger.debug("****************Closing HTTP client****************");
            httpClient.close();
            // a closed client cannot be reused, so let the next call create a new one
            httpClient = null;
        }
    }

    private static void trustAnySSLIfSpecified(HttpClientBuilder clientBuilder, PluginEndpointApiParameters apiParameters){
        // Boolean.parseBoolean is true only for "true" in any case; null or any other text keeps
        // the default TLS handling.
        boolean trustAnySSLCertificate = Boolean.parseBoolean(apiParameters.getTrustAnySSL());
        logger.debug("Trust any SSL Certificate: [{}]", trustAnySSLCertificate);
        if(!trustAnySSLCertificate){
            logger.info("Using default Http Client.");
            return;
        }

        logger.info("Using Trust any SSL Certificate Http Client.");
        try {
            // Any failure building the TLS context becomes a RuntimeException carrying only the
            // original message.
            clientBuilder.setSSLSocketFactory(createSSLConnectionFactory());
        } catch (Exception e) {
            throw new RuntimeException(String.format("An error occurred while trying to trust any SSL connection. Error is: [%s]", e.getMessage()));
        }
    }

    private static void addProxyIfSpecified(RequestConfig.Builder configBuilder, HttpClientBuilder clientBuilder, PluginEndpointApiParameters apiParameters){
        // Parsed the same way as the trust flag, so a null or unrecognised value means no proxy.
        boolean useProxy = Boolean.parseBoolean(apiParameters.getUseProxy());
        logger.info("Use proxy: [{}].", useProxy);
        if(useProxy){
            String proxyUrl = apiParameters.getProxyUrl();
            if(StringUtils.isBlank(proxyUrl)){
                throw new PluginMissingInputException("proxyUrl");
            }
            try {
                URL pUrl = new URL(proxyUrl);
                // getPort() is -1 when the URL gives no port, and HttpHost then uses the scheme's
                // default port. This constructor always uses the http scheme, whatever scheme the
                // proxy URL has.
                HttpHost proxyHost = new HttpHost(pUrl.getHost(), pUrl.getPort());
                configBuilder.setProxy(proxyHost);
                logger.debug("Proxy: [{}] added to client.", proxyHost);

                String proxyUsername = apiParameters.getProxyUsername();
                String proxyPassword = apiParameters.getProxyPassword();
                // Set proxy credentials, if exist
                if (StringUtils.isNoneBlank(proxyUsername,proxyPassword)) {
                    // The credentials are scoped to the proxy host and port and set as the
                    // client's default provider, so they apply to every request sent through this
                    // client.
                    clientBuilder.setDefaultCredentialsProvider(
                            createCredentialsProvider(proxyHost, proxyUsername, proxyPassword));
                    logger.debug("Proxy credentials: [{}/{}] added to client.", proxyUsername, "******");
                }
            } catch (MalformedURLException e) {
                throw new PluginInvalidInputException("Proxy URL", proxyUrl, PluginInvalidInputException.InvalidationReason.MALFORMED_URL);
            }
        }
    }

    /**
     * The trust strategy accepts every certificate chain and NoopHostnameVerifier accepts every
     * host name, so TLS connections succeed whatever certificate the server presents.
     */
    private static SSLConnectionSocketFactory createSSLConnectionFactory() throws Exception {
        logger.debug("Creating custom SSL Connection Factory...");
        SSLContextBuilder builder = new SSLContextBuilder();
        logger.debug("Setting Trust Any/All Strategy. Disabling Hostname Verification.");
        TrustStrategy trustAllStrategy = (cert, authType) -> true;
        builder.loadTrustMaterial(null, trustAllStrategy);
        return new SSLConnectionSocketFactory(builder.build(), new NoopHostnameVerifier());
    }

    /**
     * addHeader appends, so a header that already exists on the request gets a second value. The
     * log then lists every header on the request, not only the new ones, and masks Authorization
     * and Private-Token values in any letter case. A null map adds and logs nothing.
     */
    private static void addHeaders(HttpMessage requestMessage, Map<String, String> headers){
        if (headers != null) {
            headers.forEach(requestMessage::addHeader);
            Stream.of(requestMessage.getAllHeaders()).map(
                    header ->
                            (!header.getName().equalsIgnoreCase(AUTHORIZATION) && !header.getName().equalsIgnoreCase(PRIVATE_TOKEN))
                                    ? header.getName() + ": " + header.getValue()
                                    : header.getName() + ": " + maskString(header.getValue()) // mask auth header
            ).forEach(headerString -> logger.info("Header: {}", headerString));
        }
    }

    /**
     * Masks all but the last four characters of the input, keeping dashes.
     */
    public static String maskString(String input) {
        // A null input gives the literal "NULL" instead of throwing.
        if (input == null) {
            return "NULL";
        }
        // Each character that is not a dash and has at least four characters after it becomes "x".
        // Example: "abcd-efgh12" becomes "xxxx-xxgh12". Inputs of four characters or fewer are
        // returned unchanged.
        return input.replaceAll("[^-](?=.{4})", "x");
    }

    /**
     * Headers are added before the client exists. If no client exists yet, it is built from a
     * default-constructed parameters object, and the request's own settings play no part in it.
     */
    private static CloseableHttpResponse executeHttpCall(HttpUriRequest request, String username, String password,
                                                         Map<String, String> headers)
            throws Throwable {

        URI requestUri = request.getURI();
        logger.info("Execute '{}' request to url '{}'", request.getMethod(), requestUri.toASCIIString());
        //Add headers to Request Message.
        addHeaders(request, headers);
        if(null  == httpClient){
            initHttpClient(new PluginEndpointApiParameters());
        }
        // Execute HTTP client method:
        CloseableHttpResponse response;
        // The host, port and scheme come from the request URI, so the auth cache entry and
        // credential scope match exactly the server being called.
        HttpHost httpHost = new HttpHost(requestUri.getHost(), requestUri.getPort(), requestUri.getScheme());
        CredentialsProvider credentialsProvider = createCredentialsProvider(httpHost,username,password);
        HttpClientContext httpClientContext = createClientContext(credentialsProvider,httpHost);
        try {
            response = httpClient.execute(request, httpClientContext);

            // This throws on any status other than 200, 201, 202 or 204, so a response is returned
            // only for those codes.
            validateResponseCodeIsOk(response, requestUri.toASCIIString());
            logger.debug("Response: [{}]", response.getStatusLine());

        } catch (UnknownHostException e) {
            logger.error("Unknown host '{}'", e.getMessage());
            throw new PluginConnectionException(requestUri.toASCIIString(), PluginConnectionException.ConnectionErrorReason.UNKNOWN_HOST);
        } catch (ClientProtocolException e) {
            // An empty-message ClientProtocolException that has a cause is unwrapped, so callers
            // see the underlying error; this is why the method declares Throwable.
            if (StringUtils.isEmpty(e.getMessage()) && e.getCause() != null) {
                throw e.getCause();
            }
            throw e;
        }

        return response;
    }

    /**
     * This overload passes no per-request context, so authentication comes only from the headers
     * or from the client's default proxy credentials. apiParameters configure the client only when
     * none exists yet; an existing client keeps the settings it was built with.
     */
    private static CloseableHttpResponse executeHttpCall(HttpRequestBase request, PluginEndpointApiParameters apiParameters, Map<String, String> headers)
            throws Throwable {

        URI requestUri = request.getURI();
        logger.info("Execute '{}' request to url '{}'", request.getMethod(), requestUri.toASCIIString());
        //Add headers to Request Message.
        addHeaders(request, headers);
        if(null  == httpClient){
            initHttpClient(apiParameters);
        }
        // Execute HTTP client method:
        CloseableHttpResponse response;

        try {
            response = httpClient.execute(request);

            validateResponseCodeIsOk(response, requestUri.toASCIIString());
            logger.debug("Response: [{}]", response.getStatusLine());

        } catch (UnknownHostException e) {
            logger.error("Unknown host '{}'", e.getMessage());
            throw new PluginConnectionException(requestUri.toASCIIString(), PluginConnectionException.ConnectionErrorReason.UNKNOWN_HOST);
        } catch (ClientProtocolException e) {
            if (StringUtils.isEmpty(e.getMessage()) && e.getCause() != null) {
                throw e.getCause();
            }
            throw e;
        }

        return response;
    }

    /**
     * Produces the value for a Basic Authorization header. Example: "a" and "b" become "a:b",
     * whose UTF-8 bytes encode to "YTpi". A null argument becomes the text "null" through string
     * concatenation.
     */
    public static String getEncodedCredentials(String username, String password) {
        String credentials = username + ":" + password;
        return Base64.getEncoder().encodeToString(credentials.getBytes(StandardCharsets.UTF_8));
    }

    private static void validateResponseCodeIsOk(HttpResponse response, String url) throws IOException {
        // check the status code of the response
        int responseStatusCode = response.getStatusLine().getStatusCode();

        // A 401 is checked first. Its body is discarded, not logged, and it is reported as a
        // PluginConnectionException instead of an HttpResponseException.
        if (responseStatusCode == 401) {
            String errorMsg = "Received HTTP status code: [" + responseStatusCode + "], " + PluginConnectionException.ConnectionErrorReason.UNAUTHORIZED;
            logger.error(errorMsg);
            EntityUtils.consumeQuietly(response.getEntity());

            throw new PluginConnectionException(url, PluginConnectionException.ConnectionErrorReason.UNAUTHORIZED);
        }

        if (!GoodStatuses.contains(responseStatusCode)) {
            // The body is read here for the log and the exception text. It may be null if reading
            // fails, and then "null" appears in the message.
            String errorResponse = readResponse(response);
            String errorMsg = "Received HTTP status code: [" + responseStatusCode + "], Response: [" + errorResponse + "]";
            logger.error(errorMsg);

            throw new HttpResponseException(responseStatusCode,
                    response.getStatusLine().getReasonPhrase() + ", Details: [" + errorResponse + "]");
        }
    }

    /**
     * Reads response in the form of String.
     * @param response the HTTP response to read
     * @return the response body, or null if it could not be read
     */
    public static String readResponse(HttpResponse response) {
        try {
            // EntityUtils.toString consumes the entity, so the body cannot be read again after
            // this call. On a parse or read error, the error is logged and null is returned.
            return EntityUtils.toString(response.getEntity());
        } catch (ParseException | IOException e) {
            logger.error("An error occurred while trying to read response: [{}] [{}]", e.getMessage(), e);
        }

        return null;
    }

    private static CloseableHttpResponse executeGet(String url, String username, String password,
                                                    Map<String, String> headers) throws Throwable {

        HttpGet httpGet = new HttpGet(url);
        return executeHttpCall(httpGet, username, password, headers);
    }

    /**
     * The body is sent as application/json and logged at debug level. The caller must close the
     * returned response.
     */
    public static CloseableHttpResponse executePut(PluginEndpointApiParameters apiParameters, Map<String, String> headers, String jsonBody) throws Throwable {

        HttpPut httpPut = new HttpPut(apiParameters.getTargetUrl());
        httpPut.setEntity(new StringEntity(jsonBody, ContentType.APPLICATION_JSON));
        logger.debug("Request Body: [{}]", jsonBody);

        return executeHttpCall(httpPut, apiParameters, headers);
    }

    public static CloseableHttpResponse executePost(PluginEndpointApiParameters apiParameters, Map<String, String> headers, String jsonBody) throws Throwable {

        HttpPost httpPost = new HttpPost(apiParameters.getTargetUrl());
        httpPost.setEntity(new StringEntity(jsonBody, ContentType.APPLICATION_JSON));
        logger.debug("Request Body: [{}]", jsonBody);
        return executeHttpCall(httpPost, apiParameters, headers);
    }

    /**
     * The finally block closes the response and the shared client on every path, including
     * exceptions. The next request therefore rebuilds the client from default parameters.
     * JsonUtils also closes the content stream.
     */
    public static JSONObject executeGetSingleObject(String url, String username, String password, Map<String, String> headers) throws Throwable {
        CloseableHttpResponse response = null;

        try {
            response = executeGet(url, username, password, headers);

            if (null == response) {
                return null;
            }

            // If the body is a top-level array, the result is its first element, as long as that
            // element is an object.
            return JsonUtils.jsonObjectFromInputStream(response.getEntity().getContent());
        } finally {
            if (null != response) {
                response.close();
            }
            closeHttpClient();
        }
    }

    /**
     * Uses the target URL from the parameters. The response is returned open, and the shared
     * client stays open.
     */
    public static CloseableHttpResponse executeGet(PluginEndpointApiParameters apiParameters,
                                                    Map<String, String> headers) throws Throwable {

        HttpGet httpGet = new HttpGet(apiParameters.getTargetUrl());
        return executeHttpCall(httpGet, apiParameters, headers);
    }

    public static JSONObject executeGetSingleObject(String url, String username, String password) throws Throwable {
        // Sends no extra headers.
        return executeGetSingleObject(url, username, password, Collections.emptyMap());
    }

    /**
     * Same cleanup as executeGetSingleObject, but the body must be a top-level JSON array, even an
     * empty one.
     */
    public static JSONArray executeGetMultipleObjects(String url, String username, String password, Map<String, String> headers) throws Throwable {
        CloseableHttpResponse response = null;

        try {
            response = executeGet(url, username, password, headers);

            return JsonUtils.jsonArrayFromInputStream(response.getEntity().getContent());
        } finally {
            if (null != response) {
                response.close();
            }
            closeHttpClient();
        }
    }
}
