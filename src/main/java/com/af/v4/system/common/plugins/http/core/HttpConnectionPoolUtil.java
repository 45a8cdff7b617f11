/*
 * Builds the blocking pooled HttpClient used for synchronous calls and runs requests through it,
 * returning each response as a string. createHttpClient registers plain and TLS socket factories
 * and sizes the pool. It also derives keep-alive from the response header, disables retries,
 * evicts expired and idle connections, and reads timeouts in seconds from a default
 * HttpClientConfig that it builds itself. getHttpClient caches one such client in a static
 * volatile field. request fills headers and body, executes, and hands the response to
 * getResponseData; requestFormUrlEncoded first puts form fields into the entity.
 */
package com.af.v4.system.common.plugins.http.core;

import com.af.v4.system.common.plugins.http.config.HttpClientConfig;

import java.io.IOException;
import java.security.KeyManagementException;
import java.security.KeyStoreException;
import java.security.NoSuchAlgorithmException;

import org.apache.hc.client5.http.ConnectTimeoutException;
import org.apache.hc.client5.http.ConnectionKeepAliveStrategy;
import org.apache.hc.client5.http.HttpHostConnectException;
import org.apache.hc.client5.http.config.RequestConfig;
import org.apache.hc.client5.http.impl.DefaultHttpRequestRetryStrategy;
import org.apache.hc.client5.http.impl.classic.CloseableHttpClient;
import org.apache.hc.client5.http.impl.classic.CloseableHttpResponse;
import org.apache.hc.client5.http.impl.classic.HttpClients;
import org.apache.hc.client5.http.impl.io.PoolingHttpClientConnectionManager;
import org.apache.hc.client5.http.protocol.HttpClientContext;
import org.apache.hc.client5.http.socket.ConnectionSocketFactory;
import org.apache.hc.client5.http.socket.LayeredConnectionSocketFactory;
import org.apache.hc.client5.http.socket.PlainConnectionSocketFactory;
import org.apache.hc.client5.http.ssl.NoopHostnameVerifier;
import org.apache.hc.client5.http.ssl.SSLConnectionSocketFactory;
import org.apache.hc.client5.http.ssl.TrustSelfSignedStrategy;
import org.apache.hc.core5.http.ClassicHttpRequest;
import org.apache.hc.core5.http.HeaderElement;
import org.apache.hc.core5.http.HttpStatus;
import org.apache.hc.core5.http.config.Registry;
import org.apache.hc.core5.http.config.RegistryBuilder;
import org.apache.hc.core5.http.message.BasicHeaderElementIterator;
import org.apache.hc.core5.ssl.SSLContexts;
import org.apache.hc.core5.util.TimeValue;
import org.apache.hc.core5.util.Timeout;
import org.json.JSONObject;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * 连接池
 */
public class HttpConnectionPoolUtil extends BaseHttpPoolUtil {

  private static final Logger LOGGER =
      LoggerFactory.getLogger(HttpConnectionPoolUtil.class);

  private static final Object SYNC_LOCK = new Object();

  /**
   * Set once under SYNC_LOCK; volatile, so threads that skip the lock still see a fully built
   * client.
   */
  private static volatile CloseableHttpClient httpClient;


  /**
   * 新建连接
   *
   * @param sslSocketFactory sslSocketFactory
   * @return CloseableHttpClient
   */
  public static CloseableHttpClient getHttpClient(LayeredConnectionSocketFactory sslSocketFactory) {
    // Returns a new client on each call, not the cached one; because connection manager sharing is
    // on, closing that client leaves its pool manager open.
    return createHttpClient(sslSocketFactory);
  }

  /**
   * 创建HttpClient对象.
   */
  private static CloseableHttpClient createHttpClient() {
    return createHttpClient(null);
  }

