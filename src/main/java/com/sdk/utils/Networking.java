/*
 * Sends GET and POST requests over HttpURLConnection. The asynchronous calls run on a pool of four
 * daemon threads and call their listener on that thread. get(url, listener) turns off automatic
 * redirects and follows Location headers itself, recording each hop in the returned Request. It
 * stops at a store link or a non-http URL without requesting it. requestForResponse and
 * requestForKeepAlive block the caller and return a NetworkingResponse, which is never null. Every
 * connection is disconnected in a finally block once its listener returns.
 */
package com.sdk.utils;

import android.text.TextUtils;

import com.sdk.api.InternalAdError;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URI;
import java.net.URL;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import javax.net.ssl.HttpsURLConnection;
import javax.net.ssl.SSLSocketFactory;

/**
 * The SDK's HTTP client on plain HttpURLConnection. Asynchronous calls run on a small pool and
 * call back on that pool's thread; get(url, listener) follows redirects itself and records each
 * hop, stopping at a store link (which is the result sought, not a page to fetch).
 */
public class Networking {
    /**
     * Applied separately to connecting and to reading, 15 seconds each.
     */
    private static final int TIMEOUT = 15000;
    /**
     * Hops 0 to 9 may be followed, so at most ten redirects are recorded; the response at hop 10
     * ends the loop even if it is a 3xx.
     */
    private static final int MAX_REDIRECTS = 10;
    /**
     * The threads are daemons, so queued work does not keep the process alive; every listener
     * callback runs on one of them.
     */
    private static final ExecutorService sExecutor = Executors.newFixedThreadPool(4, r -> {
        Thread t = new Thread(r, "sdk-net");
        t.setDaemon(true);
        return t;
    });

    public interface HttpListener {
        /**
         * The body stream is open only during this call: doGet and post disconnect in finally as
         * soon as it returns, so it must be read here.
         */
        void onResponse(int statusCode, HashMap<String, String> headers, InputStream body, String charset, int contentLength);

        /**
         * statusCode is -1 when the failure came before any response code, else the last code
         * received.
         */
        void onError(int statusCode, InternalAdError error);
    }

    /** One GET with the redirects it went through. */
    public static class Request {
        /**
         * Written on a pool thread while callers may read it, so every access takes its monitor.
         */
        private final List<String> mRedirectedUrls = new ArrayList<>();
        /**
         * Volatile for the same reason: the caller can poll it while the GET is still running.
         */
        private volatile String mRedirectedUrl;

        Request(String url) {
            mRedirectedUrl = url;
        }

        /** The last URL reached (the origin while there was no redirect). */
        public String getRedirectedUrl() {
            return mRedirectedUrl;
        }

        /** Each URL redirected to, in order. */
        public List<String> getReDirectedUrls() {
            synchronized (mRedirectedUrls) {
                return new ArrayList<>(mRedirectedUrls);
            }
        }

        /** The number of redirects followed. */
        public int getTimes() {
            synchronized (mRedirectedUrls) {
                return mRedirectedUrls.size();
            }
        }

        /**
         * Records the hop, then makes it the latest URL.
         */
        void addRedirect(String url) {
            synchronized (mRedirectedUrls) {
                mRedirectedUrls.add(url);
            }
            mRedirectedUrl = url;
        }
    }

    public static class NetworkingResponse {
        /**
         * Stays -1 when no response code was read.
         */
        public int responseCode = -1;
        public String content;
        public String exceptionName;
    }

    /** Fire and forget. */
    public static void get(final String url) {
        get(url, null);
    }

    /**
     * Returns at once; the Request fills in as the redirects are followed.
     */
    public static Request get(final String url, final HttpListener listener) {
        final Request request = new Request(url);
        sExecutor.execute(new Runnable() {
            @Override
            public void run() {
                doGet(request, url, listener);
            }
        });
        return request;
    }

    private static void doGet(Request request, String url, HttpListener listener) {
        HttpURLConnection conn = null;
        int code = -1;
        try {
            String current = url;
            for (int hop = 0; ; hop++) {
                conn = open(current, null);
                // Redirects are handled by hand so that each hop can be recorded and a store link
                // stopped at rather than fetched.
                conn.setInstanceFollowRedirects(false);
                code = conn.getResponseCode();
                String location = conn.getHeaderField("Location");
                // Stops on a non-3xx code, a 3xx without Location, or the redirect cap.
                if (code < 300 || code >= 400 || TextUtils.isEmpty(location) || hop >= MAX_REDIRECTS) {
                    break;
                }
                try {
                    // A relative Location is resolved against the current URL; if URI parsing
                    // throws, the raw Location is used as it stands.
                    current = URI.create(current).resolve(location).toString();
                } catch (Exception e) {
                    current = location;
                }
                request.addRedirect(current);
                // A Play link or a custom scheme is recorded but never opened; the listener then
                // gets the 3xx response that pointed there.
                if (Commons.isGooglePlayUrl(current) || !current.startsWith("http")) {
                    break;
                }
                // Closes this hop before the next open; the final connection is closed in finally.
                conn.disconnect();
            }
            if (listener == null) {
                // With no listener, the body is still read to its end and then dropped.
                readString(code < 400 ? conn.getInputStream() : conn.getErrorStream(), null);
                return;
            }
            HashMap<String, String> headers = new HashMap<>();
            // Keeps the first value of each header; the null key that HttpURLConnection uses for
            // the status line is skipped.
            for (Map.Entry<String, List<String>> e : conn.getHeaderFields().entrySet()) {
                if (e.getKey() != null && e.getValue() != null && !e.getValue().isEmpty()) {
                    headers.put(e.getKey(), e.getValue().get(0));
                }
            }
            // getErrorStream may be null when the error carries no body.
            InputStream body = code < 400 ? conn.getInputStream() : conn.getErrorStream();
            listener.onResponse(code, headers, body, charsetOf(conn.getContentType()), conn.getContentLength());
        } catch (Exception e) {
            // With no listener, a failure is only logged.
            Logger.d("Networking", "get " + url + " failed: " + e);
            if (listener != null) {
                listener.onError(code, InternalAdError.NETWORK_OTHER_ERROR.withException(e));
            }
        } finally {
            if (conn != null) {
                conn.disconnect();
            }
        }
    }

