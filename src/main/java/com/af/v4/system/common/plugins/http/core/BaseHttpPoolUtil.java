/*
 * Shared helpers that the pooled classic and async HTTP clients use to fill requests and turn
 * responses into strings. Headers and form fields arrive as JSON text and are copied onto the
 * request, and a plain body is attached only to the two request types it recognises.
 * getResponseData is the common exit point. It returns the body for 2xx responses and wraps other
 * statuses or read failures into a JSON error object with status and msg. In every case it logs
 * the time elapsed since the caller's start timestamp, as a warning once the slow threshold is
 * reached.
 */
package com.af.v4.system.common.plugins.http.core;

import com.af.v4.system.common.plugins.http.config.HttpClientConfig;

import java.nio.charset.StandardCharsets;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;
import java.util.Set;

import org.apache.hc.client5.http.ConnectTimeoutException;
import org.apache.hc.client5.http.HttpHostConnectException;
import org.apache.hc.client5.http.async.methods.SimpleHttpRequest;
import org.apache.hc.client5.http.async.methods.SimpleHttpResponse;
import org.apache.hc.client5.http.entity.UrlEncodedFormEntity;
import org.apache.hc.core5.http.ClassicHttpRequest;
import org.apache.hc.core5.http.ClassicHttpResponse;
import org.apache.hc.core5.http.ContentType;
import org.apache.hc.core5.http.HttpEntity;
import org.apache.hc.core5.http.HttpRequest;
import org.apache.hc.core5.http.HttpResponse;
import org.apache.hc.core5.http.HttpStatus;
import org.apache.hc.core5.http.NameValuePair;
import org.apache.hc.core5.http.io.entity.EntityUtils;
import org.apache.hc.core5.http.io.entity.StringEntity;
import org.apache.hc.core5.http.message.BasicClassicHttpRequest;
import org.apache.hc.core5.http.message.BasicNameValuePair;
import org.json.JSONObject;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * http请求基础方法
 */
public abstract class BaseHttpPoolUtil {

  private static final Logger LOGGER =
      LoggerFactory.getLogger(HttpConnectionPoolUtil.class);

  /**
   * 慢请求阈值（毫秒）
   */
  private static final Long FINAL_SLOW_TIME_VALUE = 2000L;

  /**
   * 设置请求配置（空实现）
   *
   * @param config          config
   * @param httpRequestBase httpRequestBase
   */
  protected static void setRequestConfig(HttpClientConfig config, HttpRequest httpRequestBase) {

  }


  /**
   * 设置请求头
   *
   * @param base          base
   * @param headersString headersString
   */
  protected static void setHeaders(final HttpRequest base, final String headersString) {
    // Null or empty header text leaves the request untouched; otherwise the text must be a JSON
    // object, and org.json throws on anything else.
    if (null != headersString && !"".equals(headersString)) {
      JSONObject headers = new JSONObject(headersString);
      Iterator<String> keys = headers.keys();
      while (keys.hasNext()) {
        String key = keys.next();
        // Values of any JSON type become strings, so {"X-Count":3} sends "3"; setHeader replaces
        // an existing header of the same name instead of adding a second one.
        String val = String.valueOf(headers.get(key));
        base.setHeader(key, val);
      }
    }
  }

  /**
   * 转换入参参数
   *
   * @param params params
   * @return List<NameValuePair>
   */
  protected static List<NameValuePair> paramsConverter(JSONObject params) {
    List<NameValuePair> nameValuePairs = new LinkedList<>();
    Set<String> paramsSet = params.keySet();
    for (String key : paramsSet) {
      nameValuePairs.add(new BasicNameValuePair(key, String.valueOf(params.get(key))));
    }
    return nameValuePairs;
  }


  /**
   * 设置请求参数
   *
   * @param base base
   * @param text text
   */
  protected static void setBody(final HttpRequest base, final String text) {
    if (null != text && !"".equals(text)) {
      // Only SimpleHttpRequest and BasicClassicHttpRequest get a body, both encoded as UTF-8; any
      // other request type is left without one and no error is raised.
      if (base instanceof SimpleHttpRequest request) {
        request.setBody(text, ContentType.TEXT_PLAIN.withCharset(StandardCharsets.UTF_8));
      } else if (base instanceof BasicClassicHttpRequest classicRequest) {
        classicRequest.setEntity(new StringEntity(text, StandardCharsets.UTF_8));
      }
    }
  }

