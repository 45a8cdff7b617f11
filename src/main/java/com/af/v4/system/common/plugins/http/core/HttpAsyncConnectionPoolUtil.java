/*
 * Builds non-blocking HttpAsyncClient instances with a pooled connection manager and sends
 * SimpleHttpRequest objects through them. The no-argument getHttpClient lazily creates one client
 * and shares it through a static volatile field, guarded by double-checked locking on SYNC_LOCK.
 * The overload that takes a TLS strategy builds a separate client on each call. request fills
 * headers and body through the base class helpers and delivers the result to a callback instead of
 * returning it.
 */
package com.af.v4.system.common.plugins.http.core;

import com.af.v4.system.common.plugins.http.config.HttpClientConfig;
import com.af.v4.system.common.plugins.http.core.response.DefaultAsyncResponse;

import java.security.KeyManagementException;
import java.security.KeyStoreException;
import java.security.NoSuchAlgorithmException;

import org.apache.hc.client5.http.async.methods.SimpleHttpRequest;
import org.apache.hc.client5.http.async.methods.SimpleHttpResponse;
import org.apache.hc.client5.http.impl.async.CloseableHttpAsyncClient;
import org.apache.hc.client5.http.impl.async.HttpAsyncClients;
import org.apache.hc.client5.http.impl.nio.PoolingAsyncClientConnectionManager;
import org.apache.hc.client5.http.impl.nio.PoolingAsyncClientConnectionManagerBuilder;
import org.apache.hc.client5.http.ssl.DefaultClientTlsStrategy;
import org.apache.hc.client5.http.ssl.NoopHostnameVerifier;
import org.apache.hc.client5.http.ssl.TrustSelfSignedStrategy;
import org.apache.hc.core5.concurrent.FutureCallback;
import org.apache.hc.core5.http.config.Registry;
import org.apache.hc.core5.http.config.RegistryBuilder;
import org.apache.hc.core5.http.nio.ssl.TlsStrategy;
import org.apache.hc.core5.reactor.IOReactorConfig;
import org.apache.hc.core5.ssl.SSLContexts;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * 异步连接池
 */
public class HttpAsyncConnectionPoolUtil extends BaseHttpPoolUtil {

  private static final Logger LOGGER =
      LoggerFactory.getLogger(HttpAsyncConnectionPoolUtil.class);

  private static final Object SYNC_LOCK = new Object();

  private static volatile CloseableHttpAsyncClient httpClient;

  /**
   * 新建连接
   *
   * @param tlsStrategy tlsStrategy
   * @return CloseableHttpAsyncClient
   */
  public static CloseableHttpAsyncClient getHttpClient(DefaultClientTlsStrategy tlsStrategy) {
    // The client is not stored in the shared field, so each call makes a new started client with
    // its own pool, and the caller is responsible for closing it.
    CloseableHttpAsyncClient client = createHttpClient(tlsStrategy);
    // 启动客户端
    client.start();
    return client;
  }

  /**
   * 创建HttpClient对象.
   */
  private static CloseableHttpAsyncClient createHttpClient() {
    return createHttpClient(null);
  }

  /**
   * 创建HttpClient对象.
   *
   * @param tlsStrategy tlsStrategy
   * @return CloseableHttpAsyncClient
   */
  private static CloseableHttpAsyncClient createHttpClient(DefaultClientTlsStrategy tlsStrategy) {
    // 需要设置https的httpClient
    if (null == tlsStrategy) {

      LOGGER.debug("创建HTTP异步客户端会话");
      try {
        // Without a supplied strategy, the TLS context accepts self-signed certificates and
        // NoopHostnameVerifier skips host name checks; key store or algorithm errors are rethrown
        // unchecked.
        tlsStrategy = new DefaultClientTlsStrategy(SSLContexts.custom()
            .loadTrustMaterial(null, new TrustSelfSignedStrategy())
            .build(), NoopHostnameVerifier.INSTANCE);
      } catch (NoSuchAlgorithmException | KeyManagementException
          | KeyStoreException e) {
        throw new RuntimeException(e);
      }
    } else {
      LOGGER.debug("创建https异步客户端会话");
    }
    Registry<TlsStrategy> registry = RegistryBuilder.<TlsStrategy>create()
        .register("https", tlsStrategy)
        .build();

    // I/O thread count scales with the number of cores, for example 8 threads on a 4-core machine.
    IOReactorConfig ioReactorConfig = IOReactorConfig.custom()
        // 设置线程数
        .setIoThreadCount(Runtime.getRuntime().availableProcessors() * 2)
        // 保持tcp长连接
        .setSoKeepAlive(true)
        .build();

    PoolingAsyncClientConnectionManager manager = PoolingAsyncClientConnectionManagerBuilder.create()
        .setTlsStrategy(registry.lookup("https"))
        .build();
    // 设置连接池大小
    manager.setMaxTotal(HttpClientConfig.HTTP_MAX_POOL_SIZE);
    // The per-route limit equals the total, so a single host can take every pooled connection.
    manager.setDefaultMaxPerRoute(
        HttpClientConfig.HTTP_MAX_POOL_SIZE);

    return HttpAsyncClients.custom()
        .setIOReactorConfig(ioReactorConfig)
        .setConnectionManager(manager)
        .build();
  }


  public static CloseableHttpAsyncClient getHttpClient() {
    // The volatile field and the second null check inside the lock ensure that concurrent first
    // calls build only one client; start is called on every access, not just after creation.
    if (null == httpClient) {
      synchronized (SYNC_LOCK) {
        if (null == httpClient) {
          httpClient = createHttpClient();
        }
      }
    }
    // 启动客户端
    httpClient.start();
    return httpClient;
  }

  /**
   * 请求
   *
   * @param value           value
   * @param headersString   headersString
   * @param config          config
   * @param base            base
   * @param httpClient      httpClient
   * @param futureCallback  futureCallback
   */
  public static void request(String value, String headersString, HttpClientConfig config,
                             SimpleHttpRequest base, CloseableHttpAsyncClient httpClient,
                             FutureCallback<SimpleHttpResponse> futureCallback) {
    LOGGER.info("异步请求地址：" + base.getScheme() + "://" + base.getAuthority() + base.getPath());
    if (null == httpClient) {
      httpClient = getHttpClient();
    }
    // When no callback is supplied, DefaultAsyncResponse receives the outcome.
    if (null == futureCallback) {
      futureCallback = new DefaultAsyncResponse();
    }
    setRequestConfig(config, base);
    setHeaders(base, headersString);
    // A body already on the request takes precedence over value.
    if (base.getBody() == null) {
      setBody(base, value);
    }
    // execute returns at once and its future is discarded, so the response reaches the caller only
    // through futureCallback, and no elapsed time is logged here.
    httpClient.execute(base, futureCallback);
  }
}
