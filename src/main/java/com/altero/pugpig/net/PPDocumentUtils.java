/*
 * Helpers that decide whether an edition may download, and start it.
 */
package com.altero.pugpig.net;

public class PPDocumentUtils {

    public enum RequestedBy { User, Push }

    public static boolean canDownloadAutomatically(Document document) {
        // Only a pending or stopped edition that has a free link qualifies.
        return document != null && (document.state() == 0 || document.state() == 1) && !document.requiresAuthorisation();
    }

    public static void download(Document document, RequestedBy requestedBy) {
        document.download();
    }
}