  /**
   * 创建HttpClient对象.
   *
   * @param sslSocketFactory sslSocketFactory
   * @return CloseableHttpClient
   */
  private static CloseableHttpClient createHttpClient(LayeredConnectionSocketFactory sslSocketFactory) {
    // 需要设置https的httpClient
    if (null == sslSocketFactory) {
      try {
        // When no factory is given, TLS accepts self-signed certificates and skips host name
        // verification; key store or algorithm errors become unchecked exceptions.
        sslSocketFactory = new SSLConnectionSocketFactory(SSLContexts.custom()
            .loadTrustMaterial(null, new TrustSelfSignedStrategy())
            .build(), NoopHostnameVerifier.INSTANCE);
      } catch (NoSuchAlgorithmException | KeyManagementException
          | KeyStoreException e) {
        throw new RuntimeException(e);
      }
    }
    // The http scheme uses plain sockets and https uses the layered factory; other schemes have no
    // registered factory.
    Registry<ConnectionSocketFactory> registry = RegistryBuilder
        .<ConnectionSocketFactory>create()
        .register("http", PlainConnectionSocketFactory.INSTANCE)
        .register("https", sslSocketFactory)
        .build();
    //配置连接池
    PoolingHttpClientConnectionManager manager
        = new PoolingHttpClientConnectionManager(registry);
    //连接池最大并发连接数
    manager.setMaxTotal(HttpClientConfig.HTTP_MAX_POOL_SIZE);
    // The per-route limit equals the total, so a single host may occupy the whole pool.
    manager.setDefaultMaxPerRoute(HttpClientConfig.HTTP_MAX_POOL_SIZE);
    ConnectionKeepAliveStrategy keepAliveStrategy
        = (response, context) -> {
      // Reads the Keep-Alive header elements; a "timeout=30" element keeps the connection for 30 ×
      // 1000 = 30000 ms.
      BasicHeaderElementIterator it = new BasicHeaderElementIterator(
          response.headerIterator("Keep-Alive"));
      while (it.hasNext()) {
        HeaderElement he = it.next();
        String param = he.getName();
        String value = he.getValue();
        if (value != null && "timeout".equalsIgnoreCase(param)) {
          try {
            // A non-numeric timeout value is ignored, and the loop moves on to later elements.
            return TimeValue.ofMilliseconds(Long.parseLong(value) * 1000);
          } catch (final NumberFormatException ignore) {
          }
        }
      }
      // Without a usable timeout element, the connection is kept for 5000 ms.
      return TimeValue.ofMilliseconds(5000L);
    };
    // 获取HTTP请求的各种配置
    HttpClientConfig config = new HttpClientConfig.Builder().build();
    // 设置请求超时，设置获取连接的最大等待时间，不宜过长
    RequestConfig requestConfig = RequestConfig.custom()
        .setConnectionRequestTimeout(Timeout.ofSeconds(config.getConnectTimeout()))
        .setConnectTimeout(Timeout.ofSeconds(config.getConnectTimeout()))
        .setResponseTimeout(Timeout.ofSeconds(config.getSocketTimeout()))
        .build();
    // 这里做配置然后返回一个对象就行啦
    return HttpClients.custom()
        .setKeepAliveStrategy(keepAliveStrategy)
        .setConnectionManagerShared(true)
        .setConnectionManager(manager)
        //为了防止http连接请求过于频繁
        // 当请求地址不正确导致的单次请求超时后不做重试，设置重试次数为0
        // 并且设置重试时间间隔
        .setRetryStrategy(new DefaultHttpRequestRetryStrategy(0, TimeValue.ofSeconds(1)))
        // 如果连接池发现有过期的连接就会关闭
        .evictExpiredConnections()
        // 如果连接闲置超时则关闭
        .evictIdleConnections(TimeValue.ofMilliseconds(HttpClientConfig.HTTP_IDEL_TIME_OUT))
        .setDefaultRequestConfig(requestConfig)
        .build();
  }


  public static CloseableHttpClient getHttpClient() {
    // The unlocked check avoids synchronisation after the first creation, and the second check
    // stops two threads that both saw null from building two clients.
    if (null == httpClient) {
      synchronized (SYNC_LOCK) {
        if (null == httpClient) {
          httpClient = createHttpClient();
        }
      }
    }
    return httpClient;
  }

  /**
   * 请求
   *
   * @param value         value
   * @param headersString headersString
   * @param config        config
   * @param base          base
   * @return String
   */
  public static String request(String value, String headersString, HttpClientConfig config,
                               ClassicHttpRequest base) {
    // Passing null makes the five-argument request fall back to the shared client.
    return request(value, headersString, config, base, null);
  }


  /**
   * 请求
   *
   * @param value         value
   * @param headersString headersString
   * @param config        config
   * @param base          base
   * @return String
   */
  public static String requestFormUrlEncoded(String value, String headersString, HttpClientConfig config,
                                             ClassicHttpRequest base) {
    return requestFormUrlEncoded(value, headersString, config, base, null);
  }

  /**
   * 请求
   *
   * @param value         value
   * @param headersString headersString
   * @param config        config
   * @param base          base
   * @param httpClient    httpClient
   * @return String
   */
  public static String request(String value, String headersString, HttpClientConfig config,
                               ClassicHttpRequest base, CloseableHttpClient httpClient) {
    LOGGER.info("请求地址：" + base.getScheme() + "://" + base.getAuthority() + base.getPath());
    if (null == httpClient) {
      httpClient = getHttpClient();
    }
    setRequestConfig(config, base);
    setHeaders(base, headersString);
    // An entity that is already present, such as the form fields set by requestFormUrlEncoded, is
    // kept; value becomes a plain body only when there is no entity.
    if (base.getEntity() == null) {
      setBody(base, value);
    }
    String result = null;
    // The timestamp is taken before execute, so the time that getResponseData logs covers
    // connecting, waiting and reading the body.
    long begin = System.currentTimeMillis();
    // try-with-resources closes the response after the body has been read, which returns the
    // connection to the pool.
    try (CloseableHttpResponse response = httpClient.execute(base, HttpClientContext.create())) {
      result = getResponseData(begin, response);
    } catch (HttpHostConnectException | ConnectTimeoutException e) {
      // 连接失败或超时，返回504
      result = new JSONObject().put("status", HttpStatus.SC_GATEWAY_TIMEOUT).put("reasonPhrase", "")
          .put("msg", base.getScheme() + "://" + base.getAuthority() + " - 连接超时").toString();
    } catch (IOException e) {
      // Connect failures are caught first because both exception types are IOException subclasses.
      // They become a 504 JSON string with the scheme and authority in msg, while any other I/O
      // error is rethrown unchecked.
      throw new RuntimeException(e);
    }
    return result;
  }

  /**
   * 请求
   *
   * @param value         value
   * @param headersString headersString
   * @param config        config
   * @param base          base
   * @param httpClient    httpClient
   * @return String
   */
  public static String requestFormUrlEncoded(String value, String headersString, HttpClientConfig config,
                                             ClassicHttpRequest base, CloseableHttpClient httpClient) {
    // The form entity is set here and value is then passed on to request, where the entity check
    // stops it from replacing the form body; an empty value sets no entity, so no body is sent.
    setUrlEncodedBody(base, value);
    return request(value, headersString, config, base, httpClient);
  }
}
