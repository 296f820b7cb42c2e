package com.LanmeVel;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;

/**
 * Asks a live stream's SHOUTcast v1 server for its listener statistics: the /7.html page at the
 * stream's host and port. The page answers browsers only, so the request says it is one.
 */
public class RemoteInfoTask extends TrackInfoTask<String, ListenerStats> {

    /** The page could not be read. */
    static final int ERROR_UNREACHABLE = -1;
    /** The page was read but is not a statistics page. */
    static final int ERROR_NOT_STATS = -3;

    public interface ResultCallback {
        void onResult(ListenerStats listenerStats);

        /** The first argument is the stream address whose page failed. */
        void onError(String html, int code);
    }

    private final ResultCallback callback;
    private String url;
    private int errorCode;

    public RemoteInfoTask(ResultCallback callback) {
        this.callback = callback;
    }

    @Override
    protected ListenerStats doInBackground(String... urls) {
        url = urls[0];
        try {
            URL stream = new URL(url);
            URL page = new URL(stream.getProtocol(), stream.getHost(), stream.getPort(), "/7.html");
            HttpURLConnection connection = (HttpURLConnection) page.openConnection();
            connection.setConnectTimeout(10000);
            connection.setReadTimeout(10000);
            connection.setRequestProperty("User-Agent", "Mozilla/5.0");
            try {
                if (connection.getResponseCode() != HttpURLConnection.HTTP_OK) {
                    errorCode = ERROR_UNREACHABLE;
                    return null;
                }
                InputStream in = connection.getInputStream();
                ByteArrayOutputStream body = new ByteArrayOutputStream();
                byte[] buffer = new byte[4096];
                int count;
                while ((count = in.read(buffer)) != -1 && body.size() < 65536 && !isCancelled()) {
                    body.write(buffer, 0, count);
                }
                in.close();
                ListenerStats stats = ListenerStats.parse(body.toString("UTF-8"));
                if (stats == null) {
                    errorCode = ERROR_NOT_STATS;
                }
                return stats;
            } finally {
                connection.disconnect();
            }
        } catch (IOException | RuntimeException e) {
            errorCode = ERROR_UNREACHABLE;
            return null;
        }
    }

    @Override
    protected void onPostExecute(ListenerStats stats) {
        if (callback == null) {
            return;
        }
        if (stats != null) {
            callback.onResult(stats);
        } else {
            callback.onError(url, errorCode);
        }
    }
}
