package cn.rongcloud.rtc.media.http;

import cn.rongcloud.rtc.utils.FinLog;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.Map;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.ThreadFactory;
import java.util.concurrent.atomic.AtomicInteger;

import javax.net.ssl.HttpsURLConnection;
import javax.net.ssl.SSLException;

/**
 * Sends requests with HttpURLConnection on its own worker threads, so request never blocks the
 * caller. Each request reports exactly once, on the worker thread: onResponse for status 200,
 * onFailure for any other status, onError when the connection fails.
 */
public class HttpClient {

    private static final String TAG = "HttpClient";

    /**
     * 连接超时 10 秒
     */
    private static final int CONNECT_TIMEOUT = 10 * 1000;
    /**
     * 读取超时 15 秒
     */
    private static final int READ_TIMEOUT = 15 * 1000;

    private static final String CHARSET = "UTF-8";

    private static HttpClient defaultClient = new HttpClient();

    /**
     * Requests do not wait for each other; idle threads are reused. Daemon threads, so a pending
     * request does not keep the process alive.
     */
    private final ExecutorService executor = Executors.newCachedThreadPool(new ThreadFactory() {
        private final AtomicInteger count = new AtomicInteger();

        @Override
        public Thread newThread(Runnable runnable) {
            Thread thread = new Thread(runnable, "RongRTC-http-" + count.incrementAndGet());
            thread.setDaemon(true);
            return thread;
        }
    });

    public interface ResultCallback {

        /**
         * Status 200, with the whole body decoded as UTF-8.
         */
        void onResponse(String data);

        /**
         * Any status other than 200.
         */
        void onFailure(int code);

        /**
         * The request could not be sent or the answer could not be read, e.g. UnknownHostException
         * or a timeout.
         */
        void onError(IOException exception);
    }

    public static HttpClient getDefault() {
        return defaultClient;
    }

    public void request(final Request request, final ResultCallback callback) {
        executor.execute(new Runnable() {
            @Override
            public void run() {
                execute(request, callback);
            }
        });
    }

    /**
     * The callback is called after the connection is closed and outside the try, so an exception
     * thrown by the callback is never reported again as onError.
     */
    private void execute(Request request, ResultCallback callback) {
        int code = -1;
        String data = null;
        IOException error = null;
        HttpURLConnection connection = null;
        try {
            connection = open(request);
            String body = request.getBody();
            if (body != null) {
                byte[] bytes = body.getBytes(CHARSET);
                connection.setDoOutput(true);
                connection.setFixedLengthStreamingMode(bytes.length);
                OutputStream out = connection.getOutputStream();
                try {
                    out.write(bytes);
                    out.flush();
                } finally {
                    out.close();
                }
            }
            code = connection.getResponseCode();
            if (code == HttpURLConnection.HTTP_OK) {
                data = read(connection.getInputStream());
            } else {
                // Only the status is reported; the error body is read and dropped.
                read(connection.getErrorStream());
            }
        } catch (IOException e) {
            error = e;
        } finally {
            if (connection != null) {
                connection.disconnect();
            }
        }

        if (callback == null) {
            return;
        }
        if (error != null) {
            FinLog.e(TAG, "request " + request + " error: " + error);
            callback.onError(error);
        } else if (code == HttpURLConnection.HTTP_OK) {
            callback.onResponse(data);
        } else {
            FinLog.e(TAG, "request " + request + " failure, code: " + code);
            callback.onFailure(code);
        }
    }

    /**
     * https goes through SSLUtils: its context checks the server chain against the system trust
     * store, its verifier checks the host name. Headers without a value are not sent.
     */
    private HttpURLConnection open(Request request) throws IOException {
        URL url = new URL(request.getUrl());
        HttpURLConnection connection = (HttpURLConnection) url.openConnection();
        if (connection instanceof HttpsURLConnection) {
            HttpsURLConnection https = (HttpsURLConnection) connection;
            try {
                https.setSSLSocketFactory(SSLUtils.getSSLContext().getSocketFactory());
            } catch (IllegalStateException e) {
                throw new SSLException("SSL context not available", e);
            }
            https.setHostnameVerifier(SSLUtils.DO_NOT_VERIFY);
        }
        connection.setConnectTimeout(CONNECT_TIMEOUT);
        connection.setReadTimeout(READ_TIMEOUT);
        connection.setUseCaches(false);
        connection.setDoInput(true);
        connection.setRequestMethod(request.getMethod());
        Headers headers = request.getHeaders();
        if (headers != null) {
            for (Map.Entry<String, String> header : headers.getHeaders().entrySet()) {
                if (header.getKey() != null && header.getValue() != null) {
                    connection.setRequestProperty(header.getKey(), header.getValue());
                }
            }
        }
        return connection;
    }

    /**
     * A null stream (no body) reads as an empty string.
     */
    private static String read(InputStream in) throws IOException {
        if (in == null) {
            return "";
        }
        try {
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            byte[] buffer = new byte[4096];
            int n;
            while ((n = in.read(buffer)) != -1) {
                out.write(buffer, 0, n);
            }
            return out.toString(CHARSET);
        } finally {
            in.close();
        }
    }
}
