package com.altero.pugpig.net;

import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.URL;
import java.net.URLConnection;

/**
 * An edition of the feed. State 0 pending, 1 downloading, 5 downloaded, 6 cancelled. Its file is
 * fetched into the app's storage, through a part file that stays behind if the app stops first.
 */
public class Document {

    private final String uuid;
    private final URL url;
    private final File file;
    private volatile int state;
    private volatile float progress;

    Document(String uuid, URL url, File file) {
        this.uuid = uuid;
        this.url = url;
        this.file = file;
        this.state = file.exists() ? 5 : 0;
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

    /** Only a free acquisition link can be fetched without the user's authorisation. */
    public boolean requiresAuthorisation() {
        return url == null;
    }

    File partFile() {
        return new File(file.getPath() + ".part");
    }

    synchronized void download() {
        if (state != 0)
            return;
        state = 1;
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
                            if (length > 0)
                                progress = (float) done / length;
                        }
                    }
                    if (!part.renameTo(file))
                        throw new java.io.IOException("Cannot store " + file);
                    progress = 1;
                    state = 5;
                }
                catch (Exception error) {
                    state = 0;
                }
            }
        }).start();
    }
}
