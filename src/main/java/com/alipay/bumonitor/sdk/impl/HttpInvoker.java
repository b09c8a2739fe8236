/*
 * Sends HTTP GET, form POST and multipart upload requests through one pooled Apache HttpClient
 * that the static initializer builds once and all threads share. Each request method builds its
 * request, adds headers through setCustomHeaders and parameters through buildParamList, and sets
 * its own timeouts. It then runs the request up to RETRY_TIMES times, repeating only on
 * IOExceptions that retryable accepts. The response is returned unread, and the caller must close
 * it to give the connection back to the pool. A daemon thread sweeps dead connections from the
 * pool every 7717 ms, and a shutdown hook closes the client when the JVM exits.
 */
package com.alipay.bumonitor.sdk.impl;

import com.alibaba.fastjson.JSON;
import com.alipay.bumonitor.sdk.BumonitorSdkException;
import com.google.common.io.ByteStreams;

import java.io.IOException;
import java.io.InputStream;
import java.net.UnknownHostException;
import java.nio.charset.Charset;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Map;
import java.util.concurrent.TimeUnit;

import org.apache.http.HttpEntity;
import org.apache.http.HttpMessage;
import org.apache.http.HttpVersion;
import org.apache.http.NameValuePair;
import org.apache.http.NoHttpResponseException;
import org.apache.http.client.ClientProtocolException;
import org.apache.http.client.config.CookieSpecs;
import org.apache.http.client.config.RequestConfig;
import org.apache.http.client.entity.UrlEncodedFormEntity;
import org.apache.http.client.methods.CloseableHttpResponse;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.client.utils.URIBuilder;
import org.apache.http.config.ConnectionConfig;
import org.apache.http.config.Registry;
import org.apache.http.config.RegistryBuilder;
import org.apache.http.config.SocketConfig;
import org.apache.http.conn.ConnectTimeoutException;
import org.apache.http.conn.socket.ConnectionSocketFactory;
import org.apache.http.conn.socket.PlainConnectionSocketFactory;
import org.apache.http.conn.ssl.DefaultHostnameVerifier;
import org.apache.http.conn.ssl.NoopHostnameVerifier;
import org.apache.http.conn.ssl.SSLConnectionSocketFactory;
import org.apache.http.conn.util.PublicSuffixMatcherLoader;
import org.apache.http.entity.ContentType;
import org.apache.http.entity.mime.MultipartEntityBuilder;
import org.apache.http.entity.mime.content.ByteArrayBody;
import org.apache.http.impl.client.CloseableHttpClient;
import org.apache.http.impl.client.DefaultClientConnectionReuseStrategy;
import org.apache.http.impl.client.DefaultConnectionKeepAliveStrategy;
import org.apache.http.impl.client.HttpClientBuilder;
import org.apache.http.impl.client.HttpClients;
import org.apache.http.impl.conn.PoolingHttpClientConnectionManager;
import org.apache.http.message.BasicNameValuePair;
import org.apache.http.protocol.HTTP;
import org.apache.http.ssl.SSLContexts;

/**
 * http 工具
 *
 */
public class HttpInvoker {

    /**
     * Counts every attempt, the first one included: with 3, execute runs at most three times, and
     * no delay is added between attempts.
     */
    private static final int                          RETRY_TIMES        = 3;

    /**
     * 读取服务器响应的超时时间
     */
    private static final int                          DFT_SO_TIMEOUT     = 3000;

    /**
     * 创建连接的超时时间
     */
    private static final int                          DFT_CON_TIMEOUT    = 5000;

    /**
     * Created once in the static block and closed only by the shutdown hook, so a request made
     * during JVM shutdown can find it already closed.
     */
    private static final CloseableHttpClient          httpClient;

