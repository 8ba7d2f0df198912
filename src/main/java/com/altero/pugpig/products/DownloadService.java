package com.altero.pugpig.products;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Handler;
import android.os.SystemClock;
import android.support.annotation.NonNull;
import android.support.v4.app.PPSafeJobIntentService;

import com.altero.pugpig.app.Application;
import com.altero.pugpig.net.Document;
import com.altero.pugpig.net.DocumentManager;
import com.altero.pugpig.net.NetworkReachability;
import com.altero.pugpig.net.PPDocumentUtils;
import com.altero.pugpig.util.ConditionLock;
import com.altero.pugpig.util.URLUtils;

import java.net.URL;
import java.util.Date;

public class DownloadService extends PPSafeJobIntentService {

    private static final int NO_PROGRESS_TIMEOUT = 60;    // 60 second timeout for download progress
    private static final int MAX_DOWNLOAD_ATTEMPTS = 1;  // Number of times we are allowed to attempt to download a file over one service run
    private boolean triggeredByPush = false;
    private ConditionLock busyLock = new ConditionLock();  // Used to signal that the service is busy
    private boolean busyFlag = false;                      // true if busy downloading documents
    private String serviceId = Integer.toHexString(hashCode());
    private Document document;
    private int downloadAttempts;
    private Date lastProgressUnchanged;
    private float lastProgress;
    private long lastProgressReportedTime;

    /**
     * Per-run state is reset because polling reads these fields across calls. A lastProgress of -1
     * makes the first non-negative progress reading count as a change.
     */
    private void downloadDocument(Uri uri) {

        this.document = null;
        this.downloadAttempts = 0;
        this.lastProgressUnchanged = null;
        this.lastProgress = -1f;

        String editionId = uri != null ? uri.getQueryParameter("editionID") : null;
        triggeredByPush = uri != null && uri.getBooleanQueryParameter("triggered_by_push", false);

        // Check automatic download parameters
        AppDelegate appDelegate = (AppDelegate) Application.delegate();
        if (triggeredByPush) {
            // Push runs proceed only if both settings are on, or the current network type matches
            // an enabled setting. User runs skip this check.
            boolean permitted = ((appDelegate.allowMobileAutomaticDownloads() && appDelegate.allowWifiAutomaticDownloads()) ||
                    (appDelegate.allowMobileAutomaticDownloads() && NetworkReachability.networkReachabilityState() == NetworkReachability.State.Mobile) ||
                    (appDelegate.allowWifiAutomaticDownloads() && NetworkReachability.networkReachabilityState() == NetworkReachability.State.Wifi));
            if (!permitted) {
                signalCompletion();
                return;
            }
        }

        // Check that we have a valid endpoint
        final URL url = URLUtils.URLWithString(appDelegate.activeEndpoint());
        if (url == null) {
            if (triggeredByPush) {
                // Could post a local notification if we want to report to the push viewer
            }
            signalCompletion();
            return;
        }

        // The refresh completes asynchronously, so completion is signalled from the callback, not
        // when this call returns.
        DocumentManager.sharedManager().addDocumentsFromOPDSFeedURL(url, true, new DocumentManager.OPDSResponseHandler() {
            @Override
            public void apply (int responseCode, Exception error) {

                appDelegate.setOPDSUpdated(url, error);
                DocumentManager.sharedManager().resumeDownloads();

                Document document = null;
                // Without an editionID the first listed document is used. An empty list leaves
                // document null.
                if (editionId != null) {
                    // Find named document
                    document = DocumentManager.sharedManager().documentWithUuid(editionId);
                }
                else if (DocumentManager.sharedManager().documents().size() > 0) {
                    // Get first document
                    document = DocumentManager.sharedManager().documents().get(0);
                }

                // Start or resume download
                if (PPDocumentUtils.canDownloadAutomatically(document)) {
                    DownloadService.this.document = document;
                    exitAfterDocumentDownload();
                }
                else {
                    if (document == null) {
                        if (triggeredByPush) {
                            // Could post a local notification if we want to report to the push viewer
                        }
                    }
                    else if (document.state() == 5) { // already downloaded
                        if (triggeredByPush) {
                            // Could post a local notification if we want to report to the push viewer
                        }
                    }
                    else if (document.requiresAuthorisation()) {
                        if (triggeredByPush) {
                            // Could post a local notification if we want to report to the push viewer
                        }
                    }
                    else {
                        if (triggeredByPush) {
                            // Could post a local notification if we want to report to the push viewer
                        }
                    }
                    // Every branch that does not start polling must clear the busy flag here.
                    signalCompletion();
                }
            }
        });
    }

