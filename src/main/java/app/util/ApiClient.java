package app.util;

import android.content.Context;
import android.os.Looper;
import android.preference.PreferenceManager;

import org.json.JSONObject;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.URL;
import java.net.URLEncoder;
import java.util.Map;

import javax.net.ssl.HttpsURLConnection;

/**
 * Synchronous HTTPS client of the backend. post sends the params as a form and get as a query
 * string; both return the reply's JSON object, or null on any failure.
 */
public class ApiClient {

    private final Context context;
    // Background clients (the startup sync) wait longer for a slow network.
    private final int timeout;

    public ApiClient(Context context) {
        this(context, false);
    }

    public ApiClient(Context context, boolean background) {
        this.context = context.getApplicationContext() != null ? context.getApplicationContext() : context;
        this.timeout = background ? 30000 : 15000;
    }

    /**
     * A post from the UI thread, whose callers ignore the reply, is sent on a thread of its own
     * and returns null.
     */
    public JSONObject post(final String url, final Map<String, String> params) {
        if (Looper.myLooper() != null && Looper.myLooper() == Looper.getMainLooper()) {
            new Thread(new Runnable() {
                public void run() { request("POST", url, params); }
            }).start();
            return null;
        }
        return request("POST", url, params);
    }

    public JSONObject get(String url, Map<String, String> params) {
        String query = encode(params);
        return request("GET", query.length() == 0 ? url : url + "?" + query, null);
    }

    /** The X-Auth-Token of the file store: the token the account got at login or registration. */
    public String getAuthToken() {
        return PreferenceManager.getDefaultSharedPreferences(context).getString("token", "");
    }

    private JSONObject request(String method, String url, Map<String, String> params) {
        HttpsURLConnection connection = null;
        try {
            connection = (HttpsURLConnection) new URL(url).openConnection();
            connection.setRequestMethod(method);
            connection.setConnectTimeout(timeout);
            connection.setReadTimeout(timeout);
            if (params != null) {
                byte[] body = encode(params).getBytes("UTF-8");
                connection.setDoOutput(true);
                connection.setRequestProperty("Content-Type", "application/x-www-form-urlencoded; charset=UTF-8");
                OutputStream out = connection.getOutputStream();
                out.write(body);
                out.close();
            }
            InputStream in = connection.getInputStream();
            ByteArrayOutputStream reply = new ByteArrayOutputStream();
            byte[] buffer = new byte[4096];
            int len;
            while ((len = in.read(buffer)) != -1)
                reply.write(buffer, 0, len);
            in.close();
            return new JSONObject(reply.toString("UTF-8"));
        } catch (Exception e) {
            e.printStackTrace();
            return null;
        } finally {
            if (connection != null)
                connection.disconnect();
        }
    }

    private static String encode(Map<String, String> params) {
        StringBuilder sb = new StringBuilder();
        if (params == null)
            return "";
        try {
            for (Map.Entry<String, String> e : params.entrySet()) {
                if (sb.length() > 0)
                    sb.append('&');
                sb.append(URLEncoder.encode(e.getKey(), "UTF-8")).append('=')
                        .append(URLEncoder.encode(e.getValue() == null ? "" : e.getValue(), "UTF-8"));
            }
        } catch (java.io.UnsupportedEncodingException e) {
            throw new RuntimeException(e);
        }
        return sb.toString();
    }
}
