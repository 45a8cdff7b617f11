/*
 * Default async callback that only logs the outcome. A completed response is formatted by
 * BaseHttpPoolUtil.getResponseData with this callback's start time, a failure is logged at error
 * level with its exception, and a cancellation is logged at warn level.
 */
package com.af.v4.system.common.plugins.http.core.response;

import com.af.v4.system.common.plugins.http.core.BaseHttpPoolUtil;

import org.apache.hc.client5.http.async.methods.SimpleHttpResponse;
import org.apache.hc.core5.concurrent.FutureCallback;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * 默认异步请求回调
 */
public class DefaultAsyncResponse implements FutureCallback<SimpleHttpResponse> {

  private static final Logger LOGGER =
      LoggerFactory.getLogger(DefaultAsyncResponse.class);

  /**
   * 请求开始时间
   */
  private final long begin = System.currentTimeMillis();

  @Override
  public void completed(SimpleHttpResponse response) {
    // begin is taken when this callback object is constructed, so the elapsed time runs from
    // callback creation rather than from when the request is sent.
    LOGGER.info("异步请求结果：" + BaseHttpPoolUtil.getResponseData(begin, response));
  }

  @Override
  public void failed(Exception ex) {
    LOGGER.error("异步请求失败", ex);
  }

  @Override
  public void cancelled() {
    LOGGER.warn("异步请求已取消");
  }
}