    /**
     * The URI carries the editionID and triggered_by_push query parameters read by
     * downloadDocument.
     */
    public static void enqueueWork(Context context, Uri uri) {
        Intent intent = new Intent(context, DownloadService.class).setData(uri);
        enqueueWork(context, DownloadService.class, 102, intent);
    }

    /**
     * Polls every 500 ms while busyFlag is set. Each exit path calls signalCompletion, which
     * clears the flag and ends the chain.
     */
    private void exitAfterDocumentDownload() {
        if (document == null) {
            if (triggeredByPush) {
                // Could post a local notification if we want to report to the push viewer
            }
            signalCompletion();
            return;
        }
        if (document.state() == 5) { // downloaded
            signalCompletion();
            return;
        }
        if (document.state() == 6) { // download cancelled
            signalCompletion();
            return;
        }
        if (!startedDownloadingDocument()) {
            signalCompletion();
            return;
        }
        if (!makingProgress()) {
            signalCompletion();
            return;
        }
        if (isStopped()) {
            signalCompletion();
            return;
        }

        // Note progress at most every 30 seconds
        if (lastProgressUnchanged == null && SystemClock.elapsedRealtime() - lastProgressReportedTime > 30000) {
            lastProgressReportedTime = SystemClock.elapsedRealtime();
        }

        // Check every half second for download completion
        if (busyFlag)
            new Handler().postDelayed(new Runnable() { public void run() { exitAfterDocumentDownload(); }}, 500L);
    }

    @Override
    public void onCreate() {
        super.onCreate();
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // Releases any thread still blocked in waitUntilIdle.
        signalCompletion();
    }

    @Override
    protected void onHandleWork(@NonNull Intent intent) {

        // Claim the busy flag before starting, so the wait below cannot return until this run
        // signals completion.
        waitUntilIdle(true);
        try {
            downloadDocument(intent.getData());
        }
        catch (Exception error) {
            // Errors are ignored so the service can become idle again
            signalCompletion();
        }

        // Keeps the worker inside onHandleWork until signalCompletion runs. The feed callback and
        // polling finish asynchronously after downloadDocument returns. If no path signals, only
        // onDestroy releases this wait.
        waitUntilIdle(false);
    }

    /**
     * Returns false once the progress value has stayed the same for NO_PROGRESS_TIMEOUT seconds.
     * Any change resets the timer. Example: if the first unchanged poll is at t=0, the timer
     * starts there and t=60s gives 60 >= 60, so the run stops.
     */
    private boolean makingProgress() {

        // If we're making progress then return true
        if (lastProgress != document.downloadProgress()) {
            lastProgressUnchanged = null;               // Reset timeout
            lastProgress = document.downloadProgress(); // Record last progress value
        }
        else {
            // Progress value has not changed so calculate timeout seconds
            if (lastProgressUnchanged == null)
                lastProgressUnchanged = new Date();  // Start timeout
            else {
                // Integer division truncates, so 59.9 s counts as 59 and is still under the
                // timeout.
                long timeout = (new Date().getTime() - lastProgressUnchanged.getTime()) / 1000;
                if (timeout >= NO_PROGRESS_TIMEOUT) {
                    return false; // We're stuck so return false
                }
            }
        }

        // All good
        return true;
    }

    private void signalCompletion() {
        try {
            busyLock.lock();
            busyFlag = false;
            busyLock.signalAll();
        }
        finally {
            busyLock.unlock();
        }
    }

    /**
     * Starts the download only while the state is 0 or 1 and an attempt remains. Any other state
     * returns true so polling continues. A thrown exception returns false.
     */
    private boolean startedDownloadingDocument() {

        // A document should have a state of pending or downloading
        try {
            if (document.state() == 0 || document.state() == 1) {
                if (downloadAttempts >= MAX_DOWNLOAD_ATTEMPTS) {
                    return false;
                }
                // Counted before calling download, so an exception from download still uses up the
                // attempt.
                downloadAttempts++;
                if (triggeredByPush)
                    PPDocumentUtils.download(document, PPDocumentUtils.RequestedBy.Push);
                else PPDocumentUtils.download(document, PPDocumentUtils.RequestedBy.User);
            }
            return true;
        }
        catch (Exception error) {
            // Fall through to failure
        }

        // Something has gone wrong
        return false;
    }

    /**
     * The waiting thread stays blocked while another run holds the busy flag. The flag is then set
     * to the given value in the finally block, even if await is interrupted. With true this claims
     * the service. With false it waits until signalCompletion clears the flag, then leaves it
     * clear.
     */
    private void waitUntilIdle(boolean busyFlag) {

        try {
            busyLock.lock();
            while (this.busyFlag) {
                busyLock.await();
            }
        }
        finally {
            this.busyFlag = busyFlag;
            busyLock.unlock();
        }
    }
}