    static {
        // The client's own automatic retries are turned off, so the loops in post, get and
        // fileUploadPost are the only retry logic.
        HttpClientBuilder builder = HttpClients.custom();
        // 禁用cookie管理
        builder.disableCookieManagement();
        // 禁用重定向
        builder.disableRedirectHandling();
        // 禁用自动从异常中恢复
        builder.disableAutomaticRetries();
        // 连接复用策略
        builder.setConnectionReuseStrategy(DefaultClientConnectionReuseStrategy.INSTANCE);

        // Defaults for requests that set no config of their own; post, get and fileUploadPost
        // replace them per request with the caller's connect and read timeouts, keeping the
        // 1000 ms connection request timeout.
        builder.setDefaultRequestConfig(RequestConfig.custom()
            .setAuthenticationEnabled(false)
            .setCircularRedirectsAllowed(false)
            .setSocketTimeout(DFT_SO_TIMEOUT)
            .setConnectTimeout(DFT_CON_TIMEOUT)
            .setConnectionRequestTimeout(1000)
            .setRedirectsEnabled(false)
            .setCookieSpec(CookieSpecs.IGNORE_COOKIES)
            .build());

        // Keeps a connection alive for as long as the server's Keep-Alive header allows, or with
        // no time limit when that header is absent; the pool's 15 s lifetime and the sweeper still
        // limit reuse.
        builder.setKeepAliveStrategy(DefaultConnectionKeepAliveStrategy.INSTANCE);

        builder.setUserAgent("BumonitorSDK/1.0");

        // The https factory is made once here, so SdkConfig.HTTPS_HOSTNAME_VERIFY_IGNORE is read a
        // single time when the class loads, and changing it later has no effect on this client.
        Registry<ConnectionSocketFactory> fact = RegistryBuilder.<ConnectionSocketFactory> create()
            .register("http", PlainConnectionSocketFactory.getSocketFactory())
            .register("https", createSslSocksFactory())
            .build();

        // Used twice, as the time-to-live of every pooled connection and as the idle limit in the
        // sweeper; it must stay effectively final because the anonymous Runnable captures it.
        int conExpire = 15;

        // The three nulls leave the library's default connection factory, port resolver and DNS
        // resolver in place; no connection is reused more than 15 s after it was opened.
        final PoolingHttpClientConnectionManager cm = new PoolingHttpClientConnectionManager(fact,
            null, null, null, conExpire, TimeUnit.SECONDS);
        cm.setDefaultConnectionConfig(ConnectionConfig.DEFAULT);
        // With 1024 per route and 8192 in total, eight routes can be at their per-route limit at
        // once before the total limit blocks new leases.
        cm.setDefaultMaxPerRoute(1024);
        // Sets the socket-level read timeout of 3000 ms; the per-request socket timeout that each
        // request method sets takes its place.
        cm.setDefaultSocketConfig(SocketConfig.custom().setSoKeepAlive(true)
            .setSoTimeout(DFT_SO_TIMEOUT).setTcpNoDelay(true).build());
        cm.setMaxTotal(8192);
        // A negative value turns off the staleness check when a connection is leased, so a dead
        // connection is caught only by the 15 s lifetime, the sweeper, or a failed request.
        cm.setValidateAfterInactivity(-1);

        // The manager is marked as not shared, so closing httpClient also shuts down this pool.
        builder.setConnectionManager(cm);
        // 不共享
        builder.setConnectionManagerShared(false);

        // From here on the configuration is fixed for the life of the class.
        httpClient = builder.build();

        // 定期清理过期和空闲的连接
        Thread staleCheckThread = new Thread(new Runnable() {

            @Override
            public void run() {
                // The loop has no exit and runs until the JVM stops.
                for (;;) {
                    // Every exception is ignored, including InterruptedException, so an interrupt
                    // does not stop the sweeping.
                    try {
                        // An idle connection lasts at least 15 s and at most about 22.7 s, which
                        // is 15 s plus one 7.717 s sweep interval, before it is closed.
                        Thread.sleep(7717);
                        // Closes connections that have passed their 15 s lifetime or the
                        // keep-alive time the server gave.
                        cm.closeExpiredConnections();
                        cm.closeIdleConnections(conExpire, TimeUnit.SECONDS);
                    } catch (Exception x) {
                        // ignore
                    }
                }
            }
        }, "HttpInvoker-connection-stale-check-thread");
        // As a daemon thread it does not keep the JVM alive after the other threads end.
        staleCheckThread.setDaemon(true);
        staleCheckThread.start();

        // 关闭钩子：退出时关闭 httpClient
        Runtime.getRuntime().addShutdownHook(new Thread(new Runnable() {
            @Override
            public void run() {
                try {
                    // Closing the client also shuts down the pool, because the manager is not
                    // shared.
                    httpClient.close();
                } catch (IOException e) {
                    // A failure to close is only logged, and only when debug logging is on.
                    if (SdkConfig.LOGGER.isDebugEnabled()) {
                        SdkConfig.LOGGER.debug("", e);
                    }
                }
            }
        }, "Asa-SDK-HttpInvoker-shutdown-thread"));
    }

