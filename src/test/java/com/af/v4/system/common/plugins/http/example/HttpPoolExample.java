/*
 * Runs the three request styles against the URL given as the first argument and prints each
 * result. The async result is bridged to a CompletableFuture, and the main thread blocks on it.
 */
package com.af.v4.system.common.plugins.http.example;

import com.af.v4.system.common.plugins.http.core.HttpAsyncConnectionPoolUtil;
import com.af.v4.system.common.plugins.http.core.HttpConnectionPoolUtil;

import java.util.concurrent.CompletableFuture;

import org.apache.hc.client5.http.async.methods.SimpleHttpRequest;
import org.apache.hc.client5.http.async.methods.SimpleHttpResponse;
import org.apache.hc.client5.http.classic.methods.HttpPost;
import org.apache.hc.core5.concurrent.FutureCallback;
import org.apache.hc.core5.io.CloseMode;

/**
 * 示例：向给定地址发送同步文本请求、表单请求和异步请求
 */
public class HttpPoolExample {

  public static void main(String[] args) throws Exception {
    // Throws ArrayIndexOutOfBoundsException when no URL argument is given.
    String url = args[0];
    System.out.println("同步请求结果：" + HttpConnectionPoolUtil.request("{\"name\":\"张三\"}",
        "{\"Accept\":\"application/json\"}", null, new HttpPost(url)));
    System.out.println("表单请求结果：" + HttpConnectionPoolUtil.requestFormUrlEncoded(
        "{\"name\":\"张三\",\"age\":18}", null, null, new HttpPost(url)));
    CompletableFuture<String> asyncResult = new CompletableFuture<>();
    HttpAsyncConnectionPoolUtil.request("异步请求", null, null, SimpleHttpRequest.create("POST", url),
        null, new FutureCallback<SimpleHttpResponse>() {
          @Override
          public void completed(SimpleHttpResponse response) {
            asyncResult.complete(response.getBodyText());
          }

          @Override
          public void failed(Exception ex) {
            asyncResult.completeExceptionally(ex);
          }

          @Override
          public void cancelled() {
            asyncResult.cancel(false);
          }
        });
    try {
      // get has no timeout, so it waits until a callback completes, fails or cancels the future.
      System.out.println("异步请求结果：" + asyncResult.get());
    } finally {
      // Runs in finally, so both clients returned by the no-argument getHttpClient calls are
      // closed even when the async request fails.
      HttpAsyncConnectionPoolUtil.getHttpClient().close(CloseMode.GRACEFUL);
      HttpConnectionPoolUtil.getHttpClient().close();
    }
  }
}
