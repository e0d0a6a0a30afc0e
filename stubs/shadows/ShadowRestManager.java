package shadows;

import com.belrito.rest.IResultCallback;
import com.belrito.rest.Manager;
import com.belrito.rest.Settings;
import com.belrito.rest.Variant;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.Base64;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Stand-in for the native REST library behind com.belrito.rest.Manager: its native methods,
 * done with real HTTP through HttpURLConnection. Each request runs on its own thread and reports
 * to the callback: status 0 for a 2xx reply, 3 for 401, 2 for any other HTTP status, 1 when no
 * reply came. Authentication 2 or 3 sends the password as a bearer token, otherwise a user name
 * is sent with the password as basic authentication.
 */
@Implements(Manager.class)
public class ShadowRestManager {
    private static final String[] METHODS = {"OPTIONS", "GET", "HEAD", "POST", "PUT", "DELETE", "TRACE", "CONNECT"};

    private Settings settings;
    private boolean messageLogging;

    @Implementation
    protected boolean initInstance(Settings settings) {
        this.settings = settings;
        return settings != null && settings.getDomain() != null;
    }

    @Implementation
    protected void release() {
    }

    @Implementation
    protected boolean isMessageLoggingEnabled() {
        return messageLogging;
    }

    @Implementation
    protected void enableMessageLogging(boolean enable) {
        messageLogging = enable;
    }

    @Implementation
    protected void networkUnavailable() {
    }

    @Implementation
    protected void networkAvailable() {
    }

    @Implementation
    protected boolean sendRequest(final String relativeUrl, final String[] headerParams, final String[] headerValues,
            final String data, final String contentType, final int method, boolean streamingMode,
            final IResultCallback callback) {
        if (settings == null || method < 0 || method >= METHODS.length) {
            return false;
        }
        new Thread("rest-request") {
            @Override
            public void run() {
                execute(relativeUrl, headerParams, headerValues, data, contentType, METHODS[method], callback);
            }
        }.start();
        return true;
    }

    private void execute(String relativeUrl, String[] headerParams, String[] headerValues, String data,
            String contentType, String method, IResultCallback callback) {
        Map<String, String> replyHeaders = new HashMap<String, String>();
        int httpStatus = 0;
        byte[] body = null;
        int status;
        try {
            URL url = new URL((settings.isSslEnabled() ? "https://" : "http://") + settings.getDomain() + relativeUrl);
            HttpURLConnection connection = (HttpURLConnection) url.openConnection();
            connection.setRequestMethod(method);
            connection.setConnectTimeout(settings.getRequestTimeout() > 0 ? settings.getRequestTimeout() : 20000);
            connection.setReadTimeout(settings.getRequestTimeout() > 0 ? settings.getRequestTimeout() : 20000);
            if (settings.getUserAgent() != null) {
                connection.setRequestProperty("User-Agent", settings.getUserAgent());
            }
            if (settings.getAuthentication() == 2 || settings.getAuthentication() == 3) {
                if (settings.getPassword() != null) {
                    connection.setRequestProperty("Authorization", "Bearer " + settings.getPassword());
                }
            } else if (settings.getUserName() != null) {
                String credentials = settings.getUserName() + ":" + (settings.getPassword() != null ? settings.getPassword() : "");
                connection.setRequestProperty("Authorization",
                        "Basic " + Base64.getEncoder().encodeToString(credentials.getBytes(StandardCharsets.UTF_8)));
            }
            if (headerParams != null) {
                for (int i = 0; i < headerParams.length; i++) {
                    connection.setRequestProperty(headerParams[i], headerValues[i]);
                }
            }
            if (data != null) {
                connection.setDoOutput(true);
                if (contentType != null) {
                    connection.setRequestProperty("Content-Type", contentType);
                }
                OutputStream out = connection.getOutputStream();
                out.write(data.getBytes(StandardCharsets.UTF_8));
                out.close();
            }
            httpStatus = connection.getResponseCode();
            for (Map.Entry<String, List<String>> header : connection.getHeaderFields().entrySet()) {
                if (header.getKey() != null && !header.getValue().isEmpty()) {
                    replyHeaders.put(header.getKey().toLowerCase(), header.getValue().get(0));
                }
            }
            InputStream in = httpStatus < 400 ? connection.getInputStream() : connection.getErrorStream();
            if (in != null) {
                ByteArrayOutputStream bytes = new ByteArrayOutputStream();
                byte[] buffer = new byte[4096];
                int n;
                while ((n = in.read(buffer)) > 0) {
                    bytes.write(buffer, 0, n);
                }
                in.close();
                body = bytes.toByteArray();
            }
            connection.disconnect();
            status = (httpStatus >= 200 && httpStatus < 300) ? 0 : (httpStatus == 401 ? 3 : 2);
        } catch (Exception e) {
            status = 1;
        }
        if (callback != null) {
            // A failure without a body carries no data at all; a success may carry an empty body.
            callback.onRequestFinished(status, Variant.fromBytes(status != 0 && body != null && body.length == 0 ? null : body),
                    httpStatus, replyHeaders);
        }
    }
}
