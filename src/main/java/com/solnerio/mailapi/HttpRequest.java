/*
 * Wraps one HttpURLConnection per request. get or post opens the connection and sets the method.
 * basic and form then set headers and write the body. code, ok, stream and receive send the
 * request and read the answer. The calls have to come in that order: form's getOutputStream
 * connects, and once connected, HttpURLConnection refuses further request headers.
 */
package com.solnerio.mailapi;

import android.util.Base64;

import com.solnerio.util.FileUtil;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.UnsupportedEncodingException;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.util.Map;

/**
 * A small fluent HTTP client over HttpURLConnection: build the request, then read the status or
 * the body. I/O failures are thrown as the unchecked HttpRequestException.
 */
public class HttpRequest {
    private static final String CHARSET = "UTF-8";

    /**
     * Opened by the constructor; every builder and reader method works on this same connection.
     */
    private final HttpURLConnection connection;

    public static class HttpRequestException extends RuntimeException {
        public HttpRequestException(IOException cause) {
            super(cause);
        }
    }

    public static HttpRequest get(CharSequence url) {
        return new HttpRequest(url, "GET");
    }

    public static HttpRequest post(CharSequence url) {
        return new HttpRequest(url, "POST");
    }

    private HttpRequest(CharSequence url, String method) {
        try {
            // openConnection does not contact the server yet; the request goes out later, through
            // form's getOutputStream or code's getResponseCode.
            connection = (HttpURLConnection) new URL(url.toString()).openConnection();
            connection.setRequestMethod(method);
        } catch (IOException e) {
            throw new HttpRequestException(e);
        }
    }

    /**
     * HTTP basic authentication.
     */
    public HttpRequest basic(String name, String password) {
        // NO_WRAP keeps the header value on one line; for example name "a" and password "b" give
        // "a:b", sent as "Basic YTpi".
        String credentials = Base64.encodeToString(bytes(name + ":" + password), Base64.NO_WRAP);
        connection.setRequestProperty("Authorization", "Basic " + credentials);
        return this;
    }

    /**
     * Sends the entries as a form-encoded body.
     */
    public HttpRequest form(Map<?, ?> values) {
        StringBuilder body = new StringBuilder();
        try {
            for (Map.Entry<?, ?> entry : values.entrySet()) {
                // The '&' goes only between entries; an empty map still opens the output and sends
                // an empty body.
                if (body.length() > 0) {
                    body.append('&');
                }
                // String.valueOf turns a null key or value into the text "null". URLEncoder writes
                // a space as '+'.
                body.append(URLEncoder.encode(String.valueOf(entry.getKey()), CHARSET));
                body.append('=');
                body.append(URLEncoder.encode(String.valueOf(entry.getValue()), CHARSET));
            }
            connection.setDoOutput(true);
            connection.setRequestProperty("Content-Type", "application/x-www-form-urlencoded; charset=" + CHARSET);
            // Connects the request, so basic must be called before form.
            OutputStream output = connection.getOutputStream();
            try {
                output.write(bytes(body.toString()));
            } finally {
                output.close();
            }
        } catch (IOException e) {
            throw new HttpRequestException(e);
        }
        return this;
    }

    /**
     * The response status; sends the request and waits for the answer.
     */
    public int code() {
        try {
            // HttpURLConnection keeps the status once read, so ok and stream calling this again
            // reuse it.
            return connection.getResponseCode();
        } catch (IOException e) {
            throw new HttpRequestException(e);
        }
    }

    public boolean ok() {
        return code() == HttpURLConnection.HTTP_OK;
    }

    /**
     * The response body (the error body for an error status).
     */
    public InputStream stream() {
        try {
            // From status 400 up the error body is read. getErrorStream can be null when there is
            // no body, so callers get an empty stream rather than null.
            InputStream stream = code() < HttpURLConnection.HTTP_BAD_REQUEST ? connection.getInputStream() : connection.getErrorStream();
            return stream != null ? stream : new ByteArrayInputStream(new byte[0]);
        } catch (IOException e) {
            throw new HttpRequestException(e);
        }
    }

    /**
     * Writes the response body to the file.
     */
    public HttpRequest receive(File file) {
        try {
            // The error body of a failed status is saved as well, since stream chooses it.
            FileUtil.save(stream(), file.getPath());
        } catch (IOException e) {
            throw new HttpRequestException(e);
        }
        return this;
    }

    private static byte[] bytes(String text) {
        try {
            return text.getBytes(CHARSET);
        } catch (UnsupportedEncodingException e) {
            throw new HttpRequestException(e);
        }
    }

    /**
     * Encodes the stats of the share link into one URL-safe token (Base64 of the UTF-8 text).
     */
    public static class ShareLinkEncoder {

        public static String encode(String params) {
            // URL_SAFE writes '-' and '_' for '+' and '/', and NO_PADDING drops the trailing '=':
            // "ab" gives "YWI" rather than "YWI=".
            return Base64.encodeToString(bytes(params), Base64.URL_SAFE | Base64.NO_WRAP | Base64.NO_PADDING);
        }
    }
}