    /**
     * Uses the default SSL context, so trust comes from the JVM's default trust store; the
     * hostname check is turned off or done by the public-suffix-aware default verifier, as
     * SdkConfig says.
     */
    private static ConnectionSocketFactory createSslSocksFactory() {

        return new SSLConnectionSocketFactory(SSLContexts.createDefault(),
            // 是否忽略验证主机名
            SdkConfig.HTTPS_HOSTNAME_VERIFY_IGNORE ? NoopHostnameVerifier.INSTANCE
                : new DefaultHostnameVerifier(PublicSuffixMatcherLoader.getDefault()));
    }

    /**
     * Sends params as an application/x-www-form-urlencoded body; the timeouts are in milliseconds,
     * and requestEncoding names the charset of the body.
     */
    public static CloseableHttpResponse post(String url, Map<String, ?> params,
                                             Map<String, Object> customHeaders, int conTimeout,
                                             int readTimeout, String requestEncoding)
                                                                                     throws BumonitorSdkException {
        HttpPost post = new HttpPost(url);
        post.setProtocolVersion(HttpVersion.HTTP_1_1);
        // Asks the server to keep the connection open so that it can return to the pool.
        post.setHeader(HTTP.CONN_DIRECTIVE, HTTP.CONN_KEEP_ALIVE);
        setCustomHeaders(post, customHeaders);

        UrlEncodedFormEntity entity;
        try {
            // A null or empty params map gives an empty body; an unknown encoding name fails here
            // and is wrapped in BumonitorSdkException before anything is sent.
            entity = new UrlEncodedFormEntity(buildParamList(params), requestEncoding);
        } catch (Exception e) {
            throw new BumonitorSdkException(e);
        }
        post.setEntity(entity);

        // A wait of at most 1000 ms for a free pooled connection; running out of time raises
        // ConnectionPoolTimeoutException, which is a ConnectTimeoutException, so retryable accepts
        // it.
        post.setConfig(RequestConfig.custom().setConnectTimeout(conTimeout)
            .setSocketTimeout(readTimeout).setConnectionRequestTimeout(1000).build());

        // Keeps the last retryable failure so that it becomes the cause of the final exception.
        Exception retryableEx = null;

        // The same request object is run again on each attempt; the form entity is repeatable, so
        // every attempt sends the full body.
        for (int i = 0; i < RETRY_TIMES; i++) {
            try {
                return httpClient.execute(post);
            } catch (ClientProtocolException e) {
                // Protocol errors end the call at once without another attempt; the message holds
                // the params and headers as fastjson JSON, so their values show up in logs.
                throw new BumonitorSdkException("Error posting url: " + url + ", params: "
                                           + JSON.toJSONString(params) + ", custom headers: "
                                           + JSON.toJSONString(customHeaders) + ", conTimeout: "
                                           + conTimeout + ", readTimeout: " + readTimeout
                                           + ", encoding: " + requestEncoding + ".", e);
            } catch (IOException e) {
                // Accepted failures are recorded and the loop goes straight on to the next
                // attempt.
                if (retryable(e)) {
                    retryableEx = e;
                } else {
                    throw new BumonitorSdkException("Error posting url: " + url + ", params: "
                                               + JSON.toJSONString(params) + ", custom headers: "
                                               + JSON.toJSONString(customHeaders)
                                               + ", conTimeout: " + conTimeout + ", readTimeout: "
                                               + readTimeout + ", encoding: " + requestEncoding
                                               + ".", e);
                }
            }
        }

        // Reached only after all three attempts failed with retryable errors.
        throw new BumonitorSdkException("Excepion thrown at last after retried " + RETRY_TIMES
                                   + " times. Url: " + url + ", params: " + JSON.toJSONString(params)
                                   + ", custom headers: " + JSON.toJSONString(customHeaders)
                                   + ", conTimeout: " + conTimeout + ", readTimeout: " + readTimeout
                                   + ", encoding: " + requestEncoding + ".", retryableEx);
    }

