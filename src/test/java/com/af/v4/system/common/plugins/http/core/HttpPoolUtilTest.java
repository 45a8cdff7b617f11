/*
 * Starts a plain HTTP server and a self-signed HTTPS server on loopback that echo each request's
 * Content-Type, X-Token and body, then calls the sync, form and async pool utilities against them.
 * Replies are compared as exact strings, and missing headers show up as "null". A 404 path and an
 * unused port cover the error mappings. The async paths are bridged to CompletableFuture so each
 * check can wait with a timeout.
 */
package com.af.v4.system.common.plugins.http.core;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;

import com.sun.net.httpserver.HttpServer;
import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;

import java.io.File;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.security.KeyStore;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;

import org.apache.hc.client5.http.async.methods.SimpleHttpRequest;
import org.apache.hc.client5.http.async.methods.SimpleHttpResponse;
import org.apache.hc.client5.http.classic.methods.HttpPost;
import org.apache.hc.client5.http.impl.async.CloseableHttpAsyncClient;
import org.apache.hc.client5.http.ssl.DefaultClientTlsStrategy;
import org.apache.hc.client5.http.ssl.NoopHostnameVerifier;
import org.apache.hc.client5.http.ssl.SSLConnectionSocketFactory;
import org.apache.hc.core5.concurrent.FutureCallback;
import org.apache.hc.core5.ssl.SSLContexts;
import org.json.JSONObject;
import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

/**
 * 对本机HTTP及自签名HTTPS服务的请求测试
 */
class HttpPoolUtilTest {

  /**
   * Server-side log of every reply built, used where no client callback is available to observe
   * the result.
   */
  private static final BlockingQueue<String> RECEIVED = new LinkedBlockingQueue<>();

  private static HttpServer http;

  private static HttpsServer https;

  private static SSLContext clientContext;

