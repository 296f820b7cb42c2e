package com.LanmeVel;

import android.content.Intent;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLConnection;
import java.util.ArrayList;
import java.util.Locale;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Downloads FROM_URI to TO_PATH, one request at a time in the order they arrive. The file is
 * written to TO_PATH + ".tmp" and renamed when complete. Extras read: ACCEPT_HEADER (the Accept
 * request header), UNACCEPTABLE_MIME_TYPES (response types refused with an ERROR), OVERWRITE
 * (false keeps a file already at TO_PATH and reports it downloaded) and TIMESTAMP. Each step is
 * broadcast as com.LanmeVel.FileDownloader.broadcast.DOWNLOADING, PROGRESS (PROGRESS_BYTES,
 * TOTAL_BYTES), DOWNLOADED, CANCELLED or ERROR (ERROR_MESSAGE), with the request's extras, so
 * AUTOPLAY, AUTOPLAY_INTENT and AUDIO_CACHE_FILENAME come back as sent.
 *
 * com.LanmeVel.FileDownloader.action.CANCEL with FROM_URI and TIMESTAMP cancels the requests for
 * that uri made at or before that time, waiting or running.
 */
public class FileDownloader extends BackgroundService {
    static final String ACTION_CANCEL = "com.LanmeVel.FileDownloader.action.CANCEL";

    /**
     * Time of the latest cancel by uri.
     */
    private final Map<String, Long> cancels = new ConcurrentHashMap<String, Long>();

    public FileDownloader() {
        super("com.LanmeVel.FileDownloader.broadcast.", false);
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // A cancel takes effect at once. It is queued as well, so the service stops only after
        // the requests before it.
        if (intent != null && ACTION_CANCEL.equals(intent.getAction())) {
            String fromUri = intent.getStringExtra("com.LanmeVel.extra.FROM_URI");
            if (fromUri != null) {
                cancels.put(fromUri, intent.getLongExtra("com.LanmeVel.extra.TIMESTAMP", System.currentTimeMillis()));
            }
        }
        return super.onStartCommand(intent, flags, startId);
    }

    private boolean isCancelled(Intent request, String fromUri) {
        Long cancelTime = cancels.get(fromUri);
        return Thread.currentThread().isInterrupted() || (cancelTime != null
                && request.getLongExtra("com.LanmeVel.extra.TIMESTAMP", 0) <= cancelTime);
    }

    @Override
    void handle(Intent request) throws IOException {
        if (ACTION_CANCEL.equals(request.getAction())) {
            return;
        }
        String fromUri = request.getStringExtra("com.LanmeVel.extra.FROM_URI");
        String toPath = request.getStringExtra("com.LanmeVel.extra.TO_PATH");
        if (fromUri == null || fromUri.length() == 0 || toPath == null || toPath.length() == 0) {
            throw new IOException("Nothing to download");
        }
        if (isCancelled(request, fromUri)) {
            send(reply("CANCELLED", request));
            return;
        }
        File target = new File(toPath);
        boolean overwrite = request.getBooleanExtra("com.LanmeVel.extra.OVERWRITE", false);
        if (target.exists() && !overwrite) {
            send(reply("DOWNLOADED", request));
            return;
        }
        send(reply("DOWNLOADING", request));

        File temp = new File(toPath + ".tmp");
        boolean cancelled = false;
        URLConnection connection = new URL(fromUri).openConnection();
        try {
            connection.setConnectTimeout(15000);
            connection.setReadTimeout(30000);
            String accept = request.getStringExtra("com.LanmeVel.extra.ACCEPT_HEADER");
            if (accept != null && accept.length() > 0) {
                connection.setRequestProperty("Accept", accept);
            }
            if (connection instanceof HttpURLConnection) {
                HttpURLConnection http = (HttpURLConnection) connection;
                int code = http.getResponseCode();
                if (code < 200 || code >= 300) {
                    throw new IOException("HTTP " + code + " " + http.getResponseMessage() + ": " + fromUri);
                }
            }
            String type = connection.getContentType();
            ArrayList<String> unacceptable = request.getStringArrayListExtra("com.LanmeVel.extra.UNACCEPTABLE_MIME_TYPES");
            if (type != null && unacceptable != null) {
                String mimeType = type.split(";")[0].trim().toLowerCase(Locale.US);
                for (String refused : unacceptable) {
                    if (mimeType.equalsIgnoreCase(refused)) {
                        throw new IOException("Unacceptable content type " + mimeType + ": " + fromUri);
                    }
                }
            }
            long totalBytes = Math.max(0, connection.getContentLength());
            File directory = temp.getParentFile();
            if (directory != null) {
                directory.mkdirs();
            }
            InputStream in = connection.getInputStream();
            OutputStream out = new FileOutputStream(temp);
            try {
                byte[] buffer = new byte[16384];
                long progressBytes = 0;
                long lastReport = 0;
                int count;
                while ((count = in.read(buffer)) != -1) {
                    if (isCancelled(request, fromUri)) {
                        cancelled = true;
                        break;
                    }
                    out.write(buffer, 0, count);
                    progressBytes += count;
                    long now = System.currentTimeMillis();
                    if (now - lastReport >= 250) {
                        lastReport = now;
                        send(reply("PROGRESS", request)
                                .putExtra("com.LanmeVel.extra.PROGRESS_BYTES", progressBytes)
                                .putExtra("com.LanmeVel.extra.TOTAL_BYTES", totalBytes));
                    }
                }
            } finally {
                out.close();
                in.close();
            }
            if (!cancelled) {
                if ((target.exists() && !target.delete()) || !temp.renameTo(target)) {
                    throw new IOException("Unable to write " + toPath);
                }
            }
        } finally {
            if (connection instanceof HttpURLConnection) {
                ((HttpURLConnection) connection).disconnect();
            }
            temp.delete();
        }
        send(reply(cancelled ? "CANCELLED" : "DOWNLOADED", request));
    }
}
