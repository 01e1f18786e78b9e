/*
 * Builds endpoint URLs and sends form-encoded POST requests. getUrl appends a fixed path, chosen
 * by a Commons operation code, to a host string given by the caller. http_post turns a sorted map
 * into a URL-encoded body through map2String, posts it, and returns a String in every case. That
 * String is the response text on HTTP 200, or an error message, or null. A caller therefore cannot
 * tell success from failure by the return type alone. The path fields are public, static and not
 * final, so a change to them affects every later getUrl call.
 */
package com.melrevik.ehelathcardsdk;

import android.util.Log;

import java.io.BufferedReader;
import java.io.DataOutputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.UnsupportedEncodingException;
import java.net.ConnectException;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.SocketTimeoutException;
import java.net.URL;
import java.net.URLEncoder;
import java.util.Iterator;
import java.util.Map;
import java.util.TreeMap;

public class HttpUtils {
    private static String TAG = "HttpUtils";

    public static String url_register = "/hospital/v3/register"; // 用户注册
    public static String url_alterinfo = "/hospital/v3/user/alterinfo"; // 用户信息修改
    public static String url_close = "/hospital/v3/user/close"; // 解绑
    public static String url_query = "/hospital/v3/user/query"; // 电子健康卡码码查询
    public static String url_generate = "/hospital/v3/user/generate"; // 电子健康卡码码的生成
    public static String url_verify = "/hospital/v3/user/verify"; // 电子健康卡码码的识别

    /**
     * An unknown type returns "" instead of null. Passing that "" to http_post makes new URL throw
     * MalformedURLException, and http_post then returns null.
     */
    public static String getUrl(int type, String host_ip){
        String url = "";
        switch (type){
            case Commons.REGISTER:
                url = host_ip + url_register;
                break;
            case Commons.ALTERINFO:
                url = host_ip + url_alterinfo;
                break;
            case Commons.CLOSE:
                url = host_ip + url_close;
                break;
            case Commons.QUERY:
                url = host_ip + url_query;
                break;
            case Commons.GENERATE:
                url = host_ip + url_generate;
                break;
            case Commons.VERYFY:
                url = host_ip + url_verify;
                break;
            default:
                break;
        }
        return url;
    }

    /**
     * The result is one of these: the body lines on 200, a status message for any other code, a
     * fixed network message, an IOException message, or null after a MalformedURLException.
     */
    public static String http_post(String targeturl, TreeMap<String, String> treeMap) {
        HttpURLConnection urlConnection = null;
        String response = null;

        try {
            URL url = new URL(targeturl);
            urlConnection = (HttpURLConnection) url.openConnection();
            urlConnection.setRequestMethod("POST");
            urlConnection.setDoInput(true);
            urlConnection.setDoOutput(true);
            urlConnection.setUseCaches(false);
            urlConnection.setInstanceFollowRedirects(true);
            urlConnection.setRequestProperty("Content-Type", "application/x-www-form-urlencoded");

            // The body must be written before getResponseCode. That call sends the request and
            // blocks until the status line arrives.
            DataOutputStream out = new DataOutputStream(urlConnection.getOutputStream());
            String param = map2String(treeMap);

            // writeBytes keeps only the low 8 bits of each char. map2String percent-encodes the
            // values, but it appends the keys exactly as given.
            out.writeBytes(param);
            out.flush();
            out.close();


            int rescode = urlConnection.getResponseCode();

            if (rescode == HttpURLConnection.HTTP_OK) {
                // The reader decodes the response with the platform default charset.
                InputStreamReader in = new InputStreamReader(urlConnection.getInputStream());
                BufferedReader buffer = new BufferedReader(in);
                String inputLine = null;
                String result = "";
                while ((inputLine = buffer.readLine()) != null) {
                    // Every line gets a trailing "\n", so "ok" comes back as "ok\n". An empty body
                    // gives "".
                    result += inputLine + "\n";
                }
                response = result;
                in.close();
            } else {
                // Any status other than 200 lands here, including other 2xx codes such as 201.
                response = "服务端异常：服务器返回值为" + rescode;
                Log.e("HttpUtil", "httpPost: " + rescode);
            }

        } catch (MalformedURLException e) {
            e.printStackTrace();
        } catch (ConnectException e1) {
            e1.printStackTrace();
            response = "网络连接异常";
        } catch (SocketTimeoutException e1) {
            e1.printStackTrace();
            response = "网络连接超时";
        } catch (IOException e3) {
            // getMessage may return null, and in that case the method returns null.
            String errmsg = e3.getMessage();
            response = errmsg;
            e3.printStackTrace();
        } finally {
            // The finally block disconnects on every path, whether the call succeeded or threw.
            if (urlConnection != null) {
                urlConnection.disconnect();
            }
        }
        return response;
    }

    /**
     * A null or empty map returns null. Otherwise entries are joined in the map's iteration order,
     * which is ascending key order for a TreeMap. For example, {a="x y", b=null} becomes
     * "a=x+y&b=".
     */
    private static String map2String(Map paras) {
        if (null == paras || paras.isEmpty()) {
            return null;
        }
        StringBuffer form = new StringBuffer();
        boolean isFirst = true;
        for (Iterator it = paras.entrySet().iterator(); it.hasNext(); ) {
            // The flag puts "&" only between pairs, never before the first one.
            if (isFirst)
                isFirst = false;
            else
                form.append("&");
            Map.Entry entry = (Map.Entry) it.next();
            // A null key is appended as the text "null", because StringBuffer.append(String)
            // writes null that way.
            String key = entry.getKey() == null ? null : entry.getKey().toString();
            String value = entry.getValue() == null ? "" : entry.getValue().toString();
            form.append(key).append("=");
            try {
                // URLEncoder encodes a space as "+", not "%20". If the encoding threw, the pair
                // would stay as "key=" with no value, although the Java platform always supports
                // UTF-8.
                form.append(URLEncoder.encode(value, "utf-8"));
            } catch (UnsupportedEncodingException e) {
                e.printStackTrace();
            }
        }
        return form.toString();

    }
}
