package com.solnerio.network;

import org.apache.commons.io.IOUtils;

import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;

/**
 * A plain blocking HTTP request; call it off the UI thread. The listener is called on the calling
 * thread.
 */
public class NetworkRequest {

    private static final int TIMEOUT = 15000;

    /**
     * Delivers the body of a 2xx response to onSuccess; any other status or an I/O failure goes to
     * onError. The message carries only the status, since URLs may hold tokens.
     */
    public void doGet(String url, NetworkResponseListener listener) {
        String body;
        try {
            HttpURLConnection connection = (HttpURLConnection) new URL(url).openConnection();
            connection.setConnectTimeout(TIMEOUT);
            connection.setReadTimeout(TIMEOUT);
            try {
                int code = connection.getResponseCode();
                if (code < 200 || code >= 300) {
                    throw new IOException("HTTP " + code);
                }
                InputStream in = connection.getInputStream();
                try {
                    body = IOUtils.toString(in, "UTF-8");
                } finally {
                    in.close();
                }
            } finally {
                connection.disconnect();
            }
        } catch (IOException e) {
            listener.onError(e);
            return;
        }
        listener.onSuccess(body);
    }
}
