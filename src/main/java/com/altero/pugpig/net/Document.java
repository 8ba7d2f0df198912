/*
 * Tracks one downloadable edition: its id, source URL and target file, plus a state and progress
 * that a worker thread writes and other threads read. The starting state comes from the files on
 * disk. download() streams the URL on a new thread into a side file, named after the target with
 * .part added, and moves it into place only once the transfer is complete, so the target file
 * appears only for a finished download.
 */
package com.altero.pugpig.net;

import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.URL;
import java.net.URLConnection;
import java.nio.file.Files;

// State 0 pending, 1 downloading but stopped (its part file left), 2 transferring, 5 downloaded, 6 cancelled.
public class Document {

    private final String uuid;
    private final URL url;
    private final File file;
    /**
     * Volatile because the download thread writes it while other threads poll it.
     */
    private volatile int state;
    private volatile float progress;

    Document(String uuid, URL url, File file) {
        this.uuid = uuid;
        this.url = url;
        this.file = file;
        // A finished file takes priority over a leftover part file.
        this.state = file.exists() ? 5 : partFile().exists() ? 1 : 0;
    }

    public String uuid() {
        return uuid;
    }

    public int state() {
        return state;
    }

    public float downloadProgress() {
        return progress;
    }

    public boolean requiresAuthorisation() {
        // DocumentManager passes a null URL when the feed entry has no free acquisition link.
        return url == null;
    }

    private File partFile() {
        return new File(file.getPath() + ".part");
    }

    synchronized void download() {
        // Starts only from pending or stopped; because the method is synchronized and sets 2
        // before the thread starts, a second call returns at once.
        if (state > 1)
            return;
        state = 2;
        progress = 0;
        new Thread(new Runnable() {
            @Override
            public void run() {
                File part = partFile();
                try {
                    URLConnection connection = url.openConnection();
                    long length = connection.getContentLengthLong(), done = 0;
                    file.getParentFile().mkdirs();
                    try (InputStream in = connection.getInputStream(); OutputStream out = new FileOutputStream(part)) {
                        byte[] buffer = new byte[8192];
                        for (int n; (n = in.read(buffer)) > 0; ) {
                            out.write(buffer, 0, n);
                            done += n;
                            // Progress stays 0 when the server sends no length; with a length of
                            // 1000 and 250 bytes read, it is 0.25.
                            if (length > 0)
                                progress = (float) done / length;
                        }
                    }
                    Files.move(part.toPath(), file.toPath());
                    progress = 1;
                    state = 5;
                }
                catch (Exception error) {
                    // Any failure puts the edition back to pending, so it can be downloaded again.
                    state = 0;
                }
            }
        }).start();
    }
}
