/*
 * Shared helpers for ReaderTest, plus a start test that runs the app against files named by the
 * scrapbook and publisher system properties. install copies a scrapbook into the app's files dir
 * and publisher serves a folder and points activeEndpoint at it; both must run before the screen
 * or job that reads them. runJob runs one download job on a worker thread while this thread
 * advances the main looper, and edition gives the path a downloaded edition is saved to. start
 * launches the screen, prints its pages, leaves full page and saves a screenshot, then runs one
 * job and prints each document's state and the files downloaded. Native graphics mode makes
 * drawing produce real pixels for the screenshot.
 */
package com.altero.pugpig.products;

import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.net.Uri;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.view.View;

import com.altero.pugpig.net.Document;
import com.altero.pugpig.net.DocumentManager;
import com.sun.net.httpserver.HttpServer;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;

import java.io.File;
import java.io.FileOutputStream;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.time.Duration;

import publisher.PublisherServer;

/**
 * Starts the app in its host, Robolectric, as Android would.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class Start {

    /**
     * Copies every file beside the scrapbook, then renames the named one to scrapbook.xml;
     * Files.copy throws if a file of the same name is already in the files dir.
     */
    static void install(File scrapbook) throws Exception {
        File files = RuntimeEnvironment.getApplication().getFilesDir();
        for (File file : scrapbook.getParentFile().listFiles())
            Files.copy(file.toPath(), new File(files, file.getName()).toPath());
        new File(files, scrapbook.getName()).renameTo(new File(files, "scrapbook.xml"));
    }

    static HttpServer publisher(String folder) throws Exception {
        HttpServer server = PublisherServer.start(Paths.get(folder));
        PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication()).edit()
                .putString("activeEndpoint", "http://127.0.0.1:" + server.getAddress().getPort() + "/feed.xml").commit();
        return server;
    }

    // A DownloadService job run as JobScheduler would; true when onHandleWork returned by itself.
    static boolean runJob(String query) throws Exception {
        // The query is appended as given, so it must be empty or start with "?", e.g.
        // "?editionID=summer".
        Uri uri = Uri.parse("pugpig://download" + query);
        DownloadService.enqueueWork(RuntimeEnvironment.getApplication(), uri);
        final DownloadService service = Robolectric.setupService(DownloadService.class);
        final Intent work = new Intent().setData(uri);
        // onHandleWork runs on its own thread so this thread stays free to advance the main
        // looper, which in Robolectric runs posted tasks only when idled from the test thread.
        Thread worker = new Thread(new Runnable() {
            @Override
            public void run() {
                service.onHandleWork(work);
            }
        });
        worker.start();
        // At most 300 rounds, each moving the looper clock on 100 ms and waiting 10 ms for the
        // worker: about 30 s of looper time before giving up.
        for (int i = 0; worker.isAlive() && i < 300; i++) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
            worker.join(10);
        }
        boolean ended = !worker.isAlive();
        // Called whether or not the worker ended; a worker still running is left alive and the
        // result is false.
        service.onDestroy();
        return ended;
    }

    static File edition(String uuid) {
        // An empty uuid gives the editions folder itself, which start lists.
        return new File(RuntimeEnvironment.getApplication().getFilesDir(), "editions/" + uuid);
    }

    @Test
    public void start() throws Exception {
        // A missing scrapbook property gives null, and new File(null) throws NullPointerException.
        install(new File(System.getProperty("scrapbook")));
        ScrapbookingViewController screen = Robolectric.buildActivity(ScrapbookingViewController.class).setup().get();
        for (int i = 0; i < screen.pageControl().dataSource().numberOfPages(); i++)
            System.out.println("page " + i + ": " + screen.pageControl().dataSource().urlForPageNumber(i));
        // Leaves full page, as the first back press does, so the shot shows the screen outside
        // full-page mode.
        screen.onBackPressed();
        shadowOf(Looper.getMainLooper()).idle();
        View window = screen.getWindow().getDecorView();
        // The bitmap matches the decor view's laid-out size, which the idle above settles.
        Bitmap shot = Bitmap.createBitmap(window.getWidth(), window.getHeight(), Bitmap.Config.ARGB_8888);
        window.draw(new Canvas(shot));
        // The target folder must already exist, or FileOutputStream throws.
        shot.compress(Bitmap.CompressFormat.PNG, 100, new FileOutputStream("target/scrapbook.png"));
        System.out.println("screenshot: target/scrapbook.png");

        HttpServer server = publisher(System.getProperty("publisher"));
        System.out.println("job ended: " + runJob(""));
        server.stop(0);
        // documents() is cast element by element to Document to read each uuid and state.
        for (Object document : DocumentManager.sharedManager().documents())
            System.out.println("edition " + ((Document) document).uuid() + ": state " + ((Document) document).state());
        // If the editions folder was never created, list() gives null and String.join throws.
        System.out.println("downloaded: " + String.join(", ", edition("").list()) + " in " + edition(""));
    }
}