  /**
   * 设置请求参数
   *
   * @param base       base
   * @param jsonString jsonString
   */
  protected static void setUrlEncodedBody(final ClassicHttpRequest base, final String jsonString) {
    // There is no null check here, so callers must pass a non-null string; an empty string sets no
    // entity, and otherwise the JSON keys become UTF-8 form fields.
    if (!jsonString.isEmpty()) {
      base.setEntity(new UrlEncodedFormEntity(paramsConverter(new JSONObject(jsonString)),
          StandardCharsets.UTF_8));
    }
  }

  /**
   * 获取返回结果
   *
   * @param begin    begin
   * @param response response
   * @return String
   */
  public static String getResponseData(long begin, HttpResponse response) {
    String result = null;
    try {
      String code = String.valueOf(response.getCode());
      if (response instanceof ClassicHttpResponse classicHttpResponse) {
        HttpEntity entity = classicHttpResponse.getEntity();
        if (entity != null) {
          result = EntityUtils.toString(entity, StandardCharsets.UTF_8);
        }
      } else if (response instanceof SimpleHttpResponse simpleHttpResponse) {
        result = new String(simpleHttpResponse.getBodyBytes(), StandardCharsets.UTF_8);
      }
      // Only the first digit of the status is compared with that of 200, so any 2xx code keeps the
      // raw body. A 404, for example, becomes
      // {"status":"404","msg":{"entity":body,"reasonPhrase":...}}, with the status as a string.
      if (!code.startsWith(String.valueOf(HttpStatus.SC_SUCCESS).substring(0, 1))) {
        String reasonPhrase = response.getReasonPhrase();
        JSONObject errorResult = new JSONObject();
        errorResult.put("status", code);
        errorResult.put("msg",
            new JSONObject().put("entity", result)
                .put("reasonPhrase", reasonPhrase));
        result = errorResult.toString();
      }
    } catch (Exception e) {
      JSONObject errorResult = new JSONObject();
      int status;
      String msg;
      // Reached when building the result throws. Connect failures map to 504 with the host in msg,
      // everything else maps to 500 with the exception message, and here status is an int.
      if (e instanceof HttpHostConnectException connectException) {
        status = HttpStatus.SC_GATEWAY_TIMEOUT;
        msg = connectException.getHost() + " - 连接超时";
      } else if (e instanceof ConnectTimeoutException timeoutException) {
        status = HttpStatus.SC_GATEWAY_TIMEOUT;
        msg = timeoutException.getHost() + " - 连接超时";
      } else {
        status = HttpStatus.SC_INTERNAL_SERVER_ERROR;
        msg = e.getMessage();
      }
      errorResult.put("status", status).put("msg", msg)
          .put("reasonPhrase",
              "");
      result = errorResult.toString();
    } finally {
      // Runs on success and failure alike; begin comes from the caller. With the 2000 ms
      // threshold, a 2000 ms call logs a warning and a 1999 ms call logs at info.
      long end = System.currentTimeMillis();
      long time = end - begin;
      String text = "请求接口耗时：" + time + "ms";
      if (time >= FINAL_SLOW_TIME_VALUE) {
        LOGGER.warn(text);
      } else {
        LOGGER.info(text);
      }
    }
    return result;
  }

  /**
   * 构建header
   *
   * @param headers headers
   * @return JSONObject
   */
  public static JSONObject buildHeader(String headers) {
    JSONObject headerJson;
    if (null != headers && !"".equals(headers)) {
      headerJson = new JSONObject(headers);
    } else {
      headerJson = new JSONObject();
    }
    // The key check is case-sensitive, so a header given as "content-type" does not stop
    // "Content-Type" being added; null or empty input yields {"Content-Type":"application/json"}.
    if (!headerJson.has("Content-Type")) {
      headerJson.put("Content-Type", ContentType.APPLICATION_JSON.getMimeType());
    }
    return headerJson;
  }
}
