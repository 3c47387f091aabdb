package pl.VALDATRO.lib;

import android.app.Activity;
import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.util.Base64;
import android.widget.Toast;

import org.json.JSONObject;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;

import pl.VALDATRO.lib.validateurl.ValidateURLResponse;
import pl.VALDATRO.lib.validateurl.WSRequestValidateURL;

/**
 * The connection check and the calls to the portal. Every call posts a base64 JSON request, as
 * WSRequestValidateURL makes it, to the server's address and gets back the XML answer that
 * ValidateURLResponse reads.
 */
public class Network {

    public static boolean checkInternetConnection(Context context, boolean showMessage) {
        ConnectivityManager cm = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo info = cm.getActiveNetworkInfo();
        if (info != null && info.isConnected()) {
            return true;
        }
        if (showMessage) {
            Toast.makeText(context, "Brak połączenia z internetem", Toast.LENGTH_LONG).show();
        }
        return false;
    }

    /**
     * The answer's status, "success" from a portal; null when the server can't be reached or
     * gives no answer. With an activity, the office's report flag is stored.
     */
    public static String callValidateURLTask(String url, String gcm, String uuid, Activity activity) {
        WSRequestValidateURL request = new WSRequestValidateURL();
        request.pushId = gcm;
        request.uuid = uuid;
        ValidateURLResponse.Verify verify = read(post(url, request.toBase64()));
        if (verify == null) {
            return null;
        }
        if (activity != null) {
            PrefManager.setReportEnable(activity, verify.isReportEnable());
        }
        return verify.getStatus();
    }

    /**
     * Reads an answer of the portal; null when there is none or it is no portal's answer.
     */
    public static ValidateURLResponse.Verify read(String answer) {
        if (answer == null) {
            return null;
        }
        return ValidateURLResponse.parseValidateURLResponse(new ByteArrayInputStream(answer.getBytes(StandardCharsets.UTF_8)));
    }

    /**
     * Sends the request made of the name and value pairs; returns the answer, or null.
     */
    public static String call(String url, String... fields) {
        try {
            JSONObject json = new JSONObject();
            for (int i = 0; i < fields.length; i += 2) {
                json.put(fields[i], fields[i + 1]);
            }
            return post(url, Base64.encodeToString(json.toString().getBytes(StandardCharsets.UTF_8), Base64.DEFAULT));
        } catch (Exception e) {
            return null;
        }
    }

    private static String post(String url, String body) {
        HttpURLConnection connection = null;
        try {
            connection = (HttpURLConnection) new URL(toHttp(url)).openConnection();
            connection.setConnectTimeout(10000);
            connection.setReadTimeout(10000);
            connection.setDoOutput(true);
            try (OutputStream out = connection.getOutputStream()) {
                out.write(body.getBytes(StandardCharsets.UTF_8));
            }
            ByteArrayOutputStream answer = new ByteArrayOutputStream();
            try (InputStream in = connection.getInputStream()) {
                byte[] buffer = new byte[4096];
                for (int n; (n = in.read(buffer)) > 0; ) {
                    answer.write(buffer, 0, n);
                }
            }
            return answer.toString("UTF-8");
        } catch (Exception e) {
            return null;
        } finally {
            if (connection != null) {
                connection.disconnect();
            }
        }
    }

    /**
     * The address with http:// in front when it has no scheme; null stays null.
     */
    public static String toHttp(String url) {
        if (url == null || url.matches("(?i)^[a-z][a-z0-9+.-]*://.*")) {
            return url;
        }
        return "http://" + url;
    }
}