    /**
     * Adds params to the query string of url; conTimeout and readTimeout are in milliseconds.
     */
    public static CloseableHttpResponse get(String url, Map<String, ?> params,
                                            Map<String, Object> customHeaders, int conTimeout,
                                            int readTimeout, String requestEncoding)
                                                                                    throws BumonitorSdkException {
        try {
            URIBuilder builder = new URIBuilder(url);
            builder.addParameters(buildParamList(params));
            // Charset.forName throws an unchecked exception for an unknown name; the catch below
            // wraps it in BumonitorSdkException.
            builder.setCharset(Charset.forName(requestEncoding));
            // The full URL with its query replaces the argument, so the error messages below
            // report it and leave params out.
            url = builder.toString();
        } catch (Exception e) {
            throw new BumonitorSdkException(e);
        }

        HttpGet get = new HttpGet(url);
        get.setProtocolVersion(HttpVersion.HTTP_1_1);
        get.setHeader(HTTP.CONN_DIRECTIVE, HTTP.CONN_KEEP_ALIVE);
        setCustomHeaders(get, customHeaders);

        get.setConfig(RequestConfig.custom().setConnectTimeout(conTimeout)
            .setSocketTimeout(readTimeout).setConnectionRequestTimeout(1000).build());

        Exception retryableEx = null;
        for (int i = 0; i < RETRY_TIMES; i++) {
            try {
                return httpClient.execute(get);
            } catch (ClientProtocolException e) {
                throw new BumonitorSdkException("Error requesting url: " + url + ", custom headers: "
                                           + JSON.toJSONString(customHeaders) + ", conTimeout: "
                                           + conTimeout + ", readTimeout: " + readTimeout
                                           + ", encoding: " + requestEncoding + ".", e);
            } catch (IOException e) {
                if (retryable(e)) {
                    retryableEx = e;
                } else {
                    throw new BumonitorSdkException("Error requesting url: " + url + ", custom headers: "
                                               + JSON.toJSONString(customHeaders) + ", conTimeout: "
                                               + conTimeout + ", readTimeout: " + readTimeout
                                               + ", encoding: " + requestEncoding + ".", e);
                }
            }
        }

        throw new BumonitorSdkException("Excepion thrown at last after retried " + RETRY_TIMES
                                   + " times. Url: " + url + ", custom headers: "
                                   + JSON.toJSONString(customHeaders) + ", conTimeout: " + conTimeout
                                   + ", readTimeout: " + readTimeout + ", encoding: " + requestEncoding
                                   + ".", retryableEx);
    }