  @BeforeAll
  static void startServers() throws Exception {
    // The key store goes into a fresh temp directory, and the keytool of the running JDK fills it
    // with a new RSA key pair whose certificate has CN=localhost.
    File keystore = new File(Files.createTempDirectory("http-test").toFile(), "server.p12");
    Process keytool = new ProcessBuilder(System.getProperty("java.home") + "/bin/keytool",
        "-genkeypair", "-alias", "server", "-keyalg", "RSA", "-dname", "CN=localhost",
        "-storetype", "PKCS12", "-keystore", keystore.getPath(), "-storepass", "changeit")
        .inheritIO().start();
    // Requires keytool to exit with 0 before the store is loaded; otherwise the file may be
    // missing or incomplete.
    assertEquals(0, keytool.waitFor());
    KeyStore store = KeyStore.getInstance(keystore, "changeit".toCharArray());
    KeyManagerFactory kmf = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
    kmf.init(store, "changeit".toCharArray());
    SSLContext serverContext = SSLContext.getInstance("TLS");
    serverContext.init(kmf.getKeyManagers(), null, null);
    // The client context trusts exactly the server's key store, so caller-supplied clients can
    // accept the self-signed certificate.
    clientContext = SSLContexts.custom().loadTrustMaterial(store, null).build();

    // Port 0 lets the OS choose a free port; url() reads it back from getAddress.
    http = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
    https = HttpsServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
    https.setHttpsConfigurator(new HttpsConfigurator(serverContext));
    for (HttpServer server : new HttpServer[] {http, https}) {
      // 回显Content-Type、X-Token和请求体；/missing 返回404
      server.createContext("/", exchange -> {
        // Concatenation turns an absent header into "null", e.g. a request without X-Token whose
        // body is x yields "text/plain; charset=UTF-8|null|x".
        String reply = exchange.getRequestHeaders().getFirst("Content-Type") + "|"
            + exchange.getRequestHeaders().getFirst("X-Token") + "|"
            + new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8);
        RECEIVED.add(reply);
        byte[] bytes = reply.getBytes(StandardCharsets.UTF_8);
        // The reply length is known, so a fixed-length response is sent, and only the exact path
        // /missing gets a 404.
        exchange.sendResponseHeaders("/missing".equals(exchange.getRequestURI().getPath()) ? 404 : 200,
            bytes.length);
        exchange.getResponseBody().write(bytes);
        exchange.close();
      });
      server.start();
    }
  }

  @AfterAll
  static void stopServers() {
    http.stop(0);
    https.stop(0);
  }

  private static String url(HttpServer server, String path) {
    // The scheme is chosen by comparing references with the https field, so only that server
    // instance gets https.
    return (server == https ? "https" : "http") + "://127.0.0.1:" + server.getAddress().getPort() + path;
  }

  private static String closedUrl() throws Exception {
    // The socket is closed when the try block exits, so the returned port has no listener and a
    // connection to it should fail.
    try (ServerSocket socket = new ServerSocket(0)) {
      return "http://127.0.0.1:" + socket.getLocalPort() + "/";
    }
  }

  private static CompletableFuture<String> asyncRequest(String url, CloseableHttpAsyncClient client) {
    CompletableFuture<String> result = new CompletableFuture<>();
    // Sends a POST with body 异步 and X-Token t3, and completes the future from the callback so
    // callers can block with a timeout.
    HttpAsyncConnectionPoolUtil.request("异步", "{\"X-Token\":\"t3\"}", null,
        SimpleHttpRequest.create("POST", url), client, new FutureCallback<SimpleHttpResponse>() {
          @Override
          public void completed(SimpleHttpResponse response) {
            // Passing the current time gives an elapsed time near zero; for a 200 the tests expect
            // this to be exactly the echoed body.
            result.complete(BaseHttpPoolUtil.getResponseData(System.currentTimeMillis(), response));
          }

          @Override
          public void failed(Exception ex) {
            result.completeExceptionally(ex);
          }

          @Override
          public void cancelled() {
            // cancel(false) makes a later get throw CancellationException without interrupting
            // anything.
            result.cancel(false);
          }
        });
    return result;
  }

  @Test
  void syncRequestSendsBodyAndHeadersAndMapsErrors() throws Exception {
    // Expects the string body to reach the server as UTF-8 text/plain, with the X-Token from the
    // header JSON.
    assertEquals("text/plain; charset=UTF-8|t1|你好", HttpConnectionPoolUtil.request("你好",
        "{\"X-Token\":\"t1\"}", null, new HttpPost(url(http, "/echo"))));

    // For a non-2xx status the result is expected to be JSON carrying the status, the response
    // entity and the reason phrase.
    JSONObject error = new JSONObject(HttpConnectionPoolUtil.request("x", null, null,
        new HttpPost(url(http, "/missing"))));
    assertEquals("404", error.getString("status"));
    assertEquals("text/plain; charset=UTF-8|null|x", error.getJSONObject("msg").getString("entity"));
    assertEquals("Not Found", error.getJSONObject("msg").getString("reasonPhrase"));

    // 连接不上时返回504
    String closed = closedUrl();
    error = new JSONObject(HttpConnectionPoolUtil.request("x", null, null, new HttpPost(closed)));
    assertEquals(504, error.getInt("status"));
    // closed ends with "/", so one character is cut off before the suffix is appended to match the
    // expected message.
    assertEquals(closed.substring(0, closed.length() - 1) + " - 连接超时", error.getString("msg"));
  }

  @Test
  void formRequestSendsUrlEncodedParams() {
    // The JSON params become url-encoded form fields, with 张三 percent-encoded as UTF-8.
    assertEquals("application/x-www-form-urlencoded; charset=UTF-8|t2|name=%E5%BC%A0%E4%B8%89",
        HttpConnectionPoolUtil.requestFormUrlEncoded("{\"name\":\"张三\"}", "{\"X-Token\":\"t2\"}",
            null, new HttpPost(url(http, "/form"))));
    // Empty params with no header are expected to send neither Content-Type nor X-Token and an
    // empty body.
    assertEquals("null|null|", HttpConnectionPoolUtil.requestFormUrlEncoded("", null, null,
        new HttpPost(url(http, "/form"))));
  }

  @Test
  void asyncRequestCallsBackOnSuccessAndFailure() throws Exception {
    assertEquals("text/plain; charset=UTF-8|t3|异步",
        asyncRequest(url(http, "/async"), null).get(10, TimeUnit.SECONDS));
    CompletableFuture<String> failed = asyncRequest(closedUrl(), null);
    // A failure reported through the callback reaches get as an ExecutionException.
    assertThrows(ExecutionException.class, () -> failed.get(10, TimeUnit.SECONDS));

    // The queue is cleared so the poll below can only see this request's reply.
    RECEIVED.clear();
    // With a null callback the default one is used, which exposes no result, so arrival is checked
    // through RECEIVED.
    HttpAsyncConnectionPoolUtil.request("默认回调", null, null,
        SimpleHttpRequest.create("POST", url(http, "/default")), null, null);
    assertEquals("text/plain; charset=UTF-8|null|默认回调", RECEIVED.poll(10, TimeUnit.SECONDS));
  }

  @Test
  void httpsReachesSelfSignedServerWithDefaultAndCallerClients() throws Exception {
    String expected = "text/plain; charset=UTF-8|t1|你好";
    // Expects the default client to reach the self-signed server without trust material from the
    // test.
    assertEquals(expected, HttpConnectionPoolUtil.request("你好", "{\"X-Token\":\"t1\"}", null,
        new HttpPost(url(https, "/"))));
    assertEquals(expected, HttpConnectionPoolUtil.request("你好", "{\"X-Token\":\"t1\"}", null,
        new HttpPost(url(https, "/")), HttpConnectionPoolUtil.getHttpClient(
            new SSLConnectionSocketFactory(clientContext, NoopHostnameVerifier.INSTANCE))));

    String asyncExpected = "text/plain; charset=UTF-8|t3|异步";
    assertEquals(asyncExpected, asyncRequest(url(https, "/"), null).get(10, TimeUnit.SECONDS));
    // try-with-resources closes only this caller-built client; the default clients stay open.
    try (CloseableHttpAsyncClient client = HttpAsyncConnectionPoolUtil.getHttpClient(
        new DefaultClientTlsStrategy(clientContext, NoopHostnameVerifier.INSTANCE))) {
      assertEquals(asyncExpected, asyncRequest(url(https, "/"), client).get(10, TimeUnit.SECONDS));
    }
  }

  @Test
  void buildHeaderAddsJsonContentTypeOnlyWhenAbsent() {
    // A null or empty header string yields just the JSON Content-Type; an existing Content-Type is
    // kept, and other headers get it added.
    assertEquals("{\"Content-Type\":\"application/json\"}", BaseHttpPoolUtil.buildHeader(null).toString());
    assertEquals("{\"Content-Type\":\"application/json\"}", BaseHttpPoolUtil.buildHeader("").toString());
    assertEquals("text/xml", BaseHttpPoolUtil.buildHeader("{\"Content-Type\":\"text/xml\"}")
        .getString("Content-Type"));
    JSONObject added = BaseHttpPoolUtil.buildHeader("{\"X-Token\":\"t\"}");
    assertEquals("t", added.getString("X-Token"));
    assertEquals("application/json", added.getString("Content-Type"));
  }
}
