/*
 * Fetches a file over HTTP on its own thread and writes it under SAVE_DIR, naming it from the
 * Content-Disposition header or else from the URL. startDownload refuses a new request while
 * mDownloading is set, runs download on a worker thread, then reports 100 on success or -1 on
 * failure. During the copy, download reports 0 to 99 through notifyProgress, so every listener
 * call, the last one included, arrives on that worker thread. sRealFileName is written only after
 * a complete copy, so a failed download leaves the previous name in place.
 */
package com.lordatia.blemodel.download;

import android.util.Log;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;

/**
 * Downloads a firmware file on a background thread into /sdcard/Download/, reporting the
 * progress (0-100, -1 on failure) to its listener.
 */
public class DownloadManager {
    private static final String TAG = "TAG_DownloadManager";
    private static final String SAVE_DIR = "/sdcard/Download/";
    /**
     * Milliseconds, applied both to connecting and to each blocking read.
     */
    private static final int TIMEOUT = 10000;

    /**
     * Name of the last downloaded file: the one the server gives, else the URL's last part.
     */
    public static String sRealFileName = "";
    private static DownloadManager sInstance;

    private IDownloadListener mListener;
    /**
     * The worker thread clears this flag while callers read it, which is why it is volatile.
     */
    private volatile boolean mDownloading = false;

    public interface IDownloadListener {
        void onDownloadChanged(int progress);
    }

    public static synchronized DownloadManager getInstance() {
        if (sInstance == null) {
            sInstance = new DownloadManager();
        }
        return sInstance;
    }

    public void setDownloadListener(IDownloadListener listener) {
        mListener = listener;
    }

    public boolean isDownloading() {
        return mDownloading;
    }

    public void startDownload(final String url) {
        if (mDownloading) {
            return;
        }
        mDownloading = true;
        new Thread(new Runnable() {
            @Override
            public void run() {
                boolean succ = download(url);
                // Cleared before the final report so that a listener may call startDownload again
                // from inside onDownloadChanged.
                mDownloading = false;
                notifyProgress(succ ? 100 : -1);
            }
        }).start();
    }

    private boolean download(String url) {
        HttpURLConnection conn = null;
        try {
            conn = (HttpURLConnection) new URL(url).openConnection();
            conn.setConnectTimeout(TIMEOUT);
            conn.setReadTimeout(TIMEOUT);
            // Any status other than 200 ends the attempt as a failure, and finally still
            // disconnects.
            if (conn.getResponseCode() != HttpURLConnection.HTTP_OK) {
                Log.w(TAG, "download " + url + ": HTTP " + conn.getResponseCode());
                return false;
            }
            String fileName = getFileName(conn.getHeaderField("Content-Disposition"), url);
            File dir = new File(SAVE_DIR);
            dir.mkdirs();
            int total = conn.getContentLength();
            int lastProgress = -1;
            long done = 0;
            try (InputStream in = conn.getInputStream(); OutputStream out = new FileOutputStream(new File(dir, fileName))) {
                byte[] buffer = new byte[4096];
                int n;
                while ((n = in.read(buffer)) != -1) {
                    out.write(buffer, 0, n);
                    done += n;
                    // Scaled to 99 so that 100 appears only after the file is closed; for example,
                    // total 1000 and done 500 gives 500*99/1000 = 49. With an unknown length
                    // (getContentLength -1), every chunk maps to 0, which is reported once.
                    int progress = total > 0 ? (int) (done * 99 / total) : 0;
                    // Reports only when the whole percentage changes, not on every 4096-byte
                    // chunk.
                    if (progress != lastProgress) {
                        lastProgress = progress;
                        notifyProgress(progress);
                    }
                }
            }
            // Reached only after try-with-resources has closed both streams.
            sRealFileName = fileName;
            return true;
        } catch (IOException e) {
            Log.w(TAG, "download " + url + ": " + e);
            return false;
        } finally {
            if (conn != null) {
                conn.disconnect();
            }
        }
    }

    private static String getFileName(String disposition, String url) {
        if (disposition != null && disposition.contains("filename=")) {
            // Takes everything after "filename=" (9 characters) and drops the quotes, so
            // attachment; filename="fw.hex" gives fw.hex.
            return disposition.substring(disposition.indexOf("filename=") + 9).replace("\"", "").trim();
        }
        // Without that header, the last path segment is used, so .../a/fw.hex gives fw.hex.
        return url.substring(url.lastIndexOf('/') + 1);
    }

    private void notifyProgress(int progress) {
        // Read once into a local so that a concurrent setDownloadListener(null) cannot null it
        // between the check and the call.
        IDownloadListener listener = mListener;
        if (listener != null) {
            listener.onDownloadChanged(progress);
        }
    }
}