    public static void post(final String url, final String body, final HttpListener listener) {
        sExecutor.execute(new Runnable() {
            @Override
            public void run() {
                HttpURLConnection conn = null;
                int code = -1;
                try {
                    conn = open(url, null);
                    conn.setRequestMethod("POST");
                    conn.setDoOutput(true);
                    conn.setRequestProperty("Content-Type", "application/json; charset=utf-8");
                    OutputStream out = conn.getOutputStream();
                    // A null body is sent as an empty one.
                    out.write((body == null ? "" : body).getBytes("UTF-8"));
                    out.close();
                    code = conn.getResponseCode();
                    InputStream in = code < 400 ? conn.getInputStream() : conn.getErrorStream();
                    if (listener != null) {
                        // POST responses always come with an empty header map.
                        listener.onResponse(code, new HashMap<String, String>(), in,
                                charsetOf(conn.getContentType()), conn.getContentLength());
                    } else {
                        readString(in, null);
                    }
                } catch (Exception e) {
                    if (listener != null) {
                        listener.onError(code, InternalAdError.NETWORK_OTHER_ERROR.withException(e));
                    }
                } finally {
                    if (conn != null) {
                        conn.disconnect();
                    }
                }
            }
        });
    }

    /** A synchronous GET (call it off the UI thread); responseCode -1 when there was no answer. */
    public static NetworkingResponse requestForResponse(String url) {
        return request(url, null, false);
    }

    /** As requestForResponse, on a kept-alive connection and with the given SSL factory for https. */
    public static NetworkingResponse requestForKeepAlive(String url, CustomSSLSocketFactory factory) {
        return request(url, factory, true);
    }

    /**
     * On an exception, responseCode is -1 and exceptionName is set. If only reading the body
     * fails, the real code is kept and content is null.
     */
    private static NetworkingResponse request(String url, SSLSocketFactory factory, boolean keepAlive) {
        NetworkingResponse response = new NetworkingResponse();
        HttpURLConnection conn = null;
        try {
            conn = open(url, factory);
            conn.setRequestProperty("Connection", keepAlive ? "Keep-Alive" : "close");
            int code = conn.getResponseCode();
            InputStream in = code < 400 ? conn.getInputStream() : conn.getErrorStream();
            response.content = readString(in, charsetOf(conn.getContentType()));
            response.responseCode = code;
        } catch (Exception e) {
            response.responseCode = -1;
            response.exceptionName = e.getClass().getName();
        } finally {
            if (conn != null) {
                conn.disconnect();
            }
        }
        return response;
    }

    /**
     * Caches are off for every request, and the factory is used only when the URL is https.
     */
    private static HttpURLConnection open(String url, SSLSocketFactory factory) throws IOException {
        HttpURLConnection conn = (HttpURLConnection) new URL(url).openConnection();
        conn.setConnectTimeout(TIMEOUT);
        conn.setReadTimeout(TIMEOUT);
        conn.setUseCaches(false);
        if (factory != null && conn instanceof HttpsURLConnection) {
            ((HttpsURLConnection) conn).setSSLSocketFactory(factory);
        }
        return conn;
    }

    /**
     * Example: "text/html; Charset=ISO-8859-1" gives "ISO-8859-1". With no charset part, or no
     * header at all, the result is UTF-8.
     */
    private static String charsetOf(String contentType) {
        if (contentType != null) {
            for (String part : contentType.split(";")) {
                part = part.trim();
                if (part.toLowerCase().startsWith("charset=")) {
                    return part.substring(8).trim();
                }
            }
        }
        return "UTF-8";
    }

    /** Reads the stream to its end and closes it; null on failure. */
    public static String readString(InputStream in, String charset) {
        if (in == null) return null;
        try {
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            StreamUtil.copyContent(in, out);
            // An empty charset falls back to UTF-8, and an unsupported one throws and ends as
            // null.
            return out.toString(TextUtils.isEmpty(charset) ? "UTF-8" : charset);
        } catch (Exception e) {
            return null;
        } finally {
            StreamUtil.closeStream(in);
        }
    }

    /** The SSL socket factory a caller may give requestForKeepAlive for https. */
    public abstract static class CustomSSLSocketFactory extends SSLSocketFactory {
    }
}