    /**
     * queryParams go into the URL and the stream goes into one multipart part named
     * filePartParamName; the stream is read to its end, and closing it stays with the caller.
     */
    public static CloseableHttpResponse fileUploadPost(String url, Map<String, ?> queryParams,
                                                       String filePartParamName, String fileName,
                                                       InputStream fileData,
                                                       Map<String, Object> customHeaders,
                                                       int conTimeout, int readTimeout,
                                                       String requestEncoding)
                                                                               throws BumonitorSdkException {
        try {
            URIBuilder builder = new URIBuilder(url);
            builder.addParameters(buildParamList(queryParams));
            // The charset applies only to query parameter encoding here; the multipart charset is
            // set on its own below.
            builder.setCharset(Charset.forName(requestEncoding));
            url = builder.toString();
        } catch (Exception e) {
            throw new BumonitorSdkException(e);
        }

        HttpPost post = new HttpPost(url);
        post.setProtocolVersion(HttpVersion.HTTP_1_1);
        post.setHeader(HTTP.CONN_DIRECTIVE, HTTP.CONN_KEEP_ALIVE);
        setCustomHeaders(post, customHeaders);

        HttpEntity entity;
        try {
            // The file is read into memory first, so the entity can be repeated and a retry sends
            // the whole file again.
            entity = MultipartEntityBuilder.create()
                .setCharset(Charset.forName(requestEncoding))
                .addPart(
                    filePartParamName,
                    new ByteArrayBody(ByteStreams.toByteArray(fileData),
                        ContentType.APPLICATION_OCTET_STREAM, fileName))
                .build();
        } catch (Exception e) {
            // A failure while reading the stream is wrapped here, before any request is made.
            throw new BumonitorSdkException(e);
        }

        post.setEntity(entity);

        post.setConfig(RequestConfig.custom().setConnectTimeout(conTimeout)
            .setSocketTimeout(readTimeout).setConnectionRequestTimeout(1000).build());

        Exception retryableEx = null;
        for (int i = 0; i < RETRY_TIMES; i++) {
            try {
                return httpClient.execute(post);
            } catch (ClientProtocolException e) {
                throw new BumonitorSdkException("Error uploading file, url: " + url
                                           + ", custom headers: " + JSON.toJSONString(customHeaders)
                                           + ", file param name: " + filePartParamName + ", file name: "
                                           + fileName + ", conTimeout: " + conTimeout + ", readTimeout: "
                                           + readTimeout + ", encoding: " + requestEncoding + ".", e);
            } catch (IOException e) {
                if (retryable(e)) {
                    retryableEx = e;
                } else {
                    throw new BumonitorSdkException("Error uploading file, url: " + url
                                               + ", custom headers: " + JSON.toJSONString(customHeaders)
                                               + ", file param name: " + filePartParamName
                                               + ", file name: " + fileName + ", conTimeout: "
                                               + conTimeout + ", readTimeout: " + readTimeout
                                               + ", encoding: " + requestEncoding + ".", e);
                }
            }
        }

        throw new BumonitorSdkException("Excepion thrown at last after retried " + RETRY_TIMES
                                   + " times when uploading file. Url: " + url + ", custom headers: "
                                   + JSON.toJSONString(customHeaders) + ", file param name: "
                                   + filePartParamName + ", file name: " + fileName + ", conTimeout: "
                                   + conTimeout + ", readTimeout: " + readTimeout + ", encoding: "
                                   + requestEncoding + ".", retryableEx);

    }

    /**
     * Turns a map into name/value pairs in the map's iteration order; an Object[] value gives one
     * pair per element, so {"id": [1, 2]} becomes id=1 and id=2. Other values go through
     * String.valueOf, so a null value is sent as the text "null".
     */
    private static List<NameValuePair> buildParamList(Map<String, ?> params) {
        List<NameValuePair> ret = new ArrayList<NameValuePair>();
        if (params == null || params.isEmpty()) {
            return ret;
        }

        for (Map.Entry<String, ?> e : params.entrySet()) {
            Object v = e.getValue();
            if (v instanceof Object[]) {
                for (Object o : (Object[]) v) {
                    ret.add(new BasicNameValuePair(e.getKey(), String.valueOf(o)));
                }
            } else {
                ret.add(new BasicNameValuePair(e.getKey(), String.valueOf(v)));
            }
        }

        return ret;
    }

    /**
     * Uses addHeader, not setHeader, so an entry named like a header already on the request, such
     * as Connection, adds a second header instead of replacing it. A String[] value is joined with
     * commas, so ["a", "b"] becomes "a,b".
     */
    private static void setCustomHeaders(HttpMessage msg, Map<String, Object> customHeaders) {
        if (customHeaders == null || customHeaders.isEmpty()) {
            return;
        }

        for (Map.Entry<String, Object> p : customHeaders.entrySet()) {
            Object v = p.getValue();
            if (v instanceof String[]) {
                msg.addHeader(p.getKey(), StringUtil.join(Arrays.asList((String[]) v), ','));
            } else {
                msg.addHeader(p.getKey(), String.valueOf(v));
            }
        }
    }

    /**
     * Retries only when no response came, the connect or pool wait timed out, or the host did not
     * resolve; the last test also catches other IOExceptions whose message contains
     * "java.net.UnknownHostException". A read timeout is a SocketTimeoutException, which is none
     * of these, so it fails at once.
     */
    private static boolean retryable(IOException e) {
        return e instanceof NoHttpResponseException
               || e instanceof ConnectTimeoutException
               || e instanceof UnknownHostException
               || (e.getMessage() != null && e.getMessage().contains(
                   "java.net.UnknownHostException"));
    }
}
