/*
 * Holds HTTP client settings: pool size and idle timeout are mutable static fields read by
 * whatever code uses them, while connect and socket timeouts are per-instance values in seconds,
 * fixed at 5 and 60.
 */
package com.af.v4.system.common.plugins.http.config;

/**
 * http客户端配置
 */
public class HttpClientConfig {

  /**
   * 连接池最大连接数（总数及每个路由）
   */
  public static int HTTP_MAX_POOL_SIZE = 200;

  /**
   * 连接闲置超时（毫秒）
   */
  public static Integer HTTP_IDEL_TIME_OUT = 60000;

  /**
   * 连接超时（秒）
   */
  private final Integer connectTimeout = 5;

  /**
   * 响应超时（秒）
   */
  private final Integer socketTimeout = 60;

  /**
   * 获取连接超时（秒）
   *
   * @return Integer
   */
  public Integer getConnectTimeout() {
    return connectTimeout;
  }

  /**
   * 获取响应超时（秒）
   *
   * @return Integer
   */
  public Integer getSocketTimeout() {
    return socketTimeout;
  }

  /**
   * 配置构建器
   */
  public static class Builder {

    /**
     * 构建配置
     *
     * @return HttpClientConfig
     */
    public HttpClientConfig build() {
      // The builder has no setters, so every built config reports the same fixed 5-second and
      // 60-second timeouts.
      return new HttpClientConfig();
    }
  }
}
