/*
 * Keeps one process-wide list of editions and rebuilds it from an OPDS Atom feed.
 * addDocumentsFromOPDSFeedURL fetches the feed on a new thread, parses the body with
 * AtomFeedDataSource and rebuilds the list under the manager's lock. It then posts the HTTP code
 * and any exception to the handler on the main thread. Editions are matched across feeds by their
 * entry id.
 */
package com.altero.pugpig.net;

import android.os.Handler;
import android.os.Looper;

import com.altero.pugpig.app.Application;
import com.altero.pugpig.datasource.AtomFeedDataSource;

import java.io.File;
import java.io.IOException;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;

public class DocumentManager {

    public interface OPDSResponseHandler {
        void apply(int responseCode, Exception error);
    }

    /**
     * Link relation for a free download; the open-access variant is this value plus a suffix.
     */
    private static final String ACQUISITION = "http://opds-spec.org/acquisition";
    private static DocumentManager sharedManager;
    private ArrayList<Document> documents = new ArrayList<>();

    public static synchronized DocumentManager sharedManager() {
        if (sharedManager == null)
            sharedManager = new DocumentManager();
        return sharedManager;
    }

    /**
     * Returns the live list; readFeed swaps in a new list instead of editing this one, so a list a
     * caller already holds does not change on refresh.
     */
    public synchronized ArrayList<Document> documents() {
        return documents;
    }

    public synchronized Document documentWithUuid(String uuid) {
        for (Document document : documents) {
            if (document.uuid().equals(uuid))
                return document;
        }
        return null;
    }

    /**
     * Only stopped downloads, with a part file left on disk, are restarted.
     */
    public synchronized void resumeDownloads() {
        for (Document document : documents) {
            if (document.state() == 1)
                document.download();
        }
    }

    // The feed's editions become the list, in feed order; one listed already keeps its state.
    public void addDocumentsFromOPDSFeedURL(final URL url, boolean refresh, final OPDSResponseHandler handler) {
        new Thread(new Runnable() {
            @Override
            public void run() {
                // Stays -1 when the request fails before any response code is read.
                int responseCode = -1;
                Exception error = null;
                try {
                    HttpURLConnection connection = (HttpURLConnection) url.openConnection();
                    responseCode = connection.getResponseCode();
                    // Any code other than 200 becomes an error, and the feed is not parsed.
                    if (responseCode != HttpURLConnection.HTTP_OK)
                        throw new IOException("HTTP " + responseCode);
                    readFeed(new AtomFeedDataSource(connection.getInputStream(), url));
                }
                catch (Exception e) {
                    error = e;
                }
                final int code = responseCode;
                final Exception result = error;
                // The handler runs on the main thread in both outcomes, with a null error on
                // success.
                new Handler(Looper.getMainLooper()).post(new Runnable() {
                    @Override
                    public void run() {
                        handler.apply(code, result);
                    }
                });
            }
        }).start();
    }

    /**
     * Synchronized, and documentWithUuid takes the same lock again, which Java's reentrant
     * monitors allow.
     */
    private synchronized void readFeed(AtomFeedDataSource feed) {
        ArrayList<Document> list = new ArrayList<>();
        File folder = new File(Application.delegate().getFilesDir(), "editions");
        for (int i = 0; i < feed.numberOfPages(); i++) {
            String uuid = feed.textForPageNumber(i, "id");
            // Searches the previous list, because documents is replaced only at the end of this
            // method.
            Document document = documentWithUuid(uuid);
            if (document == null) {
                URL free = feed.linkForPageNumber(i, ACQUISITION);
                // With neither link the URL stays null, and the edition then requires
                // authorisation.
                if (free == null)
                    free = feed.linkForPageNumber(i, ACQUISITION + "/open-access");
                // Each new edition downloads to the editions folder under the app's files
                // directory, named by its uuid.
                document = new Document(uuid, free, new File(folder, uuid));
            }
            list.add(document);
        }
        // Editions no longer in the feed drop out of the list; their files on disk are not touched
        // here.
        documents = list;
    }
}
